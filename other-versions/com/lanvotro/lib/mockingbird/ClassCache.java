/*
 * Maps JVM internal type names to loaded Class objects and back, with a separate cache per class
 * loader. getClassFromInternalName checks the primitive table first, then the map for the chosen
 * loader, and only on a miss loads the class with Class.forName and records it in both directions.
 * getInternalName builds the descriptor for a Class, recursing into array component types, and
 * fills the same two maps. Both lookups call init first, so the primitive entries come back after
 * clear has emptied everything.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.ReflectionCacheRegistry;

import java.util.HashMap;
import java.util.Map;

public abstract class ClassCache {

  private static final Map classToInternalNameMap;

  /**
   * Keyed by class loader, which can be null for classes whose getClassLoader returns null; each
   * value is a map from internal name to Class for that loader.
   */
  private static final Map internalNameToClassMap;

  private static final Map primitiveInternalNameToClassMap;

  private static final Object[][] primitiveTypes;

  private ClassCache() {
  }

  /**
   * Each inner per-loader map is cleared before the outer map is dropped; the primitive entries
   * return on the next init call.
   */
  public static void clear() {
    Map[] classMaps = (Map[]) internalNameToClassMap.values().toArray(
        new Map[internalNameToClassMap.values().size()]);
    for (int i = 0; i < classMaps.length; i++) {
      classMaps[i].clear();
    }
    internalNameToClassMap.clear();
    primitiveInternalNameToClassMap.clear();
    classToInternalNameMap.clear();
  }

  public static Class getClassFromInternalName(String internalName) {
    return getClassFromInternalName(internalName, null, true);
  }


  /**
   * A null preferredClassLoader means the context loader from ReflectionCacheRegistry. Caller
   * passes false for owner class names and true for return types, since only a return type can be
   * primitive.
   */
  public static Class getClassFromInternalName(String internalName,
                                               ClassLoader preferredClassLoader, boolean searchPrimitives) {
    init();
    Class result = null;

    if (searchPrimitives) {
      result = (Class) primitiveInternalNameToClassMap.get(internalName);
      if (result != null) {
        return result;
      }
    }
    ClassLoader cl = preferredClassLoader == null ?
        ReflectionCacheRegistry.getContextClassLoader() : preferredClassLoader;
    // A per-loader map is needed because the same name can resolve to different classes under
    // different loaders.
    Map classes = (Map) internalNameToClassMap.get(cl);
    if (classes == null) {
      classes = new HashMap();
      internalNameToClassMap.put(cl, classes);
    }

    String target = internalName;
    if (!internalName.endsWith("")) {
      // For an array name whose element part is not a primitive key, the element is wrapped as a
      // descriptor, e.g. "[java/lang/String" becomes "[Ljava/lang/String;".
      int i = internalName.lastIndexOf('[');
      String typeName = internalName.substring(i + 1);
      if (!primitiveInternalNameToClassMap.containsKey(typeName)) {
        target = internalName.substring(0, i + 1) + 'L' + typeName + ';';
      }
    }
    result = (Class) classes.get(target);
    if (result == null) {
      // E.g. "Ljava/lang/String;" becomes "java.lang.String", while "[Ljava/lang/String;" keeps
      // its brackets as "[Ljava.lang.String;", the form Class.forName accepts for arrays.
      String name = target.replace('/', '.');
      if ((name.charAt(0) == 'L') && (name.charAt(name.length() - 1) == ';')) {
        name = name.substring(1, name.length() - 1);
      }
      try {
        // load without initializing the class
        result = Class.forName(name, false, cl);
        classes.put(target, result);
        classToInternalNameMap.put(result, target);
      } catch (ClassNotFoundException e) {
        // Nothing is cached on failure, so a later call tries to load again; the loader's
        // description is appended only when it is non-null.
        throw new MockingbirdError(e + (cl == null ? "" : loaderPrefix + cl.toString()), e);
      }
    }
    return result;
  }


  /**
   * E.g. String[] recurses once and appends "[Ljava/lang/String;"; the result is cached under the
   * class's own loader.
   */
  public static void getInternalName(Class theClass, StringBuffer sb) {
    init();
    String internalName = (String) classToInternalNameMap.get(theClass);
    if (internalName == null) {
      if (theClass.isArray()) {
        StringBuffer arrayNameBuf = new StringBuffer();
        arrayNameBuf.append('[');
        Class componentType = theClass.getComponentType();
        getInternalName(componentType, arrayNameBuf);
        internalName = arrayNameBuf.toString();
      } else {
        StringBuffer classNameBuf = new StringBuffer();
        classNameBuf.append('L');
        classNameBuf.append(theClass.getName().replace('.', '/'));
        classNameBuf.append(';');
        internalName = classNameBuf.toString();
      }
      classToInternalNameMap.put(theClass, internalName);
      ClassLoader cl = theClass.getClassLoader();
      Map classes = (Map) internalNameToClassMap.get(cl);
      if (classes == null) {
        classes = new HashMap();
        internalNameToClassMap.put(cl, classes);
      }
      classes.put(internalName, theClass);
    }
    sb.append(internalName);
  }


  private static void init() {
    // Refills whenever either map is empty; re-putting the same pairs is harmless.
    if (classToInternalNameMap.size() == 0 || primitiveInternalNameToClassMap.size() == 0) {
      for (int i = 0; i < primitiveTypes.length; i++) {
        primitiveInternalNameToClassMap.put(primitiveTypes[i][0], primitiveTypes[i][1]);
        classToInternalNameMap.put(primitiveTypes[i][1], primitiveTypes[i][0]);
      }
    }
  }

  private static Class classCacheClass;

  private static String loaderPrefix = decodeString(xorChars(""));

  static {
    classToInternalNameMap = new ClassCacheMap((classCacheClass == null
        ? (classCacheClass = loadClass(decodeString(xorChars("")))) : classCacheClass).getName()
        + decodeString(xorChars("")));
    internalNameToClassMap = new ClassCacheMap((classCacheClass == null
        ? (classCacheClass = loadClass(decodeString(xorChars("")))) : classCacheClass).getName()
        + decodeString(xorChars("")));
    primitiveInternalNameToClassMap = new ClassCacheMap((classCacheClass == null
        ? (classCacheClass = loadClass(decodeString(xorChars("")))) : classCacheClass).getName()
        + decodeString(xorChars("")));

    // One pair for void and each of the eight primitive types; init copies each pair into both
    // maps.
    primitiveTypes = new Object[][]{{"", void.class}, {"", boolean.class},
        {"", byte.class}, {"", char.class}, {"", short.class}, {"", int.class},
        {"", long.class}, {"", float.class}, {"", double.class}};
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError with the cause kept, so it can be called
   * inside field initializers without a checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }

  private static char[] xorChars(String s) {
    char[] cc = s.toCharArray();
    if (cc.length < 2) {
      cc[0] = (char) (cc[0] ^ 'I');
    }
    return cc;
  }

  /**
   * XORs each character with one of five constants chosen by its position modulo 5, then interns
   * the result.
   */
  private static String decodeString(char[] cc) {
    for (int i = 0, n = cc.length; i < n; i++) {
      char c = cc[i];
      switch (i % 5) {
        case 0:
          c = (char) (c ^ 'v');
          break;
        case 1:
          c = (char) (c ^ 'a');
          break;
        case 2:
          c = (char) (c ^ 'W');
          break;
        case 3:
          c = (char) (c ^ 'b');
          break;
        default:
          c = (char) (c ^ 'I');
      }
      cc[i] = c;
    }
    return new String(cc).intern();
  }

}
