// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: only the members that the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Matches one exact word and moves the cursor past it, leaving any space after it unread; unlike
 * Brigadier, a mismatch throws a plain error from the reader.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    // True when the reader's next word is exactly this literal.
    public boolean matches(StringReader reader) {
        String remaining = reader.getRemaining();
        return remaining.startsWith(literal)
                && (remaining.length() == literal.length() || remaining.charAt(literal.length()) == ' ');
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!matches(reader)) {
            throw reader.error("Expected literal " + literal);
        }
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
