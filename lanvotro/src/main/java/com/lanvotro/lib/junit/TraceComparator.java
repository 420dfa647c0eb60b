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
        return (new StringBuffer()).append(this.className).append(".").append(this.methodName).toString();
    }

    boolean match(StackTraceElement element) {
        return element == null ? false : this.match(element.getClassName(), element.getMethodName());
    }

    boolean match(TraceComparator book) {
        return book == null ? false : this.match(book.className, book.methodName);
    }

    private boolean match(String className, String methodName) {
        return className.equals(this.className) && methodName.equals(this.methodName);
    }
}
