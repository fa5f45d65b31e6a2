/*
 * Defines the one Forge SimpleChannel that carries every packet of the mod in both directions,
 * registers its packet types once, and wraps each kind of send in a static helper. Helpers that
 * take a ServerPlayer push a snapshot or state to that single player's connection, while helpers
 * without one call sendToServer from the client. All helpers share the static registered flag, so
 * every send is silently dropped until register() has completed. The order of registration fixes
 * each packet's wire id, and the protocol version string is the only thing the connection
 * handshake compares.
 */
package com.fenvanex.zero.network;

import com.fenvanex.zero.FenvanexZero;
import com.fenvanex.zero.buy.BuyMenuSnapshot;
import com.fenvanex.zero.combat.DeathRecap;
import com.fenvanex.zero.combat.KillFeedEvent;
import com.fenvanex.zero.config.ServerClientConfigSnapshot;
import com.fenvanex.zero.hud.HudSnapshot;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityChannel;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityHudSnapshot;
import com.fenvanex.zero.network.packet.BuyMenuPacket;
import com.fenvanex.zero.network.packet.BuyPurchasePacket;
import com.fenvanex.zero.network.packet.BuyRefundPacket;
import com.fenvanex.zero.network.packet.ClassMenuPacket;
import com.fenvanex.zero.network.packet.ClassMenuRequestPacket;
import com.fenvanex.zero.network.packet.ClassParkourPolicyPacket;
import com.fenvanex.zero.network.packet.ClassSelectPacket;
import com.fenvanex.zero.network.packet.ConvoyAbilityInputPacket;
import com.fenvanex.zero.network.packet.ConvoyAbilityStatePacket;
import com.fenvanex.zero.network.packet.ConvoyDisguisePacket;
import com.fenvanex.zero.network.packet.ConvoyRevealPacket;
import com.fenvanex.zero.network.packet.ConvoyScoutStealthPacket;
import com.fenvanex.zero.network.packet.ConvoySniperAimPacket;
import com.fenvanex.zero.network.packet.DeathRecapPacket;
import com.fenvanex.zero.network.packet.EngineerBuildSelectPacket;
import com.fenvanex.zero.network.packet.EngineerStructureStatusPacket;
import com.fenvanex.zero.network.packet.HudSnapshotPacket;
import com.fenvanex.zero.network.packet.IncomingFirePacket;
import com.fenvanex.zero.network.packet.JumpIntentPacket;
import com.fenvanex.zero.network.packet.JumpStatePacket;
import com.fenvanex.zero.network.packet.KillFeedPacket;
import com.fenvanex.zero.network.packet.MatchIntegrityResetPacket;
import com.fenvanex.zero.network.packet.MatchResultsPacket;
import com.fenvanex.zero.network.packet.RadarTerrainPacket;
import com.fenvanex.zero.network.packet.ReadyTogglePacket;
import com.fenvanex.zero.network.packet.RotationVoteCastPacket;
import com.fenvanex.zero.network.packet.RotationVoteStatePacket;
import com.fenvanex.zero.network.packet.RoundItemDropRequestPacket;
import com.fenvanex.zero.network.packet.ServerConfigPacket;
import com.fenvanex.zero.network.packet.SpectatorCyclePacket;
import com.fenvanex.zero.network.packet.TeamOutlinePacket;
import com.fenvanex.zero.playerclass.ClassMenuSnapshot;
import com.fenvanex.zero.playerclass.ClassParkourPolicy;
import com.fenvanex.zero.results.MatchResultsSnapshot;
import com.fenvanex.zero.rotation.vote.RotationVoteSnapshot;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FenvanexZeroNetwork {
    /**
     * Both accepted-version predicates below compare with equals, so a client and server carrying
     * different strings refuse to connect. The string is the only guard against two sides whose
     * packet tables differ.
     */
    private static final String PROTOCOL_VERSION = "37";
    /**
     * The channel is built when the class loads, but it carries no message types until register()
     * adds them. Its namespace and path form the channel id, which both sides must share.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("lozariszero", "main"))
        .networkProtocolVersion(() -> PROTOCOL_VERSION)
        .clientAcceptedVersions(PROTOCOL_VERSION::equals)
        .serverAcceptedVersions(PROTOCOL_VERSION::equals)
        .simpleChannel();

    /**
     * Set only after every message type is registered. The send helpers read it to turn themselves
     * into no-ops before that point.
     */
    private static boolean registered;

    private FenvanexZeroNetwork() {}

    /**
     * Synchronized together with the flag check, so concurrent or repeated calls register the
     * table only once. Registering the same discriminator twice on a SimpleChannel is not allowed,
     * which is what the early return prevents.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }

        // Discriminators are taken from this counter in call order, starting at 0.
        // HudSnapshotPacket gets 0, KillFeedPacket gets 1, and so on up to
        // EngineerStructureStatusPacket at 30. Inserting, removing or reordering a line shifts
        // every later id, so both sides must run the same sequence.
        int id = 0;
        // Each registration binds a class to its encoder, decoder and handler. The same table
        // serves both directions, and which way a packet travels is decided by which helper below
        // sends it.
        CHANNEL.registerMessage(id++, HudSnapshotPacket.class, HudSnapshotPacket::encode, HudSnapshotPacket::decode, HudSnapshotPacket::handle);
        CHANNEL.registerMessage(id++, KillFeedPacket.class, KillFeedPacket::encode, KillFeedPacket::decode, KillFeedPacket::handle);
        CHANNEL.registerMessage(id++, DeathRecapPacket.class, DeathRecapPacket::encode, DeathRecapPacket::decode, DeathRecapPacket::handle);
        CHANNEL.registerMessage(id++, ClassMenuRequestPacket.class, ClassMenuRequestPacket::encode, ClassMenuRequestPacket::decode, ClassMenuRequestPacket::handle);
        CHANNEL.registerMessage(id++, ClassSelectPacket.class, ClassSelectPacket::encode, ClassSelectPacket::decode, ClassSelectPacket::handle);
        CHANNEL.registerMessage(id++, ClassMenuPacket.class, ClassMenuPacket::encode, ClassMenuPacket::decode, ClassMenuPacket::handle);
        CHANNEL.registerMessage(id++, MatchResultsPacket.class, MatchResultsPacket::encode, MatchResultsPacket::decode, MatchResultsPacket::handle);
        CHANNEL.registerMessage(id++, ReadyTogglePacket.class, ReadyTogglePacket::encode, ReadyTogglePacket::decode, ReadyTogglePacket::handle);
        CHANNEL.registerMessage(id++, ClassParkourPolicyPacket.class, ClassParkourPolicyPacket::encode, ClassParkourPolicyPacket::decode, ClassParkourPolicyPacket::handle);
        CHANNEL.registerMessage(id++, RotationVoteCastPacket.class, RotationVoteCastPacket::encode, RotationVoteCastPacket::decode, RotationVoteCastPacket::handle);
        CHANNEL.registerMessage(id++, RotationVoteStatePacket.class, RotationVoteStatePacket::encode, RotationVoteStatePacket::decode, RotationVoteStatePacket::handle);
        CHANNEL.registerMessage(id++, BuyMenuPacket.class, BuyMenuPacket::encode, BuyMenuPacket::decode, BuyMenuPacket::handle);
        CHANNEL.registerMessage(id++, BuyPurchasePacket.class, BuyPurchasePacket::encode, BuyPurchasePacket::decode, BuyPurchasePacket::handle);
        CHANNEL.registerMessage(id++, BuyRefundPacket.class, BuyRefundPacket::encode, BuyRefundPacket::decode, BuyRefundPacket::handle);
        CHANNEL.registerMessage(id++, SpectatorCyclePacket.class, SpectatorCyclePacket::encode, SpectatorCyclePacket::decode, SpectatorCyclePacket::handle);
        CHANNEL.registerMessage(id++, ServerConfigPacket.class, ServerConfigPacket::encode, ServerConfigPacket::decode, ServerConfigPacket::handle);
        CHANNEL.registerMessage(id++, RadarTerrainPacket.class, RadarTerrainPacket::encode, RadarTerrainPacket::decode, RadarTerrainPacket::handle);
        CHANNEL.registerMessage(id++, RoundItemDropRequestPacket.class, RoundItemDropRequestPacket::encode, RoundItemDropRequestPacket::decode, RoundItemDropRequestPacket::handle);
        CHANNEL.registerMessage(id++, JumpIntentPacket.class, JumpIntentPacket::encode, JumpIntentPacket::decode, JumpIntentPacket::handle);
        CHANNEL.registerMessage(id++, JumpStatePacket.class, JumpStatePacket::encode, JumpStatePacket::decode, JumpStatePacket::handle);
        CHANNEL.registerMessage(id++, TeamOutlinePacket.class, TeamOutlinePacket::encode, TeamOutlinePacket::decode, TeamOutlinePacket::handle);
        CHANNEL.registerMessage(id++, IncomingFirePacket.class, IncomingFirePacket::encode, IncomingFirePacket::decode, IncomingFirePacket::handle);
        CHANNEL.registerMessage(id++, MatchIntegrityResetPacket.class, MatchIntegrityResetPacket::encode, MatchIntegrityResetPacket::decode, MatchIntegrityResetPacket::handle);
        CHANNEL.registerMessage(id++, ConvoyRevealPacket.class, ConvoyRevealPacket::encode, ConvoyRevealPacket::decode, ConvoyRevealPacket::handle);
        CHANNEL.registerMessage(id++, ConvoyDisguisePacket.class, ConvoyDisguisePacket::encode, ConvoyDisguisePacket::decode, ConvoyDisguisePacket::handle);
        CHANNEL.registerMessage(id++, ConvoyScoutStealthPacket.class, ConvoyScoutStealthPacket::encode, ConvoyScoutStealthPacket::decode, ConvoyScoutStealthPacket::handle);
        CHANNEL.registerMessage(id++, ConvoyAbilityInputPacket.class, ConvoyAbilityInputPacket::encode, ConvoyAbilityInputPacket::decode, ConvoyAbilityInputPacket::handle);
        CHANNEL.registerMessage(id++, ConvoyAbilityStatePacket.class, ConvoyAbilityStatePacket::encode, ConvoyAbilityStatePacket::decode, ConvoyAbilityStatePacket::handle);
        CHANNEL.registerMessage(id++, EngineerBuildSelectPacket.class, EngineerBuildSelectPacket::encode, EngineerBuildSelectPacket::decode, EngineerBuildSelectPacket::handle);
        CHANNEL.registerMessage(id++, ConvoySniperAimPacket.class, ConvoySniperAimPacket::encode, ConvoySniperAimPacket::decode, ConvoySniperAimPacket::handle);
        CHANNEL.registerMessage(id++, EngineerStructureStatusPacket.class, EngineerStructureStatusPacket::encode, EngineerStructureStatusPacket::decode, EngineerStructureStatusPacket::handle);

        // Set only after the last registration, so no helper can send a packet whose type is not
        // yet known to the channel.
        registered = true;
        // After the 31 post-increments, id equals the number of registered types, which is 31
        // here.
        FenvanexZero.LOGGER.info("FenvanexZERO network channel registered with protocol {} and {} packets", PROTOCOL_VERSION, id);
    }

    /**
     * Sends one HUD snapshot to one player. A null player or snapshot, or an unregistered channel,
     * drops the call without error, and the server-to-player helpers below follow the same rule.
     */
    public static void sendHud(ServerPlayer player, HudSnapshot snapshot) {
        if (!registered || player == null || snapshot == null) {
            return;
        }
        // The PLAYER distributor targets only this player's connection, not the whole server.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HudSnapshotPacket(snapshot));
    }

    /**
     * Unlike the other helpers, this takes a ready-built packet and forwards it as is.
     */
    public static void sendRadarTerrain(ServerPlayer player, RadarTerrainPacket packet) {
        if (!registered || player == null || packet == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendKillFeed(ServerPlayer player, KillFeedEvent event) {
        if (!registered || player == null || event == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new KillFeedPacket(event));
    }

    public static void sendDeathRecap(ServerPlayer player, DeathRecap recap) {
        if (!registered || player == null || recap == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DeathRecapPacket(recap));
    }

    /**
     * Client-to-server helpers check only the registered flag. Their arguments are handed to the
     * packet constructors without null or range checks.
     */
    public static void requestClassMenu() {
        if (!registered) return;
        CHANNEL.sendToServer(new ClassMenuRequestPacket());
    }

    public static void selectClass(String classId) {
        if (!registered) return;
        CHANNEL.sendToServer(new ClassSelectPacket(classId));
    }

    public static void setReady(boolean ready) {
        if (!registered) return;
        CHANNEL.sendToServer(new ReadyTogglePacket(ready));
    }

    /**
     * The feedback message and success flag travel in the same packet as the menu snapshot. The
     * client receives the menu state and the result of its last action together.
     */
    public static void sendClassMenu(ServerPlayer player, ClassMenuSnapshot snapshot, String feedbackMessage, boolean feedbackSuccess) {
        if (!registered || player == null || snapshot == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClassMenuPacket(snapshot, feedbackMessage, feedbackSuccess));
    }

    public static void sendResults(ServerPlayer player, MatchResultsSnapshot snapshot) {
        if (!registered || player == null || snapshot == null) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MatchResultsPacket(snapshot));
    }

    public static void sendClassParkourPolicy(ServerPlayer player, ClassParkourPolicy policy) {
        if (!registered || player == null || policy == null) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClassParkourPolicyPacket(policy));
    }

    /**
     * The map id is sent as given, and what counts as a valid vote is left to the receiving side.
     */
    public static void castRotationVote(String mapId) {
        if (!registered) return;
        CHANNEL.sendToServer(new RotationVoteCastPacket(mapId));
    }

    public static void sendRotationVote(ServerPlayer player, RotationVoteSnapshot snapshot) {
        if (!registered || player == null || snapshot == null) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RotationVoteStatePacket(snapshot));
    }

    /**
     * Mirrors sendClassMenu: the snapshot is required, while the feedback text is passed through
     * unchecked.
     */
    public static void sendBuyMenu(ServerPlayer player, BuyMenuSnapshot snapshot, String feedbackMessage, boolean feedbackSuccess) {
        if (!registered || player == null || snapshot == null) {
            return;
        }

        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BuyMenuPacket(snapshot, feedbackMessage, feedbackSuccess));
    }

    public static void purchaseBuyItem(String itemId) {
        if (!registered) return;
        CHANNEL.sendToServer(new BuyPurchasePacket(itemId));
    }

    public static void refundBuyItem() {
        if (!registered) return;
        CHANNEL.sendToServer(new BuyRefundPacket());
    }

    /**
     * The direction integer is forwarded unchanged. Its sign or size is not limited here.
     */
    public static void cycleSpectator(int direction) {
        if (!registered) return;
        CHANNEL.sendToServer(new SpectatorCyclePacket(direction));
    }

    public static void requestRoundItemDrop(boolean stack) {
        if (!registered) return;
        CHANNEL.sendToServer(new RoundItemDropRequestPacket(stack));
    }

    /**
     * The sequence number lets the matching JumpStatePacket reply from sendJumpState be paired
     * with this request.
     */
    public static void sendJumpIntent(int requestSequence) {
        if (!registered) return;
        CHANNEL.sendToServer(new JumpIntentPacket(requestSequence));
    }

    /**
     * Only the player is null-checked, since the remaining arguments are primitives.
     */
    public static void sendJumpState(ServerPlayer player, int requestSequence, double jumpFatigueValue, double activeJumpFatigue) {
        if (!registered || player == null) return;
        // Both fatigue values are narrowed from double to float for the wire, so precision beyond
        // float is lost. For example, 0.1 becomes about 0.100000001.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new JumpStatePacket(requestSequence, (float) jumpFatigueValue, (float) activeJumpFatigue));
    }

    /**
     * The team lists are passed to the packet as given, with no null-to-empty substitution, unlike
     * the convoy helpers below.
     */
    public static void sendTeamOutlines(ServerPlayer viewer, boolean enabled, List<java.util.UUID> redTeam, List<java.util.UUID> blueTeam) {
        if (!registered || viewer == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new TeamOutlinePacket(enabled, redTeam, blueTeam));
    }

    /**
     * A null list is treated as no reveals.
     */
    public static void sendConvoyReveals(ServerPlayer viewer, List<java.util.UUID> revealed) {
        if (!registered || viewer == null) return;
        List<java.util.UUID> safe = revealed == null ? List.of() : revealed;
        // The enabled flag is derived from the list itself. An empty or null list sends false with
        // an empty list, while a list with one UUID sends true with that UUID.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new ConvoyRevealPacket(!safe.isEmpty(), safe));
    }

    /**
     * A null entry list becomes an empty immutable list, so the packet always receives a non-null
     * list.
     */
    public static void sendConvoyDisguises(ServerPlayer viewer, List<ConvoyDisguisePacket.Entry> entries) {
        if (!registered || viewer == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new ConvoyDisguisePacket(entries == null ? List.of() : entries));
    }

    /**
     * Each list is substituted independently. A null hidden list with a non-empty ghost list still
     * sends the ghost list.
     */
    public static void sendConvoyScoutStealth(ServerPlayer viewer, List<java.util.UUID> hiddenPlayers, List<java.util.UUID> ghostPlayers) {
        if (!registered || viewer == null) return;
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> viewer),
            new ConvoyScoutStealthPacket(
                hiddenPlayers == null ? List.of() : hiddenPlayers,
                ghostPlayers == null ? List.of() : ghostPlayers
            )
        );
    }

    /**
     * Here the null check covers the channel argument, since its network id is read before
     * sending.
     */
    public static void sendConvoyAbilityInput(ConvoyAbilityChannel channel, boolean pressed) {
        if (!registered || channel == null) {
            return;
        }
        // Only the channel's numeric network id goes on the wire, not the channel object itself.
        CHANNEL.sendToServer(new ConvoyAbilityInputPacket(channel.networkId(), pressed));
    }

    /**
     * The structure id is sent as given, with only the registered check in front of it.
     */
    public static void sendEngineerBuildSelection(String structureId) {
        if (!registered) {
            return;
        }
        CHANNEL.sendToServer(new EngineerBuildSelectPacket(structureId));
    }

    public static void sendConvoySniperAim(boolean aiming) {
        if (!registered) {
            return;
        }
        CHANNEL.sendToServer(new ConvoySniperAimPacket(aiming));
    }

    /**
     * A null entry list becomes an empty list, so the client receives an explicit empty status
     * rather than no packet.
     */
    public static void sendEngineerStructureStatus(ServerPlayer viewer, List<EngineerStructureStatusPacket.Entry> entries) {
        if (!registered || viewer == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> viewer),
            new EngineerStructureStatusPacket(entries == null ? List.of() : entries)
        );
    }

    /**
     * Follows the snapshot-plus-feedback shape of the class and buy menus. A null snapshot drops
     * the send, but a null feedback message is passed through.
     */
    public static void sendConvoyAbilityState(ServerPlayer viewer, ConvoyAbilityHudSnapshot snapshot, String feedbackMessage, boolean feedbackSuccess) {
        if (!registered || viewer == null || snapshot == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new ConvoyAbilityStatePacket(snapshot, feedbackMessage, feedbackSuccess));
    }

    /**
     * Bearing and intensity are sent as raw floats, with no clamping or normalisation here.
     */
    public static void sendIncomingFire(ServerPlayer player, float bearingDegrees, float intensity) {
        if (!registered || player == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new IncomingFirePacket(bearingDegrees, intensity));
    }

    /**
     * A null scope drops the send, so a reset is only sent with an explicit scope.
     */
    public static void sendMatchIntegrityReset(ServerPlayer player, MatchIntegrityResetPacket.ResetScope scope) {
        if (!registered || player == null || scope == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MatchIntegrityResetPacket(scope));
    }

    /**
     * The snapshot is taken from the server configuration at the moment of each call. Calling this
     * again after the config changes sends the new values.
     */
    public static void sendServerConfig(ServerPlayer player) {
        if (!registered || player == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ServerConfigPacket(ServerClientConfigSnapshot.fromServerConfig()));
    }

    /**
     * Returns the same constant that the channel's version predicates compare against.
     */
    public static String protocolVersion() {
        return PROTOCOL_VERSION;
    }
}
