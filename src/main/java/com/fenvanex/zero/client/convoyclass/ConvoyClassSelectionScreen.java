/*
 * Shows the class roster from a ClassMenuSnapshot as pages of up to three cards, lets the player
 * pick a card locally, then sends that pick or a ready toggle through FenvanexZeroNetwork. The
 * screen keeps the latest snapshot beside a local selection and a feedback line; update swaps in a
 * new snapshot and re-derives the page and button states. Each frame rebuilds cardBounds and
 * hoveredItem while drawing, and the click handler tests against the bounds from the last frame
 * drawn. Buttons switched off by a submit stay off until refreshButtons runs again.
 */
package com.fenvanex.zero.client.convoyclass;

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

/**
 * Convoy class selector. The roster is shown as pages of up to three cards side by side.
 */
public final class ConvoyClassSelectionScreen extends Screen
{
    private static final int WHITE = 0xFFF5F6F8;
    private static final int MUTED = 0xFFADB5C2;
    private static final int GREEN = 0xFF72D99B;
    private static final int RED = 0xFFFF6D73;
    private static final int GOLD = 0xFFFFC85B;
    private static final int PANEL = 0xEE111820;
    private static final int PANEL_HOVER = 0xF01A2531;
    private static final int BORDER = 0xFF344454;

    private ClassMenuSnapshot snapshot;
    /**
     * Local pick. It starts as the server's pending class, or the active class when nothing is
     * pending, and changes on card clicks without any network call.
     */
    private String selectedClassId;
    /**
     * Holds text that is already localized. When it is blank, the footer falls back to the lock
     * reason or the mode hint.
     */
    private String feedback;
    private boolean feedbackSuccess;
    private Button selectButton;
    private Button readyButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private int page;
    /**
     * Filled during each render pass and read by the click handler. It is cleared before layout,
     * so cards from a previous page never receive clicks.
     */
    private final List<CardBounds> cardBounds = new ArrayList<>();
    /**
     * Reset at the start of each render and set by whichever icon lies under the cursor; if icons
     * overlap, the last one drawn wins.
     */
    private ItemStack hoveredItem = ItemStack.f_41583_;

    public ConvoyClassSelectionScreen(ClassMenuSnapshot snapshot, String feedback, boolean feedbackSuccess)
    {
        super(Component.m_237115_("screen.lozariszero.convoy_class.title"));
        this.snapshot = snapshot;
        this.selectedClassId = snapshot.pendingClassId().isBlank() ? snapshot.selectedClassId() : snapshot.pendingClassId();
        this.feedback = feedback == null ? "" : ClientLocalizedText.text(feedback);
        this.feedbackSuccess = feedbackSuccess;
        // Moves to the page holding that class; for example, the fifth class (index 4) gives page
        // 4 / 3 = 1.
        syncPageToSelection();
    }

    /**
     * Takes a fresh snapshot and replaces the local pick with the server's pending-or-active
     * class, so an unsent card click is lost. The new feedback also replaces the sending text set
     * by submitSelection.
     */
    public void update(ClassMenuSnapshot snapshot, String feedback, boolean feedbackSuccess)
    {
        this.snapshot = snapshot;
        this.selectedClassId = snapshot.pendingClassId().isBlank() ? snapshot.selectedClassId() : snapshot.pendingClassId();
        this.feedback = feedback == null ? "" : ClientLocalizedText.text(feedback);
        this.feedbackSuccess = feedbackSuccess;
        syncPageToSelection();
        refreshButtons();
    }

    @Override
    protected void m_7856_()
    {
        // The bottom row sits 30 above f_96544_ but never higher than y = 20. The buttons at
        // offsets -166, -34 and +98 from the centre, with widths 126, 126 and 68, leave 6-pixel
        // gaps between them.
        int y = Math.max(20, this.f_96544_ - 30);
        this.selectButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.lozariszero.convoy_class.select"), button -> submitSelection())
            .m_252987_(this.f_96543_ / 2 - 166, y, 126, 20).m_253136_());
        this.readyButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.lozariszero.class.ready"), button -> submitReady())
            .m_252987_(this.f_96543_ / 2 - 34, y, 126, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.lozariszero.class.close"), button -> this.m_7379_())
            .m_252987_(this.f_96543_ / 2 + 98, y, 68, 20).m_253136_());
        this.previousPageButton = this.m_142416_(Button.m_253074_(Component.m_237113_("‹"), button -> changePage(-1))
            .m_252987_(8, 8, 24, 20).m_253136_());
        this.nextPageButton = this.m_142416_(Button.m_253074_(Component.m_237113_("›"), button -> changePage(1))
            .m_252987_(this.f_96543_ - 32, 8, 24, 20).m_253136_());
        // The buttons exist only from here on, so this is the first refresh that can set their
        // states.
        refreshButtons();
    }

    private void submitSelection()
    {
        ClassCardSnapshot selected = card(this.selectedClassId);
        String activeOrPending = this.snapshot.pendingClassId().isBlank() ? this.snapshot.selectedClassId() : this.snapshot.pendingClassId();
        // Applies the same conditions that enable selectButton. Choosing the class the server
        // already holds as pending or active sends nothing.
        if (!this.snapshot.canSelect() || selected == null || !selected.selectable() || this.selectedClassId.isBlank() || this.selectedClassId.equals(activeOrPending)) {
            return;
        }
        this.feedback = I18n.m_118938_("screen.lozariszero.class.sending");
        this.feedbackSuccess = true;
        // Stays disabled until refreshButtons runs again (through update, a card click or a page
        // change), which blocks repeated sends in the meantime.
        this.selectButton.f_93623_ = false;
        FenvanexZeroNetwork.selectClass(this.selectedClassId);
    }

    private void submitReady()
    {
        // When toggling is locked, the snapshot's reason is shown in red and nothing is sent.
        if (!this.snapshot.canToggleReady()) {
            this.feedback = ClientLocalizedText.text(this.snapshot.readyLockReason());
            this.feedbackSuccess = false;
            return;
        }
        this.readyButton.f_93623_ = false;
        // Requests the opposite of the ready flag in the held snapshot, so the result depends on
        // that snapshot being current.
        FenvanexZeroNetwork.setReady(!this.snapshot.ready());
    }

    private void refreshButtons()
    {
        // update can run before the widgets exist, so each button is checked for null before use.
        if (this.selectButton != null) {
            ClassCardSnapshot selected = card(this.selectedClassId);
            String activeOrPending = this.snapshot.pendingClassId().isBlank() ? this.snapshot.selectedClassId() : this.snapshot.pendingClassId();
            // Enabled only for a selectable card that differs from the class the server already
            // holds as pending or active.
            this.selectButton.f_93623_ = this.snapshot.canSelect()
                && selected != null
                && selected.selectable()
                && !this.selectedClassId.isBlank()
                && !this.selectedClassId.equals(activeOrPending);
            // In convoy_respawn mode the same button carries the queue label instead of the select
            // label.
            this.selectButton.m_93666_(Component.m_237115_(this.snapshot.selectionMode().equals("convoy_respawn")
                ? "screen.lozariszero.convoy_class.queue" : "screen.lozariszero.convoy_class.select"));
        }
        if (this.readyButton != null) {
            this.readyButton.f_93623_ = this.snapshot.canToggleReady();
            this.readyButton.m_93666_(Component.m_237115_(this.snapshot.ready()
                ? "screen.lozariszero.class.unready" : "screen.lozariszero.class.ready"));
        }
        int max = pageCount();
        // Recomputes page against the range 0 to max - 1, because a new snapshot may hold fewer
        // classes; pageCount never returns less than 1.
        this.page = Mth.m_14045_(this.page, 0, Math.max(0, max - 1));
        if (this.previousPageButton != null) {
            this.previousPageButton.f_93623_ = this.page > 0;
        }
        if (this.nextPageButton != null) {
            // With max 3, page 1 leaves this arrow enabled and page 2 disables it.
            this.nextPageButton.f_93623_ = this.page + 1 < max;
        }
    }

    private void changePage(int delta)
    {
        this.page = Mth.m_14045_(this.page + delta, 0, Math.max(0, pageCount() - 1));
        // Clearing the feedback lets the footer fall back to its hint text on the new page.
        this.feedback = "";
        refreshButtons();
    }

    private int pageCount()
    {
        // Divides by three and rounds up, with a floor of one: 7 classes give (7 + 2) / 3 = 3
        // pages, and 0 classes still give 1 page.
        return Math.max(1, (this.snapshot.classes().size() + 2) / 3);
    }

    private void syncPageToSelection()
    {
        // With no id, or an id missing from the roster, the current page is kept.
        if (this.selectedClassId == null || this.selectedClassId.isBlank()) {
            return;
        }
        for (int index = 0; index < this.snapshot.classes().size(); index++) {
            if (this.snapshot.classes().get(index).id().equals(this.selectedClassId)) {
                this.page = index / 3;
                return;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xED080D12);
        drawHeader(graphics);
        this.cardBounds.clear();
        this.hoveredItem = ItemStack.f_41583_;

        // start is capped at the roster size, so a page past the end yields an empty sublist
        // rather than an exception. For example, 7 classes on page 2 give start 6 and end 7, which
        // is one card.
        int start = Math.min(this.page * 3, this.snapshot.classes().size());
        int end = Math.min(start + 3, this.snapshot.classes().size());
        List<ClassCardSnapshot> visible = this.snapshot.classes().subList(start, end);
        if (visible.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.lozariszero.class.empty"),
                this.f_96543_ / 2, this.f_96544_ / 2, RED);
        } else {
            int columns = visible.size();
            // Below 620 the gaps and margins shrink to 7 and 8.
            int gap = this.f_96543_ < 620 ? 7 : 13;
            int sideMargin = this.f_96543_ < 620 ? 8 : 28;
            int available = this.f_96543_ - sideMargin * 2 - gap * (columns - 1);
            // Width per card comes from the space left after margins and gaps, bounded by 105 and
            // 230. For example, with f_96543_ 640 and three cards, available = 640 - 56 - 26 =
            // 558, giving 186 each; used = 584 and left = 28.
            int cardWidth = Mth.m_14045_(available / columns, 105, 230);
            int used = cardWidth * columns + gap * (columns - 1);
            int left = this.f_96543_ / 2 - used / 2;
            int top = 54;
            // Height is f_96544_ - 108 but never below 125; for example, 300 gives 192.
            int cardHeight = Math.max(top + 125, this.f_96544_ - 54) - top;
            for (int column = 0; column < columns; column++) {
                CardBounds bounds = new CardBounds(left + column * (cardWidth + gap), top, cardWidth, cardHeight,
                    visible.get(column));
                this.cardBounds.add(bounds);
                drawCard(graphics, bounds, mouseX, mouseY);
            }
        }

        drawFooter(graphics);
        // The widgets are drawn after the cards and footer, and the item tooltip comes last, so it
        // sits above everything.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!this.hoveredItem.m_41619_()) {
            graphics.m_280153_(this.f_96547_, this.hoveredItem, mouseX, mouseY);
        }
    }

    private void drawHeader(GuiGraphics graphics)
    {
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, WHITE);
        String team = I18n.m_118938_("hud.lozariszero.team." + this.snapshot.team());
        String phase = I18n.m_118938_("hud.lozariszero.phase." + this.snapshot.phase());
        graphics.m_280137_(this.f_96547_, team + "  •  " + phase + "  •  "
                + I18n.m_118938_("screen.lozariszero.convoy_class.wave_hint"), this.f_96543_ / 2, 24, MUTED);

        // Summarises the whole roster, not only this page: each entry is a name and an occupied
        // count, followed by /limit when the limit is positive, for example "Medic 2/3   Scout 1".
        StringBuilder composition = new StringBuilder();
        for (ClassCardSnapshot card : this.snapshot.classes()) {
            if (!composition.isEmpty()) {
                composition.append("   ");
            }
            composition.append(ClientLocalizedText.name(card.displayName())).append(' ').append(card.occupied());
            if (card.limit() > 0) {
                composition.append('/').append(card.limit());
            }
        }
        // The page number is added only when there is more than one page.
        String pageSuffix = pageCount() > 1 ? "  •  " + (this.page + 1) + "/" + pageCount() : "";
        graphics.m_280137_(this.f_96547_, fit(composition + pageSuffix, Math.max(100, this.f_96543_ - 80)),
            this.f_96543_ / 2, 37, GOLD);
    }

    private void drawCard(GuiGraphics graphics, CardBounds bounds, int mouseX, int mouseY)
    {
        ClassCardSnapshot card = bounds.card();
        // Hovering changes the panel colour only for selectable cards.
        boolean hovered = bounds.contains(mouseX, mouseY);
        boolean selected = card.id().equals(this.selectedClassId);
        boolean active = card.id().equals(this.snapshot.selectedClassId());
        boolean pending = card.id().equals(this.snapshot.pendingClassId());
        int accentColor = accentColor(card.accent());
        int x = bounds.x();
        int y = bounds.y();
        // An outer rectangle two pixels larger acts as the border, and it takes the accent colour
        // for the locally picked card.
        graphics.m_280509_(x - 2, y - 2, x + bounds.width() + 2, y + bounds.height() + 2,
            selected ? accentColor : BORDER);
        graphics.m_280509_(x, y, x + bounds.width(), y + bounds.height(),
            hovered && card.selectable() ? PANEL_HOVER : PANEL);
        graphics.m_280509_(x, y, x + bounds.width(), y + 4, accentColor);

        graphics.m_280137_(this.f_96547_, ClientLocalizedText.name(card.displayName()), bounds.centerX(), y + 10, WHITE);
        graphics.m_280137_(this.f_96547_, fit(ClientLocalizedText.name(card.role()), bounds.width() - 12),
            bounds.centerX(), y + 23, MUTED);
        // Capacity appears only with a positive limit, and turns red when the card cannot be
        // picked.
        if (card.limit() > 0) {
            String squad = I18n.m_118938_("screen.lozariszero.class.capacity", card.occupied(), card.limit());
            graphics.m_280137_(this.f_96547_, squad, bounds.centerX(), y + 34, card.selectable() ? GOLD : RED);
        }

        // Rows sit at fixed offsets from the card top: weapons at 48 and 69, armor at 93, stats at
        // 107, rating bars at 143 and the description at 194.
        int itemY = y + 48;
        drawWeapon(graphics, card.primaryIcon(), card.primaryWeaponId(), card.primaryMagazineAmmo(),
            card.primaryReserveAmmo(), x + 9, itemY, bounds.width() - 18, accentColor, mouseX, mouseY);
        drawWeapon(graphics, card.secondaryIcon(), card.secondaryWeaponId(), card.secondaryMagazineAmmo(),
            card.secondaryReserveAmmo(), x + 9, itemY + 21, bounds.width() - 18, MUTED, mouseX, mouseY);

        int armorY = itemY + 45;
        graphics.m_280056_(this.f_96547_, I18n.m_118938_("screen.lozariszero.class.armor"), x + 9, armorY, MUTED, false);
        // Armor icons are right-aligned in 18-pixel steps; for example, a card 200 wide with four
        // icons starts them at x + 119.
        int armorX = x + bounds.width() - 9 - card.armorIcons().size() * 18;
        for (ItemStack armor : card.armorIcons()) {
            graphics.m_280480_(armor, armorX, armorY - 4);
            if (inside(mouseX, mouseY, armorX, armorY - 4, 16, 16)) {
                this.hoveredItem = armor;
            }
            armorX += 18;
        }

        int statY = armorY + 14;
        graphics.m_280056_(this.f_96547_, I18n.m_118938_("screen.lozariszero.convoy_class.health", Math.round(card.armorWeight())),
            x + 9, statY, WHITE, false);
        graphics.m_280056_(this.f_96547_, I18n.m_118938_("screen.lozariszero.convoy_class.speed", card.effectiveSpeedPercent()),
            x + 9, statY + 11, card.effectiveSpeedPercent() > 100 ? GREEN
                : card.effectiveSpeedPercent() < 100 ? RED : MUTED, false);
        graphics.m_280056_(this.f_96547_, fit(I18n.m_118938_("screen.lozariszero.class.parkour." + card.parkourProfile()), bounds.width() - 18),
            x + 9, statY + 22, MUTED, false);

        int barY = statY + 36;
        // Leaves room for the 62-pixel label column, with a minimum of 25.
        int barWidth = Math.max(25, bounds.width() - 78);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.protection"), card.protection(), x + 9, barY, barWidth, accentColor);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.mobility"), card.mobility(), x + 9, barY + 12, barWidth, accentColor);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.firepower"), card.firepower(), x + 9, barY + 24, barWidth, accentColor);
        drawRating(graphics, I18n.m_118938_("screen.lozariszero.class.range"), card.range(), x + 9, barY + 36, barWidth, accentColor);

        int descriptionY = barY + 51;
        int roomY = y + bounds.height() - 23;
        // The description appears only when rows fit above the marker line. At a height of 192,
        // roomY is y + 169, so no description shows; at 300, (277 - 194) / 9 gives 9 lines.
        if (descriptionY < roomY) {
            int lines = Math.max(1, (roomY - descriptionY) / 9);
            List<FormattedCharSequence> text = this.f_96547_.m_92923_(ClientLocalizedText.component(card.description()),
                Math.max(40, bounds.width() - 18));
            for (int index = 0; index < Math.min(lines, text.size()); index++) {
                graphics.m_280649_(this.f_96547_, text.get(index), x + 9, descriptionY + index * 9, MUTED, false);
            }
        }

        if (active || pending) {
            // When a card is both active and pending, the pending marker wins.
            String marker = I18n.m_118938_(pending ? "screen.lozariszero.class.pending" : "screen.lozariszero.class.current");
            graphics.m_280056_(this.f_96547_, marker, x + 8, y + bounds.height() - 16, GREEN, false);
        }
        // The dimming overlay and the reason are drawn last, so they cover everything else on the
        // card.
        if (!card.selectable()) {
            graphics.m_280509_(x, y, x + bounds.width(), y + bounds.height(), 0x99000000);
            graphics.m_280137_(this.f_96547_, fit(ClientLocalizedText.text(card.unavailableReason()), bounds.width() - 12),
                bounds.centerX(), y + bounds.height() / 2, RED);
        }
    }

    private void drawWeapon(GuiGraphics graphics, ItemStack icon, String weaponId, int magazineAmmo,
                            int reserveAmmo, int x, int y, int maxWidth, int color, int mouseX, int mouseY)
    {
        if (!icon.m_41619_()) {
            graphics.m_280480_(icon, x, y);
            if (inside(mouseX, mouseY, x, y, 16, 16)) {
                this.hoveredItem = icon;
            }
        }
        // Uses the icon's name when an icon is present, and otherwise a label built from the raw
        // id. The text starts 21 pixels right of x to clear the 16-pixel icon slot.
        String label = icon.m_41619_() ? weaponLabel(weaponId) : icon.m_41786_().getString();
        graphics.m_280056_(this.f_96547_, fit(label + "  " + magazineAmmo + "/" + reserveAmmo, Math.max(30, maxWidth - 22)),
            x + 21, y + 4, color, false);
    }

    private void drawRating(GuiGraphics graphics, String label, int value, int x, int y, int barWidth, int accentColor)
    {
        graphics.m_280056_(this.f_96547_, fit(label, 58), x, y, MUTED, false);
        int barX = x + 62;
        int gap = 2;
        // With barWidth 100, each segment is (100 - 8) / 5 = 18 wide. Segments whose index is
        // below value are filled, so 3 fills three, values of 5 or more fill all five, and values
        // of 0 or less fill none.
        int segment = Math.max(3, (barWidth - gap * 4) / 5);
        for (int index = 0; index < 5; index++) {
            int color = index < value ? accentColor : 0xFF303A45;
            graphics.m_280509_(barX + index * (segment + gap), y + 2, barX + index * (segment + gap) + segment, y + 7, color);
        }
    }

    private void drawFooter(GuiGraphics graphics)
    {
        String text;
        int color;
        // Priority order: pending feedback, then the lock reason while selection is locked, then
        // the respawn hint, then the default hint.
        if (!this.feedback.isBlank()) {
            text = this.feedback;
            color = this.feedbackSuccess ? GREEN : RED;
        } else if (!this.snapshot.canSelect()) {
            text = ClientLocalizedText.text(this.snapshot.lockReason());
            color = GOLD;
        } else if (this.snapshot.selectionMode().equals("convoy_respawn")) {
            text = I18n.m_118938_("screen.lozariszero.convoy_class.footer_respawn");
            color = GOLD;
        } else {
            text = I18n.m_118938_("screen.lozariszero.convoy_class.footer");
            color = MUTED;
        }
        graphics.m_280137_(this.f_96547_, fit(text, Math.max(100, this.f_96543_ - 20)), this.f_96543_ / 2, this.f_96544_ - 43, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        // Only button 0 selects, and only on a selectable card; other clicks fall through to
        // super. The pick stays local until the select button is pressed.
        if (button == 0) {
            for (CardBounds bounds : this.cardBounds) {
                if (bounds.contains(mouseX, mouseY) && bounds.card().selectable()) {
                    this.selectedClassId = bounds.card().id();
                    this.feedback = "";
                    refreshButtons();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        // The key that opens this menu also closes it, using the same call the close button makes.
        if (ClientKeyMappings.OPEN_CLASS_MENU.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    private ClassCardSnapshot card(String id)
    {
        if (id == null) {
            return null;
        }
        // Returns the first card with a matching id, or null when there is no match.
        return this.snapshot.classes().stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
    }

    private String fit(String text, int width)
    {
        // Null or blank text shows "?". Otherwise characters are dropped from the end until the
        // text plus an ellipsis fits the width, keeping at least one character, so very narrow
        // widths can still overflow.
        String value = text == null || text.isBlank() ? "?" : text;
        if (this.f_96547_.m_92895_(value) <= width) {
            return value;
        }
        int end = value.length();
        while (end > 1 && this.f_96547_.m_92895_(value.substring(0, end) + "…") > width) {
            end--;
        }
        return value.substring(0, Math.max(1, end)) + "…";
    }

    private static int accentColor(String accent)
    {
        // A null or unlisted accent gets the grey default.
        return switch (accent == null ? "" : accent) {
            case "light" -> 0xFF45D8C5;
            case "medium" -> 0xFFF2BE4D;
            case "heavy" -> 0xFFFF6570;
            case "red" -> 0xFFFF5C5C;
            case "blue" -> 0xFF68A7FF;
            case "support" -> 0xFF7CB7FF;
            case "specialist" -> 0xFFC58BFF;
            case "stealth" -> 0xFFB27CFF;
            default -> 0xFF8998AA;
        };
    }

    /**
     * For example, "pack:assault_rifle_mk2" becomes "Assault Rifle MK2": parts of four characters
     * or fewer are fully upper-cased, and longer ones get only a capital first letter. When no
     * part survives, the path after the colon is returned unchanged.
     */
    private static String weaponLabel(String rawId)
    {
        if (rawId == null || rawId.isBlank()) {
            return "—";
        }
        int colon = rawId.indexOf(':');
        String path = colon >= 0 ? rawId.substring(colon + 1) : rawId;
        StringBuilder result = new StringBuilder();
        for (String part : path.replace('-', '_').split("_")) {
            if (!part.isBlank()) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                result.append(part.length() <= 4 ? part.toUpperCase(Locale.ROOT)
                    : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
        }
        return result.isEmpty() ? path : result.toString();
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height)
    {
        // The rectangle is half-open, so x = 10 with width 16 covers columns 10 to 25 only.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Holds one card's on-screen rectangle for the current frame, shared by drawing and click
     * hit-testing.
     */
    private record CardBounds(int x, int y, int width, int height, ClassCardSnapshot card)
    {
        int centerX()
        {
            return this.x + this.width / 2;
        }

        boolean contains(double mouseX, double mouseY)
        {
            return ConvoyClassSelectionScreen.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }
}
