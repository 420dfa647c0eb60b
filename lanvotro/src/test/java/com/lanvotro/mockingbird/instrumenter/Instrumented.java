package com.lanvotro.mockingbird.instrumenter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A small class that the substitutions rewrite. */
public class Instrumented extends File {
    private static final Logger LOG = Logger.getLogger(Instrumented.class.getName());

    public Instrumented() {
        super("instrumented");
    }

    /** A super call that is no constructor call keeps its owner. */
    public String getName() {
        return super.getName().toUpperCase();
    }

    public String work(Writer writer, PrintStream out) throws IOException {
        writer.write("to the writer");
        out.println("to the stream");
        LOG.log(Level.SEVERE, "to the log");
        File file = new File("name.txt");
        return file.getClass().getName() + ":" + file.getName().trim();
    }
}
