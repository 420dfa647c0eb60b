package com.lanvotro.concretemock;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.lib.mockingbird.MockingbirdError;

import java.lang.reflect.Modifier;
import java.util.Stack;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

/**
 * This adapter is used for delegated methods when we are generating a new
 * implementation.
 * 
 */
public class MockHookAdapter extends CodeAdapter {
	private final String className;

	private final String methodName;

	private final String methodDesc;

	private final int access;

	private final Label startLabel = new Label();

	private Stack newStack;

	private final String superName;
    private static String[] strings;
    static {
    	String[] data = {decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),
    			decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),
    			decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),
    			decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),
    			decode(toXorChars("")),decode(toXorChars("")),};
    	strings = data;
    }

    public MockHookAdapter(CodeVisitor cv, String superName, String className,
			String name, String methodDesc, int access) {

		super(cv);

		this.className = className;
		this.methodName = name;
		this.methodDesc = methodDesc;
		this.access = access;
		this.superName = superName;
		
		if (!this.methodName.equals(strings[0])) {
			super.visitLabel(this.startLabel);
		} else {
			this.newStack = new Stack();
		}
	}

	public void visitInsn(int opcode) {
		if (opcode >= Constants.IRETURN && opcode <= Constants.RETURN) {
			emitReturnHook();
		}
		super.visitInsn(opcode);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		emitCatchHandler();

		super.visitMaxs(maxStack, maxLocals);
	}

	private void emitReturnHook() {
		Type retType = Type.getReturnType(this.methodDesc);

		// Push either "this" or the boxed return value for the
		// notification call.
		if (this.methodName.equals(strings[0])) {
			super.visitVarInsn(Constants.ALOAD, 0);
		} else {
			// need to box return type as necessary
			AsmUtil.boxStack(this.cv, retType);
		}

		// push class name
		super.visitLdcInsn(this.className);

		// push method name
		super.visitLdcInsn(this.methodName);

		// push method desc
		super.visitLdcInsn(this.methodDesc);

		if (Modifier.isStatic(this.access)) {
			// null in place of "this"
			super.visitInsn(Constants.ACONST_NULL);

			AsmUtil.createArgumentArray(cv, this.methodDesc, true);
		} else {
			// load this
			super.visitVarInsn(Constants.ALOAD, 0);

			AsmUtil.createArgumentArray(cv, this.methodDesc, false);
		}

		String utilName = strings[2];
		String utilCall = strings[5];

		//
		// ..., [ret val], CL, MN, MD, [this]|null, args
		//

		// call static notification method.
		super.visitMethodInsn(Constants.INVOKESTATIC, strings[3], strings[4],
				strings[1]);
	}

	private void emitCatchHandler() {
		Label l = new Label();
		super.visitLabel(l);

		super.visitInsn(Constants.DUP);

		// push class name
		super.visitLdcInsn(this.className);

		// push method name
		super.visitLdcInsn(this.methodName);

		// push method desc
		super.visitLdcInsn(this.methodDesc);

		if (Modifier.isStatic(access)) {
			// null in place of "this"
			super.visitInsn(Constants.ACONST_NULL);

			AsmUtil.createArgumentArray(cv, this.methodDesc, true);
		} else if (this.methodName.equals(strings[0])) {
			// null in place of "this"
			super.visitInsn(Constants.ACONST_NULL);

			AsmUtil.createArgumentArray(cv, this.methodDesc, false);
		} else {
			// load this
			super.visitVarInsn(Constants.ALOAD, 0);

			AsmUtil.createArgumentArray(cv, this.methodDesc, false);
		}

		String utilName = strings[2];
		String utilCall = strings[5];

		//
		// ..., exception, exception, CL, MN, MD, [this]|null, args
		//

		// call static notification method.
		super.visitMethodInsn(Constants.INVOKESTATIC, strings[3], strings[6],
				strings[8]);

		// rethrow exception
		super.visitInsn(Constants.ATHROW);

		// now generate try/catch block.
		super.visitTryCatchBlock(this.startLabel, l, l, strings[7]);
	}

	public void visitMethodInsn(int opcode, String owner, String name,
			String desc) {
		if (this.newStack != null && opcode == Constants.INVOKESPECIAL
				&& strings[0].equals(name)) {
			if (this.newStack.isEmpty()) {
				// no pending NEW: this must be the call to our own or
				// the super class constructor, so we're safe to insert
				// our hook.
				if (!owner.equals(this.className)
						&& !owner.equals(this.superName)) {
					throw new MockingbirdError(
							strings[12]
									+ this.className
									+ strings[13]
									+ desc
									+ strings[10]
									+ this.superName
									+ strings[11]
									+ owner
									+ "");
				}

				super.visitMethodInsn(opcode, owner, name, desc);

				// we need to re-visit the label here.
				this.cv.visitLabel(this.startLabel);
				return;
			} else {
				// pop the current new element and check it against the
				// constructor's owner.
				Object o = this.newStack.pop();
				if (!owner.equals(o)) {
					throw new MockingbirdError(
							strings[12]
									+ this.className
									+ strings[13]
									+ desc
									+ strings[9]
									+ o.toString()
									+ strings[11]
									+ owner
									+ "");
				}

				// delegate and return;
				super.visitMethodInsn(opcode, owner, name, desc);
				return;
			}
		}

		super.visitMethodInsn(opcode, owner, name, desc);
	}

	public void visitTypeInsn(int opcode, String desc) {
		super.visitTypeInsn(opcode, desc);

		if (this.newStack != null && opcode == Constants.NEW) {
			this.newStack.push(desc);
		}
	}
    private static char[] toXorChars(String s) {
  	  char[] b = s.toCharArray();
  	  if (b.length < 2) {
  		  b[0] = (char) (b[0] ^ 75);
  	  }
  	  return b;
    }
    private static String decode(char[] b) {
  	  for(int i = 0,l=b.length; i < l; i++) {
  		  switch(i%5) {
  		  	case 0: b[i] = (char) (b[i] ^ 59); break;
  		    case 1: b[i] = (char) (b[i] ^ 51); break;
  		    case 2: b[i] = (char) (b[i] ^ 105); break;
  		    case 3: b[i] = (char) (b[i] ^ 125); break;
  		    default: b[i] = (char) (b[i] ^ 75); break;
  		  }
  	  }
  	  return new String(b).intern();
    }  
}
