package com.lanvotro.common.asm;

import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

/**
 * Bytecode helpers: boxing and unboxing, zero values, argument arrays and
 * descriptions of the methods that generated code calls.
 */
public final class AsmUtil {

    public static final Type JAVA_LANG_OBJECT_TYPE = Type.getType(Object.class);

    public static final Type JAVA_LANG_CLASS_LOADER_TYPE = Type.getType(ClassLoader.class);

    private AsmUtil() {
    }

    public static boolean isSynthetic(int access) {
        return (access & Opcodes.ACC_SYNTHETIC) != 0;
    }

    /** The dotted name of the class that holds a value of the type: the wrapper of a primitive. */
    public static String getWrapperClassName(Type type) {
        String wrapper = getWrapperInternalName(type);
        return wrapper == null ? type.getClassName() : wrapper.replace('/', '.');
    }

    private static String getWrapperInternalName(Type type) {
        switch (type.getSort()) {
        case Type.BOOLEAN:
            return "java/lang/Boolean";
        case Type.BYTE:
            return "java/lang/Byte";
        case Type.CHAR:
            return "java/lang/Character";
        case Type.SHORT:
            return "java/lang/Short";
        case Type.INT:
            return "java/lang/Integer";
        case Type.LONG:
            return "java/lang/Long";
        case Type.FLOAT:
            return "java/lang/Float";
        case Type.DOUBLE:
            return "java/lang/Double";
        default:
            return null;
        }
    }

    /**
     * Pushes a copy of the value of the type on top of the stack, a primitive
     * boxed in its wrapper; null for void.
     */
    public static void boxStack(MethodVisitor mv, Type type) {
        if (type.getSort() == Type.VOID) {
            mv.visitInsn(Opcodes.ACONST_NULL);
            return;
        }
        mv.visitInsn(type.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP);
        box(mv, type);
    }

    /** Replaces a primitive value of the type on top of the stack with its wrapper. */
    private static void box(MethodVisitor mv, Type type) {
        String wrapper = getWrapperInternalName(type);
        if (wrapper != null) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf",
                "(" + type.getDescriptor() + ")L" + wrapper + ";", false);
        }
    }

    /** Replaces the object on top of the stack with a value of the type. */
    public static void unbox(MethodVisitor mv, Type type) {
        String wrapper = getWrapperInternalName(type);
        if (wrapper != null) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, wrapper);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapper, type.getClassName() + "Value",
                "()" + type.getDescriptor(), false);
        }
        else if (type.getSort() == Type.VOID) {
            mv.visitInsn(Opcodes.POP);
        }
        else if (!type.equals(JAVA_LANG_OBJECT_TYPE)) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, type.getSort() == Type.ARRAY ? type.getDescriptor()
                : type.getInternalName());
        }
    }

    /** Pushes the zero value of the type: 0, 0L, 0.0f, 0.0 or null. */
    public static void loadZero(MethodVisitor mv, Type type) {
        switch (type.getSort()) {
        case Type.LONG:
            mv.visitInsn(Opcodes.LCONST_0);
            break;
        case Type.FLOAT:
            mv.visitInsn(Opcodes.FCONST_0);
            break;
        case Type.DOUBLE:
            mv.visitInsn(Opcodes.DCONST_0);
            break;
        case Type.OBJECT:
        case Type.ARRAY:
            mv.visitInsn(Opcodes.ACONST_NULL);
            break;
        default:
            mv.visitInsn(Opcodes.ICONST_0);
        }
    }

    /**
     * Pushes an Object[] of the method's arguments, primitives boxed.
     *
     * @param isStatic true when the arguments start at local 0, not after "this"
     */
    public static void createArgumentArray(MethodVisitor mv, String desc, boolean isStatic) {
        Type[] types = Type.getArgumentTypes(desc);
        mv.visitLdcInsn(new Integer(types.length));
        mv.visitTypeInsn(Opcodes.ANEWARRAY, JAVA_LANG_OBJECT_TYPE.getInternalName());
        int local = isStatic ? 0 : 1;
        for (int i = 0; i < types.length; i++) {
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(new Integer(i));
            mv.visitVarInsn(types[i].getOpcode(Opcodes.ILOAD), local);
            box(mv, types[i]);
            mv.visitInsn(Opcodes.AASTORE);
            local += types[i].getSize();
        }
    }

    /**
     * A method that generated code calls, with the instruction that calls it.
     */
    public static class MethodDescription {

        private final String owner;

        public final String methodName;

        public final String description;

        private final int opcode;

        /** A static method. */
        public MethodDescription(Class owner, String methodName, Class[] params, Class returnType) {
            this(owner, methodName, params, returnType, Opcodes.INVOKESTATIC);
        }

        public MethodDescription(Class owner, String methodName, Class[] params, Class returnType, int opcode) {
            this.owner = Type.getInternalName(owner);
            this.methodName = methodName;
            this.description = getDescriptor(params, returnType);
            this.opcode = opcode;
        }

        public static String getDescriptor(Class[] params, Class returnType) {
            Type[] types = new Type[params.length];
            for (int i = 0; i < params.length; i++) {
                types[i] = Type.getType(params[i]);
            }
            return Type.getMethodDescriptor(Type.getType(returnType), types);
        }

        /** Emits the call. */
        public void visitMethod(MethodVisitor mv) {
            mv.visitMethodInsn(opcode, owner, methodName, description, opcode == Opcodes.INVOKEINTERFACE);
        }
    }
}
