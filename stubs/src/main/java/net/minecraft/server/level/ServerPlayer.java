// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members that the mod calls.
package net.minecraft.server.level;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

// A player on the server. Chat, action-bar and title text sent to it prints as "[NAME] text".
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public static final int OPERATOR_PERMISSION_LEVEL = 2;

    private final MinecraftServer server;
    private final String language;
    private int permissionLevel;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    private Entity camera;

    // A player as the launcher makes it at login: standing on the level's spawn point, with the
    // client's language (e.g. "en_us") and operator rights (permission 2) or none (0).
    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, String language, boolean operator) {
        this(server, level, new GameProfile(uuid, name), language, operator ? OPERATOR_PERMISSION_LEVEL : 0);
    }

    private ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, String language, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.language = language;
        this.permissionLevel = permissionLevel;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        BlockPos spawn = level.m_220360_();
        moveTo(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
    }

    // The player that replaces this one after a death (or on leaving the End): same account,
    // language, rights and game mode, full health, on the overworld's spawn. Posts
    // PlayerEvent.Clone; the caller swaps the two in the player list and the levels.
    public ServerPlayer copyForRespawn() {
        ServerPlayer fresh = new ServerPlayer(server, server.m_129783_(), m_36316_(), language, permissionLevel);
        fresh.m_143403_(f_8941_.m_9290_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, this));
        return fresh;
    }

    @Override
    public void tick() {
        super.tick();
        m_36324_().tick(this);
        // A spectator looking through another entity moves with it.
        if (camera != null && camera != this) {
            if (camera.m_213877_()) m_9213_(this);
            else m_6021_(camera.m_20185_(), camera.m_20186_(), camera.m_20189_());
        }
    }

    // As Forge's server player: the menu opens, then PlayerContainerEvent.Open.
    @Override
    public void openMenu(AbstractContainerMenu menu) {
        super.openMenu(menu);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
    }

    public String getLanguage() { return language; }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    @Override
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    @Override
    public MinecraftServer m_20194_() { return server; }

    // Vanilla's team rule: a hit from a player (or from what a player shot) on the same scoreboard team is
    // refused when that team does not allow friendly fire.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof Player attacker) {
            PlayerTeam team = server.m_129896_().m_83500_(m_6302_());
            if (team != null && !team.isAllowFriendlyFire() && team == server.m_129896_().m_83500_(attacker.m_6302_())) {
                return false;
            }
        }
        return super.m_6469_(source, amount);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public boolean m_143403_(GameType mode) {
        if (mode == f_8941_.m_9290_()) return false;
        f_8941_.set(mode);
        m_150110_().f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35935_ = mode == GameType.SPECTATOR || mode == GameType.CREATIVE && m_150110_().f_35935_;
        if (mode != GameType.SPECTATOR) m_9213_(this);
        return true;
    }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    public Entity m_8954_() { return camera == null ? this : camera; }

    public void m_9213_(Entity entity) {
        camera = entity == null ? this : entity;
        if (camera != this) m_6021_(camera.m_20185_(), camera.m_20186_(), camera.m_20189_());
    }

    // Moves the player, into another level if need be.
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            m_9236_().removeEntity(this);
            this.level = level;
            level.m_7967_(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    public void m_213846_(Component message) { show(message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { show(message); }

    public void show(Component message) {
        System.out.println("[" + m_6302_() + "] " + message.getString());
    }

    // Sounds are not played by the stand-in host.
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { }
}
