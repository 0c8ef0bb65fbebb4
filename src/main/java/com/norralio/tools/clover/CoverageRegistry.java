package com.norralio.tools.clover;

import java.io.IOException;

/**
 * Each register call returns an index. Later calls take the file and class indices returned
 * earlier to link elements to their file and class.
 */
public interface CoverageRegistry {
	int registerFile(String aFilename);

	int registerClass(int aFileIndex, int aContext, String aPackage, String aClassname, int aStartLine);

	int registerMethod(int aFileIndex, int aClassIndex, int aContext, int aStartLine);

	/**
	 * @param aStartColumn if 0 then statement spans multiple columns
	 */
	int registerStatement(int aFileIndex, int aClassIndex, int aContext, int aStartLine, int aStartColumn);

	/**
	 * @param aStartColumn if 0 then conditional spans multiple columns.
	 *                     Note that for conditionals that contain assignments, this value
	 *                     will be the column of the first assignment
	 */
	int registerConditional(int aFileIndex, int aClassIndex, int aContext, int aStartLine, int aStartColumn,
			boolean aContainsAssign);

	void setLineCount(int aFileIndex, int aLineCount);

	/**
	 * Kept separate from the total line count; ExtraStats sums the two independently.
	 */
	void setNCLineCount(int aFileIndex, int aLineCount);

	/**
	 * Store the state of the model back into the db.
	 */
	void store() throws IOException;
}
