// Stand-in for ParCool (mod id "parcool"), the parkour mod: its known actions, the action processor on the
// Forge bus and its stamina HUD.
package com.alrex.parcool;

import com.alrex.parcool.client.hud.StaminaHUD;
import com.alrex.parcool.common.action.Action;
import com.alrex.parcool.common.action.ActionProcessor;
import com.alrex.parcool.common.action.impl.Breakfall;
import com.alrex.parcool.common.action.impl.ClimbUp;
import com.alrex.parcool.common.action.impl.ClingToCliff;
import com.alrex.parcool.common.action.impl.Crawl;
import com.alrex.parcool.common.action.impl.Dodge;
import com.alrex.parcool.common.action.impl.Flipping;
import com.alrex.parcool.common.action.impl.HangDown;
import com.alrex.parcool.common.action.impl.HorizontalWallRun;
import com.alrex.parcool.common.action.impl.QuickTurn;
import com.alrex.parcool.common.action.impl.Roll;
import com.alrex.parcool.common.action.impl.SafetyTap;
import com.alrex.parcool.common.action.impl.Sliding;
import com.alrex.parcool.common.action.impl.Vault;
import com.alrex.parcool.common.action.impl.VerticalWallRun;
import com.alrex.parcool.common.action.impl.WallJump;
import com.alrex.parcool.common.action.impl.Zipline;

import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("parcool")
public class ParCool {
    public ParCool() {
        // The stub registers only these sixteen actions, and its constructor sets up nothing else;
        // the real ParCool also has actions such as FastRun and Dive, and registers its own config
        // and network channel.
        List<Supplier<Action>> actions = List.of(Vault::new, ClimbUp::new, Roll::new, Crawl::new, ClingToCliff::new,
                HangDown::new, QuickTurn::new, Breakfall::new, SafetyTap::new, Flipping::new, Dodge::new,
                HorizontalWallRun::new, VerticalWallRun::new, WallJump::new, Sliding::new, Zipline::new);
        actions.forEach(ActionProcessor::register);
        MinecraftForge.EVENT_BUS.register(ActionProcessor.class);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::registerOverlays);
    }

    private void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("stamina", StaminaHUD.OVERLAY);
    }
}
