package com.fenvanex.zero.command;

import com.fenvanex.zero.config.FenvanexZeroConfig;

import net.minecraft.commands.CommandSourceStack;

/**
 * This class holds static handlers that only send chat text to the command source. None of them
 * change game state.
 */
public final class FenvanexZeroCommands {

    private static int helpBuy(CommandSourceStack source) {
        // The § codes are Minecraft formatting codes: §6 gold, §l bold, §e yellow, §7 gray, §f
        // white, §8 dark gray. Every help page opens with the same gold bold title followed by a
        // yellow topic.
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
        // Brigadier takes the returned int as the command result. Every handler here returns 1,
        // which reports one successful run. None of them can fail.
        return 1;
    }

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
        // Ticks convert to seconds at 20 per second. For example, a value of 100 shows a kill for
        // 5 seconds.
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
        send(source, "§6§lFenvanexZERO §eактивные лимиты карт");
        send(source,
                "§7Максимальный объём одной карты: §f"
                        + formatNumber(FenvanexZeroConfig.effectiveMaxSnapshotVolume())
                        + " §7блоков");
        // Block counts go through formatNumber, while millisecond budgets are appended as raw
        // numbers. Each phase line pairs a per-tick block count with an upper time budget.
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
        // Finalization reports only a per-tick position count. It has no millisecond budget,
        // unlike saving, deploying and clearing.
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
        // This path and section name repeat the ones in helpLimits. If the config file or section
        // is renamed, both places need the same edit.
        send(source,
                "§8Файл: config/lozariszero-common.toml, раздел [mapEditor]");
        return 1;
    }
}
