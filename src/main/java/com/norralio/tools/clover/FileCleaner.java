/*
 * Removes plain files from one directory when their names begin with a given file name, which is
 * used as a prefix.
 */
package com.norralio.tools.clover;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Deletes the files in the path's directory whose names start with the
 * path's file name; the file itself only if exactPrefixOk is set.
 *
 */
public class FileCleaner {
    public static void clean(String path, boolean exactPrefixOk) {
        File p = new File(path);
        File parent = p.getParentFile();
        // A bare name such as "cover.db" has no parent directory, so nothing is deleted.
        if (parent != null && parent.exists() && parent.isDirectory()) {
            final String prefix = p.getName();
            final boolean exactMatch = exactPrefixOk;
            String[] files = parent.list(new FilenameFilter() {
                public boolean accept(File file, String name) {
                    // With prefix "cover.db", the names "cover.db.1" and "cover.dbx" always match,
                    // while "cover.db" itself matches only when exactPrefixOk is true.
                    if (prefix.equals(name)) {
                        return exactMatch;
                    } else {
                        return name.startsWith(prefix);
                    }
                }
            });

            // list returns null if the directory cannot be read, and that case is handled like
            // finding no matches.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String name = files[i];
                    File f = new File(parent, name);
                    // Subdirectories that share the prefix are left in place.
                    if (f.exists() && !f.isDirectory()) {
                        f.delete();
                    }
                }
            }
        }
    }
}
