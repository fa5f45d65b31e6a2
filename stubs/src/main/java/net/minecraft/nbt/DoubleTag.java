// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: a tag holding one double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Lacks equals and hashCode, so equal doubles in two DoubleTags compare unequal, unlike
 * Minecraft's DoubleTag.
 */
public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) {
        this.data = data;
    }

    @Override
    public Double value() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(data);
    }

    @Override
    public String toString() {
        return data + "d";
    }
}
