package com.lanvotro.concretemock;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Simple handler that buffers all log records into a list of messages.
 */
public class BufferedHandler extends Handler {
   /** The messages processed by this handler */
   private List messages;

   /**
    * Creates a new handler.
    */
   public BufferedHandler() {
      messages = new ArrayList();
   }

   /**
    * Returns the list of messages processed by this handler.
    * 
    * @return the list of messages
    */
   public List getMessages() {
      // The live list is returned, so later records show up in it.
      return messages;
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.util.logging.Handler#close()
    */
   @Override
   public void close() throws SecurityException {
      // nothing to do
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.util.logging.Handler#flush()
    */
   @Override
   public void flush() {
      // nothing to do
   }

   /**
    * {@inheritDoc}
    * 
    * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
    */
   @Override
   public void publish(LogRecord record) {
      // Only the raw message is stored. Parameters are not substituted, and level, time and any
      // thrown exception are dropped.
      messages.add(record.getMessage());
   }

   /**
    * Sets up the specified logger to buffer all messages to be returned by the
    * produced handler.
    * 
    * @param log the logger to set up
    * @return the buffering handler
    */
   public static BufferedHandler bufferLog(Logger log) {
      // Level ALL on both the logger and the handler means no record is filtered out before it
      // reaches the buffer.
      log.setLevel(Level.ALL);
      // Records stop here and are not also passed to the parent loggers' handlers.
      log.setUseParentHandlers(false);

      BufferedHandler handler = new BufferedHandler();
      handler.setLevel(Level.ALL);
      log.addHandler(handler);
      return handler;
   }
}
