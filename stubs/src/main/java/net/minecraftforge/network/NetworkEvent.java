// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: the context a packet handler gets.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        // sender: the player who sent a packet to the server; null for a packet to the client.
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        // Sender and receiver share one thread here, so the work runs at once.
        public void enqueueWork(Runnable work) {
            work.run();
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
