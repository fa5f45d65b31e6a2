/*
 * Delivers a buy-menu snapshot and a feedback message to the client. encode writes the snapshot
 * header fields, then the category list, then the item list through writeItem, then the feedback.
 * decode reads the same fields back in that exact order, rebuilding each item through readItem.
 * handle queues the client handler on the main thread. Lists are capped on both sides at 16
 * categories, 128 items and 12 tags per item.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.buy.BuyMenuItemSnapshot;
import com.fenvanex.zero.buy.BuyMenuSnapshot;
import com.fenvanex.zero.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BuyMenuPacket(BuyMenuSnapshot snapshot, String feedback, boolean feedbackSuccess) {
    /**
     * Null feedback becomes an empty string and longer text is cut to 240 characters through safe,
     * so encode never sees null or an over-long message; a 300-character message keeps its first
     * 240.
     */
    public BuyMenuPacket { feedback = safe(feedback, 240); }
    public static void encode(BuyMenuPacket packet, FriendlyByteBuf buffer) {
        // The order of these writes is the wire format. decode must read the same fields in the
        // same order, and each string's number must match the one passed when reading it, or every
        // later field is read from the wrong bytes.
        BuyMenuSnapshot s = packet.snapshot(); buffer.m_130072_(s.matchId(), 40); buffer.m_130072_(s.phase(), 24); buffer.m_130072_(s.team(), 24); buffer.m_130072_(s.role(), 24);
        buffer.m_130130_(s.roundNumber()); buffer.m_130130_(s.balance()); buffer.m_130130_(s.lossStreak()); buffer.m_130130_(s.nextLossReward()); buffer.m_130130_(s.remainingTicks());
        buffer.writeBoolean(s.canBuy()); buffer.writeBoolean(s.canRefund()); buffer.m_130072_(s.lockReason(), 180);
        // The count written is the capped size, so with 20 categories it writes 16 and then
        // exactly those first 16, keeping the count and the entries in agreement.
        buffer.m_130130_(Math.min(16, s.categories().size())); for (String category : s.categories().stream().limit(16).toList()) buffer.m_130072_(category, 32);
        // Items follow the same pattern with a cap of 128, each one serialized by writeItem.
        buffer.m_130130_(Math.min(128, s.items().size())); for (BuyMenuItemSnapshot item : s.items().stream().limit(128).toList()) writeItem(buffer, item);
        buffer.m_130072_(packet.feedback(), 240); buffer.writeBoolean(packet.feedbackSuccess());
    }
    public static BuyMenuPacket decode(FriendlyByteBuf buffer) {
        String matchId = buffer.m_130136_(40); String phase = buffer.m_130136_(24); String team = buffer.m_130136_(24); String role = buffer.m_130136_(24);
        int round = buffer.m_130242_(); int balance = buffer.m_130242_(); int streak = buffer.m_130242_(); int loss = buffer.m_130242_(); int remaining = buffer.m_130242_(); boolean canBuy = buffer.readBoolean(); boolean canRefund = buffer.readBoolean(); String lock = buffer.m_130136_(180);
        // The received count is clamped into 0..16 before the list is allocated, so a negative
        // count yields an empty list and the loop never runs.
        int categoryCount = Math.max(0, Math.min(16, buffer.m_130242_())); List<String> categories = new ArrayList<>(categoryCount); for (int i = 0; i < categoryCount; i++) categories.add(buffer.m_130136_(32));
        // Items are clamped into 0..128 the same way, and each is rebuilt by readItem, which must
        // consume exactly what writeItem produced.
        int itemCount = Math.max(0, Math.min(128, buffer.m_130242_())); List<BuyMenuItemSnapshot> items = new ArrayList<>(itemCount); for (int i = 0; i < itemCount; i++) items.add(readItem(buffer));
        String feedback = buffer.m_130136_(240); boolean success = buffer.readBoolean();
        return new BuyMenuPacket(new BuyMenuSnapshot(matchId, phase, team, role, round, balance, streak, loss, remaining, canBuy, canRefund, lock, categories, items), feedback, success);
    }
    /**
     * enqueueWork moves the work onto the main thread, and DistExecutor runs the handler only on
     * the client distribution. The nested lambda keeps ClientPacketHandler from being touched on a
     * dedicated server. The packet is marked handled whichever way that branch goes.
     */
    public static void handle(BuyMenuPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleBuyMenu(packet))); context.setPacketHandled(true); }
    /**
     * Serializes one item in a fixed sequence that readItem mirrors step by step, including the
     * tag count capped at 12 and the icon stack written last.
     */
    private static void writeItem(FriendlyByteBuf b, BuyMenuItemSnapshot i) {
        b.m_130072_(i.id(), 48); b.m_130072_(i.displayName(), 96); b.m_130072_(i.type(), 32); b.m_130072_(i.category(), 32); b.m_130072_(i.sourceId(), 160);
        b.m_130130_(i.price()); b.m_130130_(i.killReward()); b.m_130130_(i.owned()); b.m_130130_(i.limit()); b.m_130130_(i.defaultAmmo()); b.m_130130_(i.reserveAmmo()); b.m_130130_(i.count());
        b.m_130072_(i.equipmentSlot(), 24); b.m_130130_(Math.min(12, i.tags().size())); for (String tag : i.tags().stream().limit(12).toList()) b.m_130072_(tag, 32);
        b.m_130072_(i.actionLabel(), 32); b.writeFloat(i.weight()); b.m_130130_(i.movementPenaltyPercent()); b.writeBoolean(i.parkourBlocked());
        b.m_130130_(i.power()); b.m_130130_(i.control()); b.m_130130_(i.mobility()); b.m_130130_(i.magazineSize());
        b.writeBoolean(i.selectable()); b.m_130072_(i.unavailableReason(), 180); b.m_130055_(i.icon());
    }
    /**
     * Reads one item back in writeItem's order, clamping the tag count to 0..12 before reading
     * that many tags, then builds the record positionally.
     */
    private static BuyMenuItemSnapshot readItem(FriendlyByteBuf b) {
        String id = b.m_130136_(48); String name = b.m_130136_(96); String type = b.m_130136_(32); String category = b.m_130136_(32); String source = b.m_130136_(160);
        int price = b.m_130242_(); int reward = b.m_130242_(); int owned = b.m_130242_(); int limit = b.m_130242_(); int ammo = b.m_130242_(); int reserve = b.m_130242_(); int count = b.m_130242_();
        String slot = b.m_130136_(24); int tagCount = Math.max(0, Math.min(12, b.m_130242_())); List<String> tags = new ArrayList<>(tagCount); for (int i = 0; i < tagCount; i++) tags.add(b.m_130136_(32));
        String action = b.m_130136_(32); float weight = b.readFloat(); int speedPenalty = b.m_130242_(); boolean parkourBlocked = b.readBoolean();
        int power = b.m_130242_(); int control = b.m_130242_(); int mobility = b.m_130242_(); int magazine = b.m_130242_();
        boolean selectable = b.readBoolean(); String reason = b.m_130136_(180); ItemStack icon = b.m_130267_();
        return new BuyMenuItemSnapshot(id, name, type, category, source, price, reward, owned, limit, ammo, reserve, count, slot, tags, action, weight, speedPenalty, parkourBlocked, power, control, mobility, magazine, selectable, reason, icon);
    }
    /**
     * Null becomes an empty string, and only strings longer than max are cut; with max 240 a
     * string of exactly 240 characters passes unchanged.
     */
    private static String safe(String v, int max) { String n = v == null ? "" : v; return n.length() <= max ? n : n.substring(0, max); }
}
