/*
 * Declares a coverage store that is filled in steps. registerFile returns an int for a file, and
 * classes, methods, statements and conditionals are each added with an int file id, with each add
 * returning an int. save may fail with an IOException.
 */
package com.norralio.tools.clover;

import java.io.File;
import java.io.IOException;

public interface CoverageDb {

    int registerFile(File f);

    int addClass(int fileId, int context, String packageName, String className,
                 boolean isInterface, int startLine);

    int addMethod(int fileId, int classId, int context, int line);

    int addStatement(int fileId, int classId, int context, int column, int line);

    int addConditional(int fileId, int classId, int context, int line, int column, boolean evaluated);

    long getStartTime();

    String getFileName();

    void setFileLoc(int fileId, int loc);

    void setFileNcLoc(int fileId, int ncloc);

    void save() throws IOException;

    void setEncoding(String encoding);

}
