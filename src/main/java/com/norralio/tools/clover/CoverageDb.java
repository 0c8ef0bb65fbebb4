package com.norralio.tools.clover;

import java.io.File;
import java.io.IOException;

public interface CoverageDb {

    int registerFile(File f);

    int addClass(int startLine, int endLine, String clsName, String packageName,
                 boolean expectsInterface, int classType);

    int addMethod(int startLine, int endLine, int xClass, int methodDepth);

    int addStatement(int line, int endLine, int type, int xClass, int methodDepth);

    int addConditional(int line, int conditionalCount, int pathCount, int type, int xClass, boolean flag);

    long getStartTime();

    String getFileName();

    void setFileLoc(int file, int loc);

    void setFileNcLoc(int file, int loc);

    void save() throws IOException;

    void setInitString(String initString);

}
