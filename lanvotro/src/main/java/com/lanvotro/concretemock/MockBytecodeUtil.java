package com.lanvotro.concretemock;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.MockUtils;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility for code narrowly concerned with bytecode, to assist in identifying
 * metadata and generating mock method bodies.
 */
public class MockBytecodeUtil {


    /** Convert a classname dotted string into slashed form. */
    public static String slashify (String str) {
        // Null passes through unchanged; "java.util.Map" becomes "java/util/Map".
        return str == null ? null : str.replace('.', '/');
    }

    public static String slashify (ClassName name) {
        return name == null ? null : slashify(name.toString());
    }

    public static String[] slashify (String[] names) {
        // The array must be non-null. Null elements stay null, and the result keeps the same
        // length and order.
        String[] ret = new String[names.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = slashify(names[i]);
        }
        return ret;
    }

    /** Convert a classname slashed string into dotted form. */
    public static String dotify (String str) {
        // Null passes through unchanged; "java/util/Map" becomes "java.util.Map".
        return str == null ? null : str.replace('/', '.');
    }


    /**
     * Return the metadata of the named class. The class file bytes are read
     * from the resource URL of the class file.
     *
     * @param name
     *            name of the class, using dotted format.
     * @return a metadata structure of the class file.
     * @throws ClassNotFoundException
     *             if the class cannot be resolved into a stream
     */
    public static ClassNode parseClass (String name) throws ClassNotFoundException {
        URL url = findClass(name);
        // A resource the loader cannot find is reported as ClassNotFoundException, the same as a
        // failed read below.
        if (url == null) throw new ClassNotFoundException(name);
        try {
            URLConnection con = url.openConnection();
            byte[] buf = IOUtility.loadBytesFromURL(con);
            ClassReader reader = new ClassReader(buf);
            ClassNode ret = new ClassNode(Opcodes.ASM5);
            // Flags 0 skip nothing, so debug and frame data stay in the parsed node.
            reader.accept(ret, 0);
            return ret;
        } catch (IOException ioe) {
            // Read failures are wrapped with the cause kept, so callers handle a single exception
            // type.
            throw new ClassNotFoundException(name, ioe);
        }
    }


    /**
     * Return the location of the class file of the named class, or null if
     * there is no such named class.
     *
     * The resource is resolved through the loader returned by getClassLoader().
     *
     * @param name dotted class name
     * @return url of the classfile, or null if not found.
     */
    public static URL findClass (String name) {
        ClassLoader loader = getClassLoader();
        String filename = ClassName.get(name).getClassFileName();
        // Only the class-file resource is looked up; the class itself is neither loaded nor
        // initialized.
        return loader.getResource(filename);
    }


    /**
     * Return true if the given class needs initialization. We determine
     * initialization by searching for a name which looks like the initializer
     * name.
     *
     * @param cls target class
     * @return true if the class needs initialization
     */
    public static boolean hasClinit (ClassNode cls) {
        // "<clinit>" is the JVM name of a static initializer.
        return !findMethodsNamed(cls, "<clinit>").isEmpty();
    }

    /**
     * Find and return the list of constructors in the specified class
     * parameter. If there are no constructors in the list, return an empty
     * list.
     *
     * @param cls target class
     * @return all methods of the class named like a constructor.
     */
    public static List findConstructors (ClassNode cls) {
        return findMethodsNamed(cls, "<init>");
    }

    /**
     * Find and return the list of methods of the given name. If there none, the
     * list will be empty.
     * 
     * @param cls target class
     * @param name name of the method to find
     * @return all methods of the class with the named.
     */
    public static List findMethodsNamed (ClassNode cls, String name) {
        List methods = cls.methods;

        // Always a new list in the class's declaration order, empty when nothing matches.
        List ret = new ArrayList();
        for (Iterator it = methods.iterator(); it.hasNext();) {
            MethodNode method = (MethodNode) it.next();
            if (method.name.equals(name)) {
                ret.add(method);
            }
        }
        return ret;
    }


    public static MethodNode findMethod (ClassNode cls, String name, String desc)
            throws NoSuchMethodException {
        // Matches name and descriptor exactly and returns the first hit. The message uses the
        // slashed internal name, e.g. "a/B.<init>(I)V". callMatchingSuper relies on this exception
        // to fall back.
        Iterator it = cls.methods.iterator();
        while (it.hasNext()) {
            MethodNode method = (MethodNode) it.next();
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        throw new NoSuchMethodException(cls.name + '.' + name + desc);
    }



    /**
     * Find and return the methods of the class. The list will not include
     * constructors or static initializers, and will not include synthetic methods.
     *
     * @param cls target class
     * @return list of methods of the class.
     */
    public static List findMethods (ClassNode cls) {
        List methods = cls.methods;

        List ret = new ArrayList();
        for (Iterator it = methods.iterator(); it.hasNext();) {
            MethodNode method = (MethodNode) it.next();
            // Only "<init>" and "<clinit>" can start with '<' in a valid class file.
            if (method.name.startsWith("<")) continue;
            if ((method.access & Opcodes.ACC_SYNTHETIC) != 0) continue;
            ret.add(method);
        }
        return ret;
    }


    /**
     * Generate an implementation of the specified method, using the given
     * visitor to generate the method.
     *
     * <p>This will generate a method that will retrieve a mocked return value
     * from the MockUtils class. Constructors call a super constructor instead.</p>
     *
     * @param cls metadata of the class being generated
     * @param method the method node being generated
     * @param writer visitor which builds the new class
     * @throws ClassNotFoundException if a type is not found.
     */
    public static void generateMethodImpl (ClassNode cls, MethodNode method, ClassVisitor writer)
            throws ClassNotFoundException {
        final String desc = method.desc;
        Type returnType = Type.getReturnType(desc);
        String[] exceptionClassNames = StringUtility.strings(method.exceptions);

        // Abstract and native methods may carry no code, so both flags are cleared to allow the
        // generated body.
        int access = method.access & ~(Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE);

        MethodVisitor cv = new NotifyCodeAdapter(writer.visitMethod(access, method.name, method.desc, method.signature,
                exceptionClassNames), cls.superName, cls.name, method.name, method.desc, access);

        // Constructors have a void return type, so the RETURN emitted below is their only return.
        if (method.name.equals("<init>")) {
            generateSuperInitCall(cls, method, cv);
        } else if (returnType.getSort() != Type.VOID) {
            // MockUtils.getObject yields an Object. AsmUtil.unbox converts it to the declared
            // return type, so the typed return opcode finds a matching value. Void methods push
            // nothing.
            cv.visitLdcInsn( AsmUtil.getWrapperClassName(Type.getReturnType(method.desc)));
            cv.visitMethodInsn(Opcodes.INVOKESTATIC, MockUtils.class.getName().replace('.', '/'), "getObject",
                    "(Ljava/lang/String;)Ljava/lang/Object;", false);
            AsmUtil.unbox(cv, returnType);
        }
        // Picks the typed return: RETURN for void, IRETURN for int, LRETURN for long, ARETURN for
        // references.
        cv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
        // Zeros leave stack and local sizes to the writer, which must be set to compute them.
        cv.visitMaxs(0, 0);
    }

    /**
     * Return the shortest non-private superconstructor. This method
     * returns null if the class has no non-private superconstructors.
     *
     * @param cls target class
     * @return the shortest non-private constructor
     */
    public static MethodNode findBestSuperConstructor (ClassNode cls) throws ClassNotFoundException {
        ClassNode realSuper = parseClass(cls.superName);

        MethodNode bestSuper = null;
        for (Iterator it = realSuper.methods.iterator(); it.hasNext();) {
            MethodNode con = (MethodNode) it.next();
            if (!con.name.equals("<init>")) continue;
            int conParams = Type.getArgumentTypes(con.desc).length;
            // Private constructors cannot be invoked from the subclass.
            if (Modifier.isPrivate(con.access)) continue;
            // Strict less-than keeps the earliest declared constructor when parameter counts tie.
            if (bestSuper == null || conParams < Type.getArgumentTypes(bestSuper.desc).length) {
                bestSuper = con;
            }
        }
        return bestSuper;
    }


    private static void generateSuperInitCall (ClassNode cls, MethodNode con, MethodVisitor cv)
            throws ClassNotFoundException {

        // remember to call super
        cv.visitVarInsn(Opcodes.ALOAD, 0);

        MethodNode bestSuper;

        // This is already on the stack. callMatchingSuper can only throw from findMethod, before
        // it pushes any argument, so the fallback starts with just this loaded.
        try {
            // try to call a real super as defined by arguments of
            // the constructor.
            bestSuper = callMatchingSuper(cls, con, cv);
        } catch (NoSuchMethodException nsme) {
            // Call the shortest super constructor.
            bestSuper = callShortestSuper(cls, cv);
        }

        // This plus the pushed arguments must match bestSuper.desc exactly.
        cv.visitMethodInsn(Opcodes.INVOKESPECIAL, cls.superName, bestSuper.name, bestSuper.desc, false);
    }

    private static MethodNode callShortestSuper (ClassNode cls, MethodVisitor cv)
            throws ClassNotFoundException {
        // Get the shortest super, that will cause the least
        // trouble with mock initialization
        MethodNode bestSuper = findBestSuperConstructor(cls);
        // Pushes one zero value per parameter, in declared order.
        Type[] parameterTypes = Type.getArgumentTypes(bestSuper.desc);
        for (int i = 0; i < parameterTypes.length; i++) {
            // Load a zero value of the type of the parameter.
            AsmUtil.loadZero(cv, parameterTypes[i]);
        }
        return bestSuper;
    }

    private static MethodNode callMatchingSuper (ClassNode cls, MethodNode con, MethodVisitor cv)
            throws NoSuchMethodException, ClassNotFoundException {
        ClassNode superCls = parseClass(cls.superName);
        // Only a super constructor with the identical descriptor qualifies; any other case throws
        // NoSuchMethodException.
        MethodNode superCon = findMethod(superCls, con.name, con.desc);

        Type[] parameterTypes = Type.getArgumentTypes(con.desc);
        // long and double parameters occupy two local variable slots
        int slot = 1;
        // Slot 0 holds this. For "(JLjava/lang/String;I)V" the loads use slots 1, 3 and 4.
        for (int i = 0; i < parameterTypes.length; i++) {
            // getOpcode maps ILOAD to the typed load, e.g. LLOAD for long and ALOAD for
            // references.
            cv.visitVarInsn(parameterTypes[i].getOpcode(Opcodes.ILOAD), slot);
            slot += parameterTypes[i].getSize();
        }
        return superCon;
    }


    /**
     * Return the class loader to be used as the loader for the concrete mock
     * classes.
     *
     * @return the class loader for the concrete mock class.
     */
    public static ClassLoader getClassLoader () {
        ClassLoader loader = ReflectionCacheRegistry.getContextClassLoader();
        // Falls back to the system loader when no context loader is available.
        return loader == null ? ClassLoader.getSystemClassLoader() : loader;
    }

}
