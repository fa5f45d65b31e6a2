package com.fenvanex.zero.command;

import net.minecraft.commands.CommandSourceStack;

/**
 * Chat help pages for the /lz command. Every line is Russian text carrying Minecraft § formatting
 * codes, so the display colours come from the codes embedded in the strings.
 */
public final class FenvanexZeroCommands {
    /**
     * Prints the general overview and returns 1, which Brigadier reports as one successful
     * execution.
     */
    private static int help(CommandSourceStack source) {
        // §6§l switches to gold bold for the brand, and §e turns the rest of the header yellow.
        send(source, "§6§lFenvanexZERO §eкоманды");
        send(source, "§7Главная команда: §f/lz");
        helpLine(source, "/lz wand", "выдать инструмент выделения");
        // Inside the command column, §8 greys out the connecting word and §f restores white, so
        // two commands share one help line.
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
        // The key and the subcommand appear as one entry, joined by a dark-grey "или" in the same
        // way.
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
        // The topic list is sent as a single string so it stays one chat line. Names are white
        // (§f) and the separating commas are grey (§7).
        send(source, "§8Подробности: §f/lz help map§7, §fconfig§7, §farena§7, §fmatch§7, §fteam§7, §fspawn§7, §fcombat§7, §fclass§7, §fready§7, §frotation§7, §fflow§7, §fbuy§7, §fhud§7, §fmarkers§7, §ftasks§7, §flimits§7, §fsystem");
        send(source, "§8Старые команды §f/lz0 map ... §8пока сохранены для совместимости.");
        // This line is sent after the footer, so it shows as the last line in chat.
        helpLine(source, "/lz doctor", "проверить целостность матча, арен и инвентарей");
        return 1;
    }

    /**
     * Map-editing page, which also returns 1. The "|" and bracketed options are display text only.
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

}
