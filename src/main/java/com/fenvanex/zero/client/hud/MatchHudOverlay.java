/*
 * Draws the in-match heads-up display as a Forge GUI overlay, rebuilding every panel each frame
 * from the HudSnapshot held by ClientHudState plus the combat, radar, ability and incoming-fire
 * client states. render chooses panels by the mode's runtime id ("convoy", "search_destroy",
 * "domination") and by config toggles. It draws most of them inside one uniform scale, in a
 * virtual coordinate space, then draws the incoming-fire arrows and the saboteur frame at real
 * screen size. Mode data arrives as string-keyed integer counters (progress on a 0–1000 scale,
 * world coordinates multiplied by 10 or 100) and string labels, so each panel clamps and defaults
 * its lookups. Shared helpers centre text, cut it to a width with an ellipsis, scale alpha and
 * format tick counts.
 */
package com.fenvanex.zero.client.hud;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.client.awareness.ClientIncomingFireState;
import com.fenvanex.zero.client.convoyclass.ClientConvoyAbilityState;
import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.client.objective.ClientObjectiveMarker;
import com.fenvanex.zero.client.objective.ObjectiveGuidanceMath;
import com.fenvanex.zero.client.radar.ClientRadarState;
import com.fenvanex.zero.client.radar.ClientRadarTexture;
import com.fenvanex.zero.combat.DeathRecap;
import com.fenvanex.zero.combat.KillFeedEvent;
import com.fenvanex.zero.config.FenvanexZeroClientConfig;
import com.fenvanex.zero.hud.HudSnapshot;
import com.fenvanex.zero.mode.convoy.ConvoyFlowRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityHudSnapshot;
import com.fenvanex.zero.mode.searchdestroy.RadarFloorRules;
import com.fenvanex.zero.mode.searchdestroy.RadarViewportRules;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Holds no instance state; every value drawn is read again from the client state classes on each
 * call to render.
 */
public final class MatchHudOverlay {
    /**
     * Colours are packed ARGB with a full alpha byte, so withAlpha can fade them by scaling that
     * byte from 255.
     */
    private static final int WHITE = 0xFFF3F3F3;
    private static final int MUTED = 0xFFB8B8B8;
    private static final int RED = 0xFFFF5C5C;
    private static final int BLUE = 0xFF6EA8FF;
    private static final int GOLD = 0xFFFFC857;
    private static final int GREEN = 0xFF78E08F;
    private static final int DANGER = 0xFFFF7979;

    /**
     * The overlay callback is a method reference to render, so registering this constant is all
     * that is needed to draw the HUD each frame.
     */
    public static final IGuiOverlay OVERLAY = MatchHudOverlay::render;

    /**
     * Entry point for each frame. The order of the draw calls sets the stacking, because later
     * fills paint over earlier ones: the top panels come first, then radars and capture panels,
     * then the combat shell, personal stats, kill feed, death recap and centre status.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                               int screenWidth, int screenHeight) {
        Minecraft client = Minecraft.m_91087_();
        HudSnapshot snapshot = ClientHudState.snapshot();

        // The HUD is skipped when the snapshot is not visible, when the client has no player, or
        // when either of the other two client fields checked here rules it out. Because this
        // return comes before everything else, the incoming-fire arrows and the disguise frame are
        // skipped too.
        if (!snapshot.visible() || client.f_91074_ == null || client.f_91066_.f_92062_
                || client.f_91080_ != null) {
            return;
        }

        // Only the panels inside this block depend on the HUD toggle. The incoming-fire arrows and
        // the disguise frame after it still draw when the HUD is turned off.
        if (EffectiveClientConfig.hudEnabled()) {
        float scale = (float) EffectiveClientConfig.hudScale();
        // Panels are laid out in virtual units that are later scaled back up. For example, a
        // 854-wide screen at scale 1.5 gives round(569.33) = 569 virtual units, and Math.max keeps
        // the size at least 1 at very large scales.
        int virtualWidth = Math.max(1, Math.round(screenWidth / scale));
        int virtualHeight = Math.max(1, Math.round(screenHeight / scale));
        // Opacity in the 0–1 range becomes an alpha byte, for example 0.8 gives 204, so the normal
        // panel colour becomes 0xCC101319. The strong panel adds 32 to that alpha, capped at 255,
        // which gives 236 in this example.
        int alpha = (int) Math.round(EffectiveClientConfig.hudOpacity() * 255.0);
        int panel = (alpha << 24) | 0x101319;
        int panelStrong = (Math.min(255, alpha + 32) << 24) | 0x090B0F;
        Font font = client.f_91062_;

        // The transform is pushed before scaling so that the pop after the last scaled panel
        // restores unscaled drawing for the arrows and the frame.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        // Convoy replaces the centred score panel with a three-part top line. Every other mode
        // gets the score panel.
        boolean convoyHud = "convoy".equals(snapshot.modeHud().runtimeId());
        if (convoyHud) {
            drawConvoyTopLine(graphics, font, snapshot, virtualWidth, panelStrong);
        } else {
            drawScorePanel(graphics, font, snapshot, virtualWidth, panelStrong);
        }
        // Each of these panel methods checks the mode or state itself and returns early, so
        // calling all of them in every mode draws only the ones that apply.
        drawRoundStatus(graphics, font, snapshot, virtualWidth, panelStrong);
        drawMapRestorePanel(graphics, font, snapshot, virtualWidth, virtualHeight, panelStrong);
        drawBombInteractionPanel(graphics, font, snapshot, virtualWidth, virtualHeight, panelStrong);
        drawModeObjectives(graphics, font, snapshot, virtualWidth, panelStrong);
        // The tactical radar draws only in search_destroy, and the objective radar returns early
        // in search_destroy, so at most one radar shows at a time.
        drawBombTacticalRadar(graphics, font, snapshot, panelStrong, partialTick);
        drawObjectiveRadar(graphics, font, snapshot, virtualWidth, panelStrong, partialTick);
        drawDominationCapturePanel(graphics, font, snapshot, virtualWidth, virtualHeight, panelStrong);
        CombatHudShell.render(graphics, font, virtualWidth, virtualHeight);

        if (EffectiveClientConfig.hudShowPersonalStats()) {
            drawPersonalPanel(graphics, font, snapshot, virtualHeight, panel);
        }

        if (EffectiveClientConfig.killFeedEnabled()) {
            drawKillFeed(graphics, font, virtualWidth, panel);
        }

        // Whether a recap was drawn is passed to the centre status so that the respawn text can
        // sit closer, just under the recap box.
        boolean deathVisible = false;
        if (EffectiveClientConfig.deathRecapEnabled()) {
            deathVisible = drawDeathRecap(graphics, font, virtualWidth, virtualHeight, panelStrong);
        }

        if (EffectiveClientConfig.hudShowRespawn()) {
            drawCenterStatus(graphics, font, snapshot, virtualWidth, virtualHeight,
                    panelStrong, deathVisible);
        }

        // This pop matches the push above; it sits inside the toggle block because the push only
        // happens when the HUD is enabled.
        graphics.m_280168_().m_85849_();
        }

        // These receive the real screen size, not the virtual one, because they draw after the
        // scale has been removed.
        drawIncomingFireIndicators(graphics, snapshot, screenWidth, screenHeight);
        drawDisguiseFeedback(graphics, client.f_91062_, screenWidth, screenHeight);
    }

    private static void drawDisguiseFeedback(GuiGraphics graphics, Font font,
                                             int screenWidth, int screenHeight) {
        // Drawn only for a visible ability snapshot of the saboteur class with a resource value
        // above zero.
        ConvoyAbilityHudSnapshot ability = ClientConvoyAbilityState.snapshot();
        if (!ability.visible() || !"saboteur".equals(ability.classId())
                || ability.resourceCurrent() <= 0) {
            return;
        }
        // The four strips form a 5-pixel frame. The side strips start and stop at the margin so
        // that the translucent corners are not filled twice, which would make them darker.
        int margin = 5;
        int color = 0x243E2E55;
        graphics.m_280509_(0, 0, screenWidth, margin, color);
        graphics.m_280509_(0, screenHeight - margin, screenWidth, screenHeight, color);
        graphics.m_280509_(0, margin, margin, screenHeight - margin, color);
        graphics.m_280509_(screenWidth - margin, margin, screenWidth, screenHeight - margin, color);
        String text = I18n.m_118938_("hud.lozariszero.convoy.disguise.active");
        int width = font.m_92895_(text) + 14;
        int x = screenWidth / 2 - width / 2;
        // The label sits 106 pixels above the bottom edge, but never higher on the screen than y =
        // 8 on very short windows.
        int y = Math.max(8, screenHeight - 106);
        graphics.m_280509_(x, y, x + width, y + 17, 0xA814101B);
        graphics.m_280509_(x, y, x + 3, y + 17, 0xD6B47CFF);
        graphics.m_280056_(font, text, x + 8, y + 5, 0xFFE5CCFF, false);
    }

    /**
     * Centred score banner with red on the left, blue on the right, the timer above the phase
     * line, and an optional map and mode line. The height is 37 when that line is shown and 25
     * when it is not; the round panel, zone boxes and kill feed offset themselves from these
     * heights.
     */
    private static void drawScorePanel(GuiGraphics graphics, Font font, HudSnapshot snapshot,
                                       int screenWidth, int panel) {
        int y = EffectiveClientConfig.hudTopOffset();
        int width = 196;
        int height = EffectiveClientConfig.hudShowMapMode() ? 37 : 25;
        int x = screenWidth / 2 - width / 2;

        graphics.m_280509_(x, y, x + width, y + height, panel);
        graphics.m_280509_(x, y, x + 3, y + height, 0xE6C43D3D);
        graphics.m_280509_(x + width - 3, y, x + width, y + height, 0xE63D6EC4);

        String red = Integer.toString(snapshot.redScore());
        String blue = Integer.toString(snapshot.blueScore());
        // The score limit is appended only when it is positive, so a limit of 0 shows only the
        // phase.
        String limit = snapshot.scoreLimit() > 0 ? " / " + snapshot.scoreLimit() : "";
        // In search_destroy, a "hidden" bomb_timer_mode label replaces the clock with the armed
        // text; when the label is absent the default "visible" keeps the countdown.
        boolean hiddenBombTimer = "search_destroy".equals(snapshot.modeHud().runtimeId())
                && "hidden".equals(snapshot.modeHud().labels()
                .getOrDefault("bomb_timer_mode", "visible"));
        String timer = hiddenBombTimer
                ? I18n.m_118938_("hud.lozariszero.bomb.armed_short")
                : formatTimer(ClientHudState.displayedTimerTicks());
        String phase = phaseLabel(snapshot.phase());
        // A non-blank search_destroy headline wins over both the phase and the overtime label;
        // otherwise overtime replaces the phase name.
        if (snapshot.modeHud().runtimeId().equals("search_destroy")
                && !snapshot.modeHud().headline().isBlank()) {
            phase = ClientLocalizedText.text(snapshot.modeHud().headline());
        } else if (snapshot.overtime()) {
            phase = I18n.m_118938_("hud.lozariszero.overtime");
        }

        graphics.m_280056_(font, red, x + 20, y + 7, RED, true);
        // Blue is right-aligned by subtracting its text width, so multi-digit scores grow toward
        // the centre.
        graphics.m_280056_(font, blue, x + width - 20 - font.m_92895_(blue), y + 7, BLUE, true);
        drawCentered(graphics, font, timer, screenWidth / 2, y + 4, WHITE);
        drawCentered(graphics, font, phase + limit, screenWidth / 2, y + 15, MUTED);
        if (EffectiveClientConfig.hudShowMapMode()) {
            String mapMode = ClientLocalizedText.name(snapshot.mapName()) + "  •  "
                    + ClientLocalizedText.name(snapshot.modeName());
            // The map and mode line is cut to 180 units, the panel width less 8 on each side.
            mapMode = fitToWidth(font, mapMode, width - 16);
            drawCentered(graphics, font, mapMode, screenWidth / 2, y + 27, MUTED);
        }
    }

    /**
     * Search-and-destroy round bar. It sits 3 units under the score panel: 40 = 37 + 3 with the
     * map line, 28 = 25 + 3 without it.
     */
    private static void drawRoundStatus(GuiGraphics graphics, Font font, HudSnapshot snapshot,
                                        int screenWidth, int panel) {
        if (!"search_destroy".equals(snapshot.modeHud().runtimeId())) {
            return;
        }
        Map<String, Integer> counters = snapshot.modeHud().counters();
        Map<String, String> labels = snapshot.modeHud().labels();
        int width = 196;
        int y = EffectiveClientConfig.hudTopOffset()
                + (EffectiveClientConfig.hudShowMapMode() ? 40 : 28);
        int x = screenWidth / 2 - width / 2;
        graphics.m_280509_(x, y, x + width, y + 21, panel);
        int redAlive = counters.getOrDefault("red_alive", 0);
        int blueAlive = counters.getOrDefault("blue_alive", 0);
        int round = counters.getOrDefault("round_number", 0);
        int money = counters.getOrDefault("money", 0);
        // The attackers label, red by default, decides which team reads as attack; the other team
        // reads as defense.
        String attackers = labels.getOrDefault("attackers", "red");
        String redRole = I18n.m_118938_("hud.lozariszero.round.role."
                + ("red".equals(attackers) ? "attack" : "defense"));
        String blueRole = I18n.m_118938_("hud.lozariszero.round.role."
                + ("blue".equals(attackers) ? "attack" : "defense"));
        graphics.m_280056_(font, redRole + " • " + redAlive, x + 7, y + 7, RED, false);
        String rightText = blueAlive + " • " + blueRole;
        graphics.m_280056_(font, rightText, x + width - 7 - font.m_92895_(rightText),
                y + 7, BLUE, false);
        // The round number shows as at least 1, so a missing or zero counter reads "R1".
        drawCentered(graphics, font, "R" + Math.max(1, round) + " • $" + money,
                screenWidth / 2, y + 7, GOLD);
    }

    /**
     * Plant and defuse progress card under the crosshair. It shows only while the bomb_state label
     * is "planting" or "defusing" and the clamped progress is above zero.
     */
    private static void drawBombInteractionPanel(GuiGraphics graphics, Font font,
                                                 HudSnapshot snapshot, int screenWidth,
                                                 int screenHeight, int panelStrong) {
        if (!"search_destroy".equals(snapshot.modeHud().runtimeId())) {
            return;
        }
        Map<String, String> labels = snapshot.modeHud().labels();
        Map<String, Integer> counters = snapshot.modeHud().counters();
        String state = labels.getOrDefault("bomb_state", "hidden");
        if (!"planting".equals(state) && !"defusing".equals(state)) {
            return;
        }
        // Progress is clamped to 0–1000 so that the bar can never overfill or run backwards.
        int progress = Math.max(0, Math.min(1000,
                counters.getOrDefault("bomb_progress", 0)));
        if (progress <= 0) {
            return;
        }
        // A missing site label becomes "?". Both "?" and a blank site pick the generic title
        // without a site letter.
        String site = labels.getOrDefault("bomb_site", "?").toUpperCase(Locale.ROOT);
        boolean hasSite = !site.isBlank() && !"?".equals(site);
        String title = "planting".equals(state)
                ? hasSite
                ? I18n.m_118938_("hud.lozariszero.bomb.planting", site)
                : I18n.m_118938_("hud.lozariszero.bomb.planting_generic")
                : hasSite
                ? I18n.m_118938_("hud.lozariszero.bomb.defusing", site)
                : I18n.m_118938_("hud.lozariszero.bomb.defusing_generic");
        int accent = "planting".equals(state) ? RED : BLUE;
        int width = 190;
        int height = 33;
        int x = screenWidth / 2 - width / 2;
        int y = screenHeight / 2 + 42;

        graphics.m_280509_(x, y, x + width, y + height, panelStrong);
        graphics.m_280509_(x, y, x + 3, y + height, accent);
        drawCentered(graphics, font, fitToWidth(font, title, width - 18),
                screenWidth / 2, y + 5, WHITE);

        int barX = x + 10;
        int barY = y + 18;
        int barWidth = width - 20;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 5, 0xCC252A32);
        // For example, a 170-unit bar at progress 437 fills round(74.29) = 74 units, and the text
        // shows 437 / 10 = 43%, because integer division drops the remainder.
        int fill = Math.round(barWidth * (progress / 1000.0f));
        if (fill > 0) {
            graphics.m_280509_(barX, barY, barX + fill, barY + 5, accent);
        }
        String detail = (progress / 10) + "%";
        // The kit note is added only while defusing and only when bomb_has_kit is positive.
        if ("defusing".equals(state)
                && counters.getOrDefault("bomb_has_kit", 0) > 0) {
            detail += "  •  " + I18n.m_118938_("hud.lozariszero.bomb.kit");
        }
        drawCentered(graphics, font, detail, screenWidth / 2, y + 25, MUTED);
    }

    /**
     * Convoy top line made of a red side box, a blue side box and a centre box. The side width is
     * a fifth of the screen, held between 78 and 116; the centre takes what is left after two
     * sides and four margins, held between 112 and 176. At 427 units this gives sides of 85 and a
     * centre of min(176, 225) = 176.
     */
    private static void drawConvoyTopLine(GuiGraphics graphics, Font font, HudSnapshot snapshot,
                                          int screenWidth, int panel) {
        int y = EffectiveClientConfig.hudTopOffset();
        int height = 21;
        int margin = 8;
        int sideWidth = Math.max(78, Math.min(116, screenWidth / 5));
        int centerWidth = Math.max(112, Math.min(176,
                screenWidth - sideWidth * 2 - margin * 4));
        int leftX = margin;
        int rightX = screenWidth - margin - sideWidth;
        int centerX = screenWidth / 2 - centerWidth / 2;

        graphics.m_280509_(leftX, y, leftX + sideWidth, y + height, panel);
        graphics.m_280509_(leftX, y, leftX + 3, y + height, 0xE6C43D3D);
        graphics.m_280509_(rightX, y, rightX + sideWidth, y + height, panel);
        graphics.m_280509_(rightX + sideWidth - 3, y,
                rightX + sideWidth, y + height, 0xE63D6EC4);
        graphics.m_280509_(centerX, y, centerX + centerWidth, y + height, panel);

        // escort_team defaults to blue, so the red side reads defense unless the label names red.
        String escortTeam = snapshot.modeHud().labels().getOrDefault("escort_team", "blue");
        String redRole = I18n.m_118938_("hud.lozariszero.convoy.role."
                + ("red".equals(escortTeam) ? "escort" : "defense"));
        String blueRole = I18n.m_118938_("hud.lozariszero.convoy.role."
                + ("blue".equals(escortTeam) ? "escort" : "defense"));
        String redText = fitToWidth(font, snapshot.redScore() + "  •  " + redRole,
                sideWidth - 12);
        String blueText = fitToWidth(font, blueRole + "  •  " + snapshot.blueScore(),
                sideWidth - 12);
        graphics.m_280056_(font, redText, leftX + 8, y + 7, RED, false);
        graphics.m_280056_(font, blueText, rightX + sideWidth - 8 - font.m_92895_(blueText),
                y + 7, BLUE, false);

        String timer = formatTimer(ClientHudState.displayedTimerTicks());
        boolean routeReady = Boolean.parseBoolean(snapshot.modeHud().labels()
                .getOrDefault("route_ready", "false"));
        int progress = Math.max(0, Math.min(1000, snapshot.modeHud().counters()
                .getOrDefault("progress", 0)));
        int escortInZone = Math.max(0, snapshot.modeHud().counters()
                .getOrDefault("escort_in_zone", 0));
        int defenseInZone = Math.max(0, snapshot.modeHud().counters()
                .getOrDefault("defense_in_zone", 0));
        int captureProgress = Math.max(0, Math.min(1000, snapshot.modeHud().counters()
                .getOrDefault("capture_progress", 0)));
        String controlId = snapshot.modeHud().labels().getOrDefault("control_state", "idle");
        String state;
        // Outside the "active" state, the state id alone picks the text. While active, the
        // control_state label picks it and adds the count or percentage that fits that state.
        if (!"active".equals(snapshot.modeHud().stateId())) {
            state = I18n.m_118938_("hud.lozariszero.convoy.state."
                    + snapshot.modeHud().stateId());
        } else {
            state = I18n.m_118938_("hud.lozariszero.convoy.control." + controlId);
            if ("escorted".equals(controlId) && escortInZone > 0) {
                state += " ×" + escortInZone;
            } else if ("defended".equals(controlId) && defenseInZone > 0) {
                state += " ×" + defenseInZone;
            } else if ("capturing".equals(controlId) || "recapturing".equals(controlId)) {
                state += " " + (captureProgress / 10) + "%";
            } else if ("reverse".equals(controlId) && defenseInZone > 0) {
                state += " ×" + defenseInZone;
            } else if ("contested".equals(controlId)) {
                // A contested zone shows escorts and defenders side by side, for example "3:2".
                state += " " + escortInZone + ":" + defenseInZone;
            }
        }
        // The half counter is clamped to 1 or 2, so the "n/2" text stays in range.
        int half = Math.max(1, Math.min(2, snapshot.modeHud().counters()
                .getOrDefault("half", 1)));
        int firstProgress = Math.max(0, Math.min(1000, snapshot.modeHud().counters()
                .getOrDefault("first_half_progress", 0)));
        boolean firstDelivered = Boolean.parseBoolean(snapshot.modeHud().labels()
                .getOrDefault("first_half_delivered", "false"));
        String route = "";
        if (routeReady) {
            // In the second half, before the first half's payload was delivered, the text shows
            // current and first-half progress together; progress 420 and 730 read "42/73%".
            // Otherwise only the current progress is shown.
            route = half == 2 && !firstDelivered
                    ? "  •  " + (progress / 10) + "/" + (firstProgress / 10) + "%"
                    : "  •  " + (progress / 10) + "%";
        }
        String center = fitToWidth(font,
                timer + "  •  " + half + "/2" + route + "  •  " + state,
                centerWidth - 12);
        // The centre text turns to the danger colour during overtime and while the control state
        // is contested, capturing or reverse.
        drawCentered(graphics, font, center, screenWidth / 2, y + 7,
                snapshot.overtime() || "contested".equals(controlId)
                        || "capturing".equals(controlId) || "reverse".equals(controlId)
                        ? DANGER : WHITE);
        if (snapshot.overtime()) {
            // The maximum is at least 1 so that the division below cannot divide by zero. It
            // defaults to the ConvoyFlowRules reserve when the counter is absent.
            int max = Math.max(1, snapshot.modeHud().counters()
                    .getOrDefault("overtime_max_ticks", ConvoyFlowRules.OVERTIME_RESERVE_TICKS));
            int remaining = Math.max(0, Math.min(max,
                    snapshot.modeHud().counters().getOrDefault("overtime_ticks", 0)));
            boolean held = Boolean.parseBoolean(snapshot.modeHud().labels()
                    .getOrDefault("overtime_held", "false"));
            // The overtime bar hangs 2 units under the centre box and is 4 units narrower on each
            // side.
            int barX = centerX + 4;
            int barY = y + height + 2;
            int barWidth = centerWidth - 8;
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 3, 0xB520252D);
            // The bar shrinks with the remaining overtime ticks. It is green while the
            // overtime_held label is true and uses the danger colour otherwise.
            int fill = Math.round(barWidth * ((float) remaining / max));
            if (fill > 0) {
                graphics.m_280509_(barX, barY, barX + fill, barY + 3,
                        held ? GREEN : DANGER);
            }
        }
    }

    /**
     * Map-restore progress card. It depends only on the "restoring" state id, not on the mode, and
     * it sits a little above the screen centre.
     */
    private static void drawMapRestorePanel(GuiGraphics graphics, Font font,
                                            HudSnapshot snapshot, int screenWidth,
                                            int screenHeight, int panel) {
        if (!"restoring".equals(snapshot.modeHud().stateId())) {
            return;
        }
        Map<String, Integer> counters = snapshot.modeHud().counters();
        Map<String, String> labels = snapshot.modeHud().labels();
        int progress = Math.max(0, Math.min(1000,
                counters.getOrDefault("restore_progress", 0)));
        // Only the exact label "sparse" selects sparse mode; a missing label counts as full. The
        // choice sets both the title and the accent colour.
        boolean sparse = "sparse".equals(labels.getOrDefault("restore_mode", "full"));
        String mode = I18n.m_118938_(sparse
                ? "hud.lozariszero.restore.sparse"
                : "hud.lozariszero.restore.full");
        // When no stage label is sent, the translated "preparing" text is used as the stage
        // instead.
        String stage = ClientLocalizedText.text(labels.getOrDefault("restore_stage",
                I18n.m_118938_("hud.lozariszero.restore.preparing")));
        int width = 232;
        int height = 42;
        int x = screenWidth / 2 - width / 2;
        int y = screenHeight / 2 - 34;
        int accent = sparse ? GREEN : GOLD;

        graphics.m_280509_(x, y, x + width, y + height, panel);
        graphics.m_280509_(x, y, x + 3, y + height, accent);
        drawCentered(graphics, font, mode, screenWidth / 2, y + 5, WHITE);

        int barX = x + 11;
        int barY = y + 18;
        int barWidth = width - 22;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 6, 0xD020252D);
        // The same 0–1000 scale as the other bars: a 210-unit bar at 500 fills 105 units.
        int fill = Math.round(barWidth * (progress / 1000.0f));
        if (fill > 0) {
            graphics.m_280509_(barX, barY, barX + fill, barY + 6, accent);
        }
        String detail = fitToWidth(font,
                stage + "  •  " + (progress / 10) + "%", width - 20);
        drawCentered(graphics, font, detail, screenWidth / 2, y + 29, MUTED);
    }

    /**
     * Domination zone boxes in a row under the score panel.
     */
    private static void drawModeObjectives(GuiGraphics graphics, Font font,
                                           HudSnapshot snapshot, int screenWidth,
                                           int panel) {
        if (!"domination".equals(snapshot.modeHud().runtimeId())) {
            return;
        }
        Map<String, String> labels = snapshot.modeHud().labels();
        Map<String, Integer> counters = snapshot.modeHud().counters();
        List<String> zoneIds = new ArrayList<>();
        // Zone ids are taken from label keys of the form "zone.<id>.name". Removing the
        // 5-character prefix and the 5-character suffix turns "zone.alpha.name" into "alpha".
        for (String key : labels.keySet()) {
            if (key.startsWith("zone.") && key.endsWith(".name")) {
                zoneIds.add(key.substring(5, key.length() - 5));
            }
        }
        // Zones are ordered by their short label, ignoring case, and then by raw id. This keeps
        // the order stable even though the map's key order is not defined.
        zoneIds.sort(Comparator
                .comparing((String id) -> labels.getOrDefault("zone." + id + ".short", id),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(String::compareTo));
        if (zoneIds.isEmpty()) {
            return;
        }

        // At most five boxes are drawn. The row width for n boxes is 25n + 5(n − 1), so three
        // boxes span 85 units, centred on the screen.
        int count = Math.min(5, zoneIds.size());
        int boxSize = 25;
        int gap = 5;
        int totalWidth = count * boxSize + (count - 1) * gap;
        int startX = screenWidth / 2 - totalWidth / 2;
        int y = EffectiveClientConfig.hudTopOffset()
                + (EffectiveClientConfig.hudShowMapMode() ? 40 : 28);

        // The world's time drives the blinking, and it falls back to 0 when there is no level.
        long tick = Minecraft.m_91087_().f_91073_ == null
                ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        for (int index = 0; index < count; index++) {
            String id = zoneIds.get(index);
            String shortLabel = objectiveShort(labels.get("zone." + id + ".short"), id);
            String owner = labels.getOrDefault("zone." + id + ".owner", "none");
            String phase = labels.getOrDefault("zone." + id + ".phase", "neutral");
            String attacker = labels.getOrDefault("zone." + id + ".attacker", "none");
            int progress = Math.max(0, Math.min(1000,
                    counters.getOrDefault("zone." + id + ".progress", 0)));
            int boxX = startX + index * (boxSize + gap);
            int accent = "red".equals(owner) ? RED
                    : "blue".equals(owner) ? BLUE : MUTED;
            int background = "red".equals(owner) ? 0xD0441C23
                    : "blue".equals(owner) ? 0xD0193157 : panel;

            graphics.m_280509_(boxX, y, boxX + boxSize, y + boxSize, background);
            int border = accent;
            // While capturing, the border takes the attacker's colour and a 45% tint rises from
            // the bottom, up to the 21-unit interior (box size minus 4).
            if (phase.startsWith("capturing_")) {
                border = "red".equals(attacker) ? RED
                        : "blue".equals(attacker) ? BLUE : GOLD;
                int fill = Math.round((boxSize - 4) * (progress / 1000.0f));
                if (fill > 0) {
                    graphics.m_280509_(boxX + 2, y + boxSize - 2 - fill,
                            boxX + boxSize - 2, y + boxSize - 2,
                            withAlpha(border, 0.45f));
                }
            } else if ("contested".equals(phase)) {
                // A contested zone blinks every 6 ticks: ticks 0–5 are gold, 6–11 white, and so
                // on.
                border = ((tick / 6L) & 1L) == 0L ? GOLD : WHITE;
            }
            drawBorder(graphics, boxX, y, boxSize, boxSize, border);
            drawCentered(graphics, font, shortLabel, boxX + boxSize / 2, y + 8, WHITE);
            // This thin strip is at least 1 unit wide whenever progress is above zero. Progress 10
            // gives round(0.21) = 0, so Math.max lifts it to 1.
            if (phase.startsWith("capturing_") && progress > 0) {
                int fill = Math.max(1, Math.round((boxSize - 4)
                        * (progress / 1000.0f)));
                graphics.m_280509_(boxX + 2, y + boxSize - 3,
                        boxX + 2 + fill, y + boxSize - 1, border);
            }
        }

        // The full-control banner under the boxes shows only when the label names red or blue; the
        // bonus counter is held at zero or more.
        String full = labels.getOrDefault("full_control", "none");
        if ("red".equals(full) || "blue".equals(full)) {
            int bonus = Math.max(0, counters.getOrDefault("full_control_bonus", 0));
            String text = I18n.m_118938_("hud.lozariszero.domination.full_control", bonus);
            drawCentered(graphics, font, text, screenWidth / 2,
                    y + boxSize + 3, "red".equals(full) ? RED : BLUE);
        }
    }

    /**
     * Compass-style strip that places objective markers left or right of centre by their direction
     * from the camera. It sits under the top panels, at offset 84 with the map line and 72
     * without.
     */
    private static void drawObjectiveRadar(GuiGraphics graphics, Font font,
                                           HudSnapshot snapshot, int screenWidth,
                                           int panel, float partialTick) {
        if ("search_destroy".equals(snapshot.modeHud().runtimeId())) return;
        Minecraft client = Minecraft.m_91087_();
        if (!EffectiveClientConfig.objectiveGuidanceEnabled()
                || !EffectiveClientConfig.objectiveRadarEnabled()
                || client.f_91074_ == null || client.f_91073_ == null) {
            return;
        }
        List<ClientObjectiveMarker> markers =
                ClientObjectiveMarker.from(snapshot.modeHud());
        if (markers.isEmpty()) return;
        // A blank dimension label shows the markers in any dimension; otherwise the client level's
        // dimension id must match the label exactly.
        String markerDimension = snapshot.modeHud().labels().getOrDefault(
                "objective.dimension", "");
        if (!markerDimension.isBlank() && !client.f_91073_.m_46472_()
                .m_135782_().toString().equals(markerDimension)) {
            return;
        }

        int width = EffectiveClientConfig.objectiveRadarWidth();
        int x = screenWidth / 2 - width / 2;
        int y = EffectiveClientConfig.hudTopOffset()
                + (EffectiveClientConfig.hudShowMapMode() ? 84 : 72);
        int radarSideMargin = 8;
        graphics.m_280509_(x, y, x + width, y + 1, withAlpha(MUTED, 0.55f));
        graphics.m_280509_(screenWidth / 2, y - 2,
                screenWidth / 2 + 1, y + 3, withAlpha(WHITE, 0.75f));

        // The eye position and view vector use the partial tick, so markers move smoothly between
        // game ticks. Each marker is aimed at its centre raised by half its height.
        Vec3 eye = client.f_91074_.m_20299_(partialTick);
        Vec3 viewVector = client.f_91074_.m_20252_(partialTick);
        long tick = client.f_91073_.m_46467_();
        List<RadarMarker> visibleMarkers = new ArrayList<>();
        for (ClientObjectiveMarker marker : markers) {
            ObjectiveGuidanceMath.RadarProjection projection =
                    ObjectiveGuidanceMath.project(
                            eye.f_82479_, eye.f_82480_, eye.f_82481_,
                            viewVector.f_82479_, viewVector.f_82481_,
                            marker.center().f_82479_,
                            marker.center().f_82480_
                                    + (marker.height() * 0.5D),
                            marker.center().f_82481_);
            // The projection's normalizedX is scaled to half the strip minus the side margin. For
            // a 200-wide strip, 0.5 lands 0.5 × 92 = 46 units right of centre.
            int markerX = screenWidth / 2
                    + (int) Math.round(projection.normalizedX()
                    * ((width / 2.0D) - radarSideMargin));
            visibleMarkers.add(new RadarMarker(marker, projection, markerX));
        }
        // Markers are placed from left to right so that each label only needs pushing right, past
        // the one before it.
        visibleMarkers.sort(Comparator.comparingInt(RadarMarker::x));
        // The starting right edge is 20 units left of the strip, so the first label never moves.
        int previousRight = x - 20;
        for (RadarMarker entry : visibleMarkers) {
            ClientObjectiveMarker marker = entry.marker();
            // The marker position is clamped inside the side margins before its label is centred
            // on it.
            int rawX = Math.max(x + radarSideMargin,
                    Math.min(x + width - radarSideMargin, entry.x()));
            int labelWidth = Math.max(14, font.m_92895_(marker.shortLabel()) + 8);
            int labelX = rawX - labelWidth / 2;
            // A label starting 2 units or less past the previous label's right edge is moved to
            // start 3 units after it. One that then runs past the strip's end is pulled back
            // inside.
            if (labelX <= previousRight + 2) {
                labelX = previousRight + 3;
            }
            if (labelX + labelWidth > x + width) {
                labelX = x + width - labelWidth;
            }
            previousRight = labelX + labelWidth;
            double horizontalX = labelX + labelWidth / 2;
            int accent = objectiveAccent(marker, tick);
            graphics.m_280509_(labelX, y - 12, labelX + labelWidth, y - 1,
                    withAlpha(panel, 0.88f));
            graphics.m_280509_(labelX, y - 2, labelX + labelWidth, y, accent);
            // A marker behind the camera gets "<" or ">" by the sign of normalizedX. A height
            // difference of more than 5 units in either direction adds an up or down arrow.
            String edge = entry.projection().behind()
                    ? (entry.projection().normalizedX() < 0.0D ? "<" : ">") : "";
            String vertical = entry.projection().verticalDelta() > 5.0D ? "↑"
                    : entry.projection().verticalDelta() < -5.0D ? "↓" : "";
            String label = edge + marker.shortLabel() + vertical;
            drawCentered(graphics, font, label, (int) Math.round(horizontalX),
                    y - 10, WHITE);
            // The horizontal distance is rounded to whole units and given the localized meters
            // suffix.
            String distance = Math.round(entry.projection().horizontalDistance())
                    + I18n.m_118938_("hud.lozariszero.objective.meters_short");
            drawCentered(graphics, font, distance, (int) Math.round(horizontalX),
                    y + 3, MUTED);
        }
    }

    /**
     * Top-left minimap for search_destroy. It needs its config toggle, a player and a level,
     * terrain marked ready for this match id, and a terrain texture; if any is missing, nothing is
     * drawn.
     */
    private static void drawBombTacticalRadar(GuiGraphics graphics, Font font,
                                              HudSnapshot snapshot, int panel,
                                              float partialTick) {
        if (!"search_destroy".equals(snapshot.modeHud().runtimeId())
                || !EffectiveClientConfig.bombTacticalRadarEnabled()) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) {
            return;
        }
        Map<String, Integer> counters = snapshot.modeHud().counters();
        Map<String, String> labels = snapshot.modeHud().labels();
        ClientRadarState.Terrain terrain =
                ClientRadarState.terrain(snapshot.matchId());
        if (!terrain.ready()) {
            return;
        }

        // A 64-block view is drawn into 128 units, so each block covers about 2 units;
        // radarCoordinate maps the 64-block span onto 127 units.
        int mapSize = 128;
        int viewSize = 64;
        int panelX = 7;
        int panelY = EffectiveClientConfig.hudTopOffset();
        int mapX = panelX + 3;
        int mapY = panelY + 13;
        // RadarViewportRules picks the view origin for X and for Z from the player's position. The
        // view always spans origin to origin + 64 on both axes, and screen down is world +Z.
        int centeredX = RadarViewportRules.viewOrigin(client.f_91074_.m_20185_());
        int minX = centeredX;
        int maxX = minX + viewSize;
        int centeredZ = RadarViewportRules.viewOrigin(client.f_91074_.m_20189_());
        int minZ = centeredZ;
        int maxZ = minZ + viewSize;
        int floor = terrain.floorIndex();
        int floorCount = terrain.floorCount();
        double floorY = terrain.floorY();

        ResourceLocation terrainTexture = ClientRadarTexture.location();
        if (terrainTexture == null) {
            return;
        }
        graphics.m_280509_(panelX, panelY, panelX + mapSize + 6,
                mapY + mapSize + 3, panel);
        graphics.m_280509_(panelX, panelY, panelX + mapSize + 6,
                panelY + 1, withAlpha(GOLD, 0.75f));
        graphics.m_280056_(font, I18n.m_118938_("hud.lozariszero.radar.title"),
                panelX + 4, panelY + 3, MUTED, false);
        String floorLabel = I18n.m_118938_("hud.lozariszero.radar.floor",
                floor, floorCount);
        drawCentered(graphics, font, floorLabel,
                panelX + (mapSize + 6) / 2, panelY + 3, MUTED);
        graphics.m_280056_(font, "N",
                panelX + mapSize - 3, panelY + 3, WHITE, false);
        // The crop offsets pick where, inside the cached terrain texture, the current view starts,
        // measured from the terrain origin.
        int cropX = RadarViewportRules.cachePixelOffset(minX, terrain.originX());
        int cropY = RadarViewportRules.cachePixelOffset(minZ, terrain.originZ());
        graphics.m_280163_(terrainTexture, mapX, mapY,
                cropX, cropY, mapSize, mapSize, 160, 160);

        // Both bomb sites are drawn before the contacts, so the contact arrows paint on top of the
        // site boxes.
        drawRadarSite(graphics, font, counters, labels, "a", floorY, minX, maxX,
                minZ, maxZ, mapX, mapY, mapSize, mapSize);
        drawRadarSite(graphics, font, counters, labels, "b", floorY, minX, maxX,
                minZ, maxZ, mapX, mapY, mapSize, mapSize);

        // Contacts are records separated by semicolons with six comma fields: type letter, X, Z
        // and Y in tenths of a block, yaw, and time to live in ticks. For example,
        // "E,1235,-40,645,90.0,12" is at X 123.5, Z −4.0, Y 64.5.
        String encoded = labels.getOrDefault("radar.contacts", "");
        for (String rawContact : encoded.split(";")) {
            if (rawContact.isBlank()) {
                continue;
            }
            // The −1 limit keeps empty trailing fields, so a short record still counts its fields
            // and is skipped or fails parsing instead of shifting columns.
            String[] parts = rawContact.split(",", -1);
            if (parts.length < 6 || parts[0].isEmpty()) {
                continue;
            }
            try {
                char type = parts[0].charAt(0);
                double worldX = Integer.parseInt(parts[1]) / 10.0D;
                double worldZ = Integer.parseInt(parts[2]) / 10.0D;
                double worldY = Integer.parseInt(parts[3]) / 10.0D;
                float yaw = Float.parseFloat(parts[4]);
                int ttlTicks = Integer.parseInt(parts[5]);
                int screenX = radarCoordinate(worldX, minX, maxX,
                        mapX, mapSize);
                int screenY = radarCoordinate(worldZ, minZ, maxZ,
                        mapY, mapSize);
                String vertical = radarVerticalMarker(worldY, floorY);
                // A 'Q' contact draws a gold question mark that fades with its remaining time: 20
                // ticks gives 70 + 60 = 130 alpha, and 62 or more ticks reach the 255 cap.
                if (type == 'Q') {
                    int alpha = Math.max(70, Math.min(255, 70 + ttlTicks * 3));
                    drawCentered(graphics, font, "?" + vertical, screenX,
                            screenY - 4, (alpha << 24) | 0x00FFC857);
                    continue;
                }
                // 'E' contacts are red and 'C' contacts gold; every other letter is drawn blue.
                int color = type == 'E' ? RED : type == 'C' ? GOLD : BLUE;
                drawRadarArrow(graphics, screenX, screenY, yaw, color);
                if (!vertical.isEmpty()) {
                    graphics.m_280056_(font, vertical, screenX + 3, screenY - 6,
                            color, false);
                }
            } catch (NumberFormatException ignored) {
                // Malformed contacts are skipped.
            }
        }

        // The local player's arrow is drawn last so it stays above every contact. It uses the
        // player's interpolated yaw.
        double localX = client.f_91074_.m_20185_();
        double localZ = client.f_91074_.m_20189_();
        int localScreenX = radarCoordinate(localX, minX, maxX, mapX, mapSize);
        int localScreenY = radarCoordinate(localZ, minZ, maxZ, mapY, mapSize);
        drawRadarArrow(graphics, localScreenX, localScreenY,
                client.f_91074_.m_5675_(partialTick), WHITE);
        graphics.m_280509_(mapX, mapY, mapX + mapSize, mapY + 1, 0x704C5663);
        graphics.m_280509_(mapX, mapY + mapSize - 1,
                mapX + mapSize, mapY + mapSize, 0x704C5663);
    }

    /**
     * Draws one bomb-site box from counters named "zone.site_<site>.x100", ".z100" and ".y100", in
     * hundredths of a block. The site is skipped when the X counter is absent, and the Y value
     * falls back to the current floor, so no arrow appears.
     */
    private static void drawRadarSite(GuiGraphics graphics, Font font,
                                      Map<String, Integer> counters,
                                      Map<String, String> labels, String site,
                                      double floorY, int minX, int maxX,
                                      int minZ, int maxZ, int mapX, int mapY,
                                      int mapWidth, int mapHeight) {
        String prefix = "zone.site_" + site;
        if (!counters.containsKey(prefix + ".x100")) {
            return;
        }
        double worldX = counters.get(prefix + ".x100") / 100.0D;
        double worldZ = counters.get(prefix + ".z100") / 100.0D;
        double worldY = counters.getOrDefault(prefix + ".y100",
                (int) Math.round(floorY * 100.0D)) / 100.0D;
        int x = radarCoordinate(worldX, minX, maxX, mapX, mapWidth);
        int y = radarCoordinate(worldZ, minZ, maxZ, mapY, mapHeight);
        String label = labels.getOrDefault(prefix + ".short",
                site.toUpperCase(Locale.ROOT)) + radarVerticalMarker(worldY, floorY);
        String phase = labels.getOrDefault(prefix + ".phase", "neutral");
        // Any phase other than "neutral" marks the site active, so it pulses between two reds on
        // the same 6-tick rhythm as the zone boxes. Inactive sites stay gold.
        boolean active = !"neutral".equals(phase);
        long tick = Minecraft.m_91087_().f_91073_ == null
                ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        boolean pulse = active && ((tick / 6L) & 1L) == 0L;
        int background = active ? (pulse ? 0xE05C1E25 : 0xD0441C23) : 0xCC2A2415;
        int text = active ? (pulse ? WHITE : RED) : GOLD;
        graphics.m_280509_(x - 5, y - 5, x + 6, y + 6, background);
        drawCentered(graphics, font, label, x, y - 4, text);
    }

    /**
     * Turns the sign of RadarFloorRules.verticalRelation (called with 2.5 as its third argument)
     * into an up arrow, a down arrow, or nothing.
     */
    private static String radarVerticalMarker(double worldY, double floorY) {
        int relation = RadarFloorRules.verticalRelation(worldY, floorY, 2.5D);
        return relation > 0 ? "↑" : relation < 0 ? "↓" : "";
    }

    /**
     * Draws a 4-unit heading line from the centre and then a 3-by-3 dot over its base. The maths
     * matches Minecraft yaw: 0 points to +Z, which is screen down here, and 90 points to −X, which
     * is screen left.
     */
    private static void drawRadarArrow(GuiGraphics graphics, int x, int y,
                                       float yaw, int color) {
        double radians = Math.toRadians(yaw);
        int tipX = x + (int) Math.round(-Math.sin(radians) * 4.0D);
        int tipY = y + (int) Math.round(Math.cos(radians) * 4.0D);
        drawPixelLine(graphics, x, y, tipX, tipY, color);
        graphics.m_280509_(x - 1, y - 1, x + 2, y + 2, color);
    }

    /**
     * Integer line rasteriser in the Bresenham style that fills one 1-by-1 cell per step. Both end
     * points are drawn. Each step moves X, Y or both one cell toward the end, so the loop stops
     * once the end cell is reached.
     */
    private static void drawPixelLine(GuiGraphics graphics, int startX,
                                      int startY, int endX, int endY,
                                      int color) {
        int deltaX = Math.abs(endX - startX);
        int deltaY = -Math.abs(endY - startY);
        int stepX = startX < endX ? 1 : -1;
        int stepY = startY < endY ? 1 : -1;
        int error = deltaX + deltaY;
        while (true) {
            graphics.m_280509_(startX, startY, startX + 1, startY + 1, color);
            if (startX == endX && startY == endY) {
                return;
            }
            // Comparing twice the error with each delta decides whether this step moves along X,
            // along Y, or both for a diagonal.
            int doubled = error * 2;
            if (doubled >= deltaY) {
                error += deltaY;
                startX += stepX;
            }
            if (doubled <= deltaX) {
                error += deltaX;
                startY += stepY;
            }
        }
    }

    /**
     * Maps a world value linearly into a pixel range. Values outside the range are clamped to the
     * edge pixel, and the span is at least 1. With minimum 100, maximum 164 and value 132, the
     * ratio is 0.5, which gives start + round(63.5) = start + 64. Using length − 1 puts the
     * maximum on the last pixel, not one past it.
     */
    private static int radarCoordinate(double value, double minimum,
                                       double maximum, int start,
                                       int length) {
        double span = Math.max(1.0D, maximum - minimum);
        double ratio = Math.max(0.0D, Math.min(1.0D,
                (value - minimum) / span));
        return start + (int) Math.round(ratio * Math.max(0, length - 1));
    }

    /**
     * Pairs a marker with its projection and its computed strip position so the list can be sorted
     * by position before the labels are laid out.
     */
    private record RadarMarker(ClientObjectiveMarker marker,
                               ObjectiveGuidanceMath.RadarProjection projection,
                               int x) { }

    /**
     * Priority order: contested zones blink gold and white first, then a capturing zone takes the
     * attacker's colour, then the owner's colour, and muted grey when there is no owner.
     */
    private static int objectiveAccent(ClientObjectiveMarker marker, long tick) {
        if (marker.contested()) {
            return ((tick / 6L) & 1L) == 0L ? GOLD : WHITE;
        }
        if (marker.capturing()) {
            return "red".equals(marker.attacker()) ? RED
                    : "blue".equals(marker.attacker()) ? BLUE : GOLD;
        }
        return "red".equals(marker.owner()) ? RED
                : "blue".equals(marker.owner()) ? BLUE : MUTED;
    }

    /**
     * Card for the zone the viewer stands in, placed where the bomb card would be; the two show in
     * different modes. It is skipped when the local.zone.id label is absent or the short label
     * comes out as "?".
     */
    private static void drawDominationCapturePanel(GuiGraphics graphics, Font font,
                                                   HudSnapshot snapshot,
                                                   int screenWidth, int screenHeight,
                                                   int panel) {
        if (!"domination".equals(snapshot.modeHud().runtimeId())) {
            return;
        }
        Map<String, String> labels = snapshot.modeHud().labels();
        String shortLabel = objectiveShort(labels.get("local.zone.short"),
                labels.getOrDefault("local.zone.id", ""));
        if (shortLabel.equals("?") || !labels.containsKey("local.zone.id")) {
            return;
        }

        Map<String, Integer> counters = snapshot.modeHud().counters();
        String owner = labels.getOrDefault("local.zone.owner", "none");
        String attacker = labels.getOrDefault("local.zone.attacker", "none");
        String phase = labels.getOrDefault("local.zone.phase", "neutral");
        int progress = Math.max(0, Math.min(1000,
                counters.getOrDefault("local.zone.progress", 0)));
        int red = Math.max(0, counters.getOrDefault("local.zone.red", 0));
        int blue = Math.max(0, counters.getOrDefault("local.zone.blue", 0));

        String title;
        // Neutralizing means a capture is running on a zone that is owned by a team other than the
        // attacker. The title checks run in a fixed order: contested, neutralizing, capturing,
        // defending your own zone, neutral, enemy.
        boolean neutralizing = phase.startsWith("capturing_")
                && !"none".equals(owner) && !owner.equals(attacker);
        if ("contested".equals(phase)) {
            title = I18n.m_118938_("hud.lozariszero.domination.contested", shortLabel);
        } else if (neutralizing) {
            title = I18n.m_118938_("hud.lozariszero.domination.neutralizing", shortLabel);
        } else if (phase.startsWith("capturing_")) {
            title = I18n.m_118938_("hud.lozariszero.domination.capturing", shortLabel);
        } else if (owner.equals(snapshot.team())) {
            title = I18n.m_118938_("hud.lozariszero.domination.defending", shortLabel);
        } else if ("none".equals(owner)) {
            title = I18n.m_118938_("hud.lozariszero.domination.neutral", shortLabel);
        } else {
            title = I18n.m_118938_("hud.lozariszero.domination.enemy", shortLabel);
        }
        // The accent prefers gold for contested, then the attacker's colour, then the owner's, and
        // muted grey when nobody holds or attacks the zone.
        int accent = "contested".equals(phase) ? GOLD
                : "red".equals(attacker) ? RED
                : "blue".equals(attacker) ? BLUE
                : "red".equals(owner) ? RED
                : "blue".equals(owner) ? BLUE : MUTED;

        int width = 190;
        int height = 38;
        int x = screenWidth / 2 - width / 2;
        int y = screenHeight / 2 + 42;
        graphics.m_280509_(x, y, x + width, y + height, panel);
        graphics.m_280509_(x, y, x + 3, y + height, accent);
        drawCentered(graphics, font, fitToWidth(font, title, width - 16),
                screenWidth / 2, y + 5, WHITE);

        int barX = x + 10;
        int barY = y + 17;
        int barWidth = width - 20;
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 4, 0xAA252A32);
        // While capturing, the bar follows progress. Otherwise it is full for an owned zone and
        // empty for a neutral one.
        int fill = phase.startsWith("capturing_")
                ? Math.round(barWidth * (progress / 1000.0f))
                : ("none".equals(owner) ? 0 : barWidth);
        if (fill > 0) {
            graphics.m_280509_(barX, barY, barX + fill, barY + 4, accent);
        }

        String presence = I18n.m_118938_("hud.lozariszero.domination.presence", red, blue);
        String percent = phase.startsWith("capturing_") ? (progress / 10) + "%" : "";
        graphics.m_280056_(font, presence, x + 10, y + 26, MUTED, true);
        if (!percent.isEmpty()) {
            graphics.m_280056_(font, percent,
                    x + width - 10 - font.m_92895_(percent), y + 26, accent, true);
        }
    }

    /**
     * Builds a label of at most three upper-case characters. It uses the configured short text, or
     * else the part of the id after its last '_', '.' or '-'. For example, "site_b" gives "B" and
     * "north-gate" gives "GAT". An id ending in a separator keeps the whole id, and a blank result
     * becomes "?".
     */
    private static String objectiveShort(String configured, String zoneId) {
        String value = configured == null ? "" : configured.trim();
        if (value.isBlank()) {
            String id = zoneId == null ? "" : zoneId.trim();
            int separator = Math.max(id.lastIndexOf('_'),
                    Math.max(id.lastIndexOf('.'), id.lastIndexOf('-')));
            value = separator >= 0 && separator + 1 < id.length()
                    ? id.substring(separator + 1) : id;
        }
        value = value.isBlank() ? "?" : value.toUpperCase(Locale.ROOT);
        return value.length() <= 3 ? value : value.substring(0, 3);
    }

    /**
     * One-unit outline made of four strips; the corner cells are filled by two strips each.
     */
    private static void drawBorder(GuiGraphics graphics, int x, int y, int width,
                                   int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Bottom-left card with team, class, K/D/A and, in the waiting phase, the ready count. The
     * bottom edge comes from CombatHudShell, and the card grows from 42 to 53 units upward so the
     * ready line fits.
     */
    private static void drawPersonalPanel(GuiGraphics graphics, Font font, HudSnapshot snapshot,
                                          int screenHeight, int panel) {
        int x = 6;
        int bottom = screenHeight - CombatHudShell.personalPanelBottomOffset();
        int width = 178;
        boolean waiting = "waiting".equals(snapshot.phase());
        int y = bottom - (waiting ? 53 : 42);

        graphics.m_280509_(x, y, x + width, bottom, panel);
        String team = teamLabel(snapshot.team());
        int teamColor = teamColor(snapshot.team());
        graphics.m_280056_(font, team, x + 6, y + 5, teamColor, true);

        String selected = viewerClassName(snapshot);
        // With no class chosen, the choose prompt is shown in gold; otherwise the localized class
        // name is shown in muted grey.
        String className = selected.isBlank()
                ? I18n.m_118938_("hud.lozariszero.class.choose")
                : I18n.m_118938_("hud.lozariszero.class", ClientLocalizedText.name(selected));
        graphics.m_280056_(font, fitToWidth(font, className, width - 12), x + 6, y + 16,
                selected.isBlank() ? GOLD : MUTED, true);

        String stats = I18n.m_118938_("hud.lozariszero.stats", snapshot.kills(),
                snapshot.deaths(), snapshot.assists());
        graphics.m_280056_(font, stats, x + 6, y + 27, WHITE, true);
        if (waiting) {
            String ready = I18n.m_118938_(snapshot.ready()
                            ? "hud.lozariszero.ready.yes" : "hud.lozariszero.ready.no",
                    snapshot.readyCount(), snapshot.requiredReady());
            graphics.m_280056_(font, fitToWidth(font, ready, width - 12), x + 6, y + 38,
                    snapshot.ready() ? GREEN : GOLD, true);
        }
        // A streak is shown only from 2 kills upward.
        if (snapshot.streak() > 1) {
            graphics.m_280056_(font,
                    I18n.m_118938_("hud.lozariszero.streak", snapshot.streak()),
                    x + 92, y + 5, GOLD, true);
        }
    }

    /**
     * Right-aligned kill rows, 17 units apart.
     */
    private static void drawKillFeed(GuiGraphics graphics, Font font, int screenWidth, int panel) {
        List<ClientCombatHudState.VisibleKill> visibleKills =
                ClientCombatHudState.visibleKills();
        if (visibleKills.isEmpty()) {
            return;
        }

        // The feed starts under the score panel (45 or 33). In domination it moves down 31 more
        // for the zone boxes, or 58 when the objective radar strip is also shown.
        int y = EffectiveClientConfig.hudTopOffset()
                + (EffectiveClientConfig.hudShowMapMode() ? 45 : 33)
                + ("domination".equals(ClientHudState.snapshot().modeHud().runtimeId())
                ? (EffectiveClientConfig.objectiveGuidanceEnabled()
                && EffectiveClientConfig.objectiveRadarEnabled() ? 58 : 31) : 0);
        int right = screenWidth - 6;
        int row = 0;
        for (ClientCombatHudState.VisibleKill visible : visibleKills) {
            float opacity = visible.opacity();
            // A nearly transparent entry is skipped without using a row slot, so the rows after it
            // move up.
            if (opacity <= 0.02F) {
                continue;
            }
            KillFeedEvent event = visible.event();
            String killer = fitToWidth(font, event.killerName(), 82);
            String victim = fitToWidth(font, event.victimName(), 82);
            String weapon = fitToWidth(font, weaponLabel(event.weaponId()), 72);
            String separator = event.suicide()
                    ? "  " + I18n.m_118938_("hud.lozariszero.killfeed.self") + "  "
                    : "  [" + weapon + "]  →  ";
            // A team kill shows "TK" and takes priority over the headshot "HS" tag.
            String suffix = event.teamKill() ? "  TK" : event.headshot() ? "  HS" : "";
            int rowWidth = font.m_92895_(killer) + font.m_92895_(separator)
                    + font.m_92895_(victim) + font.m_92895_(suffix) + 12;
            int x = right - rowWidth;
            int rowY = y + row * 17;
            // Each row's background alpha is the panel alpha times the entry's opacity: 204 × 0.5
            // gives 102, while the panel's colour bits are kept.
            int baseAlpha = (panel >>> 24) & 0xFF;
            int alpha = Math.max(0, Math.min(255, Math.round(baseAlpha * opacity)));
            int rowPanel = (alpha << 24) | (panel & 0x00FFFFFF);
            graphics.m_280509_(x, rowY, right, rowY + 15, rowPanel);
            graphics.m_280509_(x, rowY, x + 2, rowY + 15,
                    withAlpha(event.teamKill() ? DANGER : teamColor(event.killerTeam()), opacity));

            // The three text parts are drawn one after another, each starting where the previous
            // one's measured width ended, so each part keeps its own colour.
            int cursor = x + 6;
            graphics.m_280056_(font, killer, cursor, rowY + 4, withAlpha(teamColor(event.killerTeam()), opacity), true);
            cursor += font.m_92895_(killer);
            graphics.m_280056_(font, separator, cursor, rowY + 4, withAlpha(MUTED, opacity), true);
            cursor += font.m_92895_(separator);
            graphics.m_280056_(font, victim, cursor, rowY + 4, withAlpha(teamColor(event.victimTeam()), opacity), true);
            cursor += font.m_92895_(victim);
            if (!suffix.isEmpty()) {
                graphics.m_280056_(font, suffix, cursor, rowY + 4,
                        withAlpha(event.teamKill() ? DANGER : GOLD, opacity), true);
            }
            row++;
        }
    }

    /**
     * Draws the death card above the centre and reports whether it did, so the centre status can
     * move up under it. A suicide gets a shorter 48-unit card that shows only the weapon.
     */
    private static boolean drawDeathRecap(GuiGraphics graphics, Font font, int screenWidth,
                                          int screenHeight, int panel) {
        Optional<ClientCombatHudState.VisibleDeath> visible = ClientCombatHudState.visibleDeath();
        if (visible.isEmpty()) {
            return false;
        }

        DeathRecap recap = visible.get().recap();
        int width = 250;
        int height = recap.suicide() ? 48 : 64;
        int x = screenWidth / 2 - width / 2;
        // The card starts 74 above the centre, so the 64-unit card ends at centre − 10, and the
        // stacked status at centre + 6 clears it.
        int y = screenHeight / 2 - 74;
        int right = x + width;
        graphics.m_280509_(x, y, right, y + height, panel);
        graphics.m_280509_(x, y, right, y + 3,
                recap.teamKill() ? DANGER : teamColor(recap.killerTeam()));

        String title = recap.suicide()
                ? I18n.m_118938_("hud.lozariszero.death.self_title")
                : recap.teamKill()
                ? I18n.m_118938_("hud.lozariszero.death.team_title")
                : I18n.m_118938_("hud.lozariszero.death.title");
        drawCentered(graphics, font, title, screenWidth / 2, y + 7,
                recap.teamKill() ? DANGER : MUTED);

        if (recap.suicide()) {
            String weapon = weaponLabel(recap.weaponId());
            drawCentered(graphics, font, weapon, screenWidth / 2, y + 25, WHITE);
            return true;
        }

        String killer = fitToWidth(font, recap.killerName(), width - 24);
        drawCentered(graphics, font, killer, screenWidth / 2, y + 19,
                teamColor(recap.killerTeam()));
        String details = weaponLabel(recap.weaponId()) + "  •  "
                + I18n.m_118938_("hud.lozariszero.death.distance",
                formatOneDecimal(recap.distance()))
                + (recap.headshot() ? "  •  HEADSHOT" : "");
        details = fitToWidth(font, details, width - 16);
        drawCentered(graphics, font, details, screenWidth / 2, y + 31,
                recap.headshot() ? GOLD : WHITE);
        // The last line shows the damage dealt to the killer and the killer's remaining health,
        // each with one decimal.
        String receivedDamage = I18n.m_118938_("hud.lozariszero.death.damage",
                formatOneDecimal(recap.damageToKiller()),
                formatOneDecimal(recap.killerHealth()));
        receivedDamage = fitToWidth(font, receivedDamage, width - 16);
        drawCentered(graphics, font, receivedDamage, screenWidth / 2, y + 46,
                MUTED);
        return true;
    }

    /**
     * Shows one centre message chosen by priority: the countdown number, paused, finished or
     * results, the respawn wait, protection time near the bottom, and then spectator. Each branch
     * returns, so only one message ever draws.
     */
    private static void drawCenterStatus(GuiGraphics graphics, Font font, HudSnapshot snapshot,
                                         int screenWidth, int screenHeight, int panelStrong,
                                         boolean stackBelowDeathRecap) {
        int timer = ClientHudState.displayedTimerTicks();
        if ("countdown".equals(snapshot.phase())) {
            // Ticks are rounded up to whole seconds at 20 ticks each: 21 ticks shows 2, 20 and 1
            // show 1, and 0 or less shows "0".
            String value = timer <= 0 ? "0" : Integer.toString((timer + 19) / 20);
            drawStatusBox(graphics, font, value, screenWidth, screenHeight / 2 - 42,
                    panelStrong, GOLD, 34);
            return;
        }
        if ("paused".equals(snapshot.phase())) {
            drawStatusBox(graphics, font, I18n.m_118938_("hud.lozariszero.paused"),
                    screenWidth, screenHeight / 2 - 42, panelStrong, GOLD, 110);
            return;
        }
        if ("finished".equals(snapshot.phase()) || "results".equals(snapshot.phase())) {
            drawStatusBox(graphics, font, I18n.m_118938_("hud.lozariszero.finished"),
                    screenWidth, screenHeight / 2 - 42, panelStrong, WHITE, 130);
            return;
        }

        int life = ClientHudState.displayedLifeTicks();
        // The respawn and spectator boxes drop to centre + 24, or sit at centre + 6 when a death
        // recap is already on screen.
        int statusY = screenHeight / 2 + (stackBelowDeathRecap ? 6 : 24);
        if ("waiting".equals(snapshot.lifeState())) {
            // Convoy players waiting to respawn get the wave card instead of the plain timer.
            if ("convoy".equals(snapshot.modeHud().runtimeId())) {
                drawConvoyRespawnCard(graphics, font, snapshot,
                        screenWidth, statusY, panelStrong);
                return;
            }
            String text = I18n.m_118938_("hud.lozariszero.respawn", formatTenths(life));
            drawStatusBox(graphics, font, text, screenWidth, statusY, panelStrong, WHITE, 150);
            return;
        }
        if ("protected".equals(snapshot.lifeState()) && life > 0) {
            String text = I18n.m_118938_("hud.lozariszero.protected", formatTenths(life));
            drawStatusBox(graphics, font, text, screenWidth, screenHeight - 66, panelStrong, GREEN, 150);
            return;
        }
        if (snapshot.spectator()) {
            drawStatusBox(graphics, font, I18n.m_118938_("hud.lozariszero.spectator"),
                    screenWidth, statusY, panelStrong, MUTED, 130);
        }
    }


    /** A convoy role, sent as a mode label, comes before the player class. */
    private static String viewerClassName(HudSnapshot snapshot) {
        // Because getOrDefault falls back only when the key is absent, a label that is present but
        // blank still wins and reads as no class chosen.
        return snapshot.modeHud().labels().getOrDefault("viewer_class_name", snapshot.className());
    }

    /**
     * Wave-respawn card for convoy: wave title, respawn time, current class, an optional pending
     * class, and a hint carrying the spawn stage. A pending class makes the card 10 units taller
     * and moves the hint from y + 42 to y + 52.
     */
    private static void drawConvoyRespawnCard(GuiGraphics graphics, Font font,
                                              HudSnapshot snapshot, int screenWidth,
                                              int y, int panel) {
        Map<String, String> labels = snapshot.modeHud().labels();
        Map<String, Integer> counters = snapshot.modeHud().counters();
        String currentClass = viewerClassName(snapshot);
        String pendingClass = labels.getOrDefault("viewer_pending_class_name", "");
        // The spawn stage is held at zero or above before it is put into the hint text.
        int stage = Math.max(0, counters.getOrDefault("viewer_spawn_stage", 0));
        int width = 224;
        int height = pendingClass.isBlank() ? 54 : 64;
        int x = screenWidth / 2 - width / 2;

        graphics.m_280509_(x, y, x + width, y + height, panel);
        graphics.m_280509_(x, y, x + 3, y + height, GOLD);
        drawCentered(graphics, font,
                I18n.m_118938_("hud.lozariszero.convoy.wave_wait"),
                screenWidth / 2, y + 5, GOLD);
        drawCentered(graphics, font,
                I18n.m_118938_("hud.lozariszero.convoy.wave_respawn",
                        formatTenths(ClientHudState.displayedLifeTicks())),
                screenWidth / 2, y + 17, WHITE);

        String classLine = currentClass == null || currentClass.isBlank()
                ? I18n.m_118938_("hud.lozariszero.class.choose")
                : I18n.m_118938_("hud.lozariszero.convoy.wave_class", ClientLocalizedText.name(currentClass));
        drawCentered(graphics, font, fitToWidth(font, classLine, width - 18),
                screenWidth / 2, y + 30, MUTED);

        int hintY = y + 42;
        if (!pendingClass.isBlank()) {
            String pending = I18n.m_118938_(
                    "hud.lozariszero.convoy.wave_pending", ClientLocalizedText.name(pendingClass));
            drawCentered(graphics, font, fitToWidth(font, pending, width - 18),
                    screenWidth / 2, y + 41, GREEN);
            hintY = y + 52;
        }

        String hint = I18n.m_118938_("hud.lozariszero.convoy.wave_hint", stage);
        drawCentered(graphics, font, fitToWidth(font, hint, width - 18),
                screenWidth / 2, hintY, MUTED);
    }

    /**
     * Red arrows around the crosshair that point toward recent incoming fire. They are drawn only
     * when their config toggle is on, for a non-spectator whose life state is alive or protected,
     * and independently of the main HUD toggle.
     */
    private static void drawIncomingFireIndicators(GuiGraphics graphics, HudSnapshot snapshot,
                                                   int screenWidth, int screenHeight) {
        if (!FenvanexZeroClientConfig.INCOMING_FIRE_INDICATORS_ENABLED.get()
                || snapshot.spectator()
                || !("alive".equals(snapshot.lifeState())
                || "protected".equals(snapshot.lifeState()))) {
            return;
        }

        List<ClientIncomingFireState.VisibleIndicator> indicators =
                ClientIncomingFireState.visible();
        if (indicators.isEmpty()) {
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        float cameraYaw = client.f_91063_.m_109153_().m_90590_();
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        int radius = FenvanexZeroClientConfig.INCOMING_FIRE_RADIUS.get();
        float maximumOpacity = FenvanexZeroClientConfig.INCOMING_FIRE_OPACITY.get()
                .floatValue();

        for (ClientIncomingFireState.VisibleIndicator indicator : indicators) {
            float lifeOpacity = indicator.opacity();
            if (lifeOpacity <= 0.02F) {
                continue;
            }

            float intensity = Math.max(0.0F, Math.min(1.0F, indicator.intensity()));
            // Brightness combines the config maximum, the fade of the indicator's life, and
            // intensity, which adds up to 28%. For example, maximum 0.8, life 1 and intensity 0.5
            // give 0.8 × (0.72 + 0.14) = 0.688.
            float opacity = maximumOpacity * lifeOpacity * (0.72F + intensity * 0.28F);
            int arrowColor = withAlpha(DANGER, opacity);
            int strokeColor = withAlpha(WHITE, opacity * 0.45F);
            // The bearing is made relative to the camera yaw and wrapped with Mth, so a source
            // straight ahead draws above the crosshair.
            float relative = Mth.m_14177_(indicator.worldBearingDegrees() - cameraYaw);
            // Stronger hits push the arrow out by up to 2 more units from the configured radius.
            int arrowRadius = radius + Math.round(intensity * 2.0F);

            // Each arrow gets its own push and pop, so the translate to the screen centre at depth
            // 350 and the rotation stay with that arrow only.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(centerX, centerY, 350.0F);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(relative));
            // Four rows narrowing from 9 to 3 units form a small triangle above the origin, with a
            // 1-unit light stroke down its middle; the rotation then turns it to the bearing.
            graphics.m_280509_(-4, -arrowRadius - 5, 5, -arrowRadius - 4, arrowColor);
            graphics.m_280509_(-3, -arrowRadius - 4, 4, -arrowRadius - 3, arrowColor);
            graphics.m_280509_(-2, -arrowRadius - 3, 3, -arrowRadius - 2, arrowColor);
            graphics.m_280509_(-1, -arrowRadius - 2, 2, -arrowRadius, arrowColor);
            graphics.m_280509_(0, -arrowRadius - 3, 1, -arrowRadius - 1, strokeColor);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * The box is 19 units high and at least minimumWidth wide; wider text grows it to its width
     * plus 16.
     */
    private static void drawStatusBox(GuiGraphics graphics, Font font, String text,
                                      int screenWidth, int y, int panel, int color,
                                      int minimumWidth) {
        int width = Math.max(minimumWidth, font.m_92895_(text) + 16);
        int x = screenWidth / 2 - width / 2;
        graphics.m_280509_(x, y, x + width, y + 19, panel);
        drawCentered(graphics, font, text, screenWidth / 2, y + 6, color);
    }

    private static void drawCentered(GuiGraphics graphics, Font font, String text,
                                     int centerX, int y, int color) {
        // Half the width uses integer division, so odd-width text starts half a unit further right
        // than exact centring.
        graphics.m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    /**
     * Rounds up to whole seconds and formats them as minutes and seconds: 1199 ticks gives 1218 /
     * 20 = 60, shown as "01:00". Negative ticks show "00:00".
     */
    static String formatTimer(int ticks) {
        int seconds = Math.max(0, (ticks + 19) / 20);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    static String formatTenths(int ticks) {
        // Seconds with one decimal in the root locale, so the decimal point does not change with
        // the system language; 30 ticks shows "1.5".
        return String.format(Locale.ROOT, "%.1f", Math.max(0, ticks) / 20.0D);
    }

    private static String formatOneDecimal(double value) {
        // Negative values show as "0.0".
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0D, value));
    }

    private static String phaseLabel(String phase) {
        // The translation key is built straight from the phase id, for example
        // "hud.lozariszero.phase.waiting".
        return I18n.m_118938_("hud.lozariszero.phase." + phase);
    }

    private static String teamLabel(String team) {
        return I18n.m_118938_("hud.lozariszero.team." + team);
    }

    private static int teamColor(String team) {
        // "spec" maps to muted grey, and any team name other than red, blue or spec falls back to
        // white.
        return switch (team) {
            case "red" -> RED;
            case "blue" -> BLUE;
            case "spec" -> MUTED;
            default -> WHITE;
        };
    }

    private static String weaponLabel(String weaponId) {
        if (weaponId == null || weaponId.isBlank()) {
            return I18n.m_118938_("hud.lozariszero.weapon.unknown");
        }
        // Drops a namespace before the first colon and turns underscores into spaces, so
        // "pack:assault_rifle" becomes "assault rifle". A trailing colon keeps the whole id, and
        // an empty result falls back to the unknown-weapon text.
        int colon = weaponId.indexOf(':');
        String path = colon >= 0 && colon + 1 < weaponId.length()
                ? weaponId.substring(colon + 1)
                : weaponId;
        path = path.replace('_', ' ').trim();
        return path.isEmpty() ? I18n.m_118938_("hud.lozariszero.weapon.unknown") : path;
    }

    private static int withAlpha(int color, float opacity) {
        // Scales the colour's own alpha instead of replacing it: RED at 0.45 gives round(114.75) =
        // 115. The opacity clamps the result to 0–255, and the RGB bits are kept.
        int alpha = (color >>> 24) & 0xFF;
        alpha = Math.max(0, Math.min(255, Math.round(alpha * opacity)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private static String fitToWidth(Font font, String value, int maximumWidth) {
        // Null or blank text becomes "?", so callers never draw an empty slot.
        String safe = value == null || value.isBlank() ? "?" : value;
        if (font.m_92895_(safe) <= maximumWidth) {
            return safe;
        }
        String ellipsis = "…";
        int end = safe.length();
        // Characters are removed from the end until the shortened text plus "…" fits. At least one
        // character is always kept, so very narrow limits can still overflow.
        while (end > 1 && font.m_92895_(safe.substring(0, end) + ellipsis) > maximumWidth) {
            end--;
        }
        return safe.substring(0, Math.max(1, end)) + ellipsis;
    }

    /**
     * Private constructor; the class is used only through its static members.
     */
    private MatchHudOverlay() { }
}
