package com.norralio.tools.clover;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * Database for recording coverage info
 * when in memory and recording mode.
 * This data is flushed to a file periodically.
 */
public class CloverDbRecorder {

    /**
     * Hit counts, indexed by the positions assigned
     * during instrumentation.
     */
    public int[] mMethods;
    public int[] mStmts;
    public int[] mCondsTrue;
    public int[] mCondsFalse;

    /**
     * ts of when the run was started
     */
    private long mStartTS;

    /**
     * The last ts when this recorder was flushed
     */
    private long mLastFlush = -1;

    /**
     * Database name this
     * Recorder will be flushed to
     */
    private String mDbName;

    /**
     * My flush interval, in ms
     * Will do nothing if <= 0
     */
    private int mFlushInterval;

    /**
     * To avoid nested flushes.
     */
    private boolean mFlushing;

    /**
     * Initialize information for the recorder
     * Recorder information is recorded as ints in
     * int arrays (for speed), where each index
     * is determined by the actual code during
     * instrumentation.
     * 
     * @param aNumMethods the number of methods in the instrumented source
     * @param aNumStmts the number of statements in the instrumented source
     * @param aNumConds the number of conditionals in the instrumented source
     * @param aDbName the fileLoc to flush to is created as
     *  aDbName + ts of when the run was started.
     * @param aFlushInterval interval to flush this recorder, in ms
     */
    public CloverDbRecorder(final String aDbName,
                            final int aNumMethods,
                            final int aNumStmts,
                            final int aNumConds,
                            final int aFlushInterval) {
        // Each array is indexed by positions assigned during instrumentation, so its size must
        // match those counts; a negative count throws NegativeArraySizeException.
        mMethods = new int[aNumMethods];
        mStmts = new int[aNumStmts];
        mCondsTrue = new int[aNumConds];
        // True and false counts share one size, so a conditional uses the same index in both
        // arrays.
        mCondsFalse = new int[aNumConds];
        mFlushInterval = aFlushInterval;
        mDbName = aDbName;
        // without a database name, flushing is disabled
        if (mDbName == null) {
            // Leaving mFlushing set means flush() always returns early for this recorder, even
            // after startRun gives it a name, so the lock on a null name is never reached.
            mFlushing = true;
        }

        // addShutdownHook throws if shutdown has already begun or a security manager forbids it;
        // the recorder then keeps counting but gets no final flush.
        try {
            //add a shutdown hook to ensure that the data is
            //written properly, regardless of how the application
            //terminates.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        //output all results to the output file
                        flush();
                    }
                });
        } catch (Exception e) {
            // ignore
        }
    }

    public CloverDbRecorder(final String aDbName,
                            final int aNumMethods,
                            final int aNumStmts,
                            final int aNumConds) {
        // An interval of -1 makes maybeFlush return at once, leaving only explicit and shutdown
        // flushes.
        this(aDbName, aNumMethods, aNumStmts, aNumConds, -1);
    }

    /**
     * Appends the start time to the file name, e.g. "cov" started at 1000 gives "cov1000"; a
     * second call appends again, so call it once, before any flush.
     */
    public void startRun() {
        mStartTS = System.currentTimeMillis();
        mDbName += mStartTS;
    }

    public void maybeFlush() {
        if (mFlushInterval <= 0) {
            return;
        }

        // With mLastFlush starting at -1, the first call flushes. Interval 5000 and last flush at
        // 10000: the next flush happens at 15001 or later.
        if (System.currentTimeMillis() - mLastFlush > mFlushInterval) {
            flush();
        }
    }

    public void flush() {
        // Skips re-entry, e.g. a shutdown hook firing while a flush is running.
        if (mFlushing) {
            return;
        }

        // Locks the current name string, which startRun replaces with a new object.
        synchronized (mDbName) {
            DataOutputStream out = null;
            try {
                mFlushing = true;
                mLastFlush = System.currentTimeMillis();

                // Each flush overwrites the whole file: methods, statements, true counts, then
                // false counts, as big-endian 32-bit ints with no header, so a reader must already
                // know each array size.
                out = new DataOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(mDbName)));
                for (int i = 0; i < mMethods.length; i++) {
                    out.writeInt(mMethods[i]);
                }
                for (int i = 0; i < mStmts.length; i++) {
                    out.writeInt(mStmts[i]);
                }
                for (int i = 0; i < mCondsTrue.length; i++) {
                    out.writeInt(mCondsTrue[i]);
                }
                for (int i = 0; i < mCondsFalse.length; i++) {
                    out.writeInt(mCondsFalse[i]);
                }

            } catch (IOException ioe) {
                // ignore
            } finally {
                // Cleared so later flushes can proceed.
                mFlushing = false;
                // Closing pushes the buffered bytes to the file; a failed write still closes it.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        }
    }

}
