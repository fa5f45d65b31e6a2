/*
 * Registers one block under the "lozariszero" namespace through a deferred register. register must
 * be given the mod event bus so the entry is created when registration fires.
 */
package com.fenvanex.zero.mode.convoy.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FenvanexZeroBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS,
            "lozariszero");
    /**
     * The supplier runs lazily during registration, building the block from another vanilla
     * block's properties and then overriding two float values and one further flag.
     */
    public static final RegistryObject<Block> CONVOY_CONTROL_CORE = BLOCKS.register("convoy_control_core",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152504_).m_60913_(6.0f, 9.0f)
                    .m_60999_()));

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }

    private FenvanexZeroBlocks() {
    }
}
