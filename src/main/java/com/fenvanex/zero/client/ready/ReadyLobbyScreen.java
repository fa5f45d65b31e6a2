/*
 * Shows the pre-match ready lobby: team, ready state, a bar of ready players and a message line,
 * with a button asking the server to flip this player's ready flag. Snapshot and feedback arrive
 * through the constructor and later through update, which also resyncs the ready button. Each tick
 * the screen reads ClientHudState and closes itself once a visible HUD shows another match or a
 * phase other than waiting or countdown. Feedback is localized on arrival and outranks the
 * snapshot's lock reason in the message line.
 */
package com.fenvanex.zero.client.ready;

import com.fenvanex.zero.client.ClientKeyMappings;
import com.fenvanex.zero.client.hud.ClientHudState;
import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.hud.HudSnapshot;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassMenuSnapshot;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ReadyLobbyScreen extends Screen {
    private static final int WHITE = -723724;
    private static final int MUTED = -5392959;
    private static final int GREEN = -9382245;
    private static final int RED = -38032;
    private static final int GOLD = -13470;
    private static final int BLUE = -9524993;
    private static final int PANEL = -267118560;
    private static final int BORDER = -13353653;

    private ClassMenuSnapshot snapshot;
    private String feedback;
    private boolean feedbackSuccess;
    private Button readyButton;

    public ReadyLobbyScreen(ClassMenuSnapshot snapshot, String feedback, boolean feedbackSuccess) {
        super(Component.m_237115_("screen.lozariszero.ready.title"));
        this.snapshot = snapshot;
        // Null feedback becomes empty text, which the render method treats as no feedback.
        this.feedback = feedback == null ? "" : ClientLocalizedText.text(feedback);
        this.feedbackSuccess = feedbackSuccess;
    }

    @Override
    protected void m_7856_() {
        // panelBottom matches the drawn panel: top is height / 2 - 99 and the panel is 198 tall,
        // so its bottom is height / 2 + 99.
        int panelBottom = this.f_96544_ / 2 + 99;
        // The ready button starts with an empty label; refreshReadyButton below sets its text and
        // state from the snapshot. With 156 and 74 wide buttons at -118 and +44 from centre, the
        // pair spans 236 pixels with a 6 pixel gap.
        this.readyButton = m_142416_(Button.m_253074_(Component.m_237119_(), button -> submitReady())
                .m_252987_(this.f_96543_ / 2 - 118, panelBottom - 31, 156, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.lozariszero.class.close"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 + 44, panelBottom - 31, 74, 20).m_253136_());
        refreshReadyButton();
    }

    public void update(ClassMenuSnapshot newSnapshot, String newFeedback, boolean success) {
        this.snapshot = newSnapshot;
        this.feedback = newFeedback == null ? "" : ClientLocalizedText.text(newFeedback);
        this.feedbackSuccess = success;
        // Rebuilds the button from the new snapshot, undoing the disabled state set while a
        // request was pending.
        refreshReadyButton();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        HudSnapshot hud = ClientHudState.snapshot();
        // While the HUD is hidden the screen never closes itself.
        if (!hud.visible()) return;
        boolean differentMatch = !snapshot.matchId().equals(hud.matchId());
        // Any phase other than waiting or countdown ends the lobby, including an empty or unknown
        // phase.
        boolean lobbyEnded = !"waiting".equals(hud.phase()) && !"countdown".equals(hud.phase());
        if (differentMatch || lobbyEnded) m_7379_();
    }

    private void submitReady() {
        // A locked toggle shows the lock reason as failure feedback and sends nothing.
        if (!snapshot.canToggleReady()) {
            feedback = ClientLocalizedText.text(snapshot.readyLockReason());
            feedbackSuccess = false;
            return;
        }
        feedback = I18n.m_118938_("screen.lozariszero.class.ready_sending");
        feedbackSuccess = true;
        // Keeps the button off until the next update rebuilds it from the server's snapshot, so
        // repeated clicks do not send duplicate requests.
        if (readyButton != null) readyButton.f_93623_ = false;
        // Requests the opposite of the snapshot's ready flag, not a locally tracked one.
        FenvanexZeroNetwork.setReady(!snapshot.ready());
    }

    private void refreshReadyButton() {
        if (readyButton == null) return;
        readyButton.f_93623_ = snapshot.canToggleReady();
        readyButton.m_93666_(Component.m_237115_(snapshot.ready()
                ? "screen.lozariszero.class.unready" : "screen.lozariszero.class.ready"));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, -401994478);
        // The panel is the screen width minus 32, clamped to 260 to 376: width 300 gives 268,
        // width 854 gives 376, width 200 still gives 260.
        int panelWidth = Math.min(376, Math.max(260, this.f_96543_ - 32));
        int panelHeight = 198;
        int left = this.f_96543_ / 2 - panelWidth / 2;
        int top = this.f_96544_ / 2 - panelHeight / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        // Only red and blue get their own accent; any other team, or null, uses MUTED.
        int accent = teamColor(snapshot.team());
        g.m_280509_(left - 2, top - 2, right + 2, bottom + 2, BORDER);
        g.m_280509_(left, top, right, bottom, PANEL);
        g.m_280509_(left, top, right, top + 4, accent);

        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 15, WHITE);
        HudSnapshot hud = ClientHudState.snapshot();
        String mapMode = hud.visible()
                ? ClientLocalizedText.name(hud.mapName()) + "  •  " + ClientLocalizedText.name(hud.modeName())
                : I18n.m_118938_("screen.lozariszero.ready.prematch");
        g.m_280137_(this.f_96547_, fit(mapMode, panelWidth - 24), this.f_96543_ / 2, top + 31, MUTED);

        String team = I18n.m_118938_("hud.lozariszero.team." + snapshot.team());
        g.m_280137_(this.f_96547_, I18n.m_118938_("screen.lozariszero.ready.team", team),
                this.f_96543_ / 2, top + 51, accent);
        String state = I18n.m_118938_(snapshot.ready()
                ? "screen.lozariszero.ready.state.ready" : "screen.lozariszero.ready.state.not_ready");
        g.m_280137_(this.f_96547_, state, this.f_96543_ / 2, top + 72, snapshot.ready() ? GREEN : GOLD);

        int barLeft = left + 32;
        int barRight = right - 32;
        int barTop = top + 91;
        g.m_280509_(barLeft, barTop, barRight, barTop + 7, -14078151);
        // With requiredReady 0 the divisor is 1, so any ready player fills the bar. With 376 wide
        // panels the bar spans 312 pixels, and 3 of 4 ready fills round(312 * 0.75) = 234.
        int denominator = Math.max(1, snapshot.requiredReady());
        float progress = Mth.m_14036_((float) snapshot.readyCount() / denominator, 0.0F, 1.0F);
        int fill = Math.round((barRight - barLeft) * progress);
        // A zero fill skips the green rectangle, leaving only the dark track.
        if (fill > 0) g.m_280509_(barLeft, barTop, barLeft + fill, barTop + 7, GREEN);

        g.m_280137_(this.f_96547_, I18n.m_118938_("screen.lozariszero.class.ready_count",
                snapshot.readyCount(), snapshot.requiredReady(), snapshot.connectedParticipants()),
                this.f_96543_ / 2, top + 104, MUTED);

        String phaseLine = snapshot.autoStartEnabled()
                ? I18n.m_118938_("screen.lozariszero.ready.autostart")
                : I18n.m_118938_("screen.lozariszero.ready.manual_start");
        g.m_280137_(this.f_96547_, phaseLine, this.f_96543_ / 2, top + 121, MUTED);

        // Priority is feedback, then the snapshot's lock reason, then the generic hint; the colour
        // follows the same order, with feedback green on success and red otherwise.
        String message = !feedback.isBlank() ? ClientLocalizedText.text(feedback)
                : (!snapshot.readyLockReason().isBlank() ? ClientLocalizedText.text(snapshot.readyLockReason())
                : I18n.m_118938_("screen.lozariszero.ready.hint"));
        int messageColor = !feedback.isBlank()
                ? (feedbackSuccess ? GREEN : RED)
                : (!snapshot.readyLockReason().isBlank() ? GOLD : MUTED);
        g.m_280137_(this.f_96547_, fit(message, panelWidth - 28), this.f_96543_ / 2, top + 140, messageColor);

        g.m_280137_(this.f_96547_, I18n.m_118938_("screen.lozariszero.ready.key_hint"),
                this.f_96543_ / 2, top + 154, MUTED);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The class menu key closes this screen and is consumed, so it does not reach the default
        // key handling.
        if (ClientKeyMappings.OPEN_CLASS_MENU.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private int teamColor(String team) {
        // A null team is matched as the empty string and falls to MUTED.
        return switch (team == null ? "" : team) {
            case "red" -> RED;
            case "blue" -> BLUE;
            default -> MUTED;
        };
    }

    private String fit(String value, int maximumWidth) {
        // Null or blank text is shown as a dash, so every drawn line has content.
        String safe = value == null || value.isBlank() ? "—" : value;
        if (this.f_96547_.m_92895_(safe) <= maximumWidth) return safe;
        int end = safe.length();
        while (end > 1 && this.f_96547_.m_92895_(safe.substring(0, end) + "…") > maximumWidth) end--;
        // At least one character is kept, so a very narrow limit can still return text wider than
        // it.
        return safe.substring(0, Math.max(1, end)) + "…";
    }
}
