package com.lanvotro.common.types;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A method's declaring class, name, parameter types and return type. It is
 * built from a raw bytecode name and descriptor, from a reflected method, or
 * parsed from a "name(params)" string whose parameters are given either as a
 * descriptor ("(ILjava/lang/String;)") or as type names ("(int,java.lang.String)").
 */
public class MethodSignature {

    private final ClassName className;

    private final String name;

    private final ClassName[] paramTypes;

    private final ClassName returnType;

    /**
     * Parses "a.b.C.name(params)" with an optional return type after the ')'.
     */
    public MethodSignature(String signature) {
        int left = signature.indexOf('(');
        int dot = signature.lastIndexOf('.', left);
        this.className = dot < 0 ? null : ClassName.get(signature.substring(0, dot));
        this.name = signature.substring(dot + 1, left);
        this.paramTypes = parseParams(signature.substring(left));
        this.returnType = parseReturn(signature.substring(left));
    }

    /**
     * A method of <code>className</code> given as "name(params)"; a return
     * type after the ')' is ignored in favour of <code>returnType</code>.
     */
    public MethodSignature(ClassName className, String signature, ClassName returnType) {
        int left = signature.indexOf('(');
        this.className = className;
        this.name = (left < 0 ? signature : signature.substring(0, left)).trim();
        this.paramTypes = left < 0 ? new ClassName[0] : parseParams(signature.substring(left));
        this.returnType = returnType;
    }

    private MethodSignature(ClassName className, String name, ClassName[] paramTypes, ClassName returnType) {
        this.className = className;
        this.name = name;
        this.paramTypes = paramTypes;
        this.returnType = returnType;
    }

    /**
     * @param className the declaring class, dotted or internal
     * @param name the method name
     * @param desc the method descriptor, e.g. "(I)V"
     */
    public static MethodSignature fromRawForm(String className, String name, String desc) {
        return new MethodSignature(ClassName.get(className), name, parseParams(desc), parseReturn(desc));
    }

    public static MethodSignature fromMethod(Method method) {
        Class[] types = method.getParameterTypes();
        ClassName[] params = new ClassName[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = ClassName.get(types[i]);
        }
        return new MethodSignature(ClassName.get(method.getDeclaringClass()), method.getName(), params,
            ClassName.get(method.getReturnType()));
    }

    /** The parameters of "(params)rest", as a descriptor or as a comma separated list of names. */
    private static ClassName[] parseParams(String text) {
        int right = text.indexOf(')');
        String params = text.substring(text.indexOf('(') + 1, right < 0 ? text.length() : right).trim();
        List list = new ArrayList();
        if (params.length() == 0) {
            return new ClassName[0];
        }
        if (params.indexOf(',') < 0 && parseDescriptors(params, list)) {
            return (ClassName[]) list.toArray(new ClassName[list.size()]);
        }
        list.clear();
        String[] names = params.split(",");
        for (int i = 0; i < names.length; i++) {
            list.add(ClassName.get(names[i]));
        }
        return (ClassName[]) list.toArray(new ClassName[list.size()]);
    }

    private static ClassName parseReturn(String text) {
        int right = text.indexOf(')');
        String ret = right < 0 ? "" : text.substring(right + 1).trim();
        return ret.length() == 0 ? ClassName.VOID : typeOf(ret);
    }

    /** The type that a name or a descriptor gives; a one-letter primitive code is the primitive. */
    private static ClassName typeOf(String text) {
        return text.length() == 1 && "ZBCSIJFDV".indexOf(text.charAt(0)) >= 0
            ? ClassName.get(ClassName.primitiveName(text.charAt(0))) : ClassName.get(text);
    }

    /** Splits a run of type descriptors; false if the text is not one. */
    private static boolean parseDescriptors(String text, List list) {
        int i = 0;
        while (i < text.length()) {
            int start = i;
            while (i < text.length() && text.charAt(i) == '[') {
                i++;
            }
            if (i == text.length()) {
                return false;
            }
            char c = text.charAt(i);
            if (c == 'L') {
                int end = text.indexOf(';', i);
                if (end < 0) {
                    return false;
                }
                i = end + 1;
            }
            else if ("ZBCSIJFD".indexOf(c) >= 0) {
                i++;
            }
            else {
                return false;
            }
            list.add(typeOf(text.substring(start, i)));
        }
        return true;
    }

    public ClassName getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public ClassName[] getParamTypes() {
        return paramTypes;
    }

    public ClassName getReturnType() {
        return returnType;
    }

    /** The descriptor, "(ILjava/lang/String;)V". */
    public String getBytecodeForm() {
        StringBuffer buffer = new StringBuffer("(");
        for (int i = 0; i < paramTypes.length; i++) {
            buffer.append(paramTypes[i].getDescriptor());
        }
        return buffer.append(')').append(returnType.getDescriptor()).toString();
    }

    /** "name(int,java.lang.String)". */
    public String getShortFormNoNames() {
        StringBuffer buffer = new StringBuffer(name).append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            buffer.append(i == 0 ? "" : ",").append(paramTypes[i].getName());
        }
        return buffer.append(')').toString();
    }

    /** "void a.b.C.name(int,java.lang.String)". */
    public String getLongFormNoNames() {
        return returnType.getName() + " " + (className == null ? "" : className.getName() + ".")
            + getShortFormNoNames();
    }

    public String toString() {
        return getLongFormNoNames();
    }
}
