// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEntityUseItemEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.living;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    public static class Start extends LivingEntityUseItemEvent { }
    public static class Stop extends LivingEntityUseItemEvent { }
}
