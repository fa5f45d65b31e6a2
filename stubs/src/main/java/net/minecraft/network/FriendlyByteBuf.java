// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable big-endian byte buffer with read and write positions.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        }
        return bytes[readerIndex++];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int index = 0; index < 4; index++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int index = 0; index < 8; index++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // writeVarInt: seven bits a byte, low bits first, the high bit set while more follow.
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    // readVarInt
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    // writeVarLong
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    // readVarLong
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte next = readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    // writeUtf: UTF-8 bytes after their count as a VarInt; more than maxLength characters is an error.
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(encoded.length);
        for (byte next : encoded) {
            writeByte(next);
        }
        return this;
    }

    // readUtf
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length + " (max " + maxLength * 3 + ")");
        }
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("String of " + length + " bytes exceeds the " + readableBytes() + " readable bytes");
        }
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    // writeUUID
    public FriendlyByteBuf m_130077_(UUID value) {
        writeLong(value.getMostSignificantBits());
        return writeLong(value.getLeastSignificantBits());
    }

    // readUUID
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    // writeItem: a presence flag, then the stack as saved to NBT (item id, count, tag).
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Minecraft sends a present stack as its item's numeric registry id in a VarInt, a count
        // byte and then its tag, not the whole saved compound, so these bytes only match this
        // stub's own m_130267_.
        if (stack.m_41619_()) {
            return writeBoolean(false);
        }
        writeBoolean(true);
        return writeNbt(stack.m_41739_(new CompoundTag()));
    }

    // readItem
    public ItemStack m_130267_() {
        return readBoolean() ? ItemStack.m_41712_(readNbt()) : ItemStack.f_41583_;
    }

    // A compound as gzip-compressed binary NBT (what NbtIo reads) after its byte count.
    private FriendlyByteBuf writeNbt(CompoundTag tag) {
        // Minecraft's network NBT is uncompressed, starts with the type byte and has no length
        // prefix; here the bytes are gzip-compressed behind a VarInt count.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(encoded))) {
            data.writeByte(Tag.TAG_COMPOUND);
            data.writeUTF("");
            tag.write(data);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        m_130130_(encoded.size());
        for (byte next : encoded.toByteArray()) {
            writeByte(next);
        }
        return this;
    }

    private CompoundTag readNbt() {
        // No size cap here; Minecraft reads network NBT through an accounter that fails past 2
        // MiB.
        int length = m_130242_();
        if (length < 0 || length > readableBytes()) {
            throw new IndexOutOfBoundsException("NBT of " + length + " bytes exceeds the " + readableBytes() + " readable bytes");
        }
        ByteArrayInputStream input = new ByteArrayInputStream(bytes, readerIndex, length);
        readerIndex += length;
        try {
            return NbtIo.m_128939_(input);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
