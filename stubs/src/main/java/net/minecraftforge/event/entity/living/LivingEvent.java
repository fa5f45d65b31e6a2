// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
    public static class LivingJumpEvent extends LivingEvent { }
}
