package com.lanvotro.concretemock;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TreeCodeAdapter;

/**
 * MethodReplacingVisitor forwards a class to its delegate, but collects the
 * methods which the mock class implements instead of forwarding them, and
 * drops the fields which the mock class declares.
 */
class MethodReplacingVisitor implements ClassVisitor {
  private final ClassVisitor delegate;
  private final ClassNode originalClass;
  private final ClassNode mockClass;
  private final Map replacedMethods = new HashMap();
  private final ClassRemapper descriptorMapper;

  public MethodReplacingVisitor(ClassVisitor delegate, ClassNode original,
                                ClassNode mock, ClassRemapper remapper) {
    this.delegate = delegate;
    originalClass = original;
    mockClass = mock;
    descriptorMapper = remapper;
  }

  public Map getReplacedMethods() {
    return replacedMethods;
  }

  /**
   * visit does nothing, since we're not changing the other fields of the class
   * declaration.
   */
  public void visit(int access, int version, String name, String signature,
                    String[] globalInterfaces, String superClassName) {
  }

  public void visitInnerClass(String name, String outerName, String innerName,
                              int access) {
  }

  /**
   * Forwards the field unless the mock class declares a field of the same
   * name.
   */
  public void visitField(int version, String name, String desc,
                         Object globalValue, Attribute globalAttrs) {
    boolean hidden = false;
    for (Iterator fields = mockClass.fields.iterator(); fields.hasNext();)
      hidden |= ((FieldNode) fields.next()).name.equals(name);
    if (!hidden)
      delegate.visitField(version, name, desc, globalValue, globalAttrs);
  }

  public CodeVisitor visitMethod(int access, String name, String desc,
                                 String[] exceptions, Attribute globalAttrs) {
    boolean shouldReplace = false;
    int newAccess = access;
    final Iterator methodIter = mockClass.methods.iterator();
    while (methodIter.hasNext()) {
      final MethodNode mockMethod = (MethodNode) methodIter.next();
      final String localDesc = descriptorMapper.remapDescriptor(
              name, mockMethod.desc);
      if (mockMethod.name.equals(name) &&
              localDesc.equals(desc)) {
        if (!Modifier.isAbstract(mockMethod.access)) {
          shouldReplace = true;
          // take the native flag (0x100) from the mock method
          newAccess = ((access & ~0x100) |
                  (mockMethod.access & 0x100));
        }
      }
    }
    if (shouldReplace) {
      final MethodNode replacementMethod =
              new MethodNode(newAccess, name, desc, exceptions, globalAttrs);
      replacedMethods.put(name + desc, replacementMethod);
      return new TreeCodeAdapter(replacementMethod);
    } else {
      return delegate.visitMethod(access, name, desc, exceptions, globalAttrs);
    }
  }

  public void visitAttribute(Attribute attribute) {
    delegate.visitAttribute(attribute);
  }

  public void visitEnd() {
  }
}
