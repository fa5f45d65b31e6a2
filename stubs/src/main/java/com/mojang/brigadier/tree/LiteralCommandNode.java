// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: only the members that the mod calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> extends CommandNode<S> {
}
