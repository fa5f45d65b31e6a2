/*
 * Turns engineer structure templates, stored as NBT resources on the classpath, into lists of
 * block parts placed relative to a pivot, and then into world positions for a chosen horizontal
 * facing. Every public query goes through relative(), which clamps the type and level and fills a
 * static cache through loadTemplate. That loader tries a level-specific resource name and then an
 * unsuffixed one, steps down one level at a time, and at last falls back to a built-in geometry.
 * The dimensions, iconState and world methods all read the cached list, so edited templates are
 * only read again after clearCache. Parts are stored facing north, and world() maps the right and
 * forward axes onto the requested facing.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.FenvanexZero;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rotation-aware voxel assemblies described in
 * {@code /data/lozariszero/structures/engineer/<structure-id>_lvl<level>.nbt}.
 */
public final class EngineerStructureLayout {

    /**
     * loadTemplate appends "<id>_lvl<level>.nbt", or "<id>.nbt" for level 1, to this absolute
     * classpath prefix.
     */
    private static final String TEMPLATE_ROOT = "/data/lozariszero/structures/engineer/";

    /** Parts stored relative to the pivot with the structure facing NORTH. */
    public record RelativePart(int right, int up, int forward, BlockState state, boolean foundation) {
    }

    /** A part ready to be applied to the world. */
    public record WorldPart(BlockPos position, BlockState state, boolean foundation) {
    }

    /** Dimensions derived from the real voxel data. */
    public record Dimensions(int width, int height, int depth) {
    }

    /**
     * Keyed by the clamped type and level. Access goes through the synchronized relative and
     * clearCache methods. The stored lists are immutable (List.copyOf or List.of), so every caller
     * shares the same instance.
     */
    private static final Map<TemplateKey, List<RelativePart>> CACHE = new HashMap<>();

    private EngineerStructureLayout() {
    }

    /**
     * Loads and caches the assembly of a structure. Missing templates fall back
     * to a compact geometry and log an error.
     */
    public static synchronized List<RelativePart> relative(EngineerStructureType type) {
        return relative(type, 1);
    }

    /**
     * Both arguments are normalised before the lookup, so out-of-range input never creates extra
     * cache entries.
     */
    public static synchronized List<RelativePart> relative(EngineerStructureType type, int level) {
        EngineerStructureType safe = type == null ? EngineerStructureType.BARRICADE : type;
        // Clamps the level into 1..ENGINEER_MAX_STRUCTURE_LEVEL. For example, level 0 or -5
        // becomes 1, and anything above the maximum becomes the maximum.
        int safeLevel = Math.max(1, Math.min(ConvoyAbilityRules.ENGINEER_MAX_STRUCTURE_LEVEL, level));
        TemplateKey key = new TemplateKey(safe, safeLevel);
        // loadTemplate never returns null because it ends in fallback, so every key gets an entry.
        // A missing template is therefore logged only once per key until clearCache runs.
        return CACHE.computeIfAbsent(key, EngineerStructureLayout::loadTemplate);
    }

    /** Clears the template cache. */
    public static synchronized void clearCache() {
        CACHE.clear();
    }

    /** Bounding dimensions of the given structure's parts. */
    public static Dimensions dimensions(EngineerStructureType type) {
        return dimensions(type, 1);
    }

    /**
     * Computes the bounding box over all parts. Width and depth span the minimum to the maximum
     * offset, while height always counts from up = 0.
     */
    public static Dimensions dimensions(EngineerStructureType type, int level) {
        List<RelativePart> parts = relative(type, level);
        if (parts.isEmpty()) {
            // Guards an empty part list by reporting a single block.
            return new Dimensions(1, 1, 1);
        }

        int minRight = Integer.MAX_VALUE;
        int maxRight = Integer.MIN_VALUE;
        int maxUp = 0;
        int minForward = Integer.MAX_VALUE;
        int maxForward = Integer.MIN_VALUE;
        for (RelativePart part : parts) {
            minRight = Math.min(minRight, part.right());
            maxRight = Math.max(maxRight, part.right());
            maxUp = Math.max(maxUp, part.up());
            minForward = Math.min(minForward, part.forward());
            maxForward = Math.max(maxForward, part.forward());
        }
        // For example, the BARRICADE fallback spans right -1..1, up 0..1 and forward 0, which
        // gives Dimensions(3, 2, 1).
        return new Dimensions(maxRight - minRight + 1, maxUp + 1, maxForward - minForward + 1);
    }

    /** Block state used as the structure's icon. */
    public static BlockState iconState(EngineerStructureType type) {
        return iconState(type, 1);
    }

    /**
     * Returns the state of the first part that passes both checks below. If the list is empty it
     * returns a default block state, and if no part passes it returns the first part's state.
     */
    public static BlockState iconState(EngineerStructureType type, int level) {
        List<RelativePart> parts = relative(type, level);
        if (parts.isEmpty()) {
            return Blocks.f_50075_.m_49966_();
        }
        for (RelativePart part : parts) {
            if (!part.state().m_60795_() && part.state().m_60734_().m_5456_() != Blocks.f_50016_.m_5456_()) {
                return part.state();
            }
        }
        return parts.get(0).state();
    }

    /**
     * Places the structure's parts around the origin facing the given direction.
     * Templates are stored facing north.
     */
    public static List<WorldPart> world(EngineerStructureType type, BlockPos origin, Direction forward) {
        return world(type, 1, origin, forward);
    }

    /**
     * The facing is forced horizontal first, so a null or vertical direction places the structure
     * facing north.
     */
    public static List<WorldPart> world(EngineerStructureType type, int level, BlockPos origin, Direction forward) {
        Direction facing = horizontal(forward);
        // right is one clockwise step from facing, the same step rotate() uses, so the
        // north-relative right axis follows the turn.
        Direction right = facing.m_122427_();
        Rotation rotation = rotationFromNorth(facing);
        ArrayList<WorldPart> result = new ArrayList<>();
        for (RelativePart part : relative(type, level)) {
            // Offsets the origin by part.right along right, by part.up upward and by part.forward
            // along facing.
            BlockPos position = origin
                    .m_5484_(right, part.right())
                    .m_6630_(part.up())
                    .m_5484_(facing, part.forward());
            // Rotates each block state by the same quarter turns as the positions, so directional
            // blocks turn with the structure.
            result.add(new WorldPart(position, part.state().m_60717_(rotation), part.foundation()));
        }
        return List.copyOf(result);
    }

    /** Rotates a direction 90 degrees clockwise per quarter turn. */
    public static Direction rotate(Direction base, int quarterTurns) {
        Direction result = horizontal(base);
        // floorMod keeps negative counts valid. For example, -1 becomes 3 clockwise steps and 5
        // becomes 1.
        int turns = Math.floorMod(quarterTurns, 4);
        for (int index = 0; index < turns; index++) {
            result = result.m_122427_();
        }
        return result;
    }

    /** Ensures a horizontal direction; null and vertical values fall back to north. */
    public static Direction horizontal(Direction direction) {
        return direction != null && !direction.m_122434_().m_122478_() ? direction : Direction.NORTH;
    }

    /**
     * Candidates are tried in order, and a null or empty result means "not found, try the next
     * one".
     */
    private static List<RelativePart> loadTemplate(TemplateKey key) {
        List<String> candidates = new ArrayList<>();
        candidates.add(TEMPLATE_ROOT + key.type().id() + "_lvl" + key.level() + ".nbt");
        // Only level 1 accepts the unsuffixed file name.
        if (key.level() == 1) candidates.add(TEMPLATE_ROOT + key.type().id() + ".nbt"); // name without level suffix
        for (String resource : candidates) {
            List<RelativePart> loaded = tryLoadTemplate(resource, key.type());
            if (loaded != null && !loaded.isEmpty()) return loaded;
        }
        // Recurses one level down, e.g. level 3 tries 2, then 1, then the fallback. The result is
        // cached only under the key that was originally requested.
        if (key.level() > 1) {
            FenvanexZero.LOGGER.warn("Missing Engineer level {} template for {}, using previous level", key.level(), key.type().id());
            return loadTemplate(new TemplateKey(key.type(), key.level() - 1));
        }
        FenvanexZero.LOGGER.error("Missing Engineer structure template for {}", key.type().id());
        return fallback(key.type());
    }

    private static List<RelativePart> tryLoadTemplate(String resource, EngineerStructureType type) {
        // A null stream means the resource does not exist. It returns null quietly so that
        // loadTemplate can try the next candidate.
        try (InputStream input = EngineerStructureLayout.class.getResourceAsStream(resource)) {
            if (input == null) {
                return null;
            }
            // tag type ids: 3 = int, 10 = compound
            CompoundTag root = NbtIo.m_128939_(input);
            ListTag size = root.m_128437_("size", 3);
            ListTag palette = root.m_128437_("palette", 10);
            ListTag blocks = root.m_128437_("blocks", 10);
            // The size list needs at least three entries because only the first one (x) is read,
            // to centre the structure.
            if (size.size() < 3 || palette.isEmpty() || blocks.isEmpty()) {
                FenvanexZero.LOGGER.error("Engineer structure template {} is empty or malformed", resource);
                return null;
            }

            // Centres the structure on x using integer division. For example, width 5 gives anchor
            // 2, so x 0..4 becomes right -2..2, and width 4 gives right -2..1.
            int anchorX = Math.max(0, size.m_128763_(0) / 2);
            ArrayList<BlockState> states = new ArrayList<>(palette.size());
            // The palette is read in order because each block's "state" value is an index into
            // this list.
            for (int index = 0; index < palette.size(); index++) {
                states.add(readState(palette.m_128728_(index)));
            }

            ArrayList<RelativePart> parts = new ArrayList<>(blocks.size());
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag block = blocks.m_128728_(index);
                ListTag position = block.m_128437_("pos", 3);
                int stateIndex = block.m_128451_("state");
                // Entries with a short position or an out-of-range state index are skipped one by
                // one rather than rejecting the whole template.
                if (position.size() < 3 || stateIndex < 0 || stateIndex >= states.size()) continue;

                BlockState state = states.get(stateIndex);
                // Cells whose state fails either check produce no part at all.
                if (state.m_60795_() || state.m_60713_(Blocks.f_50454_)) continue;

                int x = position.m_128763_(0);
                int y = position.m_128763_(1);
                int z = position.m_128763_(2);
                // y and z are kept as stored. Only the template's bottom layer (y == 0) is marked
                // as foundation.
                parts.add(new RelativePart(x - anchorX, y, z, state, y == 0));
            }
            // If every entry was skipped, this returns null so that the next candidate or the
            // fallback is used.
            return parts.isEmpty() ? null : List.copyOf(parts);
        } catch (IOException | RuntimeException exception) {
            FenvanexZero.LOGGER.error("Unable to load Engineer structure template {}", resource, exception);
            return null;
        }
    }

    /**
     * Builds a block state from a palette entry's "Name" and optional "Properties" compound. An
     * unresolvable name, or the block compared against, is replaced by the default substitute
     * block.
     */
    private static BlockState readState(CompoundTag paletteEntry) {
        String name = paletteEntry.m_128461_("Name");
        ResourceLocation id = ResourceLocation.m_135820_(name);
        Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
        if (block == null || block == Blocks.f_50016_) {
            FenvanexZero.LOGGER.warn("Engineer template references missing block {}, using iron block", name);
            block = Blocks.f_50075_;
        }

        BlockState state = block.m_49966_();
        // Type id 10 is a compound. Without one, the block's default state is returned unchanged.
        if (!paletteEntry.m_128425_("Properties", 10)) {
            return state;
        }

        CompoundTag properties = paletteEntry.m_128469_("Properties");
        for (String key : properties.m_128431_()) {
            // Property keys are lower-cased before lookup, and names the block does not define are
            // ignored.
            Property<?> property = block.m_49965_().m_61081_(key.toLowerCase(Locale.ROOT));
            if (property != null) {
                state = applyProperty(state, property, properties.m_128461_(key));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state,
                                                                     Property<T> property,
                                                                     String value) {
        // A value the property cannot parse leaves the state unchanged.
        Optional<T> parsed = property.m_6215_(value);
        return parsed.map(entry -> state.m_61124_(property, entry)).orElse(state);
    }

    /**
     * Gives the number of clockwise quarter turns from north, matching the right axis used in
     * world(). A null or vertical facing maps to no rotation.
     */
    private static Rotation rotationFromNorth(Direction facing) {
        return switch (horizontal(facing)) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * This switch expression has no default case, so a new enum constant will not compile until it
     * gets a fallback geometry here.
     */
    private static List<RelativePart> fallback(EngineerStructureType type) {
        return switch (type) {
            case LOW_COVER -> List.of(
                    part(-1, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(0, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(1, 0, 0, Blocks.f_50075_.m_49966_()));
            case BARRICADE -> List.of(
                    part(-1, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(0, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(1, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(-1, 1, 0, Blocks.f_50075_.m_49966_(), false),
                    part(1, 1, 0, Blocks.f_50075_.m_49966_(), false));
            case CORNER_COVER -> List.of(
                    part(0, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(1, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(0, 0, 1, Blocks.f_50075_.m_49966_()),
                    part(1, 1, 0, Blocks.f_50075_.m_49966_(), false),
                    part(0, 1, 1, Blocks.f_50075_.m_49966_(), false));
            case TURRET -> List.of(
                    part(0, 0, 0, Blocks.f_50075_.m_49966_()),
                    part(0, 1, 0, Blocks.f_50061_.m_49966_(), false));
            case SUPPLY_STATION -> List.of(part(0, 0, 0, Blocks.f_50618_.m_49966_()));
        };
    }

    /**
     * Foundation defaults to up == 0, the same rule tryLoadTemplate applies to template data.
     */
    private static RelativePart part(int right, int up, int forward, BlockState state) {
        return part(right, up, forward, state, up == 0);
    }

    private static RelativePart part(int right, int up, int forward, BlockState state, boolean foundation) {
        return new RelativePart(right, up, forward, state, foundation);
    }

    /**
     * Record equality makes type and level together the cache key, compared by value.
     */
    private record TemplateKey(EngineerStructureType type, int level) {}
}
