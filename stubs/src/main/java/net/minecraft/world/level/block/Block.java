// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only the members that the mod calls.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    private final StateDefinition stateDefinition;
    /**
     * Tag membership here is a mutable set on the block itself that starts empty, unlike
     * Minecraft, where block tags come from data-pack tag files bound through the block registry.
     */
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder builder = new StateDefinition.Builder(this);
        m_7926_(builder);
        stateDefinition = builder.m_61101_();
        defaultState = stateDefinition.m_61090_();
    }

    /** Subclasses add their properties here. */
    protected void m_7926_(StateDefinition.Builder builder) {
    }

    protected final void m_49959_(BlockState state) {
        defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition m_49965_() {
        return stateDefinition;
    }

    /** The tags this block belongs to. */
    public Set<TagKey<Block>> tags() {
        return tags;
    }

    /** The item that places this block, or air when there is none. */
    @Override
    public Item m_5456_() {
        Item item = Item.f_41373_.get(this);
        return item != null ? item : Items.f_41852_;
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}";
    }
}
