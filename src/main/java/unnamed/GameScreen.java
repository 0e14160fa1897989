/*
 * Runs the game's screens and in-play drawing on top of GameEngine. setScreen stores a number in
 * screenState and sets up that screen's texts, camera, background and engine state. update and
 * moveSelection then move between screens on timers, keys or menu choices. In play it draws a HUD
 * laid out by display size, and wraps the engine's body drawing with camera follow, shake and a
 * fade or overlay transition kept in shared static fields. buildLevel reads layered tile and
 * collision maps from a packed stream into scrolling scenes, repainting a progress bar between
 * steps. onQuit saves the scores and settings that the constructor reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All screen and HUD state is static, so static helpers such as setScreen, beginFade and
 * addHighScore work on it without a GameScreen instance.
 */
public class GameScreen extends GameEngine
{
    /**
     * Screen numbers handled below: 1 splash, 2 title, 3 main menu, 4 story scroll, 5 level title,
     * 6 play, 7 game over, 8 name entry, 9 level complete, 10 closing scroll, 11 to 14 credits, 15
     * high scores, 16 fire mode, 18 sound.
     */
    public static int screenState;
    public static final int[] animSequence = { 0, 1, 2, 1 };
    /**
     * Cycles 0 to 4 in drawMessage and drawUi, so bobFrame / 3 is 0 for three frames and 1 for
     * two, which makes the arrows bob by one pixel. Screen 7 reuses it as a frame counter.
     */
    public static int bobFrame;
    private static int menuIndex;
    /**
     * Frames left on a timed screen. update counts it down and drawUi reads 48 minus it as the
     * wipe position, so the wipe code assumes screens 1 and 2 start it at 48.
     */
    private static int stateTimer;
    // when false the scrolling text screens stay still because the text already fits
    private static boolean scrollText;
    /**
     * Scene built by buildLevel with its own scroll speed. It stays paused and hidden until a type
     * 2 transition shows it, and endFade hides it again.
     */
    public static Scene overlay;
    /**
     * Result of setBodiesPaused when a transition starts. endFade only unpauses the bodies when
     * this is false.
     */
    public static boolean worldWasPaused;
    /**
     * Strip drawn behind the message text in drawMessage, centred four font rows above the bottom
     * of the view.
     */
    public static RgbSprite titleBanner;
    /**
     * 64 by 64 block tiled over the play area on each frame of a type 1 fade.
     */
    public static RgbSprite tileFill;
    /**
     * Starts at 34 in beginFade and gains 34 on each drawn fade frame. Once it reaches 400 the
     * fade ends, so a type 1 fade lasts eleven frames (34 + 11 * 34 = 408).
     */
    public static int transitionTimer;
    /**
     * 0 means no transition, 1 the tiled fade that deactivates other actors, and 2 the overlay
     * scene. beginFade sets it and endFade clears it.
     */
    public static int transitionState;
    /**
     * Frames of screen shake left. drawBodies reads it and counts it down, and both the shake size
     * and its speed shrink as it falls.
     */
    public static int shakeTicks;
    /**
     * The three HUD sheets come from different images for layouts 1 and 2 than for layouts 3 and
     * 4. They stay null in layout 0, which draws only text and smallIcons.
     */
    public static SpriteSheet hudIcons;
    public static SpriteSheet frameSprites;
    public static SpriteSheet numberDigits;
    /**
     * Top of the play area within the view. The HUD strips are drawn above it and below scrollY +
     * screenRect.py.
     */
    public static int scrollY;
    /**
     * 0 is the plain text HUD, and 1 to 4 are framed layouts picked in setScreen(2) from the view
     * size. drawHud and drawBar branch on it.
     */
    public static int layoutMode;
    /**
     * Two-frame icon sheet for layout 0. loadLevel loads it, not setScreen(2).
     */
    public static SpriteSheet smallIcons;
    /**
     * Five scores kept in ascending order, so index 0 holds the lowest. addHighScore and the
     * game-over checks compare against index 0.
     */
    public static final int[] scoreValues;
    public static final String[] scoreNames;
    public static Sprite arrowSprite;
    public static Image backdrop;
    public static Image cachedFrame;
    public static Image cachedSplash;
    /**
     * What drawHud drew on the last frame. A change here forces a full HUD redraw.
     */
    public static int lastLifeCount;
    public static int lastBombCount;
    /**
     * Shown meter length in the units of drawBar's width argument. It moves by one per frame
     * toward the target.
     */
    public static int meterWidth;
    /**
     * Set when play starts and cleared on game over or at the closing scroll. It adds CONTINUE to
     * the main menu and shifts the menu's selection mapping.
     */
    public static boolean hasSave;
    /**
     * levelIndex picks which level buildLevel builds and which bit of a layer's level mask it
     * tests. levelCounter counts completed levels and is shown in the level title.
     */
    public static int levelIndex;
    public static int levelCounter;
    /**
     * 0 to 100, set by flushFrame and drawn by drawProgress.
     */
    public static int progress;
    /**
     * Mark array for the tile sheet being loaded. readLayer passes it to markUsed and stores the
     * result, and buildLevel hands it to keepOnly.
     */
    public static boolean[] usedTiles;
    
    /**
     * Runs once when the class loads, before any screen. Any exception while loading images is
     * swallowed, which leaves the later fields in the try block unset.
     */
    static 
    {
        GameScreen.screenState = 1;
        GameScreen.layoutMode = 0;
        GameScreen.scrollText = true;
        // The defaults are in ascending order. loadSettings may replace them with saved records.
        scoreValues = new int[] { 1000, 2000, 5000, 7500, 10000 };
        scoreNames = new String[] { "ALX", "KLP", "RLY", "JRD", "SEA" };
        try {
            GameScreen.arrowSprite = new Sprite(GameUtil.loadResourceImage("/t", 1));
            GameEngine.focusActor = new Hero();
            GameEngine.focusActor.setSprite(new SpriteSheet(GameUtil.loadResourceImage("/5", 5), 5, 1, 0));
            // The radius is 70 percent of the hero sprite's smaller side. For a 20 by 16 hero, 70
            // * 16 / 100 = 11.
            Hero.collisionRadius = 70 * ((GameEngine.focusActor.size.px>GameEngine.focusActor.size.py)?GameEngine.focusActor.size.py:GameEngine.focusActor.size.px) / 100;
            // Squared so collide can compare squared distances: 11 becomes 121.
            Hero.collisionRadius *= Hero.collisionRadius;
            // The sprite is only needed here to measure the hero. It is dropped to free memory and
            // loaded again in loadLevel once the level is built.
            GameEngine.focusActor.sprite = null;
            GameScreen.titleBanner = new RgbSprite(108, 24, -1431655766, true);
            GameScreen.tileFill = new RgbSprite(64, 64, 872415231, true);
        }
        catch (Exception e2) {}
        // usedTiles collects used-tile marks while a level is read. It must start null so the
        // first markUsed call creates the array.
        GameScreen.usedTiles = null;
    }
    
    /**
     * The view width stays as the device gives it, but screenWidth, the width of the play area, is
     * capped below. Scores and settings are read before any screen is set.
     */
    public GameScreen() {
        super(8);
        // drawBodies centres a play area of this width inside the view, so wider screens get black
        // borders.
        if (GameEngine.screenWidth > 176) {
            GameEngine.screenWidth = 176;
        }
        this.loadSettings();
    }
    
    /**
     * When the canvas is hidden while bit 0x4 of stateBits is set, the game drops back to the main
     * menu before the engine handles the hide.
     */
    public void hideNotify() {
        if ((GameEngine.stateBits & 0x4) == 0x4) {
            setScreen(3);
        }
        super.hideNotify();
    }
    
    /**
     * The bar is two font rows tall, half the view wide, centred, and sits two bar heights above
     * the bottom. For a 176 pixel view it is 88 wide at x 44.
     */
    public final void drawProgress(final Graphics graphics) {
        final int barHeight = 2 * GameUtil.font.frameSize.py;
        final int barY = GameEngine.viewHeight - 2 * barHeight;
        final int barWidth = GameEngine.viewWidth / 2;
        final int barX = GameEngine.viewWidth / 2 - barWidth / 2;
        graphics.setColor(4418935);
        graphics.fillRoundRect(barX, barY, barWidth, barHeight, 2, 2);
        graphics.setColor(13421772);
        // The inner fill keeps a 2 pixel border. At progress 50 on an 88 wide bar it is (88 - 4) *
        // 50 / 100 = 42 pixels.
        graphics.fillRoundRect(barX + 2, barY + 2, (barWidth - 4) * GameScreen.progress / 100, barHeight - 4, 2, 2);
    }
    
    /**
     * Draws the banner, an arrow above it, the engine's message text, and a second arrow three
     * font rows lower. The arrows move apart by one pixel on two of every five frames.
     */
    public void drawMessage(final Graphics graphics) {
        final int barHeight = GameUtil.font.frameSize.py;
        final int barY = GameEngine.viewHeight - 4 * barHeight;
        GameUtil.drawPaintable(graphics, GameScreen.titleBanner, GameEngine.viewWidth / 2, barY, Graphics.TOP | Graphics.HCENTER, 0);
        // Advances the shared bob counter. drawUi advances it too, but only on screen 8.
        GameScreen.bobFrame = ((GameScreen.bobFrame > 3) ? 0 : (GameScreen.bobFrame + 1));
        GameUtil.drawSprite(graphics, GameScreen.arrowSprite, GameEngine.viewWidth / 2, barY + 2 - GameScreen.bobFrame / 3, Graphics.TOP | Graphics.HCENTER, 0);
        super.drawMessage(graphics);
        final int y2 = barY + 3 * barHeight;
        GameUtil.drawSprite(graphics, GameScreen.arrowSprite, GameEngine.viewWidth / 2, y2 - 2 + GameScreen.bobFrame / 3, Graphics.BOTTOM | Graphics.HCENTER, 2);
    }
    
    /**
     * Draws lives, bombs, score and the life meter around the play area for the current
     * layoutMode. Each branch stores the counts it drew so the next call can tell whether the
     * frame and strips need repainting.
     */
    public final void drawHud(final Graphics graphics) {
        boolean updateHud = false;
        // At most five bomb icons are drawn, whatever the real count is.
        final int bombCount = (Hero.bombs < 5) ? Hero.bombs : 5;
        // The life in play is not shown as an icon. If lives is 0 this count is -1, and the loops
        // below then draw nothing.
        final int lifeCount = (Hero.lives - 1 < 5) ? (Hero.lives - 1) : 5;
        // A full redraw happens when state bit 0x4 is clear, a count changed, state bit 0x10 is
        // set, or a type 1 fade is running. Otherwise only the score, icons and meter are drawn
        // over the old frame.
        if ((GameEngine.state & 0x4) != 0x4 || GameScreen.lastBombCount != bombCount || GameScreen.lastLifeCount != lifeCount || (GameEngine.state & 0x10) == 0x10 || GameScreen.transitionState == 1) {
            updateHud = true;
        }
        // Clears the strip above the play area. Layouts 2 and 4 draw lives and the meter at the
        // very top of the view, so they need this strip cleared every frame.
        if (updateHud || GameScreen.layoutMode == 2 || GameScreen.layoutMode == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameScreen.scrollY);
        }
        // Clears from the bottom edge of the play area down. The height is the full view height,
        // which is enough to reach the bottom whatever scrollY is.
        if (updateHud) {
            graphics.setColor(0);
            graphics.fillRect(0, GameScreen.scrollY + GameEngine.screenRect.py, GameEngine.viewWidth, GameEngine.viewHeight);
        }
        // Layout 1 has room above and below the play area: frame pieces at both edges, score and
        // bombs below, lives and a 45-unit meter above.
        if (GameScreen.layoutMode == 1) {
            if (updateHud) {
                GameScreen.frameSprites.drawFrame(graphics, GameEngine.viewWidth / 2, GameScreen.scrollY, 0, Graphics.BOTTOM | Graphics.HCENTER, 0);
                GameScreen.frameSprites.drawFrame(graphics, GameEngine.viewWidth / 2, GameScreen.scrollY + GameEngine.screenRect.py, 1, Graphics.TOP | Graphics.HCENTER, 0);
            }
            drawScore(graphics, GameEngine.viewWidth / 2 + 18, GameScreen.scrollY + GameEngine.screenRect.py + 15);
            final int startX = GameEngine.viewWidth / 2 - 73;
            final int startY = GameScreen.scrollY + GameEngine.screenRect.py + 14;
            // lastBombCount and lastLifeCount remember what was drawn. The next frame compares
            // against them to decide whether updateHud is needed.
            GameScreen.lastBombCount = bombCount;
            for (int i = 0; i < GameScreen.lastBombCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX + i * 11, startY, 0, Graphics.TOP | Graphics.LEFT, 0);
            }
            final int startX2 = GameEngine.viewWidth / 2 - 81;
            final int startY2 = GameScreen.scrollY - 16;
            GameScreen.lastLifeCount = lifeCount;
            for (int i = 0; i < GameScreen.lastLifeCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX2 + i * GameScreen.hudIcons.frameSize.px, startY2, 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            // Layout 1 uses an unbordered meter, 6 pixels tall and six font widths long, measured
            // in units of 45.
            drawBar(graphics, GameEngine.viewWidth / 2 + 33, GameScreen.scrollY - 14, 2 * GameUtil.font.frameSize.px * (2 + 1), 6, 45, false);
        }
        else if (GameScreen.layoutMode == 2) {
            if (updateHud) {
                GameScreen.frameSprites.drawFrame(graphics, GameEngine.viewWidth / 2, GameScreen.scrollY + GameEngine.screenRect.py, 1, Graphics.TOP | Graphics.HCENTER, 0);
            }
            drawScore(graphics, GameEngine.viewWidth / 2 + 18, GameScreen.scrollY + GameEngine.screenRect.py + 15);
            final int startX = GameEngine.viewWidth / 2 - 73;
            final int startY = GameScreen.scrollY + GameEngine.screenRect.py + 14;
            GameScreen.lastBombCount = bombCount;
            for (int i = 0; i < GameScreen.lastBombCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX + i * 11, startY, 0, Graphics.TOP | Graphics.LEFT, 0);
            }
            int startX3 = 0;
            int startY3 = 0;
            GameScreen.lastLifeCount = lifeCount;
            for (int i = 0; i < GameScreen.lastLifeCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX3 + i * GameScreen.hudIcons.frameSize.px, startY3, 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            // Right-aligns the meter with a 2 pixel margin. Its length is six font widths, and the
            // same number is passed as the unit count, so one unit is one pixel.
            startX3 = GameEngine.viewWidth - 2 - GameUtil.font.frameSize.px * 2 * (2 + 1);
            startY3 = 2;
            drawBar(graphics, startX3, startY3, 2 * GameUtil.font.frameSize.px * (2 + 1), GameUtil.font.frameSize.py / 2 + 1, 2 * GameUtil.font.frameSize.px * (2 + 1), true);
        }
        else if (GameScreen.layoutMode == 3) {
            if (updateHud) {
                GameScreen.frameSprites.drawFrame(graphics, 0, GameScreen.scrollY, 0, Graphics.BOTTOM | Graphics.LEFT, 0);
                GameScreen.frameSprites.drawFrame(graphics, GameEngine.viewWidth, GameScreen.scrollY, 1, Graphics.BOTTOM | Graphics.RIGHT, 0);
                GameScreen.frameSprites.drawFrame(graphics, 0, GameScreen.scrollY + GameEngine.screenRect.py, 2, Graphics.TOP | Graphics.LEFT, 0);
                GameScreen.frameSprites.drawFrame(graphics, GameEngine.viewWidth, GameScreen.scrollY + GameEngine.screenRect.py, 3, Graphics.TOP | Graphics.RIGHT, 0);
            }
            drawScore(graphics, GameEngine.viewWidth - 56, GameScreen.scrollY + GameEngine.screenRect.py + 3);
            final int startX = 5;
            final int startY = GameScreen.scrollY + GameEngine.screenRect.py + 4;
            GameScreen.lastBombCount = bombCount;
            for (int i = 0; i < GameScreen.lastBombCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX + i * 9, startY, 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            final int startX2 = 2;
            final int startY2 = GameScreen.scrollY - 12;
            GameScreen.lastLifeCount = lifeCount;
            for (int i = 0; i < GameScreen.lastLifeCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX2 + i * GameScreen.hudIcons.frameSize.px, startY2, 0, Graphics.TOP | Graphics.LEFT, 0);
            }
            drawBar(graphics, GameEngine.viewWidth - 51, GameScreen.scrollY - 12, 2 * GameUtil.font.frameSize.px * (2 + 1), 6, 40, false);
        }
        else if (GameScreen.layoutMode == 4) {
            if (updateHud) {
                GameScreen.frameSprites.drawFrame(graphics, 0, GameScreen.scrollY + GameEngine.screenRect.py, 2, Graphics.TOP | Graphics.LEFT, 0);
                GameScreen.frameSprites.drawFrame(graphics, GameEngine.viewWidth, GameScreen.scrollY + GameEngine.screenRect.py, 3, Graphics.TOP | Graphics.RIGHT, 0);
            }
            drawScore(graphics, GameEngine.viewWidth - 56, GameScreen.scrollY + GameEngine.screenRect.py + 3);
            final int startX = 5;
            final int startY = GameScreen.scrollY + GameEngine.screenRect.py + 4;
            GameScreen.lastBombCount = bombCount;
            for (int i = 0; i < GameScreen.lastBombCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX + i * 9, startY, 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            int startX3 = 0;
            int startY3 = 0;
            GameScreen.lastLifeCount = lifeCount;
            for (int i = 0; i < GameScreen.lastLifeCount; ++i) {
                GameScreen.hudIcons.drawFrame(graphics, startX3 + i * GameScreen.hudIcons.frameSize.px, startY3, 0, Graphics.TOP | Graphics.LEFT, 0);
            }
            startX3 = GameEngine.viewWidth - 2 - GameUtil.font.frameSize.px * 2 * (2 + 1);
            startY3 = 2;
            drawBar(graphics, startX3, startY3, 2 * GameUtil.font.frameSize.px * (2 + 1), GameUtil.font.frameSize.py / 2 + 1, 40, true);
        }
        else {
            GameUtil.drawText(graphics, Integer.toString(Hero.score).toCharArray(), GameEngine.viewWidth - 2, GameEngine.viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            int startX = 2;
            int startY = GameEngine.viewHeight - 2;
            GameScreen.lastBombCount = bombCount;
            for (int i = 0; i < GameScreen.lastBombCount; ++i) {
                GameScreen.smallIcons.drawFrame(graphics, startX + i * GameScreen.smallIcons.frameSize.px, startY, 1, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            startX = 2;
            startY = 2;
            GameScreen.lastLifeCount = lifeCount;
            for (int i = 0; i < GameScreen.lastLifeCount; ++i) {
                GameScreen.smallIcons.drawFrame(graphics, startX + i * GameScreen.smallIcons.frameSize.px, startY, 0, Graphics.TOP | Graphics.LEFT, 0);
            }
            startX = GameEngine.viewWidth - 2 - GameUtil.font.frameSize.px * 2 * (2 + 1);
            startY = 2;
            drawBar(graphics, startX, startY, 2 * GameUtil.font.frameSize.px * (2 + 1), GameUtil.font.frameSize.py / 2 + 1, 2 * GameUtil.font.frameSize.px * (2 + 1), true);
        }
    }
    
    /**
     * Draws the score as six digit frames 9 pixels apart. The last six decimal digits are used,
     * and the digits are right-aligned under leading zeros.
     */
    public static final void drawScore(final Graphics graphics, final int x, final int y) {
        final char[] scoreText = Integer.toString(Hero.score).toCharArray();
        // always six digits, padded on the left with zeros
        for (int k = 0; k < 6; ++k) {
            int n = 0;
            // Slot k holds the digit that is 6 - k places from the end. For score 1234 (length 4),
            // slots 0 and 1 have no digit and stay 0, and slot 2 reads scoreText[0], giving
            // 001234. A character outside '0' to '9' also draws frame 0.
            if (6 - k <= scoreText.length) {
                switch (scoreText[scoreText.length - (6 - k)]) {
                    case 48: {
                        n = 0;
                        break;
                    }
                    case 49: {
                        n = 1;
                        break;
                    }
                    case 50: {
                        n = 2;
                        break;
                    }
                    case 51: {
                        n = 3;
                        break;
                    }
                    case 52: {
                        n = 4;
                        break;
                    }
                    case 53: {
                        n = 5;
                        break;
                    }
                    case 54: {
                        n = 6;
                        break;
                    }
                    case 55: {
                        n = 7;
                        break;
                    }
                    case 56: {
                        n = 8;
                        break;
                    }
                    case 57: {
                        n = 9;
                        break;
                    }
                }
            }
            // The digit value is used directly as the frame index, so numberDigits must hold ten
            // frames in digit order.
            GameScreen.numberDigits.drawFrame(graphics, x + k * 9, y, n, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    
    /**
     * Draws the life meter at maxWidth pixels for width units. The target is a third of width for
     * each life point plus one, and the drawn length follows it at one unit per frame.
     */
    public static final void drawBar(final Graphics graphics, final int x, final int y, final int maxWidth, final int maxHeight, final int width, final boolean border) {
        int height = maxHeight;
        // An odd height is rounded up, so a maxHeight of 5 draws 6 rows.
        if (height % 2 != 0) {
            ++height;
        }
        // Layouts 2 and 4 have already cleared this strip in drawHud, so the black backing is
        // skipped for them.
        if (GameScreen.layoutMode != 2 && GameScreen.layoutMode != 4) {
            GameUtil.setColor(graphics, -16777216);
            graphics.fillRect(x, y, maxWidth, height);
        }
        final GameObject hero = GameEngine.focusActor;
        // life 0, 1 and 2 give one, two and three thirds. With width 45 these are 15, 30 and 45,
        // and a life above 2 would overshoot the full bar.
        int proportionalWidth = (hero.life + 1) * width / (2 + 1);
        int color = (hero.life == 0) ? -43691 : ((hero.life == 1) ? -171 : -11141291);
        // While the hero's wreck is shown the meter drains toward zero and uses the low-life colour.
        if (Hero.ship != null) {
            proportionalWidth = 0;
            color = -43691;
        }
        // the shown meter moves one step per frame toward the target width
        if (proportionalWidth > GameScreen.meterWidth) {
            // meterWidth is shared by every layout and persists across frames, so the meter slides
            // rather than jumping when life changes.
            ++GameScreen.meterWidth;
        }
        if (proportionalWidth < GameScreen.meterWidth) {
            --GameScreen.meterWidth;
        }
        GameUtil.setColor(graphics, color);
        // Scales units to pixels. With maxWidth 48, width 45 and meterWidth 30, the fill is 48 *
        // 30 / 45 = 32 pixels.
        graphics.fillRect(x, y, maxWidth * GameScreen.meterWidth / width, height);
        if (border) {
            GameUtil.setColor(graphics, -1);
            graphics.drawRect(x, y, maxWidth, height);
        }
    }
    
    /**
     * Computes the offset for the world drawing, then clips to the play area and lets the engine
     * draw the bodies shifted. The translate is undone and the clip reset afterwards so the HUD
     * draws unshifted.
     */
    public void drawBodies(final Graphics g) {
        int shiftY = GameScreen.scrollY;
        final int clipY = shiftY;
        int shiftX = GameEngine.viewWidth / 2 - GameEngine.screenWidth / 2;
        final int clipX = shiftX;
        if (shiftY < 0) {
            shiftY = 0;
        }
        final int MIN_Y = 0;
        // The camera follows vertically only when the world is taller than the view. The hero is
        // kept centred, limited to the range 0 to MAX_Y.
        final int MAX_Y = GameEngine.screenRect.py - GameEngine.viewHeight;
        if (MAX_Y > 0) {
            // For a 300 pixel world in a 200 pixel view, MAX_Y is 100. A hero at y 250 gives 150,
            // which is clamped to 100, so the bodies shift up by 100 and the scrollY offset is
            // replaced.
            int y = GameEngine.focusActor.position.py - GameEngine.viewHeight / 2;
            if (y > MAX_Y) {
                y = MAX_Y;
            }
            else if (y < MIN_Y) {
                y = MIN_Y;
            }
            shiftY = -y;
        }
        // Shake size and speed both grow with the ticks left. At 20 ticks both are 3, so after the
        // decrement to 19, x moves by 19 % 3 = 1 and y by 3 - 19 % 3 = 2.
        if (GameScreen.shakeTicks > 0) {
            final int shakeAmp = GameScreen.shakeTicks / 10 + 1;
            final int shakeSpeed = GameScreen.shakeTicks / 9 + 1;
            --GameScreen.shakeTicks;
            // Alternating the sign of the phase term every shakeSpeed ticks makes the offset swing
            // back and forth instead of drifting.
            if (GameScreen.shakeTicks / shakeSpeed % 2 == 0) {
                shiftX += GameScreen.shakeTicks % shakeAmp;
            }
            else {
                shiftX += shakeAmp - GameScreen.shakeTicks % shakeAmp;
            }
            if (GameScreen.shakeTicks / shakeAmp % 2 == 0) {
                shiftY += shakeSpeed - GameScreen.shakeTicks % shakeSpeed;
            }
            else {
                shiftY += GameScreen.shakeTicks % shakeSpeed;
            }
        }
        // During a type 1 fade, drawFade returns false until its last frame, so the bodies are
        // skipped under the tiles. A type 2 overlay returns true, so the bodies keep drawing.
        if (GameScreen.transitionState != 0 && !drawFade(g)) {
            return;
        }
        // The clip uses scrollY before it is clamped at zero, and the world's vertical offset as
        // the height.
        g.setClip(clipX, clipY, GameEngine.screenWidth, GameEngine.world.offset.py);
        g.translate(shiftX, shiftY);
        super.drawBodies(g);
        g.translate(-shiftX, -shiftY);
        g.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
    }
    
    /**
     * Draws screen wipes and the name-entry arrows over the engine's UI. wipeT counts frames since
     * a 48-frame screen began.
     */
    public void drawUi(Graphics graphics) {
        int wipeT=48-GameScreen.stateTimer;
        // During the first 16 frames of screens 1 and 2, 8 pixel columns are filled in the current
        // colour. Column i is 16 - i - wipeT wide, so the strips narrow each frame, and widths of
        // zero or less draw nothing.
        if ((GameScreen.screenState==2||GameScreen.screenState==1)&&wipeT<=16) {
            for(int i=0;i<=2*GameEngine.viewWidth/8;++i) graphics.fillRect(i*8,0,16-i-wipeT,GameEngine.viewHeight);
        }
        // During the last 16 frames of the splash, column i is i - (stateTimer - 8) wide, so
        // columns fill in from the right as the timer runs out.
        if(GameScreen.screenState==1&&wipeT>=32) {
            for(int i=2*GameEngine.viewWidth/8;i>=0;--i) graphics.fillRect(i*8,0,i-(GameScreen.stateTimer-8),GameEngine.viewHeight);
        }
        // Places bobbing arrows above and below the name letter being edited.
        if (GameScreen.screenState == 8) {
            final char[] name = GameEngine.texts[4];
            int nameIndex;
            // Finds the last letter that is not '.', the same way editName does. Index 0 is kept
            // even if it were a dot.
            for (nameIndex = name.length - 1; nameIndex > 0 && name[nameIndex] == '.'; --nameIndex) {}
            final int fontHeight = GameUtil.font.frameSize.py * 150 / 100;
            // Letters are stepped by the font height. For index 0 the arrows sit one step left of
            // the camera centre, for 1 on it, and for 2 one step right.
            final int x = GameEngine.camera.px - GameUtil.font.frameSize.py * (1 - nameIndex);
            final int y = GameEngine.camera.py + fontHeight * 4;
            GameScreen.bobFrame = ((GameScreen.bobFrame > 3) ? 0 : (GameScreen.bobFrame + 1));
            GameUtil.drawSprite(graphics, GameScreen.arrowSprite, x, y - GameScreen.bobFrame / 3 - GameUtil.font.frameSize.py, Graphics.BOTTOM | Graphics.HCENTER, 0);
            GameUtil.drawSprite(graphics, GameScreen.arrowSprite, x, y + GameScreen.bobFrame / 3 + GameUtil.font.frameSize.py, Graphics.TOP | Graphics.HCENTER, 2);
        }
        if (GameScreen.screenState == 6 || GameScreen.screenState == 3 || GameScreen.screenState == 16 || GameScreen.screenState == 18) {
            GameEngine.state &= ~0x101;
        }
    }
    
    /**
     * Advances timed screens. Most go to the next screen number, so screens chain: 1 to 2 to 3, 4
     * to 5, 9 to 10 to 11, and 11 to 14 through the credits.
     */
    public void update() {
        switch (GameScreen.screenState) {
            // The splash cannot be skipped, and screen 9 below cannot be skipped either. Both wait
            // for the timer.
            case 1: {
                if (--GameScreen.stateTimer <= 0) {
                    setScreen(GameScreen.screenState + 1);
                    break;
                }
                break;
            }
            // These screens end on their timer or on the action key.
            case 2:
            case 11:
            case 12:
            case 13: {
                if (--GameScreen.stateTimer <= 0 || GameEngine.actionPressed) {
                    setScreen(GameScreen.screenState + 1);
                    break;
                }
                break;
            }
            // Story scroll: the camera moves one pixel every fourth frame, 96 pixels over the
            // 384-frame timer, unless setScreen found that the text fits.
            case 4: {
                if (--GameScreen.stateTimer <= 0 || GameEngine.actionPressed) {
                    setScreen(GameScreen.screenState + 1);
                    break;
                }
                // This is only reached while the timer is still above zero, so the scroll stops at
                // the same moment the screen changes.
                if (GameScreen.stateTimer % 4 == 0 && GameScreen.scrollText) {
                    --GameEngine.camera.py;
                    break;
                }
                break;
            }
            // bobFrame was zeroed by setScreen(7). The post-increment matches 1 on the second
            // update only, so the music starts once.
            case 7: {
                if (GameScreen.bobFrame++ == 1) {
                    try {
                        GameUtil.playMidi(GameUtil.loadResource("/s", 7), true);
                    }
                    catch (Exception e3) {}
                }
                // Any key leaves game over. A score above the lowest table entry goes to name
                // entry, otherwise to the menu.
                if (0 != GameEngine.keysPressed) {
                    if (Hero.score > GameScreen.scoreValues[0]) {
                        setScreen(8);
                    }
                    else {
                        setScreen(3);
                    }
                    break;
                }
                break;
            }
            // After a name is saved, the level state is reset and the high score table is shown.
            case 8: {
                if (editName()) {
                    GameScreen.levelIndex = 0;
                    GameScreen.levelCounter = 0;
                    setScreen(15);
                    break;
                }
                break;
            }
            case 9: {
                if (--GameScreen.stateTimer <= 0) {
                    setScreen(GameScreen.screenState + 1);
                    break;
                }
                break;
            }
            case 10: {
                if (--GameScreen.stateTimer <= 0 || GameEngine.actionPressed) {
                    setScreen(GameScreen.screenState + 1);
                    break;
                }
                if (GameScreen.stateTimer % 4 == 0 && GameScreen.scrollText) {
                    --GameEngine.camera.py;
                    break;
                }
                break;
            }
            // The last credits page offers name entry only when levelCounter is 2 and the score
            // beats the lowest entry. Otherwise it returns to the menu.
            case 14: {
                if (--GameScreen.stateTimer <= 0 || GameEngine.actionPressed) {
                    if (GameScreen.levelCounter == 2 && Hero.score > GameScreen.scoreValues[0]) {
                        setScreen(8);
                    }
                    else {
                        setScreen(3);
                    }
                    break;
                }
                break;
            }
            // The high score table stays until the action key is pressed, despite its timer.
            case 15: {
                if (GameEngine.actionPressed) {
                    setScreen(3);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Collision is tested in one of two ways. A hero as a tests squared distance against
     * collisionRadius and settles damage here. Any other pair is passed to the engine only when
     * both objects lie in the visible band.
     */
    public boolean collide(final GameObject a, final GameObject b) {
        if (a instanceof Hero) {
            // Hero contacts use the squared radius set in the static block. Each side takes
            // whatever damage damageFrom reports against the other.
            if (Vector2.isWithinDistance(b.position, a.position, Hero.collisionRadius)) {
                // Both damage values are read before either is applied, so the first reduction
                // cannot change the second value.
                final int damageA = a.damageFrom(b);
                final int damageB = b.damageFrom(a);
                if (damageA > 0) {
                    a.reduceLife(damageA);
                }
                if (damageB > 0) {
                    b.reduceLife(damageB);
                }
                // Contact counts as a collision even when neither side took damage.
                return true;
            }
        }
        else {
            // only objects inside the visible band of the world collide
            Vector2.tempHalf.set(GameEngine.world.currentPos.px, 0);
            // tempHalf and tempOffset are shared scratch vectors, so each call overwrites them.
            // The band starts at the world's current x and y 0, is the world's offset.px wide and
            // screenRect.py tall.
            Vector2.tempOffset.set(GameEngine.world.offset.px, GameEngine.screenRect.py);
            // When the hero is b rather than a, this branch is used, so hero contacts in that
            // order get the band test and the engine's collision.
            if (Vector2.containsPoint(b.position, Vector2.tempHalf, Vector2.tempOffset) && Vector2.containsPoint(a.position, Vector2.tempHalf, Vector2.tempOffset)) {
                return super.collide(a, b);
            }
        }
        return false;
    }
    
    public void processInput() {
    }
    
    /**
     * Steps the world while the hero is active and switches to game over once it is not. During
     * play the action key returns to the menu.
     */
    public void stepWorld() {
        final Hero hero = (Hero)GameEngine.focusActor;
        if (hero.active) {
            // The world's vertical start is pinned to its current y after each move, so only
            // horizontal scrolling builds up.
            GameEngine.world.addDelta(hero.position);
            GameEngine.world.startPos.py = GameEngine.world.currentPos.py;
            super.stepWorld();
        }
        else {
            setScreen(7);
        }
        if (GameScreen.screenState == 6 && GameEngine.actionPressed) {
            setScreen(3);
        }
    }
    
    /**
     * Event types up to 39 spawn the creature of that type at the given position, and a null from
     * Creature.create spawns nothing. Higher types drive the transition, the hero and screen
     * changes, and anything else goes to the engine.
     */
    public void onEvent(final int type, final Object data) {
        if (type <= 39) {
            final GameObject object = Creature.create(type, (Vector2)data);
            if (null != object) {
                GameEngine.registerActor(object, 0);
            }
            return;
        }
        switch (type) {
            // An event from the overlay scene ends a running transition. The same event from any
            // other source is ignored.
            case 128: {
                if (data == GameScreen.overlay) {
                    endFade();
                    break;
                }
                break;
            }
            // Moves the hero to the given point in place, keeping the hero's position object.
            case 101: {
                GameEngine.focusActor.position.copyFrom((Vector2)data);
                break;
            }
            case 103: {
                setScreen(7);
                break;
            }
            case 102: {
                setScreen(9);
                break;
            }
            // Pauses the bodies with the overlay passed in, as beginFade does, but changes no
            // transition state.
            case 104: {
                GameEngine.setBodiesPaused(true, GameScreen.overlay);
                break;
            }
            default: {
                super.onEvent(type, data);
                break;
            }
        }
    }
    
    /**
     * Builds the current level, reloads sprites, music and HUD icons, then starts play. flushFrame
     * repaints the progress bar between steps, and any failure outside the music block returns
     * false.
     */
    public boolean loadLevel() {
        try {
            flushFrame(0);
            // Only level index 1 is built here. Any other index skips to the shared loading below.
            switch (GameScreen.levelIndex) {
                case 1: {
                    buildLevel(GameScreen.levelCounter);
                    break;
                }
            }
            flushFrame(97);
            Creature.loadSprites();
            try {
                // Players 2 to 7 are filled from sound resources 1 to 6. Each is prefetched, and
                // the loop yields until it reports PREFETCHED, so later playback starts without a
                // load delay.
                for (int i = 2; i <= 7; ++i) {
                    final ByteArrayInputStream stream = new ByteArrayInputStream(GameUtil.loadResource("/s", i - 1));
                    GameUtil.players[i] = Manager.createPlayer(stream, "audio/midi");
                    GameUtil.players[i].prefetch();
                    while (Player.PREFETCHED != GameUtil.players[i].getState()) {
                        Thread.yield();
                    }
                }
                // Any failure in the music setup is caught just below, so a level still loads
                // without sound.
                GameUtil.setVolume(GameUtil.volume);
            }
            catch (Exception e4) {}
            flushFrame(98);
            GameScreen.smallIcons = new SpriteSheet(GameUtil.loadResourceImage("/5", 4), 2, 1, 0);
            flushFrame(99);
            // Restores the hero sprite that the static block dropped after measuring it.
            GameEngine.focusActor.sprite = new SpriteSheet(GameUtil.loadResourceImage("/5", 5), 5, 1, 0);
            flushFrame(100);
            // Starts play before queuing the level music on player 7.
            setScreen(6);
            GameUtil.queueMusic(GameUtil.players[7], true);
            return true;
        }
        catch (Exception e5) {
            return false;
        }
    }
    
    /**
     * Sets the progress value, then forces a paint at once with repaint and serviceRepaints,
     * because loading runs on the calling thread and a queued repaint would not show until it
     * ends.
     */
    public final void flushFrame(int percentage) {
        GameScreen.progress = percentage;
        repaint();
        // Collects garbage after each step to free memory from the last load before the next
        // allocation.
        serviceRepaints();
        GameUtil.collectGarbage();
    }
    
    /**
     * Fills the score table and a settings array from stored records. The arrays start with
     * defaults: auto-fire on, hud 0, sound 1.
     */
    public void loadSettings() {
        GameUtil.loadRecords("HIGH SCORES", GameScreen.scoreNames, GameScreen.scoreValues);
        final String[] settingNames = { "firing", "hud", "sound" };
        final int[] settingValues = { 1, 0, 1 };
        GameUtil.loadRecords("Settings", settingNames, settingValues);
        // Only the firing and sound entries are applied to the game.
        Hero.autoFire = (0 != settingValues[0]);
        GameUtil.setVolume(settingValues[2]);
    }
    
    /**
     * Writes both record stores. The hud entry is always written as 0.
     */
    public void onQuit() {
        GameUtil.saveRecords("HIGH SCORES", GameScreen.scoreNames, GameScreen.scoreValues);
        GameUtil.saveRecords("Settings", new String[] { "firing", "hud", "sound" }, new int[] { Hero.autoFire ? 1 : 0, 0, GameUtil.volume });
    }
    
    /**
     * Returns to screen 0, drops cached images, sprites and music players, and lets the engine
     * tear down before a final collection.
     */
    public void destroy() {
        GameScreen.screenState = 0;
        GameScreen.menuIndex = 0;
        GameScreen.transitionState = 0;
        GameScreen.smallIcons = null;
        GameScreen.backdrop = null;
        GameScreen.cachedFrame = null;
        GameScreen.cachedSplash = null;
        Creature.releaseSprites();
        // Players are only dereferenced here, not closed.
        for (int i = 0; i < GameUtil.players.length; ++i) {
            GameUtil.players[i] = null;
        }
        super.destroy();
        GameUtil.collectGarbage();
    }
    
    /**
     * Inserts a score into the ascending five-entry table. The lowest entry is pushed out, and the
     * table is saved at once.
     */
    public static void addHighScore(final String name, final int value) {
        // A score equal to the lowest entry does not qualify.
        if (value <= GameScreen.scoreValues[0]) {
            return;
        }
        int place;
        // Walks up while the new value is larger, moving each passed entry down one place. For
        // 6000 in 1000, 2000, 5000, 7500, 10000, entries 2000 and 5000 move down, the loop stops
        // at 7500, and place ends at 3.
        for (place = 0; place < GameScreen.scoreNames.length && value > GameScreen.scoreValues[place]; ++place) {
            if (place > 0) {
                GameScreen.scoreNames[place - 1] = GameScreen.scoreNames[place];
                GameScreen.scoreValues[place - 1] = GameScreen.scoreValues[place];
            }
        }
        // The slot is the one below where the walk stopped. In the example that is index 2, giving
        // 2000, 5000, 6000, 7500, 10000. Ties go below the existing equal score.
        --place;
        GameScreen.scoreValues[place] = value;
        GameScreen.scoreNames[place] = name;
        GameEngine.instance.onQuit();
    }
    
    /**
     * Handles the action key on the menu and option screens, then lets the engine move the
     * selection. A confirmed choice returns early so the selection is not moved after the screen
     * has changed.
     */
    public void moveSelection() {
        switch (GameScreen.screenState) {
            case 3: {
                if (GameEngine.actionPressed) {
                    // Without a save there is no CONTINUE row, so the selection is shifted by one.
                    // Row 0 (NEW GAME) then maps to case 1.
                    switch (GameScreen.hasSave ? GameEngine.selection : (GameEngine.selection + 1)) {
                        case 0: {
                            setScreen(6);
                            break;
                        }
                        case 1: {
                            setScreen(4);
                            break;
                        }
                        case 2: {
                            setScreen(15);
                            break;
                        }
                        case 3: {
                            setScreen(16);
                            break;
                        }
                        case 4: {
                            setScreen(18);
                            break;
                        }
                        case 5: {
                            setScreen(11);
                            break;
                        }
                        // EXIT hands state bit 128 to the engine.
                        case 6: {
                            GameEngine.setState((short)128, (short)128);
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 16: {
                if (GameEngine.actionPressed) {
                    // Row 0 is TOGGLE and turns auto-fire on. Row 1 (MANUAL) turns it off. The
                    // choice is saved at once.
                    Hero.autoFire = (0 == GameEngine.selection);
                    setScreen(3);
                    GameEngine.instance.onQuit();
                    return;
                }
                break;
            }
            case 18: {
                if (GameEngine.actionPressed) {
                    // The row index 0, 1 or 2 is used directly as the volume level and saved.
                    GameUtil.setVolume(GameEngine.selection);
                    setScreen(3);
                    GameEngine.instance.onQuit();
                    return;
                }
                break;
            }
        }
        super.moveSelection();
    }
    
    /**
     * Edits a three-letter name in texts[4], where '.' marks an empty slot. It returns true once a
     * full name is confirmed and saved.
     */
    private boolean editName() {
        final char[] name = GameEngine.texts[4];
        int nameIndex;
        // nameIndex is the last filled slot, never below 0. In "AB." it is 1.
        for (nameIndex = name.length - 1; nameIndex > 0 && name[nameIndex] == '.'; --nameIndex) {}
        if (GameEngine.actionPressed) {
            // With all three slots filled the whole string is saved. Otherwise the action key
            // opens the next slot as 'A', so "AB." becomes "ABA".
            if (nameIndex >= 2) {
                final String text = new String(name);
                addHighScore(text, Hero.score);
                return true;
            }
            ++nameIndex;
            name[nameIndex] = 'A';
        }
        else if (GameCanvas.UP_PRESSED == (GameEngine.keysPressed & GameCanvas.UP_PRESSED)) {
            // Up and down cycle the current letter, wrapping from Z to A and from A to Z.
            ++name[nameIndex];
            if (name[nameIndex] > 'Z') {
                name[nameIndex] = 'A';
            }
        }
        else if (GameCanvas.DOWN_PRESSED == (GameEngine.keysPressed & GameCanvas.DOWN_PRESSED)) {
            --name[nameIndex];
            if (name[nameIndex] < 'A') {
                name[nameIndex] = 'Z';
            }
        }
        else if (GameCanvas.LEFT_PRESSED == (GameEngine.keysPressed & GameCanvas.LEFT_PRESSED) && nameIndex > 0) {
            // Left empties the current slot and moves editing back one letter. The first slot
            // cannot be emptied.
            name[nameIndex] = '.';
        }
        return false;
    }
    
    /**
     * Starts a transition of the given type when none is running and returns true. When one is
     * already running it returns false and changes nothing.
     */
    public static final boolean beginFade(final int state) {
        if (GameScreen.transitionState == 0) {
            GameScreen.transitionState = state;
            Hero.cooldown = -2;
            // The old pause state is kept so endFade only unpauses what was not already paused.
            GameScreen.worldWasPaused = GameEngine.setBodiesPaused(true, GameScreen.overlay);
            // Type 2 shows the overlay scene and deals 16 damage to every object in group 2, after
            // calling damageFrom(null) on each.
            if (GameScreen.transitionState == 2) {
                GameScreen.overlay.reset(false);
                GameScreen.overlay.setPaused(false);
                GameScreen.overlay.setVisible(true);
            }
            if (GameScreen.transitionState == 2) {
                for (ListNode node = GameEngine.updateList.head; null != node; node = node.next) {
                    final GameObject entity = (GameObject)node.item;
                    if (entity.group == 2) {
                        entity.damageFrom(null);
                        entity.reduceLife(16);
                    }
                }
                return true;
            }
            // Type 1 clears state bit 8 until endFade restores it, and deactivates every actor
            // except the hero.
            GameEngine.state &= ~8;
            GameScreen.transitionTimer = 34;
            for (ListNode node = GameEngine.updateList.head; null != node; node = node.next) {
                final GameObject entity = (GameObject)node.item;
                if (entity != GameEngine.focusActor) {
                    entity.active = false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Draws one frame of a type 1 fade. It returns true when the fade has just ended or when a
     * type 2 overlay is running, and false otherwise.
     */
    public static final boolean drawFade(final Graphics graphics) {
        if (GameScreen.transitionState == 1) {
            GameScreen.transitionTimer += 34;
            if (GameScreen.tileFill != null) {
                int shiftY = GameScreen.scrollY;
                final int shiftX = GameEngine.viewWidth / 2 - GameEngine.screenWidth / 2;
                if (shiftY < 0) {
                    shiftY = 0;
                }
                // The clip uses the same play area rectangle as drawBodies, so the tiles only
                // cover the world.
                graphics.setClip(shiftX, shiftY, GameEngine.screenWidth, GameEngine.world.offset.py);
                int height = GameEngine.viewHeight;
                // The tiles cover the taller of the view and the world.
                if (height <= GameEngine.screenRect.py) {
                    height = GameEngine.screenRect.py;
                }
                final int width = GameScreen.tileFill.getWidth();
                int horizontalTileCount;
                // Columns and rows are rounded up. For a 176 pixel view and 64 pixel tiles, 176 /
                // 64 is 2 with 48 left over, giving 3 columns.
                if (GameEngine.viewWidth % width == 0) {
                    horizontalTileCount = GameEngine.viewWidth / width;
                }
                else {
                    horizontalTileCount = GameEngine.viewWidth / width + 1;
                }
                int verticalTileCount;
                if (height % width == 0) {
                    verticalTileCount = height / width;
                }
                else {
                    verticalTileCount = height / width + 1;
                }
                for (int x = 0; x < horizontalTileCount; ++x) {
                    for (int y = 0; y < verticalTileCount; ++y) {
                        GameUtil.drawPaintable(graphics, GameScreen.tileFill, shiftX + x * width, shiftY + y * width, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
                graphics.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
            }
            if (GameScreen.transitionTimer >= 400) {
                GameScreen.transitionTimer = 0;
                endFade();
                return true;
            }
        }
        else if (GameScreen.transitionState == 2) {
            // The overlay transition ends through its own event, so bodies keep drawing while it
            // runs.
            return true;
        }
        return false;
    }
    
    /**
     * Ends any running transition. It restores the pause state, hides the overlay or sets state
     * bit 8 back, and clears the fire cooldown.
     */
    public static final void endFade() {
        if (GameScreen.transitionState == 0) {
            return;
        }
        // When bodies were already paused before the transition, they are left paused.
        if (!GameScreen.worldWasPaused) {
            GameEngine.setBodiesPaused(GameScreen.worldWasPaused, GameScreen.overlay);
        }
        if (GameScreen.transitionState == 2) {
            GameScreen.overlay.reset(false);
            GameScreen.overlay.setPaused(true);
            GameScreen.overlay.setVisible(false);
        }
        else {
            GameEngine.state |= 8;
        }
        Hero.cooldown = 0;
        GameScreen.transitionState = 0;
    }
    
    /**
     * Switches to a screen and sets it up. The background colour is reset and pending key input is
     * cleared, so a key pressed on the old screen cannot act on the new one.
     */
    public static void setScreen(final int screen) {
        GameEngine.background = -11165254;
        GameEngine.keysPressed = 0;
        GameEngine.keysHeld = 0;
        GameEngine.actionPressed = false;
        GameScreen.screenState = screen;
        switch (GameScreen.screenState) {
            // High scores are listed from texts[2] down to texts[6] with the best first: entry 4
            // goes to texts[2] and entry 0 to texts[6].
            case 15: {
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2 - 5 * GameUtil.font.frameSize.py);
                GameEngine.anchor = Graphics.TOP | Graphics.HCENTER;
                GameScreen.stateTimer = 48;
                (GameEngine.texts = new char[7][])[0] = "HIGH SCORES".toCharArray();
                GameEngine.texts[1] = "".toCharArray();
                for (int i = 0; i < 5; ++i) {
                    GameEngine.texts[5 - i + 1] = (GameScreen.scoreNames[i] + " - " + GameScreen.scoreValues[i]).toCharArray();
                }
                GameEngine.setState((short)256, (short)33);
                break;
            }
            // Story text. Thirteen lines hold text and four trailing blank rows reuse the first
            // empty line, so the scroll runs past the last line.
            case 4: {
                GameEngine.texts = new char[17][];
                GameEngine.texts[0] = "".toCharArray();
                GameEngine.texts[1] = "THE EVIL".toCharArray();
                GameEngine.texts[2] = "DR TIDE IS".toCharArray();
                GameEngine.texts[3] = "PLOTTING TO MELT".toCharArray();
                GameEngine.texts[4] = "THE POLAR CAPS".toCharArray();
                GameEngine.texts[5] = "AND DROWN".toCharArray();
                GameEngine.texts[6] = "THE WORLD!".toCharArray();
                GameEngine.texts[7] = "IT'S UP TO".toCharArray();
                GameEngine.texts[8] = "YOU TO FIND".toCharArray();
                GameEngine.texts[9] = "HIS LAIR AND".toCharArray();
                GameEngine.texts[10] = "STOP HIM,".toCharArray();
                GameEngine.texts[11] = "BEFORE IT'S".toCharArray();
                GameEngine.texts[12] = "TOO LATE!".toCharArray();
                GameEngine.texts[13] = GameEngine.texts[0];
                GameEngine.texts[14] = GameEngine.texts[0];
                GameEngine.texts[15] = GameEngine.texts[0];
                GameEngine.texts[16] = GameEngine.texts[0];
                GameScreen.scrollText = true;
                // Scrolling is switched off when the view holds 14 rows at 1.5 font heights. With
                // an 8 pixel font that needs 168 pixels.
                if (GameEngine.viewHeight >= GameUtil.font.frameSize.py * (GameEngine.texts.length - 3) * 3 / 2) {
                    GameScreen.scrollText = false;
                }
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameUtil.font.frameSize.py);
                GameScreen.levelIndex = 0;
                GameScreen.levelCounter = 0;
                GameScreen.stateTimer = 384;
                GameEngine.anchor = Graphics.TOP | Graphics.HCENTER;
                GameEngine.setState((short)256, (short)33);
                break;
            }
            // Title screen. It picks the HUD layout, assuming a play area 128 pixels tall, and
            // composes the background from four quarter images.
            case 2: {
                GameEngine.background = -1;
                try {
                    int sy = 128;
                    // Views at least 175 wide get layout 1 when 208 tall, with the play area
                    // centred (scrollY 40 at 208). They get layout 2 when 168 tall, with a 40
                    // pixel strip left below.
                    if (GameEngine.viewWidth >= 175) {
                        if (GameEngine.viewHeight >= sy + 80) {
                            GameScreen.layoutMode = 1;
                            GameScreen.scrollY = GameEngine.viewHeight / 2 - sy / 2;
                            GameScreen.hudIcons = new SpriteSheet(GameUtil.loadResourceImage("/t", 8), 2, 1, 0);
                            GameScreen.frameSprites = new SpriteSheet(GameUtil.loadResourceImage("/t", 7), 1, 2, 0);
                            GameScreen.numberDigits = new SpriteSheet(GameUtil.loadResourceImage("/t", 6), 10, 1, 0);
                        }
                        else if (GameEngine.viewHeight >= sy + 40) {
                            GameScreen.layoutMode = 2;
                            GameScreen.scrollY = GameEngine.viewHeight - sy - 40;
                            GameScreen.hudIcons = new SpriteSheet(GameUtil.loadResourceImage("/t", 8), 2, 1, 0);
                            GameScreen.frameSprites = new SpriteSheet(GameUtil.loadResourceImage("/t", 7), 1, 2, 0);
                            GameScreen.numberDigits = new SpriteSheet(GameUtil.loadResourceImage("/t", 6), 10, 1, 0);
                        }
                    }
                    // A zero scrollY means no wide layout was picked. Layout 3 then needs a width
                    // of 124 and a height of 160, and layout 4 a height of 144. Smaller views keep
                    // layout 0.
                    if (GameScreen.scrollY == 0) {
                        GameScreen.scrollY = GameEngine.viewHeight / 2 - sy / 2;
                        if (GameEngine.viewWidth >= 124) {
                            if (GameEngine.viewHeight >= sy + 32) {
                                GameScreen.layoutMode = 3;
                                GameScreen.hudIcons = new SpriteSheet(GameUtil.loadResourceImage("/t", 10), 2, 1, 0);
                                GameScreen.frameSprites = new SpriteSheet(GameUtil.loadResourceImage("/t", 9), 2, 2, 0);
                                GameScreen.numberDigits = new SpriteSheet(GameUtil.loadResourceImage("/t", 6), 10, 1, 0);
                                GameScreen.scrollY = GameEngine.viewHeight / 2 - sy / 2;
                            }
                            else if (GameEngine.viewHeight >= sy + 16) {
                                GameScreen.layoutMode = 4;
                                GameScreen.hudIcons = new SpriteSheet(GameUtil.loadResourceImage("/t", 10), 2, 1, 0);
                                GameScreen.frameSprites = new SpriteSheet(GameUtil.loadResourceImage("/t", 9), 2, 2, 0);
                                GameScreen.numberDigits = new SpriteSheet(GameUtil.loadResourceImage("/t", 6), 10, 1, 0);
                                GameScreen.scrollY = GameEngine.viewHeight - sy - 16;
                            }
                        }
                    }
                    // imgTM and imgTR form the top row and imgBL and imgBR the bottom row. All are
                    // placed using imgTM's size.
                    final Image imgTM = GameUtil.loadResourceImage("/t", 2);
                    final Image imgTR = GameUtil.loadResourceImage("/t", 3);
                    final Image imgBL = GameUtil.loadResourceImage("/t", 4);
                    final Image imgBR = GameUtil.loadResourceImage("/t", 5);
                    GameEngine.backgroundImage = GameUtil.createColorImage(GameEngine.viewWidth, GameEngine.viewHeight, 0);
                    final Graphics g = GameEngine.backgroundImage.getGraphics();
                    // The pair starts one image width left of centre, so two equal-width images
                    // end up centred. They are centred vertically only if two image heights fit.
                    int x1 = GameEngine.viewWidth / 2 - imgTM.getWidth();
                    int y2 = 0;
                    if (imgTM.getHeight() * 2 < GameEngine.viewHeight) {
                        y2 = GameEngine.viewHeight / 2 - imgTM.getHeight();
                    }
                    g.drawImage(imgTM, x1, y2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgTR, x1 + imgTM.getWidth(), y2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgBL, x1, y2 + imgTM.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(imgBR, x1 + imgTM.getWidth(), y2 + imgTM.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception ex2) {
                    // On a load failure the screen keeps its number but gets no timer or music.
                    return;
                }
                GameScreen.stateTimer = 48;
                try {
                    GameUtil.playMidi(GameUtil.loadResource("/s", 0), true);
                }
                catch (Exception ex3) {}
                break;
            }
            case 16: {
                // The highlighted row starts at the current setting.
                GameEngine.selection = (Hero.autoFire ? 0 : 1);
                GameEngine.texts = new char[2][];
                GameEngine.texts[0] = "TOGGLE".toCharArray();
                GameEngine.texts[1] = "MANUAL".toCharArray();
                GameEngine.background = -16777216;
                GameEngine.setState((short)16, (short)(0x10 | ((null != GameEngine.backgroundImage) ? 64 : 269)));
                break;
            }
            // The menu has six rows, or seven with CONTINUE first. n is advanced before each
            // store, so rows fill from index 0.
            case 3: {
                int n = -1;
                int count = 5;
                GameEngine.selection = 0;
                ++count;
                if (GameScreen.hasSave) {
                    ++count;
                    GameEngine.texts = new char[count][];
                    GameEngine.texts[++n] = "CONTINUE".toCharArray();
                }
                else {
                    GameEngine.texts = new char[count][];
                }
                GameEngine.texts[++n] = "NEW GAME".toCharArray();
                GameEngine.texts[++n] = "HIGH SCORES".toCharArray();
                GameEngine.texts[++n] = "FIRE MODE".toCharArray();
                GameEngine.texts[++n] = "SOUND".toCharArray();
                GameEngine.texts[++n] = "CREDITS".toCharArray();
                GameEngine.texts[++n] = "EXIT".toCharArray();
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2);
                GameEngine.anchor = Graphics.HCENTER | Graphics.VCENTER;
                GameEngine.background = -16777216;
                GameEngine.setState((short)16, (short)(0x10 | ((null != GameEngine.backgroundImage) ? 64 : 269)));
                break;
            }
            // Splash screen. If the image cannot load, the state is set but nothing else is.
            case 1: {
                GameEngine.background = -1;
                try {
                    GameEngine.backgroundImage = GameUtil.loadImage("/brirero.png");
                }
                catch (Exception e2) {
                    return;
                }
                GameScreen.stateTimer = 48;
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2);
                GameEngine.anchor = Graphics.HCENTER | Graphics.VCENTER;
                GameEngine.setState((short)256, (short)321);
                break;
            }
            // Level title screen. It fixes levelIndex and levelCounter to 1 and names the level by
            // levelIndex. texts[0] would stay null for an index with no case.
            case 5: {
                GameScreen.levelIndex = 1;
                GameScreen.levelCounter = 1;
                GameEngine.texts = new char[4][];
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameUtil.font.frameSize.py);
                GameEngine.texts[1] = ("LEVEL" + (GameScreen.levelCounter + 1)).toCharArray();
                GameEngine.texts[3] = (GameEngine.texts[2] = "".toCharArray());
                switch (GameScreen.levelIndex) {
                    case 0: {
                        GameEngine.texts[0] = "THE REEF".toCharArray();
                        break;
                    }
                    case 1: {
                        GameEngine.texts[0] = "SUNKEN CITY".toCharArray();
                        break;
                    }
                    case 2: {
                        GameEngine.texts[0] = "THE CAVES".toCharArray();
                        break;
                    }
                }
                // Dropping the menu background frees memory before the level loads.
                GameEngine.backgroundImage = null;
                GameEngine.setState((short)2, (short)35);
                break;
            }
            // Entering play marks a game in progress, so the menu offers CONTINUE.
            case 6: {
                GameEngine.background = -16777216;
                GameEngine.texts = null;
                GameScreen.hasSave = true;
                GameEngine.setState((short)12, (short)269);
                // -1 never matches a life count in play, so the first play frame redraws the whole
                // HUD.
                GameScreen.lastLifeCount = -1;
                break;
            }
            // Game over deactivates the hero and resets level progress. bobFrame is zeroed for the
            // music trigger in update.
            case 7: {
                GameScreen.bobFrame = 0;
                GameScreen.stateTimer = 48;
                GameScreen.hasSave = false;
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2);
                (GameEngine.texts = new char[1][])[0] = "GAME OVER".toCharArray();
                final Hero hero = (Hero)GameEngine.focusActor;
                hero.active = false;
                GameScreen.levelIndex = 0;
                GameScreen.levelCounter = 0;
                GameEngine.setState((short)256, (short)36);
                break;
            }
            // First credits page. Pages 12 to 14 only replace the texts and the timer, and keep
            // this page's camera, anchor and engine state.
            case 11: {
                GameScreen.stateTimer = 48;
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2 - 3 * GameUtil.font.frameSize.py);
                GameEngine.anchor = Graphics.TOP | Graphics.HCENTER;
                GameEngine.texts = new char[5][];
                GameEngine.texts[0] = "----------".toCharArray();
                GameEngine.texts[1] = "ABYSS".toCharArray();
                GameEngine.texts[2] = "c2004".toCharArray();
                GameEngine.texts[3] = "BRIGHTKELP".toCharArray();
                GameEngine.texts[4] = "----------".toCharArray();
                GameEngine.setState((short)256, (short)33);
                break;
            }
            // Level complete counts the level. Its text is centred on the camera by half the block
            // height, and its timer is 240 frames.
            case 9: {
                Hero.cooldown = -2;
                GameScreen.stateTimer = 48;
                (GameEngine.texts = new char[1][])[0] = "LEVEL COMPLETE".toCharArray();
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2);
                ++GameScreen.levelCounter;
                (GameEngine.texts = new char[7][])[0] = "WELL DONE".toCharArray();
                GameEngine.texts[1] = "YOU".toCharArray();
                GameEngine.texts[2] = "HAVE COMPLETED".toCharArray();
                GameEngine.texts[3] = "THE DEMO!!".toCharArray();
                GameEngine.texts[4] = "KEEP YOUR EYES".toCharArray();
                GameEngine.texts[5] = "PEELED FOR THE".toCharArray();
                GameEngine.texts[6] = "FULL VERSION!!!".toCharArray();
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2 - GameUtil.font.frameSize.py * 3 / 2 * GameEngine.texts.length / 2);
                // scrollText is only ever cleared here, never set.
                if (GameEngine.viewHeight >= GameUtil.font.frameSize.py * GameEngine.texts.length * 3 / 2) {
                    GameScreen.scrollText = false;
                }
                GameScreen.stateTimer = 240;
                GameEngine.setState((short)260, (short)36);
                break;
            }
            // Closing scroll. It restarts the title music, ends the saved game, and uses the same
            // fit test as the story.
            case 10: {
                try {
                    GameUtil.playMidi(GameUtil.loadResource("/s", 0), true);
                }
                catch (Exception ex4) {}
                GameScreen.stateTimer = 384;
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameUtil.font.frameSize.py);
                GameEngine.anchor = Graphics.TOP | Graphics.HCENTER;
                GameEngine.texts = new char[12][];
                GameEngine.texts[0] = "".toCharArray();
                GameEngine.texts[1] = "".toCharArray();
                GameEngine.texts[2] = "THANK YOU".toCharArray();
                GameEngine.texts[3] = "FOR TRYING OUT".toCharArray();
                GameEngine.texts[4] = "".toCharArray();
                GameEngine.texts[5] = "ABYSS".toCharArray();
                GameEngine.texts[6] = "".toCharArray();
                GameEngine.texts[7] = "BROUGHT TO".toCharArray();
                GameEngine.texts[8] = "YOU BY".toCharArray();
                GameEngine.texts[9] = "WWW.".toCharArray();
                GameEngine.texts[10] = "BRIGHTKELPGAMES".toCharArray();
                GameEngine.texts[11] = ".EXAMPLE".toCharArray();
                GameScreen.scrollText = true;
                if (GameEngine.viewHeight >= GameUtil.font.frameSize.py * GameEngine.texts.length * 3 / 2) {
                    GameScreen.scrollText = false;
                }
                GameEngine.setState((short)256, (short)33);
                GameScreen.hasSave = false;
                break;
            }
            // Credits pages 12 to 14 show their texts for 96 frames each.
            case 14: {
                GameScreen.stateTimer = 96;
                (GameEngine.texts = new char[5][])[0] = "RILEY".toCharArray();
                GameEngine.texts[1] = "HASTINGS".toCharArray();
                GameEngine.texts[2] = "----------".toCharArray();
                GameEngine.texts[3] = "CONCEPT ART,".toCharArray();
                GameEngine.texts[4] = "GAME ART".toCharArray();
                break;
            }
            case 13: {
                GameScreen.stateTimer = 96;
                (GameEngine.texts = new char[5][])[0] = "JORDAN".toCharArray();
                GameEngine.texts[1] = "PELLINGTON".toCharArray();
                GameEngine.texts[2] = "----------".toCharArray();
                GameEngine.texts[3] = "DESIGN,".toCharArray();
                GameEngine.texts[4] = "PROGRAMMING".toCharArray();
                break;
            }
            case 12: {
                GameScreen.stateTimer = 96;
                (GameEngine.texts = new char[5][])[0] = "".toCharArray();
                GameEngine.texts[1] = "ALEX MORROW".toCharArray();
                GameEngine.texts[2] = "----------".toCharArray();
                GameEngine.texts[3] = "DESIGN,".toCharArray();
                GameEngine.texts[4] = "PROGRAMMING".toCharArray();
                break;
            }
            // The selection starts at the current volume, so the rows OFF, LOW and HIGH match
            // volumes 0, 1 and 2.
            case 18: {
                GameEngine.selection = GameUtil.volume;
                GameEngine.texts = new char[3][];
                GameEngine.texts[0] = "OFF".toCharArray();
                GameEngine.texts[1] = "LOW".toCharArray();
                GameEngine.texts[2] = "HIGH".toCharArray();
                GameEngine.background = -16777216;
                GameEngine.setState((short)16, (short)(0x10 | ((null != GameEngine.backgroundImage) ? 64 : 269)));
                break;
            }
            // Name entry. texts[4] is the editable name that editName and drawUi read. It starts
            // with 'A' in the first slot and the other two empty.
            case 8: {
                GameEngine.camera.set(GameEngine.viewWidth / 2, GameEngine.viewHeight / 2 - GameUtil.font.frameSize.py * 3);
                GameEngine.anchor = Graphics.HCENTER | Graphics.VCENTER;
                (GameEngine.texts = new char[6][])[0] = "HI SCORE!".toCharArray();
                GameEngine.texts[1] = "----------".toCharArray();
                GameEngine.texts[2] = "YOUR NAME".toCharArray();
                GameEngine.texts[3] = (GameEngine.texts[5] = "".toCharArray());
                GameEngine.texts[4] = "A..".toCharArray();
                GameEngine.setState((short)256, (short)289);
                break;
            }
        }
    }
    
    /**
     * Moves past one layer block that the current level does not use: a one-byte header, an int
     * width and an int height, then two bytes per cell. For a 10 by 4 block that is 80 bytes.
     */
    private static void skipBlock(final DataInputStream dos) throws Exception {
        dos.read();
        final int width = dos.readInt();
        final int height = dos.readInt();
        dos.skipBytes(2 * width * height);
    }
    
    // reads one tile layer and one map layer, each only used when its level bit is set
    private static TileMap[] readLayer(final DataInputStream dos, final int levelIndex, final SpriteSheet tiles, final Vector2 tileSize, final Scene[] bodies) throws Exception {
        // Returns the kept tile layer and collision map, or null when this record kept neither.
        // Each part starts with a byte that must be 1. A part marked for other levels is still
        // consumed, so the next read stays in file order.
        boolean layerLoaded = false;
        final TileMap[] layers = { null, null };
        // Tile layer header: an int of flags, a level mask byte, a vertical offset in tiles, the
        // target scene index, and an int background colour.
        if (1 == dos.read()) {
            final int flags = dos.readInt();
            final byte levelMask = dos.readByte();
            final byte offsetFactor = dos.readByte();
            final byte bodyId = dos.readByte();
            final int background = dos.readInt();
            // Bit levelIndex of levelMask selects which levels use this layer. For example, level 1
            // tests bit 0x2.
            if ((levelMask & 1 << levelIndex) != 0x0) {
                layers[0] = new TileLayer(dos, tiles);
                // Bit 0x4 of the file flags becomes flag 0x20 on the layer.
                if ((flags & 0x4) == 0x4) {
                    layers[0].flags |= 0x20;
                }
                ((TileLayer)layers[0]).offset.py = tileSize.py * offsetFactor;
                // Bit 0x200 builds the layer but adds it to no scene and marks no tiles.
                if ((flags & 0x200) == 0x200) {}
                else if ((flags & 0x10) == 0x10) {
                    GameScreen.usedTiles = tiles.markUsed(layers[0].tiles, GameScreen.usedTiles);
                    GameScreen.overlay.drawables.addLast(layers[0].listNode);
                }
                else if ((flags & 0x1E0) == 0x0 || (flags & 0x100) == 0x100) {
                    GameScreen.usedTiles = tiles.markUsed(layers[0].tiles, GameScreen.usedTiles);
                    bodies[bodyId].drawables.addLast(layers[0].listNode);
                }
                else {
                    // Any other bit in 0x20 to 0x80 wraps the layer in a RepeatingLayer. Bits
                    // 0x20, 0x40 and 0x80 become effect flags 0x1, 0x10 and 0x8.
                    int fxFlags = 0x0;
                    if ((flags & 0x20) == 0x20) {
                        fxFlags |= 0x1;
                    }
                    if ((flags & 0x40) == 0x40) {
                        fxFlags |= 0x10;
                    }
                    if ((flags & 0x100) == 0x100) {
                        fxFlags |= 0x4;
                    }
                    if ((flags & 0x80) == 0x80) {
                        fxFlags |= 0x8;
                    }
                    else {
                        GameScreen.usedTiles = tiles.markUsed(layers[0].tiles, GameScreen.usedTiles);
                    }
                    // tilesX counts how many double-tile widths cover the screen, rounded up.
                    // tilesY counts single tiles. For a 176 pixel play area and 16 pixel tiles
                    // these are 6 and 11.
                    final int horizontalTileCount = GameEngine.screenWidth / (tiles.frameSize.px * 2);
                    int tilesX;
                    if (GameEngine.screenWidth % (tiles.frameSize.px * 2) == 0) {
                        tilesX = horizontalTileCount;
                    }
                    else {
                        tilesX = horizontalTileCount + 1;
                    }
                    final int verticalTileCount = GameEngine.screenWidth / tiles.frameSize.px;
                    int tilesY;
                    if (GameEngine.screenWidth % tiles.frameSize.px == 0) {
                        tilesY = verticalTileCount;
                    }
                    else {
                        tilesY = verticalTileCount + 1;
                    }
                    // The repeated image is tilesY tiles wide and as tall as the layer, drawn
                    // tilesX times across. The tile row offset moves from the layer to the
                    // wrapper, which is why the layer's own offset is zeroed next.
                    final RepeatingLayer repeated = new RepeatingLayer(new Vector2(tiles.frameSize.px * tilesY, tiles.frameSize.py * layers[0].size.py), new Vector2(tilesX, 1), new Vector2(0, tileSize.py * offsetFactor), background, fxFlags);
                    ((TileLayer)layers[0]).offset.py = 0;
                    // The layer must be attached before refresh draws it into the wrapper.
                    repeated.effects.addLast(layers[0].listNode);
                    GameUtil.collectGarbage();
                    repeated.refresh();
                    // With bit 0x80 the layer's tiles were never marked, and they are released
                    // once refresh has drawn them.
                    if ((flags & 0x80) == 0x80) {
                        tiles.releaseTiles(layers[0].tiles);
                    }
                    bodies[bodyId].drawables.addLast(repeated.listNode);
                }
                layerLoaded = true;
            }
            else {
                // Consumes the unused tile block so the collision record that follows can be read.
                skipBlock(dos);
            }
        }
        // Collision header: flags, level mask, offset in tiles and scene index, with no colour
        // field.
        if (1 == dos.read()) {
            final int flags = dos.readInt();
            final byte levelMask2 = dos.readByte();
            final byte offsetFactor2 = dos.readByte();
            final byte bodyId2 = dos.readByte();
            if ((levelMask2 & 1 << levelIndex) != 0x0) {
                layers[1] = new CollisionMap(dos, tileSize, new Vector2(0, offsetFactor2 * tileSize.py));
                if ((flags & 0x4) == 0x4) {
                    layers[1].flags |= 0x20;
                }
                layerLoaded = true;
                if ((flags & 0x200) == 0x200) {}
                else if ((flags & 0x10) == 0x10) {
                    GameScreen.overlay.listeners.addLast(layers[1].listNode);
                }
                else {
                    // Bit 0x8 makes this map set the world size: map cells times tile size, with
                    // the world's vertical offset matched to the height.
                    if ((flags & 0x8) == 0x8) {
                        GameEngine.screenRect.px = layers[1].size.px * tiles.frameSize.px;
                        GameEngine.screenRect.py = layers[1].size.py * tiles.frameSize.py;
                        GameEngine.world.offset.py = GameEngine.screenRect.py;
                    }
                    bodies[bodyId2].listeners.addLast(layers[1].listNode);
                }
            }
            else {
                skipBlock(dos);
            }
        }
        // Null tells buildLevel that nothing was kept, so it skips wrapping the first layer.
        if (layerLoaded) {
            return layers;
        }
        return null;
    }
    
    /**
     * Builds a level from the packed stream. It sets up five scrolling scenes, reads layer records
     * in file order, drops unused tiles, places the hero, and caches images. Deeper levels read
     * more records, 6 for level 0, 11 for level 1 and 13 for level 2, so the record order in the
     * stream must match these calls.
     */
    public static void buildLevel(final int levelIndex) throws Exception {
        ((GameScreen)GameEngine.instance).flushFrame(2);
        // Index 2 is the engine's world. The other four are new scenes, each with its own
        // horizontal scroll speed.
        final Scene[] bodies = new Scene[5];
        (bodies[0] = new Scene()).scrollSpeed.set(GameUtil.toFixedDecimal(0, 25), 0);
        (bodies[1] = new Scene()).scrollSpeed.set(GameUtil.toFixedDecimal(0, 5), 0);
        bodies[2] = GameEngine.world;
        bodies[2].scrollSpeed.set(GameUtil.toFixed(1), 0);
        (bodies[3] = new Scene()).scrollSpeed.set(GameUtil.toFixedDecimal(1, 2), 0);
        (bodies[4] = new Scene()).scrollSpeed.set(GameUtil.toFixedDecimal(2, 0), 0);
        ((GameScreen)GameEngine.instance).flushFrame(10);
        // The overlay is stored in the shared field before any layer is read, because readLayer
        // adds flagged layers to it.
        final Scene overlay = new Scene();
        overlay.scrollSpeed.set(GameUtil.toFixedDecimal(8, 0), 0);
        overlay.setPaused(true);
        overlay.setVisible(false);
        GameScreen.overlay = overlay;
        ((GameScreen)GameEngine.instance).flushFrame(15);
        // Frames cleared here are never drawn. Level 1 clears four more.
        final SpriteSheet tiles = new SpriteSheet(GameUtil.loadResourceImage("/l", 1), 7, 6, 1);
        tiles.frames[42] = null;
        tiles.frames[27] = null;
        tiles.frames[28] = null;
        tiles.frames[29] = null;
        tiles.frames[30] = null;
        if (levelIndex == 1) {
            tiles.frames[13] = null;
            tiles.frames[14] = null;
            tiles.frames[15] = null;
            tiles.frames[16] = null;
        }
        ((GameScreen)GameEngine.instance).flushFrame(15);
        ((GameScreen)GameEngine.instance).flushFrame(20);
        final String binary="/b";
        // The stream is read strictly in order. Every readLayer call consumes one record whether
        // its layers are kept or not.
        final DataInputStream dos = new DataInputStream(binary.getClass().getResourceAsStream(binary));
        ((GameScreen)GameEngine.instance).flushFrame(31);
        final int background = -10044468;
        // The first record is wrapped for the scene with index 0 only when a tile layer was kept.
        // A record that kept only a collision map would have back0[0] null.
        final TileMap[] back0 = readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
        if (back0 != null) {
            // For 176 pixels and 16 pixel tiles: 11 tiles, and 176 % 64 is not zero, so tilesX is
            // 12. 12 / 4 gives 3 repeats.
            final int horizontalTileCount = GameEngine.screenWidth / tiles.frameSize.px;
            int tilesX;
            if (GameEngine.screenWidth % (tiles.frameSize.px * 4) == 0) {
                tilesX = horizontalTileCount;
            }
            else {
                tilesX = horizontalTileCount + 1;
            }
            final int tileQuantity = tilesX / 4;
            int tileRepeat;
            if (tilesX % 4 == 0) {
                tileRepeat = tileQuantity;
            }
            else {
                tileRepeat = tileQuantity + 1;
            }
            // Fixed effect flags of 25 and the shared background colour fill the wrapper. The
            // layer's offset moves to the wrapper as in readLayer.
            final RepeatingLayer repeated = new RepeatingLayer(new Vector2(tiles.frameSize.px * tilesX, tiles.frameSize.py * back0[0].size.py), new Vector2(tileRepeat, 1), new Vector2(0, ((TileLayer)back0[0]).offset.py), background, 25);
            ((TileLayer)back0[0]).offset.py = 0;
            repeated.effects.addLast(back0[0].listNode);
            repeated.refresh();
            bodies[0].drawables.addLast(repeated.listNode);
        }
        ((GameScreen)GameEngine.instance).flushFrame(40);
        // These records place themselves in their own target scenes, so their results are not
        // kept.
        readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
        ((GameScreen)GameEngine.instance).flushFrame(60);
        readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
        ((GameScreen)GameEngine.instance).flushFrame(70);
        ((GameScreen)GameEngine.instance).flushFrame(73);
        readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
        ((GameScreen)GameEngine.instance).flushFrame(75);
        readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
        ((GameScreen)GameEngine.instance).flushFrame(78);
        readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
        ((GameScreen)GameEngine.instance).flushFrame(80);
        // Levels 1 and up read a second wrapped record, placed in the scene with index 1, and four
        // more records. Level 2 reads two more after that.
        if (levelIndex >= 1) {
            final int background2 = -10044468;
            final TileMap[] back3 = readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
            if (back3 != null) {
                final int horizontalTileCount = GameEngine.screenWidth / tiles.frameSize.px;
                int tilesX;
                if (GameEngine.screenWidth % (tiles.frameSize.px * 4) == 0) {
                    tilesX = horizontalTileCount;
                }
                else {
                    tilesX = horizontalTileCount + 1;
                }
                final int tileQuantity = tilesX / 4;
                int tileRepeat2;
                if (tilesX % 4 == 0) {
                    tileRepeat2 = tileQuantity;
                }
                else {
                    tileRepeat2 = tileQuantity + 1;
                }
                final RepeatingLayer repeated = new RepeatingLayer(new Vector2(tiles.frameSize.px * tilesX, tiles.frameSize.py * back3[0].size.py), new Vector2(tileRepeat2, 1), new Vector2(0, ((TileLayer)back3[0]).offset.py), background2, 25);
                ((TileLayer)back3[0]).offset.py = 0;
                repeated.effects.addLast(back3[0].listNode);
                repeated.refresh();
                bodies[1].drawables.addLast(repeated.listNode);
            }
            readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
            readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
            ((GameScreen)GameEngine.instance).flushFrame(81);
            readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
            ((GameScreen)GameEngine.instance).flushFrame(82);
            readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
            ((GameScreen)GameEngine.instance).flushFrame(83);
            if (levelIndex >= 2) {
                readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
                readLayer(dos, levelIndex, tiles, new Vector2(tiles.frameSize.px, tiles.frameSize.py), bodies);
            }
        }
        // The stream is closed only on success. An exception from a read leaves it to the caller's
        // catch.
        dos.close();
        if (GameScreen.usedTiles != null) {
            // Tiles that no kept layer marked are released. usedTiles is then reset for the next
            // level.
            tiles.keepOnly(GameScreen.usedTiles);
            GameScreen.usedTiles = null;
        }
        ((GameScreen)GameEngine.instance).flushFrame(85);
        // The hero is reset, placed one body width in from the left at y 25, and registered after
        // the layers so it exists in the new world.
        final Hero hero0 = (Hero)GameEngine.focusActor;
        hero0.reset(true);
        GameEngine.focusActor.position.set(GameEngine.focusActor.size.px, 25);
        GameEngine.focusActor.offset.set(4, 4);
        GameEngine.registerActor(GameEngine.focusActor, 0);
        ((GameScreen)GameEngine.instance).flushFrame(90);
        // The first image is cached only for levels 1 and up.
        if (levelIndex >= 1) {
            final SpriteSheet sprites = new SpriteSheet(GameUtil.loadResourceImage("/6", 0), 1, 1, 0);
            GameEngine.cacheImage("/mm.png", sprites);
        }
        ((GameScreen)GameEngine.instance).flushFrame(91);
        final Image img = GameUtil.loadResourceImage("/6", 2);
        GameEngine.loadImage("/u.png", img);
        ((GameScreen)GameEngine.instance).flushFrame(92);
        if (levelIndex >= 1) {
            GameEngine.loadImage("/t.png", GameUtil.loadResourceImage("/6", 1));
        }
        ((GameScreen)GameEngine.instance).flushFrame(93);
        GameEngine.loadImage("/c.png", GameUtil.loadResourceImage("/4", 1));
        GameEngine.loadImage("/m.png", GameUtil.loadResourceImage("/4", 5));
        ((GameScreen)GameEngine.instance).flushFrame(94);
        if (levelIndex >= 1) {
            GameEngine.loadImage("/p.png", GameUtil.loadResourceImage("/4", 6));
        }
        // Scenes are added with the first argument 0 for indices 1 and 0, and 1 for indices 4, 3
        // and the overlay. The world is not added here.
        GameEngine.addBody(bodies[1], 0);
        GameEngine.addBody(bodies[0], 0);
        GameEngine.addBody(bodies[4], 1);
        GameEngine.addBody(bodies[3], 1);
        GameEngine.addBody(overlay, 1);
    }
}
