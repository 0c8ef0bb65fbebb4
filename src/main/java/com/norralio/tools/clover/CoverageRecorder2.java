package com.norralio.tools.clover;

import java.io.File;
import java.io.IOException;

/**
 * Adds files, classes, statements and conditions to a recorder and sets line and hit counts. Only
 * save() declares IOException, so the other methods report no I/O failure through a checked
 * exception.
 */
public interface CoverageRecorder2 {


    /**
     * Adds a file to the coverage recorder
     *
     * @param file the file to add.
     */
    int addFile(File file);

    /**
     * Registers a class in the recorder.
     *
     * @param fileNumber the number of the file in the recorder.
     * @param classNumber the number of the class in the recorder.
     * @param className the name of the class.
     * @param classPackageName the name of the class package.
     */
    int registerClass(int fileNumber,
                      int classNumber,
                      String className,
                      String classPackageName,
                      int classLine);

    /**
     * Registers a file into the recorder.
     */
    int registerFile(int filePackageNumber,
                     int fileNumber,
                     int fileLineTotal,
                     int fileBlockTotal);

    /**
     * Register a statement in the recorder.
     */
    int registerStatement(
            int classNumber,
            int statementHitCount,
            int statementLine,
            int statementColumn,
            int targetFalseCount);

    /**
     * Register a condition in the recorder.
     */
    int registerCondition(
            int classNumber,
            int conditionHitCount,
            int conditionLine,
            int conditionColumn,
            int targetFalseCount,
            boolean inverted
            );

    long getTimestamp();

    void setLineCount(int fileNumber, int fileLineCount);

    void setHitCount(int blockIndex, int hits);

    void save() throws IOException;
}
