/*
 * Holds the saved rotation state: the active rotation id, three counters, the pending selection, a
 * capped match history, per-rotation sequential cursors, a shuffle bag, rejected candidate keys
 * and quarantine entries. get fetches it from server storage under DATA_NAME, passing load and the
 * no-argument constructor, load rebuilds it from a CompoundTag, and m_7176_ writes the same keys
 * back. Every mutator calls m_77762_ after changing state, and several skip that call when nothing
 * changed. Changing the active rotation resets the pending selection, rejected keys and shuffle
 * bag, while cursors, history, counters and quarantine survive.
 */
package com.fenvanex.zero.rotation;

import com.fenvanex.zero.FenvanexZero;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RotationSavedData extends SavedData {
	/**
	 * Storage name passed to the lookup in get; a different value reads and writes a different
	 * saved record.
	 */
	private static final String DATA_NAME = "lozariszero_rotation";
	/**
	 * trimHistory drops entries from the front until at most this many remain, so adding a 257th
	 * entry removes the oldest one.
	 */
	private static final int MAX_HISTORY = 256;

	/**
	 * Never null: the setter maps null to an empty string.
	 */
	private String activeRotationId = "";
	/**
	 * Raised by one for each history entry added with outcome COMPLETED; pruneQuarantine compares
	 * quarantine deadlines against it.
	 */
	private long completedMatchIndex;
	private long decisionSequence;
	/**
	 * Kept at least as high as any added entry's sequence, so after an entry with sequence 9 is
	 * added, nextHistorySequence returns 10 even if the counter was at 5.
	 */
	private long historySequence;
	private RotationPendingSelection pending;
	/**
	 * Only the most recent match id is kept, so alreadyRecorded catches a repeat of the last
	 * recorded match and no earlier ones.
	 */
	private UUID lastRecordedMatchId;
	private final List<RotationHistoryEntry> history = new ArrayList<>();
	/**
	 * Insertion-ordered so cursors are saved in a stable order; values are never negative.
	 */
	private final Map<String, Integer> sequentialCursors = new LinkedHashMap<>();
	/**
	 * Rotation the shuffle bag below belongs to; both are emptied when the active rotation
	 * changes.
	 */
	private String shuffleBagRotationId = "";
	private final List<RotationCandidate> shuffleBag = new ArrayList<>();
	private final Set<String> rejectedCandidateKeys = new LinkedHashSet<>();
	/**
	 * Keyed by candidate key, so a newer entry for the same candidate replaces the older one.
	 */
	private final Map<String, RotationQuarantineEntry> quarantine = new LinkedHashMap<>();

	public static RotationSavedData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(RotationSavedData::load, RotationSavedData::new, DATA_NAME);
	}

	/**
	 * Negative counters and cursors are clamped to zero, and entries with blank ids are skipped. A
	 * history entry that throws is logged and dropped so one bad entry does not fail the whole
	 * load.
	 */
	public static RotationSavedData load(CompoundTag root) {
		RotationSavedData data = new RotationSavedData();
		data.activeRotationId = root.m_128461_("ActiveRotationId");
		data.completedMatchIndex = Math.max(0L, root.m_128454_("CompletedMatchIndex"));
		data.decisionSequence = Math.max(0L, root.m_128454_("DecisionSequence"));
		data.historySequence = Math.max(0L, root.m_128454_("HistorySequence"));
		if (root.m_128403_("LastRecordedMatchId")) {
			data.lastRecordedMatchId = root.m_128342_("LastRecordedMatchId");
		}
		if (root.m_128425_("Pending", 10)) {
			data.pending = readPending(root.m_128469_("Pending"));
		}
		ListTag historyList = root.m_128437_("History", 10);
		for (int index = 0; index < historyList.size(); index++) {
			try {
				data.history.add(readHistory(historyList.m_128728_(index)));
			} catch (RuntimeException exception) {
				FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO rotation history entry", exception);
			}
		}
		// Enforces the history cap even if the saved list was longer than MAX_HISTORY.
		data.trimHistory();
		ListTag cursors = root.m_128437_("SequentialCursors", 10);
		for (int index = 0; index < cursors.size(); index++) {
			CompoundTag tag = cursors.m_128728_(index);
			String rotationId = tag.m_128461_("RotationId");
			if (!rotationId.isBlank()) {
				data.sequentialCursors.put(rotationId, Math.max(0, tag.m_128451_("Cursor")));
			}
		}
		data.shuffleBagRotationId = root.m_128461_("ShuffleBagRotationId");
		ListTag bag = root.m_128437_("ShuffleBag", 10);
		for (int index = 0; index < bag.size(); index++) {
			RotationCandidate candidate = readCandidate(bag.m_128728_(index));
			if (!candidate.mapId().isBlank() && !candidate.modeId().isBlank()) {
				data.shuffleBag.add(candidate);
			}
		}
		ListTag rejected = root.m_128437_("RejectedCandidates", 8);
		for (int index = 0; index < rejected.size(); index++) {
			String key = rejected.m_128778_(index);
			if (!key.isBlank()) {
				data.rejectedCandidateKeys.add(key);
			}
		}
		ListTag quarantined = root.m_128437_("Quarantine", 10);
		for (int index = 0; index < quarantined.size(); index++) {
			RotationQuarantineEntry entry = readQuarantine(quarantined.m_128728_(index));
			// Entries whose candidate key is exactly "@" are not restored.
			if (!entry.candidate().key().equals("@")) {
				data.quarantine.put(entry.candidate().key(), entry);
			}
		}
		return data;
	}

	public String activeRotationId() {
		return this.activeRotationId;
	}

	/**
	 * Works only when the id actually differs, so setting the current id again keeps the pending
	 * selection, rejected keys and shuffle bag.
	 */
	public void setActiveRotationId(String value) {
		String normalized = value == null ? "" : value;
		if (!this.activeRotationId.equals(normalized)) {
			this.activeRotationId = normalized;
			clearPendingAndCycle();
			m_77762_();
		}
	}

	public long completedMatchIndex() {
		return this.completedMatchIndex;
	}

	/**
	 * Pre-increments, so fresh data hands out 1 first, then 2, and so on.
	 */
	public long nextDecisionSequence() {
		this.decisionSequence++;
		m_77762_();
		return this.decisionSequence;
	}

	public Optional<RotationPendingSelection> pending() {
		return Optional.ofNullable(this.pending);
	}

	/**
	 * A null value is accepted and makes pending() return empty.
	 */
	public void setPending(RotationPendingSelection value) {
		this.pending = value;
		m_77762_();
	}

	public void clearPending() {
		if (this.pending != null) {
			this.pending = null;
			m_77762_();
		}
	}

	public UUID lastRecordedMatchId() {
		return this.lastRecordedMatchId;
	}

	public boolean alreadyRecorded(UUID matchId) {
		return matchId != null && matchId.equals(this.lastRecordedMatchId);
	}

	/**
	 * The entry is appended before trimming, so the newest entry always survives and the oldest is
	 * dropped. The entry's own completedIndex is not read here; only a COMPLETED outcome advances
	 * completedMatchIndex.
	 */
	public void addHistory(RotationHistoryEntry entry) {
		if (entry == null) {
			return;
		}
		this.history.add(entry);
		this.historySequence = Math.max(this.historySequence, entry.sequence());
		if (entry.matchId() != null) {
			this.lastRecordedMatchId = entry.matchId();
		}
		if (entry.outcome() == RotationOutcome.COMPLETED) {
			this.completedMatchIndex++;
		}
		trimHistory();
		m_77762_();
	}

	public long nextHistorySequence() {
		this.historySequence++;
		m_77762_();
		return this.historySequence;
	}

	public List<RotationHistoryEntry> history() {
		return List.copyOf(this.history);
	}

	public int sequentialCursor(String rotationId) {
		return this.sequentialCursors.getOrDefault(rotationId, 0);
	}

	/**
	 * Negative cursors are stored as zero; no upper bound is checked here.
	 */
	public void setSequentialCursor(String rotationId, int cursor) {
		this.sequentialCursors.put(rotationId, Math.max(0, cursor));
		m_77762_();
	}

	public String shuffleBagRotationId() {
		return this.shuffleBagRotationId;
	}

	public List<RotationCandidate> shuffleBag() {
		return List.copyOf(this.shuffleBag);
	}

	/**
	 * Null arguments become an empty id and an empty bag.
	 */
	public void replaceShuffleBag(String rotationId, List<RotationCandidate> candidates) {
		this.shuffleBagRotationId = rotationId == null ? "" : rotationId;
		this.shuffleBag.clear();
		this.shuffleBag.addAll(candidates == null ? List.of() : candidates);
		m_77762_();
	}

	/**
	 * Matches by key and removes every matching entry; m_77762_ is called only if something was
	 * removed.
	 */
	public void removeFromShuffleBag(RotationCandidate candidate) {
		if (candidate != null && this.shuffleBag.removeIf(value -> value.key().equals(candidate.key()))) {
			m_77762_();
		}
	}

	/**
	 * Removes every candidate for the map, whatever its mode.
	 */
	public void removeMapFromShuffleBag(String mapId) {
		if (mapId != null && this.shuffleBag.removeIf(value -> value.mapId().equals(mapId))) {
			m_77762_();
		}
	}

	public Set<String> rejectedCandidateKeys() {
		return Set.copyOf(this.rejectedCandidateKeys);
	}

	/**
	 * Set.add returns false for a key already present, so duplicates do not call m_77762_.
	 */
	public void rejectCandidate(RotationCandidate candidate) {
		if (candidate != null && this.rejectedCandidateKeys.add(candidate.key())) {
			m_77762_();
		}
	}

	public void clearRejectedCandidates() {
		if (!this.rejectedCandidateKeys.isEmpty()) {
			this.rejectedCandidateKeys.clear();
			m_77762_();
		}
	}

	public Optional<RotationQuarantineEntry> quarantine(RotationCandidate candidate) {
		return candidate == null ? Optional.empty() : Optional.ofNullable(this.quarantine.get(candidate.key()));
	}

	public void quarantine(RotationQuarantineEntry entry) {
		if (entry != null) {
			this.quarantine.put(entry.candidate().key(), entry);
			m_77762_();
		}
	}

	/**
	 * Drops entries whose deadline has been reached: with completedMatchIndex 12, an entry until
	 * 12 is removed and one until 13 is kept.
	 */
	public void pruneQuarantine() {
		if (this.quarantine.entrySet()
				.removeIf(entry -> entry.getValue().untilCompletedIndex() <= this.completedMatchIndex)) {
			m_77762_();
		}
	}

	/**
	 * Unlike clearPendingAndCycle, this keeps the shuffle bag and always calls m_77762_.
	 */
	public void beginNewMatchCycle() {
		this.pending = null;
		this.rejectedCandidateKeys.clear();
		m_77762_();
	}

	/**
	 * Does not call m_77762_ itself; its caller setActiveRotationId does.
	 */
	private void clearPendingAndCycle() {
		this.pending = null;
		this.rejectedCandidateKeys.clear();
		this.shuffleBagRotationId = "";
		this.shuffleBag.clear();
	}

	private void trimHistory() {
		while (this.history.size() > MAX_HISTORY) {
			this.history.remove(0);
		}
	}

	/**
	 * Pending and LastRecordedMatchId are written only when non-null, matching the presence checks
	 * in load. Lists keep insertion order, including history from oldest to newest.
	 */
	public CompoundTag m_7176_(CompoundTag root) {
		root.m_128359_("ActiveRotationId", this.activeRotationId);
		root.m_128356_("CompletedMatchIndex", this.completedMatchIndex);
		root.m_128356_("DecisionSequence", this.decisionSequence);
		root.m_128356_("HistorySequence", this.historySequence);
		if (this.lastRecordedMatchId != null) {
			root.m_128362_("LastRecordedMatchId", this.lastRecordedMatchId);
		}
		if (this.pending != null) {
			root.m_128365_("Pending", writePending(this.pending));
		}
		ListTag historyList = new ListTag();
		for (RotationHistoryEntry entry : this.history) {
			historyList.add(writeHistory(entry));
		}
		root.m_128365_("History", historyList);
		ListTag cursors = new ListTag();
		this.sequentialCursors.forEach((rotationId, cursor) -> {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("RotationId", rotationId);
			tag.m_128405_("Cursor", cursor);
			cursors.add(tag);
		});
		root.m_128365_("SequentialCursors", cursors);
		root.m_128359_("ShuffleBagRotationId", this.shuffleBagRotationId);
		ListTag bag = new ListTag();
		for (RotationCandidate candidate : this.shuffleBag) {
			bag.add(writeCandidate(candidate));
		}
		root.m_128365_("ShuffleBag", bag);
		ListTag rejected = new ListTag();
		for (String key : this.rejectedCandidateKeys) {
			rejected.add(StringTag.m_129297_(key));
		}
		root.m_128365_("RejectedCandidates", rejected);
		ListTag quarantined = new ListTag();
		for (RotationQuarantineEntry entry : this.quarantine.values()) {
			quarantined.add(writeQuarantine(entry));
		}
		root.m_128365_("Quarantine", quarantined);
		return root;
	}

	private static CompoundTag writeCandidate(RotationCandidate candidate) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("MapId", candidate.mapId());
		tag.m_128359_("ModeId", candidate.modeId());
		return tag;
	}

	private static RotationCandidate readCandidate(CompoundTag tag) {
		return new RotationCandidate(tag.m_128461_("MapId"), tag.m_128461_("ModeId"));
	}

	/**
	 * Candidate fields go into the same tag as the other fields; readPending treats a missing
	 * MapId key as a null candidate, so a null candidate reads back as null.
	 */
	private static CompoundTag writePending(RotationPendingSelection value) {
		CompoundTag tag = value.candidate() == null ? new CompoundTag() : writeCandidate(value.candidate());
		tag.m_128359_("RotationId", value.rotationId());
		tag.m_128359_("Strategy", value.strategy());
		tag.m_128405_("PlayerCount", value.playerCount());
		tag.m_128405_("EffectiveWeight", value.effectiveWeight());
		tag.m_128356_("DecisionSeed", value.decisionSeed());
		tag.m_128356_("SelectedAt", value.selectedAt());
		tag.m_128359_("Relaxation", value.relaxation().id());
		if (value.sourceMatchId() != null) {
			tag.m_128362_("SourceMatchId", value.sourceMatchId());
		}
		return tag;
	}

	private static RotationPendingSelection readPending(CompoundTag tag) {
		return new RotationPendingSelection(tag.m_128461_("RotationId"), tag.m_128441_("MapId") ? readCandidate(tag) : null,
				tag.m_128461_("Strategy"), tag.m_128451_("PlayerCount"), tag.m_128451_("EffectiveWeight"),
				tag.m_128454_("DecisionSeed"), tag.m_128454_("SelectedAt"),
				RotationRelaxation.fromId(tag.m_128461_("Relaxation")),
				tag.m_128403_("SourceMatchId") ? tag.m_128342_("SourceMatchId") : null);
	}

	/**
	 * Stored as a flat tag that shares the MapId and ModeId keys written by writeCandidate.
	 */
	private static CompoundTag writeHistory(RotationHistoryEntry value) {
		CompoundTag tag = writeCandidate(value.candidate());
		tag.m_128356_("Sequence", value.sequence());
		tag.m_128356_("CompletedIndex", value.completedIndex());
		if (value.matchId() != null) {
			tag.m_128362_("MatchId", value.matchId());
		}
		tag.m_128405_("PlayerCount", value.playerCount());
		tag.m_128359_("Outcome", value.outcome().id());
		tag.m_128359_("FinishReason", value.finishReason());
		tag.m_128356_("StartedAt", value.startedAt());
		tag.m_128356_("CompletedAt", value.completedAt());
		tag.m_128356_("DecisionSeed", value.decisionSeed());
		return tag;
	}

	/**
	 * Any RuntimeException thrown here is caught by load, which skips the entry.
	 */
	private static RotationHistoryEntry readHistory(CompoundTag tag) {
		return new RotationHistoryEntry(tag.m_128454_("Sequence"), tag.m_128454_("CompletedIndex"),
				tag.m_128403_("MatchId") ? tag.m_128342_("MatchId") : null, readCandidate(tag),
				tag.m_128451_("PlayerCount"), RotationOutcome.fromId(tag.m_128461_("Outcome")),
				tag.m_128461_("FinishReason"), tag.m_128454_("StartedAt"), tag.m_128454_("CompletedAt"),
				tag.m_128454_("DecisionSeed"));
	}

	private static CompoundTag writeQuarantine(RotationQuarantineEntry value) {
		CompoundTag tag = writeCandidate(value.candidate());
		tag.m_128356_("UntilCompletedIndex", value.untilCompletedIndex());
		tag.m_128359_("Reason", value.reason());
		tag.m_128356_("CreatedAt", value.createdAt());
		return tag;
	}

	private static RotationQuarantineEntry readQuarantine(CompoundTag tag) {
		return new RotationQuarantineEntry(readCandidate(tag), tag.m_128454_("UntilCompletedIndex"),
				tag.m_128461_("Reason"), tag.m_128454_("CreatedAt"));
	}
}
