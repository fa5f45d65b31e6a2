// Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: only the members that the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // Unlike Brigadier's build, the node gets no redirect modifier or fork flag.
        return withChildren(new LiteralCommandNode<>(literal, command, requirement, target));
    }
}
