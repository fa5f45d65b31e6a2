/*
 * Serves the class menu on the server. Each public method first finds the caller's match session
 * and membership, hands convoy modes to ConvoyClassMenuService, and otherwise picks a menu target
 * from the mode's equipment policy and the current phase. Ready and class menus are built as a
 * ClassMenuSnapshot that combines ReadyManager's ready-check state with per-class cards, then sent
 * through FenvanexZeroNetwork; the buy target is passed on to BuyMenuService. select applies the
 * choice through ClassManager before resending the class menu, so the result message arrives
 * together with the updated state.
 */
package com.fenvanex.zero.playerclass;

import com.fenvanex.zero.buy.BuyMenuService;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.equipment.ModeEquipmentPolicies;
import com.fenvanex.zero.equipment.ModeEquipmentPolicy;
import com.fenvanex.zero.equipment.ModeMenuTarget;
import com.fenvanex.zero.integration.TacticalGearBridge;
import com.fenvanex.zero.integration.TaczLoadoutFactory;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchPhase;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.mode.convoy.ConvoyRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassMenuService;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.ready.ReadyManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ClassMenuService {
    /**
     * Opens the menu that fits the session's mode and phase; a missing session or a player who is
     * not a member gets a localized message through m_5661_ instead.
     */
    public static void requestOpen(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        if (session == null) {
            player.m_5661_(LocalizedText.component(player, "§cМатчевая сессия не создана"), true);
            return;
        }
        MatchMember member = session.member(player.m_20148_()).orElse(null);
        if (member == null) {
            player.m_5661_(LocalizedText.component(player, "§cСначала войдите в матч: /lz match join"), true);
            return;
        }
        // Convoy modes are checked before the policy switch, so they never reach the generic
        // ready, buy or class menus below.
        if (ConvoyRules.supports(session.mode())) {
            ConvoyClassMenuService.requestOpen(player);
            return;
        }
        ModeEquipmentPolicy policy = ModeEquipmentPolicies.resolve(session.mode());
        switch (ModeMenuTarget.resolve(policy, session.phase())) {
            case READY -> sendReadyLobby(player, session, member, "", true);
            case BUY -> BuyMenuService.requestOpen(player);
            case CLASS -> {
                // Only this first-open path checks that the class registry is ready; refresh sends
                // the class menu without this check.
                if (!PlayerClassRegistry.activeReady()) {
                    player.m_5661_(LocalizedText.component(player,
                            "§cРеестр классов недоступен. Используйте /lz class check"), true);
                    return;
                }
                // Empty feedback with success true means the first open shows no status message.
                sendClassMenu(player, session, member, "", true);
            }
            case UNAVAILABLE -> player.m_5661_(LocalizedText.component(player,
                    "§eДля текущей фазы меню режима недоступно"), true);
        }
    }
    /**
     * Delegates the selection to ClassManager without checking the phase target. It then always
     * resends the class menu carrying the result's message and success flag, even in phases where
     * requestOpen would pick another menu.
     */
    public static void select(ServerPlayer player, String classId) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || member == null) {
            player.m_5661_(LocalizedText.component(player, "§cМатч или участник больше не существует"), true);
            return;
        }
        if (ConvoyRules.supports(session.mode())) {
            ConvoyClassMenuService.select(player, classId);
            return;
        }
        MatchActionResult result = ClassManager.get().selectClass(player, classId);
        sendClassMenu(player, session, member, result.message(), result.success());
    }
    /**
     * Uses the same routing as requestOpen but forwards the caller's feedback. It does not check
     * the registry for the CLASS target.
     */
    public static void refresh(ServerPlayer player, String feedback, boolean feedbackSuccess) {
        if (player == null || player.m_20194_() == null) return;
        MatchSession session = MatchManager.get().session(player.m_20194_()).orElse(null);
        MatchMember member = session == null ? null : session.member(player.m_20148_()).orElse(null);
        if (session == null || member == null) {
            player.m_5661_(LocalizedText.component(player, "§cМатч или участник больше не существует"), true);
            return;
        }
        if (ConvoyRules.supports(session.mode())) {
            ConvoyClassMenuService.refresh(player, feedback, feedbackSuccess);
            return;
        }
        ModeEquipmentPolicy policy = ModeEquipmentPolicies.resolve(session.mode());
        switch (ModeMenuTarget.resolve(policy, session.phase())) {
            case READY -> sendReadyLobby(player, session, member, feedback, feedbackSuccess);
            case BUY -> BuyMenuService.requestOpen(player);
            case CLASS -> sendClassMenu(player, session, member, feedback, feedbackSuccess);
            case UNAVAILABLE -> player.m_5661_(LocalizedText.component(player,
                    "§eДля текущей фазы меню режима недоступно"), true);
        }
    }
    /**
     * Sends a snapshot with no selected or pending class, canSelect false, the "ready_only" mode
     * and no cards, so only the ready-check fields carry data.
     */
    private static void sendReadyLobby(ServerPlayer player, MatchSession session, MatchMember member,
                                       String feedback, boolean feedbackSuccess) {
        var ready = ReadyManager.get().snapshot(player.m_20194_(), session, player.m_20148_());
        ClassMenuSnapshot empty = new ClassMenuSnapshot(session.id().toString(), session.phase().commandName(),
                member.team().commandName(), "", "", false, "ready_only", "",
                ready.ready(), ready.canToggle(), ready.readyCount(), ready.connectedParticipants(),
                ready.requiredReady(), ready.autoStartEnabled(), ready.lockReason(), List.of());
        FenvanexZeroNetwork.sendClassMenu(player, empty, feedback, feedbackSuccess);
    }
    private static void sendClassMenu(ServerPlayer player, MatchSession session, MatchMember member,
                                      String feedback, boolean feedbackSuccess) {
        String selected = ClassManager.get().selected(player.m_20194_(), player.m_20148_()).map(PlayerClassDefinition::id).orElse("");
        String pending = ClassManager.get().pending(player.m_20194_(), player.m_20148_()).map(PlayerClassDefinition::id).orElse("");
        boolean participant = member.role() == MatchRole.PARTICIPANT;
        // The policy is parsed from config on every send, so a config change shows up on the next
        // refresh.
        ClassChangePolicy policy = ClassChangePolicy.parse(FenvanexZeroConfig.CLASS_CHANGE_POLICY.get());
        // Worked cases: WAITING gives "immediate"; ACTIVE in a mode with respawn under
        // NEXT_RESPAWN gives "next_respawn"; ACTIVE in a mode without respawn gives "locked" with
        // canSelect false. Only a PARTICIPANT can select in either open case.
        boolean immediate = session.phase() == MatchPhase.WAITING;
        boolean respawn = session.phase() == MatchPhase.ACTIVE && session.mode().respawnEnabled()
                && policy == ClassChangePolicy.NEXT_RESPAWN;
        boolean canSelect = participant && (immediate || respawn);
        String mode = immediate ? "immediate" : respawn ? "next_respawn" : "locked";
        // Non-participants get the spectator reason first. Otherwise the wording depends on
        // whether the configured policy is NEXT_RESPAWN.
        String reason = canSelect ? "" : !participant
                ? "Наблюдатели не выбирают боевой класс"
                : policy == ClassChangePolicy.NEXT_RESPAWN ? "Сменить класс можно в ожидании или во время активного боя" : "Класс заблокирован после начала матча";

        List<ClassCardSnapshot> cards = new ArrayList<>();
        // Only classes enabled for the mode id become cards. They are ordered light, medium,
        // heavy, then the rest by id, so ids sniper, heavy, assault come out as heavy, assault,
        // sniper.
        PlayerClassRegistry.enabledForMode(session.mode().id()).stream()
            .sorted(Comparator.comparingInt(ClassMenuService::displayOrder)
                .thenComparing(PlayerClassDefinition::id))
            .map(definition -> toCard(player, session, member, definition))
            .forEach(cards::add);
        var ready = ReadyManager.get().snapshot(player.m_20194_(), session, player.m_20148_());
        ClassMenuSnapshot snapshot = new ClassMenuSnapshot(session.id().toString(), session.phase().commandName(),
                member.team().commandName(), selected, pending, canSelect, mode, reason,
                ready.ready(), ready.canToggle(), ready.readyCount(), ready.connectedParticipants(),
                ready.requiredReady(), ready.autoStartEnabled(), ready.lockReason(), cards);
        FenvanexZeroNetwork.sendClassMenu(player, snapshot, feedback, feedbackSuccess);
    }
    /**
     * Every unknown id shares rank 100, which makes the id comparison the tie-breaker among them.
     */
    private static int displayOrder(PlayerClassDefinition definition) {
        return switch (definition.id()) {
            case "light" -> 0;
            case "medium" -> 1;
            case "heavy" -> 2;
            default -> 100;
        };
    }
    /**
     * Builds one card from the class's loadout for the member's team. Absent weapons use
     * ItemStack.f_41583_ in place of a created gun.
     */
    private static ClassCardSnapshot toCard(ServerPlayer player, MatchSession session, MatchMember member,
                                            PlayerClassDefinition definition) {
        ClassResolvedLoadout loadout = definition.resolvedLoadout(member.team());
        ItemStack primary = loadout.primaryWeapon().present()
            ? TaczLoadoutFactory.createGun(loadout.primaryWeapon().gunId(), loadout.primaryWeapon().magazineAmmo()) : ItemStack.f_41583_;
        ItemStack secondary = loadout.secondaryWeapon().present()
            ? TaczLoadoutFactory.createGun(loadout.secondaryWeapon().gunId(), loadout.secondaryWeapon().magazineAmmo()) : ItemStack.f_41583_;
        List<ItemStack> armor = resolveItems(loadout.armor().itemIds());
        List<ItemStack> items = new ArrayList<>();
        for (ClassExtraItemDefinition extra : loadout.items()) {
            // Extra items whose id parses to null or is not registered are skipped. Counts below
            // one are raised to one, so a count of 0 gives a stack of 1.
            ResourceLocation id = ResourceLocation.m_135820_(extra.itemId());
            Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item == null) continue;
            items.add(new ItemStack(item, Math.max(1, extra.count())));
        }
        ClassPresentationDefinition presentation = definition.presentation();
        // With a playable team and maxPerTeam above zero, occupancy is counted within that team
        // against maxPerTeam. Otherwise the team passed is null and the limit is maxTotal.
        boolean teamLimit = member.team().playable() && definition.balance().maxPerTeam() > 0;
        int occupied = ClassManager.get().reservedCount(player.m_20194_(), session, definition.id(),
                teamLimit ? member.team() : null);
        int limit = teamLimit ? definition.balance().maxPerTeam() : definition.balance().maxTotal();
        // An empty problem string marks the class as selectable, and the same string is sent as
        // the reason.
        String problem = ClassManager.get().selectionProblem(player, definition.id());
        // The weight comes only from the resolved armor stacks and feeds both the movement penalty
        // and the effective speed shown on the card.
        float armorWeight = TacticalGearBridge.totalWeight(armor);
        return new ClassCardSnapshot(definition.id(), definition.displayName(), definition.description(),
                presentation.role(), loadout.primaryWeapon().gunId(), loadout.secondaryWeapon().gunId(),
                loadout.primaryWeapon().magazineAmmo(), loadout.primaryWeapon().reserveAmmo(),
                loadout.secondaryWeapon().magazineAmmo(), loadout.secondaryWeapon().reserveAmmo(),
                loadout.primaryWeapon().slot(), loadout.secondaryWeapon().slot(), armorWeight,
                TacticalGearBridge.movementPenaltyPercent(armorWeight),
                TacticalGearBridge.effectiveSpeedPercent(armorWeight), presentation.protection(),
                presentation.mobility(), presentation.firepower(), presentation.range(), presentation.accent(),
                occupied, limit, problem.isEmpty(), problem, definition.parkour().profile(),
                loadout.teamVariant(), member.team().commandName(), primary, secondary, armor, items);
    }
    /**
     * Turns item ids into single-item stacks in list order, dropping ids that parse to null or are
     * not registered.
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
    private ClassMenuService() {}
}
