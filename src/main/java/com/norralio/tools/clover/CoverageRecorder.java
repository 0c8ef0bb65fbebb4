/*
 * Holds per-method, per-statement and per-condition hit counters in public arrays sized at
 * construction, and writes them as a deflate-compressed file at registryPath. flush writes a data
 * stamp, three lengths and then the four arrays in order; it runs from a JVM shutdown hook and
 * from maybeFlush once the interval has passed. startRun rewrites registryPath, so it belongs
 * before any flush meant for the per-run file.
 */
package com.norralio.tools.clover;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class CoverageRecorder {
    private final static ConsoleLog logger = ConsoleLog.getInstance();

    public int[] methodHits;
    public int[] stmtHits;
    public int[] condTrueHits;
    public int[] condFalseHits;
    private long dataStamp;
    private long startTime;
    /**
     * With -1 the first maybeFlush under a positive interval flushes at once, since the current
     * time minus -1 exceeds the interval.
     */
    private long lastFlush = -1;
    private String registryPath;
    private int flushInterval;
    /**
     * True when no path was given; flush also sets it while writing, so a second flush call
     * entering meanwhile returns at once.
     */
    private boolean disabled;


    public CoverageRecorder(String registryPath, long dataStamp, int methods, int stmts, int conds, int flushIntervalMs) {
        methodHits = new int[methods];
        stmtHits = new int[stmts];
        condTrueHits = new int[conds];
        condFalseHits = new int[conds];
        this.dataStamp = dataStamp;
        this.flushInterval = flushIntervalMs;
        this.registryPath = registryPath;

        // A null path leaves the recorder disabled for good, because flush returns before the
        // finally block that clears the flag.
        if (registryPath == null) {
            disabled = true;
        }

        try {
            // shutdown hooks may be unavailable; any failure to register one is ignored
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    flush();
                }
            });
        } catch (Throwable e) {
            // ignore
        }
        logger.debug("[created recorder; registry at " + registryPath + "]");
    }

    /**
     * Passes -1, so maybeFlush never writes and only explicit or shutdown flushes do.
     */
    public CoverageRecorder(String registryPath, long dataStamp, int methods, int stmts, int conds) {
        this(registryPath, dataStamp, methods, stmts, conds, -1);
    }

    public void startRun() {
        startTime = System.currentTimeMillis();
        // Appends the hex identity hash and hex start time: path "cov", hash 0x1f and time 255
        // give "cov1f_ff". A second call appends again, and the new string is also a new lock for
        // flush.
        this.registryPath = registryPath + Integer.toHexString(hashCode()) + '_' + Long.toHexString(startTime);
    }

    public void maybeFlush() {
        // Zero or negative, including the -1 default, turns periodic flushing off.
        if (flushInterval <= 0) {
            return;
        }
        if (System.currentTimeMillis() - lastFlush > flushInterval) {
            flush();
        }
    }

    public void flush() {
        if (disabled) return;
        // Locks on the current path string, so flushes before and after startRun use different
        // locks.
        synchronized (registryPath) {
            DataOutputStream dataOutputStream = null;
            Deflater deflater = null;
            try {
                disabled = true;
                lastFlush = System.currentTimeMillis();
                deflater = new Deflater(Deflater.BEST_SPEED);
                dataOutputStream = new DataOutputStream(openOutput(registryPath, deflater));
                // Layout: long stamp, then method, statement and condition counts, then the ints;
                // 2 methods, 3 statements and 1 condition give 8 + 12 + 28 = 48 bytes before
                // compression.
                dataOutputStream.writeLong(dataStamp);
                dataOutputStream.writeInt(methodHits.length);
                dataOutputStream.writeInt(stmtHits.length);
                dataOutputStream.writeInt(condTrueHits.length);
                for (int i = 0; i < methodHits.length; i++) {
                    dataOutputStream.writeInt(methodHits[i]);
                }
                for (int i = 0; i < stmtHits.length; i++) {
                    dataOutputStream.writeInt(stmtHits[i]);
                }
                for (int i = 0; i < condTrueHits.length; i++) {
                    dataOutputStream.writeInt(condTrueHits[i]);
                }
                for (int i = 0; i < condFalseHits.length; i++) {
                    dataOutputStream.writeInt(condFalseHits[i]);
                }
                // Closing here pushes the buffered data through the deflater so the file is
                // complete; the close in finally then covers the failure path.
                dataOutputStream.close();
            } catch (IOException ignore) {
                ;
            } finally {
                // After a failed write the stream is still open; the deflater is ours to end,
                // since closing the stream does not end one it was given.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException ignore) {
                        ;
                    }
                }
                if (deflater != null) {
                    deflater.end();
                }
                // Cleared so later flushes run again; it is only reached when the recorder was
                // enabled on entry.
                disabled = false;
            }
        }
    }

    /**
     * Buffers sit on both sides of the deflater: the outer one batches the many small writes, the
     * inner one batches compressed output to the file.
     */
    static OutputStream openOutput(String name, Deflater deflater) throws FileNotFoundException {
        return new BufferedOutputStream(
                new DeflaterOutputStream(
                        new BufferedOutputStream(new FileOutputStream(name)),
                        deflater));
    }

    /**
     * The classes that flush uses, loaded when this class initializes.
     */
    private static Class classRefs[] = {
            DataOutputStream.class,
            IOException.class,
            OutputStream.class,
            FileNotFoundException.class,
            BufferedOutputStream.class,
            FileOutputStream.class,
            Deflater.class,
            DeflaterOutputStream.class
    };

}
