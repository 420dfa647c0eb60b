package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.org.objectweb.asm.ClassWriter;

import java.io.File;
import java.io.IOException;

/**
 * Writes each class file under an output folder, in the folders of its package.
 */
public class StandardClassFileWriter implements ClassFileWriter {

    private final File outputDir;

    /**
     * @param outputDir the root folder of the class files
     */
    public StandardClassFileWriter(File outputDir) {
        this.outputDir = outputDir;
    }

    public void writeClass(String qualifiedName, ClassWriter classWriter) throws IOException {
        IOUtility.writeFile(classWriter.toByteArray(), new File(outputDir,
            ClassName.get(qualifiedName).getClassFileName()));
    }
}
