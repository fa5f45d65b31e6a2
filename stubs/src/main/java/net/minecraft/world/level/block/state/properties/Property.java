// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values, each with a lower-case name. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String m_61708_() {
        return name;
    }

    public List<T> m_6908_() {
        return values;
    }

    public abstract String m_6940_(T value);

    /** The value whose name is the given text, if there is one. */
    public Optional<T> m_6215_(String text) {
        return values.stream().filter(value -> m_6940_(value).equals(text)).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + values + "}";
    }
}
