// Stand-in for TaCZ (mod id "tacz"): registers the gun, ammo and attachment items and fills the known guns and
// attachments of CommonAssetsManager with plain data.
package com.tacz.guns;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.GunData;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import static com.tacz.guns.api.item.gun.FireMode.AUTO;
import static com.tacz.guns.api.item.gun.FireMode.BURST;
import static com.tacz.guns.api.item.gun.FireMode.SEMI;

/**
 * Unlike TaCZ, which loads its guns and attachments from gun packs, this stub fixes them in code
 * when the mod is constructed.
 */
@Mod(TaczMod.MOD_ID)
public class TaczMod {
    public static final String MOD_ID = "tacz";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final RegistryObject<Item> GUN = ITEMS.register("modern_kinetic_gun", ModernKineticGunItem::new);
    public static final RegistryObject<Item> AMMO = ITEMS.register("ammo", AmmoItem::new);
    public static final RegistryObject<Item> ATTACHMENT = ITEMS.register("attachment", AttachmentItem::new);

    public TaczMod() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Guns: type, magazine, ammo, damage, rounds per minute, recoil, spread, weight, fire modes.
        gun("p320", "pistol", 12, "9mm", 5.0F, 450, 0.12F, 0.05F, 0.5F, SEMI);
        gun("glock_17", "pistol", 17, "9mm", 4.5F, 500, 0.11F, 0.05F, 0.5F, SEMI);
        gun("m1911", "pistol", 8, "45acp", 6.0F, 400, 0.14F, 0.05F, 0.55F, SEMI);
        gun("m9a4", "pistol", 17, "9mm", 5.0F, 450, 0.12F, 0.05F, 0.5F, SEMI);
        gun("deagle", "pistol", 7, "50ae", 9.0F, 250, 0.3F, 0.06F, 0.7F, SEMI);
        gun("mp5a5", "smg", 30, "9mm", 4.5F, 800, 0.13F, 0.06F, 0.7F, AUTO, BURST, SEMI);
        gun("ump45", "smg", 25, "45acp", 5.5F, 600, 0.15F, 0.06F, 0.75F, AUTO, SEMI);
        gun("p90", "smg", 50, "57x28", 4.5F, 900, 0.12F, 0.07F, 0.7F, AUTO, SEMI);
        gun("vector45", "smg", 25, "45acp", 5.0F, 1100, 0.14F, 0.07F, 0.7F, AUTO, BURST, SEMI);
        gun("ak47", "rifle", 30, "762x39", 7.0F, 600, 0.22F, 0.05F, 1.0F, AUTO, SEMI);
        gun("type81", "rifle", 30, "762x39", 7.0F, 650, 0.21F, 0.05F, 1.0F, AUTO, SEMI);
        gun("galil", "rifle", 35, "556x45", 6.0F, 650, 0.18F, 0.05F, 1.0F, AUTO, SEMI);
        gun("m4a1", "rifle", 30, "556x45", 6.0F, 750, 0.17F, 0.04F, 0.9F, AUTO, BURST, SEMI);
        gun("hk416d", "rifle", 30, "556x45", 6.0F, 800, 0.16F, 0.04F, 0.95F, AUTO, SEMI);
        gun("g36k", "rifle", 30, "556x45", 6.0F, 750, 0.16F, 0.04F, 0.9F, AUTO, BURST, SEMI);
        gun("scar_l", "rifle", 30, "556x45", 6.5F, 625, 0.18F, 0.04F, 1.0F, AUTO, SEMI);
        gun("aug", "rifle", 30, "556x45", 6.0F, 700, 0.15F, 0.04F, 0.95F, AUTO, SEMI);
        gun("qbz191", "rifle", 30, "58x42", 6.0F, 750, 0.16F, 0.04F, 0.95F, AUTO, SEMI);
        gun("m870", "shotgun", 8, "12g", 4.0F, 70, 0.25F, 0.2F, 1.1F, SEMI);
        gun("m1014", "shotgun", 7, "12g", 3.5F, 200, 0.22F, 0.22F, 1.1F, SEMI);
        gun("spas12", "shotgun", 8, "12g", 4.0F, 120, 0.25F, 0.2F, 1.2F, SEMI);
        gun("m700", "sniper", 5, "308", 18.0F, 50, 0.35F, 0.01F, 1.4F, SEMI);
        gun("awp", "sniper", 5, "338", 22.0F, 40, 0.4F, 0.01F, 1.6F, SEMI);
        gun("kar98", "sniper", 5, "792x57", 17.0F, 45, 0.35F, 0.01F, 1.3F, SEMI);
        gun("m249", "lmg", 75, "556x45", 6.0F, 800, 0.3F, 0.1F, 2.0F, AUTO);
        gun("rpk", "lmg", 75, "762x39", 7.0F, 600, 0.3F, 0.1F, 1.9F, AUTO, SEMI);
        // Attachments and their slot.
        attachment("sight_red_dot", AttachmentType.SCOPE);
        attachment("scope_acog_4x", AttachmentType.SCOPE);
        attachment("scope_sniper_8x", AttachmentType.SCOPE);
        attachment("muzzle_brake", AttachmentType.MUZZLE);
        attachment("muzzle_suppressor_pistol", AttachmentType.MUZZLE);
        attachment("muzzle_suppressor_rifle", AttachmentType.MUZZLE);
    }

    // A pistol takes only a muzzle device, a shotgun or machine gun only a sight, every other gun both.
    private static void gun(String path, String type, int magazine, String ammo, float damage, int rpm,
                            float recoil, float spread, float weight, FireMode... modes) {
        // TaCZ reads the attachments each gun allows from its pack data, while this stub picks
        // them by gun type alone and knows only two slots of TaCZ's several.
        Set<AttachmentType> slots = switch (type) {
            case "pistol" -> Set.of(AttachmentType.MUZZLE);
            case "shotgun", "lmg" -> Set.of(AttachmentType.SCOPE);
            default -> Set.of(AttachmentType.SCOPE, AttachmentType.MUZZLE);
        };
        CommonAssetsManager.getInstance().putGun(new ResourceLocation(MOD_ID, path), new GunData(type, magazine,
                new ResourceLocation(MOD_ID, ammo), List.of(modes), slots, damage, rpm, recoil, spread, weight));
    }

    private static void attachment(String path, AttachmentType type) {
        CommonAssetsManager.getInstance().putAttachment(new ResourceLocation(MOD_ID, path), type);
    }
}
