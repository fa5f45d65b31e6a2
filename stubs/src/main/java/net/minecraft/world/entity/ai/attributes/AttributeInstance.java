// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: only the members that the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    public void m_22100_(double baseValue) { this.baseValue = baseValue; }

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    public boolean m_22109_(AttributeModifier modifier) { return modifiers.containsKey(modifier.m_22209_()); }

    public void m_22118_(AttributeModifier modifier) { modifiers.put(modifier.m_22209_(), modifier); }

    public void m_22120_(UUID id) { modifiers.remove(id); }

    // Base plus ADDITION amounts, then MULTIPLY_BASE adds multiples of that sum, then each
    // MULTIPLY_TOTAL scales the result by (1 + amount); clamped to the attribute's range.
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) base += modifier.m_22218_();
        }
        double value = base;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * modifier.m_22218_();
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0D + modifier.m_22218_();
        }
        return attribute.m_6740_(value);
    }
}
