/*
 * Mod entry point: when the loader constructs it, it registers the common and client config specs,
 * then the block and item registries and a common-setup hook on the mod event bus. It then runs
 * the module, network and integration bootstraps and subscribes the command hook and the static
 * handler classes to the Forge event bus. All wiring happens once, inside the constructor; later
 * work comes only from the two listeners it attaches.
 */
package com.fenvanex.zero;

import com.fenvanex.zero.bomb.BombEvents;
import com.fenvanex.zero.command.FenvanexZeroCommands;
import com.fenvanex.zero.config.FenvanexZeroClientConfig;
import com.fenvanex.zero.config.FenvanexZeroConfig;
import com.fenvanex.zero.integration.LrTacticalEvents;
import com.fenvanex.zero.integration.ParCoolClassRestrictionBridge;
import com.fenvanex.zero.integration.TaczCombatBridge;
import com.fenvanex.zero.map.event.MapEditorEvents;
import com.fenvanex.zero.map.item.FenvanexZeroItems;
import com.fenvanex.zero.map.restore.RoundMapDamageEvents;
import com.fenvanex.zero.match.MatchEvents;
import com.fenvanex.zero.match.MatchHotbarEvents;
import com.fenvanex.zero.match.MatchHungerEvents;
import com.fenvanex.zero.match.MatchMovementEvents;
import com.fenvanex.zero.mode.convoy.ConvoyProtectionEvents;
import com.fenvanex.zero.mode.convoy.block.FenvanexZeroBlocks;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyClassEvents;
import com.fenvanex.zero.mode.convoy.map.ConvoyMaterializationChunkTickets;
import com.fenvanex.zero.module.ModuleRegistry;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassEvents;
import com.fenvanex.zero.server.FenvanexZeroServerEvents;
import com.fenvanex.zero.spawn.SpawnEvents;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(FenvanexZero.MOD_ID)
public final class FenvanexZero {
    public static final String MOD_ID = "lozariszero";
    public static final String MOD_NAME = "FenvanexZERO";
    public static final String VERSION = "0.99.4-alpha.3";

    public static final Logger LOGGER = LogUtils.getLogger();

    public FenvanexZero() {
        // Specs are registered first so their values are bound before anything reads them; COMMON
        // applies on both sides, CLIENT only on the client.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FenvanexZeroConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, FenvanexZeroClientConfig.SPEC);
        // Blocks and items get the mod event bus here in the constructor, before the loader fires
        // its registration events.
        FenvanexZeroBlocks.register(FMLJavaModLoadingContext.get().getModEventBus());
        FenvanexZeroItems.register(FMLJavaModLoadingContext.get().getModEventBus());
        // The setup method is attached by method reference to the mod bus, not the Forge bus,
        // because common setup is a mod lifecycle event.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::commonSetup);

        // These bootstraps run directly during construction rather than in a lifecycle event, so
        // they happen before common setup.
        ModuleRegistry.bootstrap();
        FenvanexZeroNetwork.register();
        TaczCombatBridge.register();
        ParCoolClassRestrictionBridge.initialize();

        // addListener binds one instance method; register(Class) subscribes the static
        // @SubscribeEvent methods of each class passed in.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.register(FenvanexZeroServerEvents.class);
        MinecraftForge.EVENT_BUS.register(MapEditorEvents.class);
        MinecraftForge.EVENT_BUS.register(RoundMapDamageEvents.class);
        MinecraftForge.EVENT_BUS.register(MatchEvents.class);
        MinecraftForge.EVENT_BUS.register(MatchMovementEvents.class);
        MinecraftForge.EVENT_BUS.register(MatchHungerEvents.class);
        MinecraftForge.EVENT_BUS.register(MatchHotbarEvents.class);
        MinecraftForge.EVENT_BUS.register(SpawnEvents.class);
        MinecraftForge.EVENT_BUS.register(LrTacticalEvents.class);
        MinecraftForge.EVENT_BUS.register(ClassEvents.class);
        MinecraftForge.EVENT_BUS.register(BombEvents.class);
        MinecraftForge.EVENT_BUS.register(ConvoyProtectionEvents.class);
        MinecraftForge.EVENT_BUS.register(ConvoyClassEvents.class);

        LOGGER.info("{} {} CONVOY-SCOUT-CONTROL-ZONE-HOTFIX-1 loaded", MOD_NAME, VERSION);
    }

    /**
     * enqueueWork defers the callback so it runs after the parallel setup phase instead of inside
     * it.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(ConvoyMaterializationChunkTickets::registerValidationCallback);
    }

    /**
     * Fires each time the server builds its command dispatcher, so commands are re-registered on
     * every such build.
     */
    private void registerCommands(RegisterCommandsEvent event) {
        FenvanexZeroCommands.register(event.getDispatcher());
    }
}
