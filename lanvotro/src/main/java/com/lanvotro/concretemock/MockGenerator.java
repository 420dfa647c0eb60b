package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.InnerClassNode;
import com.lanvotro.org.objectweb.asm.tree.LocalVariableNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans a class and generates a source file for its mock subclass.
 */
public class MockGenerator {

    public static final String INDENT = "  ";
    private final ClassNode cls;
    private ClassName mockClassName;

    /**
     * Maps each MethodNode to Boolean.TRUE (mock) or Boolean.FALSE (stub). Abstract and synthetic
     * methods, and any method whose signature names a private type, are left out. They are then
     * treated as stubs.
     */
    private final Map methods = new HashMap(); // MethodNode -> Boolean
    private boolean mockStaticInit = true;
    private MockWriter writer = new StandardMockWriter();
    public static final String MOCK_PREFIX = "AgMock";

    public MockGenerator(ClassName className)
        throws ClassNotFoundException
    {
        this(MockBytecodeUtil.parseClass(className.toString()));
    }

    /**
     * Throws IllegalArgumentException for an interface. Constructors start out mocked and other
     * kept methods start out stubbed; setMock can change either.
     */
    public MockGenerator(ClassNode cls) {
        this.cls = cls;

        if (Modifier.isInterface(cls.access))
            throw new IllegalArgumentException("cannot mock an interface");

        // Determine the full list of all private classes whose methods we
        // should not mock. Note that the class itself can be private.
        HashSet inaccessibleTypes = collectInaccessibleTypes(cls);

        for (Iterator iterator = cls.methods.iterator(); iterator.hasNext();) {
            MethodNode method = (MethodNode) iterator.next();
            if (method.name.equals("<init>")
                && !hasInaccessibleTypes(method, inaccessibleTypes)) {
                methods.put(method, Boolean.TRUE);
            }
            else if (!Modifier.isAbstract(method.access)
                && (method.access & Opcodes.ACC_SYNTHETIC) == 0
                && !hasInaccessibleTypes(method, inaccessibleTypes)) {
                methods.put(method, Boolean.FALSE);
            }
        }

        // by default, the mock is named AgMock<ClassName> and lives in the
        // same package as the original class
        ClassName cn = getOriginalClassName();
        // A nested class name keeps its outer part with '$' turned into '_'. For example,
        // Outer$Inner becomes AgMockOuter_Inner in the same package.
        if (cn.getPackageName().equals("")) {
            mockClassName = ClassName.get(MOCK_PREFIX + cls.name.replace('$', '_'));
        }
        else {
            mockClassName = ClassName.get(
                cn.getPackageName() + "." + MOCK_PREFIX + cn.getNameWithoutPackage().replace('$', '_'));
        }
    }

    /**
     * Returns the internal names of the class itself, if private, and of every private entry in
     * its inner-class table.
     */
    private HashSet collectInaccessibleTypes(ClassNode cnode) {
        HashSet inaccessibleTypes = new HashSet();

        if (Modifier.isPrivate(cnode.access)) {
            inaccessibleTypes.add(cnode.name);
        }

        for (Iterator itr = cnode.innerClasses.iterator(); itr.hasNext();) {
            InnerClassNode innerClass = (InnerClassNode) itr.next();
            if (Modifier.isPrivate(innerClass.access)) {
                inaccessibleTypes.add(innerClass.name);
            }
        }

        return inaccessibleTypes;
    }

    /**
     * the Method arg has to hava a non-inaccessible return type and non-inaccessible parameter types
     * @param method the method to check
     * @param inaccessibleTypes the set of class names that should not be in the method signature
     * @return true if this method has inaccessible type names, false otherwise
     */
    private boolean hasInaccessibleTypes(MethodNode method, HashSet inaccessibleTypes) {
        // Arrays are checked by element type, so a parameter of type Foo[][] counts as Foo.
        Type returnType = Type.getReturnType(method.desc);
        if (returnType.getSort() == Type.ARRAY)
            returnType = returnType.getElementType();
        if (returnType.getSort() == Type.OBJECT &&
            inaccessibleTypes.contains(returnType.getInternalName())) {
            return true;
        }
        Type[] args = Type.getArgumentTypes(method.desc);
        for (int i = 0; i < args.length; i++) {
            Type paramType = args[i];
            if (paramType.getSort() == Type.ARRAY)
                paramType = paramType.getElementType();

            if (paramType.getSort() == Type.OBJECT &&
                inaccessibleTypes.contains(paramType.getInternalName()))
                return true;
        }
        return false;
    }

    public void setMockWriter(MockWriter writer) {
        this.writer = writer;
    }

    public void setMock(MethodNode method, boolean mock) {
        // Autoboxing stores the canonical Boolean constants, which the == Boolean.TRUE tests in
        // getMock and write depend on.
        methods.put(method, mock);
    }

    public boolean getMockStaticInit() {
        return mockStaticInit;
    }

    public void setMockStaticInit(boolean mockStaticInit) {
        this.mockStaticInit = mockStaticInit;
    }

    public ClassName getOriginalClassName() {
        return ClassName.get(cls.name);
    }

    public void setMockClassName(ClassName mockClassName) {
        this.mockClassName = mockClassName;
    }

    public ClassName getMockClassName() {
        return mockClassName;
    }

    /**
     * Return a File that represents the source file that this Mock Generator
     * will generate.
     * @param mockSourceDir Directory where generated mock java files will be written
     * @return File object representing the source file that will be generated.
     * @throws IOException If an I/O error occurs
     */
    public File getGeneratedMockSourceFile(File mockSourceDir) throws IOException {
        return new File(mockSourceDir, getMockClassName().getSourceFileName());
    }

    public boolean getMock(MethodNode method) {
        // A method that is absent from the map reads as false.
        return (methods.get(method) == Boolean.TRUE);
    }

    /**
     * Returns a copy without constructors, the static initializer and synthetic methods. Changing
     * the copy leaves this generator's settings unchanged.
     */
    public Map getAllMocks() {
        Map visibleMocks = new HashMap(methods);
        for (Iterator iterator = visibleMocks.keySet().iterator(); iterator.hasNext();) {
            MethodNode mn = (MethodNode) iterator.next();
            if ((!mn.name.equals("<init>")) && (!mn.name.equals("<clinit>"))
                && (((mn.access & Opcodes.ACC_SYNTHETIC) == 0))) {
                // visible; keep it
            }
            else {
                iterator.remove();
            }
        }
        return visibleMocks;
    }

    public void write(File mockSourceDir) throws IOException, ClassNotFoundException {
        OutputStream out = null;
        try {
            File sourceFile = getGeneratedMockSourceFile(mockSourceDir);
            // The mock's package directories may not exist yet under mockSourceDir.
            sourceFile.getParentFile().mkdirs();

            // buffer the output stream
            out = new BufferedOutputStream(new FileOutputStream(sourceFile));
            write(out);
        } finally {
            // Runs even when generation throws, so the file handle is not left open.
            IOUtility.close(out, true);
        }
    }

    /**
     * Generate and write the java source for the mocked class to the given
     * output stream.
     * @param out Stream to which the source root is to be written
     * @throws ClassNotFoundException If the original class can't be found
     */
    public void write(OutputStream out) throws ClassNotFoundException {
        // Uses the platform default charset for the generated source.
        PrintWriter pout = new PrintWriter(new OutputStreamWriter(out));

        writer.setClass(cls);
        writer.setClassName(getMockClassName());
        writer.setWriter(pout);
        writer.writeHeader();

        // fields
        List fields = cls.fields;
        for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
            FieldNode field = (FieldNode) iterator.next();
            writer.stubField(field);
        }

        // constructors
        MethodNode bestSuper = MockBytecodeUtil.findBestSuperConstructor(cls);
        // Without this, the compiler's implicit no-arg constructor would call super() with no
        // arguments. That call would not match the chosen super constructor.
        if (Type.getArgumentTypes(bestSuper.desc).length > 0
            && !hasMockConstructors()) {
            // if we're not mocking any constructors and the best super
            // constructor takes arguments, generate a default constructor
            // that explicitly invokes it
            writer.setSuperCall(
                generateSuperCall(null, bestSuper));
            writer.generateDefaultConstructor();
        }

        for (Iterator methodIterator = cls.methods.iterator(); methodIterator.hasNext();) {
            MethodNode method = (MethodNode) methodIterator.next();
            if (method.name.equals("<init>")) {
                MethodNode superCon;
                // Prefers a super constructor with the same descriptor and falls back to bestSuper
                // when the superclass has none.
                try {
                    ClassNode superClass = MockBytecodeUtil.parseClass(cls.superName);
                    superCon = MockBytecodeUtil.findMethod(superClass, method.name, method.desc);
                }
                catch (NoSuchMethodException e) {
                    superCon = bestSuper;
                }
                catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }

                // The super call is reset before each constructor; it is null when superCon takes
                // no arguments.
                writer.setSuperCall(generateSuperCall(method, superCon));
                if (methods.get(method) == Boolean.TRUE) {
                    writer.mockConstructor(method);
                }
                else {
                    writer.stubConstructor(method);
                }
            }
            else if (!Modifier.isAbstract(method.access) && methods.get(method) == Boolean.TRUE) {
                writer.mockMethod(method);
            }
            else {
                writer.stubMethod(method);
            }
        }

        if (mockStaticInit) {
            writer.mockStaticInit();
        }

        writer.writeFooter();
    }

    private boolean hasMockConstructors() {
        for (Iterator iterator = methods.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            MethodNode method = (MethodNode) entry.getKey();
            Boolean mocked = (Boolean) entry.getValue();
            // Unboxing cannot hit null here, because setMock only stores boxed primitives.
            if (method.name.equals("<init>") && mocked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when bestSuper takes no arguments. For bestSuper (ILjava/lang/String;)V it
     * yields "super(count, name);" when con has the same descriptor and named locals. Otherwise it
     * yields "super(0, null);".
     */
    private String generateSuperCall(MethodNode con, MethodNode bestSuper) {
        Type[] parameterTypes = Type.getArgumentTypes(bestSuper.desc);
        if (parameterTypes.length > 0) {
            StringBuffer superCall = new StringBuffer("super(");

            if (con != null && con.desc.equals(bestSuper.desc)) {
                generateSuperByNames(superCall, parameterTypes, con);
            }
            else {
                generateSuperByTypes(superCall, parameterTypes);
            }

            superCall.append(");");
            return superCall.toString();
        }
        return null;
    }

    private void generateSuperByTypes(StringBuffer superCall, Type[] parameterTypes) {
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) superCall.append(", ");

            Type parameterType = parameterTypes[i];
            // Each parameter gets a literal of its sort so the call compiles. VOID never occurs as
            // a parameter sort.
            switch (parameterType.getSort()) {
                case Type.VOID  :
                    // fall through
                case Type.ARRAY :
                    // fall through
                case Type.OBJECT:
                    superCall.append("null");
                    break;
                case Type.BOOLEAN:
                    superCall.append("false");
                    break;
                case Type.CHAR:
                    superCall.append("' '");
                    break;
                case Type.BYTE:
                    // fall through
                case Type.DOUBLE:
                    // fall through
                case Type.FLOAT:
                    // fall through
                case Type.INT:
                    // fall through
                case Type.LONG:
                    // fall through
                case Type.SHORT:
                    superCall.append("0");
                    break;
            }
        }
    }

    private void generateSuperByNames(StringBuffer superCall, Type[] parameterTypes, MethodNode con) {
        List locals = con.localVariables;
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) superCall.append(", ");

            // Local entries are taken by list position: entry 0 is assumed to be "this" and entry
            // i+1 the i-th parameter. With no debug names, the call falls back to param1, param2
            // and so on.
            if (locals.size() > parameterTypes.length) {
                // locals include "this" ref; names are likely correct
                LocalVariableNode local = (LocalVariableNode) locals.get(i + 1);
                superCall.append(local.name);
            }
            else {
                // no parameter names at all?  just use i
                superCall.append("param").append(i + 1);
            }
        }
    }

}
