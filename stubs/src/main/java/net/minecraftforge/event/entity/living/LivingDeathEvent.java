// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDeathEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends LivingEvent {
}
