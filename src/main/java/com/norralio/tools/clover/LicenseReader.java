/*
 * Decodes a license record from a binary stream. Twelve big-endian int lengths come first,
 * followed by twelve fields of that many UTF-16 chars each. Every char is XORed with a key byte
 * chosen by its running position across all fields. Fields seven to nine (counting from zero) are
 * parsed as longs, field ten is parsed as a boolean, and the rest stay strings.
 */
package com.norralio.tools.clover;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicenseReader {

    /* XOR key applied to the license characters */
    private static final byte[] KEY = {};

    /**
     * Reads a license record from the given input stream.
     */
    public static final SourceRecord read(InputStream input) throws IOException {
        if (input == null) {
            throw new IOException("no license file found");
        }
        DataInputStream dis = new DataInputStream(input);

        // The stream must hold all twelve lengths, or readInt ends with an EOFException.
        int[] lengths = new int[] {
            dis.readInt(), // 0
            dis.readInt(), // 1
            dis.readInt(), // 2
            dis.readInt(), // 3
            dis.readInt(), // 4
            dis.readInt(), // 5
            dis.readInt(), // 6
            dis.readInt(), // 7
            dis.readInt(), // 8
            dis.readInt(), // 9
            dis.readInt(), // 10
            dis.readInt()  // 11
        };

        // pos is never reset between fields, so the key index carries on from where the previous
        // field stopped.
        int pos = 0;
        String a = new String(readChars(dis, pos, lengths[0]));
        pos = pos + lengths[0];

        String b = new String(readChars(dis, pos, lengths[1]));
        pos = pos + lengths[1];

        String c = new String(readChars(dis, pos, lengths[2]));
        pos = pos + lengths[2];

        String d = new String(readChars(dis, pos, lengths[3]));
        pos = pos + lengths[3];

        String e = new String(readChars(dis, pos, lengths[4]));
        pos = pos + lengths[4];

        String f = new String(readChars(dis, pos, lengths[5]));
        pos = pos + lengths[5];

        String g = new String(readChars(dis, pos, lengths[6]));
        pos = pos + lengths[6];

        // Long.parseLong throws NumberFormatException for a field that is not a decimal number, so
        // that record fails to load.
        long h = Long.parseLong(new String(readChars(dis, pos, lengths[7])));
        pos = pos + lengths[7];

        long i = Long.parseLong(new String(readChars(dis, pos, lengths[8])));
        pos = pos + lengths[8];

        long k = Long.parseLong(new String(readChars(dis, pos, lengths[9])));
        pos = pos + lengths[9];

        // Boolean.valueOf gives true only for "true" in any letter case, and any other text gives
        // false.
        boolean l = Boolean.valueOf(new String(readChars(dis, pos, lengths[10]))).booleanValue();
        pos = pos + lengths[10];

        String m = new String(readChars(dis, pos, lengths[11]));
        pos = pos + lengths[11];

        // Field eleven is passed to the constructor ahead of the three longs, out of stream order.
        return new SourceRecord(a, b, c, d, e, f, g, m, h, i, k, l);
    }

    private static char[] readChars(DataInputStream dis, int pos, int length) throws IOException {
        char[] buf = new char[length];
        for (int ii = 0; ii < buf.length; ii++) {
            // The key index is the running position modulo the key length; for example, position 5
            // with a length of 4 gives index 1.
            int xorVal = pos % KEY.length;
            buf[ii] = (char) (((int) dis.readChar()) ^ ((int) KEY[xorVal]));
            pos++;
        }
        return buf;
    }
}
