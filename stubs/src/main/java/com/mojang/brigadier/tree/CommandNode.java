// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: only the members that the mod calls.
package com.mojang.brigadier.tree;

public abstract class CommandNode<S> {
}
