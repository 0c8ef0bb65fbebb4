package com.norralio.tools.clover;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;

import com.norralio.tools.clover.context.ContextFlags;
import com.norralio.tools.clover.context.ContextInfo;
import com.norralio.tools.clover.context.ContextRegistry;
import com.norralio.tools.clover.context.DatabaseContext;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs J3 and J4: a database written as instrumentation writes it, recorded into as instrumented
 * code records, then loaded and merged into the model the reports read.
 */
public class CoverageDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String dbPath;
    private long version;

    /**
     * One file, class p.A at line 1: method at line 2 (context METHOD), statements at lines 3 and
     * 5 (the second inside an if), a conditional at line 4 (context IF).
     */
    @Before
    public void writeDatabase() throws IOException {
        File src = tmp.newFile("A.java");
        FileWriter w = new FileWriter(src);
        w.write("package p;\nclass A {\n void m(boolean b) {\n  int i = 0;\n  if (b)\n   i++;\n }\n}\n");
        w.close();
        dbPath = new File(tmp.getRoot(), "clover.db").getAbsolutePath();
        CoverageDatabase db = (CoverageDatabase) CoverageDbLoader.openDefaultDb(dbPath);
        int file = db.registerFile(src);
        int cls = db.addClass(file, 0, "p", "A", false, 1);
        db.addMethod(file, cls, ContextFilter.METHOD, 2);
        db.addStatement(file, cls, ContextFilter.METHOD, 5, 3);
        db.addConditional(file, cls, ContextFilter.IF, 4, 3, true);
        db.addStatement(file, cls, ContextFilter.IF, 4, 5);
        db.setFileLoc(file, 8);
        db.setFileNcLoc(file, 7);
        db.save();
        version = db.getStartTime();
    }

    private CoverageRecorder record(long dbVersion, int method, int stmt0, int stmt1, int condTrue, int condFalse) {
        CoverageRecorder r = new CoverageRecorder(dbPath, dbVersion, 1, 2, 1);
        r.startRun();
        r.methodHits[0] += method;
        r.stmtHits[0] += stmt0;
        r.stmtHits[1] += stmt1;
        r.condTrueHits[0] += condTrue;
        r.condFalseHits[0] += condFalse;
        r.flush();
        return r;
    }

    @Test
    public void recordsAndLoadsCoverage() throws Exception {
        CoverageRecorder r = CoverageDatabase.getRecorder(dbPath.toCharArray(), version);
        assertSame(r, CoverageDatabase.getRecorder(dbPath.toCharArray(), version));
        r.methodHits[0] += 2;
        r.stmtHits[0] += 2;
        r.condFalseHits[0] += 2;
        r.flush();

        CoverageModel model = new CoverageModel(CoverageDbLoader.loadCoverage(dbPath));
        CoverageStats project = model.getProjectPackage();
        assertEquals(1, project.getMethodsCovered());
        assertEquals(1, project.getStmtsCovered());
        assertEquals(2, project.getTotalStmts());
        // each conditional counts once for each outcome
        assertEquals(1, project.getCondsCovered());
        assertEquals(2, project.getTotalConds());
        assertEquals(0.6f, project.getPcElementsCovered(), 0.001f);
        assertEquals(8, model.getProjectMetrics().getLOC());

        CoverageStats[] packages = model.getPackages();
        assertEquals(1, packages.length);
        assertEquals("p", packages[0].getPackage());
        assertEquals("A", model.getClassesOf(packages[0])[0].getName());

        SourceCoverage file = model.getFilesOf(packages[0])[0];
        // the per-line arrays are indexed by line number less one
        assertEquals("2", file.getCoverage(1));
        assertEquals("2", file.getCoverage(2));
        assertFalse(file.needsHilight(2));
        assertTrue(file.needsHilight(3));
        assertEquals("Line 4: expression evaluated to true 0 times, false 2 times.", file.getMsg(3));
        assertEquals("0", file.getCoverage(4));
        assertTrue(file.needsHilight(4));
    }

    @Test
    public void mergesRecordingsOfThisVersionOnly() throws Exception {
        record(version, 1, 1, 0, 1, 0);
        record(version, 2, 2, 3, 0, 4);
        record(version + 1, 100, 100, 100, 100, 100);

        CoverageData data = CoverageDbLoader.loadCoverage(dbPath);
        assertEquals(2, data.getLatestRun().getRecordingCount());
        SourceCoverage file = new CoverageModel(data).getFileByName(data.getLatestRun().getFileInfo(0).getName());
        assertEquals("3", file.getCoverage(1));
        assertEquals("3", file.getCoverage(4));
        assertEquals("Line 4: expression evaluated to true 1 time, false 4 times.", file.getMsg(3));
        assertEquals(1.0f, new CoverageModel(data).getProjectPackage().getPcElementsCovered(), 0.001f);
    }

    @Test
    public void contextFilterRemovesElements() throws Exception {
        record(version, 1, 1, 0, 1, 0);
        CoverageStats all = new CoverageModel(dbPath, 0L, ContextFilter.DEFAULT).getProjectPackage();
        assertEquals(2, all.getTotalStmts());
        assertEquals(2, all.getTotalConds());

        CoverageStats noIf = new CoverageModel(dbPath, 0L, new ContextFilter("if")).getProjectPackage();
        assertEquals(1, noIf.getTotalStmts());
        assertEquals(0, noIf.getTotalConds());
        assertEquals(1.0f, noIf.getPcElementsCovered(), 0.001f);
    }

    /** A database created fresh, then saved, reloads and merges on close like one that existed */
    @Test
    public void freshDatabaseClosesAfterSave() throws Exception {
        String freshPath = new File(tmp.getRoot(), "fresh.db").getAbsolutePath();
        CoverageDatabase db = (CoverageDatabase) CoverageDbLoader.openDefaultDb(freshPath);
        int file = db.registerFile(new File(tmp.getRoot(), "A.java"));
        db.addClass(file, 0, "p", "A", false, 1);
        db.save();
        db.close();
        assertEquals(1, db.getLatestRun().getFileCount());
        assertEquals("A", db.getLatestRun().getFileInfo(file).getClassInfo(0).getFullName());
    }

    /**
     * Contexts stored next to the database: a keyword or stored context named in the filter is
     * filtered, whether asked by name or through an element's info.
     */
    @Test
    public void databaseContextFiltersNamedContexts() throws Exception {
        ContextRegistry registry = new ContextRegistry();
        registry.addStatementContext("log", "LOG\\..*");
        registry.saveTo(new File(dbPath));

        DatabaseContext ctx = new DatabaseContext(dbPath, "if, private, log");
        assertTrue(ctx.matchesName("if"));
        assertTrue(ctx.matchesName("private"));
        assertTrue(ctx.matchesName("log"));
        assertFalse(ctx.matchesName("else"));
        assertFalse(ctx.matchesName("property"));
        BitSet logIndex = new BitSet();
        logIndex.set(registry.getIndex("log"));
        assertTrue(ctx.matchesInfo(new ContextInfo(0, logIndex)));

        // built from flags alone, or flags and indices: no stored contexts to name
        DatabaseContext noIf = new DatabaseContext(ContextFlags.computeFlags("if"));
        assertTrue(noIf.matchesName("if"));
        assertFalse(noIf.matchesName("property"));
        assertFalse(new DatabaseContext(ContextFlags.ALL, new BitSet()).matchesName("private"));
    }

    /** A database named without a folder has its contexts in the working folder. */
    @Test
    public void databaseContextOfRelativeDatabaseName() throws Exception {
        DatabaseContext ctx = new DatabaseContext("coverage-relative.db", "else");
        assertTrue(ctx.matchesName("else"));
        assertFalse(ctx.matchesName("private"));
    }

    @Test
    public void loadingContextsClosesTheFile() throws Exception {
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        new ContextRegistry().saveTo(new File(dbPath));
        new ContextRegistry().loadFrom(new File(dbPath));
        int before = fds.list().length;
        for (int i = 0; i < 50; i++) {
            new ContextRegistry().loadFrom(new File(dbPath));
        }
        assertTrue(fds.list().length < before + 10);
    }

    @Test(expected = FileNotFoundException.class)
    public void missingDatabaseIsReported() throws Exception {
        CoverageDbLoader.loadCoverage(new File(tmp.getRoot(), "none.db").getAbsolutePath());
    }

    /** A network recording whose connection ends keeps what it sent in the server's data file. */
    @Test
    public void netRecordingIsKeptWhenConnectionEnds() throws Exception {
        // the server keeps names inside its working directory, the project directory here
        String location = "target/netdb/clover.db";
        new File(location).getParentFile().mkdirs();
        ServerSocket server = new ServerSocket(0);
        Socket client = new Socket("localhost", server.getLocalPort());
        Socket accepted = server.accept();
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        out.writeInt(0); // new request: run start, location ended by '0', initial time
        out.writeLong(77L);
        out.writeChars(location);
        out.writeChar('0');
        out.writeLong(version);
        out.writeInt(5); // one flush, ended by the end marker
        out.writeInt(-2);
        client.shutdownOutput();
        new NetDbHandler(accepted).run();
        client.close();
        server.close();

        File data = new File(location + "77");
        DataInputStream in = new DataInputStream(new FileInputStream(data));
        assertEquals(version, in.readLong());
        assertEquals(5, in.readInt());
        in.close();
        data.delete();
    }
}
