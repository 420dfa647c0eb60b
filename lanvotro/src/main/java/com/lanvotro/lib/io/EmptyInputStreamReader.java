package com.lanvotro.lib.io;

import java.io.InputStreamReader;

/**
 * EmptyInputStreamReader is a memory version of a file containing no data in an
 * extended InputStreamReader usable by mocked methods which need to have a
 * valid input stream to return.
 * 
 *  
 */
public class EmptyInputStreamReader extends InputStreamReader {

  private EmptyInputStreamReader() {

    super(EmptyInputStream.get());
  }

  /**
   * Returns the empty input stream reader.
   * 
   * NOTE: Should not be made singleton since it can be closed.
   * 
   * @return the empty input stream reader.
   */
  public static EmptyInputStreamReader get() {

    // A new reader on each call, though each one wraps whatever EmptyInputStream.get() returns.
    return new EmptyInputStreamReader();
  }
}
