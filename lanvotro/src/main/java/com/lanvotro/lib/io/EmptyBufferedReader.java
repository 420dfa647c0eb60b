package com.lanvotro.lib.io;

import java.io.BufferedReader;

/**
 * EmptyBufferedReader is a memory version of a file containing no data in an
 * extended BufferedReader usable by mocked methods which need to have a valid
 * input stream to return.
 * 
 *  
 */
public class EmptyBufferedReader extends BufferedReader {

  private EmptyBufferedReader() {

    super(EmptyInputStreamReader.get());
  }

  /**
   * Returns an empty buffered reader.
   * 
   * NOTE: Should not be made singleton since it can be closed.
   * 
   * @return a new empty buffered reader.
   */
  public static EmptyBufferedReader get() {

    // A fresh reader over a fresh EmptyInputStreamReader on each call, so closing one leaves other
    // callers' readers usable.
    return new EmptyBufferedReader();
  }
}
