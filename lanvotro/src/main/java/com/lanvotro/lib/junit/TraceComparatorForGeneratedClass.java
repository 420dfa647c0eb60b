package com.lanvotro.lib.junit;

class TraceComparatorForGeneratedClass extends TraceComparator {
    public TraceComparatorForGeneratedClass(String className, String methodName) {
        super(className, methodName);
    }

    boolean match(StackTraceElement element) {
        return element == null ? false : this.match(element.getClassName(), element.getMethodName());
    }

    boolean match(TraceComparator book) {
        return book == null ? false : this.match(book.className, book.methodName);
    }

    private boolean match(String className, String methodName) {
        return className.startsWith(this.className) && methodName.equals(this.methodName);
    }
}
