/*
 * Declares the mod's items in a DeferredRegister under the lozariszero namespace. Each supplier
 * builds its item only when Forge fires registration, and register must attach the register to the
 * mod event bus beforehand. After that, callers such as the wand checks read the items through
 * get().
 */
package com.fenvanex.zero.map.item;

import com.fenvanex.zero.bomb.BombItem;
import com.fenvanex.zero.bomb.DefuseKitItem;
import com.fenvanex.zero.mode.convoy.block.FenvanexZeroBlocks;
import com.fenvanex.zero.mode.convoy.classrole.item.DemolitionRemoteItem;
import com.fenvanex.zero.mode.convoy.classrole.item.MechanicWrenchItem;
import com.fenvanex.zero.mode.convoy.classrole.item.MedicDeviceItem;
import com.fenvanex.zero.mode.convoy.classrole.item.SaboteurDeviceItem;
import com.fenvanex.zero.mode.convoy.classrole.item.SweeperScannerItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FenvanexZeroItems {
    /**
     * The string is the registry namespace, so the wand's id becomes lozariszero:map_wand, and the
     * wand tooltip keys use the same prefix.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "lozariszero");
    public static final RegistryObject<Item> MAP_WAND = ITEMS.register("map_wand", () -> new MapWandItem(new Item.Properties().m_41487_(1)));
    /**
     * The bomb passes 1 to m_41487_ and also calls m_41486_. The demolition remote and saboteur
     * device do the same, and the other items leave out m_41486_.
     */
    public static final RegistryObject<Item> BOMB_OBJECTIVE = ITEMS.register("bomb_objective", () -> new BombItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> DEFUSE_KIT = ITEMS.register("defuse_kit", () -> new DefuseKitItem(new Item.Properties().m_41487_(1)));
    /**
     * The supplier calls the block's get(), so the block registry must be filled before this item
     * is built. It passes 16 to m_41487_, where every other item passes 1.
     */
    public static final RegistryObject<Item> CONVOY_CONTROL_CORE = ITEMS.register("convoy_control_core", () -> new BlockItem(FenvanexZeroBlocks.CONVOY_CONTROL_CORE.get(), new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> DEMOLITION_REMOTE = ITEMS.register("demolition_remote", () -> new DemolitionRemoteItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MECHANIC_WRENCH = ITEMS.register("mechanic_wrench", () -> new MechanicWrenchItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MEDIC_DEVICE = ITEMS.register("medic_device", () -> new MedicDeviceItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SWEEPER_SCANNER = ITEMS.register("sweeper_scanner", () -> new SweeperScannerItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SABOTEUR_DEVICE = ITEMS.register("saboteur_device", () -> new SaboteurDeviceItem(new Item.Properties().m_41487_(1).m_41486_()));

    /**
     * This must be called once while the mod is set up. Calling get() on any entry before
     * registration fires would have no item to return.
     */
    public static void register(IEventBus modEventBus) { ITEMS.register(modEventBus); } private FenvanexZeroItems() { }
}
