package com.lanvotro.lib.junit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes test runner, reflection and mocking frames from stack traces.
 */
public class SimpleStackTraceFilter {

   /**
    * Perform a simple filter on the stack trace given - filter any "mockingbird"
    * classes (invocation and others).  The causes are filtered as well.
    * 
    * @param ex Throwable to filter
    * @return The filtered Throwable
    */
   public static Throwable filter(Throwable ex) {
      // A null argument gives null, which also ends the recursion down the cause chain.
      if (ex == null)
         return null;
      List list = new ArrayList();
      StackTraceElement[] stack = ex.getStackTrace();
      for (int i=0; i<stack.length; i++) {
         StackTraceElement element = stack[i];
         if (!match(element)) {
            list.add(element);
         }
      }
      // The trace is only replaced when at least one frame was removed, so an unfiltered Throwable
      // is left untouched.
      if (list.size() != stack.length) {
         ex.setStackTrace((StackTraceElement[])list.toArray(new StackTraceElement[0]));
      }
      // The cause is filtered in place, so its return value is not needed.
      filter(ex.getCause());
      // The same instance is returned after being changed in place, not a copy.
      return ex;
   }
   
   /**
    * Test an element to see if we should filter it or not.  If the classname
    * of the element starts with any prefix found in LANVOTRO_PACKAGES, it will
    * be filtered.  If it matches any TraceComparator, it will also be filtered.
    * @param element The StackTraceElement to test
    * @return true if the element should be filtered, false if it should not
    * @see #LANVOTRO_PACKAGES
    * @see #traceComparators
    */
   private static boolean match(StackTraceElement element) {
      // The frame is wrapped so that frames and plain class/method pairs share one matching path.
      TraceComparator comparator = new TraceComparator(element);
      return match(comparator);
   }
   
   /**
    * Package-private so that a class/method pair can be tested without building a
    * StackTraceElement.
    */
   static boolean match(TraceComparator comparator) {
      // A package prefix removes every frame of that package, whatever the method.
      if (matchMockingbird(comparator.className) ) {
         return true;
      }
      // The first comparator that matches decides, so the order of the table only affects speed.
      for (int i=0; i<traceComparators.length; i++) {
         TraceComparator tc = traceComparators[i];
         if (tc.match(comparator)) { 
            return true;
         }
      }
      return false;
   }
   
   /**
    * Each prefix ends in ".", so "com.lanvotro.literunner.X" matches but "com.lanvotro.literunnerX"
    * does not.
    */
   private static boolean matchMockingbird(String className) {
      for (int i = 0; i < LANVOTRO_PACKAGES.length; i++) {
         String prefix = LANVOTRO_PACKAGES[i];
         if (className.startsWith(prefix)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Matches stack frames by exact class and method name.  To change the way
    * the match is performed, subclass this class and override
    * match(StackTraceElement) and match(TraceComparator).
    * @see #traceComparators
    */
   static class TraceComparator {
      final String methodName;
      final String className;

      public TraceComparator(StackTraceElement ste) {
         super();
         this.className = ste.getClassName();
         this.methodName = ste.getMethodName();
      }

      TraceComparator(String className, String methodName) {
         super();
         this.className = className;
         this.methodName = methodName;
      }
      
      public String toString() {
         return className + "." + methodName;
      }

      /**
       * A null frame never matches.
       */
      boolean match(StackTraceElement ste) {
         return ste != null && match(ste.getClassName(), ste.getMethodName());
      }

      boolean match(TraceComparator tc) {
         return tc != null && match(tc.className, tc.methodName);
      }

      /**
       * Both names must be equal. For example, "junit.framework.TestResult$1" matches only that
       * inner class and not "TestResult$2".
       */
      private boolean match(String className, String methodName) {
         return className.equals(this.className)
         && methodName.equals(this.methodName);         
      }
      
   }

   // This version is used to recognize wrapper class such as sun.reflect.GeneratedMethodAccessor226
   private static class TraceComparatorForGeneratedClass extends TraceComparator {

      public TraceComparatorForGeneratedClass(String className, String methodName) {
         super(className, methodName);
      }
      
      /**
       * This is redeclared because the base match(String, String) is private and not overridden.
       * Without it, the inherited method would use exact class equality instead of the prefix
       * test.
       */
      boolean match(StackTraceElement ste) {
         return ste != null && match(ste.getClassName(), ste.getMethodName());
      }

      boolean match(TraceComparator tc) {
         return tc != null && match(tc.className, tc.methodName);
      }

      private boolean match(String className, String methodName) {
         // The class name is tested by prefix, so "sun.reflect.GeneratedMethodAccessor226" matches
         // "sun.reflect.GeneratedMethodAccessor". The method name must still be equal.
         return className.startsWith(this.className)
         && methodName.equals(this.methodName);         
      }
   }
   
   /**
    * Constructor.class.getName() and Method.class.getName() give "java.lang.reflect.Constructor"
    * and "java.lang.reflect.Method". Only the two generated-accessor entries match by class
    * prefix.
    */
   private static final TraceComparator[] traceComparators = {
         new TraceComparator("com.lanvotro.eclipse.testrunner.runner.RemoteTestRunner", "runTests"),
         new TraceComparator("com.lanvotro.eclipse.testrunner.runner.RemoteTestRunner", "run"),
         new TraceComparator("com.lanvotro.eclipse.junit.runner.LanvotroRemoteTestRunner", "main"),
         new TraceComparator("com.lanvotro.lib.junit.LanvotroTestCase", "runTest"), 
         new TraceComparator("com.lanvotro.lib.junit.LanvotroTestCase", "runBare"),
         new TraceComparator("com.lanvotro.lib.junit.LanvotroTestCase", "run"), 
         new TraceComparator("com.lanvotro.eclipse.junit.runner.LanvotroJUnitTestReference", "run"),           
         new TraceComparator("com.lanvotro.eclipse.junit.runner.LanvotroRemoteTestRunner", "runTests"),
         new TraceComparator("com.lanvotro.eclipse.junit.runner.LanvotroRemoteTestRunner", "main"),
         new TraceComparator("junit.framework.TestCase", "runTest"), 
         new TraceComparator("junit.framework.TestResult$1", "protect"),
         new TraceComparator("junit.framework.TestResult", "runProtected"), 
         new TraceComparator("junit.framework.TestResult", "run"), 
         new TraceComparator("junit.framework.TestCase", "run"),
         new TraceComparator("junit.framework.TestSuite", "runTest"), 
         new TraceComparator("junit.framework.TestSuite", "run"), 
         new TraceComparator("org.eclipse.jdt.internal.junit.runner.junit3.JUnit3TestReference", "run"),
         new TraceComparator("org.eclipse.jdt.internal.junit.runner.TestExecution", "run"),
         new TraceComparator("org.eclipse.jdt.internal.junit.runner.RemoteTestRunner", "runTests"),         
         new TraceComparator("org.eclipse.jdt.internal.junit.runner.RemoteTestRunner", "run"),
         new TraceComparator(Constructor.class.getName(), "newInstance"), 
         new TraceComparator(Method.class.getName(), "invoke"),         
         new TraceComparator("sun.reflect.DelegatingMethodAccessorImpl", "invoke"),
         new TraceComparator("sun.reflect.DelegatingConstructorAccessorImpl", "newInstance"),
         new TraceComparator("sun.reflect.NativeMethodAccessorImpl", "invoke"),
         new TraceComparator("sun.reflect.NativeMethodAccessorImpl", "invoke0"),
         new TraceComparator("sun.reflect.NativeConstructorAccessorImpl", "newInstance"),
         new TraceComparator("sun.reflect.NativeConstructorAccessorImpl", "newInstance0"),
         new TraceComparatorForGeneratedClass("sun.reflect.GeneratedConstructorAccessor", "newInstance"),
         new TraceComparatorForGeneratedClass("sun.reflect.GeneratedMethodAccessor", "invoke")
   };

   /**
    * List of packages from which all classes' frames will be removed from the trace.
    */
   private static final String[] LANVOTRO_PACKAGES = {
      "com.lanvotro.lib.mockingbird.",
      "com.lanvotro.mockingbird.",
      "user.lanvotro.invocation.",
      "com.lanvotro.literunner.",
      "org.eclipse.jdt.internal.junit.",
      "com.lanvotro.eclipse.junit.runner.",
   };
   
}
