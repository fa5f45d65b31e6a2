// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist: only the members that the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
