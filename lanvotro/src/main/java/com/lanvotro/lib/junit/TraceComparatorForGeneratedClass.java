/*
 * Variant of the comparator that accepts any class whose name begins with the stored class name,
 * while the method name must still be equal. Both package-private match methods are redeclared
 * because the base class's name check is private, so inherited callers would keep using exact
 * equality.
 */
package com.lanvotro.lib.junit;

class TraceComparatorForGeneratedClass extends TraceComparator {
    public TraceComparatorForGeneratedClass(String className, String methodName) {
        super(className, methodName);
    }

    boolean match(StackTraceElement element) {
        return element == null ? false : this.match(element.getClassName(), element.getMethodName());
    }

    boolean match(TraceComparator other) {
        return other == null ? false : this.match(other.className, other.methodName);
    }

    /**
     * Example: a stored class name "a.B" matches "a.B$1" and also "a.BC", but only for the same
     * method name.
     */
    private boolean match(String className, String methodName) {
        return className.startsWith(this.className) && methodName.equals(this.methodName);
    }
}
