/*
 * Draws the player's combat HUD each frame from the single public entry point render, which reads
 * the local player and client config and then calls the private drawing helpers. The vitals panel
 * and weapon strip are drawn only when the config replaces the vanilla HUD, while the ability
 * panel depends only on the client ability snapshot being visible. The ability panel stacks an
 * optional class-specific telemetry strip above one or two ability buttons, with a feedback line
 * above both. A static flag set during the vitals pass records whether the energy row was drawn,
 * and personalPanelBottomOffset exposes the panel's resulting height to other HUD code. Shared
 * helpers for bars, borders and width-limited text keep every panel's layout consistent.
 */
package com.fenvanex.zero.client.hud;

import com.fenvanex.zero.client.EffectiveClientConfig;
import com.fenvanex.zero.client.convoyclass.ClientConvoyAbilityState;
import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.integration.ParCoolHudBridge;
import com.fenvanex.zero.match.MatchHotbarSelectionRules;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityHudSnapshot;
import com.fenvanex.zero.mode.convoy.classrole.ConvoyAbilityRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Combat HUD: a vitals panel (health, armor and optional ParCool energy), a compact
 * weapon strip, and the class ability panel with per-class identity telemetry above
 * the ability trigger(s).
 */
public final class CombatHudShell {

    private static final int WHITE = 0xFFF3F3F3;
    private static final int MUTED = 0xFFADB4BF;
    private static final int HEALTH = 0xFFE05555;
    private static final int HEALTH_LOW = 0xFFFF7A55;
    private static final int ARMOR = 0xFF6EA8FF;
    private static final int ABSORPTION = 0xFFFFC857;
    private static final int ENERGY = 0xFFFFD84A;
    private static final int ENERGY_EXHAUSTED = 0xFFFF8A4A;
    private static final int PANEL = 0xB5101319;
    private static final int PANEL_STRONG = 0xD20A0C10;

    /**
     * Shared between frames: render clears it, drawVitals sets it, and personalPanelBottomOffset
     * reads it, so the offset describes the most recent render call and stays false when vitals
     * were not drawn.
     */
    private static boolean energyRowVisible;

    public static void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        // Reset first so a frame that skips the vitals panel, or returns early below, reports the
        // shorter layout.
        energyRowVisible = false;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no local player nothing is drawn, including the ability panel.
        if (player == null || player.m_5833_()) {
            return;
        }

        if (EffectiveClientConfig.replaceVanillaHud()) {
            if (EffectiveClientConfig.showCombatVitals()) {
                drawVitals(graphics, font, player, screenHeight);
            }
            if (EffectiveClientConfig.compactHotbar()) {
                drawWeaponStrip(graphics, font, player, screenWidth, screenHeight);
            }
        }
        // Drawn regardless of the HUD replacement setting; drawAbilityPanel returns early itself
        // when the snapshot is not visible.
        drawAbilityPanel(graphics, font, screenWidth, screenHeight);
    }

    public static int personalPanelBottomOffset() {
        // Each value is the vitals panel's 7 px bottom margin plus its height plus a 6 px gap: 7 +
        // 55 + 6 = 68 with the energy row, and 7 + 39 + 6 = 52 without it.
        return energyRowVisible ? 68 : 52;
    }

    private static void drawVitals(GuiGraphics graphics, Font font, LocalPlayer player, int screenHeight) {
        // The bridge is consulted only when the energy option is on; an empty result both hides
        // the row and shrinks the panel.
        Optional<ParCoolHudBridge.StaminaSnapshot> stamina =
                EffectiveClientConfig.showParCoolEnergy() ? ParCoolHudBridge.read(player) : Optional.empty();
        energyRowVisible = stamina.isPresent();
        int left = 7;
        int bottom = screenHeight - 7;
        int width = 184;
        // Each metric row takes 16 px (rows start at top + 5, + 21 and + 37), so the energy row
        // adds 16 to the base height of 39.
        int height = stamina.isPresent() ? 55 : 39;
        int top = bottom - height;

        graphics.m_280509_(left, top, left + width, bottom, PANEL);
        // A 3 px accent strip on the left edge takes the same low-health colour rule as the health
        // value.
        graphics.m_280509_(left, top, left + 3, bottom, healthColor(player));

        // Floor of 1 keeps the health / maxHealth division below from dividing by zero, and health
        // is clamped into 0..maxHealth so the bar fraction stays within 0..1.
        float maxHealth = Math.max(1.0F, player.m_21233_());
        float health = Mth.m_14036_(player.m_21223_(), 0.0F, maxHealth);
        float absorption = Math.max(0.0F, player.m_6103_());
        int armor = Math.max(0, player.m_21230_());

        // Absorption is appended to the text only and does not lengthen the bar; for example 14 of
        // 20 health with 4 absorption reads "14 / 20  +4".
        String healthText = Math.round(health) + " / " + Math.round(maxHealth);
        if (absorption > 0.0F) {
            healthText += "  +" + Math.round(absorption);
        }
        drawMetricRow(graphics, font, left, top + 5, width,
                I18n.m_118938_("hud.lozariszero.combat.health_short"), healthText,
                health / maxHealth, healthColor(player));
        // Armor fills the bar against a scale of 20 and is capped at 1, so 10 armor shows half a
        // bar and 30 shows a full one.
        drawMetricRow(graphics, font, left, top + 21, width,
                I18n.m_118938_("hud.lozariszero.combat.armor_short"), Integer.toString(armor),
                Math.min(1.0F, armor / 20.0F), armor > 0 ? ARMOR : MUTED);

        stamina.ifPresent(value -> drawParCoolEnergy(graphics, font, value, left, top, width));
    }

    /**
     * Lays out one row as label, bar and right-aligned value; the bar runs from left + 34 to 7 px
     * before the value text, so a wider value shortens the bar.
     */
    private static void drawMetricRow(GuiGraphics graphics, Font font, int left, int rowTop, int panelWidth,
                                      String label, String value, float fraction, int color) {
        int labelX = left + 9;
        int valueRight = left + panelWidth - 8;
        int valueX = valueRight - font.m_92895_(value);
        int barX = left + 34;
        // Keeps at least 10 px of bar when a long value text would otherwise push the bar's right
        // end past its start.
        int barRight = Math.max(barX + 10, valueX - 7);
        graphics.m_280056_(font, label, labelX, rowTop + 1, MUTED, false);
        graphics.m_280056_(font, value, valueX, rowTop + 1, color, false);
        drawBar(graphics, barX, rowTop + 2, barRight - barX, 5, fraction, color);
    }

    /**
     * Uses the same row layout as health and armor, as the third row at top + 37; the exhausted
     * flag swaps the colour only.
     */
    private static void drawParCoolEnergy(GuiGraphics graphics, Font font,
                                          ParCoolHudBridge.StaminaSnapshot stamina,
                                          int left, int top, int width) {
        int color = stamina.exhausted() ? ENERGY_EXHAUSTED : ENERGY;
        drawMetricRow(graphics, font, left, top + 37, width,
                I18n.m_118938_("hud.lozariszero.combat.energy_short"),
                stamina.current() + " / " + stamina.maximum(),
                stamina.fraction(), color);
    }

    /**
     * Placement is anchored to the bottom of the screen: without telemetry the buttons sit at
     * screenHeight - 73, and telemetry pushes the panel top up by its height plus a 3 px gap, so
     * for a 28 px strip top is screenHeight - 104 while the buttons stay at screenHeight - 73.
     */
    private static void drawAbilityPanel(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        ConvoyAbilityHudSnapshot snapshot = ClientConvoyAbilityState.snapshot();
        if (!snapshot.visible()) {
            return;
        }

        int accent = classAccent(snapshot.classId());
        int panelWidth = 252;
        int panelHeight = 27;
        int telemetryHeight = telemetryHeight(snapshot.classId());
        boolean identityTelemetry = telemetryHeight > 0;
        // The panel grows upward so the buttons keep the same vertical position whether or not the
        // class has telemetry.
        int top = screenHeight - 73 - (identityTelemetry ? telemetryHeight + 3 : 0);

        int left = screenWidth / 2 - panelWidth / 2;
        int buttonTop = top;

        if (identityTelemetry) {
            drawIdentityTelemetry(graphics, font, snapshot, left, top, panelWidth, telemetryHeight, accent);
            buttonTop += telemetryHeight + 3;
        }

        // A null or blank alternate label means the class has one trigger, which then spans the
        // full 252 px width.
        boolean singleButton = snapshot.alternateLabelKey() == null || snapshot.alternateLabelKey().isBlank();
        if (singleButton) {
            drawAbilityButton(graphics, font, left, buttonTop, panelWidth, panelHeight, "V",
                    snapshot.primaryLabelKey(), snapshot.primaryCooldownTicks(), snapshot.primaryCooldownTotalTicks(),
                    snapshot.primaryEnabled(), snapshot.primaryHeld(), snapshot.stateKey(), accent);
        } else {
            int gap = 4;
            // Two buttons share the width with a 4 px gap: (252 - 4) / 2 = 124 px each, and the
            // second starts at left + 128.
            int buttonWidth = (panelWidth - gap) / 2;
            drawAbilityButton(graphics, font, left, buttonTop, buttonWidth, panelHeight, "V",
                    snapshot.primaryLabelKey(), snapshot.primaryCooldownTicks(), snapshot.primaryCooldownTotalTicks(),
                    snapshot.primaryEnabled(), snapshot.primaryHeld(), snapshot.stateKey(), accent);
            drawAbilityButton(graphics, font, left + buttonWidth + gap, buttonTop, buttonWidth, panelHeight, "B",
                    snapshot.alternateLabelKey(), snapshot.alternateCooldownTicks(), snapshot.alternateCooldownTotalTicks(),
                    snapshot.alternateEnabled(), snapshot.alternateHeld(), "", accent);
        }

        // The generic resource bar appears only for classes without telemetry, because telemetry
        // classes draw these snapshot values themselves; resource values take precedence over
        // charges when both have a maximum.
        if (!identityTelemetry && (snapshot.resourceMaximum() > 0 || snapshot.chargesMaximum() > 0)) {
            int current = snapshot.resourceMaximum() > 0 ? snapshot.resourceCurrent() : snapshot.chargesCurrent();
            int maximum = snapshot.resourceMaximum() > 0 ? snapshot.resourceMaximum() : snapshot.chargesMaximum();
            // Not clamped here, but drawBar clamps the fraction; for example 3 of 4 charges gives
            // 0.75 and a 189 px fill on the 252 px bar.
            float fraction = maximum <= 0 ? 0.0F : (float) current / (float) maximum;
            drawBar(graphics, left, buttonTop + panelHeight + 2, panelWidth, 3, fraction, accent);
            String counter = current + " / " + maximum;
            graphics.m_280056_(font, counter, left + panelWidth - font.m_92895_(counter), buttonTop + panelHeight + 6, accent, false);
        }

        // Feedback sits 16 px above the panel top, so it rises above the telemetry strip as well
        // when one is shown, and is sized to its fitted text plus 6 px padding on each side.
        String feedback = ClientLocalizedText.text(ClientConvoyAbilityState.feedback());
        if (!feedback.isBlank()) {
            String fitted = fit(font, feedback, panelWidth - 12);
            int feedbackWidth = font.m_92895_(fitted) + 12;
            int feedbackLeft = screenWidth / 2 - feedbackWidth / 2;
            int feedbackTop = top - 16;
            int feedbackColor = ClientConvoyAbilityState.feedbackSuccess() ? 0xFF78E08F : 0xFFFF7979;
            graphics.m_280509_(feedbackLeft, feedbackTop, feedbackLeft + feedbackWidth, feedbackTop + 13, PANEL_STRONG);
            graphics.m_280056_(font, fitted, feedbackLeft + 6, feedbackTop + 2, feedbackColor, false);
        }
    }

    /**
     * Routes four classes to custom layouts; the caller only invokes this when telemetryHeight is
     * positive, so the default branch receives the five classes given 13 px of height.
     */
    private static void drawIdentityTelemetry(GuiGraphics graphics, Font font, ConvoyAbilityHudSnapshot snapshot,
                                              int left, int top, int width, int height, int accent) {
        switch (snapshot.classId()) {
            case "demolitionist" -> drawDemolitionTelemetry(graphics, font, snapshot, left, top, width, height, accent);
            case "cleaner" -> drawCleanerTelemetry(graphics, font, snapshot, left, top, width, height, accent);
            case "medic" -> drawMedicTelemetry(graphics, font, snapshot, left, top, width, height, accent);
            case "saboteur" -> drawSaboteurTelemetry(graphics, font, snapshot, left, top, width, height, accent);
            default -> drawStandardIdentityTelemetry(graphics, font, snapshot, left, top, width, accent);
        }
    }

    /**
     * Draws a single 13 px metric row; for these classes the snapshot's resource and charge fields
     * carry class-specific meanings, chosen in each case below.
     */
    private static void drawStandardIdentityTelemetry(GuiGraphics graphics, Font font,
                                                      ConvoyAbilityHudSnapshot snapshot,
                                                      int left, int top, int width, int accent) {
        drawTelemetryBackground(graphics, left, top, width, 13, accent);
        String label;
        float fraction;
        String value;
        switch (snapshot.classId()) {
            // Resource is the momentum fraction; a positive charge count is shown as adrenaline
            // time in ticks, otherwise the resource is shown as a percentage.
            case "scout" -> {
                label = I18n.m_118938_("hud.lozariszero.ability.telemetry.momentum");
                fraction = safeFraction(snapshot.resourceCurrent(), snapshot.resourceMaximum());
                value = snapshot.chargesCurrent() > 0
                        ? I18n.m_118938_("hud.lozariszero.ability.telemetry.adrenaline") + " "
                        + secondsText(snapshot.chargesCurrent()) : snapshot.resourceCurrent() + "%";
            }
            // Assault swaps the roles: charges fill the bar, and a positive resource shows push
            // time instead of the charge count.
            case "assault" -> {
                label = I18n.m_118938_("hud.lozariszero.ability.telemetry.allies");
                fraction = safeFraction(snapshot.chargesCurrent(), snapshot.chargesMaximum());
                value = snapshot.resourceCurrent() > 0
                        ? I18n.m_118938_("hud.lozariszero.ability.telemetry.push") + " "
                        + secondsText(snapshot.resourceCurrent())
                        : snapshot.chargesCurrent() + " / " + snapshot.chargesMaximum();
            }
            // Charges act as a level: above 1 shows suppression, exactly 1 shows braced, and 0 or
            // less falls back to the stability percentage.
            case "gunner" -> {
                label = I18n.m_118938_("hud.lozariszero.ability.telemetry.stability");
                fraction = safeFraction(snapshot.resourceCurrent(), snapshot.resourceMaximum());
                value = snapshot.chargesCurrent() > 1
                        ? I18n.m_118938_("hud.lozariszero.ability.telemetry.suppression_active")
                        : snapshot.chargesCurrent() > 0
                        ? I18n.m_118938_("hud.lozariszero.ability.telemetry.braced")
                        : snapshot.resourceCurrent() + "%";
            }
            // The translation receives three arguments in order: resource, current charges,
            // maximum charges.
            case "mechanic" -> {
                label = I18n.m_118938_("hud.lozariszero.ability.telemetry.parts");
                fraction = safeFraction(snapshot.resourceCurrent(), snapshot.resourceMaximum());
                value = I18n.m_118938_("hud.lozariszero.ability.telemetry.engineer_structures",
                        snapshot.resourceCurrent(), snapshot.chargesCurrent(), snapshot.chargesMaximum());
            }
            case "sniper" -> {
                label = I18n.m_118938_("hud.lozariszero.ability.telemetry.focus");
                fraction = safeFraction(snapshot.resourceCurrent(), snapshot.resourceMaximum());
                value = snapshot.chargesCurrent() > 0
                        ? I18n.m_118938_("hud.lozariszero.ability.telemetry.observation") + " "
                        + secondsText(snapshot.chargesCurrent()) : snapshot.resourceCurrent() + "%";
            }
            // Only reached by a class outside the five above, leaving the background drawn without
            // a metric.
            default -> {
                return;
            }
        }
        drawTelemetryMetric(graphics, font, left, top, width, label, value, fraction, accent);
    }

    /**
     * Draws one slot per maximum charge, 15 px apart from left + 72, filling those with index
     * below the current count; at least one slot is drawn even when the maximum is 0 or less.
     */
    private static void drawDemolitionTelemetry(GuiGraphics graphics, Font font,
                                                ConvoyAbilityHudSnapshot snapshot,
                                                int left, int top, int width, int height, int accent) {
        drawTelemetryBackground(graphics, left, top, width, height, accent);
        graphics.m_280056_(font, I18n.m_118938_("hud.lozariszero.ability.telemetry.charges"),
                left + 8, top + 3, MUTED, false);
        int slots = Math.max(1, snapshot.chargesMaximum());
        int slotX = left + 72;
        for (int i = 0; i < slots; i++) {
            int x = slotX + i * 15;
            int color = i < snapshot.chargesCurrent() ? accent : 0x80555B64;
            graphics.m_280509_(x, top + 3, x + 11, top + 11, 0xAAA72C34);
            drawBorder(graphics, x, top + 3, 11, 8, color);
            if (i < snapshot.chargesCurrent()) {
                graphics.m_280509_(x + 2, top + 5, x + 9, top + 9, accent);
            }
        }
        // A resource value of exactly 2 selects the breach label and any other value the blast
        // label, and a held primary overrides both with the armed-detonator text.
        String state = snapshot.resourceCurrent() == 2
                ? I18n.m_118938_("hud.lozariszero.ability.telemetry.charge_breach")
                : I18n.m_118938_("hud.lozariszero.ability.telemetry.charge_blast");
        if (snapshot.primaryHeld()) {
            state = I18n.m_118938_("hud.lozariszero.ability.telemetry.detonator_armed");
        }
        graphics.m_280056_(font, fit(font, state, width - 16), left + 8, top + 14, accent, false);
        String count = snapshot.chargesCurrent() + " / " + snapshot.chargesMaximum();
        // The count is right-aligned 7 px from the strip edge on the same line as the slots.
        graphics.m_280056_(font, count, left + width - font.m_92895_(count) - 7, top + 3, accent, false);
    }

    /**
     * Readiness is the complement of the primary cooldown fraction; with no total it counts as
     * fully ready.
     */
    private static void drawCleanerTelemetry(GuiGraphics graphics, Font font,
                                             ConvoyAbilityHudSnapshot snapshot,
                                             int left, int top, int width, int height, int accent) {
        drawTelemetryBackground(graphics, left, top, width, height, accent);
        graphics.m_280056_(font, I18n.m_118938_("hud.lozariszero.ability.telemetry.scanner"),
                left + 8, top + 3, MUTED, false);
        int scanX = left + 68;
        int scanWidth = 94;
        graphics.m_280509_(scanX, top + 5, scanX + scanWidth, top + 8, 0xAAA72C34);
        float readiness = snapshot.primaryCooldownTotalTicks() <= 0 ? 1.0F
                : 1.0F - safeFraction(snapshot.primaryCooldownTicks(), snapshot.primaryCooldownTotalTicks());
        // For example 30 of 120 cooldown ticks gives readiness 0.75 and a fill of round(94 * 0.75)
        // = 71 px.
        int readyWidth = Math.round(scanWidth * readiness);
        if (readyWidth > 0) {
            graphics.m_280509_(scanX, top + 5, scanX + readyWidth, top + 8, accent);
        }
        // The world time drives the sweep line; without a world it stays at tick 0, so the line
        // rests at the bar's left end.
        long tick = Minecraft.m_91087_().f_91073_ == null ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        if (snapshot.primaryHeld() || snapshot.primaryCooldownTicks() <= 0) {
            // The line moves 1 px per tick and wraps every 94 ticks, and is drawn only while
            // scanning or ready.
            int sweep = scanX + (int) (tick % Math.max(1, scanWidth));
            graphics.m_280509_(sweep, top + 3, sweep + 1, top + 11, WHITE);
        }
        // Priority is scanning while held, then the remaining cooldown in seconds, then ready.
        String state = snapshot.primaryHeld()
                ? I18n.m_118938_("hud.lozariszero.ability.telemetry.scanning")
                : snapshot.primaryCooldownTicks() > 0 ? secondsText(snapshot.primaryCooldownTicks())
                : I18n.m_118938_("hud.lozariszero.ability.state.ready");
        graphics.m_280056_(font, state, left + width - font.m_92895_(state) - 7, top + 3,
                snapshot.primaryCooldownTicks() <= 0 ? accent : MUTED, false);
        // A positive charge count means a result exists, shown with the resource value and maximum
        // as its two arguments.
        String result = snapshot.chargesCurrent() > 0
                ? I18n.m_118938_("hud.lozariszero.ability.telemetry.scan_result", snapshot.resourceCurrent(), snapshot.resourceMaximum())
                : I18n.m_118938_("hud.lozariszero.ability.telemetry.scan_waiting");
        graphics.m_280056_(font, fit(font, result, width - 16), left + 8, top + 14,
                snapshot.chargesCurrent() > 0 ? accent : MUTED, false);
    }

    /**
     * The first row shows medcharge from resource values; the second row is the patient, read from
     * the charge fields.
     */
    private static void drawMedicTelemetry(GuiGraphics graphics, Font font,
                                           ConvoyAbilityHudSnapshot snapshot,
                                           int left, int top, int width, int height, int accent) {
        drawTelemetryBackground(graphics, left, top, width, height, accent);
        drawTelemetryMetric(graphics, font, left, top, width,
                I18n.m_118938_("hud.lozariszero.ability.telemetry.medcharge"),
                snapshot.resourceCurrent() + "%",
                safeFraction(snapshot.resourceCurrent(), snapshot.resourceMaximum()), accent);

        String targetLabel = I18n.m_118938_("hud.lozariszero.ability.telemetry.patient");
        // A charge maximum equal to the rules' sentinel marks a downed patient, and the charge
        // count is then a tick count rather than a percentage.
        boolean downed = snapshot.chargesMaximum() == ConvoyAbilityRules.MEDIC_DOWNED_HUD_SENTINEL;
        String targetValue = downed
                ? I18n.m_118938_(snapshot.primaryHeld()
                ? "hud.lozariszero.ability.telemetry.revive_channel"
                : "hud.lozariszero.ability.telemetry.patient_downed", secondsText(snapshot.chargesCurrent()))
                : snapshot.chargesMaximum() > 0 ? snapshot.chargesCurrent() + "%"
                : I18n.m_118938_("hud.lozariszero.ability.telemetry.no_target");
        int rowTop = top + 14;
        graphics.m_280056_(font, targetLabel, left + 8, rowTop + 1, MUTED, false);
        int valueX = left + width - font.m_92895_(targetValue) - 7;
        int barX = left + 72;
        int barRight = Math.max(barX + 12, valueX - 7);
        if (downed) {
            drawBar(graphics, barX, rowTop + 3, barRight - barX, 4,
                    safeFraction(snapshot.chargesCurrent(), ConvoyAbilityRules.MEDIC_REVIVE_WINDOW_TICKS), HEALTH_LOW);
        } else if (snapshot.chargesMaximum() > 0) {
            drawBar(graphics, barX, rowTop + 3, barRight - barX, 4,
                    safeFraction(snapshot.chargesCurrent(), snapshot.chargesMaximum()),
                    snapshot.chargesCurrent() < 35 ? HEALTH_LOW : accent);
        }
        graphics.m_280056_(font, targetValue, valueX, rowTop + 1,
                downed ? HEALTH_LOW : snapshot.chargesMaximum() > 0 ? accent : MUTED, false);
    }

    private static void drawSaboteurTelemetry(GuiGraphics graphics, Font font,
                                              ConvoyAbilityHudSnapshot snapshot,
                                              int left, int top, int width, int height, int accent) {
        drawTelemetryBackground(graphics, left, top, width, height, accent);
        // Any positive resource counts as disguised; the same value over its maximum fills the
        // disguise bar.
        boolean disguised = snapshot.resourceCurrent() > 0;
        String disguiseValue = disguised
                ? I18n.m_118938_("hud.lozariszero.ability.telemetry.disguise_active")
                : I18n.m_118938_("hud.lozariszero.ability.telemetry.visible");
        drawTelemetryMetric(graphics, font, left, top, width,
                I18n.m_118938_("hud.lozariszero.ability.telemetry.disguise"), disguiseValue,
                safeFraction(snapshot.resourceCurrent(), snapshot.resourceMaximum()), accent);

        // The charge count selects the hack target: 1, 2 and 3 name the target kinds, and any
        // other value means no target.
        String hackTarget = switch (snapshot.chargesCurrent()) {
            case 1 -> I18n.m_118938_("hud.lozariszero.ability.telemetry.hack_charge");
            case 2 -> I18n.m_118938_("hud.lozariszero.ability.telemetry.hack_convoy");
            case 3 -> I18n.m_118938_("hud.lozariszero.ability.telemetry.hack_structure");
            default -> I18n.m_118938_("hud.lozariszero.ability.telemetry.no_target");
        };
        int rowTop = top + 14;
        graphics.m_280056_(font, I18n.m_118938_("hud.lozariszero.ability.telemetry.hack"), left + 8, rowTop + 1, MUTED, false);
        // Target text is capped at 92 px from left + 52 so it stays clear of the right-aligned
        // rule text.
        graphics.m_280056_(font, fit(font, hackTarget, 92), left + 52, rowTop + 1,
                snapshot.chargesCurrent() > 0 ? accent : MUTED, false);
        String breakRule = I18n.m_118938_("hud.lozariszero.ability.telemetry.disguise_break");
        // The disguise-break rule is always shown, and highlighted only while disguised.
        graphics.m_280056_(font, breakRule, left + width - font.m_92895_(breakRule) - 7, rowTop + 1,
                disguised ? 0xFFFFB86B : MUTED, false);
    }

    /**
     * Background and the 3 px accent strip on the left edge, matching the vitals panel's edge
     * strip.
     */
    private static void drawTelemetryBackground(GuiGraphics graphics, int left, int top, int width, int height, int accent) {
        graphics.m_280509_(left, top, left + width, top + height, PANEL);
        graphics.m_280509_(left, top, left + 3, top + height, accent);
    }

    /**
     * Shares its bar start at left + 72 with the medic row; the label is cut to 60 px so it ends
     * before the bar.
     */
    private static void drawTelemetryMetric(GuiGraphics graphics, Font font, int left, int top, int width,
                                            String label, String value, float fraction, int accent) {
        int labelX = left + 8;
        int valueRight = left + width - 7;
        int valueX = valueRight - font.m_92895_(value);
        int barX = left + 72;
        // At least 12 px of bar remains when the value text is wide.
        int barRight = Math.max(barX + 12, valueX - 7);
        graphics.m_280056_(font, fit(font, label, 60), labelX, top + 2, MUTED, false);
        drawBar(graphics, barX, top + 4, barRight - barX, 4, fraction, accent);
        graphics.m_280056_(font, value, valueX, top + 2, accent, false);
    }

    private static void drawAbilityButton(GuiGraphics graphics, Font font, int left, int top,
                                          int width, int height, String key, String labelKey,
                                          int cooldownTicks, int cooldownTotal, boolean enabled,
                                          boolean held, String stateKey, int accent) {
        // The stronger background and accent strip mark an enabled ability; a held one also gets
        // an accent border.
        int background = enabled ? PANEL_STRONG : PANEL;
        graphics.m_280509_(left, top, left + width, top + height, background);
        graphics.m_280509_(left, top, left + 3, top + height, enabled ? accent : 0x80666A70);
        if (held) {
            drawBorder(graphics, left, top, width, height, accent);
        }

        String label = labelKey == null || labelKey.isBlank()
                ? I18n.m_118938_("hud.lozariszero.ability.none") : I18n.m_118938_(labelKey);
        // Leaves 36 px for the key letter, which starts 8 px in, with the label starting at left +
        // 24.
        label = fit(font, label, width - 36);
        graphics.m_280056_(font, key, left + 8, top + 5, enabled ? accent : MUTED, true);
        graphics.m_280056_(font, label, left + 24, top + 5, enabled ? WHITE : MUTED, false);

        String state;
        // A cooldown shows as seconds with one decimal unless the state key is the active state,
        // so an active ability keeps its label while its cooldown runs; for example 50 ticks shows
        // "2.5".
        if (cooldownTicks > 0 && !"hud.lozariszero.ability.state.active".equals(stateKey)) {
            state = String.format(Locale.ROOT, "%.1f", cooldownTicks / 20.0);
        } else if (held) {
            state = I18n.m_118938_("hud.lozariszero.ability.state.hold");
        } else if (stateKey != null && !stateKey.isBlank()) {
            state = I18n.m_118938_(stateKey);
        } else {
            // Fallback when there is no cooldown text, no hold and no state key: enabled reads as
            // ready, disabled as passive.
            state = enabled ? I18n.m_118938_("hud.lozariszero.ability.state.ready") : I18n.m_118938_("hud.lozariszero.ability.state.passive");
        }
        graphics.m_280056_(font, fit(font, state, width - 32), left + 24, top + 16,
                enabled ? accent : MUTED, false);

        // A 2 px bar along the bottom edge fills as the cooldown runs down; 40 of 100 ticks left
        // gives a 0.6 fill.
        if (cooldownTotal > 0 && cooldownTicks > 0) {
            float readyFraction = 1.0F - Mth.m_14036_(cooldownTicks / (float) cooldownTotal, 0.0F, 1.0F);
            drawBar(graphics, left + 3, top + height - 2, width - 3, 2, readyFraction, accent);
        }
    }

    /**
     * Height of the telemetry strip per class; 0 for null or unknown classes turns telemetry off
     * and lets the generic resource bar show.
     */
    private static int telemetryHeight(String classId) {
        return switch (classId == null ? "" : classId) {
            case "scout", "assault", "mechanic", "gunner", "sniper" -> 13;
            case "demolitionist", "cleaner" -> 25;
            case "medic", "saboteur" -> 28;
            default -> 0;
        };
    }

    /**
     * Returns 0 when there is no positive maximum and clamps into 0..1, so 150 of 100 gives 1.
     */
    private static float safeFraction(int current, int maximum) {
        return maximum <= 0 ? 0.0F : Mth.m_14036_(current / (float) maximum, 0.0F, 1.0F);
    }

    /**
     * Negative ticks read as 0.0; 30 ticks becomes "1.5" followed by the localized seconds suffix.
     */
    private static String secondsText(int ticks) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0, ticks) / 20.0)
                + I18n.m_118938_("hud.lozariszero.ability.seconds_short");
    }

    /**
     * Null or unknown classes use white as the accent.
     */
    private static int classAccent(String classId) {
        return switch (classId == null ? "" : classId) {
            case "scout" -> 0xFF69D8FF;
            case "assault" -> 0xFF6EA8FF;
            case "demolitionist" -> 0xFFFFA94D;
            case "cleaner" -> 0xFFFF6B6B;
            case "gunner" -> 0xFFFFC857;
            case "mechanic" -> 0xFF78E08F;
            case "medic" -> 0xFF66E0D3;
            case "sniper" -> 0xFF9AA7FF;
            case "saboteur" -> 0xFFC58CFF;
            default -> WHITE;
        };
    }

    /**
     * Shows only non-empty hotbar slots, packed side by side and centred, while each entry keeps
     * its real slot index for the number label and the selection test.
     */
    private static void drawWeaponStrip(GuiGraphics graphics, Font font, LocalPlayer player, int screenWidth, int screenHeight) {
        List<SlotEntry> entries = new ArrayList<>();
        for (int slot = 0; slot < MatchHotbarSelectionRules.HOTBAR_SIZE; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) entries.add(new SlotEntry(slot, stack));
        }
        if (entries.isEmpty()) return;

        // Clamped to 0..8 so a selection index outside that range cannot pick a slot past those
        // indices.
        int selected = Mth.m_14045_(player.m_150109_().f_35977_, 0, 8);
        int slotSize = 21;
        int gap = 2;
        // Three entries give 3 * 21 + 2 * 2 = 67 px; the max guards the gap count against an empty
        // list, which the early return already excludes.
        int totalWidth = entries.size() * slotSize + Math.max(0, entries.size() - 1) * gap;
        int left = screenWidth / 2 - totalWidth / 2;
        int top = screenHeight - 29;

        for (int index = 0; index < entries.size(); index++) {
            SlotEntry entry = entries.get(index);
            int x = left + index * (slotSize + gap);
            // The selected slot can be empty, in which case no entry is highlighted.
            boolean active = entry.slot() == selected;
            graphics.m_280509_(x, top, x + slotSize, top + slotSize, active ? PANEL_STRONG : PANEL);
            int border = active ? 0xFFE8E8E8 : 0x80585F69;
            drawBorder(graphics, x, top, slotSize, slotSize, border);
            graphics.m_280480_(entry.stack(), x + 3, top + 3);
            graphics.m_280370_(font, entry.stack(), x + 3, top + 3);
            String key = Integer.toString(entry.slot() + 1);
            // Numbers are one-based, so slot index 0 shows "1".
            graphics.m_280056_(font, key, x + 2, top + 1, active ? WHITE : MUTED, true);
        }

        // The name label sits 14 px above the strip, fitted to 190 px, and is skipped when the
        // selected slot is empty.
        ItemStack selectedStack = player.m_150109_().m_8020_(selected);
        if (!selectedStack.m_41619_()) {
            String name = fit(font, selectedStack.m_41786_().getString(), 190);
            int labelWidth = font.m_92895_(name) + 12;
            int labelLeft = screenWidth / 2 - labelWidth / 2;
            int labelTop = top - 14;
            graphics.m_280509_(labelLeft, labelTop, labelLeft + labelWidth, labelTop + 12, PANEL);
            graphics.m_280056_(font, name, labelLeft + 6, labelTop + 2, WHITE, false);
        }
    }

    /**
     * Uses raw, unclamped values; a non-positive maximum yields ratio 0 and the low colour, and
     * 30% or less counts as low.
     */
    private static int healthColor(LocalPlayer player) {
        float ratio = player.m_21233_() <= 0.0F ? 0.0F : player.m_21223_() / player.m_21233_();
        return ratio <= 0.30F ? HEALTH_LOW : HEALTH;
    }

    /**
     * Draws the track first, then the fill over it; width is raised to at least 1 and the fill
     * rounds, so 0.333 of a 100 px bar fills 33 px.
     */
    private static void drawBar(GuiGraphics graphics, int x, int y, int width, int height, float fraction, int color) {
        int safeWidth = Math.max(1, width);
        graphics.m_280509_(x, y, x + safeWidth, y + height, 0xAAA72C34);
        int fill = Math.round(safeWidth * Mth.m_14036_(fraction, 0.0F, 1.0F));
        if (fill > 0) graphics.m_280509_(x, y, x + fill, y + height, color);
    }

    /**
     * Four 1 px edges drawn inside the given rectangle, so the border does not grow the box.
     */
    private static void drawBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Null becomes an empty string; text that fits is returned unchanged, otherwise it is cut to
     * the width left after the ellipsis and the ellipsis is appended.
     */
    private static String fit(Font font, String value, int maxWidth) {
        if (value == null) return "";
        if (font.m_92895_(value) <= maxWidth) return value;
        String ellipsis = "…";
        int budget = Math.max(0, maxWidth - font.m_92895_(ellipsis));
        return font.m_92834_(value, budget) + ellipsis;
    }

    /**
     * Pairs a hotbar slot index with its stack so packed entries still know which slot they came
     * from.
     */
    private record SlotEntry(int slot, ItemStack stack) {
    }

    /**
     * Static-only class; the private constructor stops instances from being created.
     */
    private CombatHudShell() {
    }
}
