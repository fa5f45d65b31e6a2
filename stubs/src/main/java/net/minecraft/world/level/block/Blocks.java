// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only the members that the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks the mod and the host use; each registers itself and, except air, its block item. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.of().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.of().m_60913_(0.6F, 0.6F)));
    public static final Block f_50061_ = register("dispenser", new DispenserBlock(BlockBehaviour.Properties.of().m_60999_().m_60913_(3.5F, 3.5F)));
    public static final Block f_50075_ = register("iron_block", new Block(BlockBehaviour.Properties.of().m_60999_().m_60913_(5.0F, 6.0F)));
    public static final Block f_50618_ = register("barrel", new Block(BlockBehaviour.Properties.of().m_60913_(2.5F, 2.5F)));
    public static final Block f_50454_ = register("structure_void", new Block(BlockBehaviour.Properties.of().replaceable().noCollission()));
    public static final Block f_50087_ = register("chest", new ChestBlock(BlockBehaviour.Properties.of().m_60913_(2.5F, 2.5F)));
    public static final Block f_152504_ = register("copper_block", new Block(BlockBehaviour.Properties.of().m_60999_().m_60913_(3.0F, 6.0F)));

    private static Block register(String name, Block block) {
        ResourceLocation id = new ResourceLocation(name);
        ForgeRegistries.BLOCKS.register(id, block);
        // Minecraft registers block items in Items, not here; this stub gives every non-air block
        // an item under the block's own name.
        if (!block.m_49966_().m_60795_()) ForgeRegistries.ITEMS.register(id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
