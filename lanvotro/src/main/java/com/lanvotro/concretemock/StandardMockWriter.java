/*
 * Every write method reads the out, className, cls and superCall fields, so the setters must run
 * before writeHeader. writeHeader opens the class, each member callback then appends one member,
 * and writeFooter closes the class and flushes. Each signature is built from the ASM descriptor:
 * modifiers, source type names, parameters and throws clause, ending with an open brace that
 * writeCloseMethod closes. Stub callbacks write nothing.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.LocalVariableNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Writes the Java source of a mock class: a class with the real class's
 * superclass that declares the mocked methods and constructors, to be merged
 * into the real class. A mocked method returns its type's zero value until
 * the test author edits it (MockUtils.doOriginal() calls the real method);
 * stubbed members and fields are left to the real class.
 */
public class StandardMockWriter implements MockWriter {

    protected PrintWriter out;

    protected ClassName className;

    private ClassNode cls;

    private String superCall;

    public void setClass(ClassNode cls) {
        this.cls = cls;
    }

    public void setClassName(ClassName className) {
        this.className = className;
    }

    public void setSuperCall(String superCall) {
        this.superCall = superCall;
    }

    public void setWriter(PrintWriter out) {
        this.out = out;
    }

    public void writeHeader() {
        // An empty package name means the default package, so no package line is printed.
        if (className.getPackageName().length() > 0) {
            out.println("package " + className.getPackageName() + ";");
            out.println();
        }
        out.println("import com.lanvotro.lib.MockUtils;");
        out.println();
        out.print("public class " + className.getNameWithoutPackage());
        // Object as superclass is implicit in Java, so the extends clause is left out for it and
        // for a missing superclass name.
        if (cls.superName != null && !cls.superName.equals("java/lang/Object")) {
            out.print(" extends " + typeToSource(Type.getObjectType(cls.superName)));
        }
        out.println(" {");
        out.println();
    }

    public void writeFooter() {
        out.println("}");
        out.flush();
    }

    public void stubField(FieldNode field) {
    }

    public void stubMethod(MethodNode method) {
    }

    public void stubConstructor(MethodNode constructor) {
    }

    public void mockMethod(MethodNode method) {
        writeMethodSignature(method);
        Type returnType = Type.getReturnType(method.desc);
        // A void method gets an empty body. For every numeric sort the literal is "0", e.g. a long
        // method prints "return 0;", which Java widens to the return type.
        if (returnType.getSort() != Type.VOID) {
            out.println("    return " + zeroValue(returnType) + ";");
        }
        writeCloseMethod();
    }

    public void mockConstructor(MethodNode constructor) {
        writeConstructorSignature(constructor);
        writeCloseMethod();
    }

    public void generateDefaultConstructor() {
        out.println(MockGenerator.INDENT + "public " + className.getNameWithoutPackage() + "() {");
        // The super call, when set, becomes the first statement of the body, as Java requires for
        // constructors.
        writeSuperCall();
        writeCloseMethod();
    }

    public void mockStaticInit() {
        out.println(MockGenerator.INDENT + "static {");
        writeCloseMethod();
    }

    /** Prints the access, static and final modifiers, each followed by a space. */
    protected void writeModifiers(int access) {
        // Only public, protected, private, static and final survive the mask, so flags such as
        // native or abstract never appear on a method that gets a body. Example: access 0x0109
        // (public, static, native) prints "public static ".
        String modifiers = Modifier.toString(access
            & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL));
        if (modifiers.length() > 0) {
            out.print(modifiers + " ");
        }
    }

    /** The type as source names it: "int", "java.util.Map.Entry[]". */
    protected String typeToSource(Type type) {
        // A nested class's binary name uses '$', e.g. "java.util.Map$Entry[]", which source writes
        // with a dot.
        return type.getClassName().replace('$', '.');
    }

    /** Prints "  modifiers type name(params) throws ... {". */
    protected void writeMethodSignature(MethodNode method) {
        out.print(MockGenerator.INDENT);
        writeModifiers(method.access);
        out.print(typeToSource(Type.getReturnType(method.desc)) + " " + method.name);
        writeParametersAndThrows(method);
    }

    /** Prints the constructor's first line, and the super call when one is set. */
    protected void writeConstructorSignature(MethodNode constructor) {
        out.print(MockGenerator.INDENT);
        writeModifiers(constructor.access);
        out.print(className.getNameWithoutPackage());
        writeParametersAndThrows(constructor);
        // writeParametersAndThrows has already printed the opening brace, so the super call lands
        // inside the body.
        writeSuperCall();
    }

    protected void writeCloseMethod() {
        out.println(MockGenerator.INDENT + "}");
        out.println();
    }

    private void writeSuperCall() {
        if (superCall != null) {
            out.println(MockGenerator.INDENT + MockGenerator.INDENT + superCall);
        }
    }

    private void writeParametersAndThrows(MethodNode method) {
        Type[] params = Type.getArgumentTypes(method.desc);
        // Slot 0 holds this in an instance method, so parameters start at slot 1. Long and double
        // take two slots: for descriptor (JI) on an instance method the long is at slot 1 and the
        // int at slot 3.
        int slot = Modifier.isStatic(method.access) ? 0 : 1;
        out.print('(');
        for (int i = 0; i < params.length; i++) {
            out.print((i == 0 ? "" : ", ") + typeToSource(params[i]) + " " + parameterName(method, slot, i));
            slot += params[i].getSize();
        }
        out.print(')');
        // The exception list may be null; the throws keyword is printed only before the first
        // exception.
        for (int i = 0; method.exceptions != null && i < method.exceptions.size(); i++) {
            out.print((i == 0 ? " throws " : ", ")
                + typeToSource(Type.getObjectType((String) method.exceptions.get(i))));
        }
        out.println(" {");
    }

    /** The parameter's name from the debug information, else param1, param2, ... */
    private static String parameterName(MethodNode method, int slot, int index) {
        // With no local variable table the iterator is null and the loop ends at once. Matching is
        // by slot alone, so the first table entry at that slot gives the name. Example: without
        // debug information, the second parameter is named "param2".
        for (Iterator i = method.localVariables == null ? null : method.localVariables.iterator(); i != null
            && i.hasNext();) {
            LocalVariableNode local = (LocalVariableNode) i.next();
            if (local.index == slot) {
                return local.name;
            }
        }
        return "param" + (index + 1);
    }

    private static String zeroValue(Type type) {
        // The int literal 0 converts to byte, short, char, int, long, float and double alike, so
        // one default branch covers every numeric sort.
        switch (type.getSort()) {
        case Type.BOOLEAN:
            return "false";
        case Type.OBJECT:
        case Type.ARRAY:
            return "null";
        default:
            return "0";
        }
    }
}
