// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only the members that the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Parses the typed line (without the leading '/') and runs the command it reaches.
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parseChildren(root, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    // Tries the usable children of node at the reader's cursor: a literal equal to the next word is the
    // only candidate, otherwise every argument child in order; the first that parses to a command wins.
    private Command<S> parseChildren(CommandNode<S> node, StringReader reader, S source,
                                     Map<String, Object> arguments) throws CommandSyntaxException {
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.matches(reader)) {
                    candidates = List.of(child);
                    break;
                }
            } else {
                candidates.add(child);
            }
        }
        CommandSyntaxException failure = reader.error(UNKNOWN);
        int start = reader.getCursor();
        // Brigadier parses every candidate and keeps the best-ranked result. Here the first
        // candidate that parses to a command is returned at once. A failure resets the cursor, and
        // the last exception is thrown when none succeeds.
        for (CommandNode<S> child : candidates) {
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                child.parse(reader, parsed);
                Command<S> command;
                if (!reader.canRead()) {
                    command = child.getCommand() != null || child.getRedirect() == null
                            ? child.getCommand() : child.getRedirect().getCommand();
                    if (command == null) {
                        throw reader.error(UNKNOWN);
                    }
                } else {
                    if (reader.peek() != ' ') {
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                    reader.skip();
                    command = parseChildren(child.getRedirect() != null ? child.getRedirect() : child,
                            reader, source, parsed);
                }
                arguments.putAll(parsed);
                return command;
            } catch (CommandSyntaxException exception) {
                failure = exception;
                reader.setCursor(start);
            }
        }
        throw failure;
    }
}
