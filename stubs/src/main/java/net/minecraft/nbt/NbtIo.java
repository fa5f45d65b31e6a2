// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only the members that the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a root compound written as type id, empty name and payload, gzip-compressed. */
public class NbtIo {
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return m_128939_(input);
        }
    }

    public static CompoundTag m_128939_(InputStream input) throws IOException {
        // The passed stream is never closed here, while Minecraft closes it once the tag has been
        // read.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        byte type = data.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag, found type " + type);
        data.readUTF();
        return (CompoundTag) readPayload(type, data, 0);
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream data = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            data.writeByte(Tag.TAG_COMPOUND);
            data.writeUTF("");
            tag.write(data);
        }
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree is too deep");
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = in.readByte(); entryType != Tag.TAG_END; entryType = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(entryType, in, depth + 1));
                }
                return compound;
            }
            // A type with no case above, such as a short, byte-array or long-array tag, fails
            // here, whereas Minecraft's reader handles every standard NBT type.
            default: throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
