package com.lanvotro.common.asm;

import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.ClassWriter;

/**
 * The class writer of rewritten classes. It computes stack sizes and frames,
 * and finds common superclasses through the context class loader, where the
 * classes of the code under test are.
 */
public class AgClassWriter extends ClassWriter {

    public AgClassWriter(ClassReader reader) {
        super(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    }

    protected ClassLoader getClassLoader() {
        return ReflectionCacheRegistry.getContextClassLoader();
    }
}
