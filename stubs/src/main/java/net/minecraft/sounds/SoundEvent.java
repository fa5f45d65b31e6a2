// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only the members that the mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
