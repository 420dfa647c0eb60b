package com.lanvotro.lib.io;

import java.io.FilterReader;

/**
 * EmptyFilterReader is a memory version of a file containing no data in an
 * extended FilterReader usable by mocked methods which need to have a valid
 * input stream to return.
 * 
 */
public class EmptyFilterReader extends FilterReader {

  private static EmptyFilterReader theOne;

  private EmptyFilterReader() {

    // Wraps a fresh EmptyBufferedReader, but because this object is kept, that reader is created
    // only once.
    super(EmptyBufferedReader.get());
  }

  /**
   * Returns the single empty filter reader instance.
   * 
   * @return the single empty filter reader instance.
   */
  public static EmptyFilterReader get() {

    if (theOne == null) {
      theOne = new EmptyFilterReader();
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
