// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: a block's properties and its states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        for (Property<?> property : properties) this.properties.put(property.m_61708_(), property);
    }

    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** The state with every property at its first value. */
    public BlockState m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.m_6908_().get(0));
        return state(values);
    }

    /** The one state object for these values, so that equal states are the same object. */
    BlockState state(Map<Property<?>, Comparable<?>> values) {
        // Minecraft makes all of a block's states up front; this stub makes each state the first
        // time its values are asked for.
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(owner, this, values));
    }

    public static class Builder {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder m_61104_(Property<?>... added) {
            // Minecraft's builder rejects a repeated or malformed property name; this one accepts
            // any.
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition m_61101_() {
            return new StateDefinition(owner, properties);
        }
    }
}
