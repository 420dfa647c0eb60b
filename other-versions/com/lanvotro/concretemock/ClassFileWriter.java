/*
 * Writes the bytes from an ASM ClassWriter into a file below a fixed output directory. The file
 * path comes from the dotted class name plus a fixed suffix. Parent directories are created first,
 * and the stream is closed even if writing fails.
 */
package com.lanvotro.concretemock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.objectweb.asm.ClassWriter;

/**
 * ClassFileWriter writes class data to the classfile derived from the
 * class name, relative to some root path.
 *
 */
public class ClassFileWriter implements ClassWriterCallback {
    private File outputDir;
    private static String suffix = xorDecode(xorChars(""));

  public ClassFileWriter(File outputDir) {
    this.outputDir = outputDir;
  }

  public void write(String name, ClassWriter classWriter)
          throws IOException {
    // Each '.' becomes the platform separator, so on Unix a.b.C becomes a/b/C followed by the
    // suffix.
    name = new StringBuffer().append(name.replace('.', File.separatorChar)).
            append(suffix).toString();
    File outputFile = new File(this.outputDir, name);
    // The mkdirs result is ignored, so a directory that cannot be created surfaces as an
    // IOException from FileOutputStream.
    outputFile.getParentFile().mkdirs();
    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
    try {
      outputStream.write(classWriter.toByteArray());
    } finally {
      // Closing here releases the file handle even when toByteArray or write throws.
      outputStream.close();
    }
  }
    private static char[] xorChars(String plain)
    {
        char[] chars = plain.toCharArray();
        if(chars.length < 2)
        {
            chars[0] ^= 51;
        }
        return chars;
    }

    private static String xorDecode(char[] encodedChars)
    {
        for (int ii = 0, length = encodedChars.length; ii < length; ii++)
        {
            int key;
            switch (ii % 5)
            {
            case 0: key = 64; break;
            case 1: key = 66; break;
            case 2: key = 71; break;
            case 3: key = 14; break;
            default: key = 51; break;
            }
            encodedChars[ii] ^= key;
        }

        return new String(encodedChars).intern();
    }
}
