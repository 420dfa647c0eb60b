package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.IOUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * ConcreteMockGenerator creates raw source code for a class which serves
 * as a mock for a concrete class.  The source is produced through a
 * <code>MockSourceWriter</code> and written to a stream of the caller's
 * choosing.
 * <p>
 * The generated mock will be in the same package as the mocked class.  Its
 * name will be the mocked class's name with '$' replaced by '_', and with
 * the MOCK_PREFIX prepended before the last element (or as the only element
 * if there is only an unnamed package).
 * <p>
 * Each method has a flag.  Constructors are flagged true by default, other
 * non-abstract, non-synthetic methods false.  Flagged methods are written in
 * full, all others as stubs.
 */
public class ConcreteMockGenerator {

  private final ClassNode classNode;
  private final Map methodFlags = new HashMap();
  private boolean footerEnabled = true;
  private MockSourceWriter sourceWriter = new DefaultMockSourceWriter();
  private ClassName mockName;
  public static final String MOCK_PREFIX;
  public static final String DEFAULT_SUFFIX;
  private static String[] decodedStrings;
  static {
      String[] rawStrings = new String[10];
      MOCK_PREFIX = xorDecode(xorChars(""));
      DEFAULT_SUFFIX = xorDecode(xorChars(""));
      rawStrings[0] = xorDecode(xorChars(""));
      rawStrings[1] = xorDecode(xorChars(""));
      rawStrings[2] = xorDecode(xorChars(""));
      rawStrings[3] = xorDecode(xorChars(""));
      rawStrings[4] = xorDecode(xorChars(""));
      rawStrings[5] = xorDecode(xorChars(""));
      rawStrings[6] = xorDecode(xorChars(""));
      rawStrings[7] = xorDecode(xorChars(""));
      rawStrings[8] = xorDecode(xorChars(""));
      rawStrings[9] = xorDecode(xorChars(""));
      decodedStrings = rawStrings;
  }
  /**
   * ConcreteMockGenerator constructor.
   *
   * @param className the name of the class for which to generate a mock
   */
  public ConcreteMockGenerator(ClassName className)
          throws ClassNotFoundException {
    this(ClassNodes.loadClassNode(className.toString()));
  }

  /**
   * ConcreteMockGenerator constructor.
   *
   * @param classNode the asm ClassNode for the class to be mocked; must not
   * be an interface
   */
  public ConcreteMockGenerator(ClassNode classNode) {
    this.classNode = classNode;
    if (Modifier.isInterface(classNode.access))
      throw new IllegalArgumentException(decodedStrings[9]);
    final Iterator iter = classNode.methods.iterator();
    while (iter.hasNext()) {
      MethodNode methodNode = (MethodNode) iter.next();
      if (methodNode.name.equals(decodedStrings[2])) {
        methodFlags.put(methodNode, Boolean.TRUE);
      } else if ((!Modifier.isAbstract(methodNode.access)) &&
              (methodNode.access & 0x1000) == 0) { // 0x1000: synthetic
        methodFlags.put(methodNode, Boolean.FALSE);
      }
    }
    final ClassName parentClassName = getClassName();
    if (parentClassName.getPackageName().equals("")) {
      mockName = ClassName.get(MOCK_PREFIX +
              classNode.name.replace('$', '_'));
    } else {
      mockName = ClassName.get(parentClassName.getPackageName() +
              "" + MOCK_PREFIX +
              parentClassName.getNameWithoutPackage().replace('$', '_'));
    }
  }

  public void setSourceWriter(MockSourceWriter writer) {
    this.sourceWriter = writer;
  }

  /**
   * Store the flag for the given methodNode.
   *
   * @param methodNode The MethodNode to be associated with the flag
   * @param flag       True if the method should be written in full rather
   *                   than stubbed
   */
  public void putMethodFlag(MethodNode methodNode, boolean flag) {
    methodFlags.put(methodNode, flag);
  }

  public boolean isFooterEnabled() {
    return footerEnabled;
  }

  public void setFooterEnabled(boolean footerEnabled) {
    this.footerEnabled = footerEnabled;
  }

  public ClassName getClassName() {
    return ClassName.get(this.classNode.name);
  }

  public void setMockName(ClassName name) {
    mockName = name;
  }

  /**
   * getMockName returns the name of the class to be generated as a mock
   * of the class associated with this ConcreteMockGenerator.
   *
   * @return ClassName name of the generated mock class
   */
  public ClassName getMockName() {
    return mockName;
  }

  /**
   * getSourceFile returns the File to which this mock's source should
   * be written.
   * <p>
   * The file will correspond to the fully qualified ClassName of the
   * mock class, under the given root directory.
   *
   * @param root the parent directory of the mock class
   */
  public File getSourceFile(File root) throws IOException {
    return new File(root, getMockName().getSourceFileName());
  }

  /**
   * isMethodFlagged returns whether the flag stored for the given method
   * is true.
   *
   * @param methodNode The MethodNode associated with the flag
   * @return boolean true if the associated method will be written in full
   */
  public boolean isMethodFlagged(MethodNode methodNode) {
    return methodFlags.get(methodNode) == Boolean.TRUE;
  }

  /**
   * Returns a copy of the method flags without synthetic methods and
   * without the specially named methods.
   */
  public Map getFlaggedMethods() {
    Map flaggedMethods = new HashMap(methodFlags);
    Iterator methodNodeIter = flaggedMethods.keySet().iterator();
    while (methodNodeIter.hasNext()) {
      MethodNode methodNode = (MethodNode) methodNodeIter.next();
      if (methodNode.name.equals(decodedStrings[2]) ||
              methodNode.name.equals(decodedStrings[3]) ||
              (methodNode.access & 0x1000) != 0) {
        methodNodeIter.remove();
      }
    }
    return flaggedMethods;
  }


  /**
   * writeToDirectory writes raw source code for a mock of the class represented
   * by this ConcreteMockGenerator, placing it in the given output directory,
   * in the appropriate package directories.
   *
   * @param outputDir the directory under which to place the generated mock
   */
  public void writeToDirectory(File outputDir)
          throws IOException, ClassNotFoundException {
    BufferedOutputStream output = null;
    try {
      File outfile = getSourceFile(outputDir);
      outfile.getParentFile().mkdirs(); // ensure parent dir exists
      output = new BufferedOutputStream(new FileOutputStream(outfile));
      writeClass(output);
    } finally {
      IOUtility.close(output, true);
    }

  }

  /**
   * writeClass writes the source of the mock class for the class associated
   * with this ConcreteMockGenerator.
   *
   * @param output the stream to which the raw source should be written
   */
  public void writeClass(OutputStream output) throws ClassNotFoundException {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(output));
    this.sourceWriter.beginClass(classNode);
    sourceWriter.writeClassName(getMockName());
    sourceWriter.setOutput(writer);
    this.sourceWriter.beginBody();
    final Iterator fieldIter = classNode.fields.iterator();
    while (fieldIter.hasNext()) {
      FieldNode fieldNode = (FieldNode) fieldIter.next();
      this.sourceWriter.writeField(fieldNode);
    }
    MethodNode superNoArgConstructor = ClassNodes.findSuperConstructor(classNode);
    if ((Type.getArgumentTypes(superNoArgConstructor.desc).length > 0) &&
            !hasFlaggedConstructor()) {
      this.sourceWriter.writeConstructorHeader(buildParameterList(null,
              superNoArgConstructor));
      this.sourceWriter.endConstructor();
    }
    final Iterator methodIter = classNode.methods.iterator();
    while (methodIter.hasNext()) {
      final MethodNode methodNode = (MethodNode) methodIter.next();
      if (methodNode.name.equals(decodedStrings[2])) {
        MethodNode superMethodNode;
        try {
          ClassNode superClass = ClassNodes.loadClassNode(classNode.superName);
          superMethodNode = ClassNodes.findMethod(superClass, methodNode.name, methodNode.desc);
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
          superMethodNode = superNoArgConstructor;
        }
        this.sourceWriter.writeConstructorHeader(buildParameterList(
                methodNode, superMethodNode));
        if (methodFlags.get(methodNode) == Boolean.TRUE)
          this.sourceWriter.writeInitOverride(methodNode);
        else
          this.sourceWriter.writeInitStub(methodNode);
      } else if (Modifier.isAbstract(methodNode.access)
              || methodFlags.get(methodNode) != Boolean.TRUE) {
        this.sourceWriter.writeStubMethod(methodNode);
      } else {
        this.sourceWriter.writeMethod(methodNode);
      }
    }
    if (this.footerEnabled)
      this.sourceWriter.writeFooter();
    this.sourceWriter.endClass();
  }

  private boolean hasFlaggedConstructor() {
    for (Iterator entryIter = methodFlags.entrySet().iterator(); entryIter.hasNext();) {
      Map.Entry entry = (Map.Entry) entryIter.next();
      MethodNode methodNode = (MethodNode) entry.getKey();
      Boolean flag = (Boolean) entry.getValue();
      if (methodNode.name.equals(decodedStrings[2]) && flag.booleanValue()) return true;
    }
    return false;
  }

  private String buildParameterList(MethodNode mockMethodNode,
                                    MethodNode superMethodNode) {
    final Type[] paramTypes = Type.getArgumentTypes(superMethodNode.desc);
    if (paramTypes.length > 0) {
      StringBuffer paramList = new StringBuffer(decodedStrings[0]);
      if (mockMethodNode != null &&
              mockMethodNode.desc.equals(superMethodNode.desc)) {
        appendParamNames(paramList, paramTypes, mockMethodNode);
      } else {
        appendTypeNames(paramList, paramTypes);
      }

      paramList.append(decodedStrings[1]);
      return paramList.toString();
    } else {
      return null;
    }

  }

  private void appendTypeNames(StringBuffer buffer, Type[] paramTypes) {
    for (int ii = 0; ii < paramTypes.length; ii++) {
      if (ii > 0) buffer.append(decodedStrings[4]);
      switch (paramTypes[ii].getSort()) {
        case Type.VOID:
        case Type.OBJECT:
        case Type.ARRAY:
          buffer.append(decodedStrings[6]);
          break;
        case Type.BOOLEAN:
          buffer.append(decodedStrings[8]);
          break;
        case Type.CHAR:
          buffer.append(decodedStrings[7]);
          break;
        case Type.BYTE:
        case Type.SHORT:
        case Type.INT:
        case Type.FLOAT:
        case Type.LONG:
        case Type.DOUBLE:
          buffer.append("");
          break;
      }
    }
  }

  private void appendParamNames(StringBuffer buffer, Type[] paramTypes,
                                MethodNode mockNode) {
    List localVars = mockNode.localVariables;
    for (int ii = 0; ii < paramTypes.length; ii++) {
      if (ii > 0) buffer.append(decodedStrings[4]);
      if (localVars.size() > paramTypes.length) { //offset for 'this'
        buffer.append(((LocalVariableNode) localVars.get(ii + 1)).name);
      } else {
        buffer.append(decodedStrings[5]).
                append(ii + 1);
      }
    }
  }
    private static char[] xorChars(String plain)
    {
        char[] chars = plain.toCharArray();
        if(chars.length < 2)
        {
            chars[0] ^= 34;
        }
        return chars;
    }

    private static String xorDecode(char[] encodedChars)
    {
        for (int ii = 0, length = encodedChars.length; ii < length; ii++)
        {
            int key;
            switch (ii % 5)
            {
            case 0: key = 91; break;
            case 1: key = 29; break;
            case 2: key = 23; break;
            case 3: key = 36; break;
            default: key = 34; break;
            }
            encodedChars[ii] ^= key;
        }

        return new String(encodedChars).intern();
    }
}
