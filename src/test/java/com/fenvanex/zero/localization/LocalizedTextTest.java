package com.fenvanex.zero.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalizedTextTest {

    @Test
    void aRussianMessageTurnsIntoEnglishAndBackWithItsCommandIntact() {
        String russian = "§f/lz maps §8— §7показать сохранённые карты";
        String english = LocalizedText.translate(russian, "en_us");
        assertEquals("§f/lz maps §8— §7show saved maps", english);
        assertEquals(russian, LocalizedText.translate(english, "ru_ru"));
    }

    @Test
    void phrasesMatchOnlyAtWordBoundariesAndNeverAcrossColourCodes() {
        assertEquals("0 предупреждений", LocalizedText.translate("0 warnings", "ru_ru"));
        assertEquals("nowarnings", LocalizedText.translate("nowarnings", "ru_ru"));
        assertEquals("Предупреждения:3", LocalizedText.translate("Warnings:3", "ru_ru"));
        assertEquals("§cошибок", LocalizedText.translate("§cerrors", "ru_ru"));
        assertEquals("§aReload §bcomplete: 7", LocalizedText.translate("§aReload §bcomplete: 7", "ru_ru"));
        assertEquals("Перезагрузка завершена: 7 файлов§", LocalizedText.translate("Reload complete: 7 files§", "ru_ru"));
        assertEquals("errors!", LocalizedText.translate("ошибок!", "en_us"));
    }

    @Test
    void onlyRussianCodesGetRussianAndExactLookupTakesWholeStrings() {
        assertEquals("0 предупреждений", LocalizedText.translate("0 warnings", " RU-ru "));
        assertEquals("0 warnings", LocalizedText.translate("0 warnings", null));
        assertEquals("0 warnings", LocalizedText.translate("0 предупреждений", "uk_ua"));
        assertEquals("предупреждений", LocalizedText.translateExact("warnings", "ru_ru"));
        assertEquals("0 warnings", LocalizedText.translateExact("0 warnings", "ru_ru"));
    }
}
