/*
 * Mutable record of one placed marker, with public fields so it can be filled field by field from
 * stored data. Position is an offset from an anchor, and the type is kept as a command-name
 * string. Accessors substitute defaults or unmodifiable copies when fields are null or blank.
 */
package com.fenvanex.zero.map.marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class MapMarker {
    public String id = "";
    public String type = "";
    public String variant = "default";
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public boolean enabled = true;
    public List<String> modes = new ArrayList<>();
    public Map<String, String> properties = new LinkedHashMap<>();

    public MapMarker() {
    }

    /**
     * The enum is reduced to its command name, so markerType() must map the string back and may
     * come up empty for an unknown value.
     */
    public MapMarker(String id, MapMarkerType type, String variant, double x, double y, double z, float yaw, float pitch) {
        this.id = id;
        this.type = type.commandName();
        this.variant = variant;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public String id() {
        return id;
    }

    public Optional<MapMarkerType> markerType() {
        return MapMarkerType.fromCommandName(type);
    }

    public String variant() {
        // A null or blank variant both read as "default", matching the field's initial value.
        return variant == null || variant.isBlank() ? "default" : variant;
    }

    public List<String> safeModes() {
        return modes == null ? List.of() : List.copyOf(modes);
    }

    public Map<String, String> safeProperties() {
        return properties == null ? Map.of() : Map.copyOf(properties);
    }
}
