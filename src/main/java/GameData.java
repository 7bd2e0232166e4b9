/*
 * Holds the program's shared settings, display strings and loaded assets in static fields, so
 * every caller reads and writes a single copy. loadMenuImages and loadGameImages each read a
 * resource index and then cut named sheets from it into sprite arrays; loadGameImages also builds
 * the HudScreen. loadCollisionMasks reads three grid files into BitMask arrays and then fills
 * footprints, which Clock.getFootprint reads by frame. The clock field is the tick count that
 * Clock subtracts its startTime from to measure elapsed time.
 */
import javax.microedition.lcdui.Image;

public final class GameData {
    /**
     * GameData declares only static fields, so this lazily created object carries no state of its
     * own.
     */
    private static GameData instance = null;
    public static int laps = 3;
    public static int opponentCount = 5;
    public static int maxOpponents = 5;
    public static int difficulty = 1;
    public static int stageCount = 12;
    public static int startLevel = 1;
    public static HudScreen hud;
    public static boolean musicOn = true;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static boolean hintsOn = true;
    public static boolean debugOn = true;
    public static boolean weatherOn = true;
    public static boolean buoysOn = true;
    public static boolean quickMode = false;
    public static int lapsDone;
    public static int currentGate;
    public static int specialSpriteType = 1;
    /**
     * This must stay above the name fields below. Static initializers run in textual order, and
     * those fields call texts while initializing; a null texts would throw NullPointerException
     * there.
     */
    public static HudStrings texts = new GameText();
    public static int stageCounter = 0;
    /**
     * Each name is looked up once at class load from the index declared beside it. Changing the
     * index later does not refresh the name.
     */
    public static String stageName = texts.getStageName(13);
    public static int stageIndex = 13;
    public static String riderName = texts.getFullName(26);
    public static int riderIndex = 26;
    public static String teamName = texts.getTeamName(68);
    public static int teamIndex = 68;
    public static String shortName = texts.getShortName(74);
    public static int shortNameIndex = 74;
    public static SpriteImage[] jetSkiTiles;
    public static SpriteImage[] rockSprites;
    public static SpriteImage[] rampSprites;
    public static SpriteImage[] jettySprites;
    public static SpriteImage[] largeAdSprites;
    public static SpriteImage[] smallAdSprites;
    public static SpriteImage[] reedSprites;
    public static SpriteImage[] officialSprites;
    public static SpriteImage[] tickerSprites;
    public static SpriteImage[] jetSkiGreenSprites;
    public static SpriteImage[] arrowSprites;
    public static SpriteImage[] buoySprites;
    public static Image headerImage;
    public static SpriteImage[] headSprites;
    private static String[] menuDir;
    private static String[] gameDir;
    public static BitMask[] collisionMasks;
    public static BitMask[] jettyMasks;
    public static BitMask[] rockMasks;
    /**
     * Clock.startClock copies this value, and Clock.elapsedTime subtracts that copy from the
     * current value.
     */
    public static long clock;
    public static byte[][] footprints;

    public static final GameData getInstance() {
        // The first call creates the object, and later calls return the same one.
        if (instance == null) instance = new GameData();
        return instance;
    }

    public static final void loadMenuImages() {
        // menuDir stays set after this call, and each lookup below names its sheet within this
        // index.
        menuDir = SpriteImage.readIndex("menu");

        // Clearing first means these fields no longer hold the old arrays while the new sheets
        // load. If a load throws, that field and the ones after it stay null.
        jetSkiGreenSprites = null;
        buoySprites = null;
        arrowSprites = null;
        jetSkiTiles = null;

        jetSkiGreenSprites = SpriteImage.loadTiles(menuDir, "jetski_green.png", 38, 34, false);
        buoySprites = SpriteImage.loadTiles(menuDir, "bouys.png", 14, 23, false);
        arrowSprites = SpriteImage.loadTiles(menuDir, "arrows.png", 10, 10, false);
        jetSkiTiles = SpriteImage.loadTiles(menuDir, "jet_ski_tileset.png", 30, 30, false);
        // The header is looked up as one whole image rather than cut into tiles.
        headerImage = SpriteImage.lookupImage(menuDir, "header_new.png");
        headSprites = SpriteImage.loadTiles(menuDir, "head_strip.png", 32, 42, false);
    }

    public static final void loadGameImages() {
        gameDir = SpriteImage.readIndex("game");

        // Same clear-then-load order as loadMenuImages, over the game index.
        rockSprites = null;
        rampSprites = null;
        jettySprites = null;
        largeAdSprites = null;
        smallAdSprites = null;
        reedSprites = null;
        officialSprites = null;
        tickerSprites = null;

        rockSprites = SpriteImage.loadTiles(gameDir, "rocks.png", 31, 36, false);
        rampSprites = SpriteImage.loadTiles(gameDir, "ramps.png", 42, 36, false);
        jettySprites = SpriteImage.loadTiles(gameDir, "jetty.png", 76, 56, false);
        largeAdSprites = SpriteImage.loadTiles(gameDir, "ads_large.png", 53, 69, false);
        smallAdSprites = SpriteImage.loadTiles(gameDir, "ads_small.png", 47, 31, false);
        reedSprites = SpriteImage.loadTiles(gameDir, "reeds.png", 29, 36, false);
        officialSprites = SpriteImage.loadTiles(gameDir, "officials.png", 10, 27, false);
        tickerSprites = SpriteImage.loadTiles(gameDir, "ticker.png", 208, 18, false);
        // GameScreen's height is passed before its width, and both are read when this runs.
        hud = new HudScreen(gameDir, GameScreen.screenHeight, GameScreen.screenWidth);
    }

    public static final void loadCollisionMasks() {
        // One loader serves all three files. rowCount describes only the most recent loadGrid, so
        // each array must be sized right after its own load and before the next load.
        GridLoader loader = new GridLoader();
        // The two sizes given to loadGrid for each file are handed again to every BitMask built
        // from that grid: 15 by 15 here, 16 by 18 for rocks and 38 by 28 for the jetty.
        byte[][] grid = loader.loadGrid("collisionmasks.dat", 15, 15, 1392);
        collisionMasks = new BitMask[loader.rowCount];
        for (int i = 0; i < collisionMasks.length; i++) {
            // Each grid row becomes one mask, in the order the loader returns them.
            collisionMasks[i] = new BitMask(grid[i], 15, 15);
        }

        byte[][] rockGrid = loader.loadGrid("rocks_collision.dat", 16, 18, 37);
        rockMasks = new BitMask[loader.rowCount];
        for (int i = 0; i < rockMasks.length; i++) {
            rockMasks[i] = new BitMask(rockGrid[i], 16, 18);
        }

        byte[][] jettyGrid = loader.loadGrid("jetty_collision.dat", 38, 28, 268);
        jettyMasks = new BitMask[loader.rowCount];
        for (int i = 0; i < jettyMasks.length; i++) {
            jettyMasks[i] = new BitMask(jettyGrid[i], 38, 28);
        }

        // footprints is only built here. Clock.getFootprint indexes GameData.footprints, so it
        // throws NullPointerException if this method has not run first.
        buildFootprints();
    }

    /**
     * Fills eight rows of 34 bytes. Clock.getFootprint uses row frame for frames 0 to 7 and row
     * frame - 8 for frames 8 to 15, so frames eight apart share a row.
     */
    private static void buildFootprints() {
        // Each row must keep 34 entries, and there must be exactly 8 rows, because getFootprint
        // maps frames 0 to 15 onto rows 0 to 7.
        footprints = new byte[8][34];

        // Row 0, used for frames 0 and 8. Every entry from 0 to 33 in each row is assigned a
        // literal here, so changing a footprint means editing these assignments.
        footprints[0][0] = 19;
        footprints[0][1] = 0;
        footprints[0][2] = 19;
        footprints[0][3] = 0;
        footprints[0][4] = 19;
        footprints[0][5] = 0;
        footprints[0][6] = 19;
        footprints[0][7] = 0;
        footprints[0][8] = 19;
        footprints[0][9] = 0;
        footprints[0][10] = 19;
        footprints[0][11] = 0;
        footprints[0][12] = 19;
        footprints[0][13] = 0;
        footprints[0][14] = 19;
        footprints[0][15] = 0;
        footprints[0][16] = 19;
        footprints[0][17] = 0;
        footprints[0][18] = 13;
        footprints[0][19] = 3;
        footprints[0][20] = 11;
        footprints[0][21] = 3;
        footprints[0][22] = 9;
        footprints[0][23] = 3;
        footprints[0][24] = 8;
        footprints[0][25] = 3;
        footprints[0][26] = 7;
        footprints[0][27] = 3;
        footprints[0][28] = 6;
        footprints[0][29] = 3;
        footprints[0][30] = 5;
        footprints[0][31] = 3;
        footprints[0][32] = 5;
        footprints[0][33] = 3;

        // Row 1, used for frames 1 and 9.
        footprints[1][0] = 19;
        footprints[1][1] = 0;
        footprints[1][2] = 19;
        footprints[1][3] = 0;
        footprints[1][4] = 19;
        footprints[1][5] = 0;
        footprints[1][6] = 19;
        footprints[1][7] = 0;
        footprints[1][8] = 19;
        footprints[1][9] = 0;
        footprints[1][10] = 19;
        footprints[1][11] = 0;
        footprints[1][12] = 19;
        footprints[1][13] = 0;
        footprints[1][14] = 19;
        footprints[1][15] = 0;
        footprints[1][16] = 11;
        footprints[1][17] = 2;
        footprints[1][18] = 11;
        footprints[1][19] = 2;
        footprints[1][20] = 10;
        footprints[1][21] = 3;
        footprints[1][22] = 10;
        footprints[1][23] = 3;
        footprints[1][24] = 9;
        footprints[1][25] = 3;
        footprints[1][26] = 8;
        footprints[1][27] = 3;
        footprints[1][28] = 8;
        footprints[1][29] = 3;
        footprints[1][30] = 7;
        footprints[1][31] = 3;
        footprints[1][32] = 7;
        footprints[1][33] = 2;

        // Row 2, used for frames 2 and 10.
        footprints[2][0] = 19;
        footprints[2][1] = 0;
        footprints[2][2] = 19;
        footprints[2][3] = 0;
        footprints[2][4] = 19;
        footprints[2][5] = 0;
        footprints[2][6] = 19;
        footprints[2][7] = 0;
        footprints[2][8] = 19;
        footprints[2][9] = 0;
        footprints[2][10] = 19;
        footprints[2][11] = 0;
        footprints[2][12] = 19;
        footprints[2][13] = 0;
        footprints[2][14] = 7;
        footprints[2][15] = 5;
        footprints[2][16] = 7;
        footprints[2][17] = 5;
        footprints[2][18] = 7;
        footprints[2][19] = 5;
        footprints[2][20] = 7;
        footprints[2][21] = 5;
        footprints[2][22] = 7;
        footprints[2][23] = 5;
        footprints[2][24] = 7;
        footprints[2][25] = 5;
        footprints[2][26] = 8;
        footprints[2][27] = 4;
        footprints[2][28] = 8;
        footprints[2][29] = 3;
        footprints[2][30] = 8;
        footprints[2][31] = 3;
        footprints[2][32] = 9;
        footprints[2][33] = 1;

        // Row 3, used for frames 3 and 11.
        footprints[3][0] = 19;
        footprints[3][1] = 0;
        footprints[3][2] = 19;
        footprints[3][3] = 0;
        footprints[3][4] = 19;
        footprints[3][5] = 0;
        footprints[3][6] = 19;
        footprints[3][7] = 0;
        footprints[3][8] = 19;
        footprints[3][9] = 0;
        footprints[3][10] = 19;
        footprints[3][11] = 0;
        footprints[3][12] = 19;
        footprints[3][13] = 0;
        footprints[3][14] = 19;
        footprints[3][15] = 0;
        footprints[3][16] = 7;
        footprints[3][17] = 1;
        footprints[3][18] = 7;
        footprints[3][19] = 2;
        footprints[3][20] = 7;
        footprints[3][21] = 3;
        footprints[3][22] = 6;
        footprints[3][23] = 4;
        footprints[3][24] = 7;
        footprints[3][25] = 3;
        footprints[3][26] = 7;
        footprints[3][27] = 4;
        footprints[3][28] = 8;
        footprints[3][29] = 3;
        footprints[3][30] = 8;
        footprints[3][31] = 4;
        footprints[3][32] = 17;
        footprints[3][33] = 2;

        // Row 4, used for frames 4 and 12.
        footprints[4][0] = 19;
        footprints[4][1] = 0;
        footprints[4][2] = 19;
        footprints[4][3] = 0;
        footprints[4][4] = 19;
        footprints[4][5] = 0;
        footprints[4][6] = 19;
        footprints[4][7] = 0;
        footprints[4][8] = 19;
        footprints[4][9] = 0;
        footprints[4][10] = 19;
        footprints[4][11] = 0;
        footprints[4][12] = 19;
        footprints[4][13] = 0;
        footprints[4][14] = 19;
        footprints[4][15] = 0;
        footprints[4][16] = 19;
        footprints[4][17] = 0;
        footprints[4][18] = 3;
        footprints[4][19] = 4;
        footprints[4][20] = 4;
        footprints[4][21] = 5;
        footprints[4][22] = 6;
        footprints[4][23] = 7;
        footprints[4][24] = 6;
        footprints[4][25] = 8;
        footprints[4][26] = 8;
        footprints[4][27] = 6;
        footprints[4][28] = 10;
        footprints[4][29] = 4;
        footprints[4][30] = 11;
        footprints[4][31] = 3;
        footprints[4][32] = 19;
        footprints[4][33] = 0;

        // Row 5, used for frames 5 and 13.
        footprints[5][0] = 19;
        footprints[5][1] = 0;
        footprints[5][2] = 19;
        footprints[5][3] = 0;
        footprints[5][4] = 19;
        footprints[5][5] = 0;
        footprints[5][6] = 19;
        footprints[5][7] = 0;
        footprints[5][8] = 19;
        footprints[5][9] = 0;
        footprints[5][10] = 19;
        footprints[5][11] = 0;
        footprints[5][12] = 19;
        footprints[5][13] = 0;
        footprints[5][14] = 19;
        footprints[5][15] = 0;
        footprints[5][16] = 19;
        footprints[5][17] = 0;
        footprints[5][18] = 19;
        footprints[5][19] = 0;
        footprints[5][20] = 2;
        footprints[5][21] = 5;
        footprints[5][22] = 1;
        footprints[5][23] = 10;
        footprints[5][24] = 3;
        footprints[5][25] = 10;
        footprints[5][26] = 8;
        footprints[5][27] = 8;
        footprints[5][28] = 13;
        footprints[5][29] = 4;
        footprints[5][30] = 19;
        footprints[5][31] = 0;
        footprints[5][32] = 19;
        footprints[5][33] = 0;

        // Row 6, used for frames 6 and 14.
        footprints[6][0] = 19;
        footprints[6][1] = 0;
        footprints[6][2] = 19;
        footprints[6][3] = 0;
        footprints[6][4] = 19;
        footprints[6][5] = 0;
        footprints[6][6] = 19;
        footprints[6][7] = 0;
        footprints[6][8] = 19;
        footprints[6][9] = 0;
        footprints[6][10] = 19;
        footprints[6][11] = 0;
        footprints[6][12] = 19;
        footprints[6][13] = 0;
        footprints[6][14] = 19;
        footprints[6][15] = 0;
        footprints[6][16] = 19;
        footprints[6][17] = 0;
        footprints[6][18] = 19;
        footprints[6][19] = 0;
        footprints[6][20] = 19;
        footprints[6][21] = 0;
        footprints[6][22] = 4;
        footprints[6][23] = 11;
        footprints[6][24] = 1;
        footprints[6][25] = 17;
        footprints[6][26] = 2;
        footprints[6][27] = 15;
        footprints[6][28] = 19;
        footprints[6][29] = 0;
        footprints[6][30] = 19;
        footprints[6][31] = 0;
        footprints[6][32] = 19;
        footprints[6][33] = 0;

        // Row 7, used for frames 7 and 15. It is the last row, since getFootprint never asks for a
        // row above 7 when frame is within 0 to 15.
        footprints[7][0] = 19;
        footprints[7][1] = 0;
        footprints[7][2] = 19;
        footprints[7][3] = 0;
        footprints[7][4] = 19;
        footprints[7][5] = 0;
        footprints[7][6] = 19;
        footprints[7][7] = 0;
        footprints[7][8] = 19;
        footprints[7][9] = 0;
        footprints[7][10] = 19;
        footprints[7][11] = 0;
        footprints[7][12] = 19;
        footprints[7][13] = 0;
        footprints[7][14] = 19;
        footprints[7][15] = 0;
        footprints[7][16] = 19;
        footprints[7][17] = 0;
        footprints[7][18] = 19;
        footprints[7][19] = 0;
        footprints[7][20] = 14;
        footprints[7][21] = 4;
        footprints[7][22] = 8;
        footprints[7][23] = 8;
        footprints[7][24] = 4;
        footprints[7][25] = 9;
        footprints[7][26] = 3;
        footprints[7][27] = 8;
        footprints[7][28] = 2;
        footprints[7][29] = 6;
        footprints[7][30] = 19;
        footprints[7][31] = 0;
        footprints[7][32] = 19;
        footprints[7][33] = 0;
    }
}
