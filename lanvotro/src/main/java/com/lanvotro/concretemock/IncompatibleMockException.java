package com.lanvotro.concretemock;

/**
 * Exception thrown when a mapped mock is found to be incompatible with its
 * real class. This generally indicates a problem with the mock class.
 */
class IncompatibleMockException extends Exception {
   /**
    * Creates a new exception with the given detail message.
    * 
    * @param message the detail message
    */
   public IncompatibleMockException(String message) {
      // The message is logged as the reason; MergeClassMocker logs it without a cause.
      super(message);
   }
}
