/*
 * Keeps at most one match session in the server's saved data and converts it to and from NBT. get
 * looks the instance up by DATA_NAME, supplying load and the no-arg constructor as factories. load
 * parses a stored Session compound and m_7176_ writes it back. readSession/writeSession and
 * readMode/writeMode are matched pairs, so a key renamed on one side must change on the other. set
 * and clear replace the held session and flag the data as changed.
 */
package com.fenvanex.zero.match;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MatchSavedData extends SavedData {
    /**
     * Name under which get looks this data up, so changing it makes get use a different entry.
     */
    private static final String DATA_NAME = "lozariszero_match";

    /**
     * Null when no match exists, and session() wraps it in an Optional.
     */
    private MatchSession session;

    public static MatchSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MatchSavedData::load, MatchSavedData::new, DATA_NAME);
    }

    public static MatchSavedData load(CompoundTag root) {
        MatchSavedData data = new MatchSavedData();
        // 10 is the compound tag type id.
        if (!root.m_128425_("Session", 10)) return data;
        // Any runtime failure while parsing, such as a malformed UUID string, is logged and leaves
        // the session null instead of failing the whole load.
        try {
            data.session = readSession(root.m_128469_("Session"));
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO match session data", exception);
        }
        return data;
    }

    public Optional<MatchSession> session() {
        return Optional.ofNullable(session);
    }

    public void set(MatchSession newSession) {
        this.session = newSession;
        this.m_77762_();
    }

    public void clear() {
        // Nothing is flagged when there is no session to remove.
        if (this.session == null) return;
        this.session = null;
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // With no session nothing is written, so the next load finds no Session compound and
        // yields an empty instance.
        if (session != null) root.m_128365_("Session", writeSession(session));
        return root;
    }

    private static MatchSession readSession(CompoundTag tag) {
        UUID id = UUID.fromString(tag.m_128461_("Id"));
        // An unknown phase restores as ERROR. PausedFrom is written as an empty string when
        // absent, which matches no phase and so reads back as null.
        MatchPhase phase = MatchPhase.fromCommandName(tag.m_128461_("Phase")).orElse(MatchPhase.ERROR);
        MatchPhase pausedFrom = MatchPhase.fromCommandName(tag.m_128461_("PausedFrom")).orElse(null);
        MatchModeSnapshot mode = readMode(tag.m_128469_("Mode"));
        Map<UUID, MatchMember> members = new LinkedHashMap<>();
        // Members is read as a list of compound tags. A repeated PlayerId replaces the earlier
        // entry.
        ListTag memberList = tag.m_128437_("Members", 10);
        for (int index = 0; index < memberList.size(); index++) {
            CompoundTag memberTag = memberList.m_128728_(index);
            UUID playerId = UUID.fromString(memberTag.m_128461_("PlayerId"));
            MatchRole role;
            try {
                // Role and Team are stored by enum name, unlike Phase, which uses its command
                // name. Unknown role text falls back to PARTICIPANT.
                role = MatchRole.valueOf(memberTag.m_128461_("Role"));
            } catch (IllegalArgumentException ignored) {
                role = MatchRole.PARTICIPANT;
            }
            MatchTeam team;
            try {
                team = MatchTeam.valueOf(memberTag.m_128461_("Team"));
            } catch (IllegalArgumentException ignored) {
                // A bad team is derived from the role, and the MatchMember constructor normalizes
                // the pair again anyway.
                team = role == MatchRole.SPECTATOR ? MatchTeam.SPECTATOR : MatchTeam.NONE;
            }
            members.put(playerId, new MatchMember(
                    playerId,
                    memberTag.m_128461_("Name"),
                    role,
                    team,
                    memberTag.m_128454_("JoinedAt"),
                    memberTag.m_128471_("Connected")));
        }
        // Timers and scores are clamped to zero or above as they are read.
        return new MatchSession(
                id,
                tag.m_128461_("ArenaId"),
                tag.m_128461_("MapId"),
                mode,
                phase,
                pausedFrom,
                Math.max(0, tag.m_128451_("CountdownTicks")),
                Math.max(0, tag.m_128451_("RemainingTicks")),
                members,
                tag.m_128471_("TeamsLocked"),
                Math.max(0, tag.m_128451_("RedScore")),
                Math.max(0, tag.m_128451_("BlueScore")),
                tag.m_128461_("EndReason"),
                tag.m_128461_("Error"),
                tag.m_128454_("CreatedAt"),
                tag.m_128454_("UpdatedAt")
        );
    }

    private static CompoundTag writeSession(MatchSession session) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", session.id().toString());
        tag.m_128359_("ArenaId", session.arenaId());
        tag.m_128359_("MapId", session.mapId());
        tag.m_128359_("Phase", session.phase().commandName());
        tag.m_128359_("PausedFrom", session.pausedFrom() == null ? "" : session.pausedFrom().commandName());
        tag.m_128405_("CountdownTicks", session.countdownTicks());
        tag.m_128405_("RemainingTicks", session.remainingTicks());
        tag.m_128379_("TeamsLocked", session.teamsLocked());
        tag.m_128405_("RedScore", session.redScore());
        tag.m_128405_("BlueScore", session.blueScore());
        tag.m_128359_("EndReason", session.endReason());
        tag.m_128359_("Error", session.error());
        tag.m_128356_("CreatedAt", session.createdAt());
        tag.m_128356_("UpdatedAt", session.updatedAt());
        tag.m_128365_("Mode", writeMode(session.mode()));
        ListTag members = new ListTag();
        // Members are written in roster order, and a blank name has already been replaced by the
        // id string when the member was built.
        for (MatchMember member : session.roster()) {
            CompoundTag memberTag = new CompoundTag();
            memberTag.m_128359_("PlayerId", member.playerId().toString());
            memberTag.m_128359_("Name", member.lastKnownName());
            memberTag.m_128359_("Role", member.role().name());
            memberTag.m_128359_("Team", member.team().name());
            memberTag.m_128356_("JoinedAt", member.joinedAt());
            memberTag.m_128379_("Connected", member.connected());
            members.add(memberTag);
        }
        tag.m_128365_("Members", members);
        return tag;
    }

    /**
     * Only OvertimeSeconds is clamped here, and the other counts are taken as stored. The
     * equipment policy id is normalized against RoundBased, as in MatchModeSnapshot.from.
     */
    private static MatchModeSnapshot readMode(CompoundTag tag) {
        return new MatchModeSnapshot(
                tag.m_128461_("Id"),
                tag.m_128461_("DisplayName"),
                tag.m_128471_("Enabled"),
                tag.m_128461_("Type"),
                tag.m_128451_("MinPlayers"),
                tag.m_128451_("MaxPlayers"),
                tag.m_128451_("TeamCount"),
                tag.m_128451_("ScoreLimit"),
                tag.m_128451_("TimeLimitSeconds"),
                tag.m_128471_("RoundBased"),
                tag.m_128471_("RespawnEnabled"),
                tag.m_128471_("FriendlyFire"),
                tag.m_128471_("OvertimeEnabled"),
                Math.max(0, tag.m_128451_("OvertimeSeconds")),
                ModeEquipmentPolicies.normalizedId(
                        tag.m_128461_("EquipmentPolicy"),
                        tag.m_128471_("RoundBased"))
        );
    }

    private static CompoundTag writeMode(MatchModeSnapshot mode) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", mode.id());
        tag.m_128359_("DisplayName", mode.displayName());
        tag.m_128379_("Enabled", mode.enabled());
        tag.m_128359_("Type", mode.type());
        tag.m_128405_("MinPlayers", mode.minPlayers());
        tag.m_128405_("MaxPlayers", mode.maxPlayers());
        tag.m_128405_("TeamCount", mode.teamCount());
        tag.m_128405_("ScoreLimit", mode.scoreLimit());
        tag.m_128405_("TimeLimitSeconds", mode.timeLimitSeconds());
        tag.m_128379_("RoundBased", mode.roundBased());
        tag.m_128379_("RespawnEnabled", mode.respawnEnabled());
        tag.m_128379_("FriendlyFire", mode.friendlyFire());
        tag.m_128379_("OvertimeEnabled", mode.overtimeEnabled());
        tag.m_128405_("OvertimeSeconds", mode.overtimeSeconds());
        // The policy id is normalized on write as well as on read.
        tag.m_128359_("EquipmentPolicy", ModeEquipmentPolicies.normalizedId(
                mode.equipmentPolicy(), mode.roundBased()));
        return tag;
    }
}
