/*
 * Builds an automatic mock of a concrete class from its parsed ASM tree. run() writes a header
 * that keeps the real class's name, access, signature and superclass and adds ConcreteMock to its
 * interfaces. It then emits a generated body for each method, redeclares the non-private fields
 * and passes the bytes to the ClassFileWriter. On success it records the mock as automatic in
 * diagnostics; any exception is logged rather than rethrown.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.ConcreteMock;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Generates an automatic mock class for a given real class.
 */
public class AutoClassMocker extends Mocker {
   /** The Real class. */
   private ClassNode realClass;

   private final ClassFileWriter cfw;

   /**
    * Creates a new mocker that performs an auto mock generation for the given
    * real class.
    * 
    * @param realClass the real class to use as a model
    * @param log the object to direct log messages to
    * @param cfw the writer to send the generated class to
    */
   public AutoClassMocker(ClassNode realClass, Logger log, ClassFileWriter cfw) {
      // The super call must come first, so a null class is mapped to "" here so that the check
      // below can throw NullPointerException.
      super(log, realClass == null ? "" : MockBytecodeUtil.dotify(realClass.name));
      if(realClass == null || cfw == null) {
         throw new NullPointerException();
      }

      this.realClass = realClass;
      this.cfw = cfw;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void run() {
      // COMPUTE_MAXS and COMPUTE_FRAMES let ASM derive stack sizes and frames for the generated
      // method bodies.
      ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

      String newName = MockBytecodeUtil.slashify(realClass.name);
      String parentClass = MockBytecodeUtil.slashify(realClass.superName);

      List interfaces = new ArrayList(realClass.interfaces);
      // Added in dotted form; the slashify call below converts every entry, including this one, to
      // internal slashed form.
      interfaces.add(ConcreteMock.class.getName());
      String[] existingInterfaces = MockBytecodeUtil.slashify(StringUtility.strings(interfaces));

      String classSignature = realClass.signature;

      // The class file version is fixed at V1_4 and is not copied from the real class.
      writer.visit(Opcodes.V1_4, realClass.access, newName, classSignature, parentClass, existingInterfaces);

      try {
         copyMethods(writer);
         copyFields(writer);
         // visitEnd must follow both copy steps, since no members can be added after it.
         writer.visitEnd();
         // The ClassFileWriter expects a dotted name, so "a/b/C" becomes "a.b.C".
         cfw.writeClass(realClass.name.replace('/', '.'), writer);
         Diagnostics.getKey("mocks.used", getRealName()).set(ConcreteMockInfo.AUTO);
      } catch(Exception e) {
         logError(e, DiagnosticResources.getResource("problem.mock.exception.auto", new Object[] {getRealName(),
            e.getMessage()}));
      }
   }

   private void copyMethods(ClassWriter writer) throws ClassNotFoundException {
      List methods = realClass.methods;
      for(Iterator iterator = methods.iterator(); iterator.hasNext();) {
         MethodNode method = (MethodNode) iterator.next();
         // Any ClassNotFoundException thrown here propagates to run, which logs it.
         MockBytecodeUtil.generateMethodImpl(realClass, method, writer);
      }
   }

   private void copyFields(ClassWriter writer) {
      List fields = realClass.fields;
      for(Iterator iterator = fields.iterator(); iterator.hasNext();) {
         FieldNode field = (FieldNode) iterator.next();

         // Private fields are left out; the null value argument means no constant initializer is
         // copied.
         if(!Modifier.isPrivate(field.access)) {
            writer.visitField(field.access, field.name, field.desc, null, null);
         }
      }
   }
}
