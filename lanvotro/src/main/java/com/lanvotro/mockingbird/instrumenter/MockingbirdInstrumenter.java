/*
 * Rewrites a class's bytes so that its methods run mocking code before their own bodies. It reads
 * the class into a ClassNode and emits it again through a ClassWriter, adding the proxy interface.
 * Along the way it drops final from class fields, passes constructors to ConstructorInstrumenter,
 * wraps the static initializer in enter/exit calls with a Throwable handler, and emits stubs that
 * call the super method for inherited methods of system superclasses and java.lang.Object. The
 * signatures set links these steps: every emitted or recorded method claims its name+descriptor
 * key, so later steps skip or reject duplicates. Order matters: methods are written first, then
 * the static initializer, superclass stubs and fields, and visitEnd comes last.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.BytecodeSizeChecker;
import com.lanvotro.lib.mockingbird.ClassCache;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.invocation.SyntheticConstructorCache;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.CodeWriter;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.MethodNode;

public class MockingbirdInstrumenter implements Constants, AsmMockingbirdConstants {

    /**
     * this can be used to instrument test classes.
     * 
     */
    public interface TestClassInstrumenter {

    	/**
    	 * A new instrumented version of the classBytes should be returned or the classBytes
    	 * 
    	 * @param className
    	 * @param classBytes
    	 *            class bytes.
    	 * 
    	 * @return instrumented byte code. If no instrumentation was necessary the <code>classBytes</code> may be returned
    	 */
    	byte[] instrument(String className,byte[] classBytes);

    }

    /**
     * The default hands test class bytes back unchanged until setTestClassInstrumenter installs
     * another implementation, which is then used for all instances.
     */
    private static TestClassInstrumenter testClassInstrumenter = new TestClassInstrumenter(){

		public byte[] instrument(String className,byte[] classBytes) {
			return classBytes;
		}
    };

    private static final String JAVA_LANG_OBJECT_INTERNAL_NAME = AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName();

	/**
	 * True when the class's dotted name is in the class-under-test set. copyMethod passes it to
	 * the substitution visitor.
	 */
	private boolean isCUT;

	/**
	 * Shared by every instance. Both ConstructorInstrumenter and copyMethod use it, so replacing
	 * it affects all classes instrumented afterwards.
	 */
	private static ByteCodeSubstitution byteCodeSubstitution=new ByteCodeSubstitution.NullByteCodeSubstitution();

    /**
     * change the {@link ByteCodeSubstitution}
     * @param byteCodeSubstitution
     */
    public static void setMethodCallSubstitution(ByteCodeSubstitution byteCodeSubstitution) {
        MockingbirdInstrumenter.byteCodeSubstitution = byteCodeSubstitution;
    }



    /**
     * instruments a class to be mocked.
     * @param className
     * @param bytes class bytes
     * @param classUnderTestNames
     * @param isTestClass
     * @return instrumented bytes
     */
    public static byte[] instrument(String className,byte[] bytes, Set classUnderTestNames, boolean isTestClass) {
         // Test classes never go through this class's own rewriting; they go only to the installed
         // TestClassInstrumenter.
         if(isTestClass){
             return testClassInstrumenter.instrument(className,bytes);
         }else{
        	MockingbirdInstrumenter instrumenter = new MockingbirdInstrumenter(bytes, classUnderTestNames);
            byte[] instrumentedBytes = instrumenter.instrument();
             // make sure bytes are different
             if (instrumentedBytes.length != bytes.length&&instrumenter.instrumentedMethodCount>0) {
                 totalCount+=instrumenter.instrumentedMethodCount;
                 totalSize += instrumentedBytes.length - bytes.length;
             }
             return instrumentedBytes;
		}
    }

    /**
     * Keys of the form name+descriptor for every method that was written or deliberately skipped.
     * addSignature throws on a repeat, while addMethod quietly skips one, so a method the class
     * declares itself always wins over a superclass stub.
     */
    private Set signatures = new HashSet();

    private final String internalName;

    private final ClassNode classNode;

    private final byte[] bytes;

    private ClassWriter cw;

	private final boolean isInterface;
	/**
	 * Lazily filled caches shared by all instances. getjavaLangObjectMethods sets
	 * javaLangObjectNode as a side effect, so it must run before javaLangObjectNode is read.
	 */
	private static MethodNode[] javaLangObjectMethods;
	private static AsmMockingbirdUtility.ClassNodeWrapper javaLangObjectNode;

	/**
	 * Counts only constructors and ordinary methods that got mocking code, not pass-through
	 * methods or the static initializer.
	 */
	private int instrumentedMethodCount;
	private static int totalSize=0;
	private static int totalCount=0;



    private MockingbirdInstrumenter(byte[] classData, Set classUnderTestNames) {
        bytes = classData;
        cw = new ClassWriter(true, true);
        ClassReader cr = new ClassReader(bytes);
        classNode = AsmMockingbirdUtility.getClassNode(cr);
        internalName = classNode.name;
        isInterface = Modifier.isInterface(classNode.access);
        // ClassNode names use slashes, so they are converted to dots before looking them up in the
        // set.
        isCUT = classUnderTestNames!=null&&classUnderTestNames.contains(classNode.name.replace('/','.'));
    }


    private byte[] instrument() {
        Set clsIFaces=new LinkedHashSet(classNode.interfaces);
		// A class that already lists the proxy interface counts as instrumented, and its original
		// bytes are returned untouched.
		if(clsIFaces.contains(LANVOTRO_PROXY_CLASS_TYPE.getInternalName())){
			return bytes;
		}else{
			List newIFaces=new ArrayList(clsIFaces);
			newIFaces.add(LANVOTRO_PROXY_CLASS_TYPE.getInternalName());
			// The LinkedHashSet keeps the original interface order, with the proxy interface
			// appended at the end.
			cw.visit(classNode.version, classNode.access, classNode.name, classNode.superName,AsmMockingbirdUtility.strings(newIFaces),classNode.sourceFile);
			if(classNode.attrs!=null){
				cw.visitAttribute(classNode.attrs);
			}
			for(Iterator i=classNode.innerClasses.iterator();i.hasNext();){
				InnerClassNode innerClass=(InnerClassNode)i.next();
				cw.visitInnerClass(innerClass.name, innerClass.outerName, innerClass.innerName, innerClass.access);
			}
			// processMethods writes every method except the static initializer. That one is
			// returned so it can be wrapped below, once it is known whether the class loader field
			// must be initialised.
			MethodNode clinit = processMethods((MethodNode[])classNode.methods.toArray(new MethodNode[0]));


			//add the static ClassLoader cache field
			boolean classLoaderFieldAdded = !classLoaderFieldExists();
			// A class with no static initializer gets one from AsmUtil.addClinit only when the
			// field is new. If the field already exists and there is no initializer, nothing is
			// added.
			if (classLoaderFieldAdded && clinit==null) {
			    AsmUtil.addClinit(cw,classNode.name);
			}else if(clinit!=null){
				handleClinit(clinit, classLoaderFieldAdded);
			}

			if(!isInterface){
				addMethodsFromSuperClass(classNode.superName);
			}

			processFields(classLoaderFieldAdded);
			cw.visitEnd();

			try {
				return cw.toByteArray();
			} catch (RuntimeException t) {
				throw t;
			}
		}
    }

	private void processFields(boolean classLoaderFieldAdded) {
		for (Iterator iter = classNode.fields.iterator(); iter.hasNext(); ) {
		    FieldNode field = (FieldNode)iter.next();
		    // Interface fields keep their flags because the JVM requires them to be final. Class
		    // fields lose final.
		    int access=isInterface?field.access: field.access & ~Modifier.FINAL;
		    cw.visitField(access, field.name, field.desc, field.value, field.attrs);
		}
		if (classLoaderFieldAdded) {
		    AsmUtil.addLanvotroClassLoaderField(cw,isInterface);
		}
	}

	private boolean classLoaderFieldExists() {
		for (Iterator fields = classNode.fields.iterator(); fields.hasNext(); ) {
		        FieldNode field = (FieldNode)fields.next();
		        // The field name is taken from the second entry of strings. A match means the
		        // field is already there, so it is not added a second time.
		        if (field.name.equals(strings[1])) {
		            //has already been instrumented
		        	return true;
		        }
		}
		return false;
	}

	/**
	 * Matches the three stack trace methods by both name and descriptor. A name match alone with
	 * another descriptor does not count.
	 */
	static boolean isSpecialMethod(MethodNode method) {
		return (method.name.equals(FILL_STACK_TRACE.methodName) && method.desc.equals(FILL_STACK_TRACE.description))
				|| (method.name.equals(GET_STACK_TRACE.methodName) && method.desc.equals(GET_STACK_TRACE.description))
				|| (method.name.equals(SET_STACK_TRACE.methodName) && method.desc.equals(SET_STACK_TRACE.description));
	}

	private void addMethodsFromSuperClass(String superClassName) {
		// Walks the superclass chain nearest-first by internal name, stopping at java.lang.Object.
		// Because the nearest class is visited first, its method claims a signature before more
		// distant ones.
		while(!JAVA_LANG_OBJECT_INTERNAL_NAME.equals(superClassName)){
			Class superClass;
			try {
				// If a superclass cannot be loaded, the walk ends at once. That also skips the
				// java.lang.Object methods at the end of this method.
				superClass = ClassCache.getClassFromInternalName(superClassName,null,false);
			} catch (Throwable e) {
				//the class may not be on the classpath
				return;
			}

			// A non-system superclass adds nothing, but the walk still continues to its parent.
			boolean isSystemClass = Utils.isSystemClass(superClass);
			// only system super classes contribute methods
			if (isSystemClass) {
				try {
					// throwableClass is loaded once from strings[6] and cached. isThrowable is
					// true when the superclass is that class or extends it.
					boolean isThrowable = (throwableClass == null ? (throwableClass = classForName(strings[6])) : throwableClass).isAssignableFrom(superClass);
					AsmMockingbirdUtility.ClassNodeWrapper classNodeWrapper = AsmMockingbirdUtility.getClassNodeWrapper(superClass);
					addMethods(isSystemClass, isThrowable, classNodeWrapper, classNodeWrapper.getMethods());
				} catch (IOException e) {
					throw new MockingbirdError(strings[5]+ superClass.getName()+"", e);
				}
			}
			// Class.getName gives a dotted name, so it is converted back to internal form for the
			// next loop test and lookup.
			superClassName=superClass.getSuperclass().getName().replace('.','/');
		}
		if(!isInterface){
			// java.lang.Object comes last, so any override already taken from a system superclass
			// keeps its signature and the Object version is skipped.
			addMethodsFormJavaLangObject();
		}
	}

	private void addMethods(boolean isSystemClass, boolean isThrowable, AsmMockingbirdUtility.ClassNodeWrapper superClassNode, MethodNode[] superClassMethods) {
		for (int i = 0; i < superClassMethods.length; i++) {
			MethodNode m = superClassMethods[i];
			int access = m.access;
			// methods that cannot be overridden here only get their signature recorded
			if (!m.name.startsWith("")) {
				if (Modifier.isStatic(access) || (0x1000 & access) > 0 ||
						Modifier.isAbstract(access) || Modifier.isFinal(access) || Modifier.isPrivate(access)|| ((!(Modifier.isPublic(access)||Modifier.isProtected(access))))
						||(isThrowable&&isSpecialMethod(m))) {
					signatures.add(getKey(m));
					continue;
				}
				addMethod(superClassNode, m, isSystemClass);
			}
		}
	}

	private void addMethodsFormJavaLangObject() {
		 // the methods are read first, since reading them fills javaLangObjectNode
		 MethodNode[] methods = getjavaLangObjectMethods();
		 // Methods of java.lang.Object are treated as system methods and never as Throwable
		 // special cases.
		 addMethods(true, false, javaLangObjectNode, methods);
	}

	private static MethodNode[] getjavaLangObjectMethods() {
		if(javaLangObjectMethods==null){
			try {

				List methods=new ArrayList();
				javaLangObjectNode = AsmMockingbirdUtility.getClassNodeWrapper(objectClass == null ? (objectClass = classForName(strings[4])) : objectClass);
		
				MethodNode[] temp=javaLangObjectNode.getMethods();

				for (int i = 0; i < temp.length; i++) {
					  MethodNode methodfromJavaLangObject = temp[i];
					// Only methods that AsmMockingbirdUtility accepts as instrumentable are
					// cached. The cache is built once per JVM and then reused by every
					// instrumenter.
					if(AsmMockingbirdUtility.instrumentableMethodFromJavaLangObject(methodfromJavaLangObject)){
						methods.add(methodfromJavaLangObject);
					}
				}

				javaLangObjectMethods=(MethodNode[])methods.toArray(new MethodNode[0]);
			} catch (IOException e) {
				// The cache is set to an empty array before throwing. Later calls then return no
				// Object methods instead of trying to read the class again.
				javaLangObjectMethods=new MethodNode[0];
				throw new MockingbirdError(strings[5]+(objectClass == null ? (objectClass = classForName(strings[4])) : objectClass).getName()+"", e);
			}
		}
		return javaLangObjectMethods;
	}

	private void addMethod(AsmMockingbirdUtility.ClassNodeWrapper superClassNode,final MethodNode m, boolean systemClass) {

		String key = getKey(m);
		// add returns false when the class itself or a nearer superclass already claimed the key,
		// and then no stub is written.
		boolean addMethod = signatures.add(key);
		if(addMethod){
			// add mockingbird-handling code that falls back to the super method
				CodeVisitor mv = AsmMockingbirdUtility.visitMethod(cw, m, m.access & ~Modifier.NATIVE );
				AsmMockingbirdUtility.mockingbirdCode(internalName, m, mv,true);
				MethodContainer methodContainer=new MethodContainer(m,systemClass);
				// MethodContainer supplies the parameter slots used to load the arguments for the
				// call to the superclass's implementation.
				AsmMockingbirdUtility.superMethodCall(superClassNode.node.name, methodContainer, mv);
				// Type.getOpcode picks the return opcode that fits the type: IRETURN for int,
				// LRETURN for long, ARETURN for objects and RETURN for void.
				mv.visitInsn(methodContainer.returnType.getOpcode(IRETURN));
			mv.visitMaxs(1,1);// computed by the ClassWriter
		}
		// else the method is already present, so do nothing
	}

	private String getKey(MethodNode m) {
		// Same format as MethodContainer.getMethodKey, for example "foo(I)V".
		return m.name + m.desc;
	}

	private MethodNode processMethods(MethodNode[] methods) {
        MethodNode clinit = null;
        for (int i = 0; i < methods.length; i++) {
			MethodNode m = methods[i];
			CodeVisitor mv=null;
			// Synthetic methods named strings[2] have their descriptor recorded in
			// SyntheticConstructorCache, whichever branch below handles them.
			if(m.name.equals(strings[2])&&AsmMockingbirdUtility.isSynthetic(m.access)){
				SyntheticConstructorCache.add(m.desc);
			}

			// Abstract, native and excluded synthetic methods are copied as they are. Their
			// signature is still claimed so that no superclass stub overrides them.
			if (shouldNotInstruemnt(m)) {
				m.accept(cw);
				addSignature(m);
			} else if (m.name.equals(strings[2])) {
				instrumentedMethodCount++;
				mv = visitMethod(m);
				ConstructorInstrumenter.visit(classNode, m, mv,byteCodeSubstitution);
            } else if(m.name.equals(strings[3])){
				// The static initializer is neither written nor counted here. instrument passes it
				// to handleClinit.
				clinit=m;
			}else{
	            // ordinary method
				instrumentedMethodCount++;
				mv = visitMethod(m);
				// add whatever mockingbird code to be run when the method is invoked
				AsmMockingbirdUtility.mockingbirdCode(internalName, m, mv, true);
				// copy the method implementation over
				copyMethod(m,mv);
				// maxs are computed by the ClassWriter
				mv.visitMaxs(1,1);
			}
			// Only methods written here with new code are size-checked. Pass-through methods leave
			// mv null.
			if(mv!=null&&mv instanceof CodeWriter){
            	BytecodeSizeChecker.check(((CodeWriter)mv),internalName,m.name,m.desc,true,true);
			}
        }
        return clinit;
	}




	static private boolean shouldNotInstruemnt(MethodNode method) {
		int access = method.access;
		// do not visit methods with abstract or native modifier
		return Modifier.isAbstract(access) || Modifier.isNative(access)
		|| ((access & 0x1000) > 0 && !method.name.startsWith(strings[0]));
	}

	private void handleClinit(MethodNode clinit, boolean classLoaderFieldAdded) {
		CodeVisitor clv = AsmMockingbirdUtility.visitMethod(cw, clinit);
		if (classLoaderFieldAdded) {
		    // The field is initialised before tryStart, so that code lies outside the protected
		    // range.
		    AsmUtil.initLanvotroClassLoaderField(clv,internalName);
		}

		// enter clinit
		Label tryStart = new Label();
		clv.visitLabel(tryStart);
		clv.visitLdcInsn(internalName);
		ENTER_CLINIT.visitMethod(clv);

		// copyMethod places an EXIT_CLINIT call before each RETURN when the method's name equals
		// returnHookMethodName. The GOTO below covers a body that reaches its end without
		// returning.
		copyMethod(clinit, clv);

		// exit clinit
		Label exit = new Label();
		clv.visitJumpInsn(GOTO, exit);

		Label catchBlock = new Label();
		clv.visitLabel(catchBlock);

		// hand a thrown exception over to the runtime
		clv.visitVarInsn( ASTORE, 0);
		clv.visitLdcInsn(internalName);
		clv.visitVarInsn(ALOAD, 0);
		CLINIT_SHOULD_THROW.visitMethod(clv);

		clv.visitLdcInsn(internalName);
		EXIT_CLINIT.visitMethod(clv);
		clv.visitLabel(exit);
		clv.visitInsn(RETURN);

		// The protected range runs from the enter call through the copied body and the GOTO. The
		// handler starts at catchBlock, which lies outside that range, and catches any Throwable.
		clv.visitTryCatchBlock(tryStart, catchBlock, catchBlock, THROWABLE_TYPE.getInternalName());
		clv.visitMaxs(1,1);
	}

	private CodeVisitor visitMethod(MethodNode m) {
		addSignature(m);
		int access=m.access;
		// Final is removed from every method except those named strings[2], the same name that
		// processMethods sends to ConstructorInstrumenter.
		if(!strings[2].equals(m.name)){
			access=m.access & ~Modifier.FINAL;
		}
        return AsmMockingbirdUtility.visitMethod(cw,m,access);
	}

    private void addSignature(final MethodNode method) throws ClassFormatError {
        final String sig = getKey(method);
		// The same name and descriptor being written twice means the class itself has duplicates,
		// which is reported as a ClassFormatError.
		if (!signatures.add(sig)) {
			throw new ClassFormatError(strings[7] + AsmMockingbirdUtility.replaceSlash(internalName) + "" + sig);
		}
	}

	private void copyMethod(final MethodNode method,final CodeVisitor codeVisitor) {
		// Replays only the method's code into codeVisitor: class-level callbacks do nothing, and
		// each instruction goes through the substitution visitor first.
		method.accept(new ClassVisitor() {
		    public CodeVisitor visitMethod(int access, String name,
		            String desc, String[] exceptions,Attribute attr) {
		        ThreadAndSystemInOutErrSubstitution mv = new ThreadAndSystemInOutErrSubstitution(byteCodeSubstitution,codeVisitor){
		        	public void visitInsn(int opcode) {
		        		// Adds an exit notification before each void return, but only for the
		        		// method whose name matches returnHookMethodName.
		        		if(opcode==RETURN&&method.name.equals(returnHookMethodName)){
        					codeVisitor.visitLdcInsn(internalName);
	        				EXIT_CLINIT.visitMethod(codeVisitor);
        				}
		        		super.visitInsn(opcode);
        			}

		        	// the caller visits the maxs
		        	public void visitMaxs(final int maxStack,final int maxLocals) {

			        }
		        };
                // Gives the substitution visitor its context: whether this is a class under test,
                // the class node, and the name and descriptor of the method being copied.
                mv.setCut(isCUT);
                mv.setEnclosingClassNode(classNode);
                mv.setEnclosingMethodName(name);
                mv.setEnclosingMethodDescriptor(desc);
		        return mv;
		    }

            public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
            }
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
            }
            public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
            }
            public void visitAttribute(Attribute attrs) {
            }
            public void visitEnd() {
            }
		});
	}


	public static int averageIncreasePerMethod() {
		// Integer division across all instrumented classes so far. For example, 900 bytes over 4
		// methods gives 225. It returns 0 before anything has been counted.
		return (totalCount==0?0:totalSize/totalCount);
	}

    /**
     * install an instrumenter to be used
     *
     * @param instrumenter
     */
    public static void setTestClassInstrumenter(TestClassInstrumenter instrumenter) {
        MockingbirdInstrumenter.testClassInstrumenter = instrumenter;
    }

	// masked strings, unmasked when the class is loaded
	private static String[] strings={decode(decode("")),decode(decode("")),decode(decode("")),decode(decode("")),
			decode(decode("")),decode(decode("")),decode(decode("")),decode(decode(""))};

	private static String returnHookMethodName = decodeNested(decodeNested(""));

	static Class throwableClass;
	static Class objectClass;
	/**
	 * A ClassNotFoundException is rethrown as a NoClassDefFoundError that keeps the original
	 * exception as its cause.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	private static char[] decode(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x46;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles every five characters by position, and the result is interned, so
			// equal results share one String instance.
			switch (i % 5) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 116;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static char[] decodeNested(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x2b;
		}
		return chars;
	}

	private static String decodeNested(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Same scheme as decode but with its own five-key cycle. It is used only for
			// returnHookMethodName.
			switch (i % 5) {
				case 0:
					key = 75;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 43;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
