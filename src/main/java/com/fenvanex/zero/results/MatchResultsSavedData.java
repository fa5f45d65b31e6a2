/*
 * Persists the single latest MatchResultsSnapshot as one compound tag in the world's saved data.
 * get resolves the instance by DATA_NAME, passing load for existing data and the no-argument
 * constructor otherwise. load and m_7176_ convert between the record and tags through readSnapshot
 * and writeSnapshot, which must use matching key names. set and clear change the held snapshot and
 * call m_77762_; clear does so only when a snapshot was present.
 */
package com.fenvanex.zero.results;

import com.fenvanex.zero.FenvanexZero;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MatchResultsSavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_match_results";

    /**
     * Null means no results are stored; snapshot() wraps it in an Optional.
     */
    private MatchResultsSnapshot snapshot;

    /**
     * Looks the data up by DATA_NAME, supplying load and the constructor as the two ways to
     * produce it.
     */
    public static MatchResultsSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                MatchResultsSavedData::load,
                MatchResultsSavedData::new,
                DATA_NAME);
    }

    /**
     * A missing Snapshot tag yields empty data. A malformed one also yields empty data rather than
     * failing the load: readSnapshot's RuntimeException is caught and logged.
     */
    public static MatchResultsSavedData load(CompoundTag root) {
        MatchResultsSavedData data = new MatchResultsSavedData();
        // 10 is the compound tag type
        if (!root.m_128425_("Snapshot", 10)) return data;
        try {
            data.snapshot = readSnapshot(root.m_128469_("Snapshot"));
        } catch (RuntimeException exception) {
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO match results snapshot", exception);
        }
        return data;
    }

    public Optional<MatchResultsSnapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    /**
     * Replaces any held snapshot, since only one fits.
     */
    public void set(MatchResultsSnapshot value) {
        snapshot = value;
        m_77762_();
    }

    /**
     * m_77762_ is called only when a snapshot was actually removed.
     */
    public void clear() {
        if (snapshot != null) {
            snapshot = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        // With no snapshot the root is returned untouched, and load then reads it back as empty
        // data.
        if (snapshot != null) root.m_128365_("Snapshot", writeSnapshot(snapshot));
        return root;
    }

    /**
     * Key names here must stay in step with readSnapshot, or a field written under one name is not
     * found under the other on reload.
     */
    private static CompoundTag writeSnapshot(MatchResultsSnapshot value) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("MatchId", value.matchId());
        tag.m_128359_("MapId", value.mapId());
        tag.m_128359_("MapName", value.mapName());
        tag.m_128359_("ModeId", value.modeId());
        tag.m_128359_("ModeName", value.modeName());
        tag.m_128359_("RuntimeId", value.runtimeId());
        tag.m_128359_("WinnerTeam", value.winnerTeam());
        tag.m_128379_("Draw", value.draw());
        tag.m_128405_("RedScore", value.redScore());
        tag.m_128405_("BlueScore", value.blueScore());
        tag.m_128359_("FinishReason", value.finishReason());
        // The MVP id is written only when present, so an absent key reads back as no MVP.
        if (value.mvpPlayerId() != null) tag.m_128362_("MvpPlayerId", value.mvpPlayerId());
        tag.m_128359_("MvpName", value.mvpName());
        tag.m_128405_("DisplayTicks", value.displayTicks());
        tag.m_128356_("CreatedAt", value.createdAt());

        ListTag players = new ListTag();
        for (ResultsPlayerRow row : value.players()) {
            CompoundTag player = new CompoundTag();
            // A null player id is likewise omitted and read back as null, which makes
            // ResultsPlayerRow fall back to "unknown" when the name is blank.
            if (row.playerId() != null) player.m_128362_("PlayerId", row.playerId());
            player.m_128359_("Name", row.name());
            player.m_128359_("Team", row.team());
            player.m_128359_("ClassId", row.classId());
            player.m_128359_("ClassName", row.className());
            player.m_128405_("Kills", row.kills());
            player.m_128405_("Deaths", row.deaths());
            player.m_128405_("Assists", row.assists());
            player.m_128405_("Headshots", row.headshots());
            player.m_128347_("Damage", row.damage());
            player.m_128347_("Accuracy", row.accuracy());
            player.m_128405_("BestStreak", row.bestStreak());
            player.m_128347_("LongestKillDistance", row.longestKillDistance());
            player.m_128405_("Captures", row.captures());
            player.m_128405_("Neutralizations", row.neutralizations());
            player.m_128405_("Defenses", row.defenses());
            player.m_128405_("ObjectiveSeconds", row.objectiveSeconds());
            player.m_128405_("ObjectiveKills", row.objectiveKills());
            player.m_128405_("CaptureInterruptions", row.captureInterruptions());
            player.m_128379_("Mvp", row.mvp());
            players.add(player);
        }
        tag.m_128365_("Players", players);

        ListTag classes = new ListTag();
        for (ResultsClassRow row : value.classes()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("ClassId", row.classId());
            entry.m_128359_("ClassName", row.className());
            entry.m_128405_("Selections", row.selections());
            entry.m_128405_("Spawns", row.spawns());
            entry.m_128405_("Kills", row.kills());
            entry.m_128405_("Deaths", row.deaths());
            entry.m_128405_("Assists", row.assists());
            entry.m_128405_("Headshots", row.headshots());
            entry.m_128347_("Damage", row.damage());
            classes.add(entry);
        }
        tag.m_128365_("Classes", classes);
        return tag;
    }

    private static MatchResultsSnapshot readSnapshot(CompoundTag tag) {
        UUID matchId = tag.m_128342_("MatchId");
        UUID mvpId = tag.m_128403_("MvpPlayerId") ? tag.m_128342_("MvpPlayerId") : null;
        List<ResultsPlayerRow> players = new ArrayList<>();
        ListTag playerList = tag.m_128437_("Players", 10);
        for (int index = 0; index < playerList.size(); index++) {
            CompoundTag player = playerList.m_128728_(index);
            UUID playerId = player.m_128403_("PlayerId") ? player.m_128342_("PlayerId") : null;
            players.add(new ResultsPlayerRow(playerId, player.m_128461_("Name"), player.m_128461_("Team"),
                    player.m_128461_("ClassId"), player.m_128461_("ClassName"), player.m_128451_("Kills"),
                    player.m_128451_("Deaths"), player.m_128451_("Assists"), player.m_128451_("Headshots"),
                    player.m_128459_("Damage"), player.m_128459_("Accuracy"), player.m_128451_("BestStreak"),
                    player.m_128459_("LongestKillDistance"), player.m_128451_("Captures"),
                    player.m_128451_("Neutralizations"), player.m_128451_("Defenses"),
                    player.m_128451_("ObjectiveSeconds"), player.m_128451_("ObjectiveKills"),
                    player.m_128451_("CaptureInterruptions"), player.m_128471_("Mvp")));
        }

        List<ResultsClassRow> classes = new ArrayList<>();
        ListTag classList = tag.m_128437_("Classes", 10);
        for (int index = 0; index < classList.size(); index++) {
            CompoundTag entry = classList.m_128728_(index);
            classes.add(new ResultsClassRow(entry.m_128461_("ClassId"), entry.m_128461_("ClassName"),
                    entry.m_128451_("Selections"), entry.m_128451_("Spawns"), entry.m_128451_("Kills"),
                    entry.m_128451_("Deaths"), entry.m_128451_("Assists"), entry.m_128451_("Headshots"),
                    entry.m_128459_("Damage")));
        }
        // When the RuntimeId check fails, the mode id stands in, which matches the snapshot
        // constructor's own fallback. All values pass through that constructor, so its defaults
        // and clamps apply to loaded data too.
        return new MatchResultsSnapshot(matchId, tag.m_128461_("MapId"), tag.m_128461_("MapName"),
                tag.m_128461_("ModeId"), tag.m_128461_("ModeName"),
                tag.m_128441_("RuntimeId") ? tag.m_128461_("RuntimeId") : tag.m_128461_("ModeId"),
                tag.m_128461_("WinnerTeam"), tag.m_128471_("Draw"),
                tag.m_128451_("RedScore"), tag.m_128451_("BlueScore"), tag.m_128461_("FinishReason"),
                mvpId, tag.m_128461_("MvpName"), tag.m_128451_("DisplayTicks"), players, classes,
                tag.m_128454_("CreatedAt"));
    }
}
