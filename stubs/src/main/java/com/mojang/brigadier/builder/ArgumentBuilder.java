// Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder: only the members that the mod calls.
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
