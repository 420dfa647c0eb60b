package com.lanvotro.lib.io;

import java.io.PushbackReader;

/**
 * EmptyPushbackReader is a memory version of a file containing no data in an
 * extended PushbackReader usable by mocked methods which need to have a valid
 * input stream to return.
 * 
 *  
 */
public class EmptyPushbackReader extends PushbackReader {

  private static EmptyPushbackReader theOne;

  private EmptyPushbackReader() {

    // Default one-character pushback buffer over a fresh EmptyBufferedReader, created once since
    // this object is kept.
    super(EmptyBufferedReader.get());
  }

  /**
   * Returns the single empty input stream instance.
   * 
   * @return the single empty input stream instance.
   */
  public static EmptyPushbackReader get() {

    if (theOne == null) {
      theOne = new EmptyPushbackReader();
    }
    return theOne;
  }

  /**
   * Does nothing, so that the shared instance stays readable, at its end, for every later
   * caller.
   */
  public void close() {
  }
}
