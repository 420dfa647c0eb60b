/*
 * Precomputes what bytecode generators need to know about one ASM MethodNode: its return and
 * parameter types, its modifier flags, and the local variable slot that holds each parameter. The
 * constructor works all of this out from the descriptor and access flags in one pass. getMaxLocals
 * works out its value on the first call and caches it.
 */
package com.lanvotro.mockingbird.instrumenter;

import java.lang.reflect.Modifier;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

public final class MethodContainer {

    public final MethodNode method;
    public final Type returnType;
    public final Type[] paramTypes;
    // local variable slot of each parameter
    public final int[] paramIndex;
    /**
     * One past the last parameter slot. For an instance method with descriptor (JD)V, slot 0 is
     * the receiver, the long takes slots 1-2 and the double takes slots 3-4, so paramIndex is {1,
     * 3} and this field is 5.
     */
    public final int localVarLengthForParams;
    public final boolean isAbstract;
    public final boolean isStatic;
    public final boolean isPrivate;
    public final boolean isSystemClass;
    public final boolean isVoid;
    public final boolean isSynthetic;
    // taken from the method's original access flags
    public final boolean isFinal;

    public MethodContainer(final MethodNode method,boolean isSystemClass) {
        this.isSystemClass=isSystemClass;
        this.method = method;
        this.returnType = Type.getReturnType(method.desc);
        this.isAbstract = Modifier.isAbstract(method.access);
        this.isStatic = Modifier.isStatic(method.access);
        this.isPrivate = Modifier.isPrivate(method.access);
        this.isSynthetic=AsmMockingbirdUtility.isSynthetic(method.access);
        this.isFinal = Modifier.isFinal(method.access);
        this.isVoid = Type.VOID_TYPE.equals(returnType);
        paramTypes = Type.getArgumentTypes(method.desc);
        paramIndex = new int[paramTypes.length];
        
        // calculate localVarLengthForParams and paramIndex
        int varIndex = isStatic ? 0 : 1;
        // Static methods start at slot 0. Instance methods start at slot 1 because slot 0 holds
        // the receiver.
        for (int i = 0; i < paramTypes.length; i++) {
            final Type type = paramTypes[i];
            paramIndex[i] = varIndex;
            // getSize is 2 for long and double and 1 for every other type, so wide parameters skip
            // a slot.
            varIndex += type.getSize();
        }
        localVarLengthForParams = varIndex;
    }

    public MethodContainer(final MethodNode method) {
        this(method,false);
    }

    /**
     * @return {@link #method}.name followed by {@link #method}.desc
     */
    public String getMethodKey() {
        final StringBuffer key = new StringBuffer();
        key.append(method.name);
        key.append(method.desc);
        return key.toString();
    }
    
    /**
     * Integer.MIN_VALUE means the value has not been computed yet, since any real count is zero or
     * more.
     */
    private int maxLocals=Integer.MIN_VALUE;
    /**
     * @return returns {@link MethodNode#maxLocals} if the method is not abstract and not native otherwise maxLocals is calculated from the parameter sizes
     */
    public int getMaxLocals(){
        if(maxLocals==Integer.MIN_VALUE){
            // Abstract and native methods have no code, so maxLocals is rebuilt as the receiver
            // slot plus the parameter sizes, the same sum as localVarLengthForParams.
            if(Modifier.isNative(method.access)|| isAbstract){
                maxLocals=Modifier.isStatic(method.access)?0:1;
                // calculate maxLocals from the parameters
                for(int i=0; i < paramTypes.length;i++){
                    maxLocals+=paramTypes[i].getSize();
                }
            }else{
                maxLocals=method.maxLocals;
            }
                
        }
        return maxLocals;
    }
}
