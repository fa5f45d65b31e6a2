// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: only the members that the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntitySelector> {
    // A single player, given by name.
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        // Reads only a bare unquoted name; Minecraft's parser also accepts target selectors such
        // as @p and player UUIDs.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw reader.error("Expected a player name");
        }
        return new EntitySelector(name);
    }
}
