// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only the members that the mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    // The message, followed (for a parse error) by up to ten characters of the input before the cursor.
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return super.getMessage();
        }
        int start = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": "
                + (start > 0 ? "..." : "") + input.substring(start, cursor) + "<--[HERE]";
    }
}
