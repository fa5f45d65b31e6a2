/*
 * Builds the "class" command tree and implements each of its handlers: showing the caller's
 * current and pending class, opening the class menu, listing and inspecting classes, validating
 * the registry, per-match statistics with a rough balance verdict, policy display and reload.
 * Every handler reads live data from PlayerClassRegistry, ClassManager or FenvanexZeroConfig at
 * call time and keeps no state of its own. Output lines carry section-sign color codes and go out
 * through send or error, which pass the text through LocalizedText. Handlers return 1 on success
 * and 0 on failure, and that value becomes the command's result.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.integration.ParCoolClassRestrictionBridge;
import com.fenvanex.zero.integration.TacticalGearBridge;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.playerclass.ClassChangePolicy;
import com.fenvanex.zero.playerclass.ClassLoadReport;
import com.fenvanex.zero.playerclass.ClassManager;
import com.fenvanex.zero.playerclass.ClassMenuService;
import com.fenvanex.zero.playerclass.ClassPerformanceState;
import com.fenvanex.zero.playerclass.ClassResolvedLoadout;
import com.fenvanex.zero.playerclass.PlayerClassDefinition;
import com.fenvanex.zero.playerclass.PlayerClassRegistry;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class FenvanexClassCommands {
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        // The bare class id argument is added after the named subcommands because Brigadier
        // prefers a literal child whose name matches the input. So "/class list" always runs the
        // list handler, and a class whose id equals a subcommand name cannot be selected through
        // the shortcut. Only reload carries a requires check, so every other branch is open to any
        // source that reaches this node.
        return Commands.m_82127_("class")
                .executes(context -> show(context.getSource()))
                .then(Commands.m_82127_("menu")
                        .executes(context -> menu(context.getSource())))
                .then(Commands.m_82127_("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PlayerClassRegistry.snapshot().keySet(), builder))
                                .executes(context -> info(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("check")
                        .executes(context -> check(context.getSource())))
                .then(Commands.m_82127_("stats")
                        .executes(context -> stats(context.getSource())))
                .then(Commands.m_82127_("balance")
                        .executes(context -> balance(context.getSource())))
                .then(Commands.m_82127_("policy")
                        .executes(context -> policy(context.getSource())))
                .then(Commands.m_82127_("reload")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> reload(context.getSource())))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(PlayerClassRegistry.snapshot().keySet(), builder))
                        .executes(context -> select(context.getSource(), StringArgumentType.getString(context, "id"))));
    }

    /**
     * A source that is not a player makes the player lookup throw, and the handler falls back to
     * the class list instead of failing. A player without a match session gets an error and result
     * 0. The pending class line appears only when ClassManager reports one.
     */
    private static int show(CommandSourceStack source) {
        ServerPlayer player;
        try { player = source.m_81375_(); }
        catch (CommandSyntaxException exception) { return list(source); }
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            error(source, "Матчевая сессия не создана");
            return 0;
        }
        PlayerClassDefinition selected = ClassManager.get().selected(source.m_81377_(), player.m_20148_()).orElse(null);
        PlayerClassDefinition pending = ClassManager.get().pending(source.m_81377_(), player.m_20148_()).orElse(null);
        send(source, "§6§lКлассы FenvanexZERO");
        send(source, "§fВыбран: " + (selected == null ? "§7не выбран" : "§a" + selected.displayName() + " §8(§7" + selected.id() + "§8)"));
        if (pending != null) {
            send(source, "§fПосле смерти: §e" + pending.displayName() + " §8(§7" + pending.id() + "§8)");
        }
        send(source, "§7Нажмите §fG§7 или используйте §f/lz class menu§7.");
        // The policy is parsed from the raw config string on every call, so a changed config value
        // shows up here without a reload.
        send(source, "§7Политика смены: §f" + ClassChangePolicy.parse(FenvanexZeroConfig.CLASS_CHANGE_POLICY.get()).configName());
        return 1;
    }

    private static int menu(CommandSourceStack source) {
        try {
            ClassMenuService.requestOpen(source.m_81375_());
            return 1;
        } catch (CommandSyntaxException exception) {
            error(source, "Команда доступна только игроку");
            return 0;
        }
    }

    /**
     * Disabled definitions are skipped and the rest are sorted by id so the output order is
     * stable. The handler returns 1 even when no class is enabled and only the header is printed.
     */
    private static int list(CommandSourceStack source) {
        send(source, "§6§lДоступные классы");
        PlayerClassRegistry.snapshot().values().stream()
                .filter(PlayerClassDefinition::enabled)
                .sorted(Comparator.comparing(PlayerClassDefinition::id))
                .forEach(definition -> send(source,
                        "§7- §f" + definition.id() + " §8— §e" + definition.displayName()
                                + "§7: " + definition.description()
                                + (definition.defaultClass() ? " §a[по умолчанию]" : "")));
        return 1;
    }

    /**
     * ClassManager decides whether the selection is allowed. Its message is shown as an error on
     * failure and in green on success, so the wording comes from the manager, not from this
     * handler.
     */
    private static int select(CommandSourceStack source, String id) {
        try {
            MatchActionResult result = ClassManager.get().selectClass(source.m_81375_(), id);
            if (!result.success()) {
                error(source, result.message());
                return 0;
            }
            send(source, "§a" + result.message());
            return 1;
        } catch (CommandSyntaxException exception) {
            error(source, "Команда доступна только игроку");
            return 0;
        }
    }

    /**
     * The id is looked up directly, so an id that is not in the registry gets an error and result
     * 0. In the limit lines a value of 0 means no limit, and an empty allowed-modes list is shown
     * as all modes.
     */
    private static int info(CommandSourceStack source, String id) {
        PlayerClassDefinition definition = PlayerClassRegistry.get(id).orElse(null);
        if (definition == null) {
            error(source, "Неизвестный класс: " + id);
            return 0;
        }
        send(source, "§6§l" + definition.displayName() + " §8(§7" + definition.id() + "§8)");
        send(source, "§7" + definition.description());
        send(source, "§fОсновное: §b" + value(definition.primaryWeapon().gunId()));
        send(source, "§fВторичное: §b" + value(definition.secondaryWeapon().gunId()));
        send(source, "§fБроня: §b" + definition.armor().itemIds().size() + " элемента");
        send(source, "§fРежимы: §b" + (definition.allowedModes().isEmpty() ? "все" : String.join(", ", definition.allowedModes())));
        send(source, "§fЛимит на команду: §b" + (definition.balance().maxPerTeam() == 0 ? "без лимита" : definition.balance().maxPerTeam()));
        send(source, "§fОбщий лимит: §b" + (definition.balance().maxTotal() == 0 ? "без лимита" : definition.balance().maxTotal()));
        send(source, "§fParCool: §b" + definition.parkour().profile()
                + (definition.parkour().blockedActions().isEmpty()
                ? ""
                : " §8[§7" + String.join(", ", definition.parkour().blockedActions()) + "§8]"));
        send(source, "§fTactical Gear: §b" + TacticalGearBridge.status());
        // Each team resolves its own loadout, so a class with a team variant can show different
        // weapons and armor weight for RED and BLUE.
        for (MatchTeam team : List.of(MatchTeam.RED, MatchTeam.BLUE)) {
            ClassResolvedLoadout loadout = definition.resolvedLoadout(team);
            float weight = armorWeight(loadout);
            send(source, "§f" + team.displayName() + ": §b"
                    + (loadout.teamVariant() ? "командный вариант" : "базовый комплект")
                    + " §8| §7основное §f" + value(loadout.primaryWeapon().gunId())
                    + " §8| §7вторичное §f" + value(loadout.secondaryWeapon().gunId())
                    + " §8| §7вес §f" + String.format(Locale.ROOT, "%.3f", weight)
                    + " §8| §7штраф §f" + TacticalGearBridge.movementPenaltyPercent(weight) + "%");
        }
        return 1;
    }

    /**
     * At most 20 issues are printed, whatever the error and warning counts say. The result is 0
     * whenever the report is not ready, even though the summary is still shown. Issues with a
     * blank class id print without the id prefix.
     */
    private static int check(CommandSourceStack source) {
        ClassLoadReport report = PlayerClassRegistry.report();
        send(source, "§6Классы: §f" + report.definitionCount()
                + " §8| §c" + report.errorCount() + " ошибок §8| §e" + report.warningCount() + " предупреждений");
        report.issues().stream().limit(20).forEach(issue -> send(source,
                (issue.error() ? "§c[ERROR] " : "§e[WARN] ")
                        + (issue.classId().isBlank() ? "" : "§f" + issue.classId() + "§8: ")
                        + "§7" + issue.message()));
        return report.ready() ? 1 : 0;
    }

    private static int stats(CommandSourceStack source) {
        List<ClassPerformanceState> rows = ClassManager.get().performance(source.m_81377_());
        send(source, "§6§lСтатистика классов текущего матча");
        if (rows.isEmpty()) {
            send(source, "§7Данных пока нет");
            return 1;
        }
        for (ClassPerformanceState row : rows) {
            // A class id that is no longer registered, for example after a reload removed it, is
            // shown raw instead of being dropped.
            String name = PlayerClassRegistry.get(row.classId()).map(PlayerClassDefinition::displayName).orElse(row.classId());
            send(source, "§e" + name
                    + " §8| §fУ " + row.kills()
                    + " §7С " + row.deaths()
                    + " §bП " + row.assists()
                    + " §6HS " + row.headshots()
                    + " §cУрон " + String.format(Locale.ROOT, "%.0f", row.damage())
                    + " §8| §7спавны " + row.spawns());
        }
        return 1;
    }

    /**
     * Rows come from the current match only. Names are resolved the same way as in stats, and rows
     * are sorted by class id before printing.
     */
    private static int balance(CommandSourceStack source) {
        List<ClassPerformanceState> rows = ClassManager.get().performance(source.m_81377_());
        send(source, "§6§lБаланс классов текущего матча");
        if (rows.isEmpty()) {
            send(source, "§7Данных пока нет. Сыграйте хотя бы один бой.");
            return 1;
        }
        // Pick rate is each class's share of all selections in the match, so the rates add up to
        // 100% whenever any selection exists. For example, 3 and 1 selections give 75.0% and
        // 25.0%.
        int totalSelections = rows.stream().mapToInt(ClassPerformanceState::selections).sum();
        for (ClassPerformanceState row : rows.stream().sorted(Comparator.comparing(ClassPerformanceState::classId)).toList()) {
            PlayerClassDefinition definition = PlayerClassRegistry.get(row.classId()).orElse(null);
            String name = definition == null ? row.classId() : definition.displayName();
            double pickRate = totalSelections <= 0 ? 0.0D : row.selections() * 100.0D / totalSelections;
            // With no deaths, K/D falls back to the raw kill count, so 4 kills and 0 deaths shows
            // as 4.00 instead of dividing by zero.
            double kd = row.deaths() <= 0 ? row.kills() : (double) row.kills() / row.deaths();
            // Damage per spawn is 0 when there are no spawns. For example, 1100 damage over 5
            // spawns gives 220, which already counts as strong.
            double damagePerSpawn = row.spawns() <= 0 ? 0.0D : row.damage() / row.spawns();
            String verdict = balanceVerdict(pickRate, kd, damagePerSpawn, row.spawns());
            send(source, "§e" + name
                    + " §8| §7выбор §f" + String.format(Locale.ROOT, "%.1f%%", pickRate)
                    + " §8| §7K/D §f" + String.format(Locale.ROOT, "%.2f", kd)
                    + " §8| §7урон/жизнь §f" + String.format(Locale.ROOT, "%.0f", damagePerSpawn)
                    + " §8| " + verdict);
        }
        send(source, "§8Оценка ориентировочная: для уверенного вывода нужно больше матчей и игроков.");
        return 1;
    }

    /**
     * The checks run in a fixed order. Fewer than 5 spawns always yields "not enough data", even
     * for extreme numbers. Then a high K/D or high damage per life marks the class as strong,
     * whatever its pick rate. A weak verdict needs both a low K/D and a low pick rate. For
     * example, with 6 spawns, K/D 0.60 and a 20% pick rate it is weak, but the same K/D with a 30%
     * pick rate counts as normal.
     */
    private static String balanceVerdict(double pickRate, double kd, double damagePerSpawn, int spawns) {
        if (spawns < 5) {
            return "§7мало данных";
        }
        if (kd >= 1.35D || damagePerSpawn >= 220.0D) {
            return "§cвозможное усиление выше нормы";
        }
        if (kd <= 0.70D && pickRate <= 25.0D) {
            return "§eвозможное отставание";
        }
        return "§aв пределах нормы";
    }

    /**
     * Ids that fail to parse, or that the item registry returns as null, are skipped without a
     * message. The weight therefore covers only armor that resolves to an item, and it is passed
     * to TacticalGearBridge as one stack per id.
     */
    private static float armorWeight(ClassResolvedLoadout loadout) {
        List<ItemStack> armor = new ArrayList<>();
        for (String rawId : loadout.armor().itemIds()) {
            ResourceLocation id = ResourceLocation.m_135820_(rawId);
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item != null) {
                armor.add(new ItemStack(item));
            }
        }
        return TacticalGearBridge.totalWeight(armor);
    }

    private static int policy(CommandSourceStack source) {
        send(source, "§6Политика смены: §f" + ClassChangePolicy.parse(FenvanexZeroConfig.CLASS_CHANGE_POLICY.get()).configName());
        send(source, "§7Лимиты классов: " + (FenvanexZeroConfig.CLASS_ENFORCE_TEAM_LIMITS.get() ? "§aвключены" : "§cвыключены"));
        send(source, "§7Ограничения ParCool: " + (FenvanexZeroConfig.CLASS_ENFORCE_PARCOOL.get() ? "§aвключены" : "§cвыключены") + " §8| bridge=" + ParCoolClassRestrictionBridge.available());
        return 1;
    }

    /**
     * PlayerClassRegistry.reload reports readiness. Parkour policies are synced only when the
     * report is ready, so a rejected reload pushes nothing to players and returns 0.
     */
    private static int reload(CommandSourceStack source) {
        ClassLoadReport report = PlayerClassRegistry.reload();
        if (!report.ready()) {
            error(source, "Перезагрузка отклонена: " + report.errorCount() + " ошибок. Рабочая версия сохранена.");
            return 0;
        }
        ClassManager.get().syncParkourPolicies(source.m_81377_());
        send(source, "§aКлассы перезагружены: §f" + report.definitionCount());
        return 1;
    }

    /**
     * Null and blank weapon ids both print as the "none" placeholder, so empty loadout slots read
     * the same way.
     */
    private static String value(String value) {
        return value == null || value.isBlank() ? "нет" : value;
    }

    /**
     * The success message is passed as a supplier, so LocalizedText builds the component only when
     * the source asks for it.
     */
    private static void send(CommandSourceStack source, String message) { source.m_288197_(() -> LocalizedText.component(source, message), false); }
    /**
     * Errors carry the mod-name prefix so they can be told apart from other mods' messages.
     */
    private static void error(CommandSourceStack source, String message) { source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message)); }
    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private FenvanexClassCommands() {}
}
