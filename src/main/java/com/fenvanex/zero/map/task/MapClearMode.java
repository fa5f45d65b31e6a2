/*
 * Selects what a map clear affects as two flags: ALL clears blocks and entities, BLOCKS only
 * blocks, ENTITIES only entities.
 */
package com.fenvanex.zero.map.task;

public enum MapClearMode {
    ALL(true, true),
    BLOCKS(true, false),
    ENTITIES(false, true);

    private final boolean blocks;
    private final boolean entities;

    MapClearMode(boolean blocks, boolean entities) {
        this.blocks = blocks;
        this.entities = entities;
    }

    public boolean clearsBlocks() {
        return blocks;
    }

    public boolean clearsEntities() {
        return entities;
    }
}
