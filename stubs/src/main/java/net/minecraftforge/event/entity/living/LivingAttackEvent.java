// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingAttackEvent: only the members that the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends LivingEvent {
}
