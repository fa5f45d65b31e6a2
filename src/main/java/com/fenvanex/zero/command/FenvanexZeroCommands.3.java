package com.fenvanex.zero.command;

import net.minecraft.commands.CommandSourceStack;

/*
 * Help-page builders for the config, marker and arena sub-commands.
 */
public final class FenvanexZeroCommands {

	/**
	 * Prints the config help page, one line per sub-command in the order shown; the syntax strings
	 * here are only displayed.
	 */
	private static int helpConfig(CommandSourceStack source) {
		// § codes are Minecraft formatting: 6 is gold, l is bold and e is yellow. Later notes use
		// 7 for gray and f for white.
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
		// Returns 1 so that, used as a Brigadier command body, the call reports a single success.
		return 1;
	}

	/**
	 * Prints the marker help page. Convoy-specific entries are grouped together between the spawn
	 * and spectator lines.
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
		// This note sits between help lines so it lands directly under the Convoy entries it
		// qualifies. Moving it would separate it from that group.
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
	 * Prints the arena slot help page, ordered from listing and creation through loading, checks
	 * and lifecycle commands.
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
		// Sent last as a summary of what READY requires, since activate only opens READY arenas.
		send(source, "§7READY теперь означает: снимок, metadata, маркеры и размещение прошли проверку.");
		return 1;
	}

}
