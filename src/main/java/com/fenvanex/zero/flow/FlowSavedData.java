/*
 * Persists the one current FlowSession together with two switches, automatic and
 * autoAttachSuppressed, in server saved data. get obtains the shared instance under DATA_NAME,
 * load rebuilds it from the root tag, and m_7176_ writes it back through writeSession, whose keys
 * readSession reads. Enum values are stored by name() and read with valueOf, so renaming a
 * FlowPhase, MatchRole or MatchTeam constant makes saved values fall back to defaults. The setters
 * mark a change only when the value differs; set always does.
 */
package com.fenvanex.zero.flow;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchTeam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class FlowSavedData extends SavedData {

    private static final String DATA_NAME = "lozariszero_flow";

    /**
     * Null when no flow is stored; load also leaves it null if the saved session cannot be read.
     */
    private FlowSession session;

    private boolean automatic;

    private boolean autoAttachSuppressed;

    public static FlowSavedData get(final MinecraftServer server) {

        return server.m_129783_().m_8895_().m_164861_(

                FlowSavedData::load,

                FlowSavedData::new,

                DATA_NAME);

    }

    public static FlowSavedData load(final CompoundTag root) {

        final FlowSavedData data = new FlowSavedData();

        data.automatic = root.m_128471_("Automatic");

        data.autoAttachSuppressed = root.m_128471_("AutoAttachSuppressed");

        // 10 = compound tag type
        if (root.m_128425_("Session", 10)) {

            // A failure anywhere in readSession drops the whole session but keeps the two
            // switches, so load still returns data.
            try {

                data.session = readSession(root.m_128469_("Session"));

            } catch (final RuntimeException exception) {

                FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO flow state", exception);

            }

        }

        return data;

    }

    public FlowSession session() {

        return session;

    }

    public boolean automatic() {

        return automatic;

    }

    public void setAutomatic(final boolean value) {

        if (automatic != value) {

            automatic = value;

            m_77762_();

        }

    }

    public boolean autoAttachSuppressed() {

        return autoAttachSuppressed;

    }

    public void setAutoAttachSuppressed(final boolean value) {

        if (autoAttachSuppressed != value) {

            autoAttachSuppressed = value;

            m_77762_();

        }

    }

    /**
     * Accepts null and always marks a change, even when the same session is passed again.
     */
    public void set(final FlowSession value) {

        session = value;

        m_77762_();

    }

    /**
     * Turns off automatic along with the session, but leaves autoAttachSuppressed as it was.
     */
    public void clear() {

        if (session != null || automatic) {

            session = null;

            automatic = false;

            m_77762_();

        }

    }

    @Override

    public CompoundTag m_7176_(final CompoundTag root) {

        root.m_128379_("Automatic", automatic);

        root.m_128379_("AutoAttachSuppressed", autoAttachSuppressed);

        // A null session leaves the Session key absent, which load reads back as null.
        if (session != null) {

            root.m_128365_("Session", writeSession(session));

        }

        return root;

    }

    private static CompoundTag writeSession(final FlowSession session) {

        final CompoundTag tag = new CompoundTag();

        // The optional UUIDs and ResumePhase below are omitted when null rather than written, and
        // readSession checks for their presence.
        tag.m_128362_("CycleId", session.cycleId());

        tag.m_128359_("Phase", session.phase().name());

        if (session.resumePhase() != null) {

            tag.m_128359_("ResumePhase", session.resumePhase().name());

        }

        if (session.sourceMatchId() != null) {

            tag.m_128362_("SourceMatchId", session.sourceMatchId());

        }

        tag.m_128359_("ArenaId", session.arenaId());

        tag.m_128359_("MapId", session.mapId());

        tag.m_128359_("ModeId", session.modeId());

        if (session.arenaOperationId() != null) {

            tag.m_128362_("ArenaOperationId", session.arenaOperationId());

        }

        tag.m_128405_("RetryCount", session.retryCount());

        tag.m_128356_("PhaseStartedAt", session.phaseStartedAt());

        tag.m_128356_("DeadlineAt", session.deadlineAt());

        tag.m_128356_("UpdatedAt", session.updatedAt());

        // Note and Error are never null here, because the FlowSession constructor turns null into
        // an empty string.
        tag.m_128359_("Note", session.note());

        tag.m_128359_("Error", session.error());

        final ListTag roster = new ListTag();

        for (final FlowMemberSnapshot member : session.roster()) {

            final CompoundTag memberTag = new CompoundTag();

            memberTag.m_128362_("PlayerId", member.playerId());

            memberTag.m_128359_("Name", member.lastKnownName());

            memberTag.m_128359_("Role", member.role().name());

            memberTag.m_128359_("Team", member.team().name());

            roster.add(memberTag);

        }

        tag.m_128365_("Roster", roster);

        return tag;

    }

    private static FlowSession readSession(final CompoundTag tag) {

        // A session saved without CycleId gets a fresh random id.
        final UUID cycleId = tag.m_128403_("CycleId")

                ? tag.m_128342_("CycleId")

                : UUID.randomUUID();

        // An unknown or empty phase name reads as IDLE: valueOf throws on both, and parsePhase
        // returns the fallback.
        final FlowPhase phase = parsePhase(tag.m_128461_("Phase"), FlowPhase.IDLE);

        // 8 = string tag type
        final FlowPhase resume = tag.m_128425_("ResumePhase", 8)

                ? parsePhase(tag.m_128461_("ResumePhase"), null)

                : null;

        final UUID sourceMatchId = tag.m_128403_("SourceMatchId")

                ? tag.m_128342_("SourceMatchId")

                : null;

        final UUID operationId = tag.m_128403_("ArenaOperationId")

                ? tag.m_128342_("ArenaOperationId")

                : null;

        final List<FlowMemberSnapshot> roster = new ArrayList<>();

        // Roster entries without a PlayerId are skipped rather than given a made-up id.
        final ListTag rosterTag = tag.m_128437_("Roster", 10);

        for (int index = 0; index < rosterTag.size(); index++) {

            final CompoundTag member = rosterTag.m_128728_(index);

            if (!member.m_128403_("PlayerId")) {

                continue;

            }

            // Unreadable role or team names fall back to PARTICIPANT and NONE. The snapshot
            // constructor then reconciles them; for example, a SPECTATOR role with team NONE
            // becomes team SPECTATOR.
            final MatchRole role = parseEnum(

                    MatchRole.class,

                    member.m_128461_("Role"),

                    MatchRole.PARTICIPANT);

            final MatchTeam team = parseEnum(

                    MatchTeam.class,

                    member.m_128461_("Team"),

                    MatchTeam.NONE);

            roster.add(new FlowMemberSnapshot(

                    member.m_128342_("PlayerId"),

                    member.m_128461_("Name"),

                    role,

                    team));

        }

        // Counters and timestamps are clamped at zero, so a stored RetryCount of -3 loads as 0.
        return new FlowSession(

                cycleId,

                phase,

                resume,

                sourceMatchId,

                tag.m_128461_("ArenaId"),

                tag.m_128461_("MapId"),

                tag.m_128461_("ModeId"),

                operationId,

                roster,

                Math.max(0, tag.m_128451_("RetryCount")),

                Math.max(0L, tag.m_128454_("PhaseStartedAt")),

                Math.max(0L, tag.m_128454_("DeadlineAt")),

                Math.max(0L, tag.m_128454_("UpdatedAt")),

                tag.m_128461_("Note"),

                tag.m_128461_("Error"));

    }

    private static FlowPhase parsePhase(

            final String value,

            final FlowPhase fallback) {

        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null. Catching RuntimeException covers both and returns fallback, which may itself be
        // null.
        try {

            return FlowPhase.valueOf(value);

        } catch (final RuntimeException ignored) {

            return fallback;

        }

    }

    /**
     * Same fallback rule as parsePhase, for any enum type.
     */
    private static <E extends Enum<E>> E parseEnum(

            final Class<E> type,

            final String value,

            final E fallback) {

        try {

            return Enum.valueOf(type, value);

        } catch (final RuntimeException ignored) {

            return fallback;

        }

    }

}
