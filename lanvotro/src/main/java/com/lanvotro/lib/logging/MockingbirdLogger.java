/*
 * Static no-op counterparts of the java.util.logging.Logger instance methods: each method takes
 * the target Logger as its first argument, followed by the parameters of the Logger method with
 * the same name, and returns without reading or using any of them. Nothing is recorded, no handler
 * is reached and no state is kept, so calls may come in any order and any argument, including
 * null, is accepted.
 */
package com.lanvotro.lib.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@SuppressWarnings("all")
public abstract class MockingbirdLogger {

   /**
    * Private and the only constructor, so together with abstract no instance can be created from
    * outside this class and callers reach it only through the static methods.
    */
   private MockingbirdLogger() {
   }

   public static void log(Logger logger, LogRecord record) {
   }

   public static void log(Logger logger, Level level, String msg) {
   }

   /**
    * The Throwable is discarded along with the message; nothing is printed or rethrown.
    */
   public static void log(Logger logger, Level level, String msg,
         Throwable thrown) {
   }

   public static void log(Logger logger, Level level, String msg, Object param1) {
   }

   public static void log(Logger logger, Level level, String msg,
         Object[] params) {
   }

   public static void logp(Logger logger, Level level, String sourceClass,
         String sourceMethod, String msg) {
   }

   public static void logp(Logger logger, Level level, String sourceClass,
         String sourceMethod, String msg, Throwable thrown) {
   }

   public static void logp(Logger logger, Level level, String sourceClass,
         String sourceMethod, String msg, Object param1) {
   }

   public static void logp(Logger logger, Level level, String sourceClass,
         String sourceMethod, String msg, Object[] params) {
   }

   /**
    * The bundle name is never resolved, so a missing resource bundle raises no error here.
    */
   public static void logrb(Logger logger, Level level, String sourceClass,
         String sourceMethod, String bundle, String msg) {
   }

   public static void logrb(Logger logger, Level level, String sourceClass,
         String sourceMethod, String bundle, String msg, Throwable thrown) {
   }

   public static void logrb(Logger logger, Level level, String sourceClass,
         String sourceMethod, String bundle, String msg, Object param1) {
   }

   public static void logrb(Logger logger, Level level, String sourceClass,
         String sourceMethod, String bundle, String msg, Object[] params) {
   }

   public static void entering(Logger logger, String sourceClass,
         String sourceMethod) {
   }

   public static void entering(Logger logger, String sourceClass,
         String sourceMethod, Object param1) {
   }

   public static void entering(Logger logger, String sourceClass,
         String sourceMethod, Object[] params) {
   }

   public static void exiting(Logger logger, String sourceClass,
         String sourceMethod) {
   }

   public static void exiting(Logger logger, String sourceClass,
         String sourceMethod, Object result) {
   }

   public static void throwing(Logger logger, String sourceClass,
         String sourceMethod, Throwable thrown) {
   }

   /**
    * The level shortcuts, like the general log methods, ignore both the logger and the message.
    */
   public static void severe(Logger logger, String msg) {
   }

   public static void warning(Logger logger, String msg) {
   }

   public static void info(Logger logger, String msg) {
   }

   public static void fine(Logger logger, String msg) {
   }

   public static void finer(Logger logger, String msg) {
   }

   public static void finest(Logger logger, String msg) {
   }

}
