/*
 * Declares string-keyed lookups for a recorder, a session and coverage data.
 */
package com.norralio.tools.clover;

interface DatabaseFactory {
    CoverageRecorder2 getRecorder(String s);

    CoverageRecorder getSession(String s);

    CoverageData getCoverage(String s);
}
