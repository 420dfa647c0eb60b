package com.lanvotro.lib.io;

import java.io.LineNumberReader;

/**
 * EmptyLineNumberReader is a memory version of a file containing no data in an
 * extended LineNumberReader usable by mocked methods which need to have a valid
 * input stream to return.
 * 
 *  
 */
public class EmptyLineNumberReader extends LineNumberReader {

  private static EmptyLineNumberReader theOne;

  private EmptyLineNumberReader() {

    // Built on a fresh EmptyBufferedReader; the single instance keeps that reader and its line
    // count for all callers.
    super(EmptyBufferedReader.get());
  }

  /**
   * Returns the single empty input stream instance.
   * 
   * @return the single empty input stream instance.
   */
  public static EmptyLineNumberReader get() {

    if (theOne == null) {
      theOne = new EmptyLineNumberReader();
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
