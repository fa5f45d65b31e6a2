/*
 * Immutable per-player purchase log for a single round. Each change returns a new instance, and
 * forRound starts an empty log when the round number changes.
 */
package com.fenvanex.zero.buy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Purchase and refund bookkeeping for one player in one round. */
public record BuyPlayerState(UUID playerId, int roundNumber, List<BuyPurchaseRecord> purchases, long updatedAt) {
    public BuyPlayerState {
        roundNumber = Math.max(0, roundNumber);
        // List.copyOf gives an unmodifiable list and throws on null elements; a null list becomes
        // empty.
        purchases = List.copyOf(purchases == null ? List.of() : purchases);
    }

    public static BuyPlayerState fresh(UUID playerId, int roundNumber, long timestamp) {
        return new BuyPlayerState(playerId, roundNumber, List.of(), timestamp);
    }

    /**
     * The same round keeps this instance and its history. Any other round, earlier or later,
     * starts an empty log, so purchases never carry across rounds.
     */
    public BuyPlayerState forRound(int newRound, long timestamp) {
        if (newRound == roundNumber) {
            return this;
        }
        return fresh(playerId, newRound, timestamp);
    }

    public BuyPlayerState add(BuyPurchaseRecord purchase, long timestamp) {
        ArrayList<BuyPurchaseRecord> next = new ArrayList<>(purchases);
        next.add(purchase);
        return new BuyPlayerState(playerId, roundNumber, next, timestamp);
    }

    /**
     * Marks each record with a matching transaction id as refunded and keeps the order. An unknown
     * id changes only the timestamp.
     */
    public BuyPlayerState refund(UUID transactionId, long timestamp) {
        ArrayList<BuyPurchaseRecord> next = new ArrayList<>(purchases.size());
        for (BuyPurchaseRecord purchase : purchases) {
            next.add(purchase.transactionId().equals(transactionId) ? purchase.asRefunded() : purchase);
        }
        return new BuyPlayerState(playerId, roundNumber, next, timestamp);
    }

    /**
     * Scans from newest to oldest and skips refunded records, returning the latest unrefunded
     * purchase or null when none remain.
     */
    public BuyPurchaseRecord lastRefundable() {
        for (int index = purchases.size() - 1; index >= 0; index--) {
            BuyPurchaseRecord value = purchases.get(index);
            if (!value.refunded()) {
                return value;
            }
        }
        return null;
    }
}
