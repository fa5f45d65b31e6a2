// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: config values by path, saved as TOML (`[section]` tables, `key = value` lines).
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Forge's own spec has no save(Path) or load(Path); there the mod loader reads the file and hands
 * the spec its parsed config.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    // Writes every value with its comment under its section's table; strings are quoted.
    public void save(Path file) throws IOException {
        StringBuilder text = new StringBuilder();
        String section = "";
        for (ConfigValue<?> value : values) {
            int dot = value.path.lastIndexOf('.');
            String valueSection = dot < 0 ? "" : value.path.substring(0, dot);
            if (!valueSection.equals(section)) {
                section = valueSection;
                text.append('[').append(section).append("]\n\n");
            }
            if (value.comment != null) {
                for (String line : value.comment.split("\n")) {
                    text.append("# ").append(line).append('\n');
                }
            }
            text.append(value.path.substring(dot + 1)).append(" = ").append(format(value.get())).append("\n\n");
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text.toString());
    }

    // Sets every value the file holds; unknown keys, unreadable or invalid values are skipped, so
    // those keep their defaults. A missing file changes nothing.
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        String section = "";
        for (String line : Files.readAllLines(file)) {
            String trimmed = line.trim();
            int equals = trimmed.indexOf('=');
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                section = trimmed.substring(1, trimmed.length() - 1).trim() + ".";
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#") || equals < 0) {
                continue;
            }
            String path = section + trimmed.substring(0, equals).trim();
            String text = trimmed.substring(equals + 1).trim();
            for (ConfigValue<?> value : values) {
                if (value.path.equals(path)) {
                    value.setFromText(text);
                }
            }
        }
    }

    private static String format(Object value) {
        if (value instanceof String string) {
            return '"' + string.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            currentPath.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, defaultValue, value -> value instanceof Boolean);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(), path, defaultValue, value -> defaultValue.getClass().isInstance(value));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            return add(new ConfigValue<>(), path, defaultValue, acceptableValues::contains);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, defaultValue, value -> value instanceof Integer number && number >= min && number <= max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(), path, defaultValue, value -> value instanceof Long number && number >= min && number <= max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, defaultValue, value -> value instanceof Double number && number >= min && number <= max);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Predicate<Object> validator) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            ConfigValue<T> entry = value;
            entry.path = String.join(".", path);
            entry.comment = comment;
            entry.defaultValue = defaultValue;
            entry.validator = validator;
            comment = null;
            values.add(entry);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private String path;
        private String comment;
        private T defaultValue;
        private T value;
        private Predicate<Object> validator;

        public T get() {
            return value == null ? defaultValue : value;
        }

        public void set(T newValue) {
            value = newValue;
        }

        // Parses the text as the default value's type; a value that fails validation is ignored.
        @SuppressWarnings("unchecked")
        private void setFromText(String text) {
            String unquoted = text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                    ? text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\")
                    : text;
            Object parsed;
            try {
                if (defaultValue instanceof Boolean) {
                    // Only the bare words true and false parse here, so a quoted "true" is
                    // ignored, while Forge's boolean values also take those words as strings, in
                    // any case.
                    parsed = text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
                } else if (defaultValue instanceof Integer) {
                    parsed = Integer.valueOf(text);
                } else if (defaultValue instanceof Long) {
                    parsed = Long.valueOf(text);
                } else if (defaultValue instanceof Double) {
                    parsed = Double.valueOf(text);
                } else {
                    parsed = unquoted;
                }
            } catch (IllegalArgumentException invalid) {
                return;
            }
            if (parsed != null && validator.test(parsed)) {
                value = (T) parsed;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> { }

    public static class IntValue extends ConfigValue<Integer> { }

    public static class LongValue extends ConfigValue<Long> { }

    public static class DoubleValue extends ConfigValue<Double> { }
}
