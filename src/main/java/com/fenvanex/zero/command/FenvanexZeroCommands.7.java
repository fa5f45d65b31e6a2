package com.fenvanex.zero.command;

import net.minecraft.commands.CommandSourceStack;

/**
 * Help pages for the /lz subcommands. Each sends a heading, one usage line per command, and
 * sometimes a gray closing note.
 */
public final class FenvanexZeroCommands {

    private static int helpBomb(CommandSourceStack source) {
        // "§6§l" makes the heading gold and bold. A colour code clears earlier styles, so the "§e"
        // subtitle is yellow and not bold.
        send(source, "§6§lFenvanexZERO §eбомба и площадки");
        helpLine(source, "/lz bomb", "состояние носителя и выпавшей бомбы");
        helpLine(source, "/lz bomb sites", "показать площадки A и B текущей арены");
        helpLine(source, "/lz bomb check", "проверить предмет, площадки и runtime");
        // Usage text puts required arguments in angle brackets, optional ones in square brackets,
        // and separates alternatives with "|". Keep new lines in the same style.
        helpLine(source, "/lz bomb give <игрок>", "принудительно выдать бомбу атакующему");
        helpLine(source, "/lz bomb drop", "принудительно выбросить бомбу");
        helpLine(source, "/lz bomb reset", "вернуть бомбу на безопасную позицию");
        helpLine(source, "/lz mark bomb a 4 3", "создать площадку A радиусом 4 и высотой 3");
        helpLine(source, "/lz mark bomb b 4 3", "создать площадку B радиусом 4 и высотой 3");
        // "§7" turns the note gray so it reads as a remark rather than a command.
        send(source, "§7BOMB-1 отвечает за носителя, выбрасывание, подбор и возврат. Установка появится в MODE-4.");
        // Brigadier reads the returned int as the command result. Returning 1 reports success
        // whatever was printed.
        return 1;
    }

    private static int helpRound(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eROUND-1");
        helpLine(source, "/lz round", "фаза, номер, роли, живые игроки и счёт раундов");
        helpLine(source, "/lz round check", "проверить настройки раундового режима");
        helpLine(source, "/lz round next", "пропустить подготовку или межраундовую паузу");
        helpLine(source, "/lz round restart", "переиграть текущий раунд без изменения счёта");
        helpLine(source, "/lz round end red|blue|draw", "завершить раунд вручную для теста");
        return 1;
    }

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
        // This config path is plain text, so it has to be changed by hand if the config file is
        // renamed.
        send(source, "§7При запуске матча команды автоматически балансируются и блокируются согласно config/lozariszero-common.toml.");
        return 1;
    }

    private static int helpSpawn(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eпоявление и возрождение");
        helpLine(source, "/lz spawn", "состояние жизни, таймеры и последние точки");
        helpLine(source, "/lz spawn check", "проверить точки появления текущего матча");
        // Convoy is the only mode this text singles out, because its markers are split into escort
        // and defense.
        helpLine(source, "/lz spawn markers", "точки текущего режима; для Convoy показывает escort/defense");
        helpLine(source, "/lz spawn now [игрок]", "принудительно поставить игрока на подходящий спавн");
        send(source, "§7Во время матча смертельный урон переводит участника в наблюдение. После задержки он появляется на безопасной точке своей команды.");
        return 1;
    }
}
