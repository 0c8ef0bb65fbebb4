/*
 * Serves one socket connection that streams coverage data into files in the server's working
 * directory. A new request brings a timestamp and a file name ended by the character '0', and both
 * that name and the name with the timestamp appended must resolve inside the working directory.
 * The element counts are read from the first three lines of the named file, or fixed fallback
 * counts are used when it is missing or unreadable, and are sent back followed by END_MARKER. The
 * client's stamp and its integers up to END_MARKER are then copied into the timestamped file, and
 * further integers are copied while active holds; stop clears active.
 */
package com.norralio.tools.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

public class NetDbHandler implements Runnable {

    private Socket socket;
    private int classCount;
    private int methodCount;
    private int dataCount;
    private int tempCount;
    private String fname;
    private String tname;
    private long timestamp;
    private int value;
    private int count;
    /**
     * Static and shared by every handler, so it numbers accepted requests across all connections.
     */
    private static int acceptCount;
    private char ch;
    private InetAddress client;
    private String addr;
    private String addr_key;
    private BufferedReader dbr;
    private DataInputStream dis;
    private DataOutputStream dos;
    private DataOutputStream dot;
    private boolean active = true;
    private int request = 0;
    private ConsoleLog log = ConsoleLog.getInstance();

    /**
     * Sent after the three header counts, and also read from the client as the end of its block of
     * integers.
     */
    public final int END_MARKER = -2;

    /**
     * REQUEST_NEW is used to request a new data file
     */
    public final int REQUEST_NEW = 0;
    /**
     * REQUEST_ACTIVE means the next data is for the active data file
     */
    public final int REQUEST_ACTIVE = 1;
    private final int REQUEST_CLOSED = 2;

    /** Warning message if db file is corrupt */
    private static final String CORRUPT_DB_MESSAGE = "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";

    public NetDbHandler(Socket socket) {
        this.socket = socket;
    }

    /**
     * Receives the data and writes to the databases.
     */
    public void run() {
        try {
            client = socket.getInetAddress();
            log.info("Connection request from " + client + "\nProcessing...");
            dos = new DataOutputStream(
                    new BufferedOutputStream(socket.getOutputStream()));
            dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            fname = "";
            StringBuffer buf = new StringBuffer();

            while (active) {
                try {
                    // Only REQUEST_NEW reads a timestamp and a name; other codes keep the values
                    // from before.
                    request = dis.readInt();
                    if (request == REQUEST_NEW) {
                        timestamp = dis.readLong();
                        // Characters are read as two-byte Java chars until the character '0'
                        // arrives, and the '0' itself is dropped.
                        while ((ch = dis.readChar()) != '0') {
                            buf.append(ch);
                        }

                    }
                    fname = buf.toString();

                    // For name "cov.db" and timestamp 42 this gives "cov.db42".
                    tname = fname + "" + timestamp;
                    // The server serves its working directory: names that lead out of it are refused.
                    String base = new File("").getCanonicalPath() + File.separator;
                    // Both paths are canonicalized before the prefix test, so ".." segments and
                    // symbolic links are resolved first. A refusal reaches the outer IOException
                    // handler and ends the connection.
                    if (!new File(fname).getCanonicalPath().startsWith(base)
                            || !new File(tname).getCanonicalPath().startsWith(base)) {
                        throw new IOException("Database path outside the server directory: " + fname);
                    }

                    log.info("Accepting " + acceptCount);
                    acceptCount++;
                    File f;
                    try {
                        f = new File(fname);
                        dbr = new BufferedReader(new FileReader(f));
                        try {
                            readHeader(dbr);
                        } finally {
                            dbr.close();
                        }

                    } catch (IOException e) {
                        // Reached for a missing file and, through readHeader, for a header that
                        // does not parse; either way the fixed fallback counts are sent.
                        log.info("Database file not found: default " +
                                "values implemented");
                        classCount = 100000;
                        methodCount = 300000;
                        dataCount = 100000;
                    }
                    // The reply is flushed before any data is read, so the client has the counts
                    // before it sends its stamp.
                    dos.writeInt(classCount);
                    dos.writeInt(methodCount);
                    dos.writeInt(dataCount);
                    dos.writeInt(END_MARKER); //end of header
                    dos.flush();
                    dot = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tname)));
                    // The first long after the header is stored at the top of the timestamped
                    // file, ahead of the integers.
                    long dataStamp = dis.readLong();
                    dot.writeLong(dataStamp); //write timestamp to the top of file
                    while ((value = dis.readInt()) != END_MARKER) {
                        dot.writeInt(value);
                    }

                    request = REQUEST_ACTIVE;
                } catch (EOFException e) {
                    // A stream that ends mid-request leaves the loop without further processing.
                    log.info("Input error \nInvalid connection, request not processed");
                    break;
                }

                if (request == REQUEST_ACTIVE) {
                    do {
                        if ((value = dis.readInt()) != END_MARKER) {
                            dot.writeInt(value);
                        }
                    } while (active);
                }
            }
        } catch (IOException e) {
            log.info("Invalid NetDb connection request refused");
        } finally {
            // Closing here flushes whatever was buffered for the data file, even when the
            // connection failed.
            if (dot != null) {
                try {
                    dot.close();
                } catch (IOException e) {
                    log.info("Could not write the data file " + tname);
                }
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            System.out.println("meh");
        }

    }

    /**
     * Method to remove '.' from IP address
     */
    private String buildHostKey(InetAddress client) {
        addr = client.getHostAddress();
        addr_key = "";
        StringTokenizer tok = new StringTokenizer(addr, ".");
        while (tok.hasMoreTokens()) {
            String tk = tok.nextToken();
            addr_key = addr_key + "" + tk;
        }
        return addr_key;
    }

    public void stop() {
        active = false;
    }

    /**
     * Reads the three element counts from the head of the database file.
     */
    private void readHeader(BufferedReader br) throws IOException {

        try {
            // A missing line gives null, which parseInt rejects with NumberFormatException, so a
            // short file is reported as corrupt just like a non-numeric one.
            classCount = Integer.parseInt(br.readLine());
            methodCount = Integer.parseInt(br.readLine());
            dataCount = Integer.parseInt(br.readLine());
        } catch (NumberFormatException e) {
            log.debug("Problem reading database. Attempting to read element counts but got ", e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
    }
}
