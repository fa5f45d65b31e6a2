/*
 * Shows the end-of-match summary held in a MatchResultsSnapshot. Once a RotationVoteSnapshot for
 * the same match id arrives, an eligible player can pick the next map by clicking a card, which
 * sends that candidate's key through FenvanexZeroNetwork. New data comes in through update and
 * updateVote; when update brings a different match id, the vote is dropped and the maps tab is
 * left. Each tick counts remainingTicks down. Each render pass draws the backdrop, header, MVP
 * strip, current tab body and footer in that order. The players and classes tabs share one scroll
 * offset, which is reset whenever the tab or snapshot changes.
 */
package com.fenvanex.zero.client.results;

import com.fenvanex.zero.client.localization.ClientLocalizedText;
import com.fenvanex.zero.network.FenvanexZeroNetwork;
import com.fenvanex.zero.results.MatchResultsSnapshot;
import com.fenvanex.zero.results.ResultsClassRow;
import com.fenvanex.zero.results.ResultsPlayerRow;
import com.fenvanex.zero.rotation.vote.RotationVoteCard;
import com.fenvanex.zero.rotation.vote.RotationVoteSnapshot;
import com.fenvanex.zero.rotation.vote.RotationVoteStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Tabbed post-match results screen. The maps tab becomes available once a
 * rotation vote for the same match arrives; the screen closes itself when its
 * display time runs out and no vote is open.
 */
public final class MatchResultsScreen extends Screen {
    /**
     * Colours are packed ARGB with the alpha in the top byte. The PANEL shades are slightly
     * translucent, and the text colours are opaque.
     */
    private static final int WHITE = 0xFFF5F6F8;
    private static final int MUTED = 0xFFADB4C0;
    private static final int RED = 0xFFFF686D;
    private static final int BLUE = 0xFF6AA8FF;
    private static final int GOLD = 0xFFFFCB62;
    private static final int GREEN = 0xFF70D69B;
    private static final int PANEL = 0xEE111720;
    private static final int PANEL_2 = 0xEE171E29;
    private static final int BORDER = 0xFF354052;
    private static final int SELECTED = 0xFF50B8FF;

    /**
     * MAPS can only be selected while a vote is held; switchTab refuses it otherwise.
     */
    private enum Tab {
        PLAYERS,
        CLASSES,
        MAPS
    }

    /**
     * Replaced whole by update, and read on every frame by the draw methods.
     */
    private MatchResultsSnapshot snapshot;
    /**
     * Holds a vote only when its match id equals the current snapshot's. It is cleared when update
     * switches to another match, and the maps button flag and the MAPS tab depend on it being
     * non-null.
     */
    private RotationVoteSnapshot vote;
    private Tab tab = Tab.PLAYERS;
    /**
     * Counts down once per tick. The screen closes itself when this reaches zero, unless a vote is
     * still open and its closing time has not passed.
     */
    private int remainingTicks;
    /**
     * Index of the first visible row, shared by the players and classes tabs. Each draw pass
     * re-bounds it against the current row count, so a snapshot with fewer rows cannot leave it
     * past the end.
     */
    private int scrollOffset;
    /**
     * Ensures an open vote switches to the maps tab only once per match. Without it, every vote
     * update would pull the player back from another tab they had chosen.
     */
    private boolean voteAutoOpened;

    private Button playersButton;
    private Button classesButton;
    private Button mapsButton;

    /**
     * The display time comes from the snapshot, so the countdown starts at the server-given number
     * of ticks.
     */
    public MatchResultsScreen(MatchResultsSnapshot snapshot) {
        super(Component.m_237115_("screen.lozariszero.results.title"));
        this.snapshot = snapshot;
        this.remainingTicks = snapshot.displayTicks();
    }

    /**
     * A snapshot is treated as a new match when the old snapshot or its id is null, or when the
     * ids differ. For the same match, the timer and scroll are still reset, but the vote, the
     * auto-open flag and the chosen tab are kept.
     */
    public void update(MatchResultsSnapshot newSnapshot) {
        boolean changedMatch = snapshot == null
                || snapshot.matchId() == null
                || !snapshot.matchId().equals(newSnapshot.matchId());
        this.snapshot = newSnapshot;
        this.remainingTicks = newSnapshot.displayTicks();
        this.scrollOffset = 0;
        if (changedMatch) {
            this.vote = null;
            this.voteAutoOpened = false;
            // Leaving MAPS is needed because the vote was just cleared and that tab would have
            // nothing to show.
            if (this.tab == Tab.MAPS) {
                this.tab = Tab.PLAYERS;
            }
            // The button may still be null if update runs before the buttons are built; those
            // builds set the flag from vote.
            if (this.mapsButton != null) {
                this.mapsButton.f_93624_ = false;
            }
            refreshButtons();
        }
    }

    /**
     * Votes whose match id is missing or differs from the shown snapshot are ignored, so a late
     * vote from an earlier match cannot attach to this screen.
     */
    public void updateVote(RotationVoteSnapshot newVote) {
        if (newVote == null || newVote.matchId() == null || !newVote.matchId().equals(snapshot.matchId())) {
            return;
        }
        this.vote = newVote;
        if (this.mapsButton != null) {
            this.mapsButton.f_93624_ = true;
        }
        // The first open vote switches to the maps tab. Later open updates only refresh the data,
        // so a player who went back to players or classes stays there.
        if (newVote.open() && !voteAutoOpened) {
            voteAutoOpened = true;
            switchTab(Tab.MAPS);
        } else if (!newVote.open()) {
            // A closed or cancelled vote keeps the screen up for at least 80 more ticks so the
            // outcome can be read; a longer remaining time is left untouched.
            remainingTicks = Math.max(remainingTicks, 80);
        }
    }

    /**
     * Builds the three tab buttons and a close button in one row 28 pixels above the bottom. They
     * start 170 pixels left of centre: tabs are 80 wide at 86-pixel steps and the close button is
     * 82 wide, so the row spans 340 pixels. The maps flag is set from vote, so a rebuilt screen
     * keeps the tab's state.
     */
    @Override
    protected void m_7856_() {
        int bottom = this.f_96544_ - 28;
        int left = this.f_96543_ / 2 - 170;
        this.playersButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.results.players"),
                button -> switchTab(Tab.PLAYERS)).m_252987_(left, bottom, 80, 20).m_253136_());
        this.classesButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.results.classes"),
                button -> switchTab(Tab.CLASSES)).m_252987_(left + 86, bottom, 80, 20).m_253136_());
        this.mapsButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.results.maps"),
                button -> switchTab(Tab.MAPS)).m_252987_(left + 172, bottom, 80, 20).m_253136_());
        this.mapsButton.f_93624_ = vote != null;
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.lozariszero.results.close"),
                button -> m_7379_()).m_252987_(left + 258, bottom, 82, 20).m_253136_());
        refreshButtons();
    }

    /**
     * Switching tabs always resets scrolling, because the players and classes lists have different
     * lengths and row heights.
     */
    private void switchTab(Tab newTab) {
        if (newTab == Tab.MAPS && vote == null) {
            return;
        }
        this.tab = newTab;
        this.scrollOffset = 0;
        refreshButtons();
    }

    /**
     * The f_93623_ flag ends up false only on the button of the current tab and true on the
     * others; null checks cover calls made before the buttons exist.
     */
    private void refreshButtons() {
        if (playersButton != null) {
            playersButton.f_93623_ = tab != Tab.PLAYERS;
        }
        if (classesButton != null) {
            classesButton.f_93623_ = tab != Tab.CLASSES;
        }
        if (mapsButton != null) {
            mapsButton.f_93623_ = tab != Tab.MAPS;
        }
    }

    @Override
    public void m_86600_() {
        // The counter stops at zero instead of going negative, so later vote updates can raise it
        // again with Math.max.
        if (remainingTicks > 0) {
            remainingTicks--;
        }
        // A vote counts as open only if its flag is set and closesAt is still ahead of the wall
        // clock. An open flag with a passed deadline no longer holds the screen.
        boolean voteOpen = vote != null && vote.open() && vote.closesAt() > System.currentTimeMillis();
        // Closing is skipped unless this screen is the one in f_96541_.f_91080_, so a screen that
        // has already been replaced does not call m_7379_ again.
        if (!voteOpen && remainingTicks <= 0 && f_96541_ != null && f_96541_.f_91080_ == this) {
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A nearly opaque dark fill covers the whole screen before anything else is drawn.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF20A0D12);
        drawHeader(graphics);
        drawMvp(graphics);
        switch (tab) {
            case PLAYERS -> drawPlayers(graphics);
            case CLASSES -> drawClasses(graphics);
            case MAPS -> drawVoting(graphics, mouseX, mouseY);
        }
        drawFooter(graphics);
        // The superclass call comes last so the buttons draw on top of the panels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawHeader(GuiGraphics graphics) {
        // When it is not a draw, any winnerTeam other than "red" shows the blue-win text, while
        // teamColor colours an unknown team white.
        String winner = snapshot.draw()
                ? I18n.m_118938_("screen.lozariszero.results.draw")
                : "red".equals(snapshot.winnerTeam())
                ? I18n.m_118938_("screen.lozariszero.results.red_win")
                : I18n.m_118938_("screen.lozariszero.results.blue_win");
        int color = snapshot.draw() ? GOLD : teamColor(snapshot.winnerTeam());
        graphics.m_280137_(f_96547_, winner, this.f_96543_ / 2, 11, color);
        String score = snapshot.redScore() + "  :  " + snapshot.blueScore();
        graphics.m_280137_(f_96547_, score, this.f_96543_ / 2, 25, WHITE);
        String subtitle = ClientLocalizedText.name(snapshot.mapName()) + "  •  "
                + ClientLocalizedText.name(snapshot.modeName());
        // The subtitle may use the full width less 40 pixels, but never less than 120.
        graphics.m_280137_(f_96547_, fit(subtitle, Math.max(120, this.f_96543_ - 40)),
                this.f_96543_ / 2, 38, MUTED);
    }

    private void drawMvp(GuiGraphics graphics) {
        // The strip width is the screen width less 40, held between 210 and 330; a 300-wide screen
        // gives 260.
        int width = Math.min(330, Math.max(210, this.f_96543_ - 40));
        int left = this.f_96543_ / 2 - width / 2;
        int top = 52;
        graphics.m_280509_(left, top, left + width, top + 34, PANEL_2);
        graphics.m_280509_(left, top, left + 3, top + 34, GOLD);
        String label = I18n.m_118938_("screen.lozariszero.results.mvp");
        graphics.m_280056_(f_96547_, label, left + 10, top + 7, GOLD, true);
        String name = snapshot.mvpName().isBlank()
                ? I18n.m_118938_("screen.lozariszero.results.no_mvp")
                : snapshot.mvpName();
        graphics.m_280056_(f_96547_, fit(name, width - 90), left + 10, top + 19, WHITE, true);
        // The stats come from the first player row flagged mvp. If no row has the flag, only the
        // name line is drawn.
        ResultsPlayerRow mvp = snapshot.players().stream()
                .filter(ResultsPlayerRow::mvp)
                .findFirst()
                .orElse(null);
        if (mvp != null) {
            // The stats key depends on the runtime id: "search_destroy" shows captures, defenses
            // and objective seconds. "domination" adds neutralizations and interruptions, and any
            // other runtime shows kills, assists and deaths.
            String stats = "search_destroy".equals(snapshot.runtimeId())
                    ? I18n.m_118938_("screen.lozariszero.results.mvp_bomb_stats",
                            mvp.captures(), mvp.defenses(), mvp.objectiveSeconds())
                    : "domination".equals(snapshot.runtimeId())
                    ? I18n.m_118938_("screen.lozariszero.results.mvp_objective_stats",
                            mvp.captures(), mvp.neutralizations(), mvp.captureInterruptions(),
                            mvp.objectiveSeconds())
                    : I18n.m_118938_("screen.lozariszero.results.mvp_stats",
                            mvp.kills(), mvp.assists(), mvp.deaths());
            // The stats are right-aligned 10 pixels inside the strip but pushed no further left
            // than 100 pixels past its left edge, so they do not cover the label or name.
            int statsX = left + width - 10 - f_96547_.m_92895_(stats);
            graphics.m_280056_(f_96547_, stats, Math.max(left + 100, statsX), top + 13, MUTED, false);
        }
    }

    private void drawPlayers(GuiGraphics graphics) {
        int panelWidth = this.f_96543_;
        // The panel is centred and at most 780 wide with a 12-pixel margin. A 1000-wide screen
        // gives left 110 and right 890; at 600 wide, left is 12.
        int left = Math.max(12, panelWidth / 2 - Math.min(390, panelWidth / 2 - 12));
        int right = panelWidth - left;
        int top = 94;
        int bottom = this.f_96544_ - 38;
        int rowHeight = 15;
        // Twenty pixels are reserved for the header band. A 300-high screen has bottom 262 and
        // fits (262 - 94 - 20) / 15 = 9 rows. At least one row is always counted.
        int visibleRows = Math.max(1, (bottom - top - 20) / rowHeight);
        List<ResultsPlayerRow> rows = snapshot.players();
        // The offset is bounded by 0 and the row count minus the visible rows, so 12 rows with 9
        // visible allow offsets 0 to 3.
        scrollOffset = Mth.m_14045_(scrollOffset, 0, Math.max(0, rows.size() - visibleRows));

        graphics.m_280509_(left, top, right, bottom, PANEL);
        graphics.m_280509_(left, top, right, top + 16, PANEL_2);
        drawPlayerHeaders(graphics, left, right, top + 5);

        int y = top + 19;
        int last = Math.min(rows.size(), scrollOffset + visibleRows);
        for (int index = scrollOffset; index < last; index++) {
            ResultsPlayerRow row = rows.get(index);
            // Stripes are counted from the first visible row, so the pattern stays fixed while
            // scrolling.
            if ((index - scrollOffset) % 2 == 1) {
                graphics.m_280509_(left + 2, y - 2, right - 2, y + 12, 0x5551F233);
            }
            drawPlayerRow(graphics, row, left, right, y);
            y += rowHeight;
        }
        // The hint appears only when rows overflow; it passes the 1-based index of the first
        // visible row and the total.
        if (rows.size() > visibleRows) {
            String scroll = I18n.m_118938_("screen.lozariszero.results.scroll", scrollOffset + 1, rows.size());
            graphics.m_280056_(f_96547_, scroll, right - 6 - f_96547_.m_92895_(scroll), bottom - 11, MUTED, false);
        }
    }

    private void drawPlayerHeaders(GuiGraphics graphics, int left, int right, int y) {
        int statsWidth = 250;
        int nameX = left + 8;
        int classX = left + Math.max(115, (right - left) / 3);
        boolean objectiveRuntime = objectiveRuntime();
        // The column widths below add up to 278 for objective runtimes and 249 otherwise. Starting
        // the columns that far from the right edge makes them end at or next to the panel's right
        // side.
        int statsRight = right - (objectiveRuntime ? statsWidth + 28 : statsWidth);
        graphics.m_280056_(f_96547_, I18n.m_118938_("screen.lozariszero.results.player"), nameX, y, MUTED, false);
        // The class column is drawn only on panels at least 430 wide; drawPlayerRow uses the same
        // test and x position so the values stay under this header.
        if (right - left >= 430) {
            graphics.m_280056_(f_96547_, I18n.m_118938_("screen.lozariszero.results.class"), classX, y, MUTED, false);
        }
        // Search and destroy and domination both have eight columns and share the objective
        // widths, while other runtimes have seven. Labels, widths and the values in drawPlayerRow
        // must keep the same order and count.
        String[] labels = "search_destroy".equals(snapshot.runtimeId())
                ? new String[]{"K", "D", "A", I18n.m_118938_("screen.lozariszero.results.plant_short"),
                I18n.m_118938_("screen.lozariszero.results.defuse_short"),
                I18n.m_118938_("screen.lozariszero.results.objective_kill_short"),
                I18n.m_118938_("screen.lozariszero.results.fake_short"),
                I18n.m_118938_("screen.lozariszero.results.objective_short")}
                : objectiveRuntime
                ? new String[]{"K", "D", "A", I18n.m_118938_("screen.lozariszero.results.capture_short"),
                I18n.m_118938_("screen.lozariszero.results.neutralize_short"),
                I18n.m_118938_("screen.lozariszero.results.defense_short"),
                I18n.m_118938_("screen.lozariszero.results.interrupt_short"),
                I18n.m_118938_("screen.lozariszero.results.objective_short")}
                : new String[]{"K", "D", "A", "HS", I18n.m_118938_("screen.lozariszero.results.damage"),
                "%", I18n.m_118938_("screen.lozariszero.results.streak")};
        int[] widths = objectiveRuntime
                ? new int[]{26, 26, 26, 32, 32, 32, 34, 70}
                : new int[]{28, 28, 28, 30, 55, 38, 42};
        int x = statsRight;
        for (int i = 0; i < labels.length; i++) {
            // Each label is right-aligned to its column's right edge, matching the right-aligned
            // numbers beneath.
            drawRight(graphics, labels[i], x + widths[i], y, MUTED);
            x += widths[i];
        }
    }

    private void drawPlayerRow(GuiGraphics graphics, ResultsPlayerRow row, int left, int right, int y) {
        // 278 and 250 must match the statsRight offsets in drawPlayerHeaders, or the values drift
        // away from their headers.
        int statsWidth = objectiveRuntime() ? 278 : 250;
        int statsRight = right - statsWidth;

        String name = (row.mvp() ? "★ " : "") + row.name();
        // The name gets the space up to the stats columns, at least 70 pixels; the MVP row is
        // gold, and other rows use their team colour.
        graphics.m_280056_(f_96547_, fit(name, Math.max(70, statsRight - left - 12)), left + 8, y,
                row.mvp() ? GOLD : teamColor(row.team()), true);

        if (right - left >= 430) {
            int classX = left + Math.max(115, (right - left) / 3);
            graphics.m_280056_(f_96547_, fit(ClientLocalizedText.name(row.className()), Math.max(60, statsRight - classX - 8)),
                    classX, y, MUTED, false);
        }

        boolean bombRuntime = "search_destroy".equals(snapshot.runtimeId());
        // In search and destroy, the captures, defenses and captureInterruptions fields fill the
        // plant, defuse and fake columns. Damage and accuracy are rounded to whole numbers.
        String[] values = bombRuntime
                ? new String[]{Integer.toString(row.kills()), Integer.toString(row.deaths()),
                Integer.toString(row.assists()), Integer.toString(row.captures()),
                Integer.toString(row.defenses()), Integer.toString(row.objectiveKills()),
                Integer.toString(row.captureInterruptions()),
                I18n.m_118938_("screen.lozariszero.results.seconds_short", row.objectiveSeconds())}
                : objectiveRuntime()
                ? new String[]{Integer.toString(row.kills()), Integer.toString(row.deaths()),
                Integer.toString(row.assists()), Integer.toString(row.captures()),
                Integer.toString(row.neutralizations()), Integer.toString(row.defenses()),
                Integer.toString(row.captureInterruptions()),
                I18n.m_118938_("screen.lozariszero.results.seconds_short", row.objectiveSeconds())}
                : new String[]{Integer.toString(row.kills()), Integer.toString(row.deaths()), Integer.toString(row.assists()),
                Integer.toString(row.headshots()), Integer.toString((int) Math.round(row.damage())),
                Integer.toString((int) Math.round(row.accuracy())), Integer.toString(row.bestStreak())};
        int[] widths = objectiveRuntime()
                ? new int[]{26, 26, 26, 32, 32, 32, 34, 70}
                : new int[]{28, 28, 28, 30, 55, 38, 42};
        int x = statsRight;
        for (int i = 0; i < values.length; i++) {
            drawRight(graphics, values[i], x + widths[i], y, WHITE);
            x += widths[i];
        }
    }

    private void drawClasses(GuiGraphics graphics) {
        int width = Math.min(620, this.f_96543_ - 24);
        int left = this.f_96543_ / 2 - width / 2;
        int right = left + width;
        int top = 94;
        int bottom = this.f_96544_ - 38;
        int rowHeight = 20;
        // Twenty-two pixels go to the header band; a 300-high screen fits (262 - 94 - 22) / 20 = 7
        // rows of 20 pixels.
        int visibleRows = Math.max(1, (bottom - top - 22) / rowHeight);
        List<ResultsClassRow> rows = snapshot.classes();
        scrollOffset = Mth.m_14045_(scrollOffset, 0, Math.max(0, rows.size() - visibleRows));

        graphics.m_280509_(left, top, right, bottom, PANEL);
        graphics.m_280509_(left, top, right, top + 16, PANEL_2);
        graphics.m_280137_(f_96547_, I18n.m_118938_("screen.lozariszero.results.class_summary"), this.f_96543_ / 2, top + 5, MUTED);

        // Returning early skips the row loop and shows a placeholder when the snapshot has no
        // class rows.
        if (rows.isEmpty()) {
            graphics.m_280137_(f_96547_, I18n.m_118938_("screen.lozariszero.results.no_class_data"), this.f_96543_ / 2, top + 38, MUTED);
            return;
        }
        int y = top + 23;
        int last = Math.min(rows.size(), scrollOffset + visibleRows);
        for (int index = scrollOffset; index < last; index++) {
            ResultsClassRow row = rows.get(index);
            if ((index - scrollOffset) % 2 == 1) {
                graphics.m_280509_(left + 2, y - 3, right - 2, y + 14, 0x5551F233);
            }
            // The layout runs in three bands: a coloured class name cut to 130 pixels, the stats
            // text from 145 pixels in, and K/D with damage right-aligned 9 pixels inside the right
            // edge.
            graphics.m_280056_(f_96547_, fit(ClientLocalizedText.name(row.className()), 130), left + 9, y,
                    classColor(row.classId()), true);
            String stats = I18n.m_118938_("screen.lozariszero.results.class_stats",
                    row.selections(), row.spawns(), row.kills(), row.deaths(), row.assists(), row.headshots());
            graphics.m_280056_(f_96547_, fit(stats, width - 225), left + 145, y, WHITE, false);
            String kd = I18n.m_118938_("screen.lozariszero.results.class_kd_damage",
                    formatTwoDecimals(row.killDeathRatio()), (int) Math.round(row.damage()));
            drawRight(graphics, kd, right - 9, y, MUTED);
            y += rowHeight;
        }
    }

    /**
     * True for "domination" and "search_destroy"; it selects the eight-column layout and widths.
     */
    private boolean objectiveRuntime() {
        return "domination".equals(snapshot.runtimeId()) || "search_destroy".equals(snapshot.runtimeId());
    }

    private void drawVoting(GuiGraphics graphics, int mouseX, int mouseY) {
        int width = Math.min(720, this.f_96543_ - 24);
        int left = this.f_96543_ / 2 - width / 2;
        int right = left + width;
        int top = 94;
        int bottom = this.f_96544_ - 38;
        graphics.m_280509_(left, top, right, bottom, PANEL);
        graphics.m_280509_(left, top, right, top + 22, PANEL_2);

        if (vote == null || vote.candidates().isEmpty()) {
            graphics.m_280137_(f_96547_, I18n.m_118938_("screen.lozariszero.vote.unavailable"),
                    this.f_96543_ / 2, top + 42, MUTED);
            return;
        }

        // An open vote shows the remaining seconds in gold. Otherwise, CLOSED shows the finished
        // text in green, and any other status shows the cancelled text in red.
        String title = vote.open()
                ? I18n.m_118938_("screen.lozariszero.vote.title", voteSeconds())
                : vote.status() == RotationVoteStatus.CLOSED
                ? I18n.m_118938_("screen.lozariszero.vote.finished")
                : I18n.m_118938_("screen.lozariszero.vote.cancelled");
        graphics.m_280137_(f_96547_, title, this.f_96543_ / 2, top + 7,
                vote.open() ? GOLD : vote.status() == RotationVoteStatus.CLOSED ? GREEN : RED);

        // Cards span from 30 below the panel top to 12 above its bottom. m_6375_ repeats these as
        // 124 and height minus 50, so hit areas match what is drawn.
        List<CardBounds> bounds = voteCardBounds(left, right, top + 30, bottom - 12, vote.candidates().size());
        // At most three bounds are returned, so candidates past the third are neither drawn nor
        // clickable.
        for (int index = 0; index < vote.candidates().size() && index < bounds.size(); index++) {
            RotationVoteCard item = vote.candidates().get(index);
            CardBounds card = bounds.get(index);
            boolean hovered = card.contains(mouseX, mouseY);
            boolean selected = item.candidate().key().equals(vote.selectedCandidateKey());
            boolean winner = item.candidate().key().equals(vote.winnerCandidateKey());
            // Border priority is winner, then the player's own pick, then hover. Hover only shows
            // while the vote is open.
            int border = winner ? GREEN : selected ? SELECTED : hovered && vote.open() ? GOLD : BORDER;
            graphics.m_280509_(card.left(), card.top(), card.right(), card.bottom(), border);
            graphics.m_280509_(card.left() + 2, card.top() + 2, card.right() - 2, card.bottom() - 2,
                    selected ? 0xEE162536 : PANEL_2);

            // Text inside a card is cut to the card width less 16 pixels.
            int inner = card.right() - card.left() - 16;
            graphics.m_280137_(f_96547_, fit(ClientLocalizedText.name(item.mapName()), inner),
                    (card.left() + card.right()) / 2, card.top() + 11, winner ? GREEN : WHITE);
            graphics.m_280137_(f_96547_, fit(ClientLocalizedText.name(item.modeName()), inner),
                    (card.left() + card.right()) / 2, card.top() + 27, MUTED);

            int y = card.top() + 47;
            graphics.m_280056_(f_96547_, I18n.m_118938_("screen.lozariszero.vote.players",
                    item.minimumPlayers(), item.maximumPlayers()), card.left() + 8, y, WHITE, false);
            y += 14;
            // A negative matchesSinceLast means the never-played text; zero or more is passed to
            // the last-played text.
            String history = item.matchesSinceLast() < 0
                    ? I18n.m_118938_("screen.lozariszero.vote.never_played")
                    : I18n.m_118938_("screen.lozariszero.vote.last_played", item.matchesSinceLast());
            graphics.m_280056_(f_96547_, fit(history, inner), card.left() + 8, y, MUTED, false);
            y += 14;
            graphics.m_280056_(f_96547_, fit(I18n.m_118938_("screen.lozariszero.vote.frequency", item.recentAppearances()), inner),
                    card.left() + 8, y, MUTED, false);
            y += 14;
            if (!item.tags().isEmpty()) {
                graphics.m_280056_(f_96547_, fit(String.join(" • ", item.tags()), inner),
                        card.left() + 8, y, GOLD, false);
            }

            String votes = I18n.m_118938_("screen.lozariszero.vote.votes", item.votes());
            graphics.m_280137_(f_96547_, votes, (card.left() + card.right()) / 2, card.bottom() - 24,
                    selected || winner ? GREEN : WHITE);

            // The click hint appears only for an eligible player while voting is open. The
            // spectator line appears for ineligible players whether or not the vote is open.
            if (vote.open() && vote.eligible()) {
                String click = selected
                        ? I18n.m_118938_("screen.lozariszero.vote.selected")
                        : I18n.m_118938_("screen.lozariszero.vote.click");
                graphics.m_280137_(f_96547_, click, (card.left() + card.right()) / 2, card.bottom() - 11,
                        selected ? SELECTED : MUTED);
            } else if (!vote.eligible()) {
                graphics.m_280137_(f_96547_, I18n.m_118938_("screen.lozariszero.vote.spectator"),
                        (card.left() + card.right()) / 2, card.bottom() - 11, MUTED);
            }
        }

        if (!vote.message().isBlank()) {
            graphics.m_280137_(f_96547_, fit(ClientLocalizedText.text(vote.message()), width - 20),
                    this.f_96543_ / 2, bottom - 10, MUTED);
        }
    }

    /**
     * Between one and three cards share the width less 16 pixels of padding and 8-pixel gaps, each
     * at least 90 wide, and are centred. For left 12, right 388 and three candidates, the usable
     * width is 344 and each card is 114 wide. The content is 358 wide, so the cards start at 21,
     * 143 and 265.
     */
    private List<CardBounds> voteCardBounds(int left, int right, int top, int bottom, int candidateCount) {
        List<CardBounds> result = new ArrayList<>();
        int count = Math.max(1, Math.min(3, candidateCount));
        int gap = 8;
        int usable = right - left - 16 - gap * (count - 1);
        int cardWidth = Math.max(90, usable / count);
        int contentWidth = cardWidth * count + gap * (count - 1);
        int start = (left + right - contentWidth) / 2;
        for (int index = 0; index < count; index++) {
            int cardLeft = start + index * (cardWidth + gap);
            result.add(new CardBounds(cardLeft, top, cardLeft + cardWidth, bottom));
        }
        return result;
    }

    private int voteSeconds() {
        if (vote == null) {
            return 0;
        }
        long remaining = Math.max(0L, vote.closesAt() - System.currentTimeMillis());
        // Milliseconds are rounded up to whole seconds, so 1500 ms left shows 2; a passed deadline
        // shows 0.
        return (int) Math.min(Integer.MAX_VALUE, (remaining + 999L) / 1000L);
    }

    private void drawFooter(GuiGraphics graphics) {
        String timer;
        if (vote != null && vote.open()) {
            timer = I18n.m_118938_("screen.lozariszero.vote.footer", voteSeconds(), vote.totalVotes());
        } else {
            // Ticks are turned into whole seconds at 20 per second, rounding up: 21 ticks show 2
            // seconds, and 0 ticks show 0.
            int seconds = Math.max(0, (remainingTicks + 19) / 20);
            timer = I18n.m_118938_("screen.lozariszero.results.close_in", seconds);
        }
        graphics.m_280056_(f_96547_, timer, 8, this.f_96544_ - 18, MUTED, false);

        // An empty reason is blank, so the reason line is only drawn when the snapshot carries
        // text. It is cut to a third of the width, at least 80, and right-aligned 8 pixels from
        // the edge.
        String reason = snapshot.finishReason().isBlank()
                ? ""
                : ClientLocalizedText.text(snapshot.finishReason());
        if (!reason.isBlank()) {
            String displayed = I18n.m_118938_("screen.lozariszero.results.reason", reason);
            displayed = fit(displayed, Math.max(80, this.f_96543_ / 3));
            graphics.m_280056_(f_96547_, displayed, this.f_96543_ - 8 - f_96547_.m_92895_(displayed), this.f_96544_ - 18, MUTED, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are handled only for button 0 on the maps tab while an eligible player's vote is
        // open. Everything else goes to the superclass, including clicks outside the cards.
        if (button == 0 && tab == Tab.MAPS && vote != null && vote.open() && vote.eligible()) {
            int width = Math.min(720, this.f_96543_ - 24);
            int left = this.f_96543_ / 2 - width / 2;
            int right = left + width;
            // The card layout is recomputed from the screen size instead of being stored, so it
            // stays right after a resize.
            List<CardBounds> bounds = voteCardBounds(left, right, 124, this.f_96544_ - 50, vote.candidates().size());
            for (int index = 0; index < vote.candidates().size() && index < bounds.size(); index++) {
                if (bounds.get(index).contains(mouseX, mouseY)) {
                    // Only the key is sent; the selected highlight changes when a later snapshot
                    // passed to updateVote carries a new selectedCandidateKey.
                    FenvanexZeroNetwork.castRotationVote(vote.candidates().get(index).candidate().key());
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (tab == Tab.MAPS) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // On the maps tab the wheel goes to the superclass; on the other tabs each wheel event
        // moves the list by one row. A positive delta scrolls up.
        int rows = tab == Tab.PLAYERS ? snapshot.players().size() : snapshot.classes().size();
        // Same visible row count as drawPlayers / drawClasses
        int visible = Math.max(1, (this.f_96544_ - (tab == Tab.PLAYERS ? 152 : 154)) / (tab == Tab.PLAYERS ? 15 : 20));
        int maximum = Math.max(0, rows - visible);
        scrollOffset = Mth.m_14045_(scrollOffset - (int) Math.signum(delta), 0, maximum);
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void drawRight(GuiGraphics graphics, String text, int rightX, int y, int color) {
        graphics.m_280056_(f_96547_, text, rightX - f_96547_.m_92895_(text), y, color, false);
    }
    /**
     * Text that fits is returned as is. Longer text is cut with m_92834_ to the width left after
     * the ellipsis, at least 4 pixels, and then "…" is appended.
     */
    private String fit(String text, int maximumWidth) {
        if (f_96547_.m_92895_(text) <= maximumWidth) {
            return text;
        }
        return f_96547_.m_92834_(text, Math.max(4, maximumWidth - f_96547_.m_92895_("…"))) + "…";
    }

    /**
     * Any team id other than "red" or "blue" is drawn white.
     */
    private static int teamColor(String team) {
        return switch (team) {
            case "red" -> RED;
            case "blue" -> BLUE;
            default -> WHITE;
        };
    }

    /**
     * Class ids other than the three listed are drawn white.
     */
    private static int classColor(String classId) {
        return switch (classId) {
            case "heavy" -> RED;
            case "medium" -> GOLD;
            case "light" -> GREEN;
            default -> WHITE;
        };
    }

    /**
     * Negative ratios are shown as 0.00. Locale.ROOT keeps the decimal point a dot whatever the
     * user's locale, so 1.5 becomes "1.50".
     */
    private static String formatTwoDecimals(double value) {
        return String.format(Locale.ROOT, "%.2f", Math.max(0.0D, value));
    }

    /**
     * The left and top edges are inclusive and the right and bottom edges exclusive. A point
     * exactly on a card's right edge therefore belongs to no card, and the gaps between cards
     * catch no clicks.
     */
    private record CardBounds(int left, int top, int right, int bottom) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
        }
    }
}
