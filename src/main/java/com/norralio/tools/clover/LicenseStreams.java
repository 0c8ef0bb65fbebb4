package com.norralio.tools.clover;

import cloverutil.users.LicenseEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for writing and reading Clover licenses.
 */
public class LicenseStreams {
    /** Writes a serialized license to the given output stream */
    public static final void writeLicense(SourceRecord r, OutputStream o) throws IOException {
        // The license is encoded fully in memory, then ClassBytesWriter writes the bytes to o. The
        // stream o is not closed here.
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        LicenseEncoder.encode(r, b);

        ClassBytesWriter w = new ClassBytesWriter();
        w.writeTo(b.toByteArray(), o);
    }

    /**
     * Builds the whole license in memory and returns a stream over a copy of those bytes.
     */
    public static final InputStream openLicenseStream(SourceRecord r) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeLicense(r, b);
        return new ByteArrayInputStream(b.toByteArray());
    }
}
