/*
 * Contract for a long-running map job that the server ticks repeatedly, controlled by pause,
 * resume and cancel, reporting progress through view.
 */
package com.fenvanex.zero.map.task;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public interface MapTask {
    UUID ownerId();

    String mapId();

    MapTaskType type();

    MapTaskStatus status();

    void tick(MinecraftServer server);

    boolean pause();

    boolean resume();

    boolean cancel();

    boolean terminal();

    MapTaskView view();
}
