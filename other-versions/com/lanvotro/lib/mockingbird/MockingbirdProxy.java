package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.TimeoutController;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;
import com.lanvotro.lib.mockingbird.java.io.File_Mock;
import com.lanvotro.lib.mockingbird.java.io.RandomAccessFile_Mock;
import com.lanvotro.lib.mockingbird.java.util.LanvotroDate;
import com.lanvotro.mockingbird.instrumenter.MockingbirdSubclassCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import sun.reflect.ReflectionFactory;

/**
 * Provides functionality for all Mockingbird proxies.
 */
public abstract class MockingbirdProxy extends ClassCacheMap {
   
   //keyed by object identity, so objects with equal hash codes do not conflict in lookups.
   private static final Map blankObjectMap = Collections.synchronizedMap(new IdentityHashMap());
   private static final Map currentConstructorMap = Collections.synchronizedMap(new ClassCacheMap());
   private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];   
   private static final ReflectionFactory reflectionFactory = ReflectionFactory.getReflectionFactory();
   
   private static final Set PRIMITIVE_CLASSES = new HashSet();
   private static final Set ClassesUsingRegularObject = new HashSet();
   private static final Set PRIMITIVE_WRAPPERS;
   
   static {
      PRIMITIVE_CLASSES.add(void.class);
      PRIMITIVE_CLASSES.add(boolean.class);
      PRIMITIVE_CLASSES.add(byte.class);
      PRIMITIVE_CLASSES.add(char.class);
      PRIMITIVE_CLASSES.add(short.class);
      PRIMITIVE_CLASSES.add(int.class);
      PRIMITIVE_CLASSES.add(long.class);
      PRIMITIVE_CLASSES.add(float.class);
      PRIMITIVE_CLASSES.add(double.class);
   }

   static Class objectClass, dateClass, proxyMarkerClass, subclassProxyMarkerClass, 
      lanvotroProxyMarkerClass, stringClass, stringBufferClass, classClass, classLoaderClass, 
      constructorClass, methodClass, fieldClass, localeClass, currencyClass, runtimeClass, fileHandlerClass,
      fileClass, randomAccessFileClass, booleanClass, characterClass, byteClass, shortClass,
      integerClass, longClass, floatClass, doubleClass; //don't include void

   private static String[] strings = {
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")) };
   
   static {
      ClassesUsingRegularObject.add(stringClass == null ? (stringClass = loadClass(decodeString(
            toXorChars(""))))
            : stringClass);
      ClassesUsingRegularObject.add(stringBufferClass == null
            ? (stringBufferClass = loadClass(decodeString(toXorChars(""))))
            : stringBufferClass);
      ClassesUsingRegularObject.add(classClass == null
            ? (classClass = loadClass(decodeString(toXorChars(""))))
            : classClass);
      ClassesUsingRegularObject.add(classLoaderClass == null
            ? (classLoaderClass = loadClass(decodeString(toXorChars(""))))
            : classLoaderClass);
      ClassesUsingRegularObject.add(constructorClass == null
            ? (constructorClass = loadClass(decodeString(toXorChars(""))))
            : constructorClass);
      ClassesUsingRegularObject.add(methodClass == null
            ? (methodClass = loadClass(decodeString(toXorChars(""))))
            : methodClass);
      ClassesUsingRegularObject.add(fieldClass == null
            ? (fieldClass = loadClass(decodeString(toXorChars("")))) 
            : fieldClass);
      ClassesUsingRegularObject.add(localeClass == null
            ? (localeClass = loadClass(decodeString(toXorChars(""))))
            : localeClass);
      ClassesUsingRegularObject.add(currencyClass == null
            ? (currencyClass = loadClass(decodeString(toXorChars("")))) 
            : currencyClass);
      ClassesUsingRegularObject.add(runtimeClass == null
            ? (runtimeClass = loadClass(decodeString(toXorChars(""))))
            : runtimeClass);
      ClassesUsingRegularObject.add(fileHandlerClass == null
            ? (fileHandlerClass = loadClass(decodeString(toXorChars(""))))
            : fileHandlerClass);
      
      PRIMITIVE_WRAPPERS = new HashSet() {
         private static String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")) };

         {
            add(booleanClass == null ? (booleanClass = loadClass(strings[7])) : booleanClass);
            add(characterClass == null ? (characterClass = loadClass(strings[6])) : characterClass);
            add(byteClass == null ? (byteClass = loadClass(strings[2])) : byteClass);
            add(shortClass == null ? (shortClass = loadClass(strings[5])) : shortClass);
            add(integerClass == null ? (integerClass = loadClass(strings[1])) : integerClass);
            add(longClass == null ? (longClass = loadClass(strings[3])) : longClass);
            add(floatClass == null ? (floatClass = loadClass(strings[4])) : floatClass);
            add(doubleClass == null ? (doubleClass = loadClass(strings[0])) : doubleClass);
         }
         
         private static char[] toXorChars(String clearText) {
            char[] xorChars = clearText.toCharArray();
            if (xorChars.length < 2) {
               xorChars[0] = (char) (xorChars[0] ^ 0x3e);
            }
            return xorChars;
         }

         private static String decodeString(char[] xorChars) {
            int prime = 0;

            int size = xorChars.length;
            char temp[] = xorChars;
            for (int i = 0; i < size; i++) {
               temp = xorChars;
               int index = i;
               char xorChar = xorChars[index];
               switch (i % 5) {
               case 0:
                  prime = 3;
                  break;
               case 1:
                  prime = 69;
                  break;
               case 2:
                  prime = 8;
                  break;
               case 3:
                  prime = 124;
                  break;
               default:
                  prime = 62;
                  break;
               }
               temp[index] = (char) (xorChar ^ prime);
            }

            String value = new String(temp);
            return value.intern();
         }

      };      
      
   }

   /**
    * Private constructor so this class gets no one external creating instances
    * of it.
    */
   private MockingbirdProxy() {
   }

   /**
    * Adds an object to a map of blank objects.
    * 
    * @param toAdd - the object to add to the map of blank objects.   
    */
   public static void addBlankObject(Object toAdd) {
      blankObjectMap.put(toAdd, "");
   }
   
   public void clear() {
      clearMap();
   }

   static void clearMap() {
   	currentConstructorMap.clear();
   	blankObjectMap.clear();
   }
   
   private static Constructor getBlankConstructor(Class clazz) throws NoSuchMethodException {
      Constructor constructor = (Constructor) currentConstructorMap.get(clazz);
      if (constructor == null) {
         Constructor objectConstructor = (objectClass == null
               ? (objectClass = loadClass(strings[0]))
               : objectClass).getDeclaredConstructor(EMPTY_CLASS_ARRAY);
         constructor = reflectionFactory.newConstructorForSerialization(clazz, objectConstructor);
         currentConstructorMap.put(clazz, constructor);
      }
      return constructor;
   }
   
   private static Object createBlankObject(Class proxyType, boolean isSubclassObject) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      if (PRIMITIVE_CLASSES.contains(proxyType)) {
         throw new MockingbirdError(new StringBuffer().append(strings[1]).append(proxyType.getName()).toString());       
      }
      if ((dateClass == null ? (dateClass = loadClass(strings[2])) : dateClass).equals(proxyType)
            && VerificationMode.isOn()) {
         return new LanvotroDate();
      }
      Object newObj = getBlankConstructor(proxyType).newInstance();
      //only registered as a blank object when the flag is false
      if (!isSubclassObject) {
         addBlankObject(newObj);
      }
      return newObj;
   }
   
   /**
    * @see java.lang.reflect.Proxy
    * @param classOrInterface Class of an interface to create an object for
    * @param classLoader the class loader that defines the proxy class
    * @return an object which implements the <code>Object.toString</code> and
    *         <code>Object.hashCode</code> methods, as well as all the
    *         methods defined on interface type <code>classOrInterface</code>
    */ 
   private static Object getInterfaceObject(final Class classOrInterface, ClassLoader classLoader) {
      
   	/*
   	 * This is where you spoof the results of calls to a class.
   	 */
   	InvocationHandler handler = new InvocationHandler() {

   	   private static String[] strings = {
   	      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

   	   public Object invoke(Object proxy, Method method, Object[] args)
   			throws Throwable {

   		Class returnType = method.getReturnType();
         String methodSignature = MethodCache.getSignature(method);
   		Value value;
   		try {
   		   value = Caller.checkMockingbird(null, methodSignature, proxy, args, returnType);
   		} catch (Throwable t) {
   		   throw Utils.popStackTrace(t.fillInStackTrace());
   		}
   		if (value != null) {
   			return value.getValue();
   		}
   		
   		value = Interceptor.intercept(method, proxy, args);
   		if (value != null && value != Interceptor.CALL_ORIGINAL)
   		   return value.getValue();

   		if (method.getParameterTypes().length == 0) { //no-argument methods the proxy answers itself
   		   String methodName = method.getName();
   		   if (Caller.isToStringMethod(methodSignature)) {
   			   return Utils.computeToString(strings[0], proxy);
   			} else if (strings[2].equals(methodName)
   					&& (int.class.equals(method.getReturnType()))) {
   			   return new Integer(System.identityHashCode(proxy));
   		   } else if (strings[1].equals(methodName)) {
   			   return classOrInterface;
   			}
   		}
         
         Object defaultValue = DefaultValueMap.getDefaultValue(returnType);
         CallRecord call = new CallRecord(method, proxy, args, value);
         Mockingbird.getInvocationHandler().recordCall(call, true);
         return defaultValue;   
   	}

      private static char[] toXorChars(String clearText) {
   		char[] xorChars = clearText.toCharArray();
   		if (xorChars.length < 2) {
   			xorChars[0] = (char) (xorChars[0] ^ 0x2e);
   		}
   		return xorChars;
   	}

   	private static String decodeString(char[] xorChars) {
   		int prime = 0;

   		int size = xorChars.length;
   		char temp[] = xorChars;
   		for (int i = 0; i < size; i++) {
   			temp = xorChars;
   			int index = i;
   			char xorChar = xorChars[index];
   			switch (i % 5) {
   			case 0:
   				prime = 76;
   				break;
   			case 1:
   				prime = 15;
   				break;
   			case 2:
   				prime = 3;
   				break;
   			case 3:
   				prime = 108;
   				break;
   			default:
   				prime = 46;
   				break;
   			}
   			temp[index] = (char) (xorChar ^ prime);
   		}

   		String value = new String(temp);
   		return value.intern();
   	}
   };
     
    return Proxy.newProxyInstance(classLoader,
          new Class[] { classOrInterface, proxyMarkerClass == null 
              ? (proxyMarkerClass = loadClass(strings[8])) : proxyMarkerClass }, handler);

  }

  /**
   * Creates a regular object for the given class if possible, otherwise a blank object.
   * 
   * @param objClass Class to create an object for
   * @return the new object
   */ 
  public static Object createNewInstance(Class objClass) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
     if (PRIMITIVE_CLASSES.contains(objClass)) {
        throw new MockingbirdError(new StringBuffer().append(strings[1]).append(objClass.getName()).toString());       
     }
     
     /* If we can create a regular object, return it. */
     Object regularObject = createRegularObject(objClass);
     if (regularObject != null) {
        return regularObject;
     } else {
        /* Otherwise, try to create a blank object. */
        return createBlankObject(objClass, false);
     }
  }
  
  /** 
   * Returns a new instance suitable for the mock to use.
   *    
   * @param toSubclass - the class to create a Mockingbird subclass of.  
   * @param isNamedClassObject - when true, an object created here through 
   *        createBlankObject is not registered as a blank object.  
   * 
   */
   public static Object getObject(Class toSubclass, boolean isNamedClassObject) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, IOException, ClassNotFoundException {
      // Special cases

      if (PRIMITIVE_CLASSES.contains(toSubclass)) {
         throw new MockingbirdError(new StringBuffer().append(strings[1]).append(toSubclass.getName()).toString());       
      }
      String errorMessage = isBlankObjectAllowed(toSubclass);
      if (errorMessage != null) {
         throw new MockingbirdError(new StringBuffer().append(strings[5]).
               append(errorMessage).toString());
      }
      
      // Array objects rule
      if (toSubclass.isArray()) {
         return createArrayObject(toSubclass);
      }
      
      Object regularObject = createRegularObject(toSubclass); 
      if (regularObject != null) {
         return regularObject;
      }
      
      Object specialClassObject = getSpecialClassObject(toSubclass);
      if (specialClassObject != null) {
         return specialClassObject;
      }
      
      // Can we subclass it?
      int typeModifiers = toSubclass.getModifiers();
      
      // Where we'll store the result
      Class subclassType = toSubclass;

      boolean isAbstract = Modifier.isAbstract(typeModifiers);
      int timeoutId = TimeoutController.stopTime(strings[4]);
      try {
         if (Proxy.isProxyClass(toSubclass) ||
              (subclassProxyMarkerClass == null ? (subclassProxyMarkerClass = loadClass(strings[7])) : subclassProxyMarkerClass).isAssignableFrom(toSubclass)) {
            subclassType = toSubclass;
         } else {
            if (!isAbstract && (Modifier.isFinal(typeModifiers) ||
                 (lanvotroProxyMarkerClass == null ? (lanvotroProxyMarkerClass = loadClass(strings[6])) : lanvotroProxyMarkerClass).isAssignableFrom(toSubclass))) {
               return createBlankObject(toSubclass, isNamedClassObject);
            } else {
               String cantInheritReason = Utils.canBeInherited(toSubclass);
			      if (cantInheritReason != null) {
			         throw new MockingbirdError(new StringBuffer().append(cantInheritReason).
                      append(strings[3]).append(toSubclass.getName()).toString());
			      }
               if (isAbstract || !isSynthetic(toSubclass)) {
                  subclassType = MockingbirdSubclassCache.generate(toSubclass);
               } else {
                  return createBlankObject(toSubclass, isNamedClassObject);
               }
			  }
         }
         return createBlankObject(subclassType, isNamedClassObject);
      } finally {
         TimeoutController.resumeTime(timeoutId);
      } 
   }
   
   
   /**
    * Create a new object having the given array type.
    *    
    * @param arrayType - the class of the object to create.
    * @return - a new empty array object having the given array type.
    */
   public static Object createArrayObject(Class arrayType) {
      int dimension = 1;
      Class componentType = arrayType.getComponentType();
      while (componentType.isArray()) {
         dimension++;
         componentType = componentType.getComponentType();
      }
      return Array.newInstance(componentType, new int[dimension]);
   }
   
   /**
    * If possible, creates an object that can be used in place of a real instance of this
    * type of object without any Mockingbird recording.
    * 
    * @param clazz - the class of the object to create.
    * @return - the new object, or null if no such object can be created.
    */
   private static Object createRegularObject(Class clazz) {
      if (clazz.isArray()) {
         return Array.newInstance(clazz.getComponentType(), 0);
      }
      if (clazz.isInterface()) {
         try {
            return getInterfaceObject(clazz, clazz.getClassLoader());
         } catch (IllegalArgumentException e) {
            return getInterfaceObject(clazz, ReflectionCacheRegistry.getContextClassLoader());
         }
      }
      Object defaultValue;
      if (ClassesUsingRegularObject.contains(clazz)) {
         defaultValue = DefaultValueMap.getDefaultValue(clazz);
         if (defaultValue != null) {
            return defaultValue;
         }
      }
      else if (strings[14].equals(clazz.getName())) {
         defaultValue = DefaultValueMap.getDefaultValue(clazz);
         if (defaultValue != null) {         
            return defaultValue;
         }
      }
      return null;
   }
   
   
   /**
    * Checks for classes to special case with an object that does not use recording.
    * Only java.io.File and java.io.RandomAccessFile are special cased.   
    *    
    * @param theClass - the class of the object to create.
    * @return the special object, or null if the class is not special or none could be created
    */
   private static Object getSpecialClassObject(Class theClass) {
      Object specialClassObject = null;
      if ((fileClass == null ? (fileClass = loadClass(strings[9])) : fileClass).equals(theClass)) {
         File_Mock result = new File_Mock();
         specialClassObject = result;
      } else if ((randomAccessFileClass == null ? (randomAccessFileClass = loadClass(strings[10])) : randomAccessFileClass).
             equals(theClass)) {
         try {
            File temp = File.createTempFile(strings[12], strings[11]);
            temp.deleteOnExit();
            specialClassObject = new RandomAccessFile_Mock(temp);
         } catch (FileNotFoundException e) {
            // no special object is returned then
         } catch (IOException e) {
            // no special object is returned then
         }
      } 
      
      if (specialClassObject != null) {
         addBlankObject(specialClassObject);
      }

      return specialClassObject;
   }
   
   /**
    * Determines if an object is a subclass proxy created for mocking.
    * 
    * @param toCheck - the object in question.
    * @return - true if the object is a subclass proxy created for mocking, 
    * false if the object is not. 
    */
   public static boolean isLanvotroSubclassProxy(Object toCheck) {
      return ((subclassProxyMarkerClass == null
         ? (subclassProxyMarkerClass = loadClass(strings[7]))
         : subclassProxyMarkerClass).isInstance(toCheck));
   }
   
   /**
    * Returns true if an object is an empty object that has been created but not recorded upon.
    * 
    * @param obj - The object in question.
    * @return - true or false depending on the object.
    */
   public static boolean isBlankObject(Object obj) {
      return blankObjectMap.get(obj) != null;
   }
   
   /**
    * Determines if a blank object can be created for a class.
    * @param subClass - The class to check for the creation of a blank object
    * @return null if we think blank object can be created. Otherwise a String with the reason
    */
   public static String isBlankObjectAllowed(Class subClass) {
      if (subClass.isPrimitive()) {
         return strings[13];
      }
      return null;  
   }
   
   /**
    * Returns true if an object is a blank object, an instance of a Mockingbird proxy type,
    * or an object with recordings.
    * 
    * @param obj - The object in question.
    * @return - true or false depending on the object.
    */
   public static boolean isMockingbirdObject(Object obj) {
      return obj != null && 
         !PRIMITIVE_CLASSES.contains(obj.getClass()) && 
         !PRIMITIVE_WRAPPERS.contains(obj.getClass()) && 
         (isBlankObject(obj) || isMockingbirdType(obj.getClass()) || Mockingbird.objectHasRecording(obj)); 
   }
   
   /**
    * Tests the object to see if it is a Mockingbird interface proxy.
    * 
    * @param object - The object to check.
    * @return {@code true} if the object is a Mockingbird interface proxy.
    */
   public static boolean isMockingbirdProxy(Object object) {
      return object != null && (proxyMarkerClass == null ? (proxyMarkerClass = loadClass(strings[8])) : proxyMarkerClass).isInstance(object);
   }

   /**
    * Tests the class to see if it is a proxy class or a Mockingbird subclass proxy.
    * 
    * @param clazz - The class to check.
    * @return {@code true} if the class is such a proxy.
    */
   public static boolean isMockingbirdType(Class clazz) {
      return clazz != null && (Proxy.isProxyClass(clazz) ||
            (subclassProxyMarkerClass == null ? (subclassProxyMarkerClass = loadClass(strings[7])) : subclassProxyMarkerClass).isAssignableFrom(clazz));
   }
   
   /**
    * Returns {@code true} if the class is an anonymous class and has no declared constructors.
    */
   private static boolean isSynthetic(Class clazz) {
      ClassName name = ClassName.get(clazz);
      return name.isAnonymous() && clazz.getDeclaredConstructors().length == 0;
   }
   
   /**
    * Loads a class by name, reporting a missing class as a NoClassDefFoundError.
    * 
    * @param className - the name of the class to load.
    * @return the Class that was loaded.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException exc2) {
         NoClassDefFoundError newError = new NoClassDefFoundError(); 
         newError.initCause(exc2);
         throw newError;
      }
   }

   private static char[] toXorChars(String clearText) {
      char[] xorChars = clearText.toCharArray();
      if (xorChars.length < 2) {
         xorChars[0] = (char) (xorChars[0] ^ 0x1e);
      }
      return xorChars;
   }

   private static String decodeString(char[] xorChars) {
      int prime = 0;

      int size = xorChars.length;
      char temp[] = xorChars;
      for (int i = 0; i < size; i++) {
         temp = xorChars;
         int index = i;
         char xorChar = xorChars[index];
         switch (i % 5) {
         case 0:
            prime = 83;
            break;
         case 1:
            prime = 41;
            break;
         case 2:
            prime = 20;
            break;
         case 3:
            prime = 3;
            break;
         default:
            prime = 30;
            break;
         }
         temp[index] = (char) (xorChar ^ prime);
      }

      String value = new String(temp);
      return value.intern();
   }

}
