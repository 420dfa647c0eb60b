package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Rewrites real classes in bytecode using mocks. A class that cannot be found is reported as a
 * diagnostic and a warning rather than thrown.
 */
public class MockReplacer {
    private Logger log;

    public MockReplacer() {
        this(LanvotroLogger.getDiagnosticLogger("concretemock"));
    }

    public MockReplacer(Logger log) {
        this.log = log;
    }

    /**
     * Iterates the map entries and replaces each real class using a particular
     * algorithm. Classes are written to the specified output location.
     * @param replacements Map containing pairs of
     * <code>&lt;real class name:mock class name&gt;</code> entries
     * @param outputFile The output location of the replaced class
     */
    public final void replaceAll(Map replacements, File outputFile) {
        // A missing class in one entry does not stop the remaining entries, since replace catches
        // ClassNotFoundException.
        Iterator iterator = replacements.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String realName = (String) entry.getKey();
            String mockName = (String) entry.getValue();
            replace(realName, mockName, outputFile);
        }
    }

    /**
     * Replaces the real class using a particular algorithm.
     * Interfaces and classes given the mock name <code>(auto)</code> are
     * mocked automatically; otherwise the given mock class is merged into
     * the real class.
     * The class is written to the specified output location.
     * @param realName Name of the real class
     * @param mockName Name of the mock class. If this is
     *  <code>(auto)</code>, the class mocker is used to mock the real class
     * @param outputFile The output location of the replaced class
     */
    public final void replace(String realName, String mockName, File outputFile) {
        ClassNode realClass = null;
        try {
            LanvotroLogger.getUserLogger().info("Mocking " + realName + " with " + mockName);
            realClass = MockBytecodeUtil.parseClass(realName);
            StandardClassFileWriter cfw = new StandardClassFileWriter(outputFile);
            Mocker replacer;
            // Interfaces are always auto-mocked, whatever mockName says.
            if (Modifier.isInterface(realClass.access)) {
                // interface methods have to be abstract which we don't have to merge
                replacer = new AutoInterfaceMocker(realClass, log, cfw);
            }
            else if (mockName.equals("(auto)")) {
                replacer = new AutoClassMocker(realClass, log, cfw);
            }
            else {
                replacer = new MergeClassMocker(realClass,
                                                MockBytecodeUtil.parseClass(mockName),
                                                log, cfw);
            }
            replacer.run();
        }
        catch (ClassNotFoundException x) {
            String msg;
            // A null realClass means the real class itself failed to load, so realName is reported
            // as missing. Otherwise the mock class could not be found.
            if (realClass != null) {
                msg = DiagnosticResources.getResource("problem.mock.class.not.found",
                                                new Object[] {realName, mockName, mockName});
            }
            else {
                msg = DiagnosticResources.getResource("problem.mock.class.not.found",
                                                new Object[] {realName, mockName, realName});
            }
            // The diagnostic is keyed by the real class, the same key Mocker.logError uses.
            Diagnostics.getKey("mocks.unused", ClassName.get(realName)).set(msg);
            log.log(LanvotroLevel.WARNING, msg, x);
        }
    }

    /**
     * Replaces the real class like {@link #replace}, but logs to a temporary
     * logger whose messages are buffered and returned instead.
     * @param realName Name of the real class
     * @param mockName Name of the mock class. If this is
     *  <code>(auto)</code>, the class mocker is used to mock the real class
     * @param outputFile The output location of the replaced class
     * @return the messages that results from mocking
     */
    public List test(String realName, String mockName, File outputFile) {
        // The log field is swapped only for this call and restored in finally, even when replace
        // throws. Other calls on this instance made meanwhile also log to the temporary logger.
        Logger oldLog = log;
        try {
            log = Logger.getAnonymousLogger();

            BufferedHandler handler = BufferedHandler.bufferLog(log);

            replace(realName, mockName, outputFile);

            return handler.getMessages();
        }
        finally {
            log = oldLog;
        }
    }

}
