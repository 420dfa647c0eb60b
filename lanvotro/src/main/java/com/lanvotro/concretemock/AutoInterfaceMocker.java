package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.ConcreteMock;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Generates an automatic mock class for a given real interface.
 */
public class AutoInterfaceMocker extends Mocker {
   /** The Real class. */
   private final ClassNode realClass;
   private final ClassName mockClassName;

   private final ClassFileWriter cfw;

   /**
    * Creates a new mocker that performs an auto mock generation for the given
    * real class.
    * 
    * @param realClass the real class to use as a model
    * @param log the object to direct log messages to
    * @param cfw the writer to send the generated class to
    */
   public AutoInterfaceMocker(ClassNode realClass, Logger log, ClassFileWriter cfw) {
      // realClass.name is read here, so a null realClass fails in this call, before the explicit
      // check.
      super(log, MockBytecodeUtil.dotify(realClass.name));
      if(realClass == null || cfw == null) {
         throw new NullPointerException();
      }

      this.realClass = realClass;
      this.cfw = cfw;
      ClassName cn = ClassName.get(realClass.name);
      // The mock is a new class beside the interface. For example, a.b.Foo becomes
      // a.b.Foo$Agitator_autoMock_class$1, and Foo in the default package becomes
      // Foo$Agitator_autoMock_class$1.
      if(cn.getPackageName().equals("")) {
         this.mockClassName = ClassName.get(cn + "$Agitator_autoMock_class$" + 1);
      }
      else {
         this.mockClassName = ClassName.get(cn.getPackageName() + "." + cn.getNameWithoutPackage() + "$Agitator_autoMock_class$"
            + 1);
      }
   }

   public ClassName getMockClassName() {
      return mockClassName;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void run() {
      ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

      // Unlike the class mocker, this one gives the generated class a new name and implements the
      // interface rather than replacing it.
      String newName = MockBytecodeUtil.slashify(mockClassName);

      List interfaces = new ArrayList(realClass.interfaces);
      // The mock implements the interface itself, its super-interfaces and the marker interface.
      interfaces.add(realClass.name);
      interfaces.add(ConcreteMock.class.getName());
      String[] existingInterfaces = MockBytecodeUtil.slashify(StringUtility.strings(interfaces));

      // The interface's own class file version is kept; the mock is always public and extends
      // Object.
      writer.visit(realClass.version, Opcodes.ACC_PUBLIC, newName, realClass.signature, "java/lang/Object", 
         existingInterfaces);

      List methods = new ArrayList(realClass.methods);

      try {
         // The methods of the super-interfaces, at every level, need bodies too; a method declared
         // more than once gets one body, and one that has a default method gets none.
         List superInterfaces = new ArrayList(realClass.interfaces);
         for(int i = 0; i < superInterfaces.size(); i++) {
            ClassNode superInterface = MockBytecodeUtil.parseClass((String) superInterfaces.get(i));
            methods.addAll(superInterface.methods);
            superInterfaces.addAll(superInterface.interfaces);
         }
         Set signatures = new HashSet();
         for(Iterator iterator = methods.iterator(); iterator.hasNext();) {
            MethodNode method = (MethodNode) iterator.next();

            //skip static, private, or non-abstract methods
            if(Modifier.isPrivate(method.access) || Modifier.isStatic(method.access)
               || !signatures.add(method.name + method.desc) || !Modifier.isAbstract(method.access)) {
               continue;
            }
            MockBytecodeUtil.generateMethodImpl(realClass, method, writer);
         }
         // The class declares no constructor of its own, so one is added after the methods.
         generateDefaultConstructor(writer);
         writer.visitEnd();
         cfw.writeClass(mockClassName.toString(), writer);
         Diagnostics.getKey("mocks.used", getRealName()).set(ConcreteMockInfo.AUTO);
      } catch(Exception e) {
         logError(e, DiagnosticResources.getResource("problem.mock.exception.auto", new Object[] {getRealName(),
            e.getMessage()}));
      }
   }

   private static void generateDefaultConstructor(ClassWriter writer) {
      MethodVisitor cv;
      cv = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, new String[0]);
      cv.visitVarInsn(Opcodes.ALOAD, 0);
      cv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
      cv.visitInsn(Opcodes.RETURN);
      // These maxima are placeholders; COMPUTE_MAXS recomputes them.
      cv.visitMaxs(0, 0);
   }

}
