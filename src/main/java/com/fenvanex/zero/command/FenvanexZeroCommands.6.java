package com.fenvanex.zero.command;

import net.minecraft.commands.CommandSourceStack;

/**
 * Help pages for the /lz command groups. The text is player-facing Russian and should change
 * together with the commands it lists.
 */
public final class FenvanexZeroCommands {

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
		// The Brigadier command result. Every help page always returns 1, whatever the source.
		return 1;
	}

	private static int helpMode(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eигровые режимы");
		helpLine(source, "/lz mode", "активный modeId, type, runtime и состояние");
		helpLine(source, "/lz mode check", "проверить конфигурацию через активный runtime");
		helpLine(source, "/lz mode result", "универсальный победитель, счёт и MVP");
		helpLine(source, "/lz mode runtimes", "зарегистрированные runtime и их aliases");
		// §7 grey marks explanatory notes, kept apart from the command lines above it.
		send(source, "§7MatchManager ведёт общий цикл, а runtime режима владеет очками, целями, таймером и условиями победы.");
		return 1;
	}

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

	private static int helpDomination(CommandSourceStack source) {
		send(source, "§6§lFenvanexZERO §eDomination");
		helpLine(source, "/lz domination", "счёт и состояние режима");
		helpLine(source, "/lz domination zones", "владельцы и прогресс точек");
		helpLine(source, "/lz domination stats", "вклад игроков в цели");
		helpLine(source, "/lz domination check", "проверить runtime и обязательные точки");
		return 1;
	}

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
		// §8 is darker than the §7 note below it, so this legacy-only notice stands out less than
		// the current usage hints.
		send(source, "§8/lz convoy bind и старые route-команды оставлены только для отладки старых карт.");
		send(source, "§7G открывает отдельное меню Convoy. Смена во время боя применяется на следующей волне.");
		return 1;
	}

}
