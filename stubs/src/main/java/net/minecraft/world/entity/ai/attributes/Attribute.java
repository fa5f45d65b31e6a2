// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() { return defaultValue; }

    /**
     * Clamps to the range here, as Minecraft's RangedAttribute does; a NaN value stays NaN.
     */
    public double m_6740_(double value) { return Math.max(min, Math.min(max, value)); }

    @Override
    public String toString() { return descriptionId; }
}
