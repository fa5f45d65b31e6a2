// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
