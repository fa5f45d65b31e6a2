/*
 * Delivers the class-selection menu state and a feedback message to the client. encode writes the
 * menu header, the ready-check fields, up to 12 class cards through writeCard, and then the
 * feedback. decode reads them back in the same order, rebuilding each card with readCard. handle
 * runs ClientPacketHandler.handleClassMenu on the main thread, on the client only. Nothing in the
 * stream marks where one field ends and the next begins, so any change to the order or types on
 * one side must be made on the other as well.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.playerclass.ClassCardSnapshot;
import com.fenvanex.zero.playerclass.ClassMenuSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ClassMenuPacket(
        ClassMenuSnapshot snapshot,
        String feedback,
        boolean feedbackSuccess
) {
    /**
     * Normalizes feedback before encode sees it: null becomes empty, and text over 240 characters
     * is cut to 240, matching the number used when feedback is written and read.
     */
    public ClassMenuPacket {
        feedback = feedback == null ? "" : feedback;
        if (feedback.length() > 240) feedback = feedback.substring(0, 240);
    }

    public static void encode(ClassMenuPacket packet, FriendlyByteBuf buffer) {
        ClassMenuSnapshot menu = packet.snapshot();
        buffer.m_130072_(menu.matchId(), 40);
        buffer.m_130072_(menu.phase(), 24);
        buffer.m_130072_(menu.team(), 24);
        buffer.m_130072_(menu.selectedClassId(), 40);
        buffer.m_130072_(menu.pendingClassId(), 40);
        buffer.writeBoolean(menu.canSelect());
        buffer.m_130072_(menu.selectionMode(), 24);
        buffer.m_130072_(menu.lockReason(), 180);
        buffer.writeBoolean(menu.ready());
        buffer.writeBoolean(menu.canToggleReady());
        // The three ready counters go out in the order readyCount, connectedParticipants,
        // requiredReady, and decode assigns them by position, so swapping two writes here would
        // silently swap the values on the client.
        buffer.m_130130_(menu.readyCount());
        buffer.m_130130_(menu.connectedParticipants());
        buffer.m_130130_(menu.requiredReady());
        buffer.writeBoolean(menu.autoStartEnabled());
        buffer.m_130072_(menu.readyLockReason(), 180);

        // At most 12 cards are sent. The count and the sublist use the same min, so with 15
        // classes the count is 12 and cards 0 through 11 follow.
        buffer.m_130130_(Math.min(12, menu.classes().size()));
        for (ClassCardSnapshot card : menu.classes().subList(0, Math.min(12, menu.classes().size()))) writeCard(buffer, card);
        buffer.m_130072_(packet.feedback(), 240);
        buffer.writeBoolean(packet.feedbackSuccess());
    }

    /**
     * Reads fields strictly in encode's order; the local names differ from the accessors, but the
     * constructor call maps them back by position.
     */
    public static ClassMenuPacket decode(FriendlyByteBuf buffer) {
        String matchId = buffer.m_130136_(40);
        String phase = buffer.m_130136_(24);
        String team = buffer.m_130136_(24);
        String selected = buffer.m_130136_(40);
        String pending = buffer.m_130136_(40);
        boolean canSelect = buffer.readBoolean();
        String mode = buffer.m_130136_(24);
        String lockReason = buffer.m_130136_(180);
        boolean ready = buffer.readBoolean();
        boolean canToggleReady = buffer.readBoolean();
        int readyCount = buffer.m_130242_();
        int connectedParticipants = buffer.m_130242_();
        int requiredReady = buffer.m_130242_();
        boolean autoStartEnabled = buffer.readBoolean();
        String readyLockReason = buffer.m_130136_(180);
        // The card count is clamped to 0..12 before allocating, so a negative value gives an empty
        // list.
        int size = Math.max(0, Math.min(12, buffer.m_130242_()));
        List<ClassCardSnapshot> cards = new ArrayList<>(size);
        for (int i = 0; i < size; i++) cards.add(readCard(buffer));
        String feedback = buffer.m_130136_(240);
        boolean success = buffer.readBoolean();
        return new ClassMenuPacket(new ClassMenuSnapshot(matchId, phase, team, selected, pending, canSelect, mode, lockReason, ready, canToggleReady, readyCount, connectedParticipants, requiredReady, autoStartEnabled, readyLockReason, cards), feedback, success);
    }

    /**
     * Queues the client handler on the main thread and runs it only on the client distribution;
     * the packet is marked handled either way.
     */
    public static void handle(ClassMenuPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleClassMenu(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Writes one card. Each write has a matching read at the same position in readCard, so a field
     * must be added or removed in both places.
     */
    private static void writeCard(FriendlyByteBuf buffer, ClassCardSnapshot card) {
        buffer.m_130072_(card.id(), 40);
        buffer.m_130072_(card.displayName(), 80);
        buffer.m_130072_(card.description(), 240);
        buffer.m_130072_(card.role(), 120);
        buffer.m_130072_(card.primaryWeaponId(), 120);
        buffer.m_130072_(card.secondaryWeaponId(), 120);
        buffer.m_130130_(card.primaryMagazineAmmo());
        buffer.m_130130_(card.primaryReserveAmmo());
        buffer.m_130130_(card.secondaryMagazineAmmo());
        buffer.m_130130_(card.secondaryReserveAmmo());
        // The slots and the stat values below are written as single bytes, so only their low 8
        // bits travel, and readCard gets them back as 0..255.
        buffer.writeByte(card.primarySlot());
        buffer.writeByte(card.secondarySlot());
        buffer.writeFloat(card.armorWeight());
        buffer.writeByte(card.movementPenaltyPercent());
        buffer.writeByte(card.effectiveSpeedPercent());
        buffer.writeByte(card.protection());
        buffer.writeByte(card.mobility());
        buffer.writeByte(card.firepower());
        buffer.writeByte(card.range());
        buffer.m_130072_(card.accent(), 20);
        buffer.m_130130_(card.occupied());
        buffer.m_130130_(card.limit());
        buffer.writeBoolean(card.selectable());
        buffer.m_130072_(card.unavailableReason(), 180);
        buffer.m_130072_(card.parkourProfile(), 20);
        buffer.writeBoolean(card.teamVariant());
        buffer.m_130072_(card.team(), 20);
        // The primary and secondary icons are always written, one stack each, before the two
        // counted icon lists.
        buffer.m_130055_(card.primaryIcon());
        buffer.m_130055_(card.secondaryIcon());
        buffer.m_130130_(card.armorIcons().size());
        for (ItemStack icon : card.armorIcons()) buffer.m_130055_(icon);
        // Extra icons are capped at 8, and the count and the sublist use the same bound.
        buffer.m_130130_(Math.min(8, card.extraIcons().size()));
        for (ItemStack icon : card.extraIcons().subList(0, Math.min(8, card.extraIcons().size()))) buffer.m_130055_(icon);
    }

    /**
     * Rebuilds a card by reading each field in the order writeCard wrote it and passing them
     * positionally to the record constructor.
     */
    private static ClassCardSnapshot readCard(FriendlyByteBuf buffer) {
        String id = buffer.m_130136_(40);
        String name = buffer.m_130136_(80);
        String description = buffer.m_130136_(240);
        String role = buffer.m_130136_(120);
        String primary = buffer.m_130136_(120);
        String secondary = buffer.m_130136_(120);
        int primaryAmmo = buffer.m_130242_();
        int primaryReserve = buffer.m_130242_();
        int secondaryAmmo = buffer.m_130242_();
        int secondaryReserve = buffer.m_130242_();
        // readUnsignedByte yields 0..255, so these byte-sized values are never negative.
        int primarySlot = buffer.readUnsignedByte();
        int secondarySlot = buffer.readUnsignedByte();
        float armorWeight = buffer.readFloat();
        int movementPenaltyPercent = buffer.readUnsignedByte();
        int effectiveSpeedPercent = buffer.readUnsignedByte();
        int protection = buffer.readUnsignedByte();
        int mobility = buffer.readUnsignedByte();
        int firepower = buffer.readUnsignedByte();
        int range = buffer.readUnsignedByte();
        String accent = buffer.m_130136_(20);
        int occupied = buffer.m_130242_();
        int limit = buffer.m_130242_();
        boolean selectable = buffer.readBoolean();
        String unavailableReason = buffer.m_130136_(180);
        String parkourProfile = buffer.m_130136_(20);
        boolean teamVariant = buffer.readBoolean();
        String team = buffer.m_130136_(20);
        ItemStack primaryIcon = buffer.m_130267_();
        ItemStack secondaryIcon = buffer.m_130267_();
        // The armor icon count is clamped to 0..4 before that many stacks are read.
        int armorIconCount = Math.max(0, Math.min(4, buffer.m_130242_()));
        List<ItemStack> armorIcons = new ArrayList<>(armorIconCount);
        for (int i = 0; i < armorIconCount; i++) armorIcons.add(buffer.m_130267_());
        // Extra icons are clamped to 0..8, the same cap writeCard applies.
        int extraIconCount = Math.max(0, Math.min(8, buffer.m_130242_()));
        List<ItemStack> extraIcons = new ArrayList<>(extraIconCount);
        for (int i = 0; i < extraIconCount; i++) extraIcons.add(buffer.m_130267_());
        return new ClassCardSnapshot(id, name, description, role, primary, secondary, primaryAmmo, primaryReserve, secondaryAmmo, secondaryReserve, primarySlot, secondarySlot, armorWeight, movementPenaltyPercent, effectiveSpeedPercent, protection, mobility, firepower, range, accent, occupied, limit, selectable, unavailableReason, parkourProfile, teamVariant, team, primaryIcon, secondaryIcon, armorIcons, extraIcons);
    }
}
