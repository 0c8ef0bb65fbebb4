package com.norralio.tools.clover;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This Recorder publishes coverage records to disk.
 *
 */
public class FileRecorder extends AbstractRecorder {
    /**
     * Public constructor.
     * 
     * @param runId The id of the next test run. May be null, in which case
     * no data will be published.
     * 
     * @param initTime The time stamp written at the start of the data.
     * 
     * @param numMethods The number of methods to edge count.
     * 
     * @param numStatements The number of statements to edge count.
     * 
     * @param numBranches The number of branches to edge count.
     */    
    public FileRecorder(
    	String runId, 
    	long initTime,
    	int numMethods, 
    	int numStatements, 
    	int numBranches,
        int minFlushInterval) {
        // CT and CF must stay the same length: flush() writes only CT.length into the header and
        // then writes both arrays in full.
        this.S = new int[numStatements];
        this.M = new int[numMethods];
        this.CT = new int[numBranches];
        this.CF = new int[numBranches];
        this.initTime = initTime;
        this.flushIntervalMillis = minFlushInterval;
        this.runId = runId;
        if (this.runId == null) {
        	// without a run id flush() returns at once, so nothing
        	// is ever written to disk.
        	dirty = true;
        }
        try {
            // This hook runs one more flush at JVM exit, so counts gathered since the last flush
            // still reach the file.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    FileRecorder.this.flush();
                }
            });
        } catch (Throwable ex) {
            // ignored: without the hook the coverage is not written on exit.
        }
    }

    /**
     * Writes the current data to disk.
     */
    public void flush() {
        // skip while another flush is running or the recorder is disabled.
        if (dirty) {
            return;
        }
        // this is just to make sure no one else is writing to the same file
        // at the same time.
        synchronized (runId) {
            // Write failures are dropped. The counts stay in memory and the next flush rewrites
            // the whole file.
            DataOutputStream out = null;
            try {
                // Set before writing so an overlapping flush() returns at once. The finally block
                // clears it even when writing fails.
                dirty = true;
                lastFlushTime = System.currentTimeMillis();
                // File layout: initTime as a long, the lengths of M, S and CT, then every value of
                // M, S, CT and CF as ints, all deflated. With 2 methods, 3 statements and 1 branch
                // that is 8 + 12 + 4*7 = 48 bytes before compression.
                out = new DataOutputStream(
                	openDeflatedStream(runId, new Deflater(Deflater.BEST_SPEED)));
                out.writeLong(initTime);
                out.writeInt(M.length);
                out.writeInt(S.length);
                out.writeInt(CT.length);
                for (int i = 0; i < M.length; i++) {
                    out.writeInt(M[i]);
                }
                for (int i = 0; i < S.length; i++) {
                    out.writeInt(S[i]);
                }
                for (int i = 0; i < CT.length; i++) {
                    out.writeInt(CT[i]);
                }
                for (int i = 0; i < CF.length; i++) {
                    out.writeInt(CF[i]);
                }
            } catch (IOException e) {
            } finally {
                // close() finishes the deflater. Without it the trailing compressed data is never
                // written. It runs after a failed write too, so the file is not left open.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                dirty = false;
            }
        }
    }
    
    /**
     * FileOutputStream(name) truncates the file, so each flush replaces the previous content
     * instead of appending to it.
     */
    static OutputStream openDeflatedStream(String name, Deflater deflator) throws FileNotFoundException {
		return new BufferedOutputStream(new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(name)), deflator));
	}
}
