/*
 * Writes Java source for a stub class through the inherited print stream out. Fields are
 * redeclared without final. Each method or constructor body forwards to a MockUtils doOriginal
 * call. For methods, returnOriginal picks the call from the return type's sort, so primitive
 * returns use the typed variant and reference returns cast the Object result.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

public class StubbingMockWriter extends StandardMockWriter
{

    public void stubField(final FieldNode field)
    {
        out.print("  ");
        // Clearing the ACC_FINAL bit lets the field be declared with no initializer or constructor
        // assignment, which Java source would require for a final field.
        writeModifiers(field.access & (~Opcodes.ACC_FINAL));
        out.print(typeToSource(Type.getType(field.desc)));
        out.print(' ');
        out.print(field.name);
        out.println(';');
        out.println();
    }

    public void stubMethod(final MethodNode method)
    {
        writeMethodSignature(method);
        out.print("    "); // 4 spaces, full tab
        // A void method gets a bare call, and any other return type gets a return statement built
        // by returnOriginal.
        out.println(returnOriginal(Type.getReturnType(method.desc)));
        writeCloseMethod();
    }

    public void stubConstructor(final MethodNode con)
    {
        writeConstructorSignature(con);
        out.println("    MockUtils.doOriginal();");
        writeCloseMethod();
    }

    private String returnOriginal(Type returnType)
    {
        switch (returnType.getSort())
        {
        case Type.VOID :
            return "MockUtils.doOriginal();";

        case Type.BOOLEAN :
            return "return MockUtils.doOriginalBoolean();";

        case Type.CHAR :
            return "return MockUtils.doOriginalChar();";

        case Type.BYTE :
            return "return MockUtils.doOriginalByte();";

        case Type.SHORT :
            return "return MockUtils.doOriginalShort();";

        case Type.INT :
            return "return MockUtils.doOriginalInt();";

        case Type.FLOAT :
            return "return MockUtils.doOriginalFloat();";

        case Type.LONG :
            return "return MockUtils.doOriginalLong();";

        case Type.DOUBLE :
            return "return MockUtils.doOriginalDouble();";
        }
        // Types in the stub's own package or in java.lang are written by simple name, and all
        // others fully qualified; a null package also takes the qualified path. In both cases '$'
        // becomes '.', so a.b.Outer$Inner is written as Outer.Inner or as a.b.Outer.Inner.
        String packageName = ClassName.get(returnType.getClassName()).getPackageName();
        if (packageName != null
            && (packageName.equals(className.getPackageName()) || packageName
                .equals("java.lang")))
        {
            ClassName cn = ClassName.get(returnType.getClassName());
            return "return ("
                + cn.getNameWithoutPackage().replace('$', '.')
                + ") MockUtils.doOriginal();";
        }
        ClassName cn = ClassName.get(returnType.getClassName());
        return "return (" + cn.getName().replace('$', '.')
            + ") MockUtils.doOriginal();";
    }
}
