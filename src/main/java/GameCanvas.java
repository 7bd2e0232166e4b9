import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main gameplay class — handles rider setup, rendering, physics ticking, scoring
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by hideNotify and by the keys; game time stands still while it is true.
     */
    public static boolean paused = false;
    private boolean running;

    public static Game game = null;
    public static int mode = 1;

    /**
     * Must be set before each startGame or initGame; both read it and then set it to null.
     */
    public static TrackLoader levelData;

    private static boolean introDone = false;
    private static boolean opponentsStarted = false;

    public static int frameCounter = 0;
    public static int cycleCounter = 0;

    private int screenHeight;
    private int screenWidth;
    private int leadFactor;
    private int levelId;

    /**
     * Indexed by rider number, where 0 is the key-driven player. sortedActors holds copies of
     * these, ordered with the leader last.
     */
    public static Clock[] actors;
    public static Clock[] sortedActors;

    private static long phaseStartTime = 0;
    private static long phaseElapsed = 0;
    private static int introStage = 0;

    /**
     * True once actors[0].raceTime is positive. From then on the finished label shows, ranks are
     * assigned and the records check runs.
     */
    private static boolean playerFinished = false;
    private static boolean finishing = false;

    private BitMask waterMask = null;
    private BitMask obstacleMask = null;

    private static long lastTickTime;
    private static boolean menuOpen = false;

    public final void setFullScreenMode(boolean flag) {
    }

    public HudStrings texts;

    private boolean ranksAssigned = false;
    /**
     * Zero during the race; see paint.
     */
    private int endCounter = 0;
    private static boolean canvasReady = false;

    /**
     * Timestamp chain used by updateHeading's rate limit.
     */
    public static long timeStamp;
    public static long previousTimeStamp;
    public static long lastUpdateTime = 0;

    public GameCanvas(Game pGame) {
        GameCanvas.game = pGame;
    }

    /**
     * Restarts the race on the existing canvas. initGame must have run first. The actor arrays and
     * rider layers are made again, since opponentCount may have changed since. levelData must be
     * assigned again before each call because both methods set it to null. The level is not
     * reloaded and the screen size is not re-read.
     */
    public final void startGame() {
        // Set up stageName/opponents and reset per-race state
        if (Game.state != 7) {
            if (PlayerRecords.progress != GameData.stageCount) {
                GameData.stageName = texts.getStageName(13 + PlayerRecords.progress);
            }
        }

        frameCounter = 0;
        cycleCounter = 0;
        GameData.clock = lastTickTime = System.currentTimeMillis();
        GameData.lapsDone = 1;
        finishing = false;
        playerFinished = false;
        ranksAssigned = false;
        menuOpen = false;
        endCounter = 0;

        levelId = levelData.tileMap.levelId;

        RiderRegistry.setLayers(levelData.tileMap, levelData.rockLayer, levelData.rampLayer, levelData.jettyLayer,
                levelData.smallAdLayer, levelData.largeAdLayer, levelData.buoyLayer, levelData.reedLayer, levelData.officialLayer);
        RiderRegistry.initLayers(GameData.jetSkiGreenSprites, 34, 34);
        int extraSlot = 0;
        actors = new Clock[GameData.opponentCount + 1];
        sortedActors = new Clock[GameData.opponentCount + 1];
        boolean ascendingX = true;

        // The direction of travel comes from whether the second segment lies at a smaller x than
        // the first.
        if (TrackLoader.gates[0][0] > TrackLoader.gates[1][0]) {
            ascendingX = false;
        }

        for (int k = 0; k <= GameData.opponentCount; k++) {
            int riderSlot;

            // Slots past 79 continue from 74 upwards: shortNameIndex 77 gives 77, 78, 79, 74, 75
            // for five actors.
            if ((riderSlot = GameData.shortNameIndex + k) > 79) {
                riderSlot = 74 + extraSlot;
                extraSlot++;
            }

            actors[k] = new Clock();

            short startX = TrackLoader.gates[0][0], startTop = TrackLoader.gates[0][1],
                    startBottom = TrackLoader.gates[0][3];

            // The first three actors stand in a column 36 units before the start x, or at it when
            // travel is towards smaller x. They are 20 apart and centred on the start box: top 100
            // and bottom 200 give y 120, 140 and 160. Later actors form a second column 50 further
            // back, starting again at 120 for k = 3. Frame 6 faces +x and 14 faces -x.
            if (k < 3) {
                if (ascendingX) {
                    actors[k].reset(startX - 36, startTop + (startBottom - startTop) / 2 - 30 + k * 20, (short) 6,
                            (short) k, texts.getShortName(riderSlot), riderSlot);
                } else {
                    actors[k].reset(startX, startBottom + (startTop - startBottom) / 2 - 30 + k * 20, (short) 14,
                            (short) k, texts.getShortName(riderSlot), riderSlot);
                }
            } else if (ascendingX) {
                actors[k].reset(startX - 86, startTop + (startBottom - startTop) / 2 - 30 + k * 20 - 60, (short) 6,
                        (short) k, texts.getShortName(riderSlot), riderSlot);
            } else {
                actors[k].reset(startX + 50, startBottom + (startTop - startBottom) / 2 - 30 + k * 20 - 60, (short) 14,
                        (short) k, texts.getShortName(riderSlot), riderSlot);
            }

            sortedActors[k] = Clock.copy(actors[k]);
        }

        introStage = 0;
        phaseStartTime = 0;
        phaseElapsed = 0;
        introDone = false;
        opponentsStarted = false;
        waterMask = levelData.waterMask;
        obstacleMask = levelData.obstacleMask;
        // Cleared so the gc call below can reclaim the loader; the wall masks stay in fields.
        levelData = null;

        System.gc();

        paused = false;
        canvasReady = false;

        Thread thread = new Thread(this);

        running = true;
        thread.start();
    }

    /**
     * Full setup: reads the screen size, loads the level, allocates the actor arrays and starts
     * the game thread. levelData must be set, and TrackLoader.gates must hold at least two
     * gates.
     */
    public final void initGame() {
        setScreenSize(getWidth(), getHeight());
        RiderRegistry.setClipSize(screenWidth, screenHeight);

        // Computed once from the current scale and not updated when scale later changes.
        // Example: width 176 and scale 16 give 176 / 32 - 1 = 4.
        leadFactor = screenWidth / (2 * Clock.scale) - 1;
        texts = GameData.texts;

        if (Game.state != 7) {
            if (PlayerRecords.progress != GameData.stageCount) {
                GameData.stageName = texts.getStageName(13 + PlayerRecords.progress);
            }
        }

        frameCounter = 0;
        cycleCounter = 0;
        GameData.clock = lastTickTime = System.currentTimeMillis();
        GameData.lapsDone = 1;
        finishing = false;
        playerFinished = false;
        menuOpen = false;
        levelId = levelData.tileMap.levelId;

        RiderRegistry.setLayers(levelData.tileMap, levelData.rockLayer, levelData.rampLayer, levelData.jettyLayer,
                levelData.smallAdLayer, levelData.largeAdLayer, levelData.buoyLayer, levelData.reedLayer, levelData.officialLayer);
        RiderRegistry.initLayers(GameData.jetSkiGreenSprites, 34, 34);

        int extraSlot = 0;
        actors = new Clock[GameData.opponentCount + 1];
        sortedActors = new Clock[GameData.opponentCount + 1];
        boolean ascendingX = true;

        if (TrackLoader.gates[0][0] > TrackLoader.gates[1][0]) {
            ascendingX = false;
        }

        for (int k = 0; k <= GameData.opponentCount; k++) {
            int riderSlot;

            if ((riderSlot = GameData.shortNameIndex + k) > 79) {
                riderSlot = 74 + extraSlot;
                extraSlot++;
            }

            actors[k] = new Clock();

            short startX = TrackLoader.gates[0][0], startTop = TrackLoader.gates[0][1],
                    startBottom = TrackLoader.gates[0][3];

            if (k < 3) {
                if (ascendingX) {
                    actors[k].reset(startX - 36, startTop + (startBottom - startTop) / 2 - 30 + k * 20, (short) 6,
                            (short) k, texts.getShortName(riderSlot), riderSlot);
                } else {
                    actors[k].reset(startX, startBottom + (startTop - startBottom) / 2 - 30 + k * 20, (short) 14,
                            (short) k, texts.getShortName(riderSlot), riderSlot);
                }
            } else if (ascendingX) {
                actors[k].reset(startX - 86, startTop + (startBottom - startTop) / 2 - 30 + k * 20 - 60, (short) 6,
                        (short) k, texts.getShortName(riderSlot), riderSlot);
            } else {
                actors[k].reset(startX + 50, startBottom + (startTop - startBottom) / 2 - 30 + k * 20 - 60, (short) 14,
                        (short) k, texts.getShortName(riderSlot), riderSlot);
            }

            sortedActors[k] = Clock.copy(actors[k]);
        }

        introStage = 0;
        phaseStartTime = 0;
        phaseElapsed = 0;
        introDone = false;
        opponentsStarted = false;
        waterMask = levelData.waterMask;
        obstacleMask = levelData.obstacleMask;
        levelData = null;

        System.gc();

        paused = false;
        repaint();
        // paint draws nothing until run() sets canvasReady.
        canvasReady = false;

        Thread thread = new Thread(this);

        running = true;
        thread.start();
    }

    public final void sizeChanged(int pWidth, int pHeight) {
        setScreenSize(pWidth, pHeight);
        RiderRegistry.setClipSize(screenWidth, screenHeight);
    }

    private void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final void paint(Graphics g) {
        if (!canvasReady) {
            return;
        }

        try {
            SpriteImage.screenGraphics = g;

            // The end sequence is checked before paused, so it also works from the menu. The first
            // paint with endCounter positive fills the screen, raises endCounter above 1 and stops
            // the loop. It then shows end screen 3 if playerFinished is true, otherwise 2.
            if (endCounter > 0) {
                g.setColor(0x006699);
                g.fillRect(0, 0, screenWidth, screenHeight);
                endCounter++;

                if (endCounter > 1) {
                    running = false;

                    if (playerFinished) {
                        game.showEndScreen(3);
                    } else {
                        game.showEndScreen(2);
                    }

                    System.gc();
                }
            } else if (!paused) {
                RiderRegistry.paint(g);
                GameData.hud.drawGameHud(g);

                if (playerFinished) {
                    GameData.hud.drawCenteredText(g, texts.finishedLabel());

                    if (finishing) {
                        GameData.hud.drawTitle(g);
                    }
                }

                // The intro advances one step per 1600 ms of game time. It is driven from paint,
                // so it moves only on unpaused repaints. After three steps (4800 ms), introDone is
                // set and Clock.startClock() is called. phaseStartTime 0 means the step has not
                // begun.
                if (introStage < 3) {
                    if (phaseStartTime == 0) {
                        phaseStartTime = GameData.clock;
                    }

                    phaseElapsed = GameData.clock - phaseStartTime;

                    if (phaseElapsed >= 1600) {
                        introStage++;
                        phaseStartTime = GameData.clock;
                    }

                    GameData.hud.drawIntroStep(introStage, g);

                    if (introStage >= 3) {
                        introDone = true;
                        Clock.startClock();
                    }
                }
            } else {
                if (menuOpen) {
                    RiderRegistry.paint(g);
                    GameData.hud.drawGameHud(g);
                    GameData.hud.drawExitMenu(g);

                    if (GameData.weatherOn) {
                        HudScreen.drawRain(g);
                    }
                } else {
                    RiderRegistry.paint(g);
                    GameData.hud.drawGameHud(g);
                    GameData.hud.drawCenteredText(g, texts.pausedLabel());

                    if (GameData.weatherOn) {
                        HudScreen.drawRain(g);
                    }
                }
            }

            if (introDone) {
                // Once the second value from Clock.elapsedTime() exceeds 2, opponentsStarted lets
                // run() call updateRiderState.
                if (Clock.elapsedTime()[1] > 2) {
                    opponentsStarted = true;
                }

                if (!playerFinished) {
                    if (GameData.weatherOn) {
                        HudScreen.drawRain(g);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("MotoCanvas>>Paint>> ! " + e);
            e.printStackTrace();
        }
    }

    public final void keyPressed(int key) {
        // While mode is 7, the steering and brake keys are ignored.
        if (actors[0].mode != 7) {
            if (key == Canvas.KEY_NUM4 || key == -3) {
                actors[0].turning = true;
                actors[0].mode = 1;

                return;
            }

            if (key == Canvas.KEY_NUM6 || key == -4) {
                actors[0].turning = true;
                actors[0].mode = 2;

                return;
            }

            if (key == Canvas.KEY_NUM8 || key == -2) {
                actors[0].braking = true;
            }
        }
    }

    public final void keyReleased(int key) {
        // Releasing either steering key clears both directions and stepCount.
        if (actors[0].mode != 7) {
            if (key == Canvas.KEY_NUM4 || key == -3) {
                actors[0].turning = false;
                actors[0].mode = 0;
                actors[0].stepCount = 0;
            } else if (key == Canvas.KEY_NUM6 || key == -4) {
                actors[0].turning = false;
                actors[0].mode = 0;
                actors[0].stepCount = 0;
            } else if (key == Canvas.KEY_NUM8 || key == -2) {
                actors[0].braking = false;
            }
        }

        // Key -6 pauses and then resumes. With the menu open it raises endCounter instead, which
        // ends the race on the next paint.
        if (key == -6) {
            if (!menuOpen && !paused) {
                paused = true;
            } else if (!menuOpen && paused) {
                paused = false;
                lastTickTime = System.currentTimeMillis();
            } else {
                endCounter++;
            }
        } else if (key == -7) {
            if (!menuOpen && !paused) {
                menuOpen = true;
                paused = true;
            } else if (!menuOpen && paused) {
                menuOpen = true;
            } else {
                menuOpen = false;
                paused = false;
                lastTickTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Works out how far to move the scene so rider 0's sprite sits at the screen centre plus the
     * view lead. It then shifts every rider sprite by that amount and passes it to RiderRegistry.
     * It runs once per unpaused tick, before the riders move.
     */
    private final void updateCamera() {
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        int riderLeft = RiderRegistry.getLayer(0).x;
        int riderTop = RiderRegistry.getLayer(0).y;
        int riderCenterX = riderLeft + RiderRegistry.getLayer(0).width / 2;
        int riderCenterY = riderTop + RiderRegistry.getLayer(0).height / 2;
        int offsetX = centerX - riderCenterX;
        int offsetY = centerY - riderCenterY;

        // Moves the view lead towards its target by 256 per tick on each axis, which is one whole
        // unit in the 8-bit fraction shifted off below, and snaps to the target once within 512.
        // An axis already on target is still pushed 256 away, and the snap brings it back in the
        // same tick.
        if (actors[0].leadX != actors[0].velocityX || actors[0].leadY != actors[0].velocityY) {
            if (actors[0].leadX > actors[0].velocityX) {
                actors[0].leadX -= 256;
            } else {
                actors[0].leadX += 256;
            }

            if (actors[0].leadY > actors[0].velocityY) {
                actors[0].leadY -= 256;
            } else {
                actors[0].leadY += 256;
            }

            if (Clock.abs(actors[0].leadY - actors[0].velocityY) < 512) {
                actors[0].leadY = actors[0].velocityY;
            }

            if (Clock.abs(actors[0].leadX - actors[0].velocityX) < 512) {
                actors[0].leadX = actors[0].velocityX;
            }
        }

        // Example: leadX 0x300 with leadFactor 4 moves the scene 12 pixels.
        offsetX += -(actors[0].leadX >> 8) * leadFactor;
        offsetY += -(actors[0].leadY >> 8) * leadFactor;

        int boundsLeft = RiderRegistry.getBackdrop().x;
        int boundsTop = RiderRegistry.getBackdrop().y;
        int boundsWidth = RiderRegistry.getBackdrop().width;
        int boundsHeight = RiderRegistry.getBackdrop().height;

        // Keeps the track bounds covering the screen. First the top and left edges may not move
        // inside it, then the right and bottom edges may not fall short. On a track smaller than
        // the screen, the right and bottom checks run last and win.
        if (boundsTop + offsetY > 0) {
            offsetY += -(boundsTop + offsetY);
        }

        if (boundsLeft + offsetX > 0) {
            offsetX += -(boundsLeft + offsetX);
        }

        if (boundsLeft + offsetX + boundsWidth < screenWidth) {
            offsetX += screenWidth - (boundsLeft + offsetX + boundsWidth);
        }

        if (boundsTop + offsetY + boundsHeight < screenHeight) {
            offsetY += screenHeight - (boundsTop + offsetY + boundsHeight);
        }

        // The offset is a per-tick delta, because each sprite is shifted by it rather than placed.
        for (int n = 0; n <= GameData.opponentCount; n++) {
            RiderRegistry.getLayer(n).move(offsetX, offsetY);
        }

        RiderRegistry.translate(offsetX, offsetY);
    }

    /**
     * Sorts clocks[low..high] ascending by gatesPassed, with both bounds included. Every move
     * stores a Clock.copy copy, and the pivot is copied before its slot is overwritten. An
     * out-of-order pair is swapped and the method returns at once; a range of three is pre-ordered
     * and then still partitioned. Always returns 0.
     */
    private static int quickSortByGates(Clock clocks[], int low, int high) {
        int first = low;
        int last = high;
        Clock temp;

        if (last - first == 1 && clocks[first].gatesPassed > clocks[last].gatesPassed) {
            temp = Clock.copy(clocks[first]);
            clocks[first] = Clock.copy(clocks[last]);
            clocks[last] = Clock.copy(temp);

            return 0;
        }

        if (last - first == 2) {
            if (clocks[first].gatesPassed > clocks[first + 1].gatesPassed) {
                if (clocks[first].gatesPassed > clocks[last].gatesPassed) {
                    if (clocks[first + 1].gatesPassed > clocks[last].gatesPassed) {
                        temp = Clock.copy(clocks[first]);
                        clocks[first] = Clock.copy(clocks[last]);
                        clocks[last] = Clock.copy(temp);
                    } else {
                        temp = Clock.copy(clocks[first]);
                        clocks[first] = Clock.copy(clocks[first + 1]);
                        clocks[first + 1] = Clock.copy(clocks[last]);
                        clocks[last] = Clock.copy(temp);
                    }
                } else {
                    temp = Clock.copy(clocks[first]);
                    clocks[first] = Clock.copy(clocks[first + 1]);
                    clocks[first + 1] = Clock.copy(temp);
                }
            } else if (clocks[first].gatesPassed > clocks[last].gatesPassed) {
                temp = Clock.copy(clocks[first]);
                clocks[first] = Clock.copy(clocks[last]);
                clocks[last] = Clock.copy(clocks[first + 1]);
                clocks[first + 1] = Clock.copy(temp);
            } else if (clocks[first + 1].gatesPassed > clocks[last].gatesPassed) {
                temp = Clock.copy(clocks[first + 1]);
                clocks[first + 1] = Clock.copy(clocks[last]);
                clocks[last] = Clock.copy(temp);
            }
        }

        int left = low;
        int right = high;
        Clock pivot = Clock.copy(clocks[low]);

        while (left < right) {
            while (clocks[right].gatesPassed >= pivot.gatesPassed && left < right) {
                right--;
            }

            if (left != right) {
                clocks[left] = Clock.copy(clocks[right]);
                left++;
            }

            while (clocks[left].gatesPassed <= pivot.gatesPassed && left < right) {
                left++;
            }

            if (left != right) {
                clocks[right] = Clock.copy(clocks[left]);
                right--;
            }
        }

        clocks[left] = Clock.copy(pivot);

        if (low < left) {
            quickSortByGates(clocks, low, left - 1);
        }

        if (high > left) {
            quickSortByGates(clocks, left + 1, high);
        }

        return 0;
    }

    /**
     * Same scheme as quickSortByGates, but descending by distanceSq.
     */
    private static int quickSortByDistance(Clock clocks[], int low, int high) {
        int first = low;
        int last = high;
        Clock temp;

        if (last - first == 1 && clocks[first].distanceSq < clocks[last].distanceSq) {
            temp = Clock.copy(clocks[first]);
            clocks[first] = Clock.copy(clocks[last]);
            clocks[last] = Clock.copy(temp);

            return 0;
        }

        if (last - first == 2) {
            if (clocks[first].distanceSq < clocks[first + 1].distanceSq) {
                if (clocks[first].distanceSq < clocks[last].distanceSq) {
                    if (clocks[first + 1].distanceSq < clocks[last].distanceSq) {
                        temp = Clock.copy(clocks[first]);
                        clocks[first] = Clock.copy(clocks[last]);
                        clocks[last] = Clock.copy(temp);
                    } else {
                        temp = Clock.copy(clocks[first]);
                        clocks[first] = Clock.copy(clocks[first + 1]);
                        clocks[first + 1] = Clock.copy(clocks[last]);
                        clocks[last] = Clock.copy(temp);
                    }
                } else {
                    temp = Clock.copy(clocks[first]);
                    clocks[first] = Clock.copy(clocks[first + 1]);
                    clocks[first + 1] = Clock.copy(temp);
                }
            } else if (clocks[first].distanceSq < clocks[last].distanceSq) {
                temp = Clock.copy(clocks[first]);
                clocks[first] = Clock.copy(clocks[last]);
                clocks[last] = Clock.copy(clocks[first + 1]);
                clocks[first + 1] = Clock.copy(temp);
            } else if (clocks[first + 1].distanceSq < clocks[last].distanceSq) {
                temp = Clock.copy(clocks[first + 1]);
                clocks[first + 1] = Clock.copy(clocks[last]);
                clocks[last] = Clock.copy(temp);
            }
        }

        int left = low;
        int right = high;
        Clock pivot = Clock.copy(clocks[low]);

        while (left < right) {
            while (clocks[right].distanceSq <= pivot.distanceSq && left < right) {
                right--;
            }

            if (left != right) {
                clocks[left] = Clock.copy(clocks[right]);
                left++;
            }

            while (clocks[left].distanceSq >= pivot.distanceSq && left < right) {
                left++;
            }

            if (left != right) {
                clocks[right] = Clock.copy(clocks[left]);
                right--;
            }
        }

        clocks[left] = Clock.copy(pivot);

        if (low < left) {
            quickSortByDistance(clocks, low, left - 1);
        }

        if (high > left) {
            quickSortByDistance(clocks, left + 1, high);
        }

        return 0;
    }

    /**
     * Rebuilds sortedActors from fresh copies in ascending gatesPassed. Each run of equal
     * gatesPassed is then re-sorted by distanceSq in descending order, so among tied actors the one
     * with the smaller distanceSq sits later and ranks higher. run() calls it every tick while
     * playerFinished is false.
     */
    private static void sortActorOrder() {
        for (int j = 0; j <= GameData.opponentCount; j++) {
            sortedActors[j] = Clock.copy(actors[j]);
        }

        if (GameData.opponentCount > 0) {
            quickSortByGates(sortedActors, 0, sortedActors.length - 1);
        }

        if (GameData.opponentCount > 0) {
            int k = 0;

            // k counts equal neighbours in the current run. For example, gatesPassed 1,3,3,3,5
            // sorts entries 1..3 when the run breaks at l = 3. A run that reaches the end of the
            // array is sorted by the check below.
            for (int l = 0; l < GameData.opponentCount; l++) {
                if (sortedActors[l].gatesPassed == sortedActors[l + 1].gatesPassed) {
                    k++;
                } else if (k != 0) {
                    quickSortByDistance(sortedActors, l - k, l);
                    k = 0;
                }

                if (l == GameData.opponentCount - 1 && k != 0) {
                    quickSortByDistance(sortedActors, l - k + 1, l + 1);
                    k = 0;
                }
            }
        }
    }

    private static boolean hasPlayerFinished() {
        if (actors[0].raceTime > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs once, when playerFinished first becomes true. Each actor with no time yet gets an
     * estimate: the player's time plus 2500 ms plus 1000 ms per segment still to ride. For example,
     * 12 segments, 3 laps and gatesPassed 30 leave 6 segments, giving the player's time + 8500. The
     * copies are sorted by gatesPassed when the last one is made. Points then go from the top:
     * 10000, 5000, 2500, 1000, 500, 0, and actors below sixth keep their points.
     */
    private static void assignRanks() {
        int j = 0;

        for (int k = GameData.opponentCount + 1; j <= GameData.opponentCount; k--) {
            if (actors[j].raceTime == 0) {
                int l = TrackLoader.gates.length * GameData.laps - actors[j].gatesPassed;
                actors[j].raceTime = actors[0].raceTime + 2500 + l * 1000;
            }

            sortedActors[j] = Clock.copy(actors[j]);

            if (j == GameData.opponentCount) {
                System.out.println("sorting out times now: QsortTime");

                if (GameData.opponentCount != 0) {
                    quickSortByGates(sortedActors, 0, sortedActors.length - 1);
                }
            }

            sortedActors[j].position = (short) k;
            actors[sortedActors[j].slot].position = (short) (GameData.opponentCount + 1 - j);
            j++;
        }

        for (int rank = GameData.opponentCount; rank >= 0; rank--) {
            if (rank == GameData.opponentCount) {
                actors[sortedActors[rank].slot].points = 10000;
            } else if (rank == GameData.opponentCount - 1) {
                actors[sortedActors[rank].slot].points = 5000;
            } else if (rank == GameData.opponentCount - 2) {
                actors[sortedActors[rank].slot].points = 2500;
            } else if (rank == GameData.opponentCount - 3) {
                actors[sortedActors[rank].slot].points = 1000;
            } else if (rank == GameData.opponentCount - 4) {
                actors[sortedActors[rank].slot].points = 500;
            } else if (rank == GameData.opponentCount - 5) {
                actors[sortedActors[rank].slot].points = 0;
            }
        }
    }

    public final void run() {
        long frameStart = 0;
        long statusTime = 0;

        long elapsed = 0;
        canvasReady = true;

        while (running) {
            if (!paused) {
                // clock advances only while unpaused, by the wall-clock time since
                // lastTickTime. Every key path that unpauses resets lastTickTime first; otherwise
                // the paused span would be added in one jump.
                GameData.clock = GameData.clock + (System.currentTimeMillis() - lastTickTime);
                lastTickTime = System.currentTimeMillis();

                if (playerFinished) {
                    if (!ranksAssigned) {
                        assignRanks();
                        ranksAssigned = true;
                    }

                    // This check runs every 2500 ms of game time once playerFinished is true.
                    // statusTime follows clock until then, so the first check comes 2500 ms later.
                    // If the player leads with 10000 points, finishing keeps the title up for one
                    // more period before records are committed; otherwise they are committed at the
                    // first check.
                    if ((elapsed = GameData.clock - statusTime) >= 2500) {
                        PlayerRecords.copySlots();

                        if (sortedActors[GameData.opponentCount].slot == 0 && !finishing) {
                            statusTime = GameData.clock;

                            if (actors[0].points == 10000) {
                                finishing = true;
                                elapsed = 0;
                            }
                        }

                        if (elapsed >= 2500 && finishing) {
                            finishing = false;
                        }

                        if (!finishing) {
                            if (Game.state != 7) {
                                PlayerRecords.saveRaceResult();
                            } else {
                                PlayerRecords.recordBestTime(GameData.stageIndex - 13);
                            }

                            // Any positive endCounter makes the next paint stop this loop and show
                            // the end screen.
                            endCounter++;
                        }
                    }
                } else {
                    statusTime = GameData.clock;
                }

                if (actors != null) {
                    updateCamera();

                    for (int idx = 0; idx <= GameData.opponentCount; idx++) {
                        if (introDone) {
                            // Opponents, and the player once playerFinished is true, move through
                            // updateRiderState only after paint has set opponentsStarted.
                            if (idx > 0 || playerFinished) {
                                if (opponentsStarted) {
                                    RiderController.updateRiderState(actors[idx]);
                                }
                            } else {
                                // Actor 0 while playerFinished is false: records its squared
                                // distance to the centre of its current segment, which the
                                // tie-break sort reads. If stepAlongTrack returns false, it is
                                // called again with true.
                                short segment;

                                int dx = (TrackLoader.gates[segment = actors[idx].gate][2]
                                        - TrackLoader.gates[segment][0]) / 2 + TrackLoader.gates[segment][0]
                                        - actors[idx].x;
                                int dy = (TrackLoader.gates[segment][3] - TrackLoader.gates[segment][1]) / 2
                                        + TrackLoader.gates[segment][1] - actors[idx].y;

                                actors[idx].distanceSq = dx * dx + dy * dy;

                                if (!RiderController.stepAlongTrack(actors[idx], false)) {
                                    RiderController.stepAlongTrack(actors[idx], true);
                                }

                                playerFinished = hasPlayerFinished();
                            }

                            boolean free = true;

                            if (actors[idx].mode != 7) {
                                // The test uses the midpoint between the current and next position.
                                // waterMask's answer counts as free space and obstacleMask's as
                                // blocked, and obstacleMask is asked only when waterMask says free.
                                // mode 7 skips both tests and always moves.
                                free = waterMask.collides(actors[idx].getFootprint(),
                                        (actors[idx].x + actors[idx].moveX) / 2,
                                        (actors[idx].y + actors[idx].moveY) / 2);
                            }

                            boolean blocked;
                            if (!(blocked = !free) && actors[idx].mode != 7) {
                                blocked = obstacleMask.collides(actors[idx].getFootprint(),
                                        (actors[idx].x + actors[idx].moveX) / 2,
                                        (actors[idx].y + actors[idx].moveY) / 2);
                            }

                            if (blocked) {
                                actors[idx].wallHits++;
                                // Clock.scale is one static value shared by all actors. It is
                                // set here for this actor's update() only, so it must stay between
                                // the collision test and update().
                                Clock.scale = 4;
                                updateHeading(idx);
                            } else {
                                // A free tick removes two hits and a blocked tick adds one.
                                // Reaching the limit of 15 therefore needs about two blocked ticks
                                // for every free one; 15 blocked ticks in a row take about 1.65 s
                                // at 110 ms per tick.
                                actors[idx].wallHits -= 2;

                                if (actors[idx].wallHits < 0) {
                                    actors[idx].wallHits = 0;
                                }

                                Clock.scale = 16;
                            }

                            actors[idx].update();

                            if (!blocked || actors[idx].mode == 7) {
                                actors[idx].x = actors[idx].x + actors[idx].moveX;
                                actors[idx].y = actors[idx].y + actors[idx].moveY;

                                RiderRegistry.getLayer(idx).move(actors[idx].moveX, actors[idx].moveY);
                            }

                            // Stuck against walls too long: snap back to the segment centre
                            if (actors[idx].wallHits >= 15) {
                                short segment;

                                int dx = (TrackLoader.gates[segment = actors[idx].gate][2]
                                        - TrackLoader.gates[segment][0]) / 2 + TrackLoader.gates[segment][0]
                                        - actors[idx].x;
                                int dy = (TrackLoader.gates[segment][3] - TrackLoader.gates[segment][1]) / 2
                                        + TrackLoader.gates[segment][1] - actors[idx].y;

                                actors[idx].x = actors[idx].x + dx;
                                actors[idx].y = actors[idx].y + dy;
                                actors[idx].frame = RiderController.computeHeading(actors[idx], 1);

                                RiderRegistry.getLayer(idx).move(dx, dy);

                                actors[idx].wallHits = 0;
                                actors[idx].spinning = true;
                            }

                            // sortedActors runs from last place to first, so with six actors
                            // sortedActors[5] gets position 1 and sortedActors[0] position 6.
                            actors[sortedActors[idx].slot].position = (short) (GameData.opponentCount + 1 - idx);
                        }
                    }

                    if (!playerFinished) {
                        sortActorOrder();
                    }
                }

                // Running ticks wait 110 ms after the repaint request and paused ticks wait 150
                // ms.
                frameStart = GameData.clock;
                repaint();

                if ((elapsed = GameData.clock - frameStart) < 110) {
                    try {
                        Thread.sleep(110 - elapsed);
                    } catch (Exception exception) {
                    }
                }
            } else {
                frameStart = GameData.clock;
                repaint();

                if ((elapsed = GameData.clock - frameStart) < 150) {
                    try {
                        Thread.sleep(150 - elapsed);
                    } catch (Exception exception) {
                    }
                }
            }
        }

        if (!running) {
            System.gc();
        }
    }

    /**
     * Leaves lastTickTime alone; the key that resumes the game resets it.
     */
    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
    }

    /**
     * Turns actor j one of 16 frame steps towards an aim point in its current segment. It is
     * called only on ticks where that actor's move was blocked, and the shared timestamps at the
     * end limit how often it turns.
     */
    private static void updateHeading(int j) {
        if (GameData.clock - lastUpdateTime > 1000) {
            short desired = 0;
            int targetX;
            int targetY;
            int turn;

            // Column 5 picks the aim point inside the segment box: 0 gives its centre, 1 a quarter
            // of the way from the corner at columns 0 and 1, and anything else three quarters.
            // Division comes before the multiply, so a span of 10 gives 10 / 4 * 3 = 6, not 7.
            if (TrackLoader.gates[actors[j].gate][5] == 0) {
                targetX = (TrackLoader.gates[actors[j].gate][2] - TrackLoader.gates[actors[j].gate][0])
                        / 2 + TrackLoader.gates[actors[j].gate][0];
                targetY = (TrackLoader.gates[actors[j].gate][3] - TrackLoader.gates[actors[j].gate][1])
                        / 2 + TrackLoader.gates[actors[j].gate][1];
            } else if (TrackLoader.gates[actors[j].gate][5] == 1) {
                targetX = (TrackLoader.gates[actors[j].gate][2] - TrackLoader.gates[actors[j].gate][0])
                        / 4 + TrackLoader.gates[actors[j].gate][0];
                targetY = (TrackLoader.gates[actors[j].gate][3] - TrackLoader.gates[actors[j].gate][1])
                        / 4 + TrackLoader.gates[actors[j].gate][1];
            } else {
                targetX = (TrackLoader.gates[actors[j].gate][2] - TrackLoader.gates[actors[j].gate][0])
                        / 4 * 3 + TrackLoader.gates[actors[j].gate][0];
                targetY = (TrackLoader.gates[actors[j].gate][3] - TrackLoader.gates[actors[j].gate][1])
                        / 4 * 3 + TrackLoader.gates[actors[j].gate][1];
            }

            int dx = targetX - actors[j].x;
            int dy = targetY - actors[j].y;
            short dirX = 0;
            short dirY = 0;

            if (dx > 0) {
                dirX = 1;
            } else if (dx < 0) {
                dirX = 2;
            } else {
                dirX = 3;
            }

            if (dy > 0) {
                dirY = 1;
            } else if (dy < 0) {
                dirY = 2;
            } else {
                dirY = 3;
            }

            // The even codes go round the circle in 45 degree steps: 2 is pure +y, 6 pure +x, 10
            // pure -y and 14 pure -x, with 4, 8, 12 and 0 on the diagonals between. The start
            // frames 6 and 14 use the same scale. An actor already on the aim point keeps its
            // frame.
            if (dirX == 1 && dirY == 1) {
                desired = 4;
            } else if (dirX == 1 && dirY == 2) {
                desired = 8;
            } else if (dirX == 1 && dirY == 3) {
                desired = 6;
            } else if (dirX == 2 && dirY == 1) {
                desired = 0;
            } else if (dirX == 2 && dirY == 2) {
                desired = 12;
            } else if (dirX == 2 && dirY == 3) {
                desired = 14;
            } else if (dirX == 3 && dirY == 1) {
                desired = 2;
            } else if (dirX == 3 && dirY == 2) {
                desired = 10;
            } else if (dirX == 3 && dirY == 3) {
                desired = actors[j].frame;
            } else {
                desired = actors[j].frame;
            }

            // Turn one step towards the desired frame, the short way round the 16 directions
            if ((turn = desired - actors[j].frame) > 8 || turn < -8) {
                // Example: frame 15 and desired 1 give -14, flipped to 14, so the frame goes
                // up and wraps from 16 to 0. A difference of exactly 8 or -8 keeps its sign.
                turn *= -1;
            }

            if (turn > 0) {
                actors[j].frame++;

                if (actors[j].frame == 16) {
                    actors[j].frame = 0;
                }
            }

            if (turn < 0) {
                actors[j].frame--;

                if (actors[j].frame == -1) {
                    actors[j].frame = 15;
                }
            }
        }

        // Three-step time shift shared by every actor. After it, lastUpdateTime holds the time
        // from the call before the previous one. So the >1000 ms gate at the top compares against
        // the game time recorded three calls back, counting calls made for any actor.
        lastUpdateTime = previousTimeStamp;
        previousTimeStamp = timeStamp;
        timeStamp = GameData.clock;
    }
}
