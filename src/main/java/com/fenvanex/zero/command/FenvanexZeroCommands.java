/*
 * Registers the mod's server commands and implements the information and data-registry handlers
 * those commands call. register builds three roots: a long root named "lozariszero", an "lz0"
 * alias that redirects to it, and a second root taken from FenvanexMapCommands.createShortRoot.
 * Both real roots get the same help, status and data children, plus subtrees built by the other
 * Fenvanex command classes. The report handlers read live state from ModuleRegistry,
 * FenvanexDataRegistry, MatchManager, PlayerClassRegistry, IntegrationProbe and FenvanexZeroConfig
 * each time they run, and keep nothing between calls. All output goes through send or sendError,
 * which pass the text and the source to LocalizedText.component.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.data.DataCategory;
import com.fenvanex.zero.data.DataLoadReport;
import com.fenvanex.zero.data.FenvanexDataRegistry;
import com.fenvanex.zero.data.FenvanexDataSnapshot;
import com.fenvanex.zero.data.ValidationIssue;
import com.fenvanex.zero.integration.IntegrationProbe;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.module.FenvanexModule;
import com.fenvanex.zero.module.ModuleRegistry;
import com.fenvanex.zero.module.ModuleStatus;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.PlayerClassRegistry;
import com.fenvanex.zero.rotation.RotationManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Builds two separate command trees: a long-named root with an "lz0" alias that redirects to it,
 * and a short root built on FenvanexMapCommands.createShortRoot(). The two trees share no nodes, so
 * a subcommand added to one must also be added to the other.
 */
public final class FenvanexZeroCommands {

    /**
     * Caps how many issues dataIssues prints; the rest are summarised as a count. The header sent
     * by dataIssues writes "20" as literal text, so that string has to change together with this
     * value.
     */
    private static final int ISSUE_DISPLAY_LIMIT = 20;
    /**
     * The pattern gives second precision on a 24-hour clock, so 2 p.m. prints as 14:00:00. The
     * zone lets the formatter render values that carry no zone of their own, such as an Instant.
     * It is the server machine's default zone, so times follow the host clock and not each
     * player's.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    // Suggests the directory name of every data category.
    private static final SuggestionProvider<CommandSourceStack> DATA_CATEGORY_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(DataCategory.values())
                    .map(DataCategory::directoryName), builder);

    /**
     * Registers every Fenvanex Zero command on the dispatcher. The order below matters because the
     * alias needs the built root node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The long root has no executes of its own. Typed without a subcommand it runs no handler;
        // only its children do.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(createRoot("lozariszero"));
        // The alias has no children or handler. The redirect makes Brigadier continue parsing
        // after "lz0" at the long root's children, so "lz0 data status" runs dataStatus. Anything
        // added to createRoot reaches the alias with no extra code.
        dispatcher.register(Commands.m_82127_("lz0").redirect(root));
        // This tree repeats createRoot by hand rather than redirecting to it, and it differs in
        // three ways. A bare command runs help. The map subtree comes from createShortRoot instead
        // of FenvanexMapCommands.create(). The data check is spelled "check", where the long root
        // uses "validate"; both run dataValidate.
        LiteralArgumentBuilder<CommandSourceStack> shortRoot = FenvanexMapCommands.createShortRoot()
                .executes(context -> help(context.getSource()))
                .then(helpCommands())
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("version").executes(context -> version(context.getSource())))
                .then(Commands.m_82127_("limits").executes(context -> limits(context.getSource())))
                .then(Commands.m_82127_("modules").executes(context -> modules(context.getSource())))
                .then(Commands.m_82127_("integrations").executes(context -> integrations(context.getSource())))
                .then(FenvanexDoctorCommands.create())
                .then(FenvanexArenaCommands.create())
                .then(FenvanexArenaCommands.createListAlias())
                .then(FenvanexTeamCommands.createTeam())
                .then(FenvanexTeamCommands.createScore())
                .then(FenvanexSpawnCommands.create())
                .then(FenvanexCombatCommands.create())
                .then(FenvanexCombatCommands.createStatsAlias())
                .then(FenvanexModeCommands.create())
                .then(FenvanexObjectiveCommands.create())
                .then(FenvanexDominationCommands.create())
                .then(FenvanexConvoyCommands.create())
                .then(FenvanexRoundCommands.create())
                .then(FenvanexEquipmentCommands.create())
                .then(FenvanexEconomyCommands.create())
                .then(FenvanexBuyCommands.create())
                .then(FenvanexArsenalCommands.create())
                .then(FenvanexBombCommands.create())
                .then(FenvanexClassCommands.create())
                .then(FenvanexReadyCommands.create())
                .then(FenvanexRotationCommands.create())
                .then(FenvanexFlowCommands.create())
                .then(Commands.m_82127_("data")
                        .then(Commands.m_82127_("status").executes(context -> dataStatus(context.getSource())))
                        .then(Commands.m_82127_("path").executes(context -> dataPath(context.getSource())))
                        .then(Commands.m_82127_("check").executes(context -> dataValidate(context.getSource())))
                        .then(Commands.m_82127_("issues").executes(context -> dataIssues(context.getSource())))
                        .then(Commands.m_82127_("list")
                                .then(Commands.m_82129_("category", StringArgumentType.word())
                                        .suggests(DATA_CATEGORY_SUGGESTIONS)
                                        .executes(context -> dataList(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "category")))))
                        .then(Commands.m_82127_("reload")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> dataReload(context.getSource()))))
                .then(FenvanexMatchCommands.create());
        // Registered last, after the long root and the alias. The literal name of this root comes
        // from createShortRoot, so it is set in FenvanexMapCommands and not in this class.
        dispatcher.register(shortRoot);
    }

    /**
     * Builds the long tree and is called only from register, with "lozariszero". Each call asks
     * every subcommand class for a fresh builder, so the result shares no nodes with the short
     * tree. Among the nodes built directly here, only data reload carries a requires check, which
     * tests the source with m_6761_ and the value 2. Status, version, limits and the other data
     * children have none. Any checks inside the imported subtrees are set by their own classes.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> createRoot(String name) {
        // FenvanexArenaCommands, FenvanexTeamCommands and FenvanexCombatCommands each contribute
        // two children here. The same pairs of calls must appear in the short tree in register for
        // both trees to accept the same words.
        return Commands.m_82127_(name)
                .then(helpCommands())
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("version").executes(context -> version(context.getSource())))
                .then(Commands.m_82127_("limits").executes(context -> limits(context.getSource())))
                .then(Commands.m_82127_("modules").executes(context -> modules(context.getSource())))
                .then(Commands.m_82127_("integrations").executes(context -> integrations(context.getSource())))
                .then(FenvanexDoctorCommands.create())
                .then(FenvanexMapCommands.create())
                .then(FenvanexArenaCommands.create())
                .then(FenvanexArenaCommands.createListAlias())
                .then(FenvanexTeamCommands.createTeam())
                .then(FenvanexTeamCommands.createScore())
                .then(FenvanexSpawnCommands.create())
                .then(FenvanexCombatCommands.create())
                .then(FenvanexCombatCommands.createStatsAlias())
                .then(FenvanexModeCommands.create())
                .then(FenvanexObjectiveCommands.create())
                .then(FenvanexDominationCommands.create())
                .then(FenvanexConvoyCommands.create())
                .then(FenvanexRoundCommands.create())
                .then(FenvanexEquipmentCommands.create())
                .then(FenvanexEconomyCommands.create())
                .then(FenvanexBuyCommands.create())
                .then(FenvanexArsenalCommands.create())
                .then(FenvanexBombCommands.create())
                .then(FenvanexClassCommands.create())
                .then(FenvanexReadyCommands.create())
                .then(FenvanexRotationCommands.create())
                .then(FenvanexFlowCommands.create())
                .then(Commands.m_82127_("data")
                        .then(Commands.m_82127_("status").executes(context -> dataStatus(context.getSource())))
                        .then(Commands.m_82127_("path").executes(context -> dataPath(context.getSource())))
                        .then(Commands.m_82127_("validate").executes(context -> dataValidate(context.getSource())))
                        .then(Commands.m_82127_("issues").executes(context -> dataIssues(context.getSource())))
                        .then(Commands.m_82127_("list")
                                .then(Commands.m_82129_("category", StringArgumentType.word())
                                        .suggests(DATA_CATEGORY_SUGGESTIONS)
                                        .executes(context -> dataList(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "category")))))
                        .then(Commands.m_82127_("reload")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> dataReload(context.getSource()))))
                .then(FenvanexMatchCommands.create());
    }

    /**
     * Returns a new help subtree on each call, so the long and short trees each hold their own
     * copy. "help" alone runs the index, and each topic word runs one page. Two sets of words
     * share a page: "team" and "teams" both run helpTeam, and "stats" runs helpCombat just as
     * "combat" does. A new topic needs a page method and a line here. The topic list printed by
     * help is separate text and has to be edited as well.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> helpCommands() {
        return Commands.m_82127_("help")
                .executes(context -> help(context.getSource()))
                .then(Commands.m_82127_("map").executes(context -> helpMap(context.getSource())))
                .then(Commands.m_82127_("markers").executes(context -> helpMarkers(context.getSource())))
                .then(Commands.m_82127_("config").executes(context -> helpConfig(context.getSource())))
                .then(Commands.m_82127_("arena").executes(context -> helpArena(context.getSource())))
                .then(Commands.m_82127_("match").executes(context -> helpMatch(context.getSource())))
                .then(Commands.m_82127_("team").executes(context -> helpTeam(context.getSource())))
                .then(Commands.m_82127_("teams").executes(context -> helpTeam(context.getSource())))
                .then(Commands.m_82127_("spawn").executes(context -> helpSpawn(context.getSource())))
                .then(Commands.m_82127_("combat").executes(context -> helpCombat(context.getSource())))
                .then(Commands.m_82127_("mode").executes(context -> helpMode(context.getSource())))
                .then(Commands.m_82127_("objective").executes(context -> helpObjective(context.getSource())))
                .then(Commands.m_82127_("domination").executes(context -> helpDomination(context.getSource())))
                .then(Commands.m_82127_("convoy").executes(context -> helpConvoy(context.getSource())))
                .then(Commands.m_82127_("round").executes(context -> helpRound(context.getSource())))
                .then(Commands.m_82127_("economy").executes(context -> helpEconomy(context.getSource())))
                .then(Commands.m_82127_("arsenal").executes(context -> helpArsenal(context.getSource())))
                .then(Commands.m_82127_("buy").executes(context -> helpBuy(context.getSource())))
                .then(Commands.m_82127_("bomb").executes(context -> helpBomb(context.getSource())))
                .then(Commands.m_82127_("hud").executes(context -> helpHud(context.getSource())))
                .then(Commands.m_82127_("class").executes(context -> helpClass(context.getSource())))
                .then(Commands.m_82127_("ready").executes(context -> helpReady(context.getSource())))
                .then(Commands.m_82127_("rotation").executes(context -> helpRotation(context.getSource())))
                .then(Commands.m_82127_("flow").executes(context -> helpFlow(context.getSource())))
                .then(Commands.m_82127_("stats").executes(context -> helpCombat(context.getSource())))
                .then(Commands.m_82127_("tasks").executes(context -> helpTasks(context.getSource())))
                .then(Commands.m_82127_("system").executes(context -> helpSystem(context.getSource())))
                .then(Commands.m_82127_("doctor").executes(context -> helpDoctor(context.getSource())))
                .then(Commands.m_82127_("limits").executes(context -> helpLimits(context.getSource())));
    }

    /**
     * Prints the index page in this order: the title, the main command, a list of common commands,
     * a footer naming topic pages, a note about lz0, and finally the doctor entry. Returns 1,
     * which Brigadier passes back as the command result. Every page method in this class returns 1
     * in the same way.
     */
    private static int help(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eкоманды");
        send(source, "§7Главная команда: §f/lz");
        helpLine(source, "/lz wand", "выдать инструмент выделения");
        helpLine(source, "/lz p1 §8и §f/lz p2", "поставить две точки");
        helpLine(source, "/lz anchor", "установить якорь карты");
        helpLine(source, "/lz save <карта>", "сохранить выделенную область");
        helpLine(source, "/lz maps", "показать сохранённые карты");
        helpLine(source, "/lz config <карта>", "настроить карту и правила ротации");
        helpLine(source, "/lz arena create <id>", "создать постоянный слот арены");
        helpLine(source, "/lz arena load <арена> <карта>", "очистить слот и загрузить карту");
        helpLine(source, "/lz match create <арена> <режим>", "создать матчевую сессию");
        helpLine(source, "/lz match start", "запустить обратный отсчёт и матч");
        helpLine(source, "/lz mode", "правила и состояние текущего режима");
        helpLine(source, "/lz round", "состояние раунда, роли и счёт раундового матча");
        helpLine(source, "/lz economy", "баланс и экономика раундового матча");
        helpLine(source, "/lz buy", "каталог и покупки раундового матча");
        helpLine(source, "/lz help hud", "настройки интерфейса матча");
        helpLine(source, "/lz team auto", "войти в менее заполненную команду");
        helpLine(source, "/lz team", "составы, блокировка и командный счёт");
        helpLine(source, "/lz score", "текущий счёт красных и синих");
        helpLine(source, "/lz spawn", "состояние появления и возрождения игроков");
        helpLine(source, "/lz combat", "убийства, урон, headshot и помощь TaCZ");
        helpLine(source, "/lz stats", "личная статистика текущего матча");
        helpLine(source, "G §8или §f/lz class menu", "открыть выбор лёгкого, среднего или тяжёлого класса");
        helpLine(source, "/lz ready", "подтвердить или снять готовность перед матчем");
        helpLine(source, "/lz rotation", "выбор следующей карты и история матчей");
        helpLine(source, "/lz flow start", "запустить автоматический цикл матчей");
        helpLine(source, "/lz paste <карта>", "вставить карту в текущей позиции");
        helpLine(source, "/lz edit <карта>", "начать редактирование маркеров");
        helpLine(source, "/lz mark red|blue|ffa", "добавить точку появления");
        helpLine(source, "/lz edit new <карта> convoy", "создать карту Convoy с автосборкой поезда");
        helpLine(source, "/lz mark convoy checkpoint|finish", "разметить маршрут Convoy");
        helpLine(source, "/lz mark convoy escort|defense <stage>", "динамический спавн Convoy");
        helpLine(source, "/lz clear [размещение]", "очистить выделение или карту");
        helpLine(source, "/lz reset <размещение>", "восстановить установленную карту");
        helpLine(source, "/lz task", "показать активную задачу");
        helpLine(source, "/lz limits", "показать лимиты больших карт и скорость задач");
        // This topic list is typed text and is not generated from helpCommands. It names only some
        // of the registered topics (mode, objective and round are absent), so it must be kept in
        // step by hand.
        send(source, "§8Подробности: §f/lz help map§7, §fconfig§7, §farena§7, §fmatch§7, §fteam§7, §fspawn§7, §fcombat§7, §fclass§7, §fready§7, §frotation§7, §fflow§7, §fbuy§7, §fhud§7, §fmarkers§7, §ftasks§7, §flimits§7, §fsystem");
        // This line is text only. The redirect in register is what makes "lz0 map ..." reach the
        // long root's map subtree.
        send(source, "§8Старые команды §f/lz0 map ... §8пока сохранены для совместимости.");
        // Sent after the two footer lines, so the doctor entry appears last in chat.
        helpLine(source, "/lz doctor", "проверить целостность матча, арен и инвентарей");
        return 1;
    }

    /**
     * Map page covering selection, anchor, saving, listing, info, checking, deleting and pasting
     * maps, plus placements and clearing. Like every page, the syntax shown is text written here.
     * A change to the map subtree's arguments has to be copied into these strings by hand.
     */
    private static int helpMap(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eкарты");
        helpLine(source, "/lz wand", "получить инструмент выделения");
        helpLine(source, "/lz p1 | /lz p2", "поставить точки из позиции игрока");
        helpLine(source, "/lz size", "размер, координаты и объём выделения");
        helpLine(source, "/lz show | hide", "показать или скрыть рамку");
        helpLine(source, "/lz deselect", "сбросить выделение");
        helpLine(source, "/lz anchor [show|clear]", "установить, показать или удалить якорь");
        helpLine(source, "/lz save <id> [confirm]", "сохранить или перезаписать карту");
        helpLine(source, "/lz maps", "список сохранённых карт");
        helpLine(source, "/lz info <id>", "информация о снимке карты");
        helpLine(source, "/lz config <id>", "название, игроки, режимы и правила карты");
        helpLine(source, "/lz check <id>", "проверить снимок, маркеры и настройки");
        helpLine(source, "/lz delete <id> [confirm]", "удалить сохранённую карту");
        helpLine(source, "/lz point [show|clear]", "точка вставки в другом мире");
        helpLine(source, "/lz paste <id> [exact|merge|safe]", "вставить карту здесь");
        helpLine(source, "/lz paste <id> point", "вставить в сохранённой точке");
        helpLine(source, "/lz paste <id> as <имя>", "создать отдельное размещение");
        helpLine(source, "/lz placed [имя]", "список или сведения о размещениях");
        helpLine(source, "/lz reset <имя>", "точно восстановить размещение");
        helpLine(source, "/lz clear [имя] [blocks|entities]", "очистить область или размещение");
        helpLine(source, "/lz limits", "активный объём и скорость обработки карт");
        return 1;
    }

	/**
	 * Config page: one line per setting accepted after "config <map>", then the cfg alias.
	 * Keywords and values such as day, noon, night, clear, rain and the "0 means general setting"
	 * note are descriptive only; nothing on this page checks them.
	 */
	private static int helpConfig(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eнастройки карты");
		helpLine(source, "/lz config <карта>", "показать все настройки");
		helpLine(source, "/lz config <карта> name <текст>", "изменить отображаемое название");
		helpLine(source, "/lz config <карта> desc <текст>", "изменить описание");
		helpLine(source, "/lz config <карта> author <имя>", "указать автора");
		helpLine(source, "/lz config <карта> players <мин> <макс>", "лимит игроков");
		helpLine(source, "/lz config <карта> mode add|remove <id>", "режимы карты");
		helpLine(source, "/lz config <карта> weight <число>", "вес в случайной ротации");
		helpLine(source, "/lz config <карта> cooldown <матчи>", "задержка повторного выпадения");
		helpLine(source, "/lz config <карта> roundtime <минуты>", "время раунда S&D; 0 — общая настройка");
		helpLine(source, "/lz config <карта> time day|noon|night|<тики>", "время суток");
		helpLine(source, "/lz config <карта> weather clear|rain|thunder", "погода");
		helpLine(source, "/lz config <карта> break on|off", "разрушение блоков");
		helpLine(source, "/lz config <карта> parkour on|off", "разрешить ParCool");
		helpLine(source, "/lz config <карта> enable|disable", "участие карты в ротации");
		helpLine(source, "/lz config <карта> tag add|remove <тег>", "теги карты");
		helpLine(source, "/lz config <карта> check", "проверить metadata.json");
		send(source, "§7Короткий псевдоним: §f/lz cfg <карта> ...");
		return 1;
	}

	/**
	 * Marker page covering entering and leaving marker editing, each mark kind, listing, showing,
	 * checking and removing markers. The Convoy lines come before the generic spawn, shop, NPC,
	 * bomb, objective, cover and patrol markers.
	 */
	private static int helpMarkers(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eмаркеры");
		helpLine(source, "/lz edit <карта>", "выбрать карту для редактирования");
		helpLine(source, "/lz edit <карта> selection", "привязать к текущему выделению");
		helpLine(source, "/lz edit <карта> deployment <имя>", "редактировать установленную копию");
		helpLine(source, "/lz done", "завершить редактирование маркеров");
		helpLine(source, "/lz mark red|blue|ffa", "точка появления команды или FFA");
		helpLine(source, "/lz edit new <карта> convoy", "открыть редактор новой Convoy-карты");
		helpLine(source, "/lz mark convoy checkpoint <id> [сек]", "чекпоинт маршрута на рельсе");
		helpLine(source, "/lz mark convoy finish", "конечный рельс маршрута");
		helpLine(source, "/lz mark convoy escort|defense <stage>", "роль и этап маршрута Convoy");
		// Sent between the Convoy mark lines and the generic marker lines, so it appears directly
		// beneath the Convoy entries in chat.
		send(source, "§7Convoy использует только escort/defense. Обычные /lz mark red и /lz mark blue ему не нужны.");
		helpLine(source, "/lz mark spec", "точка наблюдателей");
		helpLine(source, "/lz mark shop", "точка магазина");
		helpLine(source, "/lz mark npc [пресет]", "точка появления NPC");
		helpLine(source, "/lz mark bomb <a|b>", "бомбовая точка");
		helpLine(source, "/lz mark objective <режим> <id> <радиус> [высота]", "создать зону цели");
		helpLine(source, "/lz mark cover <тип>", "укрытие для AI");
		helpLine(source, "/lz mark patrol <маршрут>", "точка патрульного пути");
		helpLine(source, "/lz marks", "список маркеров активной карты");
		helpLine(source, "/lz marks show|hide", "визуализация маркеров");
		helpLine(source, "/lz marks check", "проверить маркеры");
		helpLine(source, "/lz mark info <id>", "сведения о маркере");
		helpLine(source, "/lz unmark <id>", "удалить один маркер");
		helpLine(source, "/lz unmark bomb <a|b>", "удалить выбранную площадку и её дубликаты");
		helpLine(source, "/lz unmark nearest [радиус]", "удалить ближайший маркер");
		helpLine(source, "/lz mark remove <id>", "явный псевдоним удаления по ID");
		helpLine(source, "/lz unmark all [confirm]", "удалить все маркеры");
		return 1;
	}

	/**
	 * Arena page covering the slot lifecycle from create through point, wait, load, check, eject,
	 * clear, activate, deactivate and delete. It ends with a sentence on what the READY state
	 * requires.
	 */
	private static int helpArena(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eарены");
		helpLine(source, "/lz arena", "список всех слотов арен");
		helpLine(source, "/lz arenas", "короткий псевдоним списка арен");
		helpLine(source, "/lz arena create <id>", "создать арену в текущей точке и мире");
		helpLine(source, "/lz arena point <id>", "перенести точку пустой арены сюда");
		helpLine(source, "/lz arena wait <id>", "поставить безопасную точку ожидания");
		helpLine(source, "/lz arena wait <id> clear", "использовать мировой спавн как запасной выход");
		helpLine(source, "/lz arena <id>", "состояние, карта, ожидание и runtime");
		helpLine(source, "/lz arena load <id> <карта>", "вывести игроков, очистить и загрузить карту");
		helpLine(source, "/lz arena load <id> <карта> exact|merge|safe", "режим установки");
		helpLine(source, "/lz arena check <id>", "полная проверка готовности арены");
		helpLine(source, "/lz arena markers <id>", "runtime-маркеры загруженной карты");
		helpLine(source, "/lz arena eject <id>", "переместить всех игроков в ожидание");
		helpLine(source, "/lz arena clear <id>", "вывести игроков и очистить слот");
		helpLine(source, "/lz arena activate <id>", "проверить и открыть READY-арену");
		helpLine(source, "/lz arena deactivate <id>", "закрыть ACTIVE-арену в READY");
		helpLine(source, "/lz arena delete <id> confirm", "удалить только пустой слот");
		send(source, "§7READY теперь означает: снимок, metadata, маркеры и размещение прошли проверку.");
		return 1;
	}

    /**
     * Class page covering opening the class screen, listing, choosing and inspecting classes,
     * checks, stats, balance, policy and admin reload. Two closing lines say when kits are issued
     * and how regular inventories are returned.
     */
    private static int helpClass(CommandSourceStack source) {
        // §6 is gold and §l is bold. A following colour code such as §e clears bold, so only
        // "FenvanexZERO" is bold gold and the topic word after it is plain yellow.
        send(source, "§6§lFenvanexZERO §eклассы");
        helpLine(source, "G | /lz class menu", "открыть экран выбора класса");
        helpLine(source, "/lz class", "текущий класс и краткая подсказка");
        helpLine(source, "/lz class list", "все доступные классы");
        helpLine(source, "/lz class light|medium|heavy", "выбрать класс или поставить его на следующее возрождение");
        helpLine(source, "/lz class info <id>", "оружие, броня и разрешённые режимы");
        helpLine(source, "/lz class check", "проверить JSON, TaCZ и Tactical Gear IDs");
        helpLine(source, "/lz class stats", "сырая статистика классов в текущем матче");
        helpLine(source, "/lz class balance", "выбор, K/D, урон за жизнь и подсказка по балансу");
        helpLine(source, "/lz class policy", "политика смены, лимиты и ParCool-интеграция");
        helpLine(source, "/lz class reload", "перезагрузить классы без рестарта, только администратор");
        send(source, "§7Комплект выдаётся на первом появлении и заново после каждого респавна.");
        send(source, "§7Обычный инвентарь сохраняется и возвращается при выходе или окончании матча.");
        return 1;
    }

    /**
     * Ready page covering the toggle, explicit on and off, status and admin reset. It closes with
     * two notes: one on the G menu button and one on team or class changes clearing readiness.
     */
    private static int helpReady(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eготовность");
        helpLine(source, "/lz ready", "переключить готовность");
        helpLine(source, "/lz ready on|off", "явно подтвердить или снять готовность");
        helpLine(source, "/lz ready status", "показать порог и состояние автостарта");
        helpLine(source, "/lz ready reset", "снять готовность у всех, только администратор");
        send(source, "§7Готовность также переключается кнопкой в меню классов по клавише G.");
        send(source, "§7Смена команды или класса автоматически снимает готовность.");
        return 1;
    }

    /**
     * Rotation page covering candidate selection, skip, history, candidate listing, diagnostics
     * and explain. It also covers voting, playlist switching, per-map and per-mode pool settings,
     * and the start, pause, resume, retry and stop cycle controls.
     */
    private static int helpRotation(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eротация карт");
        helpLine(source, "/lz rotation", "активная ротация и pending-кандидат");
        helpLine(source, "/lz rotation next", "выбрать следующую карту без установки арены");
        helpLine(source, "/lz rotation skip", "пропустить pending-кандидат и выбрать другой");
        helpLine(source, "/lz rotation history [число]", "история завершённых и пропущенных связок");
        helpLine(source, "/lz rotation candidates", "краткая доступность всех кандидатов");
        helpLine(source, "/lz rotation check", "полная диагностика snapshot, metadata и markers");
        helpLine(source, "/lz rotation explain <карта> [режим]", "почему связка доступна или заблокирована");
        helpLine(source, "/lz rotation vote", "состояние голосования и текущие голоса");
        helpLine(source, "/lz rotation vote open|close|cancel", "ручное управление голосованием, только администратор");
        helpLine(source, "/lz rotation use <id>", "сменить активный плейлист, только администратор");
        helpLine(source, "/lz rotation map enable|disable <карта>", "включить или исключить карту из ручного пула");
        helpLine(source, "/lz rotation map weight <карта> <вес>", "изменить частоту выпадения карты");
        helpLine(source, "/lz rotation mode lock <режим>", "зафиксировать один режим для всех карт");
        helpLine(source, "/lz rotation mode random", "случайный режим после выбора карты");
        helpLine(source, "/lz rotation mode allow|deny <режим>", "настроить список случайных режимов");
        helpLine(source, "/lz rotation start|pause|resume|retry|stop", "управление автоматическим циклом");
        send(source, "§7Стратегия vote открывает до трёх карточек на экране результатов.");
        send(source, "§7После результатов автопилот сам очищает арену, загружает выбранную карту и создаёт новое лобби.");
        return 1;
    }

    /**
     * Economy page covering the personal balance, match balances, a check command, and
     * operator-only set, add and reset.
     */
    private static int helpEconomy(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eэкономика раундов");
        helpLine(source, "/lz economy", "показать личный баланс и серии поражений");
        helpLine(source, "/lz economy status", "показать балансы участников матча");
        helpLine(source, "/lz economy check", "проверить ECONOMY-1");
        helpLine(source, "/lz economy set <игрок> <сумма>", "установить баланс, оператор");
        helpLine(source, "/lz economy add <игрок> <сумма>", "изменить баланс, оператор");
        helpLine(source, "/lz economy reset", "сбросить деньги и серии, оператор");
        return 1;
    }

    /**
     * Buy page. Each helpLine call is split over two source lines, but it still sends a single
     * chat line; the split is only in the source layout.
     */
    private static int helpBuy(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eзакупка");
        helpLine(source, "/lz buy",
                "фаза закупки, раунд и личный баланс");
        helpLine(source, "/lz buy list [категория]",
                "доступный каталог режима");
        helpLine(source, "/lz buy info <id>",
                "цена, источник, стороны и runtime-проверка");
        helpLine(source, "/lz buy purchase <id>",
                "купить товар во время подготовки");
        helpLine(source, "/lz buy refund",
                "вернуть последнюю неиспользованную покупку");
        helpLine(source, "/lz buy check",
                "проверить BUY-1, TaCZ и предметы каталога");
        send(source,
                "§7В round_buy клавиша G открывает радиальное меню. Сервер "
                        + "остаётся единственным владельцем денег и предметов.");
        return 1;
    }

    /**
     * HUD page listing keys of the client file config/lozariszero-client.toml and what each
     * controls, then how to reopen results. Nothing here reads that file. The scale range of 0.5
     * to 1.5, the opacity range of 0.15 to 1.0 and the tick conversions are written-out text.
     */
    private static int helpHud(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eинтерфейс матча");
        helpLine(source, "config/lozariszero-client.toml",
                "локальные настройки HUD каждого клиента");
        helpLine(source, "enabled",
                "полностью включить или отключить HUD");
        helpLine(source, "scale",
                "масштаб интерфейса от 0.5 до 1.5");
        helpLine(source, "opacity",
                "прозрачность панелей от 0.15 до 1.0");
        helpLine(source, "topOffset",
                "отступ верхней панели от края экрана");
        helpLine(source, "showMapAndMode",
                "показывать карту и режим");
        helpLine(source, "showPersonalStats",
                "показывать убийства, смерти, помощь и серию");
        helpLine(source, "showRespawnMessages",
                "показывать отсчёт, респавн и защиту");
        helpLine(source, "killFeedEnabled",
                "экранная лента последних убийств");
        helpLine(source, "killFeedMaxEntries",
                "максимальное число строк ленты");
        // At 20 ticks per second, a value of 100 would keep an entry on screen for 5 seconds.
        helpLine(source, "killFeedDurationTicks",
                "время показа убийства, 20 тиков = 1 секунда");
        helpLine(source, "deathRecapEnabled",
                "карточка убийцы после смерти");
        helpLine(source, "deathRecapMaxDurationTicks",
                "максимальное время карточки смерти");
        helpLine(source, "resultsScreenEnabled",
                "автоматически открывать экран результатов");
        helpLine(source, "resultsScreenDurationTicks",
                "серверное время показа результатов, 20 тиков = 1 секунда");
        helpLine(source, "/lz match results",
                "повторно открыть экран результатов");
        send(source,
                "§7Изменения применяются после сохранения конфигурации "
                        + "и её перезагрузки Forge.");
        return 1;
    }

    /**
     * Flow page covering status, start with an optional arena, pause and resume, stop, retry, the
     * manual prepare and single-step commands, and a note on what the automatic cycle runs
     * through.
     */
    private static int helpFlow(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eFLOW-1");
        helpLine(source, "/lz flow",
                "состояние автоматического или ручного цикла");
        helpLine(source, "/lz flow start [арена]",
                "подключить автопилот к текущему матчу или лобби");
        helpLine(source, "/lz flow pause | resume",
                "поставить на паузу или продолжить весь цикл");
        helpLine(source, "/lz flow stop",
                "выключить автопилот, не ломая текущий матч и арену");
        helpLine(source, "/lz flow retry",
                "повторить фазу после исправления ошибки");
        helpLine(source, "/lz flow prepare [арена]",
                "подготовить ручной FLOW-0 после результатов");
        helpLine(source, "/lz flow step",
                "выполнить один диагностический шаг вручную");
        send(source,
                "§7FLOW-1 сам проводит результаты, голосование, смену карты, "
                        + "готовность, отсчёт и следующий матч.");
        return 1;
    }

    /**
     * Tasks page covering inspecting, pausing, resuming and cancelling the long-running save,
     * paste or clear task. The last line states which direction each kind of work runs.
     */
    private static int helpTasks(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eзадачи");
        helpLine(source, "/lz task",
                "прогресс сохранения, вставки или очистки");
        helpLine(source, "/lz pause",
                "приостановить активную задачу");
        helpLine(source, "/lz resume",
                "продолжить задачу");
        helpLine(source, "/lz cancel",
                "отменить задачу без автоматического отката");
        send(source,
                "§7Очистка идёт сверху вниз, вставка карты снизу вверх.");
        return 1;
    }

    /**
     * A short pointer page. The live numbers come from the limits command, and the editable values
     * come from the mapEditor section of the common config file.
     */
    private static int helpLimits(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eлимиты больших карт");
        helpLine(source, "/lz limits",
                "показать активные значения");
        send(source,
                "§7Настройки находятся в §fconfig/lozariszero-common.toml"
                        + "§7, раздел §fmapEditor§7.");
        send(source,
                "§7Очень высокий бюджет ускоряет карту, но может снизить TPS.");
        return 1;
    }

    /**
     * Each value is read from FenvanexZeroConfig when the command runs, so the output shows the
     * effective limits currently loaded. It does not echo what is written in the file.
     */
    private static int limits(CommandSourceStack source) {
        // Block counts go through formatNumber, so 250000 prints as "250 000". The millisecond
        // budgets are appended as raw numbers without grouping.
        send(source, "§6§lFenvanexZERO §eактивные лимиты карт");
        send(source,
                "§7Максимальный объём одной карты: §f"
                        + formatNumber(FenvanexZeroConfig.effectiveMaxSnapshotVolume())
                        + " §7блоков");
        // Saving prints two budgets read from config: a block count per tick and a time cap per
        // tick in milliseconds. Paste and clear below follow the same shape.
        send(source,
                "§7Сохранение: §f"
                        + formatNumber(FenvanexZeroConfig.effectiveSnapshotBlocksPerTick())
                        + " §7блоков/тик, до §f"
                        + FenvanexZeroConfig.effectiveSnapshotMillisecondsPerTick()
                        + " §7мс/тик");
        send(source,
                "§7Вставка: §f"
                        + formatNumber(FenvanexZeroConfig.effectiveDeployBlocksPerTick())
                        + " §7блоков/тик, до §f"
                        + FenvanexZeroConfig.effectiveDeployMillisecondsPerTick()
                        + " §7мс/тик");
        // Finalisation prints only a positions-per-tick figure, with no millisecond cap in this
        // output.
        send(source,
                "§7Финализация: §f"
                        + formatNumber(FenvanexZeroConfig.effectiveFinalizeBlocksPerTick())
                        + " §7позиций/тик");
        send(source,
                "§7Очистка: §f"
                        + formatNumber(FenvanexZeroConfig.effectiveClearBlocksPerTick())
                        + " §7блоков/тик, до §f"
                        + FenvanexZeroConfig.effectiveClearMillisecondsPerTick()
                        + " §7мс/тик");
        // Fixed text. It is not derived from the location FenvanexZeroConfig actually loads from.
        send(source,
                "§8Файл: config/lozariszero-common.toml, раздел [mapEditor]");
        return 1;
    }

	/**
	 * Match page covering session status, create with or without force, join, spectate, leave,
	 * players, manual add and remove, start, pause, stop, results and reset. It also points to the
	 * team and mode commands.
	 */
	private static int helpMatch(CommandSourceStack source) {
		// § starts a legacy Minecraft formatting code. §6§l makes "FenvanexZERO" gold and bold. A
		// later colour code such as §e clears bold, so the rest of the line is plain yellow.
		send(source, "§6§lFenvanexZERO §eматч");
		helpLine(source, "/lz match", "состояние текущей сессии");
		helpLine(source, "/lz match create <арена> <режим>", "создать сессию на READY-арене");
		helpLine(source, "/lz match create <арена> <режим> force", "игнорировать список режимов карты");
		helpLine(source, "/lz match join", "войти участником с автоназначением команды");
		helpLine(source, "/lz match spec", "войти наблюдателем");
		helpLine(source, "/lz match leave", "покинуть список матча");
		helpLine(source, "/lz match players", "участники, команды и подключение");
		helpLine(source, "/lz team red|blue|auto|spec", "выбор команды и наблюдения");
		helpLine(source, "/lz match add <игрок> [spec]", "добавить игрока вручную");
		helpLine(source, "/lz match remove <игрок>", "удалить игрока из списка");
		helpLine(source, "/lz match start [секунды]", "запустить отсчёт после проверки готовности");
		helpLine(source, "/lz match start force", "в S&D без соперника — бессрочный тест закладки");
		helpLine(source, "/lz match pause | resume", "пауза и продолжение");
		helpLine(source, "/lz match stop [причина]", "завершить матч");
		helpLine(source, "/lz match results", "повторно показать результаты");
		helpLine(source, "/lz mode", "runtime, правила и итог активного режима");
		helpLine(source, "/lz match reset", "закрыть и удалить текущую сессию");
		return 1;
	}

	/**
	 * Mode page covering current mode details and the check, result and runtimes subcommands. One
	 * closing line explains how the match loop and the mode runtime divide the work.
	 */
	private static int helpMode(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eигровые режимы");
		helpLine(source, "/lz mode", "активный modeId, type, runtime и состояние");
		helpLine(source, "/lz mode check", "проверить конфигурацию через активный runtime");
		helpLine(source, "/lz mode result", "универсальный победитель, счёт и MVP");
		helpLine(source, "/lz mode runtimes", "зарегистрированные runtime и их aliases");
		send(source, "§7MatchManager ведёт общий цикл, а runtime режима владеет очками, целями, таймером и условиями победы.");
		return 1;
	}

	/**
	 * Arsenal page covering status, checks and rescans, listing by kind, per-item info, enable and
	 * disable, price and limit edits, and resetting overrides.
	 */
	private static int helpArsenal(CommandSourceStack source) {
		// This header uses the LZ0-BUY-2 tag in place of the FenvanexZERO title the other pages
		// open with.
		send(source, "§6§lLZ0-BUY-2 §eNative Arsenal");
		helpLine(source, "/lz arsenal", "состояние встроенного арсенала");
		helpLine(source, "/lz arsenal check|report|rebuild", "проверка, отчёт и пересканирование модов");
		helpLine(source, "/lz arsenal list guns|armor|utility", "оружие, бронепакеты и гранаты");
		helpLine(source, "/lz arsenal info <id>", "источник, цена, лимиты и характеристики");
		helpLine(source, "/lz arsenal enable|disable <id>", "включить или выключить позицию");
		helpLine(source, "/lz arsenal price|limit <id> <число>", "изменить цену или лимит игрока");
		helpLine(source, "/lz arsenal reset", "сбросить командные переопределения");
		return 1;
	}

	/**
	 * Domination page covering score, zone ownership and progress, player contribution, and a
	 * runtime check.
	 */
	private static int helpDomination(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eDomination");
		helpLine(source, "/lz domination", "счёт и состояние режима");
		helpLine(source, "/lz domination zones", "владельцы и прогресс точек");
		helpLine(source, "/lz domination stats", "вклад игроков в цели");
		helpLine(source, "/lz domination check", "проверить runtime и обязательные точки");
		return 1;
	}

	/**
	 * Convoy page covering mode status, checks, the Convoy role commands, and the map-editing
	 * commands for routes and dynamic spawns. It ends with two notes: one on legacy commands and
	 * one on the role menu.
	 */
	private static int helpConvoy(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eConvoy");
		helpLine(source, "/lz convoy", "половина, роли, прогресс, контроль и поезд");
		helpLine(source, "/lz convoy check", "проверить runtime, маршрут, поезд и ядро");
		helpLine(source, "/lz convoy class", "список и состояние ролей Convoy");
		helpLine(source, "/lz convoy class check", "проверить оружие, броню и лимиты ролей");
		helpLine(source, "/lz convoy class performance", "показать телеметрию ролей текущего матча");
		helpLine(source, "/lz convoy class reload", "перезагрузить JSON ролей без рестарта");
		helpLine(source, "/lz edit new <карта> convoy", "создать переносимую Convoy-карту");
		helpLine(source, "/lz mark convoy checkpoint <id> [сек]", "добавить чекпоинт на рельсе");
		helpLine(source, "/lz mark convoy finish", "поставить финиш на рельсе");
		helpLine(source, "/lz mark convoy escort|defense <stage>", "создать динамический спавн роли");
		helpLine(source, "/lz check <карта>", "проверить снимок, поезд и маршрут");
		send(source, "§8/lz convoy bind и старые route-команды оставлены только для отладки старых карт.");
		send(source, "§7G открывает отдельное меню Convoy. Смена во время боя применяется на следующей волне.");
		return 1;
	}

    /**
     * Bomb page covering carrier state, sites, checks, and admin give, drop and reset. It includes
     * two example mark lines, where the trailing "4 3" is described as radius 4 and height 3.
     */
    private static int helpBomb(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eбомба и площадки");
        helpLine(source, "/lz bomb", "состояние носителя и выпавшей бомбы");
        helpLine(source, "/lz bomb sites", "показать площадки A и B текущей арены");
        helpLine(source, "/lz bomb check", "проверить предмет, площадки и runtime");
        helpLine(source, "/lz bomb give <игрок>", "принудительно выдать бомбу атакующему");
        helpLine(source, "/lz bomb drop", "принудительно выбросить бомбу");
        helpLine(source, "/lz bomb reset", "вернуть бомбу на безопасную позицию");
        helpLine(source, "/lz mark bomb a 4 3", "создать площадку A радиусом 4 и высотой 3");
        helpLine(source, "/lz mark bomb b 4 3", "создать площадку B радиусом 4 и высотой 3");
        send(source, "§7BOMB-1 отвечает за носителя, выбрасывание, подбор и возврат. Установка появится в MODE-4.");
        return 1;
    }

    /**
     * Round page covering round state and a settings check. It also lists test controls to skip a
     * phase, replay the current round, or end a round with a chosen winner.
     */
    private static int helpRound(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eROUND-1");
        helpLine(source, "/lz round", "фаза, номер, роли, живые игроки и счёт раундов");
        helpLine(source, "/lz round check", "проверить настройки раундового режима");
        helpLine(source, "/lz round next", "пропустить подготовку или межраундовую паузу");
        helpLine(source, "/lz round restart", "переиграть текущий раунд без изменения счёта");
        helpLine(source, "/lz round end red|blue|draw", "завершить раунд вручную для теста");
        return 1;
    }

    /**
     * Objective page covering zone state, checks, per-zone info, admin-only outlines, reset and
     * removal, plus the mark command that creates a cylindrical zone.
     */
    private static int helpObjective(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eobjective zones");
        helpLine(source, "/lz objective", "состояние зон текущего матча");
        helpLine(source, "/lz objective check [режим]", "проверить обязательные зоны и дубликаты");
        helpLine(source, "/lz objective info <id>", "размер, владелец, прогресс и игроки внутри");
        helpLine(source, "/lz objective show | hide", "показать границы зон только администратору");
        helpLine(source, "/lz objective reset", "сбросить динамическое состояние зон текущего матча");
        helpLine(source, "/lz objective remove <id>", "удалить marker из активной карты редактирования");
        helpLine(source, "/lz mark objective <режим> <id> <радиус> [высота]", "создать цилиндрическую зону");
        send(source, "§7OBJECTIVE-1 считает присутствие и захват, но ещё не начисляет очки. Это подключит Domination.");
        return 1;
    }

    /**
     * Team page, reached from both "team" and "teams". It covers joining sides, spectating,
     * balancing, locking, admin assignment and the score subcommands.
     */
    private static int helpTeam(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eкоманды игроков");
        helpLine(source, "/lz team", "составы, счёт и состояние блокировки");
        helpLine(source, "/lz team red", "войти в красную команду");
        helpLine(source, "/lz team blue", "войти в синюю команду");
        helpLine(source, "/lz team auto", "автоматически выбрать меньшую команду");
        helpLine(source, "/lz team spec", "перейти в наблюдатели");
        helpLine(source, "/lz team none", "остаться участником без команды");
        helpLine(source, "/lz team balance", "равномерно распределить участников");
        helpLine(source, "/lz team lock | unlock", "закрыть или открыть переходы");
        helpLine(source, "/lz team set <игрок> red|blue|auto|spec|none", "назначить игрока вручную");
        helpLine(source, "/lz score", "показать командный счёт");
        helpLine(source, "/lz score add red|blue <очки>", "добавить или снять очки");
        helpLine(source, "/lz score set red|blue <очки>", "установить точный счёт");
        helpLine(source, "/lz score reset", "сбросить счёт 0:0");
        send(source, "§7При запуске матча команды автоматически балансируются и блокируются согласно config/lozariszero-common.toml.");
        return 1;
    }

    /**
     * Spawn page covering life state and timers, a spawn check, the mode's spawn markers and a
     * forced respawn. It closes with a line on what lethal damage does during a match.
     */
    private static int helpSpawn(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eпоявление и возрождение");
        helpLine(source, "/lz spawn", "состояние жизни, таймеры и последние точки");
        helpLine(source, "/lz spawn check", "проверить точки появления текущего матча");
        helpLine(source, "/lz spawn markers", "точки текущего режима; для Convoy показывает escort/defense");
        helpLine(source, "/lz spawn now [игрок]", "принудительно поставить игрока на подходящий спавн");
        send(source, "§7Во время матча смертельный урон переводит участника в наблюдение. После задержки он появляется на безопасной точке своей команды.");
        return 1;
    }

    /**
     * Combat page, reached from both "combat" and "stats". It covers the kill table, personal and
     * admin stats, the TaCZ bridge state and the confirmed reset. Two closing lines describe what
     * the bridge counts and how kills are shown.
     */
    private static int helpCombat(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eTaCZ и боевая статистика");
        helpLine(source, "/lz combat", "таблица убийств, смертей, помощи и урона");
        helpLine(source, "/lz stats", "личная статистика текущего матча");
        helpLine(source, "/lz stats <игрок>", "статистика игрока, доступно администратору");
        helpLine(source, "/lz combat bridge", "состояние нативного моста событий TaCZ");
        helpLine(source, "/lz combat reset confirm", "очистить боевую статистику текущей сессии");
        send(source, "§7Мост учитывает выстрелы, попадания, урон, убийства, headshot, помощь, серии и командные убийства.");
        send(source, "§7Убийства отображаются в экранной ленте, а погибший получает карточку с оружием, расстоянием и состоянием убийцы.");
        return 1;
    }

    /**
     * Doctor page covering the check command and the repair command, with a line on what repair
     * leaves untouched.
     */
    private static int helpDoctor(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eстабилизация");
        helpLine(source, "/lz doctor", "проверить интеграции, реестры, арены, матч, классы, респавн и инвентари");
        helpLine(source, "/lz doctor repair", "безопасно восстановить зависшие инвентари, fallback-классы и удалить старые матчевые предметы");
        send(source, "§8Repair не перезаписывает карты и не меняет счёт матча.");
        return 1;
    }

    /**
     * System page covering status, version, modules, integrations, the data commands and the match
     * view. Its data line uses the short root's "check" spelling. On the long root and through
     * lz0, the same handler is reached as "data validate".
     */
    private static int helpSystem(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eсистема");
        helpLine(source, "/lz status", "состояние ядра, данных и матча");
        helpLine(source, "/lz version", "версия FenvanexZERO");
        helpLine(source, "/lz modules", "состояние модулей ядра");
        helpLine(source, "/lz integrations", "обнаруженные интеграции");
        helpLine(source, "/lz data status", "состояние JSON-реестра");
        helpLine(source, "/lz data check", "проверить загруженные данные");
        helpLine(source, "/lz data issues", "показать ошибки данных");
        helpLine(source, "/lz data reload", "перезагрузить JSON без рестарта");
        helpLine(source, "/lz match", "текущая матчевая сессия");
        return 1;
    }

    /**
     * Every help entry passes through here, which gives all entries one layout: the command in
     * white (§f), a dark grey dash (§8) and the description in grey (§7). For example, ("/lz
     * task", text) becomes "§f/lz task §8— §7" followed by the text. The command string is never
     * checked against the registered tree.
     */
    private static void helpLine(CommandSourceStack source, String command, String description) {
        send(source, "§f" + command + " §8— §7" + description);
    }

    /**
     * Builds a one-screen summary. A module counts as running only when status() is exactly
     * RUNNING. Any other status adds to the total but not the first number, so "3/5" means three
     * of five registered modules are running. Always returns 1, even when data or classes are
     * blocked.
     */
    private static int status(CommandSourceStack source) {
        long runningModules = ModuleRegistry.modules()
                .stream()
                .filter(module -> module.status() == ModuleStatus.RUNNING)
                .count();

        // Taken from the last load attempt. Its error and warning counts describe that attempt,
        // even when it was rejected and older data stays active.
        DataLoadReport data = FenvanexDataRegistry.report();
        send(source, "§6FenvanexZERO §7" + FenvanexZero.VERSION);
        send(source, "§fModules: §a" + runningModules + "§7/§f" + ModuleRegistry.modules().size());
        // Looks up the session for the server given by m_81377_. orElse(null) turns an empty
        // result into null so the ternary below can print "none".
        MatchSession matchSession = MatchManager.get().session(source.m_81377_()).orElse(null);
        // With a session, the line shows phase, arena id, mode id, red:blue player counts, then
        // red:blue score. With 3 red players, 4 blue players and a score of 10 to 7, it prints
        // "3:4" in red and blue, then "10:7".
        send(source, "§fMatch: " + (matchSession == null
                ? "§7none"
                : "§b" + matchSession.phase().commandName()
                + " §8| §f" + matchSession.arenaId()
                + " §8| §f" + matchSession.mode().id()
                + " §8| §c" + matchSession.teamCount(MatchTeam.RED)
                + "§8:§9" + matchSession.teamCount(MatchTeam.BLUE)
                + " §8| §f" + matchSession.redScore() + ":" + matchSession.blueScore()));
        // Ready or blocked comes from coreReady(), while the counts come from the report read
        // above. So "blocked (2 errors, 0 warnings)" means the last attempt had two errors.
        send(source, "§fData: " + (FenvanexDataRegistry.coreReady() ? "§aready" : "§cblocked")
                + " §8(" + data.errorCount() + " errors, " + data.warningCount() + " warnings)");
        // The active class count is computed only when activeReady() is true. Otherwise the line
        // says blocked and snapshot() is not called.
        send(source, "§fClasses: " + (PlayerClassRegistry.activeReady()
                ? "§a" + PlayerClassRegistry.snapshot().size() + " active"
                : "§cblocked"));
        send(source, "§fNetwork protocol: §a" + FenvanexZeroNetwork.protocolVersion());
        return 1;
    }

    /**
     * Only the mod version is read from code. The platform line is fixed text and does not reflect
     * the running game, loader or Java version.
     */
    private static int version(CommandSourceStack source) {
        send(source, "§6FenvanexZERO §f" + FenvanexZero.VERSION);
        send(source, "§7Minecraft 1.20.1 | Forge 47.4.10 | Java 17");
        return 1;
    }

    private static int modules(CommandSourceStack source) {
        send(source, "§6FenvanexZERO modules:");
        ModuleRegistry.modules()
                .stream()
                .sorted(Comparator.comparing(FenvanexModule::id))
                .forEach(module -> send(source, "§7- §f" + module.displayName()
                        + " §8(" + module.id() + ")§7: §b"
                        + module.status().name().toLowerCase(java.util.Locale.ROOT)));
        return 1;
    }

    /**
     * Prints each probe entry in the order IntegrationProbe.snapshot() yields it: green "detected"
     * when loaded() is true, red "not installed" otherwise. Always returns 1.
     */
    private static int integrations(CommandSourceStack source) {
        send(source, "§6FenvanexZERO integrations:");
        IntegrationProbe.snapshot().forEach(info -> send(source,
                "§7- §f" + info.displayName()
                        + " §8(" + info.modId() + ")§7: "
                        + (info.loaded() ? "§adetected" : "§cnot installed")));
        return 1;
    }

    /**
     * Contrasts two reports. report() describes the last load attempt, and snapshot().report()
     * describes the data actually in use. When the two come from different loads, the "Attempted
     * at" and "Active snapshot" times differ.
     */
    private static int dataStatus(CommandSourceStack source) {
        DataLoadReport report = FenvanexDataRegistry.report();
        DataLoadReport active = FenvanexDataRegistry.snapshot().report();

        send(source, "§6FenvanexZERO data registry:");
        send(source, "§fLast reload: " + (FenvanexDataRegistry.coreReady()
                ? "§aaccepted"
                : "§crejected"));
        send(source, "§fAttempted at: §b" + TIME_FORMAT.format(report.loadedAt()));
        send(source, "§fActive snapshot: §b" + TIME_FORMAT.format(active.loadedAt()));
        send(source, "§fFiles scanned: §b" + report.filesScanned());

        // One line per DataCategory constant, in declaration order. The counts come from the
        // active snapshot, so they show what the game is using rather than what the last attempt
        // found.
        for (DataCategory category : DataCategory.values()) {
            send(source, "§7- §f" + category.displayName()
                    + ": §b" + active.definitionCount(category)
                    + " §8active");
        }

        // These totals come from the last attempt, not from the active snapshot whose counts are
        // listed just above.
        send(source, "§fLast validation: §c" + report.errorCount()
                + " errors §7| §e" + report.warningCount() + " warnings");
        // Returns 0 whenever the core is not ready, even though every line was sent. Anything that
        // reads the command result therefore sees a failure.
        return FenvanexDataRegistry.coreReady() ? 1 : 0;
    }

    /**
     * toAbsolutePath resolves a relative root against the server's working directory, so the
     * printed path can be found on disk as shown.
     */
    private static int dataPath(CommandSourceStack source) {
        send(source, "§fData directory: §b"
                + FenvanexDataRegistry.report().rootDirectory().toAbsolutePath());
        return 1;
    }

    /**
     * Does not rerun validation; it reports the stored result of the last load attempt, so file
     * edits show up only after data reload. ready() alone decides the outcome. A passing report
     * with warnings prints the pass line plus a warning count and still returns 1; a failing one
     * returns 0.
     */
    private static int dataValidate(CommandSourceStack source) {
        DataLoadReport report = FenvanexDataRegistry.report();
        if (report.ready()) {
            send(source, "§aAll loaded FenvanexZERO definitions passed validation.");
            if (report.warningCount() > 0) {
                send(source, "§eWarnings: " + report.warningCount()
                        + ". Use /lz data issues for details.");
            }
            return 1;
        }

        // sendError adds the "FenvanexZERO: " prefix, so this line reads "FenvanexZERO: Data
        // validation failed: ...".
        sendError(source, "Data validation failed: " + report.errorCount()
                + " errors, " + report.warningCount() + " warnings.");
        send(source, "§7Use §f/lz data issues §7for details.");
        return 0;
    }

    private static int dataIssues(CommandSourceStack source) {
        // Issues come from the last attempt. After a rejected reload, this lists the rejected
        // candidate's problems, which is what the reload failure message tells players to check.
        List<ValidationIssue> issues = FenvanexDataRegistry.report().issues();
        if (issues.isEmpty()) {
            send(source, "§aNo data validation issues found.");
            return 1;
        }

        send(source, "§6FenvanexZERO data issues §7(showing up to 20):");
        // Prints the first ISSUE_DISPLAY_LIMIT issues in report order. With 27 issues, 20 are
        // printed and the summary below says "...and 7 more".
        issues.stream()
                .limit(ISSUE_DISPLAY_LIMIT)
                .forEach(issue -> {
                    // Compares the severity's enum name as text. Only a severity named exactly
                    // ERROR prints red as [ERROR]; any other severity prints yellow as [WARN].
                    String prefix = issue.severity().name().equals("ERROR")
                            ? "§c[ERROR] "
                            : "§e[WARN] ";
                    send(source, prefix + "§f" + issue.compactDescription());
                });

        // Runs only when the list was cut short. With exactly 20 issues, nothing is added.
        if (issues.size() > ISSUE_DISPLAY_LIMIT) {
            send(source, "§7...and " + (issues.size() - ISSUE_DISPLAY_LIMIT)
                    + " more. See latest.log for the full report.");
        }
        return 1;
    }

    /**
     * Reachable only past the requires check on the reload node. The progress line is sent before
     * reload(), which returns its report when loading ends. On rejection this returns 0 and skips
     * the rotation update; on acceptance it notifies RotationManager and returns 1.
     */
    private static int dataReload(CommandSourceStack source) {
        send(source, "§7Reloading FenvanexZERO JSON definitions...");
        DataLoadReport report = FenvanexDataRegistry.reload();
        // The outcome comes from coreReady() after the reload, not from the returned report's
        // counts. The success branch below still tells apart a load that was accepted with
        // isolated shop errors.
        if (!FenvanexDataRegistry.coreReady()) {
            sendError(source, "Reload completed with " + report.errorCount()
                    + " errors and " + report.warningCount() + " warnings.");
            send(source, "§7The last valid active snapshot was preserved. "
                    + "Use /lz data issues to inspect the rejected candidate.");
            return 0;
        }

        // Rotation is notified only on the accepted path, so a rejected reload leaves rotation
        // working on the preserved data.
        RotationManager.get().onDataReload(source.m_81377_());
        // Sends the yellow partial-acceptance message when the registry reports that shop errors
        // were set aside. Otherwise it sends the green line with the file and warning counts.
        if (FenvanexDataRegistry.activeDespiteOptionalShopErrors()) {
            send(source, "§eCore data and all modes were activated; "
                    + "invalid shop overrides were isolated.");
        } else {
            send(source, "§aReload complete: " + report.filesScanned()
                    + " files, " + report.warningCount() + " warnings.");
        }
        return 1;
    }

    /**
     * Finds the category by comparing directoryName while ignoring case, so input that differs
     * from a suggestion only in case still matches. An unknown name sends an error and returns 0.
     */
    private static int dataList(CommandSourceStack source, String requestedCategory) {
        DataCategory category = Arrays.stream(DataCategory.values())
                .filter(value -> value.directoryName().equalsIgnoreCase(requestedCategory))
                .findFirst()
                .orElse(null);

        if (category == null) {
            sendError(source, "Unknown data category: " + requestedCategory);
            return 0;
        }

        // Reads the active snapshot, so a rejected reload does not change what this command lists.
        FenvanexDataSnapshot snapshot = FenvanexDataRegistry.snapshot();
        // A switch expression with no default. Adding a DataCategory constant stops this from
        // compiling until a case for it is added here.
        Collection<String> ids = switch (category) {
            case MAPS -> snapshot.maps().keySet();
            case MODES -> snapshot.modes().keySet();
            case SHOP -> snapshot.shopItems().keySet();
            case ROTATIONS -> snapshot.rotations().keySet();
            case NPC_SPAWNS -> snapshot.npcSpawns().keySet();
        };

        // The header shows the category's display name and its id count. An empty category prints
        // "(0)" followed by "- none" and returns 1.
        send(source, "§6" + category.displayName() + " §7(" + ids.size() + "):");
        if (ids.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }

        // Ids are sorted in natural String order, which is case-sensitive. Upper-case letters come
        // first, so "Zeta" sorts before "alpha".
        ids.stream()
                .sorted()
                .forEach(id -> send(source, "§7- §f" + id));
        return 1;
    }
    /**
     * Locale.ROOT fixes the grouping separator to a comma before it is swapped, so 1234567 becomes
     * "1,234,567" and then "1 234 567" whatever the server locale is. Negative values keep their
     * minus sign.
     */
    private static String formatNumber(long value) {
        // Groups thousands with spaces instead of commas.
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    /**
     * The message is wrapped in a supplier, so LocalizedText.component runs when m_288197_ calls
     * it, not at this line. The source is passed along so the component is built for that
     * receiver. The same false argument goes with every message.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    /**
     * Every error line gets the "FenvanexZERO: " prefix. It is sent through m_81352_ with a
     * component built at once, unlike the supplier path used by send.
     */
    private static void sendError(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }

    /**
     * The private constructor prevents instances; every member of the class is static.
     */
    private FenvanexZeroCommands() {
    }
}
