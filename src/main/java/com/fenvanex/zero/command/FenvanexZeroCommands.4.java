package com.fenvanex.zero.command;

import net.minecraft.commands.CommandSourceStack;

public final class FenvanexZeroCommands {

    /**
     * Each help page sends a header, then one usage/description pair per subcommand in display
     * order, then grey notes. Keep usage strings matching the registered syntax, since players
     * copy them.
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
        // §7 (grey) sets these notes apart from the usage lines above them.
        send(source, "§7Комплект выдаётся на первом появлении и заново после каждого респавна.");
        send(source, "§7Обычный инвентарь сохраняется и возвращается при выходе или окончании матча.");
        // Brigadier reads the returned int as the command's result. A constant 1 reports one
        // success whatever the source, because these pages take no arguments and cannot fail.
        return 1;
    }

    private static int helpReady(CommandSourceStack source) {
        send(source, "§6§lFenvanexZERO §eготовность");
        helpLine(source, "/lz ready", "переключить готовность");
        helpLine(source, "/lz ready on|off", "явно подтвердить или снять готовность");
        helpLine(source, "/lz ready status", "показать порог и состояние автостарта");
        helpLine(source, "/lz ready reset", "снять готовность у всех, только администратор");
        // This line refers to the same G key that opens the class menu on the class help page.
        // Update both pages together if the binding changes.
        send(source, "§7Готовность также переключается кнопкой в меню классов по клавише G.");
        send(source, "§7Смена команды или класса автоматически снимает готовность.");
        return 1;
    }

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
        // "vote" names a rotation strategy, not the vote subcommand listed above.
        send(source, "§7Стратегия vote открывает до трёх карточек на экране результатов.");
        send(source, "§7После результатов автопилот сам очищает арену, загружает выбранную карту и создаёт новое лобби.");
        return 1;
    }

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
}
