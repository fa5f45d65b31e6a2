/*
 * Feeds console and player lines through the shared TestHost. It checks that the output holds the
 * version reply, Alice's help header, and the unknown-command error for /lz nosuch.
 */
package com.fenvanex.zero;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LauncherTest {
    private final TestHost host = TestHost.get();

    @Test
    void consoleAndPlayerCommandsAnswerAndAMistypedOneFails() {
        String output = host.run("/lz version", "join Alice", "as Alice /lz help", "tick 5", "/lz nosuch");
        assertTrue(output.contains("[console] §6FenvanexZERO §f" + FenvanexZero.VERSION), output);
        assertTrue(output.contains("[Alice] §6§lFenvanexZERO §ecommands"), output);
        assertTrue(output.contains("[console] Unknown or incomplete command"), output);
    }
}
