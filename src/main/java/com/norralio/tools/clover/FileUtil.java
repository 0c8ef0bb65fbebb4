package com.norralio.tools.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides common file-related operations.
 */
public class FileUtil {


    /** Copies the given source file to the destination file */
    public static void copyFile(File src, File dest) throws IOException {
        // Copies one byte at a time; the buffered streams keep this from being one system call per
        // byte. An existing dest is overwritten.
        InputStream in = new BufferedInputStream(new FileInputStream(src));
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(dest));
            int b = in.read();
            while (b >= 0) {
                out.write(b);
                b = in.read();
            }
        } finally {
            try {
                in.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }


    /** 
     * Recursively deletes a directory and its descendants.  A plain file
     * is simply deleted.
     */
    public static boolean deleteRecursively(File top) {
        if (top.isDirectory()) {
            String[] files = top.list();
            // A directory that cannot be listed cannot be emptied either.
            if (files == null) {
                return false;
            }
            // Stops at the first child that cannot be deleted, returns false and leaves the
            // remaining entries in place.
            for (int i = 0; i < files.length; i++) {
                if (!deleteRecursively(new File(top, files[i])))
                    return false;
            }
        }
        // A directory can only be deleted once it is empty, so children go first. A missing file
        // gives false.
        return top.delete();
    }

    public static String getUnixPath(File f) {
        String s = f.getAbsolutePath();
        return toForwardSlashes(s);
    }
    
    /**
     * Only backslashes are changed; nothing else in the path is normalized.
     */
    public static String toForwardSlashes(String s) {
        return s.replace('\\', '/');
    }
    
}
