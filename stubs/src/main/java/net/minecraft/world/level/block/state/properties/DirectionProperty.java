// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty: a property whose values are directions.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    public DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    @Override
    public String m_6940_(Direction value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
