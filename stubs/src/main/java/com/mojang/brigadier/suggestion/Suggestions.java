// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: only the members that the mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
