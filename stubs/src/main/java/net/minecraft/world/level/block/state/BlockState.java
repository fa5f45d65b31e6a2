// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only the members that the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties; the states of a block are interned by its StateDefinition. */
public class BlockState {
    private final Block block;
    private final StateDefinition definition;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, StateDefinition definition, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.definition = definition;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags().contains(tag);
    }

    public boolean m_60795_() {
        return block.properties.isAir;
    }

    public boolean m_247087_() {
        return block.properties.replaceable;
    }

    /** A full cube for solid blocks, nothing for blocks without collision. */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        // Minecraft uses each block's own shape, so a chest's box is narrower than the full cube
        // this stub gives every colliding block.
        return new VoxelShape(block.properties.hasCollision ? List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)) : List.of());
    }

    /** Whether the face can hold things up: every block here with collision is a full cube. */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) {
        // Minecraft checks the face against the block's support shape, so a chest's top is not
        // sturdy; here collision alone decides.
        return block.properties.hasCollision;
    }

    /** None of the blocks here hold a fluid. */
    public FluidState m_60819_() {
        // Minecraft asks the block, so a waterlogged chest holds water; in this stub every state
        // is empty of fluid.
        return FluidState.EMPTY;
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.m_6908_().get(property.m_6908_().indexOf(value));
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.state(changed);
    }

    /** Turns every direction-valued property about the vertical axis, where the turned direction is allowed. */
    public BlockState m_60717_(Rotation rotation) {
        // Minecraft leaves turning to each block, which by default keeps the state; this stub
        // turns every direction property of any block.
        BlockState rotated = this;
        for (Property<?> property : values.keySet()) {
            if (property instanceof DirectionProperty facing) {
                Direction turned = rotation.rotate(rotated.m_61143_(facing));
                if (facing.m_6908_().contains(turned)) rotated = rotated.m_61124_(facing, turned);
            }
        }
        return rotated;
    }

    @Override
    public String toString() {
        String text = block.toString();
        if (values.isEmpty()) return text;
        return text + values.entrySet().stream()
                .map(entry -> entry.getKey().m_61708_() + "=" + name(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
