/*
 * Keeps the engineer's chosen structure type and its rotation in quarter turns, starting at
 * BARRICADE and zero.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.mode.convoy.classrole.EngineerStructureType;

public final class ClientEngineerBuildState {
    private static EngineerStructureType selected = EngineerStructureType.BARRICADE;
    private static int quarterTurns;

    private ClientEngineerBuildState() {}

    public static synchronized EngineerStructureType selected() {
        return selected;
    }

    public static synchronized int quarterTurns() {
        return quarterTurns;
    }

    public static synchronized void select(EngineerStructureType type) {
        // Null falls back to BARRICADE, so selected() never returns null.
        selected = type == null ? EngineerStructureType.BARRICADE : type;
    }

    public static synchronized int rotate(int delta) {
        // floorMod keeps the value within 0..3 even for negative input: from 0, rotate(-1) gives
        // 3; from 3, rotate(2) gives 1.
        quarterTurns = Math.floorMod(quarterTurns + delta, 4);
        return quarterTurns;
    }

    public static synchronized void setRotation(int value) {
        quarterTurns = Math.floorMod(value, 4);
    }
}
