/*
 * Rewrites GETSTATIC reads of a small set of named static fields on one owner class so that they
 * read the same-named field from a replacement class, and passes every other field instruction
 * unchanged to the wrapped InstructionSubstitution. The field names and both class names are
 * decoded once, when the class is initialized.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

import java.util.HashSet;
import java.util.Set;

public class MockingbirdSystemSubsitution extends InstructionSubstitution {

	public MockingbirdSystemSubsitution(InstructionSubstitution mv) {
		super(mv);
	}
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		// Only GETSTATIC is redirected, and only when the name is in FIELD_NAMES and the owner
		// matches exactly; writes and instance fields are untouched. Name and descriptor are kept,
		// so the replacement class must declare matching fields.
		if(opcode  == Opcodes.GETSTATIC && FIELD_NAMES.contains(name) && 
                (SYSTEM_TYPE_NAME.equals(owner))) {
			owner = MOCKINGBIRD_SYSTEM_TYPE_NAME;
		}
		super.visitFieldInsn(opcode, owner, name, desc);
	}
	
	private final static String SYSTEM_TYPE_NAME = 
        Type.getType(MockingbirdSystemSubsitution.systemClass == null ? (MockingbirdSystemSubsitution.systemClass = classForName(decodeString(stringToChars("")))) : MockingbirdSystemSubsitution.systemClass).getInternalName();

	/**
	 * Public, so other code can refer to the replacement owner name.
	 */
	public final static String MOCKINGBIRD_SYSTEM_TYPE_NAME = 
        Type.getType(MockingbirdSystemSubsitution.mockingbirdSystemClass == null ? (MockingbirdSystemSubsitution.mockingbirdSystemClass = classForName(decodeString(stringToChars("")))) : MockingbirdSystemSubsitution.mockingbirdSystemClass).getInternalName();
	/**
	 * Holds three names; the initial capacity of 5 leaves room to spare.
	 */
	private static final Set FIELD_NAMES = new HashSet(5);
	static Class systemClass;

	static Class mockingbirdSystemClass;
	static {
        FIELD_NAMES.add(decodeString(stringToChars("")));
       FIELD_NAMES.add(decodeString(stringToChars("")));
       FIELD_NAMES.add(decodeString(stringToChars("")));
	}
	/**
	 * Same wrapping as the generator's helper: a missing class surfaces as NoClassDefFoundError
	 * with its cause attached.
	 */
	static Class classForName(String className) {
	     try {
	          return Class.forName(className);
	     } catch (ClassNotFoundException e) {
	          throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	     }
	}     


	    /**
	     * Same in-place XOR scheme as the generator, with its own five-value key cycle selected by
	     * index mod 5.
	     */
	    private static String decodeString(char[]array){
	        
	        int len = array.length;
	        for(int i = 0; len>i;i++){
	            int xv;
	            switch(i%5){
	            case 0:xv=60;break;
	            case 1:xv=60;break;
	            case 2:xv=96;break;
	            case 3:xv=12;break;
	            default:
	            xv = 56;break;
	            }
	            array[i] = (char) (array[i] ^ xv);        
	        }
	            return new String(array).intern();
	    }
	    
	    private static char[] stringToChars(String str){
	    char[]array = str.toCharArray();
	    if(array.length<2)
	        array[0] ^= 56;
	    return array;
	    }
}
