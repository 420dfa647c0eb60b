package com.lanvotro.lib.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <code>NullFileOutputStream</code> is a
 * <code>FileOutputStream</code> on an empty temporary file whose writes
 * do nothing, and throw an <code>IOException</code> only after the stream
 * has been closed.
 */
public class NullFileOutputStream extends FileOutputStream {

  private boolean m_closed = false;

  /**
   * Creates a new NullFileOutputStream
   * 
   * @throws IOException
   *                   if creation of the file fails.
   */
  public NullFileOutputStream() throws IOException {

    super(getFile());
    // super.close() releases the real file descriptor without setting m_closed, so writes keep
    // succeeding until close() is called on this object.
    super.close();
  }

  /**
   * This method throws an
   * <code>IOException</code> if the stream is closed.
   * 
   * @param b
   *                   the data.
   * @throws IOException
   *                   if the stream is closed.
   */
  public void write(byte[] b) throws IOException {

    checkClose();
  }

  /**
   * This method throws an
   * <code>IOException</code> if the stream is closed.
   * 
   * @param b
   *                   the data.
   * @param off
   *                   the start offset in the data.
   * @param len
   *                   the number of bytes to write.
   * @throws IOException
   *                   if the stream is closed.
   */
  public void write(byte[] b, int off, int len) throws IOException {

    checkClose();
  }

  /**
   * This method throws an
   * <code>IOException</code> if the stream is closed.
   * 
   * @param b
   *                   the <code>byte</code>.
   * @throws IOException
   *                   if the stream is closed.
   */
  public void write(int b) throws IOException {

    checkClose();
  }

  /**
   * This method closes the stream.
   */
  public void close() {

    // Only marks the stream closed; the underlying descriptor was already released in the
    // constructor.
    m_closed = true;
  }

  /**
   * Writes succeed silently while open and throw after close(); the data itself is never written
   * anywhere.
   */
  private void checkClose() throws IOException {

    if (m_closed) {

      throw new IOException("Bad file descriptor");
    }
  }

  /**
   * Returns a <code>File</code> with a temporary name like "lanvotro" followed
   * by a number and then "tmp". The file is marked for deletion on exit. The
   * temporary file is an empty file.
   * 
   * If creating the file throws an <code>IOException</code>, <code>null</code>
   * is returned.
   * 
   * @return an empty temporary <code>File</code>, or <code>null</code>.
   */
  public static File getFile() {

    File res = null;
    try {
      res = File.createTempFile("lanvotro", "tmp");
      res.deleteOnExit();
      // Opening and closing an output stream on the file truncates it, so it exists and is empty.
      FileOutputStream fos = new FileOutputStream(res);
      fos.close();
    } catch (IOException ex) {
      // Callers receive null when the temporary file cannot be created or opened.
      res = null;
    }
    return res;
  }
}
