/*
 * Collects the raw message of each log record a Logger publishes into a list. attach opens the
 * logger and a new handler to every level and turns off parent handlers, so records reach only
 * this handler. getRecords returns that same list, not a copy.
 */
package com.lanvotro.concretemock;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CapturingLogHandler extends Handler {
  private List records = new ArrayList();

  public List getRecords() {
    return records;
  }

  public static CapturingLogHandler attach(Logger logger) {
    logger.setLevel(Level.ALL);
    logger.setUseParentHandlers(false);
    CapturingLogHandler captureLogHandler = new CapturingLogHandler();
    captureLogHandler.setLevel(Level.ALL);
    logger.addHandler(captureLogHandler);
    return captureLogHandler;
  }

  public void close() throws SecurityException {
  }

  public void flush() {
  }

  public void publish(LogRecord record) {
    // getMessage is the unformatted message: any parameters are not substituted, and the level is
    // not kept.
    records.add(record.getMessage());
  }
}
