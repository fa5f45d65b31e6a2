package com.fenvanex.zero.command;
import com.fenvanex.zero.data.DefinitionRules;
import com.fenvanex.zero.map.deployment.MapDeploymentRecord;
import com.fenvanex.zero.map.deployment.MapDeploymentSavedData;
import com.fenvanex.zero.map.marker.MapMarkerStore;
import com.fenvanex.zero.map.metadata.MapMetadata;
import com.fenvanex.zero.map.metadata.MapMetadataStore;
import com.fenvanex.zero.map.metadata.MapWeather;
import com.fenvanex.zero.map.snapshot.MapSnapshotStore;
import com.fenvanex.zero.map.task.MapClearMode;
import com.fenvanex.zero.map.task.MapTaskManager;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class FenvanexMapCommands {

    /**
     * Keyed by player UUID, so each player has at most one pending clear confirmation at a time.
     */
    private static final Map<UUID, Confirmation> CLEAR_CONFIRMATIONS = new HashMap<>();

    /**
     * Returns 1 only when the clear task was started; an unknown deployment, a missing
     * confirmation or a refused start all return 0.
     */
    private static int clearDeployment(CommandSourceStack source, String rawDeploymentId, MapClearMode mode, boolean confirm) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The normalized id is used for the lookup, the confirmation token and every message, so
        // spellings that normalize alike target the same deployment.
        String key = MapSnapshotStore.normalizeId(rawDeploymentId);
        MapDeploymentRecord deployment = MapDeploymentSavedData.get(source.m_81377_()).get(key).orElse(null);
        if (deployment == null) {
            sendError(source, "Unknown deployment: " + key);
            return 0;
        }
        // The mode is part of the token, so confirming one mode never authorizes another; for
        // example, "deployment:arena:ALL" does not match a pending "deployment:arena:BLOCKS".
        String token = "deployment:" + key + ":" + mode.name();
        // The clear only starts when a confirmed call matches a pending confirmation for the same deployment and mode.
        if (!confirm || !consumeConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token)) {
            // Any call that is not a matching confirmation re-arms the confirmation, so a stray
            // "confirm" with nothing pending only asks again.
            rememberConfirmation(CLEAR_CONFIRMATIONS, player.m_20148_(), token);
            // ALL is the mode used when none is typed, so the suggested command leaves it out.
            sendError(source, "Run /lz clear " + key + (mode == MapClearMode.ALL ? "" : " " + mode.name().toLowerCase()) + " confirm within 30 seconds. This operation cannot be automatically rolled back");
            return 0;
        }
        // Success here only means the task was accepted; the clear itself runs later under the
        // task manager.
        MapTaskManager.StartResult result = MapTaskManager.startClearDeployment(player, deployment, mode);
        if (!result.success()) {
            sendError(source, result.message());
            return 0;
        }
        send(source, "§eDeployment clear started: §f" + key + " §8| §f" + mode.name().toLowerCase());
        return 1;
    }

    private static int deploymentList(CommandSourceStack source) {
        Collection<MapDeploymentRecord> records = MapDeploymentSavedData.get(source.m_81377_()).records();
        send(source, "§6Map deployments §7(" + records.size() + "):");
        if (records.isEmpty()) {
            send(source, "§8- none");
            return 1;
        }
        // Sorted by id so the listing order is stable between calls.
        records.stream().sorted(Comparator.comparing(MapDeploymentRecord::id)).forEach(record ->
                send(source, "§7- §f" + record.id() + " §8| map §b" + record.mapId() + " §8| §7" + record.dimension().m_135782_() + " §8| §7" + format(record.anchor())));
        return 1;
    }

    private static int deploymentInfo(CommandSourceStack source, String rawDeploymentId) {
        String key = MapSnapshotStore.normalizeId(rawDeploymentId);
        MapDeploymentRecord record = MapDeploymentSavedData.get(source.m_81377_()).get(key).orElse(null);
        if (record == null) {
            sendError(source, "Unknown deployment: " + key);
            return 0;
        }
        send(source, "§6Map deployment: §f" + record.id());
        send(source, "§fSnapshot: §b" + record.mapId());
        send(source, "§fDimension: §b" + record.dimension().m_135782_());
        send(source, "§fAnchor: §b" + format(record.anchor()));
        send(source, "§fBounds: §7" + format(record.bounds().min()) + " §8-> §7" + format(record.bounds().max()));
        send(source, "§fMode: §b" + record.mode().commandName());
        send(source, "§fResolved markers: §b" + MapMarkerStore.count(record.mapId()));
        return 1;
    }

    private static int metadataInfo(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadata meta = MapMetadataStore.read(mapId).orElse(null);
        if (meta == null) {
            sendError(source, "Не удалось прочитать настройки карты: " + mapId);
            return 0;
        }
        send(source, "§6Настройки карты: §f" + mapId);
        send(source, "§fНазвание: §b" + meta.displayName);
        send(source, "§fОписание: §7" + emptyLabel(meta.description));
        send(source, "§fАвтор: §b" + emptyLabel(meta.author));
        send(source, "§fСостояние: " + (meta.enabled ? "§aвключена" : "§cотключена"));
        send(source, "§fИгроки: §b" + meta.minPlayers + "–" + meta.maxPlayers);
        send(source, "§fРежимы: §b" + joinOrNone(meta.supportedModes));
        send(source, "§fВес ротации: §b" + meta.weight + " §7| Повтор через: §b" + meta.cooldownMatches + " матч.");
        send(source, "§fВремя: §b" + meta.timeOfDay + " §7(" + timeName(meta.timeOfDay) + ")");
        send(source, "§fПогода: §b" + meta.weather);
        send(source, "§fРазрушение блоков: " + onOff(meta.allowBlockDamage) + " §7| §fParCool: " + onOff(meta.allowParCool));
        // A value of 0 or less means the map inherits the shared round time.
        send(source, "§fРаунд S&D: §b" + (meta.searchDestroyRoundSeconds > 0 ? formatDuration(meta.searchDestroyRoundSeconds) : "общая настройка (15:00 по умолчанию)"));
        send(source, "§fТеги: §b" + joinOrNone(meta.tags));
        send(source, "§fФайл: §7" + MapMetadataStore.file(mapId).toAbsolutePath());
        return 1;
    }

    private static int metadataSetText(CommandSourceStack source, String rawMapId, String field, String value) {
        // A null value counts as empty, and surrounding whitespace is dropped before the blank
        // check.
        String text = value == null ? "" : value.trim();
        // Only the name must be non-blank; a blank description or author clears that field.
        if ("name".equals(field) && text.isBlank()) {
            sendError(source, "Название карты не может быть пустым");
            return 0;
        }
        // The confirmation message is chosen here from the same field name, independently of the
        // update lambda.
        return metadataUpdate(source, rawMapId, meta -> {
            switch (field) {
                case "name" -> meta.displayName = text;
                case "description" -> meta.description = text;
                case "author" -> meta.author = text;
                default -> throw new IllegalArgumentException("Unknown text metadata field: " + field);
            }
        }, switch (field) {
            case "name" -> "Название карты обновлено";
            case "description" -> text.isBlank() ? "Описание очищено" : "Описание обновлено";
            case "author" -> text.isBlank() ? "Автор очищен" : "Автор обновлён";
            default -> "Настройка обновлена";
        });
    }

    private static int metadataSetPlayers(CommandSourceStack source, String rawMapId, int min, int max) {
        // Equal bounds are allowed, giving a fixed player count.
        if (max < min) {
            sendError(source, "Максимум игроков не может быть меньше минимума");
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            meta.minPlayers = min;
            meta.maxPlayers = max;
        }, "Лимит игроков установлен: " + min + "–" + max);
    }

    private static int metadataSetNumber(CommandSourceStack source, String rawMapId, String field, int value) {
        return metadataUpdate(source, rawMapId, meta -> {
            if ("weight".equals(field)) {
                meta.weight = value;
            } else if ("cooldown".equals(field)) {
                meta.cooldownMatches = value;
            } else if ("roundtime".equals(field)) {
                // Round time is given in minutes and stored in seconds.
                meta.searchDestroyRoundSeconds = value * 60;
            } else {
                throw new IllegalArgumentException("Unknown numeric metadata field: " + field);
            }
        }, switch (field) {
            case "weight" -> "Вес карты установлен: " + value;
            case "cooldown" -> "Задержка повторения установлена: " + value + " матч.";
            // 0 is reported as inheriting, matching how a stored 0 is displayed.
            case "roundtime" -> value == 0 ? "Время раунда S&D наследуется из общей настройки" : "Время раунда S&D установлено: " + value + " мин.";
            default -> "Настройка карты обновлена";
        });
    }

    private static int metadataSetTime(CommandSourceStack source, String rawMapId, int ticks) {
        return metadataUpdate(source, rawMapId, meta -> meta.timeOfDay = ticks,
                "Время карты установлено: " + ticks + " (" + timeName(ticks) + ")");
    }

    private static int metadataSetWeather(CommandSourceStack source, String rawMapId, MapWeather weather) {
        return metadataUpdate(source, rawMapId, meta -> meta.weather = weather.commandName(),
                "Погода карты установлена: " + weather.commandName());
    }

    private static int metadataSetFlag(CommandSourceStack source, String rawMapId, String field, boolean value) {
        return metadataUpdate(source, rawMapId, meta -> {
            switch (field) {
                case "break" -> meta.allowBlockDamage = value;
                case "parkour" -> meta.allowParCool = value;
                case "enabled" -> meta.enabled = value;
                default -> throw new IllegalArgumentException("Unknown boolean metadata field: " + field);
            }
        }, switch (field) {
            case "break" -> "Разрушение блоков: " + (value ? "включено" : "выключено");
            case "parkour" -> "ParCool: " + (value ? "включён" : "выключен");
            case "enabled" -> "Карта " + (value ? "включена" : "отключена");
            default -> "Настройка обновлена";
        });
    }

    private static int metadataModes(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadata meta = MapMetadataStore.read(mapId).orElse(null);
        if (meta == null) {
            sendError(source, "Не удалось прочитать настройки карты: " + mapId);
            return 0;
        }
        send(source, "§6Режимы карты §f" + mapId + "§6: §b" + joinOrNone(meta.supportedModes));
        return 1;
    }

    private static int metadataModeChange(CommandSourceStack source, String rawMapId, String rawModeId, boolean add) {
        // The id is normalized before validation, while the error echoes the raw input.
        String modeId = DefinitionRules.normalizeSimpleId(rawModeId);
        if (!DefinitionRules.isSimpleId(modeId)) {
            sendError(source, "Некорректный ID режима: " + rawModeId);
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            // A missing list is created first, so adding to a map that has no modes works.
            if (meta.supportedModes == null) meta.supportedModes = new ArrayList<>();
            if (add) {
                // Adding an existing mode is a no-op, so the list holds no duplicates.
                if (!meta.supportedModes.contains(modeId)) meta.supportedModes.add(modeId);
            } else {
                // Removing takes out every copy, and a mode that is not present is silently
                // ignored.
                meta.supportedModes.removeIf(modeId::equals);
            }
        }, add ? "Режим добавлен: " + modeId : "Режим удалён: " + modeId);
    }

    private static int metadataModeClear(CommandSourceStack source, String rawMapId) {
        // Clearing stores an empty list rather than null, so later add and remove calls find a
        // list ready.
        return metadataUpdate(source, rawMapId, meta -> meta.supportedModes = new ArrayList<>(),
                "Список режимов очищен");
    }

    private static int metadataTags(CommandSourceStack source, String rawMapId) {
        String mapId = MapSnapshotStore.normalizeId(rawMapId);
        MapMetadata meta = MapMetadataStore.read(mapId).orElse(null);
        if (meta == null) {
            sendError(source, "Не удалось прочитать настройки карты: " + mapId);
            return 0;
        }
        send(source, "§6Теги карты §f" + mapId + "§6: §b" + joinOrNone(meta.tags));
        return 1;
    }

    private static int metadataTagChange(CommandSourceStack source, String rawMapId, String rawTag, boolean add) {
        // Tags follow the same normalize-then-validate rule as mode ids.
        String tag = DefinitionRules.normalizeSimpleId(rawTag);
        if (!DefinitionRules.isSimpleId(tag)) {
            sendError(source, "Некорректный тег: " + rawTag);
            return 0;
        }
        return metadataUpdate(source, rawMapId, meta -> {
            // A missing tag list is created before it is changed.
            if (meta.tags == null) meta.tags = new ArrayList<>();
            if (add) {
                // Duplicate tags are not added.
                if (!meta.tags.contains(tag)) meta.tags.add(tag);
            } else {
                // Removing an absent tag changes nothing but still reports success.
                meta.tags.removeIf(tag::equals);
            }
        }, add ? "Тег добавлен: " + tag : "Тег удалён: " + tag);
    }
}
