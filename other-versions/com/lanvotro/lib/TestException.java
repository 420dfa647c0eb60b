package com.lanvotro.lib;

import com.lanvotro.lib.mockingbird.MockingbirdError;

public class TestException extends MockingbirdError {

  /**
   * Constructs a <code>TestException</code> with the specified detail
   * message.
   * 
   * @param message the detail message
   */
  public TestException(String message) {
    super(message);
  }
}
