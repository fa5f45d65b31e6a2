/*
 * Builds the bomb command tree for a server. The read-only subcommands are status, sites and
 * check, and the bare command also runs status; they report BombManager state checked against the
 * current MatchManager session. The give, drop, reset, plant, defuse and explode subcommands are
 * gated by a requires predicate and hand straight to the matching BombManager force method. Every
 * handler returns 1 on success and 0 on failure. All output goes through send or error, which wrap
 * text with LocalizedText.component.
 */
package com.fenvanex.zero.command;

import com.fenvanex.zero.bomb.BombManager;
import com.fenvanex.zero.bomb.BombSiteDefinition;
import com.fenvanex.zero.bomb.BombState;
import com.fenvanex.zero.localization.LocalizedText;
import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchManager;
import com.fenvanex.zero.match.MatchSession;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class FenvanexBombCommands {
    private FenvanexBombCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        // The bare command and status share one handler; status, sites and check carry no requires
        // predicate, unlike every subcommand added below.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("bomb")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("sites").executes(context -> sites(context.getSource())))
                .then(Commands.m_82127_("check").executes(context -> check(context.getSource())));
        // give is the only forced action aimed at a chosen player argument; the other forced
        // actions act on the source's server as a whole.
        root.then(Commands.m_82127_("give")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> result(context.getSource(), BombManager.get().forceGive(EntityArgument.m_91474_(context, "player"))))));
        root.then(Commands.m_82127_("drop")
                .requires(source -> source.m_6761_(2))
                .executes(context -> result(context.getSource(), BombManager.get().forceDrop(context.getSource().m_81377_()))));
        root.then(Commands.m_82127_("reset")
                .requires(source -> source.m_6761_(2))
                .executes(context -> result(context.getSource(), BombManager.get().forceReset(context.getSource().m_81377_()))));
        // The site argument is a single word passed unchanged to forcePlant, which decides whether
        // it names a known site.
        root.then(Commands.m_82127_("plant")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("site", StringArgumentType.word())
                        .executes(context -> result(context.getSource(), BombManager.get().forcePlant(context.getSource().m_81377_(), StringArgumentType.getString(context, "site"))))));
        root.then(Commands.m_82127_("defuse")
                .requires(source -> source.m_6761_(2))
                .executes(context -> result(context.getSource(), BombManager.get().forceDefuse(context.getSource().m_81377_()))));
        root.then(Commands.m_82127_("explode")
                .requires(source -> source.m_6761_(2))
                .executes(context -> result(context.getSource(), BombManager.get().forceExplode(context.getSource().m_81377_()))));
        return root;
    }

    /**
     * Prints bomb state only when a session exists and the stored bomb state carries that
     * session's id, so state left from another match is reported as not activated instead of being
     * shown.
     */
    private static int status(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            error(source, "Матчевая сессия не создана");
            return 0;
        }
        BombState bomb = BombManager.get().state(source.m_81377_()).orElse(null);
        if (bomb == null || !bomb.matchId().equals(session.id())) {
            error(source, "BOMB-1 не активирован для текущего матча");
            return 0;
        }
        // The carrier label has three cases: no carrier id gives нет, an id whose player lookup
        // returns null gives the raw id string, and a found player gives its profile name.
        ServerPlayer carrier = bomb.carrierId() == null ? null : source.m_81377_().m_6846_().m_11259_(bomb.carrierId());
        String carrierLabel = bomb.carrierId() == null
                ? "нет"
                : carrier == null ? bomb.carrierId().toString() : carrier.m_36316_().getName();
        send(source, "§6§lBOMB-1 §e" + bomb.status().id());
        send(source, "§fРаунд: §e" + bomb.roundNumber() + " §8| §fНоситель: §e" + carrierLabel);
        send(source, "§fПозиция: §b" + format(bomb.position()) + " §8| §fReset: §b" + format(bomb.resetPosition()));
        if (!bomb.siteId().isBlank()) {
            send(source, "§fПлощадка: §e" + bomb.siteId().toUpperCase());
        }
        // Progress is shown only while a required tick count is set; permille is cut to a whole
        // percent by integer division, so 437 shows as 43%.
        if (bomb.interactionRequiredTicks() > 0) {
            send(source, "§fПрогресс: §e" + bomb.interactionTicks() + "§7/§e" + bomb.interactionRequiredTicks()
                    + " §8(" + bomb.progressPermille() / 10 + "%)");
        }
        // Fuse ticks are shown as seconds at 20 ticks per second with one decimal, e.g. 150 ticks
        // prints 7.5.
        if (bomb.fuseTicks() > 0) {
            send(source, "§fДо взрыва: §c" + String.format(Locale.ROOT, "%.1f", bomb.fuseTicks() / 20.0D) + " сек.");
        }
        return 1;
    }

    private static int sites(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            error(source, "Матчевая сессия не создана");
            return 0;
        }
        List<BombSiteDefinition> sites = BombManager.get().sites(source.m_81377_(), session);
        send(source, "§6§lПлощадки бомбы §7(" + sites.size() + ")");
        // An empty site list is not a failure: it prints a hint for marking sites and still
        // returns 1.
        if (sites.isEmpty()) {
            send(source, "§8Нет площадок. Используйте /lz mark bomb a 4 3 и /lz mark bomb b 4 3");
            return 1;
        }
        for (BombSiteDefinition site : sites) {
            send(source, "§8• §e" + site.shortLabel() + " §8| §f" + site.markerId()
                    + " §8| §7радиус " + site.radius()
                    + " §8| §7высота " + site.height());
        }
        return 1;
    }

    private static int check(CommandSourceStack source) {
        MatchSession session = MatchManager.get().session(source.m_81377_()).orElse(null);
        if (session == null) {
            error(source, "Матчевая сессия не создана");
            return 0;
        }
        // check needs a session first; its outcome comes entirely from BombManager.check and is
        // reported through result.
        return result(source, BombManager.get().check(source.m_81377_(), session));
    }

    /**
     * Maps a MatchActionResult to the command return value, sending the message as an error and
     * returning 0 on failure, or with the prefix and returning 1 on success.
     */
    private static int result(CommandSourceStack source, MatchActionResult result) {
        if (!result.success()) {
            error(source, result.message());
            return 0;
        }
        send(source, "§6FenvanexZERO §8» §a" + result.message());
        return 1;
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the server locale, and each
     * coordinate is rounded to one decimal.
     */
    private static String format(Vec3 position) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", position.f_82479_, position.f_82480_, position.f_82481_);
    }

    private static void send(CommandSourceStack source, String message) {
        // The message component is built lazily by the supplier, and false is passed as the second
        // argument of the feedback call.
        source.m_288197_(() -> LocalizedText.component(source, message), false);
    }

    private static void error(CommandSourceStack source, String message) {
        source.m_81352_(LocalizedText.component(source, "FenvanexZERO: " + message));
    }
}
