package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;

import java.util.Iterator;

/**
 * Performs the necessary fixup of Descriptors after a mock has been generated.
 */
class DescriptorAdjuster {

   /** The real class name. */
   private final String realNameSlashed;

   /** The mock class name. */
   private final String mockNameSlashed;

   /** Whether the real class is an inner class with an outer this. */
   private final boolean toInner;

   /**
    * Creates a new adjuster for the specified real class and mock.
    * 
    * @param realClass the real class node
    * @param mockClass the mock class node
    */
   public DescriptorAdjuster(ClassNode realClass, ClassNode mockClass) {
      // Both names are stored in slash form, whichever form the nodes use.
      realNameSlashed = realClass.name.replace('.', '/');
      mockNameSlashed = mockClass.name.replace('.', '/');

      ClassName cn = ClassName.get(realNameSlashed);

      //look to see if the real is an inner class
      if(cn.isInnerClass()) {
         //is a mock of an inner class, so check to see if the real
         //has an outer this:
         boolean hasInnerThis = false;
         // Only a field named exactly this$0 counts as the outer-instance reference.
         for(Iterator iterator = realClass.fields.iterator(); iterator.hasNext();) {
            FieldNode theField = (FieldNode) iterator.next();
            if(theField.name.equals("this$0")) {
               hasInnerThis = true;
            }
         }

         // toInner is true only for an inner class that also has this$0; a nested class without it
         // stays false.
         toInner = hasInnerThis;
      }
      else {
         //not an inner class, so it, at least, doesn't need the outer
         toInner = false;
      }
   }

   /**
    * Returns whether this adjuster is creating an inner class. If it is an
    * inner class, which requires an enclosing class, then the resulting class
    * will be modified slightly.
    * 
    * @return <code>true</code> if the expected result is an inner class
    */
   public boolean isToInner() {
      return toInner;
   }

   public String getRealNameSlashed() {
      return realNameSlashed;
   }

   public String getMockNameSlashed() {
      return mockNameSlashed;
   }

   /**
    * Determines the outer class type name. This class is depended upon if the
    * mock is an inner class. This is encoded directly in the descriptor of the
    * constructor.
    * 
    * @return the class file-style name of the enclosing class, or
    *         <code>null</code> if there is none
    */
   public String getOuterDescriptor() {
      ClassName realCN = ClassName.get(realNameSlashed);
      ClassName outerCN = realCN.getContainingClass();
      // The returned name is spliced as-is into constructor parameter lists by the adjust
      // overloads.
      return outerCN == null ? null : outerCN.getBytecodeName();
   }

   /**
    * Adjusts the given name or descriptor with the real name where the mock
    * name appears.
    * 
    * @param desc the name or descriptor
    * @return the adjusted name or descriptor
    */
   public String adjust(String desc) {
      // The cases are handled in order: the bare internal name, an object descriptor, an array of
      // the mock type, then a method descriptor. With mock a/FooMock and real a/Foo,
      // "[[La/FooMock;" becomes "[[La/Foo;".
      if(desc.equals(mockNameSlashed)) {
         return realNameSlashed;
      }

      if(desc.equals('L' + mockNameSlashed + ';')) {
         return 'L' + realNameSlashed + ';';
      }

      if(desc.startsWith("[") && desc.endsWith('L' + mockNameSlashed + ';')) {
         // The first 'L' ends the '[' prefix, since array dimensions are the only characters
         // before it.
         return desc.substring(0, desc.indexOf('L')) + 'L' + realNameSlashed + ';';
      }

      // An empty string throws here.
      if(desc.charAt(0) == '(') {
         return replaceMockWithReal(desc);
      }
      
      // Anything else, such as other class names or primitive descriptors, is returned unchanged.
      return desc;
   }
   
   /**
    * Adjusts the given descriptor. For constructors, the operand may need to
    * be fixed for inner classes.
    * 
    * @param name the method name.  Method names are not normally fixed except
    *        when it is for a "<init>"
    * @param desc the descriptor for the method
    * @return the potentially new descriptor
    */
   public String adjust(String name, String desc) {
      // An inner class constructor takes the outer instance as an extra first parameter, so the
      // outer type is inserted right after '(' before the usual adjustment.
      if(toInner && name.equals("<init>")) {
         //insert the descriptor name after the "("
         int paramStart = desc.indexOf('(') + 1;
         return adjust(desc.substring(0, paramStart) + getOuterDescriptor() + desc.substring(paramStart));
      }
      
      return adjust(desc);
   }

   /**
    * Adjusts the given owner and descriptor.
    * 
    * @param owner the owner for a field or method
    * @param name the name of the method
    * @param desc the name or descriptor
    * @return the adjusted name or descriptor
    */
   public String adjust(String owner, String name, String desc) {
      // Only constructor calls on the mock class itself gain the outer parameter; other owners are
      // adjusted normally.
      if(toInner && owner.equals(mockNameSlashed) && name.equals("<init>")) {
         //insert the descriptor name after the "("
         int paramStart = desc.indexOf('(') + 1;
         return adjust(desc.substring(0, paramStart) + getOuterDescriptor() + desc.substring(paramStart));
      }
      
      return adjust(desc);
   }

   /**
    * Adjusts the argument and return types of the given method descriptor.
    * 
    * @param desc the descriptor
    * @return the adjusted descriptor
    */
   private String replaceMockWithReal(String desc) {
      // Each argument and the return type is adjusted separately, so "(La/FooMock;I)La/FooMock;"
      // becomes "(La/Foo;I)La/Foo;".
      Type returnType = Type.getReturnType(desc);
      Type[] argTypes = Type.getArgumentTypes(desc);

      StringBuffer buf = new StringBuffer(256);
      buf.append('(');
      for(int i = 0; i < argTypes.length; i++) {
         Type argType = argTypes[i];
         buf.append(adjust(argType.getDescriptor()));
      }
      buf.append(')');

      buf.append(adjust(returnType.getDescriptor()));
      return buf.toString();
   }
}
