/*
 * Rewrites class references as an ASM class visit passes through: class, super and interface
 * names, inner-class entries, and field and method descriptors. Every name goes through mapName.
 * Method bodies are wrapped in a NameRemappingCodeAdapter that calls back into the same mapName,
 * so declarations and instructions share one mapping.
 */
package com.lanvotro.concretemock;

import java.util.Map;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;

/**
 * Remaps internal type names and descriptors based on a provided mapping of names to names. Any type
 * names which aren't in the mapping will be left unchanged.
 */
public class NameRemappingClassAdapter extends ClassAdapter {
  private final Map mapping;

  public NameRemappingClassAdapter(ClassVisitor cv, Map mapping) {
    super(cv);
    this.mapping = mapping;
  }

  public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
    super.visit(version, access, mapName(name), mapName(superName), mapNames(interfaces), sourceFile);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    super.visitInnerClass(mapName(name), mapName(outerName), innerName, access);
  }

  public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
    super.visitField(access, name, mapName(desc), value, attrs);
  }

  public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute attrs) {
    // Only the descriptor is remapped. The method name and exception names pass through unchanged.
    return new NameRemappingCodeAdapter(this, super.visitMethod(access, name, mapName(desc), exceptions, attrs));
  }

  String mapName(String name) {
    if (name == null) {
      return null;
    } else if (name.startsWith("(")) {
      Type[] params = Type.getArgumentTypes(name);
      Type newReturnType = Type.getReturnType(name);
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      for (int i = 0; i < params.length; i++) {
        sb.append(mapType(params[i]));
      }
      sb.append(')');
      sb.append(mapType(newReturnType));
      return sb.toString();
    } else if (name.endsWith(";")) {
      Type t = Type.getType(name);
      return mapType(t);
    }
    if (mapping.containsKey(name)) {
      return (String) mapping.get(name);
    }
    return name;
  }

  /**
   * Only object sorts are remapped, through their internal name. Any other sort returns its own
   * descriptor.
   */
  String mapType(Type type) {
    if (type.getSort() == Type.OBJECT) {
      return 'L' + mapName(type.getInternalName()) + ';';
    }
    return type.getDescriptor();
  }


  /**
   * A null array, such as a class with no interface list, passes through as null. Otherwise a new
   * array is filled, and the input is left as it was.
   */
  String[] mapNames(String[] names) {
    if (names == null) {
      return null;
    }
    String[] result = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      result[i] = mapName(names[i]);
    }
    return result;
  }
}
