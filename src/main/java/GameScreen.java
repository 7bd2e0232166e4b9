/*
 * Draws and drives the game's menu, setup, text, table and loading screens on one full-screen
 * canvas, with all shared state held in static fields. The byte screenState picks the branch in
 * paint, keyPressed, drawFooter and buildMenuItems. keyPressed moves the selection or changes
 * screenState and sets stateChanged, and the next paint rebuilds menuItems and resets per-screen
 * selection before drawing. A thread started by the constructor calls repaint about every 100 ms
 * and steps animFrame. State 0 starts a StageLoader thread, waits for loadDone, and then passes
 * returnState to Game.enterState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Labels of the current screen, built by buildMenuItems whenever the state changes or a value
     * is edited. It is null for states that buildMenuItems has no case for, such as 0 and 1, so
     * only draw paths that skip it may run there.
     */
    private static String[] menuItems = null;
    /**
     * Highlighted row. In states 7 and 12 it indexes value items rather than every row, so it only
     * takes 2, 4 or 6 in state 7 and 3 or 6 in state 12.
     */
    private static int selectedIndex = 0;
    /**
     * State to go back to when leaving the key screen 18, which can be opened from 4 or 15.
     */
    private static byte savedState = 0;
    private static HudStrings textResources;
    /**
     * Cycled 0 to 2 by run and used as the buoy sprite frame beside the selected menu row.
     */
    private static short animFrame = 0;
    /**
     * Frame of the loading icon, 0 to 15. Setting it to 6 before loading starts the animation
     * part-way through its cycle.
     */
    private static int iconFrame = 0;
    /**
     * Milliseconds between the forced collections that text screens run while they scroll.
     */
    private static int gcInterval = 2000;
    /**
     * Key presses needed on the intro state 1 before the main menu opens.
     */
    private static int introKeyPresses = 4;
    /**
     * Starts at 1, the intro state, which waits for key presses.
     */
    private static byte screenState = 1;
    /**
     * State that was showing when loading began, 7 or 13 in the shown code. drawLoading hands it
     * to enterState, and StageLoader reads it to decide whether to pick the career stage.
     */
    private static byte returnState;
    private static boolean running = false;
    /**
     * Counts presses on the intro. It is reset to 0 once the threshold is reached, so a later
     * return to state 1 counts again from zero.
     */
    private static int introKeysPressed = 0;
    /**
     * Time of the last forced collection on a text screen. keyPressed on the intro sets it far in
     * the past so the first text-screen paint collects at once.
     */
    private static long lastGcTime;
    /**
     * Paints made after loadDone turned true. It is reset by setState and decides when drawLoading
     * leaves the loading screen.
     */
    private int paintCount = 0;
    public static int screenWidth;
    private static int centerX;
    public static int screenHeight;
    private static int centerY;
    private static int headerHeight;
    private static int buttonX;
    private static int marginX;
    private static int spaceWidth;
    private static int marginY;
    /**
     * Rows of the table frame, including the header row. 3 is only a default until setScreenSize
     * computes it from the fonts.
     */
    private static int visibleRows = 3;
    /**
     * Data rows that fit below the table header (visibleRows minus 2). It bounds the vertical
     * scroll in the tables and in the best-times list.
     */
    private static int maxScroll = visibleRows - 2;
    private static int itemCount;
    /**
     * Set after every key press and cleared by most paint branches. The shown paint code draws
     * whether or not it is set.
     */
    public static boolean needsRepaint = true;
    /**
     * Direction of the automatic scroll in drawScrollingText. True adds 3 px per paint, false
     * subtracts 3 px.
     */
    private static boolean scrollDown = false;
    /**
     * Shared scroll position. Tables and the best-times list hold a row count that is 0 or
     * negative. Text screens hold a pixel offset that drifts every paint. setScreenSize sets it to
     * half the screen height.
     */
    private static int scrollOffset = 0;
    /**
     * Horizontal table scroll in steps of 20 px. It is 0 at the left edge and negative when
     * scrolled right.
     */
    private static int hScrollOffset = 0;
    /**
     * Most negative pixel shift the table may take, recomputed on every drawRankTable call.
     * keyPressed therefore compares against the value from the last paint.
     */
    private static int hScrollLimit = 0;
    /**
     * Set when screenState changes. paint consumes it to rebuild labels and reset the screen's
     * selection.
     */
    public static boolean stateChanged = false;
    /**
     * Bottom of the scrolling text, measured during each paint. The start value makes the first
     * bounce test true: scrollOffset < -(-99999 - h/2) = 99999 + h/2. So the first scroll goes
     * down.
     */
    private static int scrollBottom = -99999;
    /**
     * Background image sized to the screen plus one tile height. It is filled once by
     * createBackBuffer and drawn by drawTopBar to clear each frame.
     */
    private static Image backBuffer = null;
    /**
     * True when the chosen quick-race stage lies beyond PlayerRecords.progress. The stage name is
     * then drawn in a different colour.
     */
    private static boolean dimmed = false;
    /**
     * Set by StageLoader after GameData.loadGameImages, so the images are loaded only once across
     * loads.
     */
    public static boolean dataLoaded = false;
    /**
     * Set by hideNotify only while loading. StageLoader then skips the load and ends with
     * showEndScreen.
     */
    public static boolean hidden = false;
    private static Game game = null;
    /**
     * When true, drawLoading starts a new loader thread and clears it. setState and the
     * constructor set it back to true.
     */
    public static boolean firstFrame = true;
    /**
     * Set by StageLoader once the track file is loaded. drawLoading then waits two paints before
     * switching state.
     */
    public static boolean loadDone = false;
    /**
     * Single Runnable reused for each load; drawLoading wraps it in a new Thread every time
     * loading begins.
     */
    public static StageLoader loader;
    /**
     * State 19 accepts select only while this is 0. All shown code keeps it at 0.
     */
    public long inputDelay = 0L;
    /**
     * Milliseconds since lastGcTime, measured on text-screen paints to decide when to collect
     * again.
     */
    public long frameTime;
    /**
     * These font fields are fetched again in the constructor and set to null when the run loop
     * ends.
     */
    private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Empty override, so calls to it change nothing on this canvas.
     */
    public final void setFullScreenMode(boolean fullScreen) {
    }

    /**
     * Resets all per-screen values before a state is entered from outside. firstFrame true with
     * loadDone false means entering state 0 starts a fresh load. Every state except the intro also
     * flags stateChanged and rebuilds the labels at once.
     */
    public final void setState(byte state) {
        screenState = state;
        selectedIndex = 0;
        firstFrame = true;
        loadDone = false;
        dimmed = false;
        iconFrame = 0;
        this.inputDelay = 0L;
        animFrame = 0;
        firstFrame = true;
        this.paintCount = 0;
        if (state != 1) {
            stateChanged = true;
            menuItems = buildMenuItems();
        }
    }

    /**
     * Order matters here. The fonts and textResources must exist before setScreenSize and
     * buildMenuItems read them. GameData.headerImage and GameData.jetSkiTiles must already be
     * loaded.
     */
    public GameScreen(byte state, Game owner) {
        game = owner;
        screenState = state;
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textResources = GameData.texts;
        setScreenSize(this.getWidth(), this.getHeight());
        if (state != 1) {
            stateChanged = true;
            menuItems = buildMenuItems();
        }

        firstFrame = true;
        loadDone = false;
        dimmed = false;
        iconFrame = 0;
        this.inputDelay = 0L;
        System.gc();
        createBackBuffer();
        // running is set before start because run leaves its loop and frees the fonts as soon as
        // it sees false.
        Thread thread = new Thread(this);
        running = true;
        thread.start();
        loader = new StageLoader();
    }

    /**
     * Derives all layout values from the screen size. Example for 176x208 with a 30 px frame
     * image, a 12 px small font and a 16 px bold font: centerX 88, buttonX 158, marginX 8, marginY
     * 10, visibleRows (208-30-12)/19-2 = 6, maxScroll 4.
     */
    private static void setScreenSize(int width, int height) {
        screenWidth = width;
        centerX = screenWidth / 2;
        screenHeight = height;
        centerY = screenHeight / 2;
        buttonX = screenWidth * 90 / 100;
        marginY = screenHeight * 5 / 100;
        marginX = screenWidth * 5 / 100;
        // Text screens start their scroll half a screen down. Tables and best times reset this to
        // 0 when they open.
        scrollOffset = screenHeight / 2;
        headerHeight = GameData.headerImage.getHeight();
        spaceWidth = plainFont.charWidth(' ');
        visibleRows = (screenHeight - headerHeight - smallFont.getHeight()) / (boldFont.getHeight() + 3) - 2;
        // More than 7 frame rows are never drawn, whatever the screen height.
        if (visibleRows > 7) {
            visibleRows = 7;
        }

        maxScroll = visibleRows - 2;
        createBackBuffer();
    }

    public final void sizeChanged(int width, int height) {
        setScreenSize(width, height);
    }

    // Fills an off-screen image with the background tile.
    private static final void createBackBuffer() {
        // One tile height is added below the screen so the image is taller than the display.
        backBuffer = Image.createImage(screenWidth, screenHeight + GameData.jetSkiTiles[1].tileHeight);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(backBuffer.getGraphics());

        // The loop runs while x < screenWidth + 1, so a partial column covers the right edge. With
        // width 176 and 16 px tiles, x takes 0, 16, ... 176, which is 12 columns.
        for (int x = 0; x < screenWidth + 1; x += GameData.jetSkiTiles[1].tileWidth) {
            for (int y = 0; y < screenHeight; y += GameData.jetSkiTiles[1].tileHeight) {
                GameData.jetSkiTiles[1].drawDirectTransformed(directGraphics, x, y, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Labels are rebuilt before the switch so every draw path below sees text for the new
        // state and current settings.
        if (stateChanged) {
            menuItems = buildMenuItems();
            System.gc();
        }

        // Each case resets its own selection on the first paint after a change, clears
        // stateChanged, and then draws the top bar, its body and the soft key labels.
        switch (screenState) {
            // Loading screen: no labels, only the top bar and loading view until StageLoader
            // finishes.
            case 0:
                if (stateChanged) {
                    selectedIndex = 0;
                }

                stateChanged = false;
                drawTopBar(graphics);
                drawLoading(graphics);
                needsRepaint = false;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 13:
            case 17:
                if (stateChanged) {
                    selectedIndex = 0;
                    // With the season complete, the career hub opens on row 1 because row 0 is
                    // greyed and keyPressed keeps the selection at 1 or more.
                    if (PlayerRecords.progress == GameData.stageCount && screenState == 13) {
                        selectedIndex = 1;
                    }

                    needsRepaint = true;
                }

                stateChanged = false;
                drawTopBar(graphics);
                drawFooter(graphics);
                drawMenuFrame(graphics);
                needsRepaint = false;
                break;
            case 4:
            case 18:
                if (stateChanged) {
                    selectedIndex = 0;
                }

                stateChanged = false;
                drawTopBar(graphics);
                drawBestTimes(graphics);
                drawFooter(graphics);
                needsRepaint = false;
                break;
            case 7:
                // Quick race setup always opens on the first stage with the laps value (item 2)
                // selected. dimmed is checked against progress in the same way as changeValue
                // does.
                if (stateChanged) {
                    GameData.stageIndex = 13;
                    GameData.stageName = textResources.getStageName(13);
                    selectedIndex = 2;
                    if (GameData.stageIndex - 13 > PlayerRecords.progress) {
                        dimmed = true;
                    } else {
                        dimmed = false;
                    }

                    drawTopBar(graphics);
                }

                stateChanged = false;
                drawTopBar(graphics);
                drawListScreen(graphics);
                drawFooter(graphics);
                needsRepaint = false;
                break;
            case 10:
            case 11:
            case 20:
                // Text screens clear stateChanged inside the block. Their scroll state resets only
                // on entry, and later paints keep scrolling.
                if (stateChanged) {
                    selectedIndex = 0;
                    scrollDown = false;
                    scrollOffset = 0;
                    stateChanged = false;
                    needsRepaint = false;
                }

                drawTopBar(graphics);
                drawFooter(graphics);
                drawTextScreen(graphics);
                // A collection runs at most once per gcInterval while text scrolls. For example,
                // with gcInterval 2000 and a paint 2100 ms after lastGcTime, it collects and
                // restarts the timer.
                this.frameTime = System.currentTimeMillis() - lastGcTime;
                if (this.frameTime >= gcInterval) {
                    lastGcTime = System.currentTimeMillis();
                    System.gc();
                }
                break;
            case 12:
                // Rider setup opens with the rider/team row (item 3) selected.
                if (stateChanged) {
                    selectedIndex = 3;
                    drawFooter(graphics);
                }

                stateChanged = false;
                drawTopBar(graphics);
                drawFooter(graphics);
                drawListScreen(graphics);
                needsRepaint = false;
                break;
            case 15:
            case 16:
            case 19:
                // Tables open scrolled to the top-left corner.
                if (stateChanged) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                    hScrollOffset = 0;
                }

                stateChanged = false;
                drawTopBar(graphics);
                drawFooter(graphics);
                drawRankTable(graphics);
                needsRepaint = false;
                break;
            case 21:
                // The top bar and soft keys are drawn only on the first paint after entering.
                // Later paints draw only the warning text.
                if (stateChanged) {
                    selectedIndex = 0;
                    drawTopBar(graphics);
                    drawFooter(graphics);
                }

                stateChanged = false;
                needsRepaint = false;
                graphics.setColor(16777215);
                drawWrappedText(textResources.deleteLeaguesWarning(), centerX, headerHeight + marginY, graphics, buttonX, boldFont, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

        System.gc();
    }

    /**
     * Only a hide during loading counts. StageLoader checks hidden before it loads anything.
     */
    public final void hideNotify() {
        if (running && screenState == 0) {
            hidden = true;
        }
    }

    /**
     * hidden is cleared after the repaint request, so a load that was skipped is not retried by
     * this call.
     */
    public final void showNotify() {
        this.repaint();
        hidden = false;
    }

    private final void drawLoading(Graphics graphics) {
        // Runs once per entry into loading. Music stops and the load runs on its own thread while
        // this canvas keeps painting the progress view.
        if (firstFrame) {
            Game.sound.stop(SoundPlayer.TRACK_JETSKI);
            System.gc();

            try {
                new Thread(loader).start();
            } catch (Exception ex) {
                System.out.println(ex);
            }

            firstFrame = false;
            if (hidden) {
                System.gc();
            }
        }

        // After loadDone the screen waits for a second paint (paintCount > 1) before handing
        // control to enterState. At least one frame with the top bar is shown first.
        if (loadDone) {
            Game.sound.stop(SoundPlayer.TRACK_JETSKI);
            drawTopBar(graphics);
            ++this.paintCount;
            if (this.paintCount > 1) {
                System.gc();
                game.enterState(returnState);
                return;
            }
        } else {
            // Text rows are one plain-font height plus 3 px apart, anchored at their bottoms. The
            // label ends one row below the header and the stage name one row below that.
            int lineHeight = plainFont.getHeight() + 3;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.setFont(plainFont);
            graphics.drawString(textResources.loadingLabel(), centerX, headerHeight + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setFont(boldFont);
            graphics.drawString(GameData.stageName, centerX, headerHeight + lineHeight + lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            // The icon's right edge sits one space width left of centerX + 20, under the stage
            // name.
            drawAnimatedIcon(graphics, centerX + 20, headerHeight + lineHeight + lineHeight + 2, false);
            // Hints are stacked up from the bottom edge, with getHint(3) lowest and getHint(2)
            // just above it. With a 12 px small font (hintHeight 14), a two-line hint 3 starts at
            // screenHeight-28 and a one-line hint 2 at screenHeight-42.
            int hintHeight = smallFont.getHeight() + 2;
            int lines = countLines(textResources.getHint(3), screenWidth - 2, smallFont);
            drawWrappedText(textResources.getHint(3), centerX, screenHeight - hintHeight * lines, graphics, screenWidth - 2, smallFont, Graphics.TOP | Graphics.HCENTER);
            int totalLines = lines + countLines(textResources.getHint(2), screenWidth - 2, smallFont);
            drawWrappedText(textResources.getHint(2), centerX, screenHeight - hintHeight * totalLines, graphics, screenWidth - 2, smallFont, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Scrollable table for standings (15), team results (16) and race results (19). Column widths
     * come from header text widths, and getShortName(79) is the width sample for the name column.
     */
    private static void drawRankTable(Graphics graphics) {
        int posWidth = boldFont.stringWidth(textResources.posLabel());
        int nameWidth = boldFont.stringWidth(textResources.getShortName(79)) + 10;
        int totalWidth = boldFont.stringWidth(textResources.totalLabel()) + 4;
        int timeWidth = boldFont.stringWidth(textResources.timeLabel()) + 4;
        int lapWidth = boldFont.stringWidth(textResources.bestLapLabel()) + 4;
        int pointsWidth = boldFont.stringWidth(textResources.pointsLabel()) + 4;
        int rowHeight = boldFont.getHeight() + 3;
        // Left edge of the first race column in the standings table: the margin plus the position,
        // name and total widths, plus 15 px.
        int raceColumnsX = 10 + posWidth + nameWidth + totalWidth + 15;
        // Full width of a results table with time, points and best-lap columns, used for the
        // horizontal limit of states 16 and 19.
        int tableWidth = 10 + posWidth + nameWidth + timeWidth + pointsWidth + lapWidth + 45;
        // Each race column is as wide as the string "100000" in the plain font.
        int cellWidth = plainFont.stringWidth("100000");
        // Header baseline: one bold row plus 10 px below the header image.
        int top = rowHeight + 10 + headerHeight;
        int upEnabled = 1;
        int downEnabled = 1;
        int leftEnabled = 1;
        int rightEnabled = 1;
        graphics.setFont(plainFont);
        // State 15 scrolls across twelve race columns plus 18 px. Career race results (19) use the
        // full table width. Team results and quick-race results subtract the points width, because
        // they show one column fewer.
        if (screenState != 16 && screenState != 19) {
            if (screenState == 15) {
                // Example: raceColumnsX 120, cellWidth 36 and screenWidth 176 give -(120 + 432 +
                // 18 - 176) = -394.
                hScrollLimit = -(raceColumnsX + (cellWidth * 12 + 18) - screenWidth);
            }
        } else if (!GameData.quickMode && screenState != 16) {
            hScrollLimit = -(tableWidth - screenWidth);
        } else {
            hScrollLimit = -(tableWidth - screenWidth - pointsWidth);
        }

        // The vertical limit is in rows: down stops once maxOpponents - maxScroll rows are above
        // the view. keyPressed clamps against opponentCount, which case 13 sets to maxOpponents
        // before opening these tables.
        if (scrollOffset <= -(GameData.maxOpponents - maxScroll)) {
            downEnabled = 0;
        }

        if (scrollOffset >= 0) {
            upEnabled = 0;
        }

        // Right is shown disabled one cell before the key limit. With limit -394 and cellWidth 36:
        // at hScrollOffset -19, -380 <= -358, so the arrow shows disabled.
        if (hScrollOffset * 20 <= hScrollLimit + cellWidth) {
            rightEnabled = 0;
        }

        if (hScrollOffset >= 0) {
            leftEnabled = 0;
        }

        // A negative inset narrows the frame: with inset -10, drawTableFrame fills from x 17 with
        // width screenWidth - 34.
        drawTableFrame(graphics, -10);
        if (screenState == 15) {
            drawTableFrame(graphics, -10);
            graphics.setColor(16777215);
            graphics.setFont(boldFont);
            graphics.drawString(textResources.championshipTableLabel(), centerX, top - 1, Graphics.BOTTOM | Graphics.HCENTER);
            // Header pass: the clip covers the whole frame height, and only the horizontal scroll
            // is applied, so column titles stay fixed vertically.
            graphics.setClip(16, top, screenWidth - 13 - 20, rowHeight * visibleRows);
            graphics.setColor(16777215);
            graphics.setFont(plainFont);
            graphics.translate(hScrollOffset * 20, 0);
            graphics.drawLine(20 + posWidth - 4, top, 20 + posWidth - 4, top + rowHeight * visibleRows);
            graphics.drawLine(20 + posWidth + nameWidth - 4, top, 20 + posWidth + nameWidth - 4, top + rowHeight * visibleRows);
            graphics.drawString(textResources.posLabel(), 20, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(textResources.riderHeaderLabel(), 20 + posWidth, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(textResources.totalLabel(), 20 + posWidth + nameWidth, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            int raceId = 32;
            int column = 0;
            // Course ids 32 to 43 give twelve columns, placed one cellWidth apart from
            // raceColumnsX.
            while (raceId <= 43) {
                graphics.drawString(textResources.getCourseCode(raceId), raceColumnsX + column * cellWidth, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawLine(raceColumnsX + column * cellWidth - 5, top, raceColumnsX + column * cellWidth - 5, top + rowHeight * visibleRows);
                raceId++;
                column++;
            }

            graphics.translate(-(hScrollOffset * 20), 0);
            // Body pass: the clip starts below the header row, then the rows are shifted by
            // scrollOffset whole rows and by the horizontal scroll.
            graphics.setClip(16, top + rowHeight, screenWidth - 13 - 20, rowHeight * (visibleRows - 1));
            graphics.translate(0, scrollOffset * rowHeight);
            graphics.translate(hScrollOffset * 20, 0);
            // Positions run from 1 to maxOpponents+1, so sortLabels, sortKeys and slotTallySorted
            // need maxOpponents+1 rows. slotTallySorted also needs 12 columns.
            int position = 1;
            int row = 2;
            while (position < GameData.maxOpponents + 2) {
                // The row whose name equals GameData.shortName is drawn in a different colour.
                if (PlayerRecords.sortLabels[position - 1].equals(GameData.shortName)) {
                    graphics.setColor(16777062);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(String.valueOf(position), 20, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(PlayerRecords.sortLabels[position - 1], 20 + posWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(String.valueOf(PlayerRecords.sortKeys[position - 1]), 20 + posWidth + nameWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                int scoreRace = 32;
                int scoreColumn = 0;
                while (scoreRace <= 43) {
                    graphics.drawString(String.valueOf(PlayerRecords.slotTallySorted[position - 1][scoreColumn]), raceColumnsX + scoreColumn * cellWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    scoreRace++;
                    scoreColumn++;
                }

                position++;
                row++;
            }

            // Both translations are undone before the arrows are drawn, so the arrows use screen
            // coordinates.
            graphics.translate(0, -(scrollOffset * rowHeight));
            graphics.translate(-(hScrollOffset * 20), 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else if (screenState == 19 || screenState == 16) {
            // The second data column is best lap for race results and points for team results. Its
            // offset is the width of the column before it.
            int valueOffset;
            String valueHeader;
            if (screenState == 19) {
                valueOffset = timeWidth;
                valueHeader = textResources.bestLapLabel();
            } else {
                valueOffset = pointsWidth;
                valueHeader = textResources.pointsLabel();
            }

            drawTableFrame(graphics, -10);
            graphics.setColor(16777215);
            graphics.setFont(boldFont);
            graphics.drawString(textResources.raceResultsLabel(), centerX, top - 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setClip(16, top, screenWidth - 13 - 20, rowHeight * visibleRows);
            graphics.translate(hScrollOffset * 20, 0);
            graphics.setFont(plainFont);
            graphics.drawString(textResources.posLabel(), 20, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(textResources.riderHeaderLabel(), 20 + posWidth, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(textResources.timeLabel(), 20 + posWidth + nameWidth, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(valueHeader, 20 + posWidth + nameWidth + valueOffset, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
            // Career race results add a points column after best lap. Quick races have no points.
            if (!GameData.quickMode && screenState == 19) {
                graphics.drawString(textResources.pointsLabel(), 20 + posWidth + nameWidth + lapWidth + pointsWidth, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawLine(20 + posWidth + nameWidth + lapWidth + pointsWidth - 4, top, 20 + posWidth + nameWidth + lapWidth + pointsWidth - 4,
                        top + rowHeight * visibleRows);
            }

            graphics.drawLine(20 + posWidth - 4, top, 20 + posWidth - 4, top + rowHeight * visibleRows);
            graphics.drawLine(20 + posWidth + nameWidth - 4, top, 20 + posWidth + nameWidth - 4, top + rowHeight * visibleRows);
            graphics.drawLine(20 + posWidth + nameWidth + valueOffset - 4, top, 20 + posWidth + nameWidth + valueOffset - 4, top + rowHeight * visibleRows);
            graphics.translate(-(hScrollOffset * 20), 0);
            graphics.setClip(16, top + rowHeight, screenWidth - 13 - 20, rowHeight * (visibleRows - 1));
            graphics.translate(0, scrollOffset * rowHeight);
            graphics.translate(hScrollOffset * 20, 0);
            int position = 1;
            int row = 2;
            // Rows are drawn from array index opponentCount down to 0, so the last entry becomes
            // position 1. The arrays need opponentCount+1 entries.
            int index = GameData.opponentCount;
            while (position < GameData.opponentCount + 2) {
                if (screenState == 19) {
                    // Race results read label, race time, best lap and points from slot objects.
                    // Team results read the parallel slotNames, slotTimes and slotPoints arrays.
                    if (PlayerRecords.slots[index].label.equals(GameData.shortName)) {
                        graphics.setColor(16777062);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.drawString(String.valueOf(position), 20, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(PlayerRecords.slots[index].label, 20 + posWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(formatTime(PlayerRecords.slots[index].raceTime), 20 + posWidth + nameWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(formatTime(PlayerRecords.slots[index].bestLap), 20 + posWidth + nameWidth + valueOffset, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    if (!GameData.quickMode) {
                        graphics.drawString(String.valueOf(PlayerRecords.slots[index].points), 20 + posWidth + nameWidth + lapWidth + pointsWidth, top + rowHeight * row,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    if (PlayerRecords.slotNames[index].equals(GameData.shortName)) {
                        graphics.setColor(16777062);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.drawString(String.valueOf(position), 20, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(PlayerRecords.slotNames[index], 20 + posWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(formatTime(PlayerRecords.slotTimes[index]), 20 + posWidth + nameWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(String.valueOf(PlayerRecords.slotPoints[index]), 20 + posWidth + nameWidth + valueOffset, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                }

                position++;
                row++;
                index--;
            }

            graphics.translate(0, -(scrollOffset * rowHeight));
            graphics.translate(-(hScrollOffset * 20), 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Arrow sprites 0 to 3 are left, right, up and down when that way can still scroll.
        // Sprites 4 to 7, in the same order, are drawn when it cannot.
        if (leftEnabled != 0) {
            // The side arrows are centred in the area below 38 px. For a 208 px screen: (208 - 38)
            // / 2 - 4 + 38 = 119.
            drawArrow(0, 2, (screenHeight - 38) / 2 - 4 + 38, graphics);
        } else {
            drawArrow(4, 2, (screenHeight - 38) / 2 - 4 + 38, graphics);
        }

        if (rightEnabled != 0) {
            drawArrow(1, screenWidth - 11, (screenHeight - 38) / 2 - 4 + 38, graphics);
        } else {
            drawArrow(5, screenWidth - 11, (screenHeight - 38) / 2 - 4 + 38, graphics);
        }

        if (upEnabled != 0) {
            drawArrow(2, centerX - 4, headerHeight, graphics);
        } else {
            drawArrow(6, centerX - 4, headerHeight, graphics);
        }

        if (downEnabled != 0) {
            drawArrow(3, centerX - 4, screenHeight - 11, graphics);
        } else {
            drawArrow(7, centerX - 4, screenHeight - 11, graphics);
        }
    }

    /**
     * Draws the header image and a striped box of visibleRows rows, with a line under the first
     * (header) row.
     */
    private static void drawTableFrame(Graphics graphics, int inset) {
        int rowHeight = boldFont.getHeight() + 3;
        // Uses +8 where callers use +10, so the stripes start at top + 3, which is 1 px below the
        // callers' top.
        int top = rowHeight + 8 + headerHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(GameData.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Rows alternate between two fill colours, starting with the even colour on row 0.
        for (int row = 0; row < visibleRows; ++row) {
            if (row % 2 > 0) {
                graphics.setColor(-13408615);
            } else {
                graphics.setColor(-13395508);
            }

            // Example with inset 0 on a 176 px screen: each stripe runs from x 7 with width 162.
            graphics.fillRect(7 - inset, top + 3 + rowHeight * row, screenWidth - 14 + inset + inset, rowHeight);
        }

        graphics.setColor(-1);
        graphics.drawLine(6 - inset, top + 3 + rowHeight, screenWidth - 7 + inset, top + 3 + rowHeight);
        graphics.drawLine(6 - inset, top + 2, screenWidth - 7 + inset, top + 2);
        graphics.drawLine(6 - inset, top + 2, 6 - inset, top + 3 + rowHeight * visibleRows);
        graphics.drawLine(6 - inset, top + 3 + rowHeight * visibleRows, screenWidth - 7 + inset, top + 3 + rowHeight * visibleRows);
        graphics.drawLine(screenWidth - 7 + inset, top + 2, screenWidth - 7 + inset, top + 3 + rowHeight * visibleRows);
    }

    /**
     * Best-times (4) and key (18) screens: a twelve-row list with a course-code column on the
     * left, scrolled vertically by whole rows.
     */
    private static void drawBestTimes(Graphics graphics) {
        int rowHeight = boldFont.getHeight() + 3;
        int top = rowHeight + 10 + headerHeight;
        int upEnabled = 0;
        int downEnabled = 0;
        int labelWidth = plainFont.stringWidth(textResources.courseLabel());
        // Down is enabled until the bottom bound used by keyPressed. With maxScroll 4, that bound
        // is scrollOffset -7.
        if (scrollOffset != -(11 - maxScroll)) {
            downEnabled = 1;
        }

        if (scrollOffset < 0) {
            upEnabled = 1;
        }

        drawTableFrame(graphics, 0);
        graphics.setColor(16777215);
        graphics.drawLine(labelWidth + 6, top, labelWidth + 6, top + rowHeight * visibleRows);
        graphics.drawLine(labelWidth + 7, top, labelWidth + 7, top + rowHeight * visibleRows);
        // The area right of the label column is split into six parts, and the three times are
        // centred on parts 1, 3 and 5.
        int columnWidth = (screenWidth - (labelWidth + 7)) / 6;
        if (screenState == 4) {
            graphics.setColor(16777215);
            graphics.setFont(boldFont);
            graphics.drawString(textResources.bestTimesLabel(), centerX, top, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setFont(plainFont);
            graphics.drawString(textResources.firstLabel(), labelWidth + 5 + columnWidth, top + rowHeight, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(textResources.secondLabel(), labelWidth + 5 + columnWidth * 3, top + rowHeight, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(textResources.thirdLabel(), labelWidth + 5 + columnWidth * 5, top + rowHeight, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (screenState == 18) {
            graphics.setColor(16777215);
            graphics.setFont(boldFont);
            graphics.drawString(textResources.keyLabel(), centerX, top, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setFont(plainFont);
            graphics.drawString(textResources.trackNameLabel(), labelWidth + 14, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.setFont(plainFont);
        graphics.setColor(16777215);
        graphics.drawString(textResources.courseLabel(), 10, top + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
        // The clip excludes the header row, so scrolled rows slide under it.
        graphics.setClip(7, top + rowHeight + 1, screenWidth - 14, (visibleRows - 1) * rowHeight);
        graphics.translate(0, scrollOffset * rowHeight);
        if (screenState == 4) {
            int raceId = 32;
            int row = 2;
            while (raceId <= 43) {
                graphics.drawString(textResources.getCourseCode(raceId), 10, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                // bestTimes needs 12 rows of at least 3 times, in track order.
                graphics.drawString(formatTime(PlayerRecords.bestTimes[row - 2][0]), labelWidth + 5 + columnWidth, top + rowHeight * row, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(formatTime(PlayerRecords.bestTimes[row - 2][1]), labelWidth + 5 + columnWidth * 3, top + rowHeight * row, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(formatTime(PlayerRecords.bestTimes[row - 2][2]), labelWidth + 5 + columnWidth * 5, top + rowHeight * row, Graphics.BOTTOM | Graphics.HCENTER);
                raceId++;
                row++;
            }
        } else if (screenState == 18) {
            int raceId = 32;
            int row = 2;
            while (raceId <= 43) {
                graphics.drawString(textResources.getCourseCode(raceId), 10, top + rowHeight * row, Graphics.BOTTOM | Graphics.LEFT);
                raceId++;
                row++;
            }

            int stageId = 13;
            int stageRow = 2;
            while (stageId <= 24) {
                graphics.drawString(textResources.getStageName(stageId), labelWidth + 14, top + rowHeight * stageRow, Graphics.BOTTOM | Graphics.LEFT);
                stageId++;
                stageRow++;
            }
        }

        // The translation is undone before the arrows are drawn at fixed screen positions.
        graphics.translate(0, -(scrollOffset * rowHeight));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (upEnabled != 0) {
            drawArrow(2, centerX - 4, top - rowHeight - 10, graphics);
        } else {
            drawArrow(6, centerX - 4, top - rowHeight - 10, graphics);
        }

        if (downEnabled != 0) {
            drawArrow(3, centerX - 4, screenHeight - 12, graphics);
        } else {
            drawArrow(7, centerX - 4, screenHeight - 12, graphics);
        }
    }

    /**
     * Clears the frame with the prebuilt background and draws a 30 px bar split into two coloured
     * halves, with the header image centred on it.
     */
    private static void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, screenWidth, 30);
        graphics.setColor(-1834751);
        graphics.fillRect(0, 2, centerX, 25);
        graphics.setColor(-4390655);
        graphics.fillRect(centerX, 2, centerX, 25);
        graphics.drawImage(GameData.headerImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawMenuFrame(Graphics graphics) {
        itemCount = menuItems.length;
        // Drawing is clipped to below the header. Text wraps within buttonX - 20 px.
        graphics.setClip(0, headerHeight + 1, screenWidth, screenHeight - 1);
        drawMenuItems(graphics, headerHeight + 1, buttonX - 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Setup screens: state 12 gets the rider layout, and other states, which is state 7 in the
     * shown code, get the quick race layout.
     */
    private static void drawListScreen(Graphics graphics) {
        itemCount = menuItems.length;
        int left = marginX;
        int width = buttonX;
        int top = headerHeight;
        int height = screenHeight - top;
        graphics.setClip(0, top, screenWidth, height);
        if (screenState != 12) {
            drawQuickRaceSetup(graphics, menuItems, left, top, width);
        } else {
            drawRiderSelection(graphics, menuItems, left, top, width);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Lays out the six rider-setup labels at fixed rows below a double rule. Returns the y of the
     * selected row, or 0 if none matched.
     */
    private static int drawRiderSelection(Graphics graphics, String[] items, int left, int top, int width) {
        itemCount = items.length;
        int rowHeight = boldFont.getHeight() + 3;
        int extraOffset = 0;
        int selectedY = 0;
        int baseY = top + rowHeight / 2;
        // Rows stretch when eight bold rows and the header fit. Example: 208 px screen, 30 px
        // header, 16 px bold font gives rowHeight 19, and 19 * 8 + 30 = 182 < 208, so rowHeight
        // becomes (208 - 30 - 19) / 7 = 22.
        if (rowHeight * 8 + headerHeight < screenHeight) {
            rowHeight = (screenHeight - headerHeight - rowHeight) / 7;
            baseY = top + rowHeight;
        }

        graphics.setColor(16777215);
        // A two-pixel rule half a row below baseY separates the title from the fields.
        graphics.drawLine(left + 4, baseY + rowHeight / 2, left + width - 8, baseY + rowHeight / 2);
        graphics.drawLine(left + 4, baseY + rowHeight / 2 - 1, left + width - 8, baseY + rowHeight / 2 - 1);

        for (int index = 0; index < itemCount; ++index) {
            int x = left + width / 2;
            int y;
            // Item 0 is the title above the rule and item 1 its label. Items 2 and 3 are the rider
            // and team names, 20 px left of centre. Items 4 and 5 are the laps label and value,
            // which share row 4.
            if (index == 0) {
                y = baseY - rowHeight / 2;
            } else if (index == 1) {
                y = baseY + rowHeight;
            } else if (index == 2) {
                x -= 20;
                y = baseY + rowHeight * index;
            } else if (index == 3) {
                x -= 20;
                y = baseY + rowHeight * index;
                // getTeamName(68) is the width sample used to place the arrows around the team row.
                if (index == selectedIndex) {
                    int arrowY = y + plainFont.getHeight() / 2 - 5;
                    int leftArrowX = x - plainFont.stringWidth(textResources.getTeamName(68)) / 2 - 10;
                    int rightArrowX = x + plainFont.stringWidth(textResources.getTeamName(68)) / 2;
                    drawArrow(0, leftArrowX, arrowY, graphics);
                    drawArrow(1, rightArrowX, arrowY, graphics);
                }
            } else if (index == 4) {
                // The laps label is shifted left by half the width of the label plus one digit, so
                // label and value sit around the centre.
                x -= boldFont.stringWidth(textResources.lapsLabel() + "0") / 2;
                y = baseY + rowHeight * 4;
            } else {
                x += (boldFont.stringWidth("0") + 10 + 10) / 2;
                y = baseY + rowHeight * 4;
                // selectedIndex 6 stands for the laps value drawn as item 5, matching the laps
                // branch of changeValue.
                if (selectedIndex == 6) {
                    int arrowY = y + plainFont.getHeight() / 2 - 5;
                    int leftArrowX = x - plainFont.stringWidth("0") - 10;
                    int rightArrowX = x + plainFont.stringWidth("0");
                    drawArrow(0, leftArrowX, arrowY, graphics);
                    drawArrow(1, rightArrowX, arrowY, graphics);
                }
            }

            // riderIndex runs from 26 to 31 (see changeValue), which gives sprites 0 to 5.
            int spriteIndex = GameData.riderIndex - 26;
            // The rider's head sprite follows riderIndex, so it changes as soon as changeValue
            // steps the rider.
            GameData.headSprites[spriteIndex].drawAnchored(graphics, left + width - 6, baseY + rowHeight * 2, Graphics.TOP | Graphics.RIGHT);
            if (index == 0) {
                graphics.setColor(215, 238, 250);
            } else if (index == 5 && selectedIndex == 6) {
                graphics.setColor(16763955);
            } else if (index == 2 && selectedIndex == 3) {
                graphics.setColor(16763955);
            } else if (index == 3 && selectedIndex == 3) {
                graphics.setColor(16763955);
            } else {
                graphics.setColor(16777215);
            }

            int lines = countLines(items[index], width, boldFont);
            if (index == 3) {
                drawWrappedText(items[index], x, y + extraOffset, graphics, width, plainFont, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawWrappedText(items[index], x, y + extraOffset, graphics, width, boldFont, Graphics.TOP | Graphics.HCENTER);
            }

            // Two-line rows report a point one full row down, and single-line rows a point half a
            // row down.
            if (index == selectedIndex) {
                if (lines > 1) {
                    selectedY = y + extraOffset + rowHeight;
                } else {
                    selectedY = y + extraOffset + rowHeight / 2;
                }
            }

            // Each extra wrapped line pushes every later row down by a full row.
            if (lines > 1) {
                extraOffset += rowHeight * (lines - 1);
            }
        }

        return selectedY;
    }

    /**
     * Sprite index 0 to 7: left, right, up, down, then the same four in their disabled form, as
     * drawRankTable uses them.
     */
    private static final void drawArrow(int arrow, int x, int y, Graphics graphics) {
        GameData.arrowSprites[arrow].drawAnchored(graphics, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one frame of the spinning jet-ski icon and advances the frame. Every call moves the
     * animation on by one step.
     */
    private static final void drawAnimatedIcon(Graphics graphics, int x, int y, boolean withSprite) {
        int spriteIndex = GameData.riderIndex - 26;
        if (withSprite) {
            GameData.headSprites[spriteIndex].drawAnchored(graphics, centerX + spaceWidth, centerY, Graphics.TOP | Graphics.LEFT);
        }

        // iconFrame cycles from 0 to 15, so Clock.flipFrames and Clock.frameMap need 16
        // entries. The icon ends one space width left of x.
        if (Clock.flipFrames[iconFrame]) {
            GameData.jetSkiGreenSprites[Clock.frameMap[iconFrame]].drawDirect(graphics, x - GameData.jetSkiGreenSprites[Clock.frameMap[iconFrame]].tileWidth - spaceWidth, y, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            GameData.jetSkiGreenSprites[Clock.frameMap[iconFrame]].drawDirect(graphics, x - GameData.jetSkiGreenSprites[Clock.frameMap[iconFrame]].tileWidth - spaceWidth, y, 0);
        }

        ++iconFrame;
        if (iconFrame >= 16) {
            iconFrame = 0;
        }
    }

    /**
     * Lays out the seven quick-race labels. Arrows appear beside whichever value (laps 2, stage 4,
     * opponents 6) is selected. Returns the selected row's y in the same way as
     * drawRiderSelection.
     */
    private static int drawQuickRaceSetup(Graphics graphics, String[] items, int left, int top, int width) {
        itemCount = items.length;
        int y = 0;
        int rowHeight = boldFont.getHeight() + 3;
        int extraOffset = 0;
        int selectedY = 0;
        int baseY = top + rowHeight / 2;
        // Same stretch rule as drawRiderSelection, but the free height is split by the number of
        // items.
        if (rowHeight * 8 + headerHeight < screenHeight) {
            rowHeight = (screenHeight - headerHeight - rowHeight) / itemCount;
            baseY = top + rowHeight;
        }

        graphics.setColor(16777215);
        graphics.drawLine(left + 4, baseY + rowHeight / 2, left + width - 8, baseY + rowHeight / 2);
        graphics.drawLine(left + 4, baseY + rowHeight / 2 - 1, left + width - 8, baseY + rowHeight / 2 - 1);

        // Items pair as label and value: 1 with 2 on one row, then 3 above 4 and 5 above 6 on
        // separate rows.
        for (int index = 0; index < itemCount; ++index) {
            int x = left + width / 2;
            if (index == 0) {
                y = baseY - rowHeight / 2;
                graphics.setColor(215, 238, 250);
            } else if (index == 1) {
                x -= boldFont.stringWidth(textResources.lapsLabel() + "0") / 2;
                y = baseY + rowHeight;
            } else if (index == 2) {
                x += (boldFont.stringWidth("0") + 10 + 10) / 2;
                y = baseY + rowHeight;
                if (selectedIndex == 2) {
                    int arrowY = y + 4;
                    int leftArrowX = x - plainFont.stringWidth("0") - 10;
                    int rightArrowX = x + plainFont.stringWidth("0");
                    drawArrow(0, leftArrowX, arrowY, graphics);
                    drawArrow(1, rightArrowX, arrowY, graphics);
                }
            } else if (index == 3) {
                y = baseY + rowHeight * 2;
            } else if (index == 4) {
                y = baseY + rowHeight * 3;
                if (selectedIndex == 4) {
                    int arrowY = y + 4;
                    // The stage-name arrows sit seven digit widths either side of centre, wider
                    // than the single-digit laps and opponents values.
                    int leftArrowX = x - plainFont.stringWidth("0000000") - 10;
                    int rightArrowX = x + plainFont.stringWidth("0000000");
                    drawArrow(0, leftArrowX, arrowY, graphics);
                    drawArrow(1, rightArrowX, arrowY, graphics);
                }
            } else if (index == 5) {
                y = baseY + rowHeight * 4;
            } else if (index == 6) {
                y = baseY + rowHeight * 5;
                if (selectedIndex == 6) {
                    int arrowY = y + 4;
                    int leftArrowX = x - plainFont.stringWidth("0") - 10;
                    int rightArrowX = x + plainFont.stringWidth("0");
                    drawArrow(0, leftArrowX, arrowY, graphics);
                    drawArrow(1, rightArrowX, arrowY, graphics);
                }
            }

            // The title keeps its own colour. A dimmed stage name uses its grey even while
            // selected.
            if (index != 0) {
                graphics.setColor(index != selectedIndex ? 16777215 : 16763955);
                if (index == 4 && dimmed) {
                    graphics.setColor(13421772);
                }
            }

            int lines = countLines(items[index], width, boldFont);
            drawWrappedText(items[index], x, y + extraOffset, graphics, width, boldFont, Graphics.TOP | Graphics.HCENTER);
            if (index == selectedIndex) {
                if (lines > 1) {
                    selectedY = y + extraOffset + rowHeight;
                } else {
                    selectedY = y + extraOffset + rowHeight / 2;
                }
            }

            if (lines > 1) {
                extraOffset += rowHeight * (lines - 1);
            }
        }

        return selectedY;
    }

    /**
     * Text screens draw below a 38 px band. Story (20) adds a title at y 40 and starts its text 17
     * px lower in a shorter area.
     */
    private static void drawTextScreen(Graphics graphics) {
        itemCount = menuItems.length;
        int x = centerX;
        int width = screenWidth;
        int height = screenHeight - 38;
        graphics.setClip(0, 38, screenWidth, screenHeight - 38);
        if (screenState != 20) {
            drawScrollingText(graphics, menuItems, x, 38, width, height);
            drawArrow(2, centerX - 4, 41, graphics);
            drawArrow(3, centerX - 4, screenHeight - 10, graphics);
        } else {
            graphics.setFont(plainFont);
            drawScrollingText(graphics, menuItems, x, 55, width, height - 15);
            graphics.setFont(boldFont);
            graphics.drawString(textResources.climberLabel(), centerX, 40, Graphics.TOP | Graphics.HCENTER);
            drawArrow(2, centerX - 4, 58, graphics);
            drawArrow(3, centerX - 4, screenHeight - 10, graphics);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Scrolls text automatically by 3 px per paint and bounces between the top and the measured
     * bottom. keyPressed can nudge it and flip the direction.
     */
    private static void drawScrollingText(Graphics graphics, String[] lines, int x, int top, int width, int height) {
        itemCount = lines.length;
        int lineHeight = plainFont.getHeight() + 3;
        int extraOffset = 0;
        int startY = top + 30;
        if (screenState == 20) {
            // The direction flips to down once the offset passes the bottom less half a screen.
            // For example, scrollBottom 600 on a 208 px screen flips at scrollOffset < -496. It
            // flips back to up once the offset is above 0.
            if (scrollOffset < -(scrollBottom - screenHeight / 2)) {
                scrollDown = true;
            } else if (scrollOffset > 0) {
                scrollDown = false;
            }
        } else if (scrollOffset < -(scrollBottom - screenHeight / 2)) {
            scrollDown = true;
        } else if (scrollOffset > 0) {
            scrollDown = false;
        }

        scrollOffset += scrollDown ? 3 : -3;
        // The clip leaves 15 px free at top and bottom of the text area, so lines fade in and out
        // at those edges.
        graphics.setClip(x - width / 2, top + 15, width, height - 30);
        graphics.translate(0, scrollOffset);
        graphics.setColor(255, 255, 255);

        for (int index = 0; index < itemCount; ++index) {
            // Rows start one line apart, and extraOffset adds space for earlier items that
            // wrapped.
            int lineY = startY + lineHeight * index;
            int count = countLines(lines[index], width, plainFont);
            drawWrappedText(lines[index], x, lineY + extraOffset, graphics, width, plainFont, Graphics.TOP | Graphics.HCENTER);
            if (count > 1) {
                extraOffset += lineHeight * (count - 1);
            }

            if (index == itemCount - 1) {
                // Recorded without extraOffset, from the last item's start plus its line heights.
                // The next paint uses it for the bounce test.
                scrollBottom = lineY + count * plainFont.getHeight();
            }
        }

        graphics.translate(0, -scrollOffset);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Plain vertical menu. The selected row gets a buoy on each side and its own colour. Rows
     * stretch to fill the height when eight rows fit.
     */
    private static void drawMenuItems(Graphics graphics, int top, int width) {
        itemCount = menuItems.length;
        int extraOffset = 0;
        int fontHeight;
        int rowHeight = (fontHeight = boldFont.getHeight()) + 3;
        if (rowHeight * 8 + headerHeight < screenHeight) {
            // Example: 208 px screen, 30 px header, 16 px font gives rowHeight 19, and 182 < 208,
            // so rowHeight becomes (208 - 30 - 19) / 8 = 19.
            rowHeight = (screenHeight - headerHeight - rowHeight) / 8;
        }

        for (int index = 0; index < itemCount; ++index) {
            int y = top + rowHeight * index;
            if (index == selectedIndex) {
                // animFrame cycles from 0 to 2, so GameData.buoySprites needs 3 frames.
                GameData.buoySprites[animFrame].draw(graphics, 3, y + extraOffset + 1);
                GameData.buoySprites[animFrame].draw(graphics, screenWidth - 17, y + extraOffset + 1);
                graphics.setColor(16763955);
                int selectedLines;
                // Wrapped rows push later rows down by the font height per extra line, not by the
                // stretched row height.
                if ((selectedLines = drawWrappedText(menuItems[index], centerX, y + extraOffset + 3, graphics, width, boldFont, Graphics.TOP | Graphics.HCENTER)) > 1) {
                    extraOffset += fontHeight * (selectedLines - 1);
                }
            } else if (screenState != 5 && screenState != 13 || PlayerRecords.progress != 0) {
                // A finished season greys out the first career item
                if (PlayerRecords.progress == GameData.stageCount && screenState == 13 && index == 0) {
                    graphics.setColor(192, 192, 192);
                    int lines;
                    if ((lines = drawWrappedText(menuItems[index], centerX, y + extraOffset + 3, graphics, width, boldFont, Graphics.TOP | Graphics.HCENTER)) > 1) {
                        extraOffset += fontHeight * (lines - 1);
                    }
                } else {
                    graphics.setColor(255, 255, 255);
                    int lines;
                    if ((lines = drawWrappedText(menuItems[index], centerX, y + extraOffset + 3, graphics, width, boldFont, Graphics.TOP | Graphics.HCENTER)) > 1) {
                        extraOffset += fontHeight * (lines - 1);
                    }
                }
            } else {
                graphics.setColor(192, 192, 192);
                int lines;
                if ((lines = drawWrappedText(menuItems[index], centerX, y + extraOffset + 3, graphics, width, boldFont, Graphics.TOP | Graphics.HCENTER)) > 1) {
                    extraOffset += fontHeight * (lines - 1);
                }
            }
        }
    }

    /**
     * Steps the value behind the selected item in setup states 12 and 7 by delta (left -1, right
     * +1), then rebuilds the labels so the new value shows.
     */
    private static final void changeValue(int delta) {
        if (screenState == 12) {
            if (selectedIndex == 3) {
                // Name and team step together over ranges of equal length, 26 to 31 and 68 to 73,
                // so they stay in step as long as they start in step. shortNameIndex is riderIndex
                // + 48, giving 74 to 79.
                GameData.riderIndex += delta;
                GameData.teamIndex += delta;
                // The rider wraps round rather than clamping: 31 + 1 gives 26 and 26 - 1 gives 31.
                if (GameData.riderIndex > 31) {
                    GameData.riderIndex = 26;
                } else if (GameData.riderIndex < 26) {
                    GameData.riderIndex = 31;
                }

                GameData.riderName = textResources.getFullName(GameData.riderIndex);
                GameData.shortNameIndex = GameData.riderIndex + 48;
                GameData.shortName = textResources.getShortName(GameData.shortNameIndex);
                if (GameData.teamIndex > 73) {
                    GameData.teamIndex = 68;
                } else if (GameData.teamIndex < 68) {
                    GameData.teamIndex = 73;
                }

                GameData.teamName = textResources.getTeamName(GameData.teamIndex);
            } else if (selectedIndex == 6) {
                // Laps clamp to the range 2 to 9 and do not wrap.
                GameData.laps += delta;
                if (GameData.laps > 9) {
                    GameData.laps = 9;
                } else if (GameData.laps < 2) {
                    GameData.laps = 2;
                }
            }
        } else if (screenState == 7) {
            if (selectedIndex == 2) {
                GameData.laps += delta;
                if (GameData.laps > 9) {
                    GameData.laps = 9;
                } else if (GameData.laps < 2) {
                    GameData.laps = 2;
                }
            } else if (selectedIndex == 4) {
                // Stages clamp to 13 to 24. A stage further than progress past 13 is marked
                // dimmed. For example, with progress 2, stage 16 (16 - 13 = 3 > 2) is dimmed.
                GameData.stageIndex += delta;
                if (GameData.stageIndex > 24) {
                    GameData.stageIndex = 24;
                } else if (GameData.stageIndex < 13) {
                    GameData.stageIndex = 13;
                }

                if (GameData.stageIndex - 13 > PlayerRecords.progress) {
                    dimmed = true;
                } else {
                    dimmed = false;
                }

                GameData.stageName = textResources.getStageName(GameData.stageIndex);
            } else if (selectedIndex == 6) {
                // Opponents clamp to the range 0 to 5.
                GameData.opponentCount += delta;
                if (GameData.opponentCount > 5) {
                    GameData.opponentCount = 5;
                } else if (GameData.opponentCount < 0) {
                    GameData.opponentCount = 0;
                }
            }
        }

        menuItems = buildMenuItems();
    }

    /**
     * Draws the soft key labels for the current state: the left label indented one space from the
     * bottom-left, the right label flush to the bottom-right.
     */
    private static void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);
        int spacing = smallFont.charWidth(' ');
        switch (screenState) {
            case 2:
                graphics.drawString(textResources.selectLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.exitLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 3:
            case 5:
            case 13:
                graphics.drawString(textResources.selectLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 4:
            case 15:
                graphics.drawString(textResources.keyLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 6:
            case 17:
                graphics.drawString(textResources.yesLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.noLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 7:
                graphics.drawString(textResources.goLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 8:
                graphics.drawString(textResources.selectLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 10:
            case 11:
            case 18:
            case 20:
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 12:
                graphics.drawString(textResources.continueLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 16:
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 19:
                graphics.drawString(textResources.continueLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 21:
                graphics.drawString(textResources.continueLabel(), spacing, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(textResources.backLabel(), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                break;
        }

        graphics.setFont(plainFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Key codes: -1/KEY_NUM2 up, -2/KEY_NUM8 down, -3/KEY_NUM4 left, -4/KEY_NUM6 right,
    // -6/-5/KEY_NUM5 select, -7 back.
    public final void keyPressed(int key) {
        // The first switch moves the selection or scroll. The second acts on select (-6, -5,
        // KEY_NUM5) and back (-7). needsRepaint is set after any key.
        switch (screenState) {
            case 4:
            case 18: {
                // Same bound as drawBestTimes: 12 rows with visibleRows - 1 showing.
                int maxOffset = 11 - maxScroll;
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    ++scrollOffset;
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    --scrollOffset;
                    if (scrollOffset < -maxOffset) {
                        scrollOffset = -maxOffset;
                    }
                }
                break;
            }
            case 5:
            case 13:
                // With the season complete, the selection stays between 1 and the last row, so the
                // greyed row 0 cannot be chosen.
                if (PlayerRecords.progress == GameData.stageCount && screenState == 13) {
                    if (key == -1 || key == Canvas.KEY_NUM2) {
                        --selectedIndex;
                        if (selectedIndex < 1) {
                            selectedIndex = 1;
                        }
                    } else if (key == -2 || key == Canvas.KEY_NUM8) {
                        ++selectedIndex;
                        if (selectedIndex > itemCount - 1) {
                            selectedIndex = itemCount - 1;
                        }
                    }
                    break;
                }

                // With no progress, the selection does not move and stays on row 0.
                if (PlayerRecords.progress != 0) {
                    if (key == -1 || key == Canvas.KEY_NUM2) {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (key == -2 || key == Canvas.KEY_NUM8) {
                        ++selectedIndex;
                        if (selectedIndex > itemCount - 1) {
                            selectedIndex = itemCount - 1;
                        }
                    }
                }
                break;
            case 7:
                // Quick race setup steps by 2 over the value items 2, 4 and 6. From 2, up gives 0,
                // which clamps back to 2.
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    selectedIndex -= 2;
                    if (selectedIndex <= 2) {
                        selectedIndex = 2;
                    }
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    selectedIndex += 2;
                    if (selectedIndex >= 6) {
                        selectedIndex = 6;
                    }
                }

                if (key == -3 || key == Canvas.KEY_NUM4) {
                    changeValue(-1);
                } else if (key == -4 || key == Canvas.KEY_NUM6) {
                    changeValue(1);
                }
                break;
            case 10:
            case 11:
            case 20:
                // A manual press moves the text 6 px and sets the automatic direction to match.
                if (key == -2 || key == Canvas.KEY_NUM8) {
                    scrollDown = false;
                    scrollOffset -= 6;
                } else if (key == -1 || key == Canvas.KEY_NUM2) {
                    scrollDown = true;
                    scrollOffset += 6;
                }
                break;
            case 12:
                // Up and down toggle between the rider/team value (3) and the laps value (6).
                if (key == -1 || key == Canvas.KEY_NUM2 || key == -2 || key == Canvas.KEY_NUM8) {
                    if (selectedIndex == 3) {
                        selectedIndex = 6;
                    } else {
                        selectedIndex = 3;
                    }
                }

                if (key == -3 || key == Canvas.KEY_NUM4) {
                    changeValue(-1);
                    System.gc();
                } else if (key == -4 || key == Canvas.KEY_NUM6) {
                    changeValue(1);
                    System.gc();
                }
                break;
            case 15:
            case 16:
            case 19:
                // When opponentCount is below maxScroll the rows all fit, so only horizontal
                // scrolling is handled.
                if (GameData.opponentCount < maxScroll) {
                    if (key == -3 || key == Canvas.KEY_NUM4) {
                        ++hScrollOffset;
                        if (hScrollOffset >= 0) {
                            hScrollOffset = 0;
                        }
                    } else if (key == -4 || key == Canvas.KEY_NUM6) {
                        --hScrollOffset;
                        // A step that reaches the limit is undone. With limit -394, -20 * 20 =
                        // -400 <= -394, so hScrollOffset returns to -19.
                        if (hScrollOffset * 20 <= hScrollLimit) {
                            ++hScrollOffset;
                        }
                    }
                    break;
                }

                if (key == -1 || key == Canvas.KEY_NUM2) {
                    ++scrollOffset;
                    if (scrollOffset >= 0) {
                        scrollOffset = 0;
                    }
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    --scrollOffset;
                    // For example, opponentCount 9 with maxScroll 4 stops at scrollOffset -5.
                    if (scrollOffset <= -(GameData.opponentCount - maxScroll)) {
                        scrollOffset = -(GameData.opponentCount - maxScroll);
                    }
                }

                if (key == -3 || key == Canvas.KEY_NUM4) {
                    ++hScrollOffset;
                    if (hScrollOffset >= 0) {
                        hScrollOffset = 0;
                    }
                } else if (key == -4 || key == Canvas.KEY_NUM6) {
                    --hScrollOffset;
                    if (hScrollOffset * 20 <= hScrollLimit) {
                        ++hScrollOffset;
                    }
                }
                break;
            default:
                if (key == -1 || key == Canvas.KEY_NUM2) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                } else if (key == -2 || key == Canvas.KEY_NUM8) {
                    ++selectedIndex;
                    if (selectedIndex > itemCount - 1) {
                        selectedIndex = itemCount - 1;
                    }
                }
                break;
        }

        switch (screenState) {
            case 1:
                // Any key counts towards the introKeyPresses presses that leave the intro.
                ++introKeysPressed;
                lastGcTime = -99999L;
                if (introKeysPressed >= introKeyPresses) {
                    introKeysPressed = 0;
                    screenState = 2;
                    stateChanged = true;
                }
                break;
            case 2:
                // Any key other than select or back does nothing here beyond the movement handled
                // above.
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 6;
                        stateChanged = true;
                    }
                } else if (selectedIndex == 0) {
                    screenState = 7;
                    GameData.quickMode = true;
                    GameData.stageName = GameData.texts.getStageName(13);
                    GameData.stageIndex = 13;
                    selectedIndex = 0;
                    stateChanged = true;
                } else if (selectedIndex == 1) {
                    screenState = 5;
                    GameData.quickMode = false;
                    stateChanged = true;
                } else if (selectedIndex == 2) {
                    screenState = 8;
                    stateChanged = true;
                } else if (selectedIndex == 3) {
                    screenState = 4;
                    scrollOffset = 0;
                    stateChanged = true;
                } else if (selectedIndex == 4) {
                    screenState = 3;
                    stateChanged = true;
                } else if (selectedIndex == 5) {
                    screenState = 6;
                    stateChanged = true;
                }
                break;
            case 3:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 2;
                        stateChanged = true;
                    }
                } else if (selectedIndex == 0) {
                    screenState = 11;
                    stateChanged = true;
                } else if (selectedIndex == 1) {
                    screenState = 10;
                    stateChanged = true;
                } else if (selectedIndex == 2) {
                    screenState = 20;
                    stateChanged = true;
                }
                break;
            case 4:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 2;
                        stateChanged = true;
                    }
                } else {
                    savedState = screenState;
                    screenState = 18;
                    stateChanged = true;
                }
                break;
            case 5:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 2;
                        stateChanged = true;
                    }
                } else if (selectedIndex == 0) {
                    // A new career goes to setup (12) directly, or to the warning screen (21)
                    // first when stageCounter is not 0.
                    screenState = GameData.stageCounter == 0 ? (byte) 12 : (byte) 21;
                    stateChanged = true;
                    GameData.stageName = GameData.texts.getStageName(13 + PlayerRecords.progress);
                    GameData.stageIndex = 13 + PlayerRecords.progress;
                } else if (selectedIndex == 1) {
                    // The saved rider comes from lastRider, a short-name index. Subtracting 48
                    // gives the rider and subtracting 6 gives the team. For example, 75 gives
                    // rider 27 and team 69.
                    if (PlayerRecords.progress != 0 && !GameData.quickMode) {
                        GameData.laps = PlayerRecords.savedLaps;
                        GameData.shortNameIndex = PlayerRecords.lastRider;
                        GameData.shortName = GameData.texts.getShortName(PlayerRecords.lastRider);
                        GameData.riderName = GameData.texts.getFullName(PlayerRecords.lastRider - 48);
                        GameData.riderIndex = PlayerRecords.lastRider - 48;
                        GameData.teamName = GameData.texts.getTeamName(PlayerRecords.lastRider - 6);
                        GameData.teamIndex = PlayerRecords.lastRider - 6;
                    }

                    screenState = 13;
                    stateChanged = true;
                    GameData.stageName = GameData.texts.getStageName(13 + PlayerRecords.progress);
                    GameData.stageIndex = 13 + PlayerRecords.progress;
                }
                break;
            case 6:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 2;
                        stateChanged = true;
                    }
                } else {
                    game.exit();
                }
                break;
            case 7:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 2;
                        stateChanged = true;
                    }
                } else {
                    // Start race: remember this state for after the load and switch to the loading
                    // screen with the icon at frame 6.
                    returnState = screenState;
                    screenState = 0;
                    System.gc();
                    stateChanged = true;
                    iconFrame = 6;
                }
                break;
            case 8:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        // Options are saved only when leaving with back. Toggles alone do not
                        // store them.
                        PlayerRecords.saveSettings();
                        screenState = 2;
                        stateChanged = true;
                    }
                    break;
                }

                if (selectedIndex == 0) {
                    GameData.musicOn = !GameData.musicOn;
                    if (GameData.musicOn) {
                        Game.sound.play(SoundPlayer.TRACK_JETSKI);
                    } else {
                        Game.sound.stop(SoundPlayer.TRACK_JETSKI);
                    }
                } else if (selectedIndex == 1) {
                    GameData.weatherOn = !GameData.weatherOn;
                } else if (selectedIndex == 2) {
                    GameData.buoysOn = !GameData.buoysOn;
                } else if (selectedIndex == 3) {
                    screenState = 17;
                    stateChanged = true;
                }

                // Labels are rebuilt so the toggled on/off text shows on the next paint.
                menuItems = buildMenuItems();
                break;
            case 10:
            case 11:
            case 20:
                if (key == -7) {
                    screenState = 3;
                    stateChanged = true;
                    System.gc();
                }
                break;
            case 12:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 5;
                        stateChanged = true;
                    }
                } else {
                    screenState = 13;
                    stateChanged = true;
                }
                break;
            case 13:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 5;
                        stateChanged = true;
                    }
                } else {
                    // The tables scroll against opponentCount, so it is set to the full race count
                    // before they open.
                    GameData.opponentCount = GameData.maxOpponents;
                    if (selectedIndex == 0) {
                        returnState = screenState;
                        screenState = 0;
                        System.gc();
                        stateChanged = true;
                        iconFrame = 6;
                    } else if (selectedIndex == 1) {
                        scrollOffset = 0;
                        hScrollOffset = 0;
                        screenState = 15;
                        stateChanged = true;
                    } else if (selectedIndex == 2) {
                        scrollOffset = 0;
                        hScrollOffset = 0;
                        screenState = 16;
                        stateChanged = true;
                    }
                }
                break;
            case 15:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 13;
                        stateChanged = true;
                    }
                } else {
                    savedState = screenState;
                    screenState = 18;
                    stateChanged = true;
                }
                break;
            case 16:
                if (key == -7) {
                    screenState = 13;
                    stateChanged = true;
                }
                break;
            case 17:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 8;
                        stateChanged = true;
                    }
                } else {
                    // After the erase is confirmed, the stored data is reset and the options
                    // screen reopens.
                    PlayerRecords.resetStore();
                    screenState = 8;
                    stateChanged = true;
                }
                break;
            case 18:
                if (key == -7) {
                    screenState = savedState;
                    stateChanged = true;
                }
                break;
            case 19:
                if (this.inputDelay == 0L && (key == -6 || key == -5 || key == Canvas.KEY_NUM5)) {
                    // Continue returns to the main menu after a quick race, or to the career hub
                    // otherwise, with the next career stage selected.
                    screenState = GameData.quickMode ? (byte) 2 : (byte) 13;
                    GameData.stageName = GameData.texts.getStageName(13 + PlayerRecords.progress);
                    GameData.stageIndex = 13 + PlayerRecords.progress;
                    stateChanged = true;
                }
                break;
            case 21:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        screenState = 5;
                        stateChanged = true;
                    }
                } else {
                    // Confirming the warning resets the career and opens rider setup on the first
                    // stage.
                    PlayerRecords.reset();
                    screenState = 12;
                    stateChanged = true;
                    GameData.stageName = GameData.texts.getStageName(13 + PlayerRecords.progress);
                    GameData.stageIndex = 13;
                }
                break;
            default:
                break;
        }

        needsRepaint = true;
    }

    /**
     * Repaint loop: about 10 frames a second until running is false, then releases fonts, sound,
     * the back buffer and head sprites.
     */
    public final void run() {
        lastGcTime = System.currentTimeMillis();

        while (running) {
            long frameStart;
            // animFrame advances only when the millisecond clock happens to be a multiple of 3, so
            // the buoys do not change on every frame.
            if ((frameStart = System.currentTimeMillis()) % 3L == 0L) {
                ++animFrame;
            }

            if (animFrame > 2) {
                animFrame = 0;
            }

            this.repaint();
            long elapsed;
            // Each frame sleeps for what is left of 100 ms. A frame that took 100 ms or more does
            // not sleep.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (Exception ex) {
                }
            }
        }

        if (!running) {
            smallFont = null;
            plainFont = null;
            boldFont = null;
            Game.sound.stop(SoundPlayer.TRACK_JETSKI);
            game = null;
            System.gc();
            backBuffer = null;
            if (GameData.headSprites != null) {
                for (int index = 0; index < GameData.headSprites.length; ++index) {
                    GameData.headSprites[index].dispose();
                }
            }

            System.gc();
        }
    }

    /**
     * Returns the labels for screenState. Draw code and changeValue depend on item positions, such
     * as item 4 being the stage name in state 7.
     */
    private static final String[] buildMenuItems() {
        String[] items = null;
        switch (screenState) {
            case 2:
                items = new String[]{textResources.quickRaceLabel(), textResources.seasonLabel(), textResources.optionsLabel(), textResources.bestTimesLabel(), textResources.helpLabel(), textResources.quitLabel()};
                break;
            case 3:
                items = new String[]{textResources.helpLabel(), textResources.creditsLabel(), textResources.otherGamesLabel()};
                break;
            case 4:
                items = new String[]{textResources.bestTimesLabel()};
                break;
            case 5:
                items = new String[]{textResources.startNewSeasonLabel(), textResources.continueCurrentSeasonLabel()};
                break;
            case 6:
            case 17:
                items = new String[]{textResources.areYouSureLabel()};
                break;
            case 7:
                items = new String[]{textResources.quickRaceLabel(), textResources.lapsLabel(), String.valueOf(GameData.laps), textResources.trackNameLabel(), GameData.stageName, textResources.opponentsLabel(), String.valueOf(GameData.opponentCount)};
                break;
            case 8:
                items = new String[]{GameData.musicOn ? textResources.soundOnLabel() : textResources.soundOffLabel(), GameData.weatherOn ? textResources.weatherOnLabel() : textResources.weatherOffLabel(), GameData.buoysOn ? textResources.buoysOnLabel() : textResources.buoysOffLabel(),
                        textResources.eraseDataLabel()};
                break;
            case 10: {
                // Credits are the 23 lines with ids 45 to 67. The array size must match that
                // range.
                items = new String[23];
                int lineId = 45;
                int index = 0;
                while (lineId <= 67) {
                    items[index] = textResources.getCreditLine(lineId);
                    lineId++;
                    index++;
                }
                break;
            }
            case 11: {
                // Help is the 13 hints with ids 0 to 12.
                items = new String[13];
                int lineId = 0;
                int index = 0;
                while (lineId <= 12) {
                    items[index] = textResources.getHint(lineId);
                    lineId++;
                    index++;
                }
                break;
            }
            case 12:
                items = new String[]{textResources.riderSelectionLabel(), textResources.fullNameLabel(), GameData.riderName, GameData.teamName, textResources.lapsLabel(), String.valueOf(GameData.laps)};
                break;
            case 13:
                if (PlayerRecords.progress == 0) {
                    items = new String[]{textResources.startNextRaceLabel(), textResources.viewLeagueLabel(), textResources.viewLastResultsLabel()};
                    break;
                }

                // Mid-season, the results item names the last stage raced. For example, progress 3
                // appends the name of stage 15.
                if (PlayerRecords.progress != GameData.stageCount) {
                    items = new String[]{textResources.startNextRaceLabel(), textResources.viewLeagueLabel(),
                            textResources.viewLastResultsLabel() + " - " + textResources.getStageName(13 + PlayerRecords.progress - 1)};
                    break;
                }

                // A finished season shows a completion label as row 0 instead of the start-race
                // item.
                items = new String[]{textResources.seasonCompleteLabel(), textResources.viewLeagueLabel(), textResources.viewLastResultsLabel()};
                break;
            case 20:
                items = new String[]{textResources.storyText()};
                break;
            default:
                break;
        }

        return items;
    }

    /**
     * Counts the lines drawWrappedText would draw for the same input, using the same break rules,
     * without drawing. Text narrower than maxWidth counts as 1.
     */
    private static final int countLines(String text, int maxWidth, Font font) {
        int textWidth = font.stringWidth(text);
        int lines = 0;
        int searchFrom = 0;
        int lineStart = 0;
        if (textWidth >= maxWidth) {
            int space;
            do {
                if ((space = text.indexOf(" ", searchFrom)) == -1) {
                    ++lines;
                } else if (font.stringWidth(text.substring(lineStart, space + 1)) < maxWidth) {
                    searchFrom = space + 1;
                } else {
                    // If the first word alone is too wide, the break goes after that word instead
                    // of producing an empty line.
                    if (searchFrom == 0) {
                        searchFrom = space + 1;
                    }

                    // searchFrom is not moved past the space here, so the same space is tested
                    // again against the new line. The last piece counts once no spaces remain.
                    lineStart = searchFrom;
                    ++lines;
                }
            } while (space != -1);

            return lines;
        }

        return 1;
    }

    /**
     * Draws text wrapped at spaces to fit maxWidth, one font height per line, and returns the line
     * count. With 5 px characters and maxWidth 40, "AAA BBB CCC" draws "AAA " then "BBB CCC", 2
     * lines. A word with no spaces stays on one line even when too wide.
     */
    private static final int drawWrappedText(String text, int x, int y, Graphics graphics, int maxWidth, Font font, int anchor) {
        int lines = 0;
        int lineStart = 0;
        int searchFrom = 0;
        graphics.setFont(font);
        int textWidth;
        if ((textWidth = font.stringWidth(text)) >= maxWidth) {
            int space;
            do {
                if ((space = text.indexOf(" ", searchFrom)) == -1) {
                    graphics.drawString(text.substring(lineStart), x, y + lines * font.getHeight(), anchor);
                    ++lines;
                } else if (font.stringWidth(text.substring(lineStart, space + 1)) < maxWidth) {
                    searchFrom = space + 1;
                } else {
                    if (searchFrom == 0) {
                        searchFrom = space + 1;
                    }

                    graphics.drawString(text.substring(lineStart, searchFrom), x, y + lines * font.getHeight(), anchor);
                    lineStart = searchFrom;
                    ++lines;
                }
            } while (space != -1);

            return lines;
        }

        graphics.drawString(text, x, y, anchor);
        return 1;
    }

    // Converts a tick count (500 per second) to minutes"seconds.
    private static String formatTime(int ticks) {
        int[] parts = {0, 0};
        parts[0] = ticks / 500 / 60;
        parts[1] = ticks / 500 % 60;
        // More than 100 minutes is shown as 0"00. For example, 45000 ticks is 90 s, giving 1"30.
        if (parts[0] > 100) {
            parts[0] = 0;
            parts[1] = 0;
            return "0\"00";
        }

        String text;
        // Seconds below 10 get a leading zero: 5 s gives 0"05.
        if (parts[1] < 10) {
            text = String.valueOf(parts[0]) + "\"0" + String.valueOf(parts[1]);
        } else {
            text = String.valueOf(parts[0]) + "\"" + String.valueOf(parts[1]);
        }

        return text;
    }

    /**
     * Read by StageLoader to tell a quick race (7) from a career load.
     */
    public static byte getReturnState() {
        return returnState;
    }

    public static HudStrings getTextResources() {
        return textResources;
    }

    public static Game getGame() {
        return game;
    }
}
