// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only the members that the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Equality comes from AbstractList, so a ListTag equals any java.util.List holding equal elements
 * in order, while Minecraft's ListTag equals only another ListTag; numeric elements, which lack
 * equals here, match only when they are the same objects.
 */
public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType = TAG_END;

    public byte elementType() {
        return list.isEmpty() ? TAG_END : elementType;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        accept(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    /** All elements of a list share one type, fixed by the first element. */
    private void accept(Tag tag) {
        if (list.isEmpty()) {
            elementType = tag.m_7060_();
        } else if (tag.m_7060_() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + elementType);
        }
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public int m_128763_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.value() : 0;
    }

    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag instanceof StringTag string ? string.value() : tag.toString();
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.m_6426_());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) text.append(i == 0 ? "" : ",").append(list.get(i));
        return text.append(']').toString();
    }
}
