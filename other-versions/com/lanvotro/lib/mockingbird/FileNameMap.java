/*
 * Redirects file paths through a table that maps source paths to output paths. findFileName
 * canonicalizes the given file and looks it up. On a hit it returns the mapped path and logs the
 * redirect once per path. Otherwise it returns the file's own path. put, putAll and clear edit the
 * shared static table and the set of logged paths.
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

    private static String[] strings = new String[]{decode(toKeyedChars("")), decode(toKeyedChars(""))};

    /**
     * Entries added through put hold canonical absolute paths on both sides, matching the lookup
     * key built in findFileName.
     */
    private static final Properties map = new Properties();

    /**
     * Canonical paths already logged, so each redirect is reported once until clear runs.
     */
    private static final Set reported = new HashSet();

    private FileNameMap() {
    }

    public static void clear() {
        map.clear();
        reported.clear();
    }

    public static String findFileName(final File file) {
        // An empty table returns at once, without canonicalizing and so without touching the
        // filesystem.
        if (map.isEmpty()) {
            return file.getPath();
        }
        try {
            String canonicalPath = (String) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws IOException {
                            return file.getCanonicalFile().getAbsolutePath();
                        }
                    });
            String fromFile = (String) map.get(canonicalPath);
            if (fromFile != null) {
                // Set.add is true only on first insertion, which gates the log line.
                if (reported.add(canonicalPath)) {
                    String shortPathName = getSimpePath(fromFile);
                    LanvotroLogger.getUserLogger().info(strings[1] + canonicalPath
                            + strings[0] + shortPathName + "");
                }
                return fromFile;
            }
        } catch (PrivilegedActionException pae) {
            // A canonicalization failure inside the privileged action arrives wrapped and is
            // rethrown unchecked.
            throw new RuntimeException(pae);
        } catch (IOException ioe) {
            //ignore
        }

        return file.getPath();
    }

    private static String getCanonicalPath(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalFile().getAbsolutePath();
        } catch (IOException e) {
            // Falls back to the absolute, non-canonical path, so put never fails on an
            // unresolvable path.
            return file.getAbsolutePath();
        }
    }

    public static Properties getMap() {
        return map;
    }

    static String getSimpePath(String canonicalPath) throws IOException {
        String shortString = new File("").getAbsolutePath();
        try {
            shortString = new File("").getCanonicalFile().getAbsolutePath();
        } catch (RuntimeException e) {
        }
        // Strips the working directory plus separator: with cwd /home/w, /home/w/out/a.txt gives
        // out/a.txt, while /home/wx/a is returned unchanged.
        return canonicalPath.startsWith(shortString + File.separator) ? canonicalPath.substring(shortString.length() + 1) : canonicalPath;
    }

    public static void put(String source, String output) {
        assert source != null;
        assert output != null;
        map.put(getCanonicalPath(source), getCanonicalPath(output));
    }

    public static void putAll(Properties properties) {
        // Entries are copied as given, without canonicalizing, so keys must already match
        // findFileName's canonical form.
        map.putAll(properties);
    }

    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'X');
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= new int[]{'l', '\u0012', '\'', 'q', 'X'}[i % 5];
        }
        return new String(chars).intern();
    }
}
