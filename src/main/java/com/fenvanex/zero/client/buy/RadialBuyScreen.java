/*
 * Shows a buy menu as a radial wheel. The first ring lists the snapshot's categories; clicking one
 * swaps the ring for that category's items, eight per page, and a stats panel appears for the
 * hovered item. All state comes from a BuyMenuSnapshot, given to the constructor and later
 * replaced through update, which also clears the pending flag that is set when a purchase or
 * refund request is sent through FenvanexZeroNetwork. Rendering and mouse clicks derive the
 * wheel's centre and radii from the same helper methods, so a click lands on the sector that was
 * drawn. The countdown runs locally from the time the latest snapshot arrived, and m_7379_ is
 * called once it reaches zero or the phase leaves "preparing".
 */
package com.fenvanex.zero.client.buy;

import com.fenvanex.zero.buy.BuyMenuItemSnapshot;
import com.fenvanex.zero.buy.BuyMenuSnapshot;
import com.fenvanex.zero.client.ClientKeyMappings;
import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.network.FenvanexZeroNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class RadialBuyScreen extends Screen {
    /**
     * Items per page of the item wheel; drawMetric also uses it as its number of bar segments, so
     * changing it changes both.
     */
    private static final int PAGE_SIZE = 8;

    /**
     * Replaced as a whole by update; every draw and click reads whichever snapshot is current at
     * that moment.
     */
    private BuyMenuSnapshot snapshot;
    /**
     * Already localized text shown above the footer hint; when it is blank, no feedback line is
     * drawn.
     */
    private String feedback;
    private boolean feedbackSuccess;
    /**
     * A blank string means the category wheel is shown; any other value is the category whose
     * items are on the wheel.
     */
    private String selectedCategory = "";
    /**
     * Zero-based page within the selected category; it is reset to 0 whenever the category changes
     * and brought back into range by drawItems on each render.
     */
    private int page;
    /**
     * Time in milliseconds from Util.m_137550_ when the current snapshot arrived; it is the base
     * for the local countdown.
     */
    private long snapshotReceivedAt;
    /**
     * Set when a purchase or refund request is sent and cleared only by update, so further buy
     * clicks and refunds are ignored until a new snapshot comes in.
     */
    private boolean purchasePending;
    private Button refundButton;
    private Button closeButton;

    /**
     * Leaves the buttons alone, because they are created only in m_7856_, which calls
     * refreshButtons itself.
     */
    public RadialBuyScreen(BuyMenuSnapshot snapshot, String feedback, boolean feedbackSuccess) {
        super(Component.m_237115_("screen.lozariszero.buy.title"));
        this.snapshot = snapshot;
        this.feedback = feedback == null ? "" : ClientLocalizedText.text(feedback);
        this.feedbackSuccess = feedbackSuccess;
        this.snapshotReceivedAt = Util.m_137550_();
    }

    @Override
    protected void m_7856_() {
        // Both buttons share one row at f_96544_ - 28. Refund spans 156 px from 132 px left of
        // centre; close spans 102 px from 30 px right of centre, which leaves a 6 px gap between
        // them.
        int y = f_96544_ - 28;
        refundButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.buy.refund"),
                button -> refund()).m_252987_(f_96543_ / 2 - 132, y, 156, 20).m_253136_());
        closeButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.buy.close"),
                button -> m_7379_()).m_252987_(f_96543_ / 2 + 30, y, 102, 20).m_253136_());
        // Sets the refund button's enabled state from the snapshot right after the button is
        // created.
        refreshButtons();
    }

    /**
     * Each new snapshot ends any pending request and restarts the local countdown from the
     * snapshot's own remaining ticks.
     */
    public void update(BuyMenuSnapshot newSnapshot, String newFeedback, boolean success) {
        this.snapshot = newSnapshot;
        this.feedback = newFeedback == null ? "" : ClientLocalizedText.text(newFeedback);
        this.feedbackSuccess = success;
        this.snapshotReceivedAt = Util.m_137550_();
        this.purchasePending = false;
        // If the open category is missing from the new snapshot, the view drops back to the
        // category wheel. Otherwise the page is kept, and drawItems brings it into range if the
        // item list shrank.
        if (!selectedCategory.isBlank() && !newSnapshot.categories().contains(selectedCategory)) {
            selectedCategory = "";
            page = 0;
        }
        refreshButtons();
    }

    @Override
    public void m_86600_() {
        // Calls m_7379_ as soon as the phase is anything other than "preparing" or the locally
        // computed countdown has run out.
        if (!"preparing".equals(snapshot.phase()) || remainingTicks() <= 0) {
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xE80A0D12);
        boolean compactLayout = compactLayout();
        int outer = wheelOuter();
        int centerX = wheelCenterX(compactLayout, outer);
        int centerY = wheelCenterY();
        int inner = Math.max(42, outer / 3);
        drawHeader(graphics);
        // Only one wheel is drawn per frame. The category wheel reports a null item, so the
        // details panel appears only while the item wheel is open.
        HoverResult hover = selectedCategory.isBlank()
                ? drawCategories(graphics, centerX, centerY, inner, outer, mouseX, mouseY)
                : drawItems(graphics, centerX, centerY, inner, outer, mouseX, mouseY);
        // Drawn after the sectors so the centre panel sits over the middle of the ring.
        drawCenter(graphics, centerX, centerY, inner);
        drawDetails(graphics, hover.item(), compactLayout, centerX, outer);
        drawFooter(graphics);
        // Runs after the custom drawing, so anything super draws lands on top of the wheel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Holding shift shows the full item tooltip of the hovered entry
        if (m_96638_() && hover.item() != null && !hover.item().icon().m_41619_()) {
            graphics.m_280153_(f_96547_, hover.item().icon(), mouseX, mouseY);
        }
    }

    private void drawHeader(GuiGraphics graphics) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFF4F4F4);
        // The role label falls back to the raw role string when no translation exists for it.
        String role = localized("screen.lozariszero.buy.role." + snapshot.role(), snapshot.role());
        String subtitle = I18n.m_118938_("screen.lozariszero.buy.subtitle",
                snapshot.roundNumber(), role, snapshot.balance());
        graphics.m_280137_(f_96547_, subtitle, f_96543_ / 2, 28, 0xFFADB5C2);
        // While buying is locked, the third header line shows the lock reason; otherwise it shows
        // the next loss reward and the loss streak.
        if (!snapshot.canBuy()) {
            graphics.m_280137_(f_96547_, ClientLocalizedText.text(snapshot.lockReason()), f_96543_ / 2, 42, 0xFFFF6B70);
        } else {
            String comeback = I18n.m_118938_("screen.lozariszero.buy.comeback",
                    snapshot.nextLossReward(), snapshot.lossStreak());
            graphics.m_280137_(f_96547_, comeback, f_96543_ / 2, 42, 0xFFADB5C2);
        }
    }

    private HoverResult drawCategories(GuiGraphics graphics, int cx, int cy, int inner, int outer,
                                       int mouseX, int mouseY) {
        List<String> categories = snapshot.categories();
        // Any index outside 0..size-1 counts as no hover, both in the loop and in the returned
        // HoverResult.
        int hovered = BuyRadialMath.index(cx, cy, inner, outer, categories.size(), mouseX, mouseY);
        for (int i = 0; i < categories.size(); i++) {
            String category = categories.get(i);
            boolean active = i == hovered;
            drawSector(graphics, cx, cy, inner, outer, i, categories.size(),
                    active ? 0xEE3A4656 : 0xD028303C);
            // Labels sit halfway between the inner and outer radius. Angle 0 points straight up
            // and grows clockwise, as in drawSector, so sin gives the x offset and the negated cos
            // gives the y offset, since screen y grows downward.
            double angle = BuyRadialMath.sectorMid(i, categories.size());
            int tx = cx + (int) (Math.sin(angle) * (inner + outer) * 0.5);
            int ty = cy - (int) (Math.cos(angle) * (inner + outer) * 0.5);
            String label = categoryName(category);
            // The item count for each category is found by scanning every snapshot item, once per
            // category on every frame.
            int count = (int) snapshot.items().stream().filter(item -> item.category().equals(category)).count();
            graphics.m_280137_(f_96547_, fit(label, 78), tx, ty - 5, active ? 0xFFFFC857 : 0xFFF4F4F4);
            graphics.m_280137_(f_96547_, String.valueOf(count), tx, ty + 6, 0xFFADB5C2);
        }
        return new HoverResult(hovered >= 0 && hovered < categories.size() ? categories.get(hovered) : "", null);
    }

    private HoverResult drawItems(GuiGraphics graphics, int cx, int cy, int inner, int outer,
                                  int mouseX, int mouseY) {
        List<BuyMenuItemSnapshot> all = itemsForCategory();
        int pages = BuyRadialMath.pageCount(all.size(), PAGE_SIZE);
        // Brings a stale page back into range before slicing. With 19 items, page 2 starts at 16
        // and ends at min(19, 24), so it holds items 16 to 18.
        page = Mth.m_14045_(page, 0, pages - 1);
        int start = page * PAGE_SIZE;
        List<BuyMenuItemSnapshot> visible = all.subList(start, Math.min(all.size(), start + PAGE_SIZE));
        int hovered = BuyRadialMath.index(cx, cy, inner, outer, visible.size(), mouseX, mouseY);
        for (int i = 0; i < visible.size(); i++) {
            BuyMenuItemSnapshot item = visible.get(i);
            boolean active = i == hovered;
            // Unselectable items get their own fill whatever the hover state; the hover highlight
            // applies only to selectable items.
            int color = !item.selectable() ? 0xD02A2024 : (active ? 0xEE3A4656 : 0xD028303C);
            drawSector(graphics, cx, cy, inner, outer, i, visible.size(), color);
            double angle = BuyRadialMath.sectorMid(i, visible.size());
            // Labels sit a little further out than on the category wheel (0.52 rather than 0.5 of
            // inner plus outer), with the icon 19 px above the name.
            int tx = cx + (int) (Math.sin(angle) * (inner + outer) * 0.52);
            int ty = cy - (int) (Math.cos(angle) * (inner + outer) * 0.52);
            if (!item.icon().m_41619_()) {
                graphics.m_280480_(item.icon(), tx - 8, ty - 19);
            }
            graphics.m_280137_(f_96547_, fit(ClientLocalizedText.name(item.displayName()), 82),
                    tx, ty, item.selectable() ? 0xFFF4F4F4 : 0xFFADB5C2);
            graphics.m_280137_(f_96547_, "$" + item.price(), tx, ty + 11,
                    item.selectable() ? 0xFF63D39A : 0xFFFF6B70);
        }
        // The page indicator is drawn 10 px below the wheel's outer radius, and only when there is
        // more than one page.
        if (pages > 1) {
            graphics.m_280137_(f_96547_,
                    I18n.m_118938_("screen.lozariszero.buy.page", page + 1, pages),
                    cx, cy + outer + 10, 0xFFADB5C2);
        }
        BuyMenuItemSnapshot item = hovered >= 0 && hovered < visible.size() ? visible.get(hovered) : null;
        return new HoverResult(selectedCategory, item);
    }

    private void drawCenter(GuiGraphics graphics, int cx, int cy, int inner) {
        // A square inset 6 px inside the inner radius on each side.
        graphics.m_280509_(cx - inner + 6, cy - inner + 6, cx + inner - 6, cy + inner - 6, 0xF00A0D12);
        String top = selectedCategory.isBlank()
                ? I18n.m_118938_("screen.lozariszero.buy.categories")
                : categoryName(selectedCategory);
        // The title may be 2 * inner - 18 px wide: the square's width less a 6 px margin on each
        // side.
        graphics.m_280137_(f_96547_, fit(top, inner * 2 - 18), cx, cy - 16, 0xFFFFC857);
        graphics.m_280137_(f_96547_, "$" + snapshot.balance(), cx, cy - 2, 0xFF63D39A);
        // Shows the locally counted time, not the snapshot's raw remaining ticks.
        graphics.m_280137_(f_96547_, formatTime(remainingTicks()), cx, cy + 12, 0xFFF4F4F4);
        if (!selectedCategory.isBlank()) {
            graphics.m_280137_(f_96547_, I18n.m_118938_("screen.lozariszero.buy.back_hint"), cx, cy + 25, 0xFFADB5C2);
        }
    }

    /**
     * Draws the stats panel to the left of the wheel. Its width is 218 (compact) or 252, capped by
     * f_96543_ - 16 and by the room left of the wheel, which is never taken as less than 150. For
     * example, with a centre of 400, an outer radius of 146 and the compact layout, the room is
     * 224, the width is 218, and x = max(8, 400 - 146 - 218 - 14) = 22.
     */
    private void drawDetails(GuiGraphics graphics, BuyMenuItemSnapshot item, boolean compact, int wheelCenterX, int wheelOuter) {
        if (item == null) return;
        int desiredWidth = compact ? 218 : 252;
        int availableWidth = Math.max(150, wheelCenterX - wheelOuter - 30);
        int panelWidth = Math.min(desiredWidth, Math.min(f_96543_ - 16, availableWidth));
        // The height is at least 160 and at most 230. The panel is centred on the wheel's y, and
        // m_14045_ gets 58 as the low bound and f_96544_ - 34 - h, never below 58, as the high
        // bound.
        int h = Math.max(160, Math.min(230, f_96544_ - 100));
        int x = Math.max(8, wheelCenterX - wheelOuter - panelWidth - 14);
        int y = Mth.m_14045_(wheelCenterY() - h / 2, 58, Math.max(58, f_96544_ - 34 - h));
        graphics.m_280509_(x, y, x + panelWidth, y + h, 0xE810141B);
        // A 3 px strip along the top, gold when the item can be bought and red otherwise.
        graphics.m_280509_(x, y, x + panelWidth, y + 3, item.selectable() ? 0xFFFFC857 : 0xFFFF6B70);
        if (!item.icon().m_41619_()) {
            // The calls around the icon offset it to (x + 12, y + 12) and scale it by 2, so it is
            // drawn at double size. The name and price start at x + 54 to clear it.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 12, y + 12, 0.0F);
            graphics.m_280168_().m_85841_(2.0F, 2.0F, 1.0F);
            graphics.m_280480_(item.icon(), 0, 0);
            graphics.m_280168_().m_85849_();
        }
        graphics.m_280056_(f_96547_, fit(ClientLocalizedText.name(item.displayName()), panelWidth - 62),
                x + 54, y + 13, 0xFFF4F4F4, false);
        graphics.m_280056_(f_96547_, "$" + item.price(), x + 54, y + 27,
                item.selectable() ? 0xFF63D39A : 0xFFFF6B70, false);

        // Rows are collected first and drawn afterwards, so the drawing loop can stop once the
        // panel runs out of space.
        ArrayList<DetailRow> rows = new ArrayList<>();
        rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.type"), typeName(item.type())));
        // Power, control and mobility bars appear only for items with positive power.
        if (item.power() > 0) {
            rows.add(DetailRow.metric(I18n.m_118938_("screen.lozariszero.buy.power"), item.power()));
            rows.add(DetailRow.metric(I18n.m_118938_("screen.lozariszero.buy.control"), item.control()));
            rows.add(DetailRow.metric(I18n.m_118938_("screen.lozariszero.buy.mobility"), item.mobility()));
        }
        // Magazine size is hidden for the "tacz_ammo" type even when it is positive.
        if (item.magazineSize() > 0 && !"tacz_ammo".equals(item.type())) {
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.magazine"),
                    String.valueOf(item.magazineSize())));
        }
        // Weight, speed penalty and parkour rows appear only for items with a positive weight. The
        // penalty is shown with a minus sign, and parkour shows disabled or limited.
        if (item.weight() > 0.0F) {
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.weight"),
                    String.format(Locale.ROOT, "%.2f", item.weight())));
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.speed"),
                    "−" + item.movementPenaltyPercent() + "%"));
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.parkour"),
                    item.parkourBlocked()
                            ? I18n.m_118938_("screen.lozariszero.buy.disabled")
                            : I18n.m_118938_("screen.lozariszero.buy.limited")));
        }
        if (item.defaultAmmo() > 0 || item.reserveAmmo() > 0) {
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.ammo"),
                    item.defaultAmmo() + " + " + item.reserveAmmo()));
        }
        if (item.killReward() > 0) {
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.kill_reward"),
                    "$" + item.killReward()));
        }
        // Limited items show their owned count over the limit, for example "1 / 2".
        if (item.limited()) {
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.limit"),
                    item.owned() + " / " + item.limit()));
        }
        if (!item.equipmentSlot().isBlank()) {
            rows.add(DetailRow.text(I18n.m_118938_("screen.lozariszero.buy.slot"), item.equipmentSlot()));
        }
        // Rows start 47 px below the top and step 11 px. A row is drawn only if its 9 px height
        // ends by contentBottom, 30 px above the panel's bottom, which keeps clear of the action
        // strip. With h = 160 this allows 7 rows (offsets 47 to 113), and later rows are dropped.
        int line = y + 47;
        int contentBottom = y + h - 30;
        for (DetailRow row : rows) {
            if (line + 9 > contentBottom) break;
            // Text rows carry -1 as their metric, so any value of zero or more selects the bar
            // drawing.
            if (row.metric() >= 0) {
                drawMetric(graphics, x, line, panelWidth, row.label(), row.metric());
            } else {
                detail(graphics, x, line, panelWidth, row.label(), row.value());
            }
            line += 11;
        }
        // The bottom strip shows the unavailable reason for items that can't be bought. For the
        // rest it shows the action text, using the generic click-to-buy text when actionLabel is
        // blank.
        if (!item.selectable()) {
            graphics.m_280509_(x + 7, y + h - 23, x + panelWidth - 7, y + h - 7, 0xAA4A2024);
            graphics.m_280137_(f_96547_, fit(ClientLocalizedText.text(item.unavailableReason()), panelWidth - 20),
                    x + panelWidth / 2, y + h - 20, 0xFFFF6B70);
        } else {
            String action = item.actionLabel().isBlank()
                    ? I18n.m_118938_("screen.lozariszero.buy.click_to_buy")
                    : I18n.m_118938_("screen.lozariszero.buy.action", ClientLocalizedText.text(item.actionLabel()));
            graphics.m_280137_(f_96547_, action, x + panelWidth / 2, y + h - 18, 0xFFFFC857);
        }
    }

    private void drawFooter(GuiGraphics graphics) {
        // The feedback line sits 13 px above the hint line and is trimmed to f_96543_ - 40, or to
        // 180 if that is larger.
        if (!feedback.isBlank()) {
            graphics.m_280137_(f_96547_, fit(feedback, Math.max(180, f_96543_ - 40)),
                    f_96543_ / 2, f_96544_ - 43, feedbackSuccess ? 0xFF63D39A : 0xFFFF6B70);
        }
        String hint = selectedCategory.isBlank()
                ? I18n.m_118938_("screen.lozariszero.buy.footer.categories")
                : I18n.m_118938_("screen.lozariszero.buy.footer.items");
        graphics.m_280137_(f_96547_, hint, f_96543_ / 2, f_96544_ - 56, 0xFFADB5C2);
    }

    private void detail(GuiGraphics graphics, int x, int y, int width, String label, String value) {
        graphics.m_280056_(f_96547_, label, x + 9, y, 0xFFADB5C2, false);
        // The value gets whatever is left after the label and 23 px of margins, never less than 20
        // px, and is right-aligned 9 px from the panel edge.
        int available = Math.max(20, width - 23 - f_96547_.m_92895_(label));
        String fitted = fit(value, available);
        graphics.m_280056_(f_96547_, fitted, x + width - 9 - f_96547_.m_92895_(fitted),
                y, 0xFFF4F4F4, false);
    }

    /**
     * Draws PAGE_SIZE segments of 5 px with 2 px gaps, 54 px in all, right-aligned. The value is
     * limited to 0..8 and that many leading segments are lit, so 5 lights five and 12 lights all
     * eight.
     */
    private void drawMetric(GuiGraphics graphics, int x, int y, int width, String label, int value) {
        graphics.m_280056_(f_96547_, label, x + 9, y, 0xFFADB5C2, false);
        int segmentWidth = 5;
        int gap = 2;
        int total = PAGE_SIZE * segmentWidth + (PAGE_SIZE - 1) * gap;
        int left = x + width - 9 - total;
        for (int index = 0; index < PAGE_SIZE; index++) {
            int color = index < Math.max(0, Math.min(PAGE_SIZE, value))
                    ? 0xFFF4F4F4
                    : 0xFF424A56;
            int sx = left + index * (segmentWidth + gap);
            graphics.m_280509_(sx, y + 2, sx + segmentWidth, y + 7, color);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A right click on the item wheel returns to the categories before any other handling.
        if (button == 1 && !selectedCategory.isBlank()) {
            selectedCategory = "";
            page = 0;
            return true;
        }
        // Left clicks do nothing while a request is pending. The geometry is recomputed exactly as
        // in rendering, so the hit test lines up with the drawn sectors.
        if (button == 0 && !purchasePending) {
            boolean compactLayout = compactLayout();
            int outer = wheelOuter();
            int cx = wheelCenterX(compactLayout, outer);
            int cy = wheelCenterY();
            int inner = Math.max(42, outer / 3);
            if (selectedCategory.isBlank()) {
                int index = BuyRadialMath.index(cx, cy, inner, outer, snapshot.categories().size(),
                        mouseX, mouseY);
                if (index >= 0 && index < snapshot.categories().size()) {
                    selectedCategory = snapshot.categories().get(index);
                    page = 0;
                    return true;
                }
            } else {
                // The page is not corrected here, so the slice start is limited to the list size.
                // If the page is past the end, subList then returns an empty list instead of
                // throwing, and the click finds no sector.
                List<BuyMenuItemSnapshot> all = itemsForCategory();
                int start = page * PAGE_SIZE;
                List<BuyMenuItemSnapshot> visible =
                        all.subList(Math.min(start, all.size()),
                                Math.min(all.size(), start + PAGE_SIZE));
                int index = BuyRadialMath.index(cx, cy, inner, outer, visible.size(), mouseX, mouseY);
                if (index >= 0 && index < visible.size()) {
                    BuyMenuItemSnapshot item = visible.get(index);
                    // A purchase needs both the item's own flag and the snapshot's canBuy;
                    // otherwise the item's unavailable reason is shown and nothing is sent. A
                    // click on a valid sector is consumed either way.
                    if (item.selectable() && snapshot.canBuy()) {
                        // Pending is set and the refund button disabled before the request goes
                        // out, so no second request can be sent until update arrives.
                        purchasePending = true;
                        refreshButtons();
                        feedback = I18n.m_118938_("screen.lozariszero.buy.purchasing",
                                ClientLocalizedText.name(item.displayName()));
                        feedbackSuccess = true;
                        FenvanexZeroNetwork.purchaseBuyItem(item.id());
                    } else {
                        feedback = ClientLocalizedText.text(item.unavailableReason());
                        feedbackSuccess = false;
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // On the category wheel, scrolling is passed to super; on the item wheel it is always
        // consumed, even when there is only one page.
        if (selectedCategory.isBlank()) return super.m_6050_(mouseX, mouseY, delta);
        List<BuyMenuItemSnapshot> items = itemsForCategory();
        int pages = BuyRadialMath.pageCount(items.size(), PAGE_SIZE);
        if (pages <= 1) return true;
        page = BuyRadialMath.scrollPage(page, pages, delta);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Checked before the R key, so if this mapping uses R, m_7379_ is called instead of a
        // refund.
        if (ClientKeyMappings.OPEN_CLASS_MENU.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        // R refunds the last purchase
        if (keyCode == 82) {
            refund();
            return true;
        }
        // Backspace or left arrow returns to the category wheel
        if ((keyCode == 259 || keyCode == 263) && !selectedCategory.isBlank()) {
            selectedCategory = "";
            page = 0;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void refund() {
        // Returns early when the snapshot disallows refunds or a request is already pending. The R
        // key and the button share this guard.
        if (!snapshot.canRefund() || purchasePending) return;
        purchasePending = true;
        refreshButtons();
        feedback = I18n.m_118938_("screen.lozariszero.buy.refunding");
        feedbackSuccess = true;
        FenvanexZeroNetwork.refundBuyItem();
    }

    private void refreshButtons() {
        if (refundButton != null) {
            // The button fields stay null until m_7856_ creates them, hence the checks. Refund is
            // enabled only when refunds are allowed and nothing is pending.
            refundButton.f_93623_ = snapshot.canRefund() && !purchasePending;
        }
        if (closeButton != null) {
            closeButton.f_93623_ = true;
        }
    }

    private List<BuyMenuItemSnapshot> itemsForCategory() {
        // Returns an empty list on the category wheel, so callers need no separate check.
        if (selectedCategory.isBlank()) return List.of();
        return snapshot.items().stream().filter(item -> item.category().equals(selectedCategory)).toList();
    }

    // Counts the snapshot's remaining time down locally, one tick per 50 ms
    private int remainingTicks() {
        // Elapsed time is floored at zero, so a clock that steps backwards cannot add time. For
        // example, with 400 ticks in the snapshot and 3000 ms elapsed, 60 ticks have passed and
        // 340 remain.
        long elapsed = Math.max(0L, Util.m_137550_() - snapshotReceivedAt);
        return Math.max(0, snapshot.remainingTicks() - (int) (elapsed / 50L));
    }

    private boolean compactLayout() {
        // While f_96543_ is below 860, the narrower 218 px panel width is used.
        return f_96543_ < 860;
    }

    /**
     * Aims for f_96543_ / 2 but moves right far enough for the panel, the outer radius and a 28 px
     * margin to fit to its left, without going past f_96543_ - outer - 10. For example, with
     * f_96543_ 640 and outer 120, panelRoom 366 beats 320 and is under 510, so the centre x is
     * 366.
     */
    private int wheelCenterX(boolean compactLayout, int outer) {
        int panelRoom = (compactLayout ? 218 : 252) + outer + 28;
        int desired = Math.max(f_96543_ / 2, panelRoom);
        return Math.min(f_96543_ - outer - 10, desired);
    }

    private int wheelCenterY() {
        // The centre is at least 130 px down, keeping it below the three header lines.
        return Math.max(130, f_96544_ / 2 - 4);
    }

    private int wheelOuter() {
        // A quarter of the smaller of f_96543_ and f_96544_, passed through m_14045_ with 92 and
        // 146.
        return Mth.m_14045_(Math.min(f_96543_, f_96544_) / 4, 92, 146);
    }

    private String formatTime(int ticks) {
        // Converts ticks to seconds at 20 ticks per second, rounding up, so 340 ticks shows 00:17
        // and a single tick still shows 00:01.
        int seconds = Math.max(0, (ticks + 19) / 20);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // Fills one ring sector row by row, drawing each horizontal run of covered pixels as a single rectangle
    private void drawSector(GuiGraphics graphics, int cx, int cy, int inner, int outer, int index, int count, int color) {
        // Sector index covers the angles from index * span to (index + 1) * span, measured
        // clockwise from straight up, less a gap at each edge of 0.025 rad or 8% of the span,
        // whichever is smaller. With 8 sectors the span is about 0.785 and the gap 0.025; with 100
        // sectors the gap falls to about 0.005.
        if (count <= 0) return;
        double span = Math.PI * 2.0D / count;
        double gap = Math.min(0.025D, span * 0.08D);
        int innerSquared = inner * inner;
        int outerSquared = outer * outer;
        for (int dy = -outer; dy <= outer; dy++) {
            int runStart = Integer.MIN_VALUE;
            // The extra column past outer is never inside, so a run that reaches the right edge of
            // the ring is still flushed.
            for (int dx = -outer; dx <= outer + 1; dx++) {
                boolean inside = false;
                if (dx <= outer) {
                    int radiusSquared = dx * dx + dy * dy;
                    if (radiusSquared >= innerSquared && radiusSquared <= outerSquared) {
                        // atan2(dx, -dy) is 0 straight up and grows clockwise in screen
                        // coordinates; negative results are folded into 0..2π on the next line.
                        double angle = Math.atan2(dx, -dy);
                        if (angle < 0.0D) angle += Math.PI * 2.0D;
                        double local = angle - index * span;
                        inside = local >= gap && local <= span - gap;
                    }
                }
                if (inside && runStart == Integer.MIN_VALUE) {
                    runStart = dx;
                }
                if (!inside && runStart != Integer.MIN_VALUE) {
                    // The run covers runStart up to but not including dx, one pixel tall.
                    graphics.m_280509_(cx + runStart, cy + dy, cx + dx, cy + dy + 1, color);
                    runStart = Integer.MIN_VALUE;
                }
            }
        }
    }

    private String categoryName(String category) {
        // Unknown categories fall back to the raw id in upper case.
        return localized("screen.lozariszero.buy.category." + category, category.toUpperCase(Locale.ROOT));
    }

    private String typeName(String type) {
        return localized("screen.lozariszero.buy.type." + type, type);
    }

    private String localized(String key, String fallback) {
        String translated = I18n.m_118938_(key);
        // A result equal to the key is taken to mean no translation exists, so the fallback is
        // returned instead.
        return translated.equals(key) ? fallback : translated;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops one trailing character at a time
     * until the text plus an ellipsis fits. If nothing fits, the ellipsis alone is returned, even
     * when it is wider than maxWidth; null is treated as empty.
     */
    private String fit(String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (f_96547_.m_92895_(safe) <= maxWidth) return safe;
        String ellipsis = "…";
        while (!safe.isEmpty() && f_96547_.m_92895_(safe + ellipsis) > maxWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe + ellipsis;
    }

    /**
     * category is the hovered category on the category wheel, or the selected one on the item
     * wheel. item is null whenever no item sector is hovered.
     */
    private record HoverResult(String category, BuyMenuItemSnapshot item) {
    }

    /**
     * Text rows use -1 as metric; metric rows carry an empty value string.
     */
    private record DetailRow(String label, String value, int metric) {
        static DetailRow text(String label, String value) {
            return new DetailRow(label, value, -1);
        }

        static DetailRow metric(String label, int value) {
            return new DetailRow(label, "", value);
        }
    }
}
