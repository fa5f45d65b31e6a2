/*
 * Runs the launcher twice, as separate java processes over the same temporary run folder. Each
 * process gets its console lines on standard input, and its merged output is collected. The first
 * run creates arena keep at Alice's position and writes the common config. The test then edits
 * snapshotBlocksPerTick in that file, and the second run must list the arena with its anchor and
 * report the edited limit.
 */
package com.fenvanex.zero;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher started twice in one run folder, as two server starts (issue 7). */
class LaunchPersistenceTest {
    /**
     * Each call starts a new JVM, so no in-memory state carries over between the two launches;
     * only the run folder does.
     */
    private static String launch(Path run, String... lines) throws Exception {
        String classPath = System.getProperty("java.class.path");
        // JUnit's console launcher (tools/runtests.sh) keeps its -cp in a loader of its own.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            classPath = Arrays.stream(loader.getURLs()).map(URL::getPath).collect(Collectors.joining(File.pathSeparator));
        }
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.Launcher", run.toString())
                .redirectErrorStream(true).start();
        // Closing standard input after the last line ends the launcher's input, so the process can
        // finish and waitFor can return.
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        // A nonzero exit code fails the test, with the full output as the message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void secondStartFindsTheWorldDataAndConfigTheFirstSaved(@TempDir Path run) throws Exception {
        String first = launch(run, "/lz version", "join Alice", "tp Alice 10 64 10", "as Alice /lz arena create keep");
        assertTrue(first.contains("and 31 packets") && first.contains("systems are online"), first);
        assertTrue(first.contains("Arena created at your position: keep"), first);

        // An administrator edits the config that the first start wrote.
        Path config = run.resolve("config/lozariszero-common.toml");
        String toml = Files.readString(config);
        assertTrue(toml.contains("snapshotBlocksPerTick = 8192"), toml);
        // The value 8192 becomes 5000, which the second start must print as "5 000" in /lz limits.
        Files.writeString(config, toml.replace("snapshotBlocksPerTick = 8192", "snapshotBlocksPerTick = 5000"));

        String second = launch(run, "/lz arenas", "/lz arena keep", "/lz limits");
        assertTrue(second.contains("- §fkeep §8| §7empty") && second.contains("Anchor: §f10 64 10"), second);
        assertTrue(second.contains("Saving: §f5 000 §7blocks/tick"), second);
        assertTrue(Files.readString(config).contains("snapshotBlocksPerTick = 5000"));
    }
}
