/*
 * Generates the bytecode of a subclass of a given class, or of an Object subclass that implements
 * a given interface, in which selected methods run Mockingbird record/playback code.
 * generateByteCode checks that the class can be inherited and then builds a fresh generator, whose
 * constructor gathers the class metadata and the flags that steer generation. generate() writes
 * the class header, a public no-argument method that calls a chosen superclass method, a static
 * initializer that fills a private class-loader field, a public method that only returns, and then
 * the overrides. Overrides come from a depth-first walk over the class, its superclasses and its
 * interfaces, in which the first method seen for each key wins.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Creates a byte[] for a subclass of the given class that implements the
 * Mockingbird proxy marker interface and overrides its methods to record
 * and play back calls.
 */
public class MockingbirdSubclassGenerator implements Opcodes, 
AsmMockingbirdConstants {
    /**
     * Metadata of the class being subclassed; it supplies the name, version, signature and methods
     * for every generation step.
     */
    private final ClassNodeInfo classInfo;

    /**
     * Internal name of the generated class, computed by getSubclassName; the record/playback and
     * static-initializer code refer to it.
     */
    private final String subclassInternalName;

    /**
     * False when the class is already assignable to lanvotroProxyMarkerClass; in that case
     * generate() overrides only abstract methods and methods declared by system classes.
     */
    private final boolean overrideMethods;

	/**
	 * When true, generate() skips every method that AsmMockingbirdUtility.isSpecialMethod flags
	 * for the name and descriptor.
	 */
	private final boolean isSubclassOfThrowable;
	
    /**
     * When true, no override calls super, even for concrete methods; each one returns a default
     * value instead.
     */
    private final boolean doNotDelegateToSuper;

	/**
	 * Loader of the target class, used to read superclass and interface class files;
	 * findClassNodeInfo treats a null loader as meaning a system class.
	 */
	private final ClassLoader classLoader;

	/**
	 * Slash-separated package prefixes: any class whose internal name starts with one of them is
	 * not delegated to super. Three of the prefixes come from the packages of classes loaded at
	 * initialization.
	 */
	private final static String[] PACKAGES_OF_DO_NOT_DELEGATE_TO_SUPER = {
	        extractPackageName(MockingbirdSubclassGenerator.fileClass == null ? (MockingbirdSubclassGenerator.fileClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.fileClass),
	        extractPackageName(MockingbirdSubclassGenerator.zipFileClass == null ? (MockingbirdSubclassGenerator.zipFileClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.zipFileClass),
	        extractPackageName(MockingbirdSubclassGenerator.jarFileClass == null ? (MockingbirdSubclassGenerator.jarFileClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.jarFileClass),
	        decodeString(stringToChars("")),
            decodeString(stringToChars("")) 
	};

	/**
	 * Exact internal class names that are never delegated to super; the static block fills it.
	 */
	private final static Set CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER;

    /**
     * One-element interface list placed on every generated class, and also the first entry when
     * the target is an interface.
     */
    private final static String []MARKER_INTERFACE =  new String []{
    		MOCKINGBIRD_SUBCLASS_PROXY_CLASS_TYPE.getInternalName()};
	static {
		CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER =
		    new HashSet();

		// Each entry loads its class once through classForName and caches it in a static field; a
		// missing class makes class initialization fail with NoClassDefFoundError.
		CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.runtimeClass == null ? (MockingbirdSubclassGenerator.runtimeClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.runtimeClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.classLoaderClass == null ? (MockingbirdSubclassGenerator.classLoaderClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.classLoaderClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.timerClass == null ? (MockingbirdSubclassGenerator.timerClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.timerClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.randomClass == null ? (MockingbirdSubclassGenerator.randomClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.randomClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.currencyClass == null ? (MockingbirdSubclassGenerator.currencyClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.currencyClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.localeClass == null ? (MockingbirdSubclassGenerator.localeClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.localeClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.socketClass == null ? (MockingbirdSubclassGenerator.socketClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.socketClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.serverSocketClass == null ? (MockingbirdSubclassGenerator.serverSocketClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.serverSocketClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.socketHandlerClass == null ? (MockingbirdSubclassGenerator.socketHandlerClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.socketHandlerClass));
        CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.add(Type.getInternalName(MockingbirdSubclassGenerator.fileHandlerClass == null ? (MockingbirdSubclassGenerator.fileHandlerClass = classForName(decodeString(stringToChars("")))) : MockingbirdSubclassGenerator.fileHandlerClass));
	}
	

	/**
	 * Throws MockingbirdError, made of the class name, a separator and the reason, whenever
	 * Utils.canBeInherited returns a message; otherwise a new generator is built for each call.
	 */
	public static byte[] generateByteCode(Class clss) throws IOException {
	    String errMsg= Utils.canBeInherited(clss);
	    if(errMsg != null)
	        throw new MockingbirdError(clss.getName() + stringTable[10] +errMsg);
		MockingbirdSubclassGenerator generator = 
            new MockingbirdSubclassGenerator(clss);
		byte[] bytecode = generator.generate();
		return bytecode;
	}

	/**
	 * classInfo has to be assigned first, because computeDoNotDelegateToSuper and getSubclassName
	 * both read it.
	 */
	private MockingbirdSubclassGenerator(Class clss) throws IOException {
		this.classInfo = createClassNodeInfo(clss);
		this.classLoader = clss.getClassLoader();
		this.overrideMethods =  !(lanvotroProxyMarkerClass == null ? (lanvotroProxyMarkerClass = classForName(stringTable[3])) : lanvotroProxyMarkerClass).isAssignableFrom(clss); 
		
		this.isSubclassOfThrowable = (throwableClass == null ? (throwableClass = classForName(stringTable[4])) : throwableClass).isAssignableFrom(clss);
		
		this.doNotDelegateToSuper = computeDoNotDelegateToSuper(
				classInfo.name);
		this.subclassInternalName = getSubclassName(classInfo);
	}

	/**
	 * The cache is checked first. On a miss the class file is parsed and wrapped, but the result
	 * is not stored here, so later misses parse the class again.
	 */
	private ClassNodeInfo createClassNodeInfo(Class clss) throws IOException {
		 ClassNodeInfo nodeInfo = SystemClassNodeInfoCache.get(clss);
		if (nodeInfo == null) {
		boolean isSystemClass = Utils.isSystemClass(clss);
		    ClassNode node = AsmMockingbirdUtility.getClassNode(clss);
		    nodeInfo = new ClassNodeInfo(node, isSystemClass);
		}
		return nodeInfo;
	}
    /**
     * For an interface the superclass is Object and the interfaces are the marker plus the target;
     * for a class the superclass is the target and only the marker is implemented.
     */
    private byte[] generate() {
		ClassWriter classWriter = AsmMockingbirdUtility
				.getClassWriter();
        classWriter.visit(classInfo.version, ACC_PUBLIC + ACC_SUPER,
        		subclassInternalName, classInfo.signature, 
        			classInfo.isInterface ? 
        				   AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName() :
        					   classInfo.name,
        			classInfo.isInterface ?
        				   new String[] {MARKER_INTERFACE[0], classInfo.name} :
        					   MARKER_INTERFACE);
		MethodNodeInfo constructor = findConstructor();
        addDefaultConstructor(constructor, classWriter);
        addClinitAndLanvotroClassLoaderField(classWriter);
        addFinalize(classWriter);
        // Keyed by method.key and filled starting from the target class, so a method the target
        // declares shadows inherited methods with the same key.
        Map methodsToOverride = new HashMap();
        getMethods(methodsToOverride, classLoader,
                classInfo, new HashSet());
        for (Iterator it = methodsToOverride.values().iterator(); it.hasNext();) {
            MethodNodeInfo method = (MethodNodeInfo) it.next();
		    // Static, private and final methods are dropped, as is the key in stringTable[9] and
		    // any Throwable special method. Unless overrideMethods is set, only abstract methods
		    // or those declared by a system class are kept.
		    if (!method.isStatic  && !method.isPrivate 
                    && !method.isFinal && !stringTable[9].equals(method.key) 
                    && !(isSubclassOfThrowable &&
                    		AsmMockingbirdUtility.isSpecialMethod(
                        method.name, method.desc))
                    && (overrideMethods || method.isAbstract || method.declaringClass.isSystemClass)) 
            addOverrideMethod(method, classWriter);
        }
        return classWriter.toByteArray();
    }

    /**
     * Each override is public and keeps only the synchronized flag from the original access bits;
     * the record/playback code is emitted before the return path.
     */
    private void addOverrideMethod(MethodNodeInfo method,
            ClassVisitor classWriter) {
        int access = ACC_PUBLIC;
        if ((method.access & ACC_SYNCHRONIZED) > 0)
        	access |= ACC_SYNCHRONIZED;
        MethodVisitor mw = classWriter.visitMethod(access, method.name, method.desc,
                method.signature, method.exceptions);
        AsmMockingbirdUtility.mockingbirdRecordPlayback(subclassInternalName, method, mw);
        Type returnType = method.returnType;
        // For example, an abstract method, or any method of a class matched by
        // computeDoNotDelegateToSuper, returns a default value; a concrete method otherwise
        // returns whatever the super call returns.
        if (!method.isAbstract && !doNotDelegateToSuper) {
        	AsmMockingbirdUtility.superMethodCall(
                    classInfo.name, method, mw);
            mw.visitInsn(returnType.getOpcode(IRETURN));
        } else {
            returnDefaultValue(mw, returnType);
        }
        mw.visitMaxs(1, 1);
    }

    /**
     * Emits a public method, named and typed from stringTable[1] and stringTable[0], whose body is
     * a single RETURN.
     */
    private void addFinalize(ClassVisitor classWriter) {
         MethodVisitor mw = classWriter.
         	visitMethod(ACC_PUBLIC, stringTable[1], stringTable[0], null, null);
         mw.visitInsn(RETURN);
         mw.visitMaxs(0, 0);
    }

    /**
     * Declares a private static final synthetic ClassLoader field named by stringTable[12], then a
     * static method named by stringTable[11] that initializes the field for this subclass.
     */
    private void addClinitAndLanvotroClassLoaderField(ClassVisitor classWriter) {
		classWriter.visitField(ACC_SYNTHETIC + ACC_STATIC + ACC_FINAL + ACC_PRIVATE,
				stringTable[12],
				AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor(), null, null);
		MethodVisitor mw = classWriter.visitMethod(ACC_STATIC, stringTable[11], stringTable[0], null, null);
		AsmMockingbirdUtility.initLanvotroClassLoaderField(
                                subclassInternalName, mw);        
        mw.visitInsn(RETURN);
        mw.visitMaxs(0, 0);
	}


	/**
	 * Emits a public method taking no arguments. It pushes this and a default value for each
	 * parameter of the chosen superclass method, then invokes that method through INVOKESPECIAL;
	 * when no method was found, it invokes Object's method with the no-argument descriptor.
	 */
	private void addDefaultConstructor(MethodNodeInfo method ,
            ClassVisitor classWriter) {
        MethodVisitor mw = classWriter.
        	visitMethod(ACC_PUBLIC, stringTable[2], stringTable[0], null, null);
        mw.visitVarInsn(ALOAD, 0);
        
        if(method != null){
        	Type[] paramTypes = method.getParamTypes();
        	for (int i = 0; i < paramTypes.length; i++) {
        		AsmMockingbirdUtility.loadDefaultValue(paramTypes[i], mw);
        	}
        }
        
        
        mw.visitMethodInsn(INVOKESPECIAL, method == null ?  AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName() : 
        	classInfo.name, stringTable[2], method == null ? stringTable[0] : method.desc);
        mw.visitVarInsn(ALOAD, 0);
        mw.visitInsn(RETURN);
        mw.visitMaxs(1, 1);
	}
	
	/**
	 * Picks the non-private method named by stringTable[2] with the shortest descriptor, keeping
	 * the first one on a tie. For example, "(I)V" (4 chars) beats "(Ljava/lang/String;)V" (21
	 * chars). Returns null when no such method exists.
	 */
	private MethodNodeInfo findConstructor() {
		MethodNodeInfo minimumConstructor = null;	
		MethodNodeInfo[] methods = classInfo.getMethods();
		for (int i = 0; i < methods.length; i++) {
			MethodNodeInfo m = methods[i];
			if(stringTable[2].equals(m.name) && !m.isPrivate &&
					(minimumConstructor == null || 
					m.desc.length() < minimumConstructor.desc.length()))
				minimumConstructor = m;
		}
		return minimumConstructor;
	}

	/**
	 * Primitives are pushed and returned directly. References pass a type string to
	 * GET_DEFAULT_VALUE and cast the result: for String this is "java/lang/String", and for int[]
	 * the descriptor "[I" is used.
	 */
	private void returnDefaultValue(MethodVisitor mw, Type type) {
        if (AsmMockingbirdUtility.isPrimitive(type)) {
            AsmMockingbirdUtility.loadDefaultValue(type, mw);
            mw.visitInsn(type.getOpcode(IRETURN));
        } else {
        	String internalName = type.getSort() == Type.ARRAY ?
        			type.getDescriptor() : type.getInternalName();
        	mw.visitLdcInsn(internalName);
            GET_DEFAULT_VALUE.visitMethod(mw);
            mw.visitTypeInsn(CHECKCAST, internalName);
            mw.visitInsn(type.getOpcode(IRETURN));
        }
    }

	/**
	 * Walks depth-first: the current class, then its superclass chain, then each interface and the
	 * interfaces those extend, all sharing one blocked-key set. A class that fails to load with
	 * IOException is skipped along with everything above it.
	 */
	private static void getMethods(Map methodsMap, ClassLoader classLoader, 
			ClassNodeInfo classInfo, Set overridesMap) {
		getMethods(methodsMap, classInfo, overridesMap);
		if (classInfo.superName != null) {
			try {
				getMethods(methodsMap,classLoader, findClassNodeInfo(classLoader, 
						classInfo.superName), overridesMap);
			} catch (IOException ioe) {
			}

		}
		String[] interfaces = classInfo.interfaces;
		for (int i = 0; i < interfaces.length; i++) {
			String interfaceName = interfaces[i];
			try {
				getMethods(methodsMap,classLoader,findClassNodeInfo(classLoader, 
						interfaceName), overridesMap);
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Object is served from SystemClassNodeInfoCache. Any other class is read through the loader
	 * using its internal name plus the stringTable[5] suffix, and it counts as a system class only
	 * when the loader is null.
	 */
	private static ClassNodeInfo findClassNodeInfo(ClassLoader classLoader, 
			String internalName) throws IOException {
		if (AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName().equals(internalName)) {
			return SystemClassNodeInfoCache.get((objectClass
                        == null ? (objectClass = classForName(stringTable[6])) : objectClass));
		}
		ClassNode classNode = AsmMockingbirdUtility.
		getClassNode(classLoader, 
				new StringBuffer().append(internalName).append(stringTable[5]).toString());
		return new ClassNodeInfo(classNode, classLoader == null);
	}

    private static void getMethods(Map map, ClassNodeInfo classInfo,
            Set overrideMethods) {
        boolean inJavaPackage = AsmMockingbirdUtility.isInJavaPackage(classInfo.name);
        MethodNodeInfo[] methods = classInfo.getMethods();
        for (int i = 0; i < methods.length; i++) {
            MethodNodeInfo method = methods[i];
            if (method.isPrivate || method.isStatic || method.name.startsWith("")||method.isSynthetic)
                continue;
            String key = method.key;
            // A package-private method in a java package, or a final method of a system class,
            // blocks its key for every class visited later. Otherwise the first unblocked
            // occurrence of a key is recorded and later ones are ignored.
            if ((inJavaPackage && method.isPackageFriendly) || 
                    (classInfo.isSystemClass && method.isFinal))
                overrideMethods.add(key);
            else if (!overrideMethods.contains(key)
                    && map.get(key) == null) {
                map.put(key, method);
            }
        }
    }
    
    /**
     * System classes get the stringTable[8] prefix, converted from dots to slashes, so the
     * subclass is placed outside the original package; every name ends with the stringTable[7]
     * suffix.
     */
    static String getSubclassName(ClassNodeInfo classInfo){
			String prefix = classInfo.isSystemClass ? 
					stringTable[8].replace('.', '/'): "";
            return prefix + classInfo.name + stringTable[7];
	}
    
	/**
	 * Checks exact class names first, then package prefixes. The prefix test is a plain startsWith
	 * on the slash-form internal name.
	 */
	private boolean computeDoNotDelegateToSuper(
			String internalName) {
	    if (CLASSES_OF_DO_NOT_DELEGATE_TO_SUPER.contains(internalName)) {
	        return true;
	    }
	    for (int i = 0; i < PACKAGES_OF_DO_NOT_DELEGATE_TO_SUPER.length; i++) {
	        String packageName = PACKAGES_OF_DO_NOT_DELEGATE_TO_SUPER[i];
	        if (internalName.startsWith(packageName)) {
	            return true;
	        }
	    }
	    return false;
	    }
    
	/**
	 * Converts the class's package name to slash form, matching the internal names it is compared
	 * against.
	 */
	private static String extractPackageName(Class cls) {
        return new StringBuffer().append(cls.getPackage().getName().replace('.', '/')).append("").toString();
	}

	/**
	 * Indexed by position across this class; the entries are decoded once, when the class is
	 * initialized.
	 */
	private static String[] stringTable = {
	decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	,decodeString(stringToChars(""))
	};
/**
 * Class caches that the ternary expressions fill lazily on first use; the fields carry no
 * synchronization.
 */
static Class lanvotroProxyMarkerClass;

static Class throwableClass;

static Class objectClass;

static Class fileClass;

static Class zipFileClass;

static Class jarFileClass;

static Class runtimeClass;

static Class classLoaderClass;

static Class timerClass;

static Class randomClass;

static Class currencyClass;

static Class localeClass;

static Class socketClass;

static Class serverSocketClass;

static Class socketHandlerClass;

static Class fileHandlerClass;
/**
 * Rethrows ClassNotFoundException as NoClassDefFoundError with the original exception as its
 * cause, so the initializers that call it need no checked handling.
 */
static Class classForName(String className) {
     try {
          return Class.forName(className);
     } catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
     }
}     


    /**
     * XORs each character in place with a key chosen by index mod 5 from five fixed values, then
     * interns the result so that equal strings share one instance.
     */
    private static String decodeString(char[]array){
        
        int len = array.length;
        for(int i = 0; len>i;i++){
            int xv;
            switch(i%5){
            case 0:xv=122;break;
            case 1:xv=97;break;
            case 2:xv=18;break;
            case 3:xv=60;break;
            default:
            xv = 93;break;
            }
            array[i] = (char) (array[i] ^ xv);        
        }
            return new String(array).intern();
    }
    
    /**
     * An array of length one has its single character XORed with 93 here, in addition to the XOR
     * that decodeString applies later.
     */
    private static char[] stringToChars(String str){
    char[]array = str.toCharArray();
    if(array.length<2)
        array[0] ^= 93;
    return array;
    }
    
}
