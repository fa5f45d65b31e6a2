/*
 * Keeps the buy registry of a single match in world saved data, stored as NBT. get loads or
 * creates the instance under DATA_NAME, and ensure, set and clear are the only methods that change
 * state, each calling m_77762_ when they do. load and m_7176_ share one layout: a root with
 * MatchId, UpdatedAt and a Players list, where each player holds a Purchases list with
 * ExpectedStacks and ReplacedStacks.
 */
package com.fenvanex.zero.buy;

import com.fenvanex.zero.FenvanexZero;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** One-match-wide persistent registry for purchases and refundability. */
public final class BuySavedData extends SavedData {
    private static final String DATA_NAME = "lozariszero_buy_registry";
    /**
     * Null means no registry. m_7176_ then writes nothing, and a later load finds no MatchId and
     * leaves it null.
     */
    private BuyState state;

    public static BuySavedData get(MinecraftServer server) {
        // load is passed as the reader and the no-argument constructor as the factory, both keyed
        // by DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(BuySavedData::load, BuySavedData::new, DATA_NAME);
    }

    public static BuySavedData load(CompoundTag root) {
        BuySavedData data = new BuySavedData();
        if (!root.m_128441_("MatchId")) {
            return data;
        }
        try {
            // A UUID is read through m_128342_ when m_128403_ accepts the key; otherwise it is
            // parsed from a string, and a malformed value throws into the catch below.
            UUID matchId = root.m_128403_("MatchId") ? root.m_128342_("MatchId") : UUID.fromString(root.m_128461_("MatchId"));
            Map<UUID, BuyPlayerState> players = new LinkedHashMap<>();
            // 10 is the NBT compound tag type
            ListTag playerList = root.m_128437_("Players", 10);
            for (int playerIndex = 0; playerIndex < playerList.size(); playerIndex++) {
                CompoundTag playerTag = playerList.m_128728_(playerIndex);
                UUID playerId = playerTag.m_128403_("PlayerId") ? playerTag.m_128342_("PlayerId") : UUID.fromString(playerTag.m_128461_("PlayerId"));
                ArrayList<BuyPurchaseRecord> purchases = new ArrayList<>();
                ListTag purchaseList = playerTag.m_128437_("Purchases", 10);
                for (int purchaseIndex = 0; purchaseIndex < purchaseList.size(); purchaseIndex++) {
                    CompoundTag purchaseTag = purchaseList.m_128728_(purchaseIndex);
                    ArrayList<CompoundTag> expected = new ArrayList<>();
                    ListTag stacks = purchaseTag.m_128437_("ExpectedStacks", 10);
                    for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
                        expected.add(stacks.m_128728_(stackIndex).m_6426_());
                    }
                    ArrayList<CompoundTag> replaced = new ArrayList<>();
                    ListTag replacedStacks = purchaseTag.m_128437_("ReplacedStacks", 10);
                    for (int stackIndex = 0; stackIndex < replacedStacks.size(); stackIndex++) {
                        replaced.add(replacedStacks.m_128728_(stackIndex).m_6426_());
                    }
                    // Per-purchase match and player ids are not stored; they come from the root
                    // MatchId and the enclosing PlayerId. TransactionId is read only through
                    // m_128342_.
                    purchases.add(new BuyPurchaseRecord(purchaseTag.m_128342_("TransactionId"), matchId, playerId,
                            purchaseTag.m_128451_("RoundNumber"), purchaseTag.m_128461_("ItemId"), purchaseTag.m_128451_("Price"),
                            expected, replaced, purchaseTag.m_128471_("Refunded"), purchaseTag.m_128454_("CreatedAt")));
                }
                players.put(playerId, new BuyPlayerState(playerId, playerTag.m_128451_("RoundNumber"), purchases,
                        playerTag.m_128454_("UpdatedAt")));
            }
            // state is assigned only after every player has parsed, so any failure leaves the
            // whole registry empty rather than partly filled.
            data.state = new BuyState(matchId, players, root.m_128454_("UpdatedAt"));
        } catch (RuntimeException exception) {
            // Any RuntimeException during parsing is logged, and the empty registry is returned
            // instead of failing the load.
            FenvanexZero.LOGGER.warn("Ignoring invalid FenvanexZERO buy state", exception);
        }
        return data;
    }

    public Optional<BuyState> state() {
        return Optional.ofNullable(state);
    }

    /**
     * Returns the current state when it belongs to matchId. Otherwise it replaces it with an empty
     * one and drops the previous match's purchases, since only one match is held at a time.
     */
    public BuyState ensure(UUID matchId, long timestamp) {
        if (state == null || !state.matchId().equals(matchId)) {
            state = BuyState.fresh(matchId, timestamp);
            m_77762_();
        }
        return state;
    }

    public void set(BuyState value) {
        state = value;
        m_77762_();
    }

    /**
     * Does nothing when already empty, so m_77762_ is called only on a real change.
     */
    public void clear() {
        if (state != null) {
            state = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        if (state == null) {
            return root;
        }
        // UUIDs are written with m_128362_, the form load reads through m_128342_. Players are
        // written in the map's iteration order, which BuyState does not fix.
        root.m_128362_("MatchId", state.matchId());
        root.m_128356_("UpdatedAt", state.updatedAt());
        ListTag players = new ListTag();
        for (BuyPlayerState player : state.players().values()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("PlayerId", player.playerId());
            playerTag.m_128405_("RoundNumber", player.roundNumber());
            playerTag.m_128356_("UpdatedAt", player.updatedAt());
            ListTag purchases = new ListTag();
            for (BuyPurchaseRecord purchase : player.purchases()) {
                CompoundTag purchaseTag = new CompoundTag();
                purchaseTag.m_128362_("TransactionId", purchase.transactionId());
                purchaseTag.m_128405_("RoundNumber", purchase.roundNumber());
                purchaseTag.m_128359_("ItemId", purchase.itemId());
                purchaseTag.m_128405_("Price", purchase.price());
                purchaseTag.m_128379_("Refunded", purchase.refunded());
                purchaseTag.m_128356_("CreatedAt", purchase.createdAt());
                ListTag stacks = new ListTag();
                purchase.expectedStacks().forEach(stack -> stacks.add(stack.m_6426_()));
                purchaseTag.m_128365_("ExpectedStacks", stacks);
                ListTag replaced = new ListTag();
                purchase.replacedStacks().forEach(stack -> replaced.add(stack.m_6426_()));
                purchaseTag.m_128365_("ReplacedStacks", replaced);
                purchases.add(purchaseTag);
            }
            playerTag.m_128365_("Purchases", purchases);
            players.add(playerTag);
        }
        root.m_128365_("Players", players);
        return root;
    }
}
