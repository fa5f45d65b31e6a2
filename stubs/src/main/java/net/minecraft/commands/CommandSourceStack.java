// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only the members that the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// Who runs a command: the console (no player) or a player, with a permission level.
// The launcher makes one with CommandSourceStack.console(server) or CommandSourceStack.player(player).
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, 4);
    }

    // The player's own permission level: the highest level it has.
    public static CommandSourceStack player(ServerPlayer player) {
        int level = 4;
        while (level > 0 && !player.m_20310_(level)) {
            level--;
        }
        return new CommandSourceStack(player.m_20194_(), player, level);
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Entity m_81373_() {
        return player;
    }

    public ServerPlayer m_230896_() {
        return player;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        tell(message.get());
    }

    public void m_81352_(Component message) {
        tell(message);
    }

    private void tell(Component message) {
        if (player != null) {
            player.m_213846_(message);
        } else {
            System.out.println("[console] " + message.getString());
        }
    }
}
