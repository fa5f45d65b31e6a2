// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingHurtEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends LivingEvent {
}
