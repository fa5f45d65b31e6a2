// Stand-in for Brigadier's com.mojang.brigadier.tree.ArgumentCommandNode: only the members that the mod calls.
package com.mojang.brigadier.tree;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
}
