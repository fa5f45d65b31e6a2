/*
 * Full-screen class picker that lays out class cards from a ClassMenuSnapshot, tracks the class
 * highlighted on the client, and sends selection or ready requests through FenvanexZeroNetwork.
 * The snapshot arrives through the constructor and later through update(), which also resets the
 * highlight and recomputes both action buttons. Clicks on cards change only the local highlight
 * until the select button submits it. Each render pass rebuilds cardBounds and hoveredItem, and
 * the mouse handler uses the bounds from the most recent pass. Feedback text takes priority in the
 * footer over every lock reason or hint.
 */
package com.fenvanex.zero.client.classmenu;

import com.fenvanex.zero.client.ClientKeyMappings;
import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.playerclass.ClassCardSnapshot;
import com.fenvanex.zero.playerclass.ClassMenuSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class ClassSelectionScreen extends Screen {
    private static final int WHITE = 0xFFF4F4F4;
    private static final int MUTED = 0xFFB4BAC4;
    private static final int GREEN = 0xFF70D69B;
    private static final int RED = 0xFFFF6B70;
    private static final int GOLD = 0xFFFFCB62;
    private static final int PANEL = 0xF0141820;
    private static final int PANEL_HOVER = 0xF01B212C;
    private static final int BORDER = 0xFF343D4B;

    private ClassMenuSnapshot snapshot;
    /**
     * The class highlighted on the client; it starts as the pending class if one is queued,
     * otherwise the applied class, and after a card click it may differ from both.
     */
    private String selectedClassId;
    /**
     * Already-localized status text; an empty string means the footer falls back to lock reasons
     * or hints.
     */
    private String feedback;
    private boolean feedbackSuccess;
    private Button selectButton;
    private Button readyButton;
    /**
     * Rebuilt on every render so that mouse clicks are tested against the layout last drawn;
     * before the first render it is empty and clicks fall through to the superclass.
     */
    private final List<CardBounds> cardBounds = new ArrayList<>();
    /**
     * Item under the cursor found during the current render pass; it is cleared at the start of
     * each pass and drawn as a tooltip after everything else.
     */
    private HoveredItem hoveredItem;

    public ClassSelectionScreen(ClassMenuSnapshot snapshot, String feedback, boolean feedbackSuccess) {
        super(Component.m_237115_("screen.lozariszero.class.title"));
        this.snapshot = snapshot;
        // A non-blank pending class takes precedence over the applied one; pendingClassId must be
        // non-null because isBlank is called on it directly.
        this.selectedClassId = snapshot.pendingClassId().isBlank()
                ? snapshot.selectedClassId()
                : snapshot.pendingClassId();
        // A null feedback key becomes an empty string, which the footer treats as no message.
        this.feedback = feedback == null ? "" : ClientLocalizedText.text(feedback);
        this.feedbackSuccess = feedbackSuccess;
    }

    @Override
    protected void m_7856_() {
        // Buttons sit 31 pixels above the bottom edge but never above y=20. Together they span
        // center-166 to center+166: select is 126 wide, ready is 126 wide and close is 68 wide,
        // with 6-pixel gaps between them.
        int buttonY = Math.max(20, this.f_96544_ - 31);
        selectButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.class.select"),
                button -> submitSelection()
        ).m_252987_(this.f_96543_ / 2 - 166, buttonY, 126, 20).m_253136_());
        readyButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.class.ready"),
                button -> submitReady()
        ).m_252987_(this.f_96543_ / 2 - 34, buttonY, 126, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.class.close"),
                button -> this.m_7379_()
        ).m_252987_(this.f_96543_ / 2 + 98, buttonY, 68, 20).m_253136_());
        // The widgets exist only from this point on, so both refresh calls, which return early
        // while their button field is null, can now set enablement and labels.
        refreshSelectButton();
        refreshReadyButton();
    }

    /**
     * Replaces the snapshot and discards any local highlight in favour of the pending or applied
     * class, then recomputes both buttons; ClientClassMenuState calls this when a packet arrives
     * while this screen is open.
     */
    public void update(ClassMenuSnapshot newSnapshot, String newFeedback, boolean success) {
        this.snapshot = newSnapshot;
        this.selectedClassId = newSnapshot.pendingClassId().isBlank()
                ? newSnapshot.selectedClassId()
                : newSnapshot.pendingClassId();
        this.feedback = newFeedback == null ? "" : ClientLocalizedText.text(newFeedback);
        this.feedbackSuccess = success;
        refreshSelectButton();
        refreshReadyButton();
    }

    private void submitReady() {
        // When toggling is locked, the click only shows the lock reason as a failure message and
        // nothing is sent.
        if (!snapshot.canToggleReady()) {
            feedback = ClientLocalizedText.text(snapshot.readyLockReason());
            feedbackSuccess = false;
            return;
        }
        feedback = I18n.m_118938_("screen.lozariszero.class.ready_sending");
        feedbackSuccess = true;
        // Clearing f_93623_ holds the button in that state until update() runs refreshReadyButton
        // against a new snapshot.
        if (readyButton != null) {
            readyButton.f_93623_ = false;
        }
        // Requests the opposite of the current ready state, so the same button both readies and
        // unreadies.
        FenvanexZeroNetwork.setReady(!snapshot.ready());
    }

    private void submitSelection() {
        // Looks up the highlighted class among the snapshot's cards; the result is null if the id
        // is not listed.
        ClassCardSnapshot card = snapshot.classes().stream()
                .filter(value -> value.id().equals(selectedClassId))
                .findFirst()
                .orElse(null);
        // The class the server already has, preferring the pending one; resubmitting it is
        // ignored.
        String already = snapshot.pendingClassId().isBlank()
                ? snapshot.selectedClassId()
                : snapshot.pendingClassId();
        // Any failed check returns without feedback; these are the same conditions
        // refreshSelectButton uses to set the button's f_93623_ flag.
        if (!snapshot.canSelect() || card == null || !card.selectable()
                || selectedClassId == null || selectedClassId.isBlank()
                || selectedClassId.equals(already)) {
            return;
        }
        feedback = I18n.m_118938_("screen.lozariszero.class.sending");
        feedbackSuccess = true;
        // Stays in this state until the next update() recomputes it from a new snapshot.
        if (selectButton != null) {
            selectButton.f_93623_ = false;
        }
        FenvanexZeroNetwork.selectClass(selectedClassId);
    }

    private void refreshReadyButton() {
        if (readyButton == null) {
            return;
        }
        // Enablement follows only canToggleReady; the label names the action a click would take,
        // so a player who is already ready sees unready.
        readyButton.f_93623_ = snapshot.canToggleReady();
        readyButton.m_93666_(Component.m_237115_(snapshot.ready()
                ? "screen.lozariszero.class.unready"
                : "screen.lozariszero.class.ready"));
    }

    private void refreshSelectButton() {
        if (selectButton == null) {
            return;
        }
        boolean selected = selectedClassId != null && !selectedClassId.isBlank();
        String already = snapshot.pendingClassId().isBlank()
                ? snapshot.selectedClassId()
                : snapshot.pendingClassId();
        // True when the highlight equals the pending class, or equals the applied class if nothing
        // is pending.
        boolean alreadyChosen = selected && selectedClassId.equals(already);
        ClassCardSnapshot card = snapshot.classes().stream()
                .filter(value -> value.id().equals(selectedClassId))
                .findFirst()
                .orElse(null);
        // Set only when selection is open, something is highlighted, it differs from what the
        // server already has, and its card exists and is selectable.
        selectButton.f_93623_ = snapshot.canSelect()
                && selected
                && !alreadyChosen
                && card != null
                && card.selectable();
        // For the class already chosen, the label is selected if it is applied and queued if it is
        // pending; otherwise it is queue when selectionMode is next_respawn and select for any
        // other mode.
        String key = alreadyChosen
                ? (snapshot.pendingClassId().isBlank()
                ? "screen.lozariszero.class.selected"
                : "screen.lozariszero.class.queued")
                : (snapshot.selectionMode().equals("next_respawn")
                ? "screen.lozariszero.class.queue"
                : "screen.lozariszero.class.select");
        selectButton.m_93666_(Component.m_237115_(key));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with a translucent fill before anything else is drawn.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xE80A0D12);
        drawHeader(graphics);
        // Bounds and hover state are reset before drawCard fills them again for this frame.
        cardBounds.clear();
        hoveredItem = null;

        // Only the first three classes are laid out; any further entries are neither drawn nor
        // clickable.
        List<ClassCardSnapshot> cards = snapshot.classes().stream().limit(3).toList();
        if (cards.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.lozariszero.class.empty"),
                    this.f_96543_ / 2, this.f_96544_ / 2, RED);
        } else {
            int count = cards.size();
            // Windows under 600 pixels wide get tighter gaps and margins. For width 800 and three
            // cards: available = 800 - 48 - 24 = 728, and 728 / 3 = 242 is clamped to 224, so
            // total = 672 + 24 = 696 and startX = 400 - 348 = 52. For width 500: available = 472,
            // cardWidth = 157, total = 483 and startX = 9.
            int gap = this.f_96543_ < 600 ? 6 : 12;
            int margin = this.f_96543_ < 600 ? 8 : 24;
            int available = this.f_96543_ - margin * 2 - gap * (count - 1);
            int cardWidth = Mth.m_14045_(available / count, 96, 224);
            int total = cardWidth * count + gap * (count - 1);
            int startX = this.f_96543_ / 2 - total / 2;
            int top = 48;
            // Cards stretch to 42 pixels above the bottom edge, but their height never drops below
            // 112 pixels.
            int bottom = Math.max(top + 112, this.f_96544_ - 42);
            for (int index = 0; index < count; index++) {
                int left = startX + index * (cardWidth + gap);
                CardBounds bounds = new CardBounds(left, top, cardWidth, bottom - top, cards.get(index));
                cardBounds.add(bounds);
                drawCard(graphics, bounds, mouseX, mouseY);
            }
        }

        drawFooterStatus(graphics);
        // The superclass draws the buttons after the cards and footer; the tooltip comes last so
        // it sits above all of them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (hoveredItem != null && !hoveredItem.stack().m_41619_()) {
            graphics.m_280153_(this.f_96547_, hoveredItem.stack(), mouseX, mouseY);
        }
    }

    private void drawHeader(GuiGraphics graphics) {
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, WHITE);
        // Team and phase ids from the snapshot are appended to fixed key prefixes and then
        // translated.
        String team = I18n.m_118938_("hud.lozariszero.team." + snapshot.team());
        String phase = I18n.m_118938_("hud.lozariszero.phase." + snapshot.phase());
        String readiness = snapshot.ready()
                ? I18n.m_118938_("screen.lozariszero.class.ready_state")
                : I18n.m_118938_("screen.lozariszero.class.not_ready_state");
        String subtitle = team + "  •  " + phase + "  •  " + readiness + "  •  "
                + I18n.m_118938_("screen.lozariszero.class.key_hint");
        graphics.m_280137_(this.f_96547_, subtitle, this.f_96543_ / 2, 27, MUTED);
    }

    private void drawCard(GuiGraphics graphics, CardBounds bounds, int mouseX, int mouseY) {
        ClassCardSnapshot card = bounds.card();
        boolean hovered = bounds.contains(mouseX, mouseY);
        boolean selected = card.id().equals(selectedClassId);
        // There are three separate states: selected is the local highlight, serverSelected is the
        // applied class and pending is the queued one; the last two drive the badge near the
        // bottom.
        boolean serverSelected = card.id().equals(snapshot.selectedClassId());
        boolean pending = card.id().equals(snapshot.pendingClassId());
        int accent = accentColor(card.accent());
        int background = hovered && card.selectable() ? PANEL_HOVER : PANEL;
        // A 2-pixel frame is made by filling a larger rectangle and then drawing the panel over
        // it; the frame takes the accent color only for the highlighted card. A 4-pixel accent
        // strip follows along the top.
        graphics.m_280509_(bounds.x() - 2, bounds.y() - 2,
                bounds.x() + bounds.width() + 2, bounds.y() + bounds.height() + 2,
                selected ? accent : BORDER);
        graphics.m_280509_(bounds.x(), bounds.y(),
                bounds.x() + bounds.width(), bounds.y() + bounds.height(), background);
        graphics.m_280509_(bounds.x(), bounds.y(),
                bounds.x() + bounds.width(), bounds.y() + 4, accent);

        graphics.m_280137_(this.f_96547_, ClientLocalizedText.name(card.displayName()), bounds.centerX(),
                bounds.y() + 10, WHITE);
        String role = fit(ClientLocalizedText.name(card.role()), Math.max(50, bounds.width() - 12));
        graphics.m_280137_(this.f_96547_, role, bounds.centerX(), bounds.y() + 23, MUTED);

        // Optional header rows: the team-variant tag goes at y+33, and the capacity line goes at
        // y+33 or y+43 depending on whether the tag is present; capacity turns red when the card
        // is not selectable.
        if (card.teamVariant()) {
            String variant = I18n.m_118938_("screen.lozariszero.class.team_variant");
            graphics.m_280056_(this.f_96547_, fit(variant, Math.max(44, bounds.width() - 16)),
                    bounds.x() + 7, bounds.y() + 33, accent, false);
        }
        if (card.limited()) {
            String capacity = I18n.m_118938_("screen.lozariszero.class.capacity",
                    card.occupied(), card.limit());
            graphics.m_280056_(this.f_96547_, fit(capacity, Math.max(44, bounds.width() - 16)),
                    bounds.x() + 7, bounds.y() + (card.teamVariant() ? 43 : 33),
                    card.selectable() ? MUTED : RED, false);
        }

        // Each optional header row pushes the loadout down 10 pixels; with both rows present,
        // weaponY is y + 59 instead of y + 39.
        int headerExtra = (card.teamVariant() ? 10 : 0) + (card.limited() ? 10 : 0);
        int weaponY = bounds.y() + 39 + headerExtra;
        int iconLeft = bounds.x() + 9;
        // The primary and secondary loadout lines are 21 pixels apart; the primary uses the accent
        // color and the secondary the muted one.
        drawLoadoutLine(graphics, card.primaryIcon(), card.primaryWeaponId(), card.primaryMagazineAmmo(),
                card.primaryReserveAmmo(), card.primarySlot(), iconLeft, weaponY,
                bounds.width() - 18, accent, mouseX, mouseY);
        drawLoadoutLine(graphics, card.secondaryIcon(), card.secondaryWeaponId(), card.secondaryMagazineAmmo(),
                card.secondaryReserveAmmo(), card.secondarySlot(), iconLeft, weaponY + 21,
                bounds.width() - 18, MUTED, mouseX, mouseY);

        int armorY = weaponY + 44;
        graphics.m_280056_(this.f_96547_, I18n.m_118938_("screen.lozariszero.class.armor"),
                bounds.x() + 9, armorY, MUTED, false);
        // Armor icons are right-aligned in 18-pixel slots that end 9 pixels from the card edge;
        // for example, four pieces on a 224-wide card start at x + 143.
        int armorX = bounds.x() + bounds.width() - 9 - card.armorIcons().size() * 18;
        for (ItemStack armor : card.armorIcons()) {
            graphics.m_280480_(armor, armorX, armorY - 4);
            // Every icon under the cursor overwrites hoveredItem, so the last hit in draw order
            // wins.
            if (inside(mouseX, mouseY, armorX, armorY - 4, 16, 16)) {
                hoveredItem = new HoveredItem(armor);
            }
            armorX += 18;
        }

        int infoLine = armorY + 11;
        // The weight and speed rows appear only for a positive armor weight, and each advances
        // infoLine by 10; the speed row turns red at a penalty of 15 percent or more.
        if (card.armorWeight() > 0.0F) {
            String weight = String.format(Locale.ROOT, "%.3f", card.armorWeight());
            graphics.m_280056_(this.f_96547_,
                    fit(I18n.m_118938_("screen.lozariszero.class.weight", weight),
                    Math.max(40, bounds.width() - 18)), bounds.x() + 9, infoLine, MUTED, false);
            infoLine += 10;
            String speed = I18n.m_118938_("screen.lozariszero.class.speed_penalty",
                    card.movementPenaltyPercent(), card.effectiveSpeedPercent());
            graphics.m_280056_(this.f_96547_, fit(speed, Math.max(40, bounds.width() - 18)),
                    bounds.x() + 9, infoLine,
                    card.movementPenaltyPercent() >= 15 ? RED : MUTED, false);
            infoLine += 10;
        }
        // The parkour profile id is appended to a key prefix and translated.
        String parkour = I18n.m_118938_("screen.lozariszero.class.parkour." + card.parkourProfile());
        graphics.m_280056_(this.f_96547_, fit(parkour, Math.max(40, bounds.width() - 18)),
                bounds.x() + 9, infoLine, MUTED, false);
        infoLine += 11;

        if (!card.extraIcons().isEmpty()) {
            graphics.m_280056_(this.f_96547_,
                    I18n.m_118938_("screen.lozariszero.class.extra_items"),
                    bounds.x() + 9, infoLine, MUTED, false);
            // At most five extra items are shown, right-aligned like the armor row, and this row
            // advances infoLine by 17 instead of the 10 or 11 used for text rows.
            int extraX = bounds.x() + bounds.width() - 9
                    - Math.min(5, card.extraIcons().size()) * 18;
            for (ItemStack extra : card.extraIcons().stream().limit(5).toList()) {
                graphics.m_280480_(extra, extraX, infoLine - 4);
                if (inside(mouseX, mouseY, extraX, infoLine - 4, 16, 16)) {
                    hoveredItem = new HoveredItem(extra);
                }
                extraX += 18;
            }
            infoLine += 17;
        }

        int barsTop = infoLine + 1;
        // Bars start 71 pixels from the card's left edge, so with barWidth = width - 78 they end
        // within 7 pixels of the right edge, unless the 26-pixel minimum applies.
        int barWidth = Math.max(26, bounds.width() - 78);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.protection"),
                card.protection(), bounds.x() + 9, barsTop, barWidth, accent);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.mobility"),
                card.mobility(), bounds.x() + 9, barsTop + 12, barWidth, accent);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.firepower"),
                card.firepower(), bounds.x() + 9, barsTop + 24, barWidth, accent);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.range"),
                card.range(), bounds.x() + 9, barsTop + 36, barWidth, accent);

        int descriptionY = barsTop + 52;
        int maxDescriptionBottom = bounds.y() + bounds.height() - 24;
        if (descriptionY < maxDescriptionBottom) {
            int lines = Math.max(1, (maxDescriptionBottom - descriptionY) / 9);
            List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(
                    ClientLocalizedText.component(card.description()), Math.max(40, bounds.width() - 18));
            for (int line = 0; line < Math.min(lines, wrapped.size()); line++) {
                graphics.m_280649_(this.f_96547_, wrapped.get(line), bounds.x() + 9,
                        descriptionY + line * 9, MUTED, false);
            }
        }

        // Pending wins the badge label when a card is both applied and queued; the green backing
        // is as wide as the label text plus 4 pixels.
        if (serverSelected || pending) {
            String label = I18n.m_118938_(pending
                    ? "screen.lozariszero.class.pending" : "screen.lozariszero.class.current");
            graphics.m_280509_(bounds.x() + 6, bounds.y() + bounds.height() - 18,
                    bounds.x() + 10 + this.f_96547_.m_92895_(label),
                    bounds.y() + bounds.height() - 6, 0xCC1B5A3A);
            graphics.m_280056_(this.f_96547_, label, bounds.x() + 8,
                    bounds.y() + bounds.height() - 16, GREEN, false);
        }
        // Unselectable cards get a dark overlay drawn after everything else on the card, with the
        // unavailable reason centered on it.
        if (!card.selectable()) {
            graphics.m_280509_(bounds.x(), bounds.y(),
                    bounds.x() + bounds.width(), bounds.y() + bounds.height(), 0x88000000);
            graphics.m_280137_(this.f_96547_,
                    fit(ClientLocalizedText.text(card.unavailableReason()),
                            Math.max(60, bounds.width() - 14)),
                    bounds.centerX(), bounds.y() + bounds.height() / 2, RED);
        }
    }

    private void drawLoadoutLine(GuiGraphics graphics, ItemStack icon, String weaponId, int magazine,
                                 int reserve, int slot, int x, int y, int availableWidth, int color,
                                 int mouseX, int mouseY) {
        if (!icon.m_41619_()) {
            graphics.m_280480_(icon, x, y);
            if (inside(mouseX, mouseY, x, y, 16, 16)) {
                hoveredItem = new HoveredItem(icon);
            }
        }
        // The name comes from the item's display name when an icon exists; otherwise weaponLabel
        // formats it from the raw id.
        String name = !icon.m_41619_()
                ? icon.m_41786_().getString()
                : weaponLabel(weaponId);
        // Ammo is left out only when both counts are zero or below; the hotbar slot is printed
        // 1-based, so slot 0 shows as [1].
        String ammo = magazine <= 0 && reserve <= 0 ? "" : "  " + magazine + "/" + reserve;
        String hotbar = " [" + (slot + 1) + "]";
        // The text starts 21 pixels right of the icon and is trimmed to leave room for it.
        String line = fit(name + ammo + hotbar, Math.max(24, availableWidth - 22));
        graphics.m_280056_(this.f_96547_, line, x + 21, y + 4, color, false);
    }

    private void drawRating(GuiGraphics graphics, String label, int rating, int x, int y,
                            int barWidth, int accent) {
        String shortLabel = fit(label, 58);
        graphics.m_280056_(this.f_96547_, shortLabel, x, y, MUTED, false);
        int start = x + 62;
        int gap = 2;
        // Five cells share barWidth with 2-pixel gaps, and each cell is at least 3 pixels wide;
        // barWidth 146 gives (146 - 8) / 5 = 27. Cells whose index is below rating take the
        // accent, so a rating above 5 fills all cells and a rating of 0 or less fills none.
        int cell = Math.max(3, (barWidth - gap * 4) / 5);
        for (int index = 0; index < 5; index++) {
            int color = index < rating ? accent : 0xFF303743;
            graphics.m_280509_(start + index * (cell + gap), y + 2,
                    start + index * (cell + gap) + cell, y + 7, color);
        }
    }

    private void drawFooterStatus(GuiGraphics graphics) {
        String readyLine = I18n.m_118938_("screen.lozariszero.class.ready_count",
                snapshot.readyCount(), snapshot.requiredReady(), snapshot.connectedParticipants());
        graphics.m_280137_(this.f_96547_, readyLine, this.f_96543_ / 2, this.f_96544_ - 55,
                snapshot.ready() ? GREEN : MUTED);
        String message;
        int color;
        // Priority order: explicit feedback, then the ready lock reason (only while the phase is
        // waiting), then the selection lock reason, then the next_respawn hint, then the default
        // hint.
        if (!feedback.isBlank()) {
            message = feedback;
            color = feedbackSuccess ? GREEN : RED;
        } else if (!snapshot.readyLockReason().isBlank()
                && !snapshot.canToggleReady()
                && snapshot.phase().equals("waiting")) {
            message = ClientLocalizedText.text(snapshot.readyLockReason());
            color = GOLD;
        } else if (!snapshot.canSelect()) {
            message = ClientLocalizedText.text(snapshot.lockReason());
            color = GOLD;
        } else if (snapshot.selectionMode().equals("next_respawn")) {
            message = I18n.m_118938_("screen.lozariszero.class.footer_respawn");
            color = GOLD;
        } else {
            message = I18n.m_118938_("screen.lozariszero.class.footer");
            color = MUTED;
        }
        graphics.m_280137_(this.f_96547_, fit(message, Math.max(80, this.f_96543_ - 24)),
                this.f_96543_ / 2, this.f_96544_ - 43, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here. A click on a selectable card changes the local highlight
        // and clears feedback but sends nothing; clicks on unselectable cards or elsewhere go to
        // the superclass so the buttons can respond.
        if (button == 0) {
            for (CardBounds bounds : cardBounds) {
                if (bounds.contains(mouseX, mouseY) && bounds.card().selectable()) {
                    selectedClassId = bounds.card().id();
                    feedback = "";
                    refreshSelectButton();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The key matching OPEN_CLASS_MENU closes the screen through the same call the close
        // button uses, and the key press is consumed.
        if (ClientKeyMappings.OPEN_CLASS_MENU.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private String fit(String value, int maximumWidth) {
        // Null or blank input is replaced by a question mark.
        String safe = value == null || value.isBlank() ? "?" : value;
        if (this.f_96547_.m_92895_(safe) <= maximumWidth) {
            return safe;
        }
        String suffix = "…";
        int end = safe.length();
        // Characters are dropped from the end until the prefix plus the ellipsis fits, keeping at
        // least one character, so the result can still be wider than maximumWidth when one
        // character plus the ellipsis is too wide.
        while (end > 1 && this.f_96547_.m_92895_(safe.substring(0, end) + suffix) > maximumWidth) {
            end--;
        }
        return safe.substring(0, Math.max(1, end)) + suffix;
    }

    private static String weaponLabel(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return "—";
        }
        // Strips any namespace before the first colon unless the colon is the last character.
        // Parts are split on dashes or underscores; parts of up to four characters are upper-cased
        // whole, and longer parts only get a capital first letter. For example, x:assault_rifle
        // becomes Assault Rifle and x:ak-47 becomes AK 47.
        int colon = rawId.indexOf(':');
        String value = colon >= 0 && colon + 1 < rawId.length()
                ? rawId.substring(colon + 1)
                : rawId;
        String[] parts = value.replace('-', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(part.length() <= 4
                    ? part.toUpperCase(Locale.ROOT)
                    : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        // If every part was blank, as for an id made only of separators, the stripped value is
        // returned unchanged.
        return result.isEmpty() ? value : result.toString();
    }

    private static int accentColor(String accent) {
        // A null or unrecognized accent name falls back to the default color.
        return switch (accent == null ? "" : accent) {
            case "light" -> 0xFF53D6C7;
            case "medium" -> 0xFFFFC857;
            case "heavy" -> 0xFFFF6B70;
            case "red" -> 0xFFFF5C5C;
            case "blue" -> 0xFF6EA8FF;
            default -> 0xFF8A98AA;
        };
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test: the left and top edges count as inside and the right and bottom do not,
        // so two adjacent regions never both match one point.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Screen rectangle of one drawn card together with the class it shows; centerX uses integer
     * division, so odd widths round toward the left.
     */
    private record CardBounds(int x, int y, int width, int height, ClassCardSnapshot card) {
        int centerX() {
            return x + width / 2;
        }

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private record HoveredItem(ItemStack stack) {
    }
}
