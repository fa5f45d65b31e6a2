/*
 * Builds the full Convoy class menu for one player and sends it over the network. All three entry
 * points look up the player's match session and member first. requestOpen also requires the role
 * registry to be ready, select passes the choice to ConvoyClassManager and shows its result
 * message, and refresh silently returns when no match or member exists. send then combines the
 * selected and pending class, the phase-based selection mode, the ready state and one card per
 * enabled class into a single ClassMenuSnapshot.
 */
package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.integration.LrTacticalBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassCardSnapshot;
import com.fenvanex.zero.playerclass.ClassExtraItemDefinition;
import com.fenvanex.zero.playerclass.ClassMenuSnapshot;
import com.fenvanex.zero.playerclass.ClassResolvedLoadout;
import com.fenvanex.zero.ready.ReadyManager;
import com.fenvanex.zero.ready.ReadySnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Готовит полный снимок меню Convoy. */
public final class ConvoyClassMenuService {
    public static void requestOpen(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        // A missing session or member produces a red action-bar message instead of a menu.
        if (session == null || member == null) {
            player.m_5661_(LocalizedText.component(player, "§cМатч или участник не существует"), true);
            return;
        }
        // The menu is not opened while the registry is not ready; the message points to the class
        // check command.
        if (!ConvoyClassRegistry.activeReady()) {
            player.m_5661_(LocalizedText.component(player,
                    "§cРеестр ролей Convoy недоступен. Используйте /lz convoy class check"), true);
            return;
        }
        send(player, session, member, "", true);
    }

    public static void select(ServerPlayer player, String classId) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || member == null) {
            player.m_5661_(LocalizedText.component(player, "§cМатч или участник больше не существует"), true);
            return;
        }
        // The menu is sent even when selection fails, so the player sees the refusal message
        // together with the current state.
        MatchActionResult result = ConvoyClassManager.get().selectClass(player, classId);
        send(player, session, member, result.message(), result.success());
    }

    public static void refresh(ServerPlayer player, String feedback, boolean success) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        // Unlike the other entry points, refresh gives no message when the player is no longer in
        // a match; it only refreshes an open menu.
        if (session == null || member == null) return;
        send(player, session, member, feedback, success);
    }

    private static void send(ServerPlayer player, MatchSession session, MatchMember member, String feedback,
                             boolean feedbackSuccess) {
        String selected = ConvoyClassManager.get().selected(player.m_20194_(), player.m_20148_())
                .map(ConvoyClassDefinition::id).orElse("");
        String pending = ConvoyClassManager.get().pending(player.m_20194_(), player.m_20148_())
                .map(ConvoyClassDefinition::id).orElse("");
        boolean participant = member.role() == MatchRole.PARTICIPANT;
        // Phases map to modes as follows: WAITING or COUNTDOWN gives convoy_immediate, ACTIVE or
        // PAUSED gives convoy_respawn, and any other phase gives convoy_locked. Selection also
        // requires the participant role.
        boolean immediate = session.phase() == MatchPhase.WAITING || session.phase() == MatchPhase.COUNTDOWN;
        boolean queued = session.phase() == MatchPhase.ACTIVE || session.phase() == MatchPhase.PAUSED;
        boolean canSelect = participant && (immediate || queued);
        String selectionMode = immediate ? "convoy_immediate" : queued ? "convoy_respawn" : "convoy_locked";
        // The lock reason is empty when selection is allowed. Otherwise it names spectators first,
        // so a non-participant gets that reason in every phase; a participant in a locked phase is
        // told roles change before the match or for the next wave.
        String lockReason = canSelect ? "" : !participant
                ? "Наблюдатели не выбирают роль"
                : "Роль можно менять до матча или для следующей волны";
        // One card per enabled class, in the order ConvoyClassRegistry.enabled() returns them;
        // disabled classes never reach the client.
        List<ClassCardSnapshot> cards = ConvoyClassRegistry.enabled().stream()
                .map(definition -> toCard(player, session, member, definition)).toList();
        // The ready fields are copied from ReadyManager's snapshot for this player, so the menu
        // and the ready state are sent together.
        ReadySnapshot ready = ReadyManager.get().snapshot(player.m_20194_(), session, player.m_20148_());
        ClassMenuSnapshot snapshot = new ClassMenuSnapshot(
                session.id().toString(), session.phase().commandName(), member.team().commandName(), selected,
                pending, canSelect, selectionMode, lockReason,
                ready.ready(), ready.canToggle(), ready.readyCount(), ready.connectedParticipants(),
                ready.requiredReady(), ready.autoStartEnabled(), ready.lockReason(), cards);
        FenvanexZeroNetwork.sendClassMenu(player, snapshot, feedback, feedbackSuccess);
    }

    private static ClassCardSnapshot toCard(ServerPlayer player, MatchSession session, MatchMember member,
                                            ConvoyClassDefinition definition) {
        ClassResolvedLoadout loadout = definition.loadout();
        // A weapon that is not present becomes the empty ItemStack constant, so the card still has
        // primary and secondary stacks for display.
        ItemStack primary = loadout.primaryWeapon().present()
                ? TaczLoadoutFactory.createGun(loadout.primaryWeapon().gunId(),
                        loadout.primaryWeapon().magazineAmmo(), loadout.primaryWeapon().preset()) : ItemStack.f_41583_;
        ItemStack secondary = loadout.secondaryWeapon().present()
                ? TaczLoadoutFactory.createGun(loadout.secondaryWeapon().gunId(),
                        loadout.secondaryWeapon().magazineAmmo(), loadout.secondaryWeapon().preset()) : ItemStack.f_41583_;
        List<ItemStack> armor = resolveItems(loadout.armor().itemIds());
        List<ItemStack> extras = new ArrayList<>();
        for (ClassExtraItemDefinition extra : loadout.items()) {
            // LrTactical melee ids are built through the bridge and dropped if the resulting stack
            // is empty; all other ids go through the Forge item registry.
            if (LrTacticalBridge.meleeExists(extra.itemId())) {
                ItemStack melee = LrTacticalBridge.createMelee(extra.itemId());
                if (!melee.m_41619_()) extras.add(melee);
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(extra.itemId());
            Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
            // Unknown or unparsable ids are skipped silently. A count of 0 or less is shown as 1.
            if (item != null) extras.add(new ItemStack(item, Math.max(1, extra.count())));
        }
        // A positive maxPerTeam on a playable team counts occupancy only within the member's team
        // against that cap; otherwise the whole session is counted against maxTotal. Example:
        // maxPerTeam 2 gives a team count with limit 2, while maxPerTeam 0 gives a session-wide
        // count with limit maxTotal.
        boolean teamLimited = member.team().playable() && definition.balance().maxPerTeam() > 0;
        int occupied = ConvoyClassManager.get().reservedCount(player.m_20194_(), session, definition.id(),
                teamLimited ? member.team() : null);
        int limit = teamLimited ? definition.balance().maxPerTeam() : definition.balance().maxTotal();
        // The card is marked selectable exactly when this problem text is blank, and the text
        // itself is shown as the reason.
        String problem = ConvoyClassManager.get().selectionProblem(player, definition.id());
        return new ClassCardSnapshot(definition.id(), definition.displayName(), definition.description(),
                definition.presentation().role(), loadout.primaryWeapon().gunId(), loadout.secondaryWeapon().gunId(),
                loadout.primaryWeapon().magazineAmmo(), loadout.primaryWeapon().reserveAmmo(),
                loadout.secondaryWeapon().magazineAmmo(), loadout.secondaryWeapon().reserveAmmo(),
                loadout.primaryWeapon().slot(), loadout.secondaryWeapon().slot(),
                (float) definition.maxHealth(), definition.movementPenaltyPercent(), definition.effectiveSpeedPercent(),
                definition.presentation().protection(), definition.presentation().mobility(),
                definition.presentation().firepower(), definition.presentation().range(),
                definition.presentation().accent(), occupied, limit, problem.isBlank(), problem,
                definition.parkour().profile(), false, member.team().commandName(), primary, secondary, armor, extras);
    }

    /**
     * Turns armor ids into single-item stacks in list order. Ids that m_135820_ returns null for,
     * or that are not registered, are dropped without notice.
     */
    private static List<ItemStack> resolveItems(List<String> ids) {
        List<ItemStack> result = new ArrayList<>();
        for (String rawId : ids) {
            ResourceLocation id = ResourceLocation.m_135820_(rawId);
            Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item != null) result.add(new ItemStack(item));
        }
        return result;
    }

    private ConvoyClassMenuService() {}
}
