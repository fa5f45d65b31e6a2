/*
 * Applies match input rules on the client once per tick phase. It blocks or redirects drop
 * presses, keeps the hotbar selection on occupied slots, locks the camera to first person while a
 * match runs, and sends convoy class ability, sniper aim and engineer rotation input to the
 * server. Each decision reads a fresh ClientHudState.snapshot(), and convoy decisions also read
 * ClientConvoyAbilityState.snapshot(). Held inputs are kept in static fields and sent only when
 * they change, so the server gets one message per press and one per release. Drop, hotbar and
 * ability handling runs in START; the class menu and spectator cycling run in END.
 */
package com.fenvanex.zero.client;

import com.fenvanex.zero.bomb.BombManager;
import com.fenvanex.zero.client.convoyclass.ClientConvoyAbilityState;
import com.fenvanex.zero.client.convoyclass.ClientEngineerBuildState;
import com.fenvanex.zero.client.convoyclass.EngineerBuildScreen;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.client.movement.ClientJumpEngine;
import com.fenvanex.zero.equipment.RoundEquipmentManager;
import com.fenvanex.zero.hud.HudSnapshot;
import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.match.MatchHotbarSelectionRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityChannel;
import com.fenvanex.zero.network.FenvanexZeroNetwork;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lozariszero", value = Dist.CLIENT)
public final class ClientInputEvents {
    /**
     * True while enforceFirstPerson holds the camera, so the camera from before the match is saved
     * once when the lock starts and restored once when it ends.
     */
    private static boolean perspectiveLocked;
    /**
     * Camera type restored when the lock ends; it stays FIRST_PERSON until a lock has saved
     * another value.
     */
    private static CameraType cameraBeforeMatch = CameraType.FIRST_PERSON;
    /**
     * Last selected hotbar slot that held an item, or -1 when none is known; retainOrFallback uses
     * it to choose a replacement when the selected slot is empty.
     */
    private static int lastOccupiedHotbarSlot = -1;
    /**
     * Last state sent to the server for each held input; the handlers send again only when the
     * current state differs from it.
     */
    private static boolean primaryAbilityDown;
    private static boolean alternateAbilityDown;
    private static boolean sniperAimDown;
    /**
     * Ticks left before another drop-blocked notice may show. It is set to 20 on each notice and
     * lowered once per START phase, so at most one notice appears per 20 ticks.
     */
    private static int blockedDropNoticeTicks;

    /**
     * Runs in both tick phases; steps outside the phase checks run twice per tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            ClientJumpEngine.beginTick(minecraft);
            if (blockedDropNoticeTicks > 0) {
                blockedDropNoticeTicks--;
            }
            interceptConvoyDrop(minecraft);
            interceptSearchDestroyDrop(minecraft);
            interceptEmptyHotbarKeys(minecraft);
            enforceOccupiedHotbarSlot(minecraft);
            handleSniperAim(minecraft);
            handleEngineerRotation(minecraft);
            handleAbilityKeys(minecraft);
        }
        // These two run in both phases, so a camera change or bomb stack change made between START
        // and END is handled again before the tick ends.
        enforceFirstPerson(minecraft);
        restoreObjectiveC4AfterSafeRelease(minecraft);
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientJumpEngine.endTick(minecraft);
        // The selection is checked again at END because slot contents can change between START and
        // END.
        enforceOccupiedHotbarSlot(minecraft);
        // Every queued press is drained, and a request is sent only while f_91074_ and f_91073_
        // exist and f_91080_ is null. Presses made outside those conditions are therefore thrown
        // away instead of firing later.
        while (ClientKeyMappings.OPEN_CLASS_MENU.m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null) {
                FenvanexZeroNetwork.requestClassMenu();
            }
        }
        HudSnapshot snapshot = ClientHudState.snapshot();
        // Cycling needs a visible spectator snapshot whose life state is "spectating" during a
        // running match; presses are drained either way.
        boolean teamSpectator = snapshot.visible()
                && snapshot.spectator()
                && "spectating".equals(snapshot.lifeState())
                && matchRunning(snapshot);
        while (ClientKeyMappings.SPECTATE_PREVIOUS.m_90859_()) {
            if (teamSpectator && minecraft.f_91080_ == null) {
                FenvanexZeroNetwork.cycleSpectator(-1);
            }
        }
        while (ClientKeyMappings.SPECTATE_NEXT.m_90859_()) {
            if (teamSpectator && minecraft.f_91080_ == null) {
                FenvanexZeroNetwork.cycleSpectator(1);
            }
        }
    }

    /**
     * HIGHEST priority lets this handler see the scroll before lower-priority listeners, and its
     * cancellation keeps normal hotbar scrolling from acting on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        double scrollDelta = event.getScrollDelta();
        if (scrollDelta != 0.0D && controlsEngineerBuildRotation(minecraft)) {
            // Scrolling up (positive delta) rotates by -1 and scrolling down by +1. The rotation
            // that ClientEngineerBuildState returns is sent as "rotate:<n>", and returning skips
            // the hotbar handling below.
            int rotation = ClientEngineerBuildState.rotate(scrollDelta > 0.0D ? -1 : 1);
            FenvanexZeroNetwork.sendEngineerBuildSelection("rotate:" + rotation);
            event.setCanceled(true);
            return;
        }
        if (!controlsOccupiedHotbar(minecraft) || scrollDelta == 0.0D) {
            return;
        }
        boolean[] occupied = occupiedSlots(minecraft);
        if (!MatchHotbarSelectionRules.hasOccupiedSlot(occupied)) {
            return;
        }
        int current = MatchHotbarSelectionRules.clampSlot(minecraft.f_91074_.m_150109_().f_35977_);
        // A positive delta steps toward a lower slot index; cycleOccupied picks the target from
        // the occupancy array.
        int direction = scrollDelta > 0.0D ? -1 : 1;
        int target = MatchHotbarSelectionRules.cycleOccupied(current, direction, occupied);
        // The event is canceled even when the target equals the current slot, so normal scrolling
        // can never land on an empty slot.
        event.setCanceled(true);
        if (target != current) {
            selectHotbarSlot(minecraft, target);
        }
    }

    /**
     * Each queued rotate press steps the rotation by +1 and sends the result, so two presses in
     * one tick send two messages.
     */
    private static void handleEngineerRotation(Minecraft minecraft) {
        if (!controlsEngineerBuildRotation(minecraft)) {
            while (ClientKeyMappings.ENGINEER_ROTATE.m_90859_()) {
                // Drain the command edge without mutating blueprint state off the Engineer tool.
            }
            return;
        }
        while (ClientKeyMappings.ENGINEER_ROTATE.m_90859_()) {
            int rotation = ClientEngineerBuildState.rotate(1);
            FenvanexZeroNetwork.sendEngineerBuildSelection("rotate:" + rotation);
        }
    }

    /**
     * True only while convoy abilities are usable, the class id is "mechanic", and MECHANIC_WRENCH
     * matches either of the two checked held stacks.
     */
    private static boolean controlsEngineerBuildRotation(Minecraft minecraft) {
        if (!controlsConvoyAbilities(minecraft)
                || !"mechanic".equals(ClientConvoyAbilityState.snapshot().classId())) {
            return false;
        }
        return minecraft.f_91074_.m_21205_().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get())
                || minecraft.f_91074_.m_21206_().m_150930_(FenvanexZeroItems.MECHANIC_WRENCH.get());
    }

    /**
     * Sends aim only when it changes. If any condition stops holding, for example a screen opens
     * or the life state leaves "alive"/"protected", a single false is sent.
     */
    private static void handleSniperAim(Minecraft minecraft) {
        boolean aimingNow = controlsConvoyAbilities(minecraft)
                && "sniper".equals(ClientConvoyAbilityState.snapshot().classId())
                && minecraft.f_91066_.f_92095_.m_90857_();
        if (aimingNow == sniperAimDown) {
            return;
        }
        FenvanexZeroNetwork.sendConvoySniperAim(aimingNow);
        sniperAimDown = aimingNow;
    }

    /**
     * The primary key is a held input that is sent when it changes. For a mechanic with
     * alternateEnabled, the alternate key opens EngineerBuildScreen instead of being sent as a
     * held input.
     */
    private static void handleAbilityKeys(Minecraft minecraft) {
        boolean available = controlsConvoyAbilities(minecraft);
        boolean primaryNow = available && ClientKeyMappings.CLASS_ABILITY_PRIMARY.m_90857_();
        boolean engineerBuildMenu = available
                && "mechanic".equals(ClientConvoyAbilityState.snapshot().classId())
                && ClientConvoyAbilityState.snapshot().alternateEnabled();
        boolean alternateNow = available
                && !engineerBuildMenu
                && ClientKeyMappings.CLASS_ABILITY_ALTERNATE.m_90857_();
        if (primaryNow != primaryAbilityDown) {
            FenvanexZeroNetwork.sendConvoyAbilityInput(ConvoyAbilityChannel.PRIMARY, primaryNow);
            primaryAbilityDown = primaryNow;
        }
        // Presses are drained even when the build menu is unavailable, so none opens it later.
        while (ClientKeyMappings.CLASS_ABILITY_ALTERNATE.m_90859_()) {
            if (engineerBuildMenu && minecraft.f_91080_ == null) {
                minecraft.m_91152_(new EngineerBuildScreen());
            }
        }
        // Forcing alternateAbilityDown to false means that once build-menu mode ends, the next
        // held alternate key counts as a change and is sent.
        if (engineerBuildMenu) {
            alternateAbilityDown = false;
            return;
        }
        if (alternateNow != alternateAbilityDown) {
            FenvanexZeroNetwork.sendConvoyAbilityInput(ConvoyAbilityChannel.ALTERNATE, alternateNow);
            alternateAbilityDown = alternateNow;
        }
    }

    /**
     * Shared gate for every convoy input. When any check fails, held inputs read as released, so
     * the change-only senders send a release.
     */
    private static boolean controlsConvoyAbilities(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return false;
        }
        HudSnapshot snapshot = ClientHudState.snapshot();
        if (!snapshot.visible() || snapshot.spectator() || snapshot.matchId().isBlank()) {
            return false;
        }
        if (!"convoy".equals(snapshot.modeHud().runtimeId())) {
            return false;
        }
        if (!"active".equals(snapshot.phase())) {
            return false;
        }
        return "alive".equals(snapshot.lifeState()) || "protected".equals(snapshot.lifeState());
    }

    /**
     * Saves the camera type on the first locked tick, forces FIRST_PERSON on every locked tick,
     * and restores the saved type on the first unlocked tick. The toggle key's held state is
     * cleared and its presses drained so it cannot switch the view during the match.
     */
    private static void enforceFirstPerson(Minecraft minecraft) {
        boolean lock = minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && matchRunning(ClientHudState.snapshot());
        if (lock) {
            if (!perspectiveLocked) {
                cameraBeforeMatch = minecraft.f_91066_.m_92176_();
                perspectiveLocked = true;
            }
            minecraft.f_91066_.f_92103_.m_7249_(false);
            while (minecraft.f_91066_.f_92103_.m_90859_()) {
                // Discard perspective toggles while the match runs.
            }
            if (minecraft.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            }
        } else if (perspectiveLocked) {
            perspectiveLocked = false;
            minecraft.f_91066_.m_92157_(cameraBeforeMatch);
        }
    }

    /**
     * Only the phases "countdown", "active" and "paused" count as running. A null or hidden
     * snapshot, a blank matchId or any other phase gives false.
     */
    private static boolean matchRunning(HudSnapshot snapshot) {
        return snapshot != null
                && snapshot.visible()
                && !snapshot.matchId().isBlank()
                && ("countdown".equals(snapshot.phase()) || "active".equals(snapshot.phase())
                || "paused".equals(snapshot.phase()));
    }

    /**
     * Drains hotbar key presses only for empty slots, so presses for occupied slots reach normal
     * handling. When no slot is occupied nothing is drained, and the hotbar then acts normally.
     */
    private static void interceptEmptyHotbarKeys(Minecraft minecraft) {
        if (!controlsOccupiedHotbar(minecraft)) {
            // Leaving hotbar control forgets the remembered slot, so a later match does not fall
            // back to a stale one.
            lastOccupiedHotbarSlot = -1;
            return;
        }
        boolean[] occupied = occupiedSlots(minecraft);
        if (!MatchHotbarSelectionRules.hasOccupiedSlot(occupied)) {
            return;
        }
        for (int slot = 0; slot < MatchHotbarSelectionRules.HOTBAR_SIZE; slot++) {
            if (!occupied[slot]) {
                while (minecraft.f_91066_.f_92056_[slot].m_90859_()) {
                    // Discard presses that would select an empty hotbar slot.
                }
            }
        }
    }

    /**
     * An occupied selection is remembered. Otherwise retainOrFallback picks a replacement from the
     * remembered slot and the occupancy array, and that replacement is selected and sent.
     */
    private static void enforceOccupiedHotbarSlot(Minecraft minecraft) {
        if (!controlsOccupiedHotbar(minecraft)) {
            lastOccupiedHotbarSlot = -1;
            return;
        }
        boolean[] occupied = occupiedSlots(minecraft);
        if (!MatchHotbarSelectionRules.hasOccupiedSlot(occupied)) {
            lastOccupiedHotbarSlot = -1;
            return;
        }
        int selected = MatchHotbarSelectionRules.clampSlot(minecraft.f_91074_.m_150109_().f_35977_);
        if (MatchHotbarSelectionRules.isOccupied(occupied, selected)) {
            lastOccupiedHotbarSlot = selected;
            return;
        }
        int replacement = MatchHotbarSelectionRules.retainOrFallback(selected, lastOccupiedHotbarSlot, occupied);
        if (replacement != selected) {
            selectHotbarSlot(minecraft, replacement);
        }
    }

    /**
     * Sets the slot locally, records it as the remembered occupied slot, and sends
     * ServerboundSetCarriedItemPacket so the server's selection matches. The packet is skipped
     * when m_91403_() returns null.
     */
    private static void selectHotbarSlot(Minecraft minecraft, int slot) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        int safeSlot = MatchHotbarSelectionRules.clampSlot(slot);
        minecraft.f_91074_.m_150109_().f_35977_ = safeSlot;
        lastOccupiedHotbarSlot = safeSlot;
        if (minecraft.m_91403_() != null) {
            minecraft.m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(safeSlot));
        }
    }

    /**
     * Marks a slot true when its stack is not empty. Without f_91074_ every slot is false, which
     * callers treat as nothing to enforce.
     */
    private static boolean[] occupiedSlots(Minecraft minecraft) {
        boolean[] occupied = new boolean[MatchHotbarSelectionRules.HOTBAR_SIZE];
        if (minecraft.f_91074_ == null) {
            return occupied;
        }
        for (int slot = 0; slot < occupied.length; slot++) {
            occupied[slot] = !minecraft.f_91074_.m_150109_().m_8020_(slot).m_41619_();
        }
        return occupied;
    }

    /**
     * Hotbar rules apply in every phase of a match with a non-blank id, unlike convoy abilities,
     * which also need phase "active".
     */
    private static boolean controlsOccupiedHotbar(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return false;
        }
        HudSnapshot snapshot = ClientHudState.snapshot();
        return snapshot.visible()
                && !snapshot.spectator()
                && !snapshot.matchId().isBlank();
    }

    /**
     * In convoy matches every drop press is drained. The notice is shown only when a press was
     * drained and the cooldown has run out.
     */
    private static void interceptConvoyDrop(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }
        HudSnapshot snapshot = ClientHudState.snapshot();
        if (!snapshot.visible()
                || snapshot.spectator()
                || snapshot.matchId().isBlank()
                || !"convoy".equals(snapshot.modeHud().runtimeId())) {
            return;
        }
        boolean blocked = false;
        while (minecraft.f_91066_.f_92094_.m_90859_()) {
            blocked = true;
        }
        if (blocked && blockedDropNoticeTicks <= 0) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237115_("message.lozariszero.convoy.drop_blocked"),
                    true);
            blockedDropNoticeTicks = 20;
        }
    }

    /**
     * Only a held round item whose dropAllowed is true is sent to the server as a drop request.
     * For any other held stack the drop key is left for normal handling, and unlike convoy no
     * matchId is required.
     */
    private static void interceptSearchDestroyDrop(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }
        HudSnapshot snapshot = ClientHudState.snapshot();
        if (!snapshot.visible()
                || snapshot.spectator()
                || !"search_destroy".equals(snapshot.modeHud().runtimeId())) {
            return;
        }
        ItemStack selected = minecraft.f_91074_.m_21205_();
        if (!RoundEquipmentManager.isRoundItem(selected)
                || !RoundEquipmentManager.dropAllowed(selected)) {
            return;
        }
        while (minecraft.f_91066_.f_92094_.m_90859_()) {
            FenvanexZeroNetwork.requestRoundItemDrop(Screen.m_96637_());
        }
    }

    /**
     * Checks every inventory slot. Stacks that BombManager.isBomb accepts go to
     * LrTacticalBridge.restoreObjectiveC4, and m_6596_ is called once if any call reported a
     * change, not once per stack.
     */
    private static void restoreObjectiveC4AfterSafeRelease(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        boolean changed = false;
        for (int slot = 0; slot < minecraft.f_91074_.m_150109_().m_6643_(); slot++) {
            ItemStack stack = minecraft.f_91074_.m_150109_().m_8020_(slot);
            if (BombManager.isBomb(stack) && LrTacticalBridge.restoreObjectiveC4(stack)) {
                changed = true;
            }
        }
        if (changed) {
            minecraft.f_91074_.m_150109_().m_6596_();
        }
    }

    private ClientInputEvents() {
    }
}
