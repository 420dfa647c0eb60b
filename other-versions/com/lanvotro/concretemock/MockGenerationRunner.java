package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.objectweb.asm.tree.ClassNode;

/**
 * MockGenerationRunner loads each given class and runs the matching
 * generator for it: one for interfaces, one for stub classes, and one
 * which merges the class into a target class.  The resulting class files
 * are written below a target directory.
 * <p>
 * Classes which cannot be found are reported as diagnostics and logged.
 */
public class MockGenerationRunner {
  private Logger logger;
  private static String[] decodedStrings = new String[] {
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars(""))
  };
/**
   * MockGenerationRunner constructor.
   */
  public MockGenerationRunner() {
    this(LanvotroLogger.getDiagnosticLogger(decodedStrings[0]));
  }

  /**
   * MockGenerationRunner constructor.
   *
   * @param logger destination for any error messages
   */
  public MockGenerationRunner(Logger logger) {
    this.logger = logger;
  }

  /**
   * Generate all mocks in the class list into the given location
   *
   * @param classMap Map of class names to their target class names
   * @param mockTargetDirectory root location for the output files.
   */
  public final void generateAll(Map classMap, File mockTargetDirectory) {
    for (Iterator entries = classMap.entrySet().iterator(); entries.hasNext();) {
      Map.Entry entry = (Map.Entry) entries.next();
      String className = (String) entry.getKey();
      String targetName = (String) entry.getValue();
      generate(className, targetName, mockTargetDirectory);
    }
  }

  /**
   * Generate the mock for a single class.
   *
   * @param className             Name of the class whose mock will be created
   * @param targetClassName       Name of the target class
   * @param mockTargetDirectory   Location for the output file
   */
  public final void generate(String className, String targetClassName,
                      File mockTargetDirectory) {
    ClassNode classNode = null;

    try {
      LanvotroLogger.getUserLogger().info(decodedStrings[5] + className +
          decodedStrings[2] + targetClassName);
      classNode = ClassNodes.loadClassNode(className);
      ClassFileWriter writer = new ClassFileWriter(mockTargetDirectory);
      ReportingTask generator;

      if (Modifier.isInterface(classNode.access)) {
        generator = new MockSubclassGenerator(classNode, logger, writer);
      } else if (targetClassName.equals(decodedStrings[3])) {
        generator = new StubClassGenerator(classNode, logger, writer);
      } else {
        ClassNode targetNode = ClassNodes.loadClassNode(targetClassName);
        generator = new ClassMerger(classNode, targetNode, logger, writer);
      }

      generator.run();
    } catch (ClassNotFoundException e) {
      String diagnostic;
      if (classNode != null)
        diagnostic = DiagnosticResources.getResource(decodedStrings[4],
                new Object[]{className, targetClassName, targetClassName});
      else
        diagnostic = DiagnosticResources.getResource(decodedStrings[4],
                new Object[]{className, targetClassName, className});
      Diagnostics.getKey(decodedStrings[1],
                          ClassName.get(className)).set(diagnostic);
      logger.log(LanvotroLevel.WARNING, diagnostic, e);
    }
  }

  /**
   * Generates the mock for a single class using a temporary logger, and
   * returns the records logged while doing so.
   *
   * @param className             Name of the class whose mock will be created
   * @param targetName            Name of the target class
   * @param mockTargetDirectory   Location for the output file
   * @return the captured log records
   */
  public List generateAndCollect(String className,
                                 String targetName,
                                 File mockTargetDirectory) {
    Logger realLogger = logger;
    try {
      logger = Logger.getAnonymousLogger();
      CapturingLogHandler handler = CapturingLogHandler.attach(logger);
      generate(className, targetName, mockTargetDirectory);
      return handler.getRecords();
    } finally {
      logger = realLogger;
    }
  }
    private static char[] xorChars(String plain)
    {
        char[] chars = plain.toCharArray();
        if(chars.length < 2)
        {
            chars[0] ^= 1;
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
            case 0: key = 106; break;
            case 1: key = 63; break;
            case 2: key = 73; break;
            case 3: key = 38; break;
            default: key = 1; break;
            }
            encodedChars[ii] ^= key;
        }

        return new String(encodedChars).intern();
    }
}
