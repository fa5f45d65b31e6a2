/*
 * Immutable record of one purchase: its ids, round, item id and price, two stack-tag lists
 * (expected and replaced), and a refunded flag that asRefunded sets.
 */
package com.fenvanex.zero.buy;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** One purchase transaction. */
public record BuyPurchaseRecord(
        UUID transactionId,
        UUID matchId,
        UUID playerId,
        int roundNumber,
        String itemId,
        int price,
        List<CompoundTag> expectedStacks,
        List<CompoundTag> replacedStacks,
        boolean refunded,
        long createdAt
) {
    public BuyPurchaseRecord {
        // A null item id becomes empty and a negative price becomes 0. Each tag list, null treated
        // as empty, is mapped through m_6426_ into the unmodifiable list that Stream.toList
        // returns.
        itemId = itemId == null ? "" : itemId;
        price = Math.max(0, price);
        expectedStacks = expectedStacks == null ? List.of() : expectedStacks.stream().map(CompoundTag::m_6426_).toList();
        replacedStacks = replacedStacks == null ? List.of() : replacedStacks.stream().map(CompoundTag::m_6426_).toList();
    }

    /** Creates a record without replaced stacks. */
    public BuyPurchaseRecord(UUID transactionId,
                             UUID matchId,
                             UUID playerId,
                             int roundNumber,
                             String itemId,
                             int price,
                             List<CompoundTag> expectedStacks,
                             boolean refunded,
                             long createdAt) {
        // Delegates with an empty replaced list, for purchases that replaced nothing.
        this(transactionId, matchId, playerId, roundNumber, itemId, price, expectedStacks, List.of(), refunded, createdAt);
    }

    public BuyPurchaseRecord asRefunded() {
        // Goes back through the canonical constructor, so both stack lists are mapped through
        // m_6426_ again.
        return new BuyPurchaseRecord(transactionId, matchId, playerId, roundNumber, itemId, price,
                expectedStacks, replacedStacks, true, createdAt);
    }
}
