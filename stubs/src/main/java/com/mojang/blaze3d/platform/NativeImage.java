// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: only the members that the mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
}
