package com.lanvotro.common.asm;

import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Inlines the JSR/RET subroutines of old class files, which stack map
 * frames cannot describe, on their way to the next visitor.
 */
public class JSRInlinerVisitor extends ClassVisitor {

    public JSRInlinerVisitor(ClassVisitor next) {
        super(Opcodes.ASM5, next);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return mv == null ? null : new JSRInlinerAdapter(Opcodes.ASM5, mv, access, name, desc, signature, exceptions) {
        };
    }
}
