/*
 * Holds a class name and a method name and tests whether a stack frame, or another such pair,
 * names the same method by exact string equality. It is built either from a StackTraceElement or
 * from explicit names, and toString joins the two names with a dot.
 */
package com.lanvotro.lib.junit;

class TraceComparator {
    final String className;
    final String methodName;

    public TraceComparator(StackTraceElement element) {
        this.className = element.getClassName();
        this.methodName = element.getMethodName();
    }

    TraceComparator(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String toString() {
        return this.className + "." + this.methodName;
    }

    /**
     * A null frame never matches; otherwise its class and method names go to the private check
     * below.
     */
    boolean match(StackTraceElement element) {
        return element == null ? false : this.match(element.getClassName(), element.getMethodName());
    }

    boolean match(TraceComparator other) {
        return other == null ? false : this.match(other.className, other.methodName);
    }

    /**
     * Both names must be equal; the argument's names are the receivers of equals.
     */
    private boolean match(String className, String methodName) {
        return className.equals(this.className) && methodName.equals(this.methodName);
    }
}
