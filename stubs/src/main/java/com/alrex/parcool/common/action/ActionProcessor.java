// Stand-in for ParCool's action processing: a player does one action at a time. It is tried (a cancelled
// TryToStart refuses it), started with its push and stamina cost, goes on for its duration with a
// TryToContinue each tick (a cancelled one stops it), and then finishes. Server players go on in their
// tick, the local client's player in the client tick. While no action runs, stamina comes back.
// What the player sees of its action is printed as "[parkour] NAME ACTION ...".
package com.alrex.parcool.common.action;

import com.alrex.parcool.api.unstable.action.ParCoolActionEvent;
import com.alrex.parcool.common.capability.Stamina;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ActionProcessor {
    private static final double GRAVITY = 0.08D;
    private static final Map<String, Supplier<Action>> ACTIONS = new LinkedHashMap<>();
    private static final Map<Player, Running> RUNNING = new WeakHashMap<>();

    // The mod's known actions, by id.
    public static void register(Supplier<Action> action) {
        ACTIONS.put(action.get().id(), action);
    }

    public static void start(Player player, String id) {
        Supplier<Action> known = ACTIONS.get(id);
        if (known == null) throw new IllegalArgumentException("Unknown parkour action " + id);
        Running running = RUNNING.get(player);
        if (running != null) {
            say(player, id, "refused: " + running.action.id() + " is still going on");
            return;
        }
        Stamina stamina = Stamina.of(player);
        if (stamina.isExhausted()) {
            say(player, id, "refused: exhausted");
            return;
        }
        Action action = known.get();
        if (MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToStartEvent(player, action))) {
            say(player, id, "refused");
            return;
        }
        RUNNING.put(player, new Running(action, player.m_20182_()));
        MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.StartEvent(player, action));
        // The push goes the way the player faces.
        double yaw = Math.toRadians(player.m_146908_());
        player.m_20334_(-Math.sin(yaw) * action.forward(), action.upward(), Math.cos(yaw) * action.forward());
        stamina.consume(action.staminaCost());
        say(player, id, "started");
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) tick(event.player);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Player local = Minecraft.m_91087_().f_91074_;
        if (event.phase == TickEvent.Phase.START && local != null) tick(local);
    }

    private static void tick(Player player) {
        Running running = RUNNING.get(player);
        if (running == null) {
            Stamina.of(player).recover();
            return;
        }
        Action action = running.action;
        boolean done = running.ticks >= action.duration();
        if (done || MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToContinueEvent(player, action))) {
            RUNNING.remove(player);
            MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.StopEvent(player, action));
            player.m_20334_(0.0D, 0.0D, 0.0D);
            Vec3 moved = player.m_20182_().m_82546_(running.origin);
            say(player, action.id(), String.format("%s after %d ticks, %.1f blocks", done ? "finished" : "stopped",
                    running.ticks, Math.sqrt(moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_)));
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.Tick.Pre(player, action));
        // The player moves by its motion (which listeners may have cut) and falls back to where it started.
        Vec3 motion = player.m_20184_();
        double y = player.m_20186_() + motion.f_82480_;
        double fall = motion.f_82480_ - GRAVITY;
        if (y <= running.origin.f_82480_) {
            y = running.origin.f_82480_;
            fall = 0.0D;
        }
        player.m_6034_(player.m_20185_() + motion.f_82479_, y, player.m_20189_() + motion.f_82481_);
        player.m_20334_(motion.f_82479_, fall, motion.f_82481_);
        running.ticks++;
    }

    private static void say(Player player, String id, String what) {
        System.out.println("[parkour] " + player.m_6302_() + (player.m_9236_().f_46443_ ? " (client) " : " ") + id + " " + what);
    }

    private static final class Running {
        private final Action action;
        private final Vec3 origin;
        private int ticks;

        private Running(Action action, Vec3 origin) {
            this.action = action;
            this.origin = origin;
        }
    }

    private ActionProcessor() {
    }
}
