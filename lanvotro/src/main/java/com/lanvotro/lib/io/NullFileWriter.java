package com.lanvotro.lib.io;

import java.io.FileWriter;
import java.io.IOException;

/**
 * <code>NullFileWriter</code> is a <code>FileWriter</code> on an empty
 * temporary file whose writes do nothing, and throw an
 * <code>IOException</code> only after the writer has been closed.
 */
public class NullFileWriter extends FileWriter {

  private boolean m_closed;

  /**
   * Creates a new NullFileWriter
   * 
   * @throws IOException
   *                   if creation of the file fails.
   */
  public NullFileWriter() throws IOException {

    super(NullFileOutputStream.getFile());
    // Closes the writer on the empty temporary file at once; the overridden write and flush
    // methods never use it.
    super.close();
    // Set after super.close() so the writer counts as open until its own close() is called.
    m_closed = false;
  }

  /**
   * Writes an array of characters. Throws an IOException if this writer
   * was closed.
   * 
   * @param cbuf     Array of characters to be written
   */
  public void write(char cbuf[]) throws IOException {

    checkClose();
  }

  /**
   * Writes a portion of an array of characters.
   * 
   * @param cbuf     Buffer of characters to be written.
   * @param off      Offset from which to start reading characters.
   * @param len      Number of characters to be written.
   */
  public void write(char cbuf[], int off, int len) throws IOException {

    checkClose();
  }

  /**
   * Writes a single character.
   */
  public void write(int c) throws IOException {

    checkClose();
  }

  /**
   * Writes a string.
   */
  public void write(String str) throws IOException {

    checkClose();
  }

  /**
   * Writes a portion of a string.
   * 
   * @param str      String to be written.
   * @param off      Offset from which to start reading characters.
   * @param len      Number of characters to be written.
   */
  public void write(String str, int off, int len) throws IOException {

    checkClose();
  }

  /**
   * Flushes the stream. This method simply throws an IOException if
   * this writer was closed else does nothing.
   */
  public void flush() throws IOException {

    // Unlike NullFileOutputStream, flush also throws once this writer is closed.
    checkClose();
  }

  /**
   * This method closes the writer.
   */
  public void close() {

    // Only marks the writer closed; the underlying file was already closed in the constructor.
    m_closed = true;
  }

  private void checkClose() throws IOException {

    if (m_closed) {
      throw new IOException("Stream closed");
    }
  }
}
