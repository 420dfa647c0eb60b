/*
 * Defines the callbacks that a source generator receives while emitting a mock class. The class,
 * mock name and output writer are set first. Then come the header, one call per field, the
 * constructors and methods, an optional static initializer, and finally the footer.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.PrintWriter;

/**
 * A mock writer is responsible for generating source for a specific format.
 */
public interface MockWriter {

    public void setClass(ClassNode cls);

    public void setClassName(ClassName className);

    /**
     * The super call may be null when the chosen super constructor takes no arguments.
     */
    public void setSuperCall(String superCall);

    public void setWriter(PrintWriter out);

    public void writeHeader();

    public void writeFooter();

    public void stubField(FieldNode method);

    public void mockMethod(MethodNode method);

    public void mockConstructor(MethodNode constructor);

    public void generateDefaultConstructor();

    public void mockStaticInit();

    public void stubMethod(MethodNode method);

    public void stubConstructor(MethodNode constructor);

}
