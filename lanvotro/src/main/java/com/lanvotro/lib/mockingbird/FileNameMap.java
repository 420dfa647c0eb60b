/*
 * Substitutes file paths, mapping the canonical path of a file to a replacement path held in a
 * shared Properties table. findFileName canonicalizes the file, returns the mapped replacement if
 * one exists, and logs each mapping only the first time it is used. The reported set keeps that
 * first-use state, and clear() resets it together with the map.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.logging.LanvotroLogger;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public abstract class FileNameMap {
    /**
     * No one should construct.
     */
    private FileNameMap() {
    }

    private static final Properties map = new Properties();

    /**
     * Canonical paths already logged. A path stays here until clear() is called.
     */
    private static final Set reported = new HashSet();

    /**
     * Clear the map
     */
    public static void clear() {
        map.clear();
        reported.clear();
    }

    public static String findFileName(final File file) {
        // With an empty map the canonical path is never computed, and the plain path is returned.
        if (map.isEmpty())
            return file.getPath();

        try {
            // Canonicalization runs inside doPrivileged. A checked exception from it arrives as
            // PrivilegedActionException and is rethrown as a RuntimeException.
            String canonicalPath = (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    return file.getCanonicalFile().getAbsolutePath();
                }
            });


            String subsitute = (String) map.get(canonicalPath);
            if (subsitute != null) {
                // Each mapped file is reported only once.
                if (reported.add(canonicalPath)) {
                    String subs = getSimpePath(subsitute); 

                    LanvotroLogger.getUserLogger().info("File '" + canonicalPath + "' is mapped to '" + subs + "'");
                }
                return subsitute;
            }
        } catch (IOException e) {
        } catch (PrivilegedActionException e) {
            throw new RuntimeException(e);
        }
        return file.getPath();
    }

    /**
     * Falls back to the absolute path when canonicalization fails.
     */
    private static String getCanonicalPath(String name) {
        File file = new File(name);
        try {
            return file.getCanonicalFile().getAbsolutePath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static Properties getMap() {
        return map;
    }

    // Path relative to the current working directory.
    static String getSimpePath(String subsitute) throws IOException {
        // Fallback value for when canonicalizing the working directory throws a RuntimeException.
        String abs = new File(".").getAbsolutePath();
        
        try {
            abs = new File(".").getCanonicalFile().getAbsolutePath();
        } catch (RuntimeException e) {
        }
        
        // With working directory /work/proj, /work/proj/data/a.txt becomes data/a.txt, while
        // /tmp/a.txt is returned unchanged. The added separator stops /work/projX from matching.
        String subs = subsitute.startsWith(abs + File.separator) ? subsitute.substring(abs.length() + 1) : subsitute;
        return subs;
    }

    public static void put(String name, String subsitute) {
        assert name != null;
        assert subsitute != null;

        // Both sides are canonicalized, so lookups by canonical path match.
        map.put(getCanonicalPath(name), getCanonicalPath(subsitute));
    }

    public static void putAll(Properties prop) {
        // Entries are copied as they are, so keys must already be canonical paths for findFileName
        // to match them.
        map.putAll(prop);
    }
}
