// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionProvider: only the members that the mod calls.
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
