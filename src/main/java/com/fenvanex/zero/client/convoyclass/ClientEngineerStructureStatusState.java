/*
 * Holds the latest engineer structure status entries from the server as an immutable list,
 * replaced on each packet and emptied by clear.
 */
package com.fenvanex.zero.client.convoyclass;

import com.fenvanex.zero.network.packet.EngineerStructureStatusPacket;

import java.util.List;

public final class ClientEngineerStructureStatusState {
    private static List<EngineerStructureStatusPacket.Entry> entries = List.of();

    private ClientEngineerStructureStatusState() {}

    public static synchronized void accept(EngineerStructureStatusPacket packet) {
        // A null packet empties the list; List.copyOf throws if the entries list or any element in
        // it is null.
        entries = packet == null ? List.of() : List.copyOf(packet.entries());
    }

    public static synchronized List<EngineerStructureStatusPacket.Entry> entries() {
        return entries;
    }

    public static synchronized void clear() {
        entries = List.of();
    }
}
