// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only the members that the mod calls.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/** An item, a count and an optional tag; damage lives in the tag under "Damage". */
public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** Reads {id, Count, tag}; an unknown item gives the empty stack. */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag target) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        target.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        target.m_128365_("Count", new ByteTag((byte) count));
        if (tag != null) target.m_128365_("tag", tag.m_6426_());
        return target;
    }

    public Item m_41720_() {
        // A stack whose count is zero or less still returns its own item here; Minecraft returns
        // air for any empty stack, so m_150930_ and m_41741_ also differ.
        return item == null ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    public boolean m_41614_() {
        return m_41720_().m_41472_();
    }

    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41462_() > 0 && !(tag != null && tag.m_128471_("Unbreakable"));
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128431_().isEmpty();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** The name the item gives this stack. */
    public Component m_41786_() {
        // A custom name stored under display.Name in the tag is ignored in this stub; Minecraft
        // shows that name instead of the item's.
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return first.m_150930_(second.m_41720_()) && (first.m_41619_() && second.m_41619_() || Objects.equals(first.tag, second.tag));
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
