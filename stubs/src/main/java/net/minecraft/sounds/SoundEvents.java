// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only the members that the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * The sounds the mod plays. Nothing here plays or looks up sounds by name, so each is named after
 * its field rather than after the real sound.
 */
public class SoundEvents {
    public static final SoundEvent f_11669_ = sound("f_11669_");
    public static final SoundEvent f_11671_ = sound("f_11671_");
    public static final SoundEvent f_11736_ = sound("f_11736_");
    public static final SoundEvent f_11738_ = sound("f_11738_");
    public static final SoundEvent f_11739_ = sound("f_11739_");
    public static final SoundEvent f_11797_ = sound("f_11797_");
    public static final SoundEvent f_11798_ = sound("f_11798_");
    public static final SoundEvent f_11852_ = sound("f_11852_");
    public static final SoundEvent f_11871_ = sound("f_11871_");
    public static final SoundEvent f_11892_ = sound("f_11892_");
    public static final SoundEvent f_11913_ = sound("f_11913_");
    public static final SoundEvent f_11928_ = sound("f_11928_");
    public static final SoundEvent f_12011_ = sound("f_12011_");
    public static final SoundEvent f_12012_ = sound("f_12012_");
    public static final SoundEvent f_12052_ = sound("f_12052_");
    public static final SoundEvent f_12058_ = sound("f_12058_");
    public static final SoundEvent f_12090_ = sound("f_12090_");
    public static final Holder.Reference<SoundEvent> f_12209_ = new Holder.Reference<>(sound("f_12209_"));
    public static final Holder.Reference<SoundEvent> f_12215_ = new Holder.Reference<>(sound("f_12215_"));
    public static final Holder.Reference<SoundEvent> f_12216_ = new Holder.Reference<>(sound("f_12216_"));
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12312_ = sound("f_12312_");
    public static final Holder.Reference<SoundEvent> f_12490_ = new Holder.Reference<>(sound("f_12490_"));
    public static final SoundEvent f_12496_ = sound("f_12496_");
    public static final SoundEvent f_12513_ = sound("f_12513_");
    public static final SoundEvent f_12522_ = sound("f_12522_");
    public static final SoundEvent f_12563_ = sound("f_12563_");
    public static final SoundEvent f_144231_ = sound("f_144231_");

    /**
     * Unlike Minecraft, which registers each sound in the sound registry, this only builds the
     * event.
     */
    private static SoundEvent sound(String name) {
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
