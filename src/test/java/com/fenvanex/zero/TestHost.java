package com.fenvanex.zero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Launcher;

/**
 * The mod started on the stand-in host in a fresh folder, driven by console lines as the launcher
 * reads them. Each test class runs in its own JVM (see pom.xml), because Forge's buses, the client
 * and the mod's managers are process-wide.
 */
public final class TestHost {
    private static final ByteArrayOutputStream BUFFER = new ByteArrayOutputStream();
    private static TestHost instance;

    private final Launcher launcher;
    private final Path runDir;

    private TestHost(Path runDir) {
        this.runDir = runDir;
        this.launcher = new Launcher(runDir);
    }

    /** Starts the host once per JVM; later calls return the same one. */
    public static synchronized TestHost get() {
        if (instance == null) {
            try {
                System.setOut(new PrintStream(BUFFER, true, StandardCharsets.UTF_8));
                instance = new TestHost(Files.createTempDirectory("lozariszero-test"));
                instance.launcher.start();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        return instance;
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        BUFFER.reset();
        for (String line : lines) {
            launcher.line(line);
        }
        return BUFFER.toString(StandardCharsets.UTF_8);
    }

    public Launcher launcher() {
        return launcher;
    }

    public Path runDir() {
        return runDir;
    }

    /** Stops and saves as the launcher does at the end of its input. */
    public void stop() {
        try {
            launcher.stop();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
