// Stand-in for Brigadier's com.mojang.brigadier.Command: only the members that the mod calls.
package com.mojang.brigadier;

public interface Command<S> {
}
