package com.lanvotro.concretemock;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.org.objectweb.asm.Label;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Modifier;
import java.util.Stack;

/**
 * Inserts calls to
 * {@link com.lanvotro.lib.ConcreteMocks#notifyConcreteMockReturn(Object, String, String, String, Object, Object[])} just before every
 * return instruction, and wraps the method body in a handler that calls
 * {@link com.lanvotro.lib.ConcreteMocks#notifyConcreteMockException(Throwable, String, String, String, Object, Object[])} and rethrows
 * the exception.
 */
public class NotifyCodeAdapter extends MethodVisitor {

    private final String className;
    private final String name;
    private final String desc;
    private final int access;
    /**
     * Start of the range covered by the exception handler. It sits at method entry, or for
     * constructors just after the super or this constructor call.
     */
    private final Label start = new Label();
    /**
     * Non-null only for constructors; it holds the internal names pushed by NEW instructions that
     * are awaiting their <init> call.
     */
    private Stack stack;
    private final String superClassName;

    public NotifyCodeAdapter(MethodVisitor codeVisitor, String superClassName,
                String className, String name, String desc, int access) {
        super(Opcodes.ASM5, codeVisitor);
        this.className = className;
        this.name = name;
        this.desc = desc;
        this.access = access;
        this.superClassName = superClassName;

        // if this is a constructor, then we have to do all this processing
        // AFTER the super constructor is called; here we keep a stack of what
        // objects have been allocated and initialize when the <init> is
        // subsequently called
        if (!name.equals("<init>")) {
            // we can't call the ConcreteMocks code from the constructor of the
            // class until the object has been initialized (which doesn't occur
            // until the super constructor is invoked); this internal label helps
            // point to the first legal location for that code
            super.visitLabel(start);
        }
        else {
            // wait until the super constructor is find before we can say
            // anything about the instance; the stack keeps track of the objects
            // allocated and how (*how* meaning the object name); we expect that
            // when <init> is invoked, this will be on top of the stack meaning
            // that it is the class of interest
            stack = new Stack();
        }
    }

    public void visitInsn(int opcode) {

        // if this is a return instruction, add the code that reports the
        // returned value
        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
            notifyReturnValue();
        }

        super.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // add the handler that reports exceptions
        notifyException();

        super.visitMaxs(maxStack, maxLocals);
    }

    private void notifyReturnValue() {
        Type returnType = Type.getReturnType(desc);

        // the call to ConcreteMocks APIs requires the result to be an Object
        // (if the method has a valid return type, that is). So, box the last
        // entry on the stack using an appropriate wrapper.
        if (name.equals("<init>")) {
            // the return for a constructor is void, so we hack the "return
            // value" to pass along the newly constructed object instead,
            // which is the "this" object at position 0
            super.visitVarInsn(Opcodes.ALOAD, 0);
        }
        else {
            AsmUtil.boxStack(mv, returnType);
        }

        super.visitLdcInsn(className);
        super.visitLdcInsn(name);
        super.visitLdcInsn(desc);

        // pass the instance (null for static methods) and the argument array
        if (Modifier.isStatic(access)) {
            // static methods are simpler since they do not require the "this"
            // to be passed around
            super.visitInsn(Opcodes.ACONST_NULL);
            AsmUtil.createArgumentArray(mv, desc, true);
        }
        else {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            AsmUtil.createArgumentArray(mv, desc, false);
        }

        // Gives (Object, String, String, String, Object, Object[])V: value, class, method name,
        // descriptor, instance, arguments. The pushes above must stay in this order.
        String objectDesc = "Ljava/lang/Object;";
        String stringDesc = "Ljava/lang/String;";
        String returnDesc = "("+objectDesc+stringDesc+stringDesc+stringDesc
            +objectDesc+"[" + objectDesc + ")V";
        super.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/lanvotro/lib/ConcreteMocks",
                    "notifyConcreteMockReturn", returnDesc, false);
    }

    private void notifyException() {
        // This label is both the handler entry and the end of the protected range, so the handler
        // does not cover itself. On entry the stack holds only the thrown Throwable. DUP keeps one
        // copy for the ATHROW after the notify call consumes the other.
        Label end = new Label();
        super.visitLabel(end);

        // position the exception object; then use it as the argument to the
        // call to the exception tracer
        super.visitInsn(Opcodes.DUP);

        super.visitLdcInsn(className);
        super.visitLdcInsn(name);
        super.visitLdcInsn(desc);

        // pass the instance (null for static methods) and the argument array
        if (Modifier.isStatic(access)) {
            super.visitInsn(Opcodes.ACONST_NULL);
            AsmUtil.createArgumentArray(mv, desc, true);
        }
        else if (name.equals("<init>")) {
            // note that we stick null in the first argument if this is an
            // exception from the constructor because the object may not be
            // initialized
            super.visitInsn(Opcodes.ACONST_NULL);
            AsmUtil.createArgumentArray(mv, desc, false);
        }
        else {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            AsmUtil.createArgumentArray(mv, desc, false);
        }

        String objectDesc = "Ljava/lang/Object;";
        String stringDesc = "Ljava/lang/String;";
        String exceptionDesc = "(Ljava/lang/Throwable;"+stringDesc
            +stringDesc+stringDesc+objectDesc+"[" + objectDesc + ")V";
        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/lanvotro/lib/ConcreteMocks",
                    "notifyConcreteMockException", exceptionDesc, false);

        // rethrow the reported exception
        super.visitInsn(Opcodes.ATHROW);
        // the handler covers everything from the start label up to itself
        super.visitTryCatchBlock(start, end, end, "java/lang/Throwable");
    }

    public void visitMethodInsn(int opcode, String owner, String name,
                String desc, boolean itf) {
        if (stack != null && opcode == Opcodes.INVOKESPECIAL
            && "<init>".equals(name)) {
            // when we hit a constructor, it will be one of two possibilities
            // right now:
            //   1) the stack is empty; the (probably) super of which we are
            //      currently handling
            //   2) the stack is NOT empty; a new object that will have either
            //      been 1) allocated and 2) assigned to a variable
            if (stack.isEmpty()) {
                // the only case that makes sense is for us to be invoking the
                // initialization of the superclass of this class;
                // we'll check first that we are indeed invoking one of them
                if (!owner.equals(className) && !owner.equals(superClassName)) {
                    throw new MockingbirdError("unknown bytecode pattern in constructor " + className + ".<init>" + desc + " (super class: " + superClassName + "  owner: " + owner + ")");
                }

                // first, finish up invoking what we really wanted to all along
                super.visitMethodInsn(opcode, owner, name, desc, itf);

                // now that we know that the object is ready, add the label that
                // means we can start invoking the callback processing without
                // complaining about the fact that we have not invoked the
                // superclass' initialization code yet
                mv.visitLabel(start);
            }
            else {
                // this other case means that we need to match the allocation
                // of an object with its constructor call
                Object object = stack.pop();

                // in this case, we expect the owner named to match the
                // top-of-stack object name; so if it does not, we're hosed
                if (!owner.equals(object)) {
                    // A NEW is matched with the nearest <init> call that follows it, so nested
                    // allocations must complete in last-in, first-out order.
                    throw new MockingbirdError("unknown bytecode pattern in constructor " + className + ".<init>" + desc + " (new: " + object.toString() + "  owner: " + owner + ")");
                }

                // invoke the constructor when ready
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
        else {
            // not interested
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }

    public void visitTypeInsn(final int opcode, final String desc) {
        // push the allocated type onto the "stack"; later, we plan to verify
        // that the allocation ends up matching what is invoked
        super.visitTypeInsn(opcode, desc);
        // Only NEW is tracked; desc is the internal class name that the matching <init> owner must
        // equal.
        if (stack != null && opcode == Opcodes.NEW) {
            stack.push(desc);
        }
    }

}
