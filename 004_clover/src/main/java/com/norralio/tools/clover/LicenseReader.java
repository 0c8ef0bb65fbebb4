package com.norralio.tools.clover;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Clover license.
 */
public class LicenseReader {
    private static final char[] XOR_KEY = "".toCharArray();

    /**
     * Note: this method does not close the InputStream.
     */
    public static final License readLicense(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no license file found");
        }
        DataInputStream i = new DataInputStream(in);
        int licensee = i.readInt();
        int licenseeEmail = i.readInt();
        int organization = i.readInt();
        int edition = i.readInt();
        int product = i.readInt();
        int licenseType = i.readInt();
        int licenseKey = i.readInt();
        int expiryTime = i.readInt();

        int maintenanceExpiryTime = i.readInt();
        int flags = i.readInt();

        int valid = i.readInt();

        int hostPattern = i.readInt();
        int offset = 0;

        String id1 = new String(decodeChars(i, offset, licensee));
        offset += licensee;

        String id2 = new String(decodeChars(i, offset, licenseeEmail));
        offset += licenseeEmail;

        String id3 = new String(decodeChars(i, offset, organization));
        offset += organization;

        String id4 = new String(decodeChars(i, offset, edition));
        offset += edition;

        String id5 = new String(decodeChars(i, offset, product));
        offset += product;

        String type = new String(decodeChars(i, offset, licenseType));
        offset += licenseType;

        String key = new String(decodeChars(i, offset, licenseKey));
        offset += licenseKey;

        long l1 = Long.parseLong(new String(decodeChars(i, offset, expiryTime)));
        offset += expiryTime;

        long l2 = Long.parseLong(new String(decodeChars(i, offset, maintenanceExpiryTime)));
        offset += maintenanceExpiryTime;

        long l3 = Long.parseLong(new String(decodeChars(i, offset, flags)));
        offset += flags;

        boolean l4 = Boolean.valueOf(new String(decodeChars(i, offset, valid)));
        offset += valid;

        String l5 = new String(decodeChars(i, offset, hostPattern));
        offset += hostPattern;

        return new License(id1, id2, id3,
                id4, id5, type, key,
                l5, l1, l2, l3, l4);
    }

    private static char[] decodeChars(DataInputStream i, int offset, int len) throws IOException {
        char[] chars = new char[len];
        for (int j = 0; j < len; j++) {
            char c = (char) (i.readChar() ^ XOR_KEY[offset++ % XOR_KEY.length]);
            chars[j] = c;
        }
        return chars;
    }
}
