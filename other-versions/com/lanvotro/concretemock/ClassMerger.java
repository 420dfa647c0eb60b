/*
 * Builds one class out of two. It first checks that a source and a target class have different
 * names, share a superclass and agree on same-named fields and methods. It then streams the source
 * bytes and afterwards the target bytes through chains of visitors into one ClassWriter, which is
 * emitted under the source name. The source pass must run first, because the methods it replaces
 * are handed to the adapter for the target pass. run() then rereads each class in its remapping
 * table, rewrites type names (including target to source) and emits each one under its mapped
 * name; failures are logged, not thrown.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.SerialIDInstrumenter;
import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Creates a mixed-in class that combines the source definition, as
 * found in the supplied origNode argument plus the target definition
 * (also supplied as an argument), and writes it to the output sink
 * under the source class name.
 *
 * The two classes must have different names and the same superclass,
 * and their fields and methods of the same name must be compatible.
 */
public class ClassMerger extends ReportingTask {
    private static final int SEED = 3951;
    private static final int STATIC_ACCESS = 8;
    private final ClassNode sourceNode;
    private final ClassNode targetNode;
    private final String sourceName;
    private final String targetName;
    public static final int ACCESS_FLAGS = 144;
    private final ClassWriterCallback outputSink;
    /**
     * Filled lazily by visitMergedHeader with the class loaded from strings[1], then reused by
     * every later merge since it is static.
     */
    static Class cachedClass;

    // string constants, decoded when the class is initialized
    private static String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    /**
     * Mixes the target class into the original class.
     *
     * @param origNode - the original class
     * @param target - the class merged into the original class
     * @param logger
     * @param outputSink - receives the merged class
     */
    public ClassMerger(ClassNode origNode, ClassNode target, Logger logger,
            ClassWriterCallback outputSink) {
        // The task is reported under the source's dotted name, the same value kept in sourceName.
        super(logger, ClassNodes.toDottedName(origNode.name));
        sourceNode = origNode;
        targetNode = target;
        sourceName = ClassNodes.toDottedName(origNode.name);
        targetName = ClassNodes.toDottedName(target.name);
        this.outputSink = outputSink;
    }

    /**
     * Mixes the target class into the original class.
     *
     * @param sourceName    - the name of the original class
     * @param targetName    - the name of the class merged into the original class
     * @param outputSink    - the output sink callback to write the new .class file
     * @throws ClassNotFoundException
     */
    public ClassMerger(String sourceName, String targetName, Logger logger,
            ClassWriterCallback outputSink) throws ClassNotFoundException {
        // Both nodes are loaded before delegating, so a ClassNotFoundException for either name
        // leaves the constructor.
        this(ClassNodes.loadClassNode(sourceName),
            ClassNodes.loadClassNode(targetName), logger, outputSink);
    }

    /**
     * Merges the classes, then rewrites each remapped class with references
     * to the target class renamed to the source class.
     */
    public void run() {
        // Maps internal class names to the internal names of their replacements, for example
        // "a/B$C" to "a/B$C" plus the suffix in strings[13].
        Map namesToRemap = new HashMap();
        String[] loadedClassNames = new String[] {};
        for (int i = 0; i < loadedClassNames.length; i++) {
            String loadedClassName = loadedClassNames[i];
            // A name is kept only if it is not the source and has a '$' after its first character:
            // "a.B$C" (index 3) is kept, while "$X" (index 0) and "a.B" (-1) are skipped.
            if (loadedClassName.equals(sourceName) || loadedClassName.indexOf('$') <= 0) continue;

            String stubClassName = loadedClassName + strings[13];
            namesToRemap.put(
                    ClassNodes.toInternalName(loadedClassName),
                    ClassNodes.toInternalName(stubClassName));
        }

        // save the mapped entries before the target->source mapping is added
        Set mappedEntries = new HashSet(namesToRemap.entrySet());

        // The merge pass gets the map before the target-to-source entry is added, so that entry
        // only affects the rewrite loop below.
        mergeClasses(namesToRemap);

        // map references to the target class onto the source class
        namesToRemap.put(ClassNodes.toInternalName(targetName), ClassNodes.toInternalName(sourceName));

        // Only the saved entries are iterated, so the target class itself is never rewritten here,
        // yet each rewrite sees the full map including target to source.
        for (Iterator namesToRemapIter = mappedEntries.iterator(); namesToRemapIter.hasNext();) {
            Map.Entry origStubMap = (Map.Entry) namesToRemapIter.next();
            String oldClassName = (String) origStubMap.getKey();
            String mappedClassName = (String) origStubMap.getValue();
            try {
                // The class bytes are found through the context class loader by the class file
                // name derived from the internal name.
                InputStream origClassStream = ClassNodes.contextClassLoader().getResourceAsStream(
                        toClassFileName(oldClassName));

                ClassReader classReader = new ClassReader(origClassStream);
                ClassWriter writer = new ClassWriter(true, true);

                classReader.accept(new NameRemappingClassAdapter(writer, namesToRemap),
                        AsmUtil.getDefaultAttributes(), false);
                origClassStream.close();

                // The sink gets the dotted form, e.g. "a/B$C" becomes "a.B$C".
                outputSink.write(mappedClassName.replace('/', '.'), writer);
                // Records the original internal name against the mapped class under the diagnostic
                // key strings[6].
                Diagnostics.getKey(strings[6], ClassName.get(mappedClassName)).set(oldClassName);
            } catch (IOException e) {
                // An IOException for one entry is logged with the source and target names, and the
                // loop goes on with the next entry.
                final String resource = strings[8];
                logError(e, DiagnosticResources.getResource(resource,
                        new Object[] {sourceName, targetName, e.getMessage()}));
            }
        }
    }

    private String toClassFileName(String className) {
        return ClassName.get(className).getClassFileName();
    }

    /**
     * Checks that the two classes are compatible and writes their merge
     * under the source class name.
     *
     * @param remappedClasses
     */
    private void mergeClasses(Map remappedClasses) {
        try {
            ClassRemapper remapper = new ClassRemapper(sourceNode, targetNode);
            // Compatibility is checked before any stream is opened, so a MockException leaves
            // nothing open.
            checkClassCompatibility(sourceNode, targetNode, remapper);
            InputStream sourceStream = ClassNodes.contextClassLoader().getResourceAsStream(toClassFileName(sourceName));
            InputStream targetStream = ClassNodes.contextClassLoader().getResourceAsStream(toClassFileName(targetName));

            ClassReader origReader = new ClassReader(sourceStream);
            ClassReader targetReader = new ClassReader(targetStream);
            ClassWriter classWriter = new ClassWriter(true, true);
            ClassVisitor visitor = new NameRemappingClassAdapter(classWriter, remappedClasses);
            // Offset 4 of a class file holds the two-byte minor and major versions, read here as
            // one int; with both minors 0, majors 49 and 50 give 50, so the merged class uses the
            // newer format.
            int version = Math.max(origReader.readInt(4), targetReader.readInt(4));

            // The merged header is sent straight to the remapping visitor before either reader
            // feeds members into it.
            visitMergedHeader(visitor, sourceNode, targetNode, version);

            MethodReplacingVisitor methodReplacingVisitor =
                    new MethodReplacingVisitor(visitor, sourceNode, targetNode, remapper);

            // Source pass chain: SerialIDInstrumenter forwards to methodReplacingVisitor, which
            // forwards to the remapping visitor and the shared writer.
            SerialIDInstrumenter serialIDInstrumenter = new SerialIDInstrumenter();
            serialIDInstrumenter.setNext(methodReplacingVisitor);
            origReader.accept(serialIDInstrumenter, AsmUtil.getDefaultAttributes(), false);

            // getReplacedMethods is read only after the source reader has finished, which is why
            // the target pass must come second.
            MockingClassAdapter mockingClassAdapter = new MockingClassAdapter(visitor, sourceNode,
                    methodReplacingVisitor.getReplacedMethods(), remapper);

            targetReader.accept(mockingClassAdapter, AsmUtil.getDefaultAttributes(), false);

            // The writer's visitEnd is called once, after both passes have added their members.
            endVisit(classWriter);
            sourceStream.close();
            targetStream.close();

            outputSink.write(sourceName, classWriter);
            // Records the target name against this task's class name under the same diagnostic key
            // used for rewritten classes.
            Diagnostics.getKey(strings[6], getClassName()).set(targetName);
        } catch (MockException e) {
            // A compatibility failure is logged with its message alone and no cause, while runtime
            // and I/O failures below pass the exception as well.
            final String resource = strings[7];
            logError(null, DiagnosticResources.getResource(resource,
                    new Object[] {sourceName, targetName, e.getMessage()}));

        } catch (RuntimeException e) {
            final String resource = strings[8];
            logError(e, DiagnosticResources.getResource(resource,
                    new Object[] {sourceName, targetName, e.getMessage()}));

        } catch (IOException e) {
            final String resource = strings[8];
            logError(e, DiagnosticResources.getResource(resource,
                    new Object[] {sourceName, targetName, e.getMessage()}));
        }
    }

    private void visitMergedHeader(ClassVisitor visitor, ClassNode origNode, ClassNode target, int version) {
        // The HashSet makes the union free of duplicates, so an interface named by both classes
        // appears once; the resulting order is unspecified.
        Set interfaces = new HashSet();
        interfaces.addAll(origNode.interfaces);
        interfaces.addAll(target.interfaces);
        interfaces.add(ClassNodes.toInternalName((cachedClass == null ? (cachedClass = classForName(strings[1])) : cachedClass).getName()));
        // Access flags, name and superclass all come from the source, so the merged class stands
        // in place of the source.
        visitor.visit(version, origNode.access, origNode.name, origNode.superName,
                StringUtility.strings(interfaces), strings[0]);
    }

    private void endVisit(ClassVisitor visitor) {
        visitor.visitEnd();
    }

    private void checkClassCompatibility(ClassNode origNode, ClassNode target, ClassRemapper remapper)
            throws MockException {
        if (origNode.name.equals(target.name)) {
            throw new MockException(DiagnosticResources.getResource(strings[5]));
        }

        if (!origNode.superName.equals(target.superName)) {
            throw new MockException(DiagnosticResources.getResource(strings[4]));
        }

        // The source is rejected if the file part of its resource location contains strings[2].
        if (ClassNodes.findClassResource(origNode.name).getFile().indexOf(strings[2]) >= 0) {
            throw new MockException(DiagnosticResources.getResource(strings[3]));
        }

        // Fields are checked before methods, so a field mismatch is the one reported when both
        // exist.
        checkFieldSets(origNode, target, remapper);
        checkMethodSets(origNode, target, remapper);
    }

    private void checkMethodSets(ClassNode origNode, ClassNode target, ClassRemapper remapper) throws MockException {
        for (Iterator origMethodIter = origNode.methods.iterator(); origMethodIter.hasNext();) {
            MethodNode origMethod = (MethodNode) origMethodIter.next();

            // skip synthetic methods
            if ((origMethod.access & 0x1000) != 0) continue;
            
            // Every target method with the same name is compared, so overloads are tried pairwise,
            // and checkMethodPair only acts when their argument lists match.
            for (Iterator targetMethodIter = target.methods.iterator(); targetMethodIter.hasNext();) {
                MethodNode targetMethod = (MethodNode) targetMethodIter.next();
                if (targetMethod.name.equals(origMethod.name)) {
                    checkMethodPair(origMethod, targetMethod, remapper);
                }
            }
        }
    }

    private void checkMethodPair(MethodNode origMethod, MethodNode targetMethod, ClassRemapper remapper)
            throws MockException {
        // Only the target descriptor is passed through the remapper; the source descriptor is
        // compared as it is.
        String targetDesc = remapper.remapType(targetMethod.desc);

        Type origRetType = Type.getReturnType(origMethod.desc);
        Type targetRetType = Type.getReturnType(targetDesc);

        Type[] origArgs = Type.getArgumentTypes(origMethod.desc);
        Type[] targetArgs = Type.getArgumentTypes(targetDesc);

        // if the args are the same, then flag whether the access modifiers are reconcileable
        if (Arrays.equals(targetArgs, origArgs)) {
            // Holds the source method's static bit, which the target's bit is compared against.
            int targetStatic = origMethod.access & STATIC_ACCESS;
            // 0x400: abstract
            if ((targetMethod.access & STATIC_ACCESS) != targetStatic && (targetMethod.access & 0x400) == 0) {
                throw new MockException(DiagnosticResources.getResource(
                        strings[11],
                        new Object[]{origMethod.name}));
            }

            // Same argument types but different return types, e.g. foo(I)V against foo(I)I, is
            // rejected.
            if (!origRetType.equals(targetRetType)) {
                throw new MockException(DiagnosticResources.getResource(
                        strings[12],
                        new Object[]{origMethod.name}));
            }
        }
    }

    private void checkFieldSets(ClassNode origNode, ClassNode target, ClassRemapper remapper)
            throws MockException {
        for (Iterator origFieldIter = origNode.fields.iterator(); origFieldIter.hasNext();) {
            FieldNode origField = (FieldNode) origFieldIter.next();

            // skip synthetic fields
            if ((origField.access & 0x1000) != 0) continue;

            for (Iterator f = target.fields.iterator(); f.hasNext();) {
                FieldNode targetField = (FieldNode) f.next();
                if (targetField.name.equals(origField.name)) {
                    checkFieldPair(origField, targetField, remapper);
                }
            }
        }
    }

    private void checkFieldPair(FieldNode origField, FieldNode newField, ClassRemapper remapper)
            throws MockException {
        // origAccess is taken from newField (the target) and targAccess from origField; both use
        // the same mask and only equality matters, so the swap does not change the result.
        int origAccess = newField.access & 0xf6f;
        int targAccess = origField.access & 0xf6f;
        if (origAccess != targAccess) {
            throw new MockException(DiagnosticResources.getResource(
                    strings[9],
                    new Object[]{origField.name}));
        }

        String targetFieldDesc = newField.desc;
        String sourceFieldDesc = origField.desc;

        // The target descriptor is remapped before comparing, so it must match the source
        // descriptor after renaming.
        if (!remapper.remapType(targetFieldDesc).equals(sourceFieldDesc)) {
            throw new MockException(DiagnosticResources.getResource(
                    strings[10],
                    new Object[]{origField.name}));
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The lookup failure becomes an unchecked NoClassDefFoundError that keeps the original
            // exception as its cause, so callers such as the lazy cache need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets its only char XORed with 0x40 before decode runs.
        if (chars.length < 2) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Each char is XORed with a key picked from a five-entry cycle by index % 5, e.g.
            // index 7 gives 7 % 5 = 2 and the third key.
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
