// Stand-in for LRTactical's mod class (mod id lrtactical): registers its melee and throwable items and the
// thrown-throwable entity type, and fills the known variants that its API answers from.
package me.xjqsh.lrtactical;

import me.xjqsh.lrtactical.api.LrTacticalAPI;
import me.xjqsh.lrtactical.entity.ThrownThrowable;
import me.xjqsh.lrtactical.item.ThrowableItem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod(LrTactical.MOD_ID)
public class LrTactical {
    public static final String MOD_ID = "lrtactical";
    public static EntityType<ThrownThrowable> THROWN_THROWABLE;

    public LrTactical() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
        items.register("melee", () -> new Item(new Item.Properties().m_41487_(1)));
        items.register("throwable", () -> new ThrowableItem(new Item.Properties().m_41487_(16)));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
        THROWN_THROWABLE = new EntityType<>(MOD_ID + ":thrown_throwable", 0.25F, 0.25F, 0.0F, ThrownThrowable::new);
        LrTacticalAPI.addMelee("karambit");
        LrTacticalAPI.addMelee("dagger");
        // Fuse ticks, blast radius and damage at the centre.
        LrTacticalAPI.addThrowable("m67", 40, 5.0D, 14.0F);
        LrTacticalAPI.addThrowable("rgn", 30, 4.0D, 12.0F);
        LrTacticalAPI.addThrowable("smoke_grenade", 40, 0.0D, 0.0F);
        LrTacticalAPI.addThrowable("flash_grenade", 30, 3.0D, 1.0F);
        LrTacticalAPI.addThrowable("molotov", 20, 3.0D, 8.0F);
        LrTacticalAPI.addThrowable("c4", 60, 4.0D, 20.0F);
    }
}
