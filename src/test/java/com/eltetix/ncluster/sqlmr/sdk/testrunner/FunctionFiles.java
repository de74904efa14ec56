package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test support: builds function files from the sources in src/test/resources/functions, which are
 * kept off the test class path, and runs Main on them as a user would.
 */
final class FunctionFiles {

    /** Compiles functions/NAME.java for each name into dir, against the SDK on the class path. */
    static File compile(File dir, String... names) throws IOException {
        // Compiled against the test class path so the function sources see the SDK classes.
        List<String> args = new ArrayList<>(List.of("-d", dir.getPath(), "-cp", System.getProperty("java.class.path")));
        for (String name : names) {
            // The path is relative, so tests must run with the project root as the working
            // directory.
            args.add(new File("src/test/resources/functions/" + name + ".java").getPath());
        }
        // Null streams send compiler messages to the standard streams. A nonzero result means the
        // sources did not compile.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("function sources do not compile");
        }
        return dir;
    }

    /** Packs every file under dir into a jar or zip archive. */
    static File pack(File archive, File dir) throws IOException {
        Path root = dir.toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
             Stream<Path> files = Files.walk(root)) {
            // Stream is not Iterable, so its iterator is adapted through a method reference. Only
            // regular files get entries; directories get none.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to dir and always use '/', whatever the platform
                // separator.
                out.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }
        return archive;
    }

    static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs Main on a configuration and a function file; returns what it prints on stdout and stderr. */
    static String runMain(File config, File functionFile) {
        // The original streams are put back in finally even if Main throws. Stdout and stderr
        // share one buffer, so their order is kept.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.main(new String[] { config.getPath(), functionFile.getPath() });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    private FunctionFiles() {
    }
}
