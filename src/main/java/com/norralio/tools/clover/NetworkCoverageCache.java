package com.norralio.tools.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This Recorder publishes coverage records to a remote server
 *
 */
public class NetworkCoverageCache extends AbstractRecorder {
    private InetAddress localAddress;
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream input;
    private Log log;
    private final int END_MARKER = -2;
    private int methodCount;
    private int statementCount;
    private int branchCount;
    private int position;
    private char[] charBuffer;
    private char hostPortSeparator = ':';
    private String host;
    private int port;
    private InetAddress address;
    private String databaseLocation;

    /**
     * Public constructor.
     *
     * @param runId The address of the coverage server. May be null, in which case
     * no data will be published.
     *
     * @param initTime The time stamp sent to the server when a run starts.
     */
    public NetworkCoverageCache(
    	String runId,
    	long initTime,
        int minFlushInterval) {
        this.log = Log.getLogger("");
        // AddressParser splits runId into database location, host and port, which startRun() uses
        // later.
        this.databaseLocation = AddressParser.getDatabaseLocation(runId);
        host = AddressParser.getHost(runId);
        port = AddressParser.getPort(runId);
        this.initTime = initTime;
        this.flushIntervalMillis = minFlushInterval;
        if (runId == null) {
        	// without an address flush() returns at once, so nothing
        	// is ever sent.
        	dirty = true;
        }
    }

    /**
     * Signal the start of a run.
     */
    public void startRun()  {
        runStartTime = System.currentTimeMillis();
        runId += runStartTime;
        try {
            // On an unknown host, address stays as it was and only the log records the problem.
            // connect() is still attempted.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            log.error("UnknownHost: " + host + ". Please check clover.initstring");
        }
        // Without a connection nothing is sent, the arrays are not created and no shutdown hook is
        // added.
        if (connect()) {
            // send initial data: zero, run start time, location, '0' and initTime

            try {
                // Handshake: int 0, the run start time, the database location as two-byte chars
                // ended by '0', then initTime. For the location "db" that is 4 + 8 + 4 + 2 + 8 =
                // 26 bytes.
                out.writeInt(0);
                out.writeLong(runStartTime);
                out.writeChars(databaseLocation);
                out.writeChar('0');
                out.writeLong(initTime);
                out.flush();
                // wait for negotiation response
                methodCount = input.readInt();
                statementCount = input.readInt();
                branchCount = input.readInt();

                // The arrays are sized only from the server's reply, so the recorder cannot count
                // until the handshake succeeds.
                this.M = new int[methodCount];
                this.S = new int[statementCount];
                this.CT = new int[branchCount];
                this.CF = new int[branchCount];
            } catch (IOException e) {
                // Returning here also skips the shutdown hook.
                log.error("Error reading or writing to database.", e);
                return;
            }
            try {
                // At exit the last counts are sent first and the socket is closed afterwards.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        NetworkCoverageCache.this.flush();
                        try {
                            socket.close();
                        } catch (IOException e) {
                            // dont care
                        }
                    }
                });
            } catch (Throwable ex) {
                // ignored: without the hook the coverage is not sent on exit.
            }
        }
    }

    /**
     * Both streams are buffered, so every message has to end with out.flush() to leave the
     * process. Any exception, not only an I/O one, is reported as false.
     */
    private boolean connect() {
        try {
            log.debug("Connecting");
            socket = new Socket(address, port);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the current data to the server.
     */
    public synchronized void flush() {
        // skip while the recorder is disabled. The lock keeps the interval flush and the exit
        // hook from writing on the one socket at once.
        if (dirty) {
            return;
        }
        try {
            // Set before writing; the finally block clears it even when writing fails.
            dirty = true;
            lastFlushTime = System.currentTimeMillis();
            // Each message holds the three lengths, the full M, S, CT and CF values, then
            // END_MARKER. It sends totals, not the change since the last flush. With 2, 3 and 1
            // that is 12 + 28 + 4 = 44 bytes.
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
            out.writeInt(END_MARKER);
            // Without this, the message may stay in the buffer until a later write fills it.
            out.flush();
        } catch(IOException e) {
            // problem writing data over socket (network outage etc).
            // ignore
        } finally {
            dirty = false;
        }
    }

}
