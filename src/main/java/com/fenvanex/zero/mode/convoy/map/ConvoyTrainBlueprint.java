/*
 * Turns an NBT tag into a train layout relative to the train: a palette of block states, block
 * entries that index into it, block-entity data, glue boxes and two marker positions. decode
 * checks the palette and block entries strictly and throws IllegalArgumentException on bad data.
 * Block entities with a bad position are skipped instead, and missing markers fall back to
 * BlockPos.f_121853_. The compact constructor then copies every list, so the blueprint never
 * shares the mutable lists that decode built.
 */
package com.fenvanex.zero.mode.convoy.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Relative-space train blueprint. */
public record ConvoyTrainBlueprint(List<BlockState> palette,
                                   List<ConvoyTrainBlueprint.BlockEntry> blocks,
                                   List<ConvoyTrainBlueprint.BlockEntityEntry> blockEntities,
                                   List<AABB> glue,
                                   BlockPos controlCore,
                                   BlockPos station) {
    /**
     * Null lists become empty and null positions become BlockPos.f_121853_, so no component is
     * ever null; List.copyOf also throws on any null element.
     */
    public ConvoyTrainBlueprint {
        palette = List.copyOf(palette == null ? List.of() : palette);
        blocks = List.copyOf(blocks == null ? List.of() : blocks);
        blockEntities = List.copyOf(blockEntities == null ? List.of() : blockEntities);
        glue = List.copyOf(glue == null ? List.of() : glue);
        controlCore = controlCore == null ? BlockPos.f_121853_ : controlCore.m_7949_();
        station = station == null ? BlockPos.f_121853_ : station.m_7949_();
    }

    public static ConvoyTrainBlueprint decode(CompoundTag root) {
        // Palette, Blocks, BlockEntities and Glue are each read as lists of compound tags, which
        // is NBT type id 10.
        ListTag paletteTag = root.m_128437_("Palette", 10);
        var blockLookup = BuiltInRegistries.f_256975_.m_255303_();
        List<BlockState> palette = new ArrayList<>();
        for (int index = 0; index < paletteTag.size(); index++) {
            palette.add(NbtUtils.m_247651_(blockLookup, paletteTag.m_128728_(index)));
        }
        // An empty palette is rejected, since no block entry could then hold a valid index.
        if (palette.isEmpty()) {
            throw new IllegalArgumentException("Convoy train palette is empty");
        }
        ListTag blocksTag = root.m_128437_("Blocks", 10);
        List<BlockEntry> blocks = new ArrayList<>();
        for (int index = 0; index < blocksTag.size(); index++) {
            CompoundTag entry = blocksTag.m_128728_(index);
            int[] position = entry.m_128465_("Pos");
            int paletteIndex = entry.m_128451_("Palette");
            // One bad entry rejects the whole blueprint. With a palette of 4 states, an index of 4
            // or -1 throws, and so does a Pos array of length 2.
            if (position.length != 3 || paletteIndex < 0 || paletteIndex >= palette.size()) {
                throw new IllegalArgumentException("Invalid Convoy train block entry");
            }
            blocks.add(new BlockEntry(new BlockPos(position[0], position[1], position[2]), paletteIndex));
        }
        ListTag blockEntitiesTag = root.m_128437_("BlockEntities", 10);
        List<BlockEntityEntry> blockEntities = new ArrayList<>();
        for (int index = 0; index < blockEntitiesTag.size(); index++) {
            CompoundTag entry = blockEntitiesTag.m_128728_(index);
            int[] position = entry.m_128465_("Pos");
            // Unlike block entries, a block entity whose Pos is not three ints is dropped silently
            // and decoding continues.
            if (position.length == 3) {
                blockEntities.add(new BlockEntityEntry(new BlockPos(position[0], position[1], position[2]), entry.m_128469_("Data").m_6426_()));
            }
        }
        ListTag glueTag = root.m_128437_("Glue", 10);
        List<AABB> glue = new ArrayList<>();
        for (int index = 0; index < glueTag.size(); index++) {
            CompoundTag entry = glueTag.m_128728_(index);
            // Glue boxes take the six doubles as stored, with no check that each min lies below
            // its max.
            glue.add(new AABB(entry.m_128459_("MinX"), entry.m_128459_("MinY"), entry.m_128459_("MinZ"),
                    entry.m_128459_("MaxX"), entry.m_128459_("MaxY"), entry.m_128459_("MaxZ")));
        }
        return new ConvoyTrainBlueprint(palette, blocks, blockEntities, glue,
                pos(root.m_128465_("ControlCore")),
                pos(root.m_128465_("Station")));
    }

    /**
     * Any array other than three ints, including an empty one, maps to BlockPos.f_121853_.
     */
    private static BlockPos pos(int[] value) {
        return value.length == 3 ? new BlockPos(value[0], value[1], value[2]) : BlockPos.f_121853_;
    }

    /**
     * Only decode range-checks paletteIndex; building an entry directly does no check.
     */
    public record BlockEntry(BlockPos relativePos, int paletteIndex) {}

    public record BlockEntityEntry(BlockPos relativePos, CompoundTag data) {
        /**
         * Null data becomes a fresh empty tag, so data is never null.
         */
        public BlockEntityEntry {
            data = data == null ? new CompoundTag() : data.m_6426_();
        }
    }
}
