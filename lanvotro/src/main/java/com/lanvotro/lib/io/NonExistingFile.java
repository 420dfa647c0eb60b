package com.lanvotro.lib.io;

import java.io.File;
import java.io.IOException;

/**
 * NonExistingFile is a file that does not exist in the file system.
 * 
 *  
 */
public class NonExistingFile extends File {

  /**
   * Creates a new NonExistingFile.
   */
  public NonExistingFile() {

    super(getNonExistingFile().getAbsolutePath());
  }

  private static File getNonExistingFile() {
    File res = null;
    try {
      // Creating and then deleting a temporary file yields a unique path whose file has just been
      // removed.
      res = File.createTempFile("lanvotro", "tmp");
      res.deleteOnExit();
      res.delete();
    } catch (IOException ex) {
      res = null;
    }
    return res;
  }
}
