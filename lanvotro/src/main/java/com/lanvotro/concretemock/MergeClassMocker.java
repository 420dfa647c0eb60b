package com.lanvotro.concretemock;

import com.lanvotro.common.asm.AgClassWriter;
import com.lanvotro.common.asm.JSRInlinerVisitor;
import com.lanvotro.common.asm.SerialIDInstrumenter;
import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.ConcreteMock;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Handles the merging of classes to create mocks.
 */
public class MergeClassMocker extends Mocker {
   /** The final and transient field flags. */
   public static final int ADJUSTABLE = 144;

   /** The mask of field flags that must match between real and mock. */
   private static final int FIELD_MASK = 3951;

   /** The mask of method flags that must match between real and mock. */
   private static final int METHOD_MASK = Opcodes.ACC_STATIC;

   /** The node representing the real class. */
   private final ClassNode realClass;

   /** The node representing the mock class. */
   private final ClassNode mockClass;

   /** The name of the real class. */
   private final String realName;

   /** The name of the mock class. */
   private final String mockName;

   /** The writer to send the result to. */
   private final ClassFileWriter cfw;

   /**
    * Creates a new Mocker that will perform the merge lazily.
    * 
    * @param realClass the real class name
    * @param mockClass the mock class name
    * @param log the logger to log messages to
    * @param cfw the writer to send the result to
    * @throws ClassNotFoundException if the real or mock classes cannot be found
    */
   public MergeClassMocker(String realClass, String mockClass, Logger log, ClassFileWriter cfw) throws ClassNotFoundException {
      // Both classes are parsed up front, so a missing class fails construction rather than the
      // later merge.
      this(MockBytecodeUtil.parseClass(realClass), MockBytecodeUtil.parseClass(mockClass), log, cfw);
   }

   /**
    * Creates a new Mocker that will perform the merge lazily.
    * 
    * @param realClass the real class node
    * @param mockClass the mock class node
    * @param log the logger to log messages to
    * @param cfw the writer to send the result to
    */
   public MergeClassMocker(ClassNode realClass, ClassNode mockClass, Logger log, ClassFileWriter cfw) {
      super(log, MockBytecodeUtil.dotify(realClass.name));
      this.realClass = realClass;
      this.mockClass = mockClass;

      // Both names are kept in dotted form; they are used for resource lookup, for log messages
      // and as the name of the written class.
      realName = MockBytecodeUtil.dotify(realClass.name);
      mockName = MockBytecodeUtil.dotify(mockClass.name);

      this.cfw = cfw;
   }

   /**
    * Performs the merge. If incompatibilities are detected, a log message is
    * generated and the mock is abandoned.
    * 
    * {@inheritDoc}
    */
   @Override
   public void run() {
      String[] roommates = new String[0];

      // Build mapping to obscure inner classes that are accessed
      Map replacements = new HashMap();

      for(int i = 0; i < roommates.length; i++) {
         String roommate = roommates[i];
         if(!roommate.equals(realName) && roommate.indexOf('$') > 0) {
            String newName = roommate + "Mock";
            replacements.put(MockBytecodeUtil.slashify(roommate), MockBytecodeUtil.slashify(newName));
         }
      }

      // The copy is taken before the mock-to-real mapping is added below, so that mapping is never
      // treated as an inner class to rewrite.
      Set inners = new HashSet(replacements.entrySet());
      replaceClass(replacements);

      // Now build mapping to unobscure inner classes that are accessed
      replacements.put(MockBytecodeUtil.slashify(mockName), MockBytecodeUtil.slashify(realName));

      for(Iterator iterator = inners.iterator(); iterator.hasNext();) {
         Map.Entry entry = (Map.Entry) iterator.next();
         String innerMockName = (String) entry.getKey();
         String innerRealName = (String) entry.getValue();
         try {
            InputStream mockClassIn = MockBytecodeUtil.getClassLoader().getResourceAsStream(filename(innerMockName));
            ClassReader mockReader = new ClassReader(mockClassIn);
            ClassWriter writer = new AgClassWriter(mockReader);

            ClassVisitor replacer = new InnerClassVisitor(new JSRInlinerVisitor(writer), replacements);

            mockReader.accept(replacer, ClassReader.SKIP_FRAMES);

            mockClassIn.close();
            cfw.writeClass(innerRealName.replace('/', '.'), writer);
            Diagnostics.getKey("mocks.used", ClassName.get(innerRealName)).set(innerMockName);
         } catch(IOException e) {
            logError(e, DiagnosticResources.getResource("problem.mock.exception", new Object[] {realName, mockName,
               e.getMessage()}));
         }
      }

   }

   /**
    * Turns a class name into the resource name the class loader looks up.
    */
   private String filename(String innerMockName) {
      return ClassName.get(innerMockName).getClassFileName();
   }

   private void replaceClass(Map replacements) {
      try {
         //an adjuster is responsible for adjusting real->mock and mock->real for
         //descriptors
         DescriptorAdjuster adjuster = new DescriptorAdjuster(realClass, mockClass);

         //ensure that the classes are compatible, or throw an exception
         checkCompatibility(realClass, mockClass, adjuster);

         // Class files are opened only after the compatibility check, so an incompatible pair
         // reads and writes nothing.
         final InputStream realClassIn = MockBytecodeUtil.getClassLoader().getResourceAsStream(filename(realName));
         final InputStream mockClassIn = MockBytecodeUtil.getClassLoader().getResourceAsStream(filename(mockName));

         ClassReader realReader = new ClassReader(realClassIn);
         ClassReader mockReader = new ClassReader(mockClassIn);

         ClassWriter writer = new AgClassWriter(realReader);

         // Output from both passes goes through this same visitor chain, so real and mock members
         // land in one class.
         ClassVisitor replacer = new InnerClassVisitor(new JSRInlinerVisitor(writer), replacements);

         // use the higher version of the two
         int version = Math.max(realReader.readInt(4), mockReader.readInt(4));

         // The header is emitted once here, with the merged version and interfaces, before either
         // class body is visited.
         visitHeader(replacer, realClass, mockClass, version);
         RealClassVisitor realClassVisitor = new RealClassVisitor(replacer, realClass, mockClass, adjuster);

         SerialIDInstrumenter serial = new SerialIDInstrumenter();
         serial.setNext(realClassVisitor);
         // The real class is read first because the real method bodies collected here are needed
         // for the mock pass.
         realReader.accept(serial, 0);

         MockClassVisitor mockClassVisitor = new MockClassVisitor(replacer, realClass, realClassVisitor.getRealBodies(),
            adjuster);
         // Mock members follow the real ones, and their descriptors are translated to real names
         // through the adjuster.
         mockReader.accept(mockClassVisitor, 0);

         // visitEnd goes straight to the writer, and only after both passes.
         visitFooter(writer);

         realClassIn.close();
         mockClassIn.close();

         // The merged class is written under the real name, taking the real class's place.
         cfw.writeClass(realName, writer);
         Diagnostics.getKey("mocks.used", getRealName()).set(mockName);
      } catch(IncompatibleMockException e) {
         // An incompatibility is logged with no exception attached; other failures keep their
         // cause.
         logError(null, DiagnosticResources.getResource("problem.mock.incompatible", new Object[] {realName, mockName,
            e.getMessage()}));
      } catch(RuntimeException e) {
         logError(e, DiagnosticResources.getResource("problem.mock.exception", new Object[] {realName, mockName,
            e.getMessage()}));
      } catch(IOException e) {
         logError(e, DiagnosticResources.getResource("problem.mock.exception", new Object[] {realName, mockName,
            e.getMessage()}));
      }
   }

   /**
    * Writes the header information for a new class. This uses the header from
    * the real class, adding interfaces.
    * 
    * @param writer the is the ClassWriter that will store the instrumented
    *        class files
    * @param realClass the real class node
    * @param mockClass the mock class node
    * @param version the class file version to write
    */
   private void visitHeader(ClassVisitor writer, ClassNode realClass, ClassNode mockClass, int version) {
      // A set merges the two interface lists and drops duplicates; the order of interfaces is not
      // kept.
      Set interfaceNames = new HashSet();
      interfaceNames.addAll(realClass.interfaces);
      interfaceNames.addAll(mockClass.interfaces);

      interfaceNames.add(MockBytecodeUtil.slashify(ConcreteMock.class.getName()));

      // Access, name, signature and superclass all come from the real class, so the mock's name
      // never appears in the header.
      writer.visit(version, realClass.access, realClass.name, realClass.signature, realClass.superName,
         StringUtility.strings(interfaceNames));
   }

   /**
    * Closes out any header information we may have written.
    * 
    * @param writer the is the ClassWriter that will store the instrumented
    *        class files
    */
   private void visitFooter(ClassVisitor writer) {
      writer.visitEnd();
   }

   /**
    * Checks to ensure that the real and mock classes are compatible. The
    * classes are incompatible if there are field or methods that are overloaded
    * by name but with different descriptors (including modifiers and return
    * types). This is because mock merging expects an overloaded method only to
    * be defined in one file.
    * 
    * @param realClass the real node of the class
    * @param mockClass the mock node of the class
    * @param adjuster the adjuster to perform the real->mock name replacement
    * @throws IncompatibleMockException if the two classes are not compatible
    */
   private void checkCompatibility(ClassNode realClass, ClassNode mockClass, DescriptorAdjuster adjuster)
      throws IncompatibleMockException {
      // Merging a class with itself is rejected.
      if(realClass.name.equals(mockClass.name)) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.same"));
      }

      // The merged class keeps the real superclass, so the mock must declare the same one.
      if(!realClass.superName.equals(mockClass.superName)) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.superclass"));
      }

      // A real class loaded from a path containing /rt.jar is a platform class and is never
      // merged.
      if(MockBytecodeUtil.findClass(realClass.name).getFile().indexOf("/rt.jar") >= 0) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.system"));
      }

      // Fields are checked before methods, and the first mismatch stops the check.
      checkFieldCompatibility(realClass, mockClass, adjuster);
      checkMethodCompatibility(realClass, mockClass, adjuster);
   }

   /**
    * Checks to ensure that the real and mock classes are compatible. The
    * classes are incompatible if there are methods that are overloaded by name
    * but with different descriptors (including modifiers and return types).
    * This is because mock merging expects an overloaded method only to be
    * defined in one file.
    * 
    * @param realClass the real node of the class
    * @param mockClass the mock node of the class
    * @param adjuster the adjuster to perform the real->mock name replacement
    * @throws IncompatibleMockException if the two classes are not compatible
    */
   private void checkMethodCompatibility(ClassNode realClass, ClassNode mockClass, DescriptorAdjuster adjuster)
      throws IncompatibleMockException {
      for(Iterator realMethodIterator = realClass.methods.iterator(); realMethodIterator.hasNext();) {
         MethodNode realMethod = (MethodNode) realMethodIterator.next();
         // Synthetic real methods are skipped. Each remaining one is compared with every mock
         // method of the same name.
         if((realMethod.access & Opcodes.ACC_SYNTHETIC) == 0) {
            for(Iterator mockMethodIterator = mockClass.methods.iterator(); mockMethodIterator.hasNext();) {
               MethodNode mockMethod = (MethodNode) mockMethodIterator.next();
               //just compare names for now
               if(mockMethod.name.equals(realMethod.name)) {
                  compareMethods(realMethod, mockMethod, adjuster);
               }
            }
         }
      }
   }

   /**
    * Compares two method nodes and validates that they can be overloaded. i.e.,
    * they must match exactly.
    * 
    * @param realMethod the real method node
    * @param mockMethod the mock method node
    * @param adjuster the adjuster to migrate descriptors
    * @throws IncompatibleMockException if they are not compatible
    */
   private void compareMethods(MethodNode realMethod, MethodNode mockMethod, DescriptorAdjuster adjuster)
      throws IncompatibleMockException {
      //adjust the mock method descriptor to the types expected to be
      //in the real class.
      String adjustedDesc = adjuster.adjust(mockMethod.desc);

      Type realReturnType = Type.getReturnType(realMethod.desc);
      Type mockReturnType = Type.getReturnType(adjustedDesc);

      Type[] realParamTypes = Type.getArgumentTypes(realMethod.desc);
      Type[] mockParamTypes = Type.getArgumentTypes(adjustedDesc);

      //if they aren't the same number or the types aren't the same, this is fine
      if(!Arrays.equals(mockParamTypes, realParamTypes)) {
         // A different parameter list is a separate overload, which is allowed; only pairs with
         // the same parameters are checked further.
         return;
      }

      // Only the static flag is compared.
      int realModifiers = realMethod.access & METHOD_MASK;
      int mockModifiers = mockMethod.access & METHOD_MASK;

      // A static mismatch is tolerated when the mock method is abstract.
      if(mockModifiers != realModifiers && (mockMethod.access & Opcodes.ACC_ABSTRACT) == 0) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.method.modifiers",
            new Object[] {realMethod.name}));
      }

      // Return types must match exactly after translation, so a covariant return is rejected.
      if(!realReturnType.equals(mockReturnType)) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.method.return",
            new Object[] {realMethod.name}));
      }
   }

   /**
    * Ensures that the real and mock classes are compatible. The classes are
    * incompatible if any fields are overloaded by name but with different
    * descriptors (including modifiers and types).
    * 
    * @param realClass the real node of the class
    * @param mockClass the mock node of the class
    * @param adjuster the adjuster to perform the real->mock name replacement
    * @throws IncompatibleMockException if the two classes are not compatible
    */
   private void checkFieldCompatibility(ClassNode realClass, ClassNode mockClass, DescriptorAdjuster adjuster)
      throws IncompatibleMockException {
      for(Iterator realFieldIterator = realClass.fields.iterator(); realFieldIterator.hasNext();) {
         FieldNode realField = (FieldNode) realFieldIterator.next();

         // Synthetic real fields are never compared.
         if((realField.access & Opcodes.ACC_SYNTHETIC) == 0) {
            //do not check an inner class this reference
            for(Iterator mockFieldIterator = mockClass.fields.iterator(); mockFieldIterator.hasNext();) {
               FieldNode mockField = (FieldNode) mockFieldIterator.next();
               if(mockField.name.equals(realField.name)) {
                  compareFields(realField, mockField, adjuster);
               }
            }
         }
      }
   }

   /**
    * Compares two fields, throwing an exception if they don't match (name must
    * have been checked by the caller).
    * 
    * @param realField the real field
    * @param mockField the mock field
    * @param adjuster the adjuster to convert real->mock
    * @throws IncompatibleMockException when not compatible
    */
   private void compareFields(FieldNode realField, FieldNode mockField, DescriptorAdjuster adjuster)
      throws IncompatibleMockException {
      //check for identical modifiers
      int mockMods = mockField.access & FIELD_MASK;
      int realMods = realField.access & FIELD_MASK;
      // FIELD_MASK is 3951 = 4095 - 144: the low twelve flag bits minus ADJUSTABLE. So final and
      // transient may differ, while every other of those flags must match.
      if(mockMods != realMods) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.field.modifiers",
            new Object[] {realField.name}));
      }

      //check for same types
      String mockDesc = mockField.desc;
      String realDesc = realField.desc;
      // The mock's type is translated to real names first, so a field of the mock type matches a
      // real field of the real type.
      if(!adjuster.adjust(mockDesc).equals(realDesc)) {
         throw new IncompatibleMockException(DiagnosticResources.getResource("problem.mock.incompatible.field.type",
            new Object[] {realField.name}));
      }
   }

}
