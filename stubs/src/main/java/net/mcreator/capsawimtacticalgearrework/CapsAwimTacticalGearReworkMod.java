// Stand-in for CAPS Awim Tactical Gear Rework (mod id "caps_awim_tactical_gear_rework"): registers its armour
// pieces, each with its defence, and puts their weights in ArmorWeightConfig.
package net.mcreator.capsawimtacticalgearrework;

import net.mcreator.capsawimtacticalgearrework.config.ArmorWeightConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod(CapsAwimTacticalGearReworkMod.MOD_ID)
public class CapsAwimTacticalGearReworkMod {
    public static final String MOD_ID = "caps_awim_tactical_gear_rework";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    public CapsAwimTacticalGearReworkMod() {
        // Armour: defence and weight (the fraction of speed it takes).
        armour("capblack_helmet", 2, 0.01);
        armour("tarkov_f_ive_helmet", 3, 0.02);
        armour("goonknight_helmet", 4, 0.03);
        armour("tarkovone_chestplate", 5, 0.03);
        armour("tarkov_f_ive_chestplate", 6, 0.05);
        armour("redut_chestplate", 8, 0.07);
        armour("tarkovsioenballisticstac_leggings", 4, 0.02);
        armour("blackspec_one_leggings", 5, 0.03);
        armour("bootsone_item_boots", 1, 0.005);
        armour("bootstwto_item_boots", 2, 0.01);
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    // The slot comes from the name's suffix.
    private static void armour(String name, int defence, double weight) {
        ArmorItem.Type type = name.endsWith("_helmet") ? ArmorItem.Type.HELMET
                : name.endsWith("_chestplate") ? ArmorItem.Type.CHESTPLATE
                : name.endsWith("_leggings") ? ArmorItem.Type.LEGGINGS : ArmorItem.Type.BOOTS;
        ITEMS.register(name, () -> new ArmorItem(type, defence, new Item.Properties().m_41487_(1)));
        ArmorWeightConfig.setWeight(new ResourceLocation(MOD_ID, name), weight);
    }
}
