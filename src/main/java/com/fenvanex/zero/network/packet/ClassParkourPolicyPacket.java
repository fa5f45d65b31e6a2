/*
 * Sends a class's parkour policy, made up of a class id, a profile and a list of blocked actions,
 * to the client, where handle passes it to ClientPacketHandler.handleClassParkourPolicy on the
 * main thread. encode caps the action list at MAX_ACTIONS. decode rejects any count outside
 * 0..MAX_ACTIONS instead of clamping it.
 */
package com.fenvanex.zero.network.packet;

import com.fenvanex.zero.client.ClientPacketHandler;
import com.fenvanex.zero.playerclass.ClassParkourPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ClassParkourPolicyPacket(ClassParkourPolicy policy) {
    /**
     * A shared bound: encode never writes more than this many actions, and decode throws above it.
     */
    private static final int MAX_ACTIONS = 64;

    public ClassParkourPolicyPacket {
        // A null policy is replaced by ClassParkourPolicy.unrestricted(), so encode can call its
        // accessors without a null check.
        policy = policy == null ? ClassParkourPolicy.unrestricted() : policy;
    }

    public static void encode(ClassParkourPolicyPacket packet, FriendlyByteBuf buffer) {
        ClassParkourPolicy policy = packet.policy();
        buffer.m_130072_(policy.classId(), 40);
        buffer.m_130072_(policy.profile(), 20);
        buffer.m_130130_(Math.min(MAX_ACTIONS, policy.blockedActions().size()));
        policy.blockedActions().stream().limit(MAX_ACTIONS)
                .forEach(action -> buffer.m_130072_(action, 80));
    }

    public static ClassParkourPolicyPacket decode(FriendlyByteBuf buffer) {
        String classId = buffer.m_130136_(40);
        String profile = buffer.m_130136_(20);
        int size = buffer.m_130242_();
        // An out-of-range count throws IllegalArgumentException rather than being clamped; with
        // the bound at 64, a count of 65 or -1 fails before any action is read.
        if (size < 0 || size > MAX_ACTIONS) {
            throw new IllegalArgumentException("Invalid ParCool action count: " + size);
        }
        List<String> actions = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            actions.add(buffer.m_130136_(80));
        }
        return new ClassParkourPolicyPacket(new ClassParkourPolicy(classId, profile, actions));
    }

    public static void handle(ClassParkourPolicyPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleClassParkourPolicy(packet)));
        context.setPacketHandled(true);
    }
}
