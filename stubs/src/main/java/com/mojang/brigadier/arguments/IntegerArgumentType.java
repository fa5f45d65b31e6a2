// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType implements ArgumentType<Integer> {
}
