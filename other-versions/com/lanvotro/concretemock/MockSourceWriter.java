package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.io.PrintWriter;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * MockSourceWriter provides a mechanism for writing the text of a ConcreteMock.
 * <p>
 * The ConcreteMockGenerator's writeClass method will populate one of these
 * classes by visiting each of the visitable elements in order.<br>
 * It will write the name of the mocked class to the output, and call
 * <code>beginBody</code>, signaling the end of the header<br>
 * It will call <code>writeField</code> for each field definition in the mocked
 * class, in the order in which they were defined.<br>
 * It will call one of the <code>write</code> methods for each method,
 * including constructors.<br>
 * It will call <code>endClass()</code> to signal that source generation is
 * complete.
 */
public interface MockSourceWriter {
  void beginClass(ClassNode node);

  void writeClassName(ClassName name);

  void writeConstructorHeader(String paramList);

  void setOutput(PrintWriter output);

  void beginBody();

  void endClass();

  void writeField(FieldNode fieldNode);

  void writeMethod(MethodNode methodNode);

  void writeInitOverride(MethodNode methodNode);

  void endConstructor();

  void writeFooter();

  void writeStubMethod(MethodNode methodNode);

  void writeInitStub(MethodNode methodNode);
}
