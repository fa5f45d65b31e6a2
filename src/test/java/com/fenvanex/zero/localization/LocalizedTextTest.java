/*
 * Checks phrase translation between English and Russian chat text: round trips, matching only
 * whole words and never across colour codes, normalising locale codes, exact whole-string lookup,
 * and parts that stay unchanged.
 */
package com.fenvanex.zero.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalizedTextTest {

    @Test
    void aRussianMessageTurnsIntoEnglishAndBackWithItsCommandIntact() {
        String russian = "§f/lz maps §8— §7показать сохранённые карты";
        // Only the description is translated; the command and the colour codes before it come
        // through untouched, and translating back gives the original string exactly.
        String english = LocalizedText.translate(russian, "en_us");
        assertEquals("§f/lz maps §8— §7show saved maps", english);
        assertEquals(russian, LocalizedText.translate(english, "ru_ru"));
    }

    @Test
    void phrasesMatchOnlyAtWordBoundariesAndNeverAcrossColourCodes() {
        assertEquals("0 предупреждений", LocalizedText.translate("0 warnings", "ru_ru"));
        // A phrase inside a longer word is not matched, so "nowarnings" stays as it is.
        assertEquals("nowarnings", LocalizedText.translate("nowarnings", "ru_ru"));
        // A colon right after the word still counts as a word boundary.
        assertEquals("Предупреждения:3", LocalizedText.translate("Warnings:3", "ru_ru"));
        assertEquals("§c2 ошибок", LocalizedText.translate("§c2 errors", "ru_ru"));
        // A colour code splits "Reload complete" into two pieces, so the phrase does not match and
        // the line stays in English.
        assertEquals("§aReload §bcomplete: 7", LocalizedText.translate("§aReload §bcomplete: 7", "ru_ru"));
        // A lone § at the very end is not a full colour code and does not block the match.
        assertEquals("Перезагрузка завершена: 7 файлов§", LocalizedText.translate("Reload complete: 7 files§", "ru_ru"));
        assertEquals("errors!", LocalizedText.translate("ошибок!", "en_us"));
    }

    @Test
    void onlyRussianCodesGetRussianAndExactLookupTakesWholeStrings() {
        // The locale code is trimmed, lowercased and hyphens become underscores, so " RU-ru "
        // counts as Russian.
        assertEquals("0 предупреждений", LocalizedText.translate("0 warnings", " RU-ru "));
        assertEquals("0 warnings", LocalizedText.translate("0 warnings", null));
        // A null code or any non-Russian code such as uk_ua gives English, turning Russian text
        // back.
        assertEquals("0 warnings", LocalizedText.translate("0 предупреждений", "uk_ua"));
        // translateExact matches only a whole string, so "0 warnings" with its number stays in
        // English.
        assertEquals("Предупреждения:", LocalizedText.translateExact("Warnings:", "ru_ru"));
        assertEquals("0 warnings", LocalizedText.translateExact("0 warnings", "ru_ru"));
    }

    @Test
    void issueCodesKeepTheirWordsAndTeamsReadAsTeams() {
        // The issue code inside the brackets keeps its English words while the severity tag is
        // translated.
        assertEquals("§c[ОШИБКА] §8[§7registry.classes.errors§8] §fОшибок классов: 1",
                LocalizedText.translate("§c[ERROR] §8[§7registry.classes.errors§8] §fОшибок классов: 1", "ru_ru"));
        assertEquals("§8[§7registry.data.warnings§8] §80 предупреждений",
                LocalizedText.translate("§8[§7registry.data.warnings§8] §80 warnings", "ru_ru"));
        // Team names are translated along with the label.
        assertEquals("§7Team: §cRed", LocalizedText.translate("§7Команда: §cКрасные", "en_us"));
    }
}
