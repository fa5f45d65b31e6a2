// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: only the members that the mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
}
