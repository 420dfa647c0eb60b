/*
 * Static no-op counterparts of the write, flush and close methods of OutputStream and the print
 * and println methods of PrintStream, each taking the target stream as its first argument followed
 * by the parameters of the matching instance method. Every body is empty, so no bytes reach the
 * stream, nothing is flushed or closed, and null streams or out-of-range offsets raise no
 * exception.
 */
package com.lanvotro.lib.logging;

import java.io.OutputStream;
import java.io.PrintStream;

@SuppressWarnings("all")
public abstract class MockingbirdOutputStream {

   private MockingbirdOutputStream() {
   }

   /**
    * Leaves the stream open; unlike the Writer variant, no close is attempted.
    */
   public static void close(OutputStream out) {
   }

   public static void write(OutputStream out, char[] buf, int off, int len) {
   }

   public static void write(OutputStream out, char[] buf) {
   }

   public static void write(OutputStream out, int c) {
   }

   public static void write(OutputStream out, String str) {
   }

   /**
    * Offset and length are never checked, since the string is never read.
    */
   public static void write(OutputStream out, String str, int off, int len) {
   }

   public static void flush(OutputStream out) {
   }

   public static void print(PrintStream out, boolean b) {
   }

   public static void print(PrintStream out, char c) {
   }

   public static void print(PrintStream out, char[] s) {
   }

   public static void print(PrintStream out, double d) {
   }

   public static void print(PrintStream out, float f) {
   }

   public static void print(PrintStream out, int i) {
   }

   public static void print(PrintStream out, long l) {
   }

   public static void print(PrintStream out, Object obj) {
   }

   public static void print(PrintStream out, String s) {
   }

   public static void println(PrintStream out) {
   }

   public static void println(PrintStream out, boolean x) {
   }

   public static void println(PrintStream out, char x) {
   }

   public static void println(PrintStream out, char[] x) {
   }

   public static void println(PrintStream out, double x) {
   }

   public static void println(PrintStream out, float x) {
   }

   public static void println(PrintStream out, int x) {
   }

   public static void println(PrintStream out, long x) {
   }

   public static void println(PrintStream out, Object x) {
   }

   public static void println(PrintStream out, String x) {
   }

}
