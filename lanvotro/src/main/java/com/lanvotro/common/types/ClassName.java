package com.lanvotro.common.types;

import com.lanvotro.common.util.ReflectionCacheRegistry;

import java.util.Comparator;

/**
 * The name of a class, interface, array or primitive type. Any of the dotted
 * ("a.b.C"), internal ("a/b/C"), descriptor ("La/b/C;", "[I") and source
 * ("int[]") forms is accepted; the name is kept in the dotted source form.
 */
public final class ClassName {

    public static final ClassName VOID = new ClassName("void");

    /** Orders class names by their dotted name. */
    public static final Comparator COMPARE_BY_NAME = new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((ClassName) o1).getName().compareTo(((ClassName) o2).getName());
        }
    };

    private static final String PRIMITIVE_NAMES = "boolean byte char short int long float double void";
    private static final String PRIMITIVE_CODES = "ZBCSIJFDV";

    private final String name;

    private ClassName(String name) {
        this.name = name;
    }

    public static ClassName get(Class type) {
        return get(type.getName());
    }

    public static ClassName get(String name) {
        name = name.trim();
        int dims = 0;
        while (name.startsWith("[")) {
            dims++;
            name = name.substring(1);
        }
        if (dims > 0) {
            if (name.length() == 1) {
                name = primitiveName(name.charAt(0));
            }
            else if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        else if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        StringBuffer buffer = new StringBuffer(name.replace('/', '.'));
        for (int i = 0; i < dims; i++) {
            buffer.append("[]");
        }
        return new ClassName(buffer.toString());
    }

    static String primitiveName(char code) {
        int index = PRIMITIVE_CODES.indexOf(code);
        if (index < 0) {
            throw new IllegalArgumentException("not a primitive type: " + code);
        }
        return PRIMITIVE_NAMES.split(" ")[index];
    }

    /** The dotted name, "java.lang.String", "int" or "java.lang.Object[][]". */
    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public boolean isArray() {
        return name.endsWith("[]");
    }

    private boolean isPrimitive() {
        return indexOfPrimitive() >= 0;
    }

    public ClassName getComponentType() {
        return isArray() ? new ClassName(name.substring(0, name.length() - 2)) : null;
    }

    /**
     * The name as the bytecode uses it: "a/b/C" for a class, the descriptor
     * for a primitive ("I") or an array ("[La/b/C;").
     */
    public String getBytecodeName() {
        if (isArray()) {
            return "[" + getComponentType().getDescriptor();
        }
        if (isPrimitive()) {
            return getDescriptor();
        }
        return name.replace('.', '/');
    }

    /** The type descriptor: "La/b/C;", "I" or "[I". */
    String getDescriptor() {
        if (isArray()) {
            return getBytecodeName();
        }
        if (isPrimitive()) {
            return String.valueOf(PRIMITIVE_CODES.charAt(indexOfPrimitive()));
        }
        return "L" + getBytecodeName() + ";";
    }

    private int indexOfPrimitive() {
        String[] names = PRIMITIVE_NAMES.split(" ");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String getPackageName() {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    public String getNameWithoutPackage() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The class file's resource name, "a/b/C$D.class". */
    public String getClassFileName() {
        return name.replace('.', '/') + ".class";
    }

    /** The source file's name under a source folder: "a/b/C.java", for an inner class its outer class's. */
    public String getSourceFileName() {
        String path = name.replace('.', '/');
        int dollar = path.indexOf('$', path.lastIndexOf('/') + 1);
        return (dollar < 0 ? path : path.substring(0, dollar)) + ".java";
    }

    public boolean isInnerClass() {
        return getNameWithoutPackage().indexOf('$') > 0;
    }

    /** An anonymous class: the part after the last '$' is a number. */
    public boolean isAnonymous() {
        if (!isInnerClass()) {
            return false;
        }
        String inner = name.substring(name.lastIndexOf('$') + 1);
        if (inner.length() == 0) {
            return false;
        }
        for (int i = 0; i < inner.length(); i++) {
            if (!Character.isDigit(inner.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The class that this inner class stands in, or null. */
    public ClassName getContainingClass() {
        return isInnerClass() ? new ClassName(name.substring(0, name.lastIndexOf('$'))) : null;
    }

    public Class toClass() throws ClassNotFoundException {
        if (isPrimitive()) {
            Class[] types = { boolean.class, byte.class, char.class, short.class, int.class, long.class,
                float.class, double.class, void.class };
            return types[indexOfPrimitive()];
        }
        String forName = isArray() ? getBytecodeName().replace('/', '.') : name;
        return Class.forName(forName, false, ReflectionCacheRegistry.getContextClassLoader());
    }

    public boolean equals(Object obj) {
        return obj instanceof ClassName && ((ClassName) obj).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
