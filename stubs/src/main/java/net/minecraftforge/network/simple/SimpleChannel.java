// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: packets encoded to bytes, decoded and handled in the same process.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    // The server-side player the local client is logged in as; null while no client is logged in.
    private static Supplier<ServerPlayer> localClientPlayer = () -> null;

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public static void setLocalClientPlayer(Supplier<ServerPlayer> player) {
        localClientPlayer = player;
    }

    public int getMessageCount() {
        return byIndex.size();
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (byIndex.containsKey(index) || byType.containsKey(type)) {
            throw new IllegalArgumentException("Channel " + name + " already has a packet " + index + " or " + type.getName());
        }
        Message<M> message = new Message<>(index, encoder, decoder, handler);
        byType.put(type, message);
        byIndex.put(index, message);
    }

    // A clientbound packet reaches the client only when the client plays that player.
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer client = localClientPlayer.get();
        for (ServerPlayer player : target.getPlayers()) {
            if (client != null && player != null && player.m_20148_().equals(client.m_20148_())) {
                deliver(message, null);
            }
        }
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = localClientPlayer.get();
        if (sender != null) {
            deliver(message, sender);
        }
    }

    private <M> void deliver(M message, ServerPlayer sender) {
        @SuppressWarnings("unchecked")
        Message<M> outgoing = (Message<M>) byType.get(message.getClass());
        if (outgoing == null) {
            throw new IllegalArgumentException("Channel " + name + " has no packet " + message.getClass().getName());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // The index goes out as a VarInt; Forge writes it as one byte, so an index above 255
        // survives only here.
        buffer.m_130130_(outgoing.index);
        outgoing.encoder.accept(message, buffer);
        byIndex.get(buffer.m_130242_()).receive(buffer, new NetworkEvent.Context(sender));
    }

    private static final class Message<M> {
        final int index;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        Message(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.index = index;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }

        void receive(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M decoded = decoder.apply(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Packet " + index + " left " + buffer.readableBytes() + " bytes unread");
            }
            // The handler runs at once on the sending thread; Forge calls it on the receiving
            // side's network thread.
            handler.accept(decoded, () -> context);
        }
    }
}
