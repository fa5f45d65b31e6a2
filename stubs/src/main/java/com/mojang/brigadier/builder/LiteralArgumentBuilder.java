// Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: only the members that the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
