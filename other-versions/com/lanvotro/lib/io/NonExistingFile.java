/*
 * Produces a File whose absolute path is in the temp directory but names no file. It creates a
 * temp file, registers it for deletion at exit, deletes it right away, and the constructor adopts
 * the path left behind. The temp name prefix and suffix come from a two-entry string table that
 * two XOR helpers build at class load.
 */
package com.lanvotro.lib.io;

import java.io.File;
import java.io.IOException;

/**
 * Subclass of File &quot;pointing&quot; to a file that you're highly unlikely to run into
 */
public class NonExistingFile extends File {
    private static String[] tempFileParts = 
        new String[]{xorToString(toXorChars("")), xorToString(toXorChars(""))};

    public NonExistingFile() {
        super(getNonExistingFile().getAbsolutePath());
    }

    private static File getNonExistingFile() {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(tempFileParts[0], tempFileParts[1]);
            tempFile.deleteOnExit();
            // Deleting at once leaves only the unique name, and no file, at that path.
            tempFile.delete();
        }
        catch (IOException e) {
            // On failure the helper returns null instead of a File.
            tempFile = null;
        }
        return tempFile;
    }

    // decodes the obfuscated string constants
    private static char[] toXorChars(String str) {
        char[] null_xored = str.toCharArray();  
        if (null_xored.length < 2) { 
            // Uses the same key that xorToString applies at positions 4, 9 and so on.
            null_xored[0] ^= 102;
        }
        return null_xored;
    }

    private static String xorToString(char[] chArray) { 
        for (int i = 0; i < chArray.length; i++) { 
            // The key depends on position mod 5; for example, index 7 gives 7 % 5 = 2, so that
            // char is XORed with 4.
            switch (i % 5) { 
                case 0:
                    chArray[i] ^= 57;
                    break;
                case 1:
                    chArray[i] ^= 100;
                    break;
                case 2:
                    chArray[i] ^= 4;
                    break;
                case 3:
                    chArray[i] ^= 44;
                    break;
                default:
                    chArray[i] ^= 102;
                    break;
            }
        }
        // intern() returns the pooled String with the same content.
        return new String(chArray).intern();
    }

}
