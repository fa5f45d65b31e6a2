/*
 * Keeps at most one BombState in a SavedData object and converts it to and from a compound tag.
 * load rebuilds the state from a "State" compound, and the object stays empty when that tag is
 * absent, lacks a readable MatchId or throws. m_7176_ writes the same keys back. ensure, set and
 * clear replace the state and call m_77762_ whenever they change it.
 */
package com.fenvanex.zero.bomb;

import com.fenvanex.zero.FenvanexZero;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class BombSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_bomb";

    private BombState state;

    /**
     * Looked up under DATA_NAME, with load as the reader for a stored tag and the no-argument
     * constructor for a new object.
     */
    public static BombSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BombSavedData::load,
                BombSavedData::new, DATA_NAME);
    }

    public static BombSavedData load(CompoundTag root) {
        BombSavedData data = new BombSavedData();
        // 10 is the compound tag type id
        if (!root.m_128425_("State", 10)) return data;
        try {
            CompoundTag tag = root.m_128469_("State");
            UUID matchId = readUuid(tag, "MatchId");
            // A state without a match id is discarded, leaving the object with no state.
            if (matchId == null) return data;
            // Arguments follow the BombState component order; a string Status is turned back into
            // an enum through BombStatus.fromId.
            data.state = new BombState(matchId, tag.m_128451_("RoundNumber"),
                    BombStatus.fromId(tag.m_128461_("Status")),
                    readUuid(tag, "CarrierId"), readUuid(tag, "LastCarrierId"),
                    readUuid(tag, "DroppedEntityId"), readVec(tag, "Position"),
                    readVec(tag, "ResetPosition"), tag.m_128461_("SiteId"),
                    readUuid(tag, "ActorId"), readUuid(tag, "PlanterId"),
                    readUuid(tag, "DefuserId"),
                    tag.m_128451_("InteractionTicks"), tag.m_128451_("InteractionRequiredTicks"),
                    tag.m_128451_("FuseTicks"), readVec(tag, "InteractionOrigin"),
                    tag.m_128457_("PlantedYaw"), tag.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            // Any runtime failure while building the state is logged and leaves data.state unset,
            // so a bad tag gives an empty object instead of failing the lookup.
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO bomb state", exception);
        }
        return data;
    }

    public Optional<BombState> state() { return Optional.ofNullable(state); }

    /**
     * Starts a fresh state only when there is none or it belongs to another match; for the same
     * match the existing state comes back unchanged, so repeated calls keep round progress.
     */
    public BombState ensure(UUID matchId, long timestamp) {
        if (state == null || !state.matchId().equals(matchId)) {
            state = BombState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    /**
     * A null value also clears the state, but unlike clear it calls m_77762_ even when nothing was
     * stored.
     */
    public void set(BombState value) {
        state = value;
        m_77762_();
    }

    public void clear() {
        if (state != null) {
            state = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // Without a state no State key is written, and load then yields an empty object.
        if (state == null) return root;
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("MatchId", state.matchId());
        tag.m_128405_("RoundNumber", state.roundNumber());
        tag.m_128359_("Status", state.status().id());
        // Null ids get no key at all; readUuid turns a missing or unreadable id back into null.
        putUuid(tag, "CarrierId", state.carrierId());
        putUuid(tag, "LastCarrierId", state.lastCarrierId());
        putUuid(tag, "DroppedEntityId", state.droppedEntityId());
        tag.m_128365_("Position", writeVec(state.position()));
        tag.m_128365_("ResetPosition", writeVec(state.resetPosition()));
        tag.m_128359_("SiteId", state.siteId());
        putUuid(tag, "ActorId", state.actorId());
        putUuid(tag, "PlanterId", state.planterId());
        putUuid(tag, "DefuserId", state.defuserId());
        tag.m_128405_("InteractionTicks", state.interactionTicks());
        tag.m_128405_("InteractionRequiredTicks", state.interactionRequiredTicks());
        tag.m_128405_("FuseTicks", state.fuseTicks());
        tag.m_128365_("InteractionOrigin", writeVec(state.interactionOrigin()));
        tag.m_128350_("PlantedYaw", state.plantedYaw());
        tag.m_128356_("UpdatedAt", state.updatedAt());
        root.m_128365_("State", tag);
        return root;
    }

    private static void putUuid(CompoundTag tag, String key, UUID value) {
        if (value != null) tag.m_128362_(key, value);
    }

    /**
     * Takes the id through m_128342_ when m_128403_ accepts the key; otherwise it parses the key's
     * string value, returning null for blank or malformed text.
     */
    private static UUID readUuid(CompoundTag tag, String key) {
        if (tag.m_128403_(key)) return tag.m_128342_(key);
        String value = tag.m_128461_(key);
        try { return value.isBlank() ? null : UUID.fromString(value); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static CompoundTag writeVec(Vec3 value) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("X", value.f_82479_);
        tag.m_128347_("Y", value.f_82480_);
        tag.m_128347_("Z", value.f_82481_);
        return tag;
    }

    /**
     * Each vector is a nested compound with X, Y and Z doubles, matching writeVec.
     */
    private static Vec3 readVec(CompoundTag root, String key) {
        CompoundTag tag = root.m_128469_(key);
        return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
    }
}
