// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: only the members that the mod calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
