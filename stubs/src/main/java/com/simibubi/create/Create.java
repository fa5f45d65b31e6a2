// Stand-in for Create's mod class com.simibubi.create.Create: the track, station and bogey blocks, super glue,
// the wrench, the glue and carriage entity types, and the railway manager that holds the trains.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueItem;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.TrackBlock;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(Create.ID)
public class Create {
    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final RegistryObject<Block> TRACK = BLOCKS.register("track", () -> new TrackBlock(BlockBehaviour.Properties.of()));
    public static final RegistryObject<Block> TRACK_STATION = BLOCKS.register("track_station", () -> new StationBlock(BlockBehaviour.Properties.of()));
    /**
     * A plain block here, with no behaviour of its own; Create's bogey is its own block class.
     */
    public static final RegistryObject<Block> SMALL_BOGEY = BLOCKS.register("small_bogey", () -> new Block(BlockBehaviour.Properties.of()));
    public static final RegistryObject<Item> SUPER_GLUE = ITEMS.register("super_glue", () -> new SuperGlueItem(new Item.Properties().m_41487_(1)));
    /**
     * A plain item here; Create's wrench is its own item class, which also rotates blocks and
     * picks them up.
     */
    public static final RegistryObject<Item> WRENCH = ITEMS.register("wrench", () -> new Item(new Item.Properties().m_41487_(1)));
    public static EntityType<SuperGlueEntity> SUPER_GLUE_ENTITY;
    public static EntityType<CarriageContraptionEntity> CARRIAGE;

    public Create() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Entity types join their registry as they are made.
        SUPER_GLUE_ENTITY = new EntityType<>("create:super_glue", 0.0F, 0.0F, 0.0F, null);
        CARRIAGE = new EntityType<>("create:carriage", 0.0F, 0.0F, 0.0F, null);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, RAILWAYS::tick);
    }
}
