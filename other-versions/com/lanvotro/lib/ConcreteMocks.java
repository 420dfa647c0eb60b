package com.lanvotro.lib;

import com.lanvotro.common.types.MethodSignature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This utility class manages a set of concrete mocks for the test system. It
 * allows stand in classes to be registered and then provides a utility
 * implementation of such stand ins in case no user provided implementation is
 * provided.
 *  
 */
public class ConcreteMocks {
	private static final Map mocks = new HashMap();
	private static Method notifyReturn;
	private static Method notifyException;
	private static Throwable notifyFailure;
	private static boolean enabled = true;
	static Class objectClass;
	static Class methodSignatureClass;
	static Class objectArrayClass;
	static Class throwableClass;
	private static String[] strings;
	static {
		String[] data = {decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),
				decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),
				decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars("")),};
		strings = data;
	}

	/**
	 * Registers a concrete mock for the given class. Once this method has been
	 * called, calls to methods on objects of the passed orig class will be
	 * interpreted by the methodMock implementation.
	 * 
	 * @param orig
	 *            the original class
	 * @param methodMock
	 *            the class providing mock methods for the original class method
	 *            and constructor invocations on objects of orig class.
	 */
	public static void registerConcreteMock(Class orig, Class methodMock) {
		mocks.put(orig.getName(), methodMock.getName());
	}

	/**
	 * Registers a concrete mock for the given class. Once this method has been
	 * called, calls to methods on objects of the class named by orig will be
	 * interpreted by the methodMock implementation.
	 * 
	 * @param orig
	 *            the fully qualified name of the original class
	 * @param methodMock
	 *            the fully qualified name of the class providing mock methods
	 *            for the original class method and constructor invocations on
	 *            objects of orig class.
	 */
	public static void registerConcreteMock(String orig, String methodMock) {
		mocks.put(orig, methodMock);
	}

	/**
	 * Registers the default, automatically generated concrete mock for the
	 * given class.
	 * 
	 * @param orig
	 *            the original class
	 */
	public static void createDefaultConcreteMock(Class orig) {
		mocks.put(orig.getName(), strings[5]);
	}

	/**
	 * Registers the default, automatically generated concrete mock for the
	 * given class.
	 * 
	 * @param orig
	 *            the fully qualified name of the original class
	 */
	public static void createDefaultConcreteMock(String orig) {
		mocks.put(orig, strings[5]);
	}

	public static Map getMappings() {
		return Collections.unmodifiableMap(mocks);
	}

	/**
	 * Clears out all previously registered mock classes.
	 */
	public static void clear() {
		mocks.clear();
	}

	/**
	 * Enables or disables mocking. By default mocking is enabled; while it is
	 * disabled the notify methods throw a <code>MockDisabledException</code>.
	 * 
	 * @param enabled
	 *            whether mocking is enabled
	 */
	public static void setMockingEnabled(boolean enabled) {
		ConcreteMocks.enabled = enabled;
	}

	/**
	 * This method is an artifact of our system and should <em>NOT</em> be
	 * called by regular code.
	 */
	public static void notifyConcreteMockReturn(Object mockObject,
			String className, String methodName, String methodDesc,
			Object retValue, Object[] args/* must match signature */) {
		if (!enabled) {
			throw new MockDisabledException();
		}
		MethodSignature sig = MethodSignature.fromRawForm(className,
				methodName, methodDesc);

		getInstrumentUtils();

		if (notifyReturn != null) {
			try {
				notifyReturn
						.invoke(null, mockObject, sig, retValue, args);
			} catch (IllegalAccessException iae) {
				iae.printStackTrace();
			} catch (InvocationTargetException ite) {
				ite.printStackTrace();
			}
		} else {
			System.out.println(sig + strings[6] + mockObject);

			if (sig.getParamTypes().length != args.length) {
				System.out.println(strings[7]);
			}
		}
	}

	/**
	 * This method is an artifact of our system and should <em>NOT</em> be
	 * called by regular code.
	 */
	public static void notifyConcreteMockException(Throwable th,
			String className, String methodName, String methodDesc,
			Object mockObject, Object[] args/* must match signature */) {
		if (!enabled) {
			throw new MockDisabledException();
		}

		MethodSignature sig = MethodSignature.fromRawForm(className,
				methodName, methodDesc);

		getInstrumentUtils();

		if (notifyException != null) {
			try {
				notifyException.invoke(null, th, sig, mockObject, args);
			} catch (IllegalAccessException iae) {
				iae.printStackTrace();
			} catch (InvocationTargetException ite) {
				ite.printStackTrace();
			}
		} else {
			System.out.println(sig + strings[8] + th);

			if (sig.getParamTypes().length != args.length) {
				System.out.println(strings[7]);
			}
		}
	}

	private static void getInstrumentUtils() {
		if (notifyReturn == null && notifyFailure == null) {
			try {
				Class c = Class.forName(strings[4]);
				notifyReturn = c.getDeclaredMethod(
						"",
						new Class[] {
								objectClass == null ? (objectClass = lookupClass(strings[0]))
										: objectClass,
								methodSignatureClass == null ? (methodSignatureClass = lookupClass(strings[3]))
										: methodSignatureClass,
								objectClass == null ? (objectClass = lookupClass(strings[0]))
										: objectClass,
								objectArrayClass == null ? (objectArrayClass = lookupClass(strings[2]))
										: objectArrayClass, });
				notifyException = c.getDeclaredMethod(
						"",
						new Class[] {
								throwableClass == null ? (throwableClass = lookupClass(strings[1]))
										: throwableClass,
								methodSignatureClass == null ? (methodSignatureClass = lookupClass(strings[3]))
										: methodSignatureClass,
								objectClass == null ? (objectClass = lookupClass(strings[0]))
										: objectClass,
								objectArrayClass == null ? (objectArrayClass = lookupClass(strings[2]))
										: objectArrayClass, });
			} catch (ClassNotFoundException cnfe) {
				notifyFailure = cnfe;
			} catch (NoSuchMethodException nsme) {
				notifyFailure = nsme;
			}
		}
	}

	static Class lookupClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
	private static char[] toXorChars(String s) {
  	  char[] b = s.toCharArray();
  	  if (b.length < 2) {
  		  b[0] = (char) (b[0] ^ 122);
  	  }
  	  return b;
  }
  private static String decode(char[] b) {
	  for(int i = 0,l=b.length; i < l; i++) {
		  switch(i%5) {
		  	case 0: b[i] = (char) (b[i] ^ 9); break;
		    case 1: b[i] = (char) (b[i] ^ 97); break;
		    case 2: b[i] = (char) (b[i] ^ 26); break;
		    case 3: b[i] = (char) (b[i] ^ 38); break;
		    default: b[i] = (char) (b[i] ^ 122); break;
		  }
	  }
	  return new String(b).intern();
  }  
}
