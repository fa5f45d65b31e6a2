// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a tag holding one float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * m_128566_ always builds a new tag, where Minecraft reuses one for zero, and with no equals here
 * FloatTags compare by identity, not value.
 */
public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag m_128566_(float data) {
        return new FloatTag(data);
    }

    @Override
    public Float value() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(data);
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
