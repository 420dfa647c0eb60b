/*
 * Static counterparts of Writer and PrintWriter methods, each taking the target writer as its
 * first argument. Only close acts on its argument; every write, flush, print and println body is
 * empty, so text passed to them never reaches the writer.
 */
package com.lanvotro.lib.logging;

import java.io.PrintWriter;
import java.io.Writer;

@SuppressWarnings("all")
public abstract class MockingbirdWriter {

   private MockingbirdWriter() {
   }

   /**
    * Closes the writer when it is non-null; a null argument is skipped and any Exception from
    * close is swallowed, so callers never see a failure from this method.
    */
   public static void close(Writer out) {
      if (out != null) {
         try {
            out.close();
         }
         catch (Exception ex) {
            //Ignore exceptions when closing
         }
      }
   }

   /**
    * Empty body: cbuf, off and len are never read, so an invalid range causes no exception.
    */
   public static void write(Writer out, char[] cbuf, int off, int len) {
   }

   public static void write(Writer out, char[] buf) {
   }

   public static void write(Writer out, int c) {
   }

   public static void write(Writer out, String str) {
   }

   public static void write(Writer out, String str, int off, int len) {
   }

   public static void flush(Writer out) {
   }

   public static void print(PrintWriter out, boolean b) {
   }

   public static void print(PrintWriter out, char c) {
   }

   public static void print(PrintWriter out, char[] s) {
   }

   public static void print(PrintWriter out, double d) {
   }

   public static void print(PrintWriter out, float f) {
   }

   public static void print(PrintWriter out, int i) {
   }

   public static void print(PrintWriter out, long l) {
   }

   public static void print(PrintWriter out, Object o) {
   }

   public static void print(PrintWriter out, String s) {
   }

   /**
    * The println variants write no line separator either.
    */
   public static void println(PrintWriter out) {
   }

   public static void println(PrintWriter out, boolean x) {
   }

   public static void println(PrintWriter out, char x) {
   }

   public static void println(PrintWriter out, char[] x) {
   }

   public static void println(PrintWriter out, double x) {
   }

   public static void println(PrintWriter out, float x) {
   }

   public static void println(PrintWriter out, int x) {
   }

   public static void println(PrintWriter out, long x) {
   }

   public static void println(PrintWriter out, Object x) {
   }

   public static void println(PrintWriter out, String x) {
   }

}
