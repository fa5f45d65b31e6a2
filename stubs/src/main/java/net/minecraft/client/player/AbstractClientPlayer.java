// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only the members that the mod calls.
// The client's copy of a player. The host runs server and client in one process, so instead of packets
// the copy is refreshed from the server's player once per client tick (sync); changes the client
// makes to its copy (invisibility for rendering, swapped equipment) stay on the client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private final Player source;
    private boolean spectator;
    private boolean sourceInvisible;

    protected AbstractClientPlayer(ClientLevel level, Player source) {
        super(level, source.m_36316_());
        this.source = source;
        this.sourceInvisible = source.m_20145_();
        m_6842_(sourceInvisible);
        m_6021_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        sync();
    }

    // The server's player that this copy shows.
    public Player source() {
        return source;
    }

    // Takes over what the server would send: position, rotation, motion, health, inventory,
    // abilities, game mode and effects; invisibility only when the server's flag changed.
    public void sync() {
        m_6021_(m_20185_(), m_20186_(), m_20189_());
        m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        m_146922_(source.m_146908_());
        m_146926_(source.m_146909_());
        m_20256_(source.m_20184_());
        f_20884_ = source.f_20884_;
        f_20883_ = source.f_20883_;
        f_20916_ = source.f_20916_;
        // The copy has no attribute modifiers, so its base maximum is the server's resulting one.
        m_21051_(Attributes.f_22276_).m_22100_(source.m_21233_());
        m_21153_(source.m_21223_());
        Inventory from = source.m_150109_();
        Inventory to = m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        }
        to.f_35977_ = from.f_35977_;
        m_150110_().f_35934_ = source.m_150110_().f_35934_;
        m_150110_().f_35935_ = source.m_150110_().f_35935_;
        spectator = source.m_5833_();
        if (source.m_20145_() != sourceInvisible) {
            sourceInvisible = source.m_20145_();
            m_6842_(sourceInvisible);
        }
        m_21219_();
        for (MobEffectInstance effect : source.m_21220_()) {
            m_7292_(effect);
        }
    }

    @Override
    public boolean m_5833_() {
        return spectator;
    }

    // getModelName: "slim" or "default"; there is no skin server, so the default skin's model
    public String m_108564_() {
        return DefaultPlayerSkin.m_118629_(m_20148_());
    }
}
