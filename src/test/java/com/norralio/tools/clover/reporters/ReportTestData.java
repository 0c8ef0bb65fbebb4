package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageRecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Builds a known coverage database with one recording, for the report tests.
 * Package com.a, Foo.java (10 lines), class Foo: methods on lines 2 (entered once) and 6
 * (never); statements on lines 3 (twice), 4 (inside an if, never) and 7 (never); a
 * conditional on line 3 (inside an if, true twice, false never: one of its two outcomes covered).
 * Package com.b, Bar.java (5 lines), class Bar: a method on line 2 and a statement on
 * line 3, both run three times.
 */
public class ReportTestData {

    public static String create(File dir) throws IOException {
        String path = new File(dir, "clover.db").getAbsolutePath();
        CoverageDatabase db = new CoverageDatabase(path, true, 0);
        int foo = db.registerFile(source(dir, "Foo.java", 10));
        db.setFileLoc(foo, 10);
        db.setFileNcLoc(foo, 8);
        int cls = db.addClass(foo, ContextFilter.INSTANCE, "com.a", "Foo", false, 1);
        int m0 = db.addMethod(foo, cls, ContextFilter.METHOD, 2);
        db.addMethod(foo, cls, ContextFilter.METHOD, 6);
        int s0 = db.addStatement(foo, cls, ContextFilter.METHOD, 5, 3);
        db.addStatement(foo, cls, ContextFilter.IF, 9, 4);
        db.addStatement(foo, cls, ContextFilter.METHOD, 5, 7);
        int c0 = db.addConditional(foo, cls, ContextFilter.IF, 3, 9, true);
        int bar = db.registerFile(source(dir, "Bar.java", 5));
        db.setFileLoc(bar, 5);
        db.setFileNcLoc(bar, 4);
        cls = db.addClass(bar, ContextFilter.INSTANCE, "com.b", "Bar", false, 1);
        int m2 = db.addMethod(bar, cls, ContextFilter.METHOD, 2);
        int s3 = db.addStatement(bar, cls, ContextFilter.METHOD, 5, 3);
        db.save();

        CoverageRecorder recorder = CoverageDatabase.getRecorder(path.toCharArray(), db.getStartTime());
        recorder.methodHits[m0] = 1;
        recorder.stmtHits[s0] = 2;
        recorder.condTrueHits[c0] = 2;
        recorder.methodHits[m2] = 3;
        recorder.stmtHits[s3] = 3;
        recorder.flush();
        return path;
    }

    private static File source(File dir, String name, int lines) throws IOException {
        File file = new File(dir, name);
        FileWriter out = new FileWriter(file);
        for (int i = 0; i < lines; i++) {
            out.write("//\n");
        }
        out.close();
        return file;
    }
}
