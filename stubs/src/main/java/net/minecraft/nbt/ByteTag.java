// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: a tag holding one byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * With no equals or hashCode here, two ByteTags with the same byte are equal only when they are
 * the same object, unlike Minecraft's ByteTag, which compares values.
 */
public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) {
        this.data = data;
    }

    @Override
    public Byte value() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(data);
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
