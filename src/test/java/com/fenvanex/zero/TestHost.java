package com.fenvanex.zero;

import com.fenvanex.zero.arena.ArenaManager;
import com.fenvanex.zero.arena.ArenaSavedData;
import com.fenvanex.zero.map.task.MapTaskManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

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
                Files.createDirectories(Path.of("target"));
                instance = new TestHost(Files.createTempDirectory(Path.of("target").toAbsolutePath(), "test-run-"));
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

    /**
     * Ticks until no player has a map task and no arena an operation left. Snapshot files are read and
     * written on their own thread, so this also gives that thread time between ticks.
     */
    public String settle() {
        return until(this::busy);
    }

    /** Ticks while the condition holds, giving the snapshot I/O thread time between ticks. */
    public String until(BooleanSupplier busy) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < 1000 && busy.getAsBoolean(); i++) {
            output.append(run("tick 2"));
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return output.toString();
    }

    private boolean busy() {
        MinecraftServer server = launcher.server();
        return server.m_6846_().m_11314_().stream().anyMatch(player -> MapTaskManager.hasActiveTask(player.m_20148_()))
                || ArenaSavedData.get(server).records().stream()
                        .anyMatch(arena -> ArenaManager.operation(arena.id()).isPresent());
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
