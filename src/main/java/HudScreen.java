import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudScreen
{
    private int scrollX = 0;
    private static int screenHeight;
    private static int screenWidth;

        private static boolean rainSkipped = false;
        private static boolean rainVisible = false;
        public static Random random = new Random();
        
        private static SpriteImage[] speedoSprites;
        public int speedoSize = 25;
        public static BitmapFont digitFont;
        private Image background;
        public HudStrings hudText;
        
        public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        public Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        public Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    public static Image hudImage;
        private static int rainInterval;
        private static long lastRainToggle;
        
        // Horizontal offsets of the HUD counters, relative to centerX
        public int lapX = -43;
        public int positionX = -20;
        public int timeX = 54;
        public int centerX = 0;
        public int hudY = 4;
        
        public int introStage = 0;
        public int[] elapsedTime = {0, 0};
    
    public HudScreen(String[] index, int param_screenHeight, int param_screenWidth)
    {
        // These sizes are static, so the most recently constructed instance sets them for every
        // instance and for the static drawRain.
        screenHeight = param_screenHeight;
        screenWidth = param_screenWidth;
        
        hudText = GameData.texts;
                digitFont = new BitmapFont(index, "hud_numbers.png", (byte)4, (byte)9);
        
        hudImage = SpriteImage.lookupImage(index, "HUD.png");
        speedoSprites = SpriteImage.loadTiles(index, "hud_speedo.png", speedoSize, speedoSize, false);
        centerX = screenWidth / 2;
        
        // A failed load is only logged, and background stays null.
        try { background = Image.createImage("/win_screen2.png"); }
        catch (Exception E) { E.printStackTrace(); }
        
        // Initialize random
        Random r = new Random();
        // currentTimeMillis() is positive, so the remainder is 0 or 1 and an even millisecond
        // count sets rainSkipped; while it is true drawRain never draws rain.
        if((System.currentTimeMillis() % 2) < 1)
                rainSkipped = true;
        else
                rainSkipped = false;
                
        // nextInt() % 2 can be -1, 0 or 1, and both -1 and 0 pass the test, so the rain starts
        // visible about three times in four.
        if((r.nextInt() % 2) < 1)
                rainVisible = true;
        else
                rainVisible = false;
                
        // Java's % keeps the sign of nextInt(), so this first interval is 1 to 39 units;
        // drawRain multiplies it by 500 ms, giving 0.5 to 19.5 seconds.
        rainInterval = (r.nextInt() % 20) + 20;
        lastRainToggle = System.currentTimeMillis();
        
        scrollX = 0;
    }
    
    /**
     * Called each frame with the current countdown step, and introStage lets each step's sound
     * play only once. Steps must arrive as 0, 1, 2; if one is skipped, introStage stays behind and
     * the remaining sounds do not play.
     */
    public final void drawIntroStep(int step, Graphics graphics)
    {
        String message;
        int x = screenWidth / 2;
        int y = screenHeight / 2;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(hudFont);
        graphics.setColor(255, 255, 255);

        if(step == 0)
        {
            if((introStage == 0))
            {
                Game.sound.play(SoundPlayer.SFX_START1);
                introStage++;
            }
            
            message = hudText.readyLabel();
            graphics.drawString(message, x, y, Graphics.HCENTER|Graphics.TOP);
        }
        else
        {
            if(step == 1)
            {
                if((introStage == 1))
                {
                    Game.sound.play(SoundPlayer.SFX_START1);
                    introStage++;
                }
                
                message = hudText.steadyLabel();
                graphics.drawString(message, x, y, Graphics.HCENTER|Graphics.TOP);
            }
            else
            {
                if(step == 2)
                {
                    if((introStage == 2))
                    {
                        Game.sound.play(SoundPlayer.SFX_START2);
                        // Resetting to 0 lets the next countdown play its sounds again.
                        introStage = 0;
                    }
                    
                    message = hudText.goCapsLabel();
                    graphics.drawString(message, x, y,
                            Graphics.HCENTER|Graphics.TOP);
                }
                }
        }
    }
    
        /**
     * Draws the centered message and the two labels at the bottom corners.
     */
    public final void drawExitMenu(Graphics graphics)
    {
        int x = screenWidth / 2;
        int y = screenHeight / 2;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(hudFont);
        graphics.setColor(255, 255, 255);
            
        graphics.drawString(hudText.exitCapsLabel(), x, y, Graphics.HCENTER|Graphics.TOP);
        graphics.drawString(hudText.yesLabel(), 4, screenHeight - 18 , Graphics.BOTTOM|Graphics.LEFT);
        graphics.drawString(hudText.noLabel(), screenWidth - 4, screenHeight - 18, Graphics.BOTTOM|Graphics.RIGHT);
    }
    
    public final void drawCenteredText(Graphics graphics, String text)
    {
        int x = screenWidth / 2;
        int y = screenHeight / 2;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(hudFont);
        final int hudFontHeight = hudFont.getHeight();
        
        graphics.setColor(255, 255, 255);
        
        // One line above the screen center
        graphics.drawString(text, x, y - 3 - hudFontHeight, Graphics.HCENTER|Graphics.TOP);
    }
    
        public int titleYPercent = 38;
    public final void drawTitle(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x336666);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(background, screenWidth / 2,  (screenHeight) / 2, Graphics.HCENTER|Graphics.VCENTER);
        
        // In state 7 only the fill and the background image are drawn.
        if((Game.state != 7))
        {
            graphics.setColor(0xffffff);
            // A white band 8 pixels taller than the font, covered by a teal band 6 pixels taller,
            // leaves a 1-pixel white border above and below. With screenHeight 208 the text row is
            // 208 * 38 / 100 = 79.
            graphics.fillRect(0, (screenHeight * titleYPercent / 100) - 4, screenWidth, titleFont.getHeight()+8);
            graphics.setColor(0x336666);
            graphics.fillRect(0, (screenHeight * titleYPercent / 100) - 3, screenWidth, titleFont.getHeight()+6);
            
            graphics.setFont(titleFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString(GameData.shortName, (screenWidth / 2), (screenHeight * titleYPercent / 100), Graphics.HCENTER|Graphics.TOP);
            
            // The record line shows only in the last race, before saveRaceResult counts it, and
            // when the first stored name is the current player.
            if((PlayerRecords.progress >= GameData.stageCount - 1) && PlayerRecords.sortLabels[0].equals(GameData.shortName))
            {
                if(!GameData.quickMode)
                {
                graphics.setColor(0x336666);
                graphics.fillRect(0, screenHeight - hudFont.getHeight() - 4, screenWidth, hudFont.getHeight()+4);
                
                graphics.setFont(hudFont);
                graphics.setColor(255, 255, 255);
                graphics.drawString(hudText.championLabel(), (screenWidth / 2), screenHeight - hudFont.getHeight() - 2, Graphics.HCENTER|Graphics.TOP);
                }
            }
        }
    }
        
        private int stripIndex;
        
    final public void drawGameHud(Graphics g)
    {
        
        g.setClip(0, 0, screenWidth, screenHeight);
        
        // Bottom strip with scrolling tiles
        g.setColor(0xffffffff);
        // The clip cuts this fill to the bottom 18 rows.
        g.fillRect(0, screenHeight - 18, HudScreen.screenWidth, screenHeight);
        
        // Two copies, one screen width apart, cover the whole strip while scrollX runs from 0 to
        // screenWidth - 1.
        GameData.tickerSprites[stripIndex].draw(g, scrollX, screenHeight - 18);
        GameData.tickerSprites[stripIndex].draw(g, scrollX - screenWidth, screenHeight - 18);
        
        scrollX += 2;
        // Wrapping at screenWidth keeps the second copy joined to the first, so the loop shows no
        // seam.
        if(scrollX >= screenWidth)
        {
            scrollX = 0;
        }
        
        // Draw UI background bar
        g.setColor(0x86bfff);
        g.fillRect(0, 0, screenWidth, 19);
            
            g.drawImage(hudImage, screenWidth/2, 0, Graphics.HCENTER|Graphics.TOP);
        
        
        // Frames 0 to maxStep - 1 are drawn on the same spot, so the highest frame reached ends up
        // on top; speeds past the last tile add nothing.
        for(int i = 0; i < GameCanvas.actors[0].maxStep; i++)
        {
            if(GameCanvas.actors[0].maxStep != 0)
            {
                if(i >= speedoSprites.length)
                    continue;
                speedoSprites[i].draw(g, centerX - (speedoSize / 2), hudY);
            }
        }
        
        // Rank, lap and time
        elapsedTime = Clock.elapsedTime();
        
            BitmapFont.drawText(GameCanvas.actors[0].position + "/" + String.valueOf(GameData.opponentCount + 1), g, centerX + positionX, hudY, Graphics.TOP | Graphics.LEFT, '0');
            BitmapFont.drawText(GameData.lapsDone + "/" + String.valueOf(GameData.laps), g, centerX + lapX, hudY, Graphics.TOP | Graphics.LEFT, '0');
            
            // Seconds below 10 get a leading zero, so a split of {2, 5} draws "2:05".
            if(elapsedTime[1] > 9)
            {
                
            BitmapFont.drawText(elapsedTime[0] + ":" + elapsedTime[1], g, centerX + timeX, hudY, Graphics.TOP | Graphics.LEFT, '0');
            }
            else
            {
            BitmapFont.drawText(elapsedTime[0] + ":0" + elapsedTime[1], g, centerX + timeX, hudY, Graphics.TOP | Graphics.LEFT, '0');
            }
    }
    
    public static final void drawRain(Graphics graphics)
    {
        // The clip keeps the rain out of the top 18 rows, where the HUD bar is drawn.
        graphics.setClip(0, 18, screenWidth, screenHeight - 18);
        
        if(rainVisible && !rainSkipped)
        {
            drawRainStreaks(graphics);
        }
        
        // Toggle the rain after a random interval
        if((System.currentTimeMillis() - (rainInterval * 500) > lastRainToggle))
        {
            rainVisible = !rainVisible;
            // Later intervals are 11 to 49 units, so the next toggle comes 5.5 to 24.5 seconds
            // after this one.
            rainInterval = (random.nextInt() % 20) + 30;
            lastRainToggle = System.currentTimeMillis();    
        }
    }
    
    private static final int rainRed = 164;
    private static final int rainGreen = 179;
    private static final int rainBlue = 210;
    
    private static void drawRainStreaks(Graphics graphics)
    {
        int dropX, dropY;
        
        graphics.setColor(rainRed, rainGreen, rainBlue);
        
        // Draw rain
        dropX = 0;
        dropY = 0;
        for(int i = 0; i < 40; i++)
        {
            // Length of 3 or 4
            int length = ((random.nextInt() & 0x0f) / 10) + 3;
            
            // % keeps the sign of nextInt(), so about half the raw offsets come out negative and
            // take the mapping on the next line.
            dropX = (random.nextInt() % screenWidth) + 1;
            dropX = dropX < 0 ? -dropX - 2 : dropX;
            
            dropY = (random.nextInt() % screenHeight) + 1;
            dropY = dropY < 0 ? -dropY - 2 : dropY;
            
            // 8/4 is 2, so each streak is a short slanted line 2 pixels across.
            graphics.drawLine(dropX, dropY, dropX + (8/4), dropY + length);
        }
    }
}
