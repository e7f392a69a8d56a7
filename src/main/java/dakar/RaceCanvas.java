/*
 * Runs a top-down rally game on one MIDP Canvas. A screen state machine in screenState decides
 * both what tick advances and what paint draws. The run loop re-queues itself through
 * callSerially, so each pass checks vibration, ticks, repaints synchronously and paces the frame.
 * On the loading screen, resources load one group per tick while loadStep counts down from 5.
 * During a race, car updates move the camera, and the camera's per-frame motion decides which
 * strips of the tiled road are redrawn into two off-screen images that are swapped every frame.
 * Stage timers, scores and a sorted result list are static state that the result and standings
 * screens read, and several key handlers set pendingScreen, which the next tick applies before
 * doing anything else.
 */
package dakar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Most state is static. instance holds the most recently constructed canvas.
 */
public class RaceCanvas extends Canvas implements Runnable, GameConstants {
    public static final short SPEED_LIMIT = 130;
    public static final short CRUISE_SPEED = 120;
    /**
     * The single Player that playPlayer or preparePlayer last made current. isCurrentPlayer,
     * isPlayerIdle and isPlayerActive compare against it by identity.
     */
    Player musicPlayer = null;
    /**
     * Nonzero while the pause box is shown. Handlers set it to 255 and clear it to 0. While it is
     * nonzero, tick does not advance frameCounter and updateRace is not called.
     */
    public static int pauseState;
    /**
     * Set by showNotify. Screens that draw their background only on frame 0 or 1 redraw it once
     * more when this is set, then clear it.
     */
    boolean repaintRequested = false;
    /**
     * Each sprite sheet below has an Image, a frames array built by MainClass.buildSpriteLayout,
     * and a boolean that drawFrame receives as its vertical argument. The byte[] beside each sheet
     * is set to a shared array when the image loads.
     */
    public static Image whiteFontImage;
    public static Image darkFontImage;
    public static byte[] fontIndexMap;
    public static short[] darkFontFrames;
    public static boolean darkFontFlag;
    /**
     * Element 0 chooses the font in drawText. The value 3 selects whiteFontImage and any other
     * value selects darkFontImage, so callers set it before drawing and often restore 3
     * afterwards.
     */
    public static byte[] textStyle;
    public static short[] whiteFontFrames;
    public static boolean whiteFontFlag;
    /**
     * Counts down from 5 to 0 on the loading screen. Each value loads a different resource group
     * in loadImages, and drawIntroScreen shows 5 - loadStep out of 5 as progress.
     */
    private byte loadStep;
    boolean trackLoaded = false;
    public static Graphics spriteGfxBack;
    public static Graphics roadGfxBack;
    public static Image carImageA;
    public static Image carImageB;
    public static byte[] carDataB;
    public static short[] carFramesB;
    public static boolean carFlagB;
    public static byte[] carDataA;
    public static short[] carFramesA;
    public static boolean roadCacheValid;
    public static Image roadImageBack;
    public static short[] blockTiles;
    /**
     * Six ints. Slots 0..2 hold times and slots 3..5 hold the matching entry ids: 0 and 1 for
     * players, 2 for the reference entry. sortStageOrder fills it and the two result screens read
     * it.
     */
    public static int[] scoreList;
    public static Image iconGrayImage;
    public static byte[] iconGrayData;
    public static short[] iconGrayFrames;
    public static boolean sideFlag;
    private int tileOffsetX;
    private int tileOffsetY;
    private byte stageLockFlag;
    public static Image cocheImage;
    public static byte[] cocheData;
    public static short[] cocheFrames;
    public static boolean cocheFlag;
    public static Image iconColImage;
    public static byte[] iconColData;
    public static short[] iconColFrames;
    public static boolean iconColFlag;
    public static Image barColorImage;
    public static byte[] barColorData;
    public static short[] barColorFrames;
    public static boolean barColorFlag;
    /**
     * Selected row of the pause box, 0 or 1. Leaving pause with row 1 selected returns to the
     * menu.
     */
    public static byte highlightRow;
    private byte subIndex;
    /**
     * World pixel position of the top-left corner of the visible road area, recomputed from the
     * car by updateCameraFollow.
     */
    public static int viewX;
    public static int viewY;
    /**
     * viewX folded into 0..2559 by drawRoad; roadPosY is copied from viewY without folding.
     */
    private int roadPosX;
    public static int prevViewX;
    public static int prevViewY;
    private int roadPosY;
    private int tileStartX;
    private int tileStartY;
    /**
     * tickStageTimer only counts while this is 1. startStage resets it to 0.
     */
    public static byte raceState;
    public static byte currentPlayer;
    public static byte arrowFrame;
    private byte lastHundreds;
    private byte lastUnits;
    private int bgOffsetX;
    private int bgOffsetY;
    /**
     * Camera movement since the previous frame in pixels. It is forced to 0 during the first 40
     * frames of a stage, after the car finishes and after a timeout, and drawRoad uses it to shift
     * the previous road image.
     */
    private int deltaX;
    private int deltaY;
    public static Player resultMusic;
    private Font smallFont;
    private Font largeFont;
    /**
     * One flag per scoreList id: 1 when that player's stage timer ran out. Slot 2 belongs to the
     * reference entry and stays 0.
     */
    public static byte[] stageDone;
    /**
     * Current screen: 7 is the animated splash, 2 the loading screen, 1 the menu, 3 the stage
     * header, 4 the race, 9 the stage results, 10 the standings and 8 the final results.
     */
    public static byte screenState;
    public static Player alertSound;
    public static Player startSound;
    public static Image barGrayImage;
    public static byte[] barGrayData;
    public static short[] barGrayFrames;
    public static boolean gameStarted;
    private boolean roadResetPending;
    public static boolean roadRedrawNeeded;
    /**
     * Three (x, y) start positions per stage, indexed by stage * 6 + slot * 2.
     */
    private short[] stageStartPositions;
    public static RaceCanvas instance;
    public static byte lastKey;
    /**
     * -1 until the first frame has been timed, so the first frame is never delayed.
     */
    private long lastFrameTime = -1L;
    /**
     * Pixel width of each label in the open menu section, including any toggle text appended in
     * section 1.
     */
    private byte[] menuItemWidths;
    public static short[] roadLines;
    public static short[] roadLinesOffset;
    private byte spareByte;
    /**
     * 200 bytes for the current stage: 40 rows of 5 segment ids. Each segment covers 512 x 256
     * world pixels, so a stage is 2560 wide and 10240 tall, the two wrap sizes used below.
     */
    public static byte[] stageData;
    /**
     * 200 bytes read from STAGESI.BIN for the current stage and slot.
     */
    public static byte[] stageSideTiles;
    private static Math mathHelper;
    /**
     * Five time budgets that remainingTime subtracts from, one per level index 0..4.
     */
    private static final int[] stageTimeBudgets;
    public static Player titleMusic;
    public static Player menuMusic;
    private long startTimeMs;
    private int roadWidthRemain;
    private int roadHeightRemain;
    /**
     * Screen code to switch to at the start of the next tick. 0 means none, and 127 means advance
     * along the usual chain.
     */
    private byte pendingScreen;
    private int tileCountX;
    private int tileCountY;
    public static byte playerCount;
    public static Image numbersImage;
    public static byte[] numbersData;
    public static short[] numbersFrames;
    public static boolean numbersFlag;
    /**
     * Slot chosen when the first player of a stage loads it, reused for the second player so both
     * race the same variant.
     */
    private byte stageVariant;
    private int scrollX;
    private int scrollY;
    private int pivotX;
    private int pivotY;
    public static Player winSound;
    public static Image panelImage;
    public static byte[] panelData;
    public static short[] panelFrames;
    public static boolean panelFlag;
    private byte currentStage;
    public static Player finishSound;
    public static Image treeImage;
    public static byte[] treeData;
    public static short[] treeFrames;
    public static boolean treeFlag;
    public static int[] stagePoints;
    public static String statusText;
    private static Random rng;
    /**
     * Variant 0..2 of the current stage. It selects the start position and the score and time
     * rates.
     */
    private byte stageSlot;
    public static Image skyImage;
    public static byte[] skyData;
    public static short[] skyFrames;
    public static boolean skyFlag;
    public static Graphics roadBuffer;
    public static Graphics roadBufferBack;
    public static Graphics scratchGfxA;
    public static Graphics scratchGfxB;
    public static Image roadImageSecondary;
    public static Image roadImageAlt;
    public static Image introImage;
    public static byte[] introData;
    public static short[] introFrames;
    public static boolean introFlag;
    public static int canvasHeight;
    public static int canvasWidth;
    private byte lastTens;
    private byte menuIndex;
    public static byte progressReset;
    public static Graphics uiGraphics;
    public static Image shadowImage;
    public static byte[] shadowData;
    public static short[] shadowFrames;
    public static boolean shadowFlag;
    public static Image smokeImage;
    public static byte[] smokeData;
    public static short[] smokeFrames;
    public static boolean smokeFlag;
    private final String[] routeNames;
    private byte menuState;
    /**
     * Twelve entries indexed by stage * 3 + slot. Each running tick subtracts one from the current
     * player's stage timer, while scoreGainRates adds its entry to the stage score.
     */
    private final short[] timeDrainRates;
    private final short[] scoreGainRates;
    /**
     * 2048 bytes from SUPER.BIN: 64 super blocks, each with 4 rows of 8 block ids. At 64 px per
     * block, one super block spans one 512 x 256 segment.
     */
    public static byte[] superTileData;
    /**
     * 64 ints read from tabCosSen.bin.
     */
    public static int[] cosTable = new int[64];
    /**
     * Per-player, per-stage score that grows each running tick. In two-player games a timeout sets
     * all four entries to 200000.
     */
    public static int[][] stageScores;
    /**
     * Per-player stage clock. It starts at 90000 in startStage and is drained by tickStageTimer.
     */
    public static int[] stageTimers;
    /**
     * Ticks since the last screen switch. changeScreen and several key handlers reset it to 0, and
     * many screens use 0 or 1 to trigger a full redraw.
     */
    public static int frameCounter;
    public static Image hillImage;
    public static byte[] hillData;
    public static short[] hillFrames;
    public static boolean hillFlag;
    private String menuText;
    private short menuX;
    public static Image arrowImage;
    public static boolean arrowVisible;
    public static byte[] arrowData;
    public static short[] arrowFrames;
    public static boolean arrowFlag;
    /**
     * spriteGfx, roadGfx and roadImage change together in swapBuffers. Tiles are drawn through
     * spriteGfx, roadImage is then blitted to the screen, and the Back fields refer to the
     * previous frame's image.
     */
    public static Graphics spriteGfx;
    public static Graphics roadGfx;
    /**
     * Length in ms of the running vibration, or 0 when none. checkVibrateStop ends the vibration
     * once this much time has passed since lastVibrateTime.
     */
    static int vibrateRemaining;
    static long lastVibrateTime;
    public static Image roadImage;
    private byte menuSection;
    private byte lastKeyCode;
    /**
     * The single car. Its position is in 16.16 fixed point, so callers shift it right by 16 to get
     * world pixels.
     */
    public static RaceCar car;
    /**
     * Offset of the car's anchor within the view, set by computeCarOffset from the heading.
     */
    private short carOffsetX;
    /**
     * Corner x values of the message panel in the order top-left, top-right, bottom-right,
     * bottom-left; only entries 0 and 1 are read, together with panelY entries 0 and 2.
     */
    int panelX[];
    private short carOffsetY;
    int panelY[];

    /**
     * Adds delta and wraps once past the 2560 px stage width. This holds only for pos in 0..2559
     * and delta in 0..2559. Example: 2555 + 8 gives 3.
     */
    public static int wrapRoadOffset(int pos, int delta) {
        int result = pos + delta;
        if(result >= 2560)
            result -= 2560;
        return result;
    }

    /**
     * Same single wrap as wrapRoadOffset but at 10240, the stage height. Example: 10236 + 8 gives
     * 4.
     */
    public static int wrapFarOffset(int pos, int delta) {
        int result = pos + delta;
        if(result >= 10240)
            result -= 10240;
        return result;
    }

    /**
     * Code 127 advances along fixed chains: 7 to 2 to 1 to 3 to 4, 9 to 10 to 3 (or to 8 after the
     * fourth stage), and 8 to 1. Any other code jumps straight to that screen. From screen 4, code
     * 127 changes nothing. After the switch, per-screen setup runs for the resulting state.
     */
    private void changeScreen(byte code) {
        System.gc();
        if(code != 127) {
            screenState = code;
            frameCounter = 0;
        } else
        if(screenState == 7) {
            screenState = 2;
            frameCounter = 0;
        } else
        if(screenState == 2) {
            screenState = 1;
            frameCounter = 0;
        } else
        if(screenState == 1) {
            if(menuMusic != null) {
                releasePlayer(menuMusic);
                menuMusic = null;
            }
            screenState = 3;
            frameCounter = 0;
        } else
        if(screenState == 3) {
            screenState = 4;
            frameCounter = 0;
            startStage();
        } else
        if(screenState == 9) {
            // Adds each player's score for the stage just shown to their running total before the
            // standings appear.
            for(int i = 0; i < playerCount; i++)
                stagePoints[i] += stageScores[i][currentStage];

            screenState = 10;
            frameCounter = 0;
        } else
        if(screenState == 10) {
            frameCounter = 0;
            // The next stage starts with player 1 once player 0 has timed out, because stageDone
            // is only cleared by resetProgress.
            currentPlayer = stageDone[0] != 0 ? (byte)1 : 0;
            currentStage++;
            // Stage indexes run 0..3, so leaving the standings of the fourth stage goes to the
            // final results.
            if(currentStage == 4)
                screenState = 8;
            else
                screenState = 3;
        } else
        if(screenState == 8) {
            frameCounter = 0;
            releasePlayer(resultMusic);
            screenState = 1;
        }
        // startTimeMs is set to -1 here. updateRace records the real start time at frame 1, and
        // the 3500 ms countdown shortcut in tick waits until then.
        if(screenState == 4)
            startTimeMs = -1L;
        // On entering the loading screen, this releases the title music, loads the background
        // image used by clearTop, drops the splash images and restarts loading at step 5.
        if(screenState == 2) {
            releasePlayer(titleMusic);
            if(introImage == null)
                try {
                    if(introFrameTable == null) {
                        introImage = Image.createImage("/dakar/resources/Dakar_SCR.png");
                        introFrames = MainClass.buildSpriteLayout(introFrameTable, 1, introImage);
                        introData = screenPalette;
                    } else {
                        introImage = Image.createImage("/dakar/resources/Dakar_SCR.png");
                        introFrames = MainClass.buildSpriteLayout(introFrameTable, introFrameTable.length >> 1, introImage);
                        introData = screenPalette;
                    }
                }
                catch(Exception e) { }
            hillImage = null;
            treeImage = null;
            skyImage = null;
            titleMusic = null;
            System.gc();
            loadStep = 5;
        } else
        if(screenState == 1) {
            // Returning to the menu reopens the main section at its start item unless menuState is
            // 3, 4 or 5.
            if(menuState != 5 && menuState != 3 && menuState != 4)
                openMenu((byte)0, menuStartItems[0]);
        } else
        if(screenState == 9)
            sortStageOrder(currentStage);
        else
        if(screenState == 10)
            sortStageOrder((byte)5);
    }

    /**
     * Draws the common frame of the records and help pages: the background image top, a rectangle
     * inset by 2 px (or full-screen when menuState is 3 to 5), a header bar with a centred
     * message, and the bottom bar with left and right labels at y 98.
     */
    private void drawHud(Graphics graphics, byte headerIndex, byte leftIndex, byte rightIndex) {
        clearTop(introFrames[1]);
        if(menuState != 5 && menuState != 3 && menuState != 4) {
            // Only xs[0], xs[1], ys[0] and ys[2] are read. With the fixed height of 116 and a
            // width of 128, the rectangle starts at (2, 2) and is 125 x 112.
            int[] ys = {
                    2, 2, canvasHeight - 2, canvasHeight - 2
                };
            int[] xs = {
                    2, (canvasWidth - 2) + 1, (canvasWidth - 2) + 1, 2
                };
            uiGraphics.setColor(-816491179);
            uiGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
        } else {
            int[] ys = {
                0, 0, canvasHeight - 0, canvasHeight - 0
            };
            int[] xs = {
                0, (canvasWidth - 0) + 1, (canvasWidth - 0) + 1, 0
            };
            uiGraphics.setColor(-816491179);
            uiGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
        }
        textStyle[0] = 3;
        graphics.setColor(-33024);
        graphics.fillRect(2, 2, canvasWidth - 4, 17);
        drawText(messages[headerIndex], canvasWidth / 2, 4, 1);
        graphics.setColor(-11184811);
        graphics.fillRect(0, 96, canvasWidth, canvasHeight - 96);
        graphics.setColor(0);
        graphics.fillRect(0, 96, canvasWidth, 1);
        drawText(messages[leftIndex], 2, 98, 4);
        drawText(messages[rightIndex], canvasWidth - 2, 98, 8);
    }

    /**
     * Copies the previous frame's road image into the current one, shifted by minus the camera
     * motion. Only the strips that the motion uncovered then need fresh tiles.
     */
    private void drawRoadOverlay() {
        roadGfx.drawImage(roadImageBack, bgOffsetX, bgOffsetY, 20);
    }

    /**
     * While raceState is 1, the car has not finished and this player has not timed out, each call
     * adds the gain rate and subtracts the drain rate at index stage * 3 + slot. Example: stage 1,
     * slot 2 uses index 5, so the score grows by 101 and the timer drops by 122, and from 90000
     * the timer reaches 0 after 738 ticks.
     */
    private void tickStageTimer() {
        if(raceState == 1 && !car.finished && stageDone[currentPlayer] == 0) {
            stageScores[currentPlayer][currentStage] += scoreGainRates[currentStage * 3 + stageSlot];
            stageTimers[currentPlayer] -= timeDrainRates[currentStage * 3 + stageSlot];
            // The timer is clamped to 0 and the player is marked as timed out. The camera deltas
            // are zeroed and frameCounter is reset so updateRace can count out the timeout phase.
            if(stageTimers[currentPlayer] <= 0) {
                stageTimers[currentPlayer] = 0;
                frameCounter = 0;
                stageDone[currentPlayer] = 1;
                deltaX = 0;
                deltaY = 0;
                // With two players, every stage score of the timed-out player becomes 200000, so
                // that player sorts after any smaller time.
                if(playerCount == 2) {
                    for(int i = 0; i < 4; i++)
                        stageScores[currentPlayer][i] = 200000;

                }
            }
        }
    }

    /**
     * Reads 8192 big-endian shorts into blockTiles. On an IOException it stops quietly and leaves
     * the remaining entries unchanged.
     */
    private void loadBlockTiles() {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
            DataInputStream dataInput = new DataInputStream(input);
            for(int j = 0; j < 8192; j++)
                blockTiles[j] = dataInput.readShort();

            input.close();
            input = null;
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    /**
     * Loads the two 8 x 8 tile sheets that drawTile uses for road tiles. Ids below 384 come from
     * carImageA and the rest from carImageB. A sheet that is already loaded is kept, and a failed
     * load leaves it null.
     */
    private void loadCarImages() {
        try {
            short size[] = {
                8, 8
            };
            if(carImageA == null)
                try {
                    if(size == null) {
                        carImageA = Image.createImage("/dakar/resources/CarDakar01.png");
                        carFramesA = MainClass.buildSpriteLayout(size, 384, carImageA);
                        carDataA = null;
                    } else {
                        carImageA = Image.createImage("/dakar/resources/CarDakar01.png");
                        carFramesA = MainClass.buildSpriteLayout(size, size.length >> 1, carImageA);
                        carDataA = null;
                    }
                }
                catch(Exception e) { }
            if(carImageB == null)
                try {
                    if(size == null) {
                        carImageB = Image.createImage("/dakar/resources/CarDakar02.png");
                        carFramesB = MainClass.buildSpriteLayout(size, 384, carImageB);
                        carDataB = null;
                    } else {
                        carImageB = Image.createImage("/dakar/resources/CarDakar02.png");
                        carFramesB = MainClass.buildSpriteLayout(size, size.length >> 1, carImageB);
                        carDataB = null;
                    }
                }
                catch(Exception e) { }
            size = null;
        }
        catch(Exception e) {
            return;
        }
    }

    /**
     * Picks the stage variant and then reads its 200 bytes. Player 0 always rolls a new slot in
     * 0..2. Player 1 rolls one only when player 0 has timed out and stageLockFlag is set;
     * otherwise player 1 reuses player 0's slot.
     */
    private void loadStageSegments(byte stage) {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
            if(currentPlayer == 0 || stageDone[0] == 1 && stageLockFlag == 1) {
                stageSlot = (byte)randomInt(2);
                stageVariant = stageSlot;
            } else {
                stageSlot = stageVariant;
            }
            // Each stage has three 200-byte variants. Example: stage 2, slot 1 skips 2 * 600 + 200
            // = 1400 bytes.
            input.skip((stage * 40 * 5) * 3 + (stageSlot * 40) * 5);
            input.read(stageSideTiles);
            input.close();
            input = null;
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    /**
     * Skips stage * 200 bytes and reads the 40 x 5 segment grid. The grid does not depend on the
     * slot.
     */
    private void loadStageTiles(byte stage) {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
            input.skip(stage * 40 * 5);
            input.read(stageData);
            input.close();
            input = null;
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    /**
     * Reads the whole super block table in one call.
     */
    private void loadSuperTiles() {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
            input.read(superTileData);
            input.close();
            input = null;
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    /**
     * Both sheets are laid out 16 tiles per row. The clip is set to the 8 x 8 destination cell and
     * the whole sheet is drawn offset so the chosen tile lands in it. Example: index 35 is column
     * 3, row 2, so the source is (24, 16). The clip stays set afterwards, so callers restore it
     * themselves.
     */
    void drawTile(Graphics graphics, Image image, int index, int x, int y) {
        try {
            int srcX;
            int srcY;
            if(image == carImageA) {
                int cols = 16;
                srcX = index % cols * 8;
                srcY = index / cols * 8;
            } else {
                int cols = 16;
                srcX = index % cols * 8;
                srcY = index / cols * 8;
            }
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
        }
        catch(Exception e) { }
    }

    /**
     * Returns at once when y is at or below the canvas bottom. In grid mode, vertical counts
     * frames down each column before moving right; otherwise frames run across rows. Example: a 64
     * px wide sheet with 16 px cells holds 4 frames per row, so frame 6 is at (32, h). The
     * caller's clip is restored afterwards and errors are swallowed.
     */
    public void drawFrame(Graphics graphics, Image image, short frames[], boolean vertical, int frameIndex, int x, int y, int anchor, int extra) {
        if(y >= canvasHeight) return;
        try {
            short w, h;
            int srcX, srcY;
            // Two entries: a uniform cell grid; otherwise four entries (w, h, srcX, srcY) per frame
            if(frames.length <= 2) {
                w = frames[0];
                h = frames[1];
                // Horizontal grid order: the frame index divided by the frames per row gives the
                // row.
                if(!vertical) {
                    srcX = frameIndex % (image.getWidth() / w) * w;
                    srcY = frameIndex / (image.getWidth() / w) * h;
                } else {
                    srcX = frameIndex / (image.getHeight() / h) * w;
                    srcY = frameIndex % (image.getHeight() / h) * h;
                }
            } else {
                w = frames[0 + frameIndex * 4];
                h = frames[1 + frameIndex * 4];
                srcX = frames[2 + frameIndex * 4];
                srcY = frames[3 + frameIndex * 4];
            }
            
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            try {
                graphics.setClip(x, y, w, h);
                graphics.drawImage(image, x - srcX, y - srcY, anchor);
            }
            catch (Exception e) { }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch(Exception e) { }
    }

    /**
     * Handles a camera moving down, so the fresh strip is at the bottom. i is the screen offset of
     * the first tile boundary, and tileOffsetY is the last boundary that lies within the kept
     * area. Example: roadPosY 100 and deltaY 10 give i 4, a kept height of 78, tileOffsetY 76, 2
     * tile rows and tileStartY 176.
     */
    private void computeRoadShiftDown() {
        bgOffsetY = -deltaY;
        int i = 8 - roadPosY % 8;
        tileOffsetY = i + ((roadHeightRemain - i) / 8) * 8;
        tileCountY = (88 - tileOffsetY + 7) / 8;
        tileStartY = roadPosY + tileOffsetY;
    }

    /**
     * Draws one frame of the digit strip at screen y 4. The x argument positions the digit, and
     * frame 10 is what drawTimerDigits shows on blink frames.
     */
    private void drawNumber(byte digit, short x) {
        drawFrame(uiGraphics, numbersImage, numbersFrames, numbersFlag, digit, x, 4, 20, 0);
    }

    /**
     * A checkpoint is drawn only when bit 15 of its first word is set. Its frame index is the low
     * 14 bits, and its position is world minus view, moved 32 px down to where the road image is
     * blitted. Icons whose screen y would be 24 or less are skipped.
     */
    private void drawCheckpoints(Graphics graphics) {
        for(int i = 0; i < 4; i++)
            if((RaceCar.checkpoints[i][0] & 0x8000) != 0 && (RaceCar.checkpoints[i][2] - viewY) + 32 > 24)
                drawFrame(graphics, iconColImage, iconColFrames, iconColFlag, RaceCar.checkpoints[i][0] & 0x3fff, RaceCar.checkpoints[i][1] - viewX, RaceCar.checkpoints[i][2] - viewY + 32, 20, 0);

    }

    /**
     * Splits time into three fields: units of 60000, then units of 1000 within that (zero-padded
     * to two digits), then units of 100. Example: 125300 is shown as 2h05'3''. Anchor 17 is TOP |
     * HCENTER, so x is the centre of the text.
     */
    private void drawTime(short x, short y, int time, Graphics graphics) {
        String pad = (time % 60000) >= 10000 ? "" : "0";
        graphics.drawString(Integer.toString(time / 60000) + "h" + pad + Integer.toString((time % 60000) / 1000) + "'" + Integer.toString((time % 1000) / 100) + "''", x, y - 2, 17);
    }

    /**
     * Draws the current arrow frame centred on the canvas while arrowVisible is set.
     */
    private void drawCenterPanel() {
        if(arrowVisible)
            drawFrame(uiGraphics, arrowImage, arrowFrames, arrowFlag, arrowFrame, (canvasWidth - 16) / 2, (canvasHeight - 16) / 2, 0, 0);
    }

    /**
     * car.gauge 0..15360 maps to 0..28 steps of 3 px. Example: 7680 gives edge 14, so the coloured
     * part is clipped to canvasWidth - 42 px.
     */
    private void drawProgressBar(Graphics graphics) {
        byte edge = (byte)(car.gauge * 28 / 15360);
        graphics.setClip(0, 24, canvasWidth - (28 - edge) * 3, 8);
        graphics.drawImage(barColorImage, 0, 24, 20);
        // The grey image is right-aligned by its frame width, and its clip starts edge * 3 px
        // further right. Once edge * 3 reaches the grey frame width, nothing would show, so the
        // block is skipped.
        if((canvasWidth - barGrayFrames[0]) + edge * 3 < canvasWidth) {
            graphics.setClip((canvasWidth - barGrayFrames[0]) + edge * 3, 24, canvasWidth - (canvasWidth - barGrayFrames[0]) - edge * 3, 8);
            graphics.drawImage(barGrayImage, canvasWidth - barGrayFrames[0], 24, 20);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws three digits at x 90, 99 and 112: t / 10000, then (t % 10000) / 1000, then (t % 1000)
     * / 100. Example: 45300 shows 4, 5, 3. Below 10000, and while the car has not finished, frames
     * where frameCounter % 4 is 2 or 3 show frame 10 instead, so the digits blink until the timer
     * reaches 0.
     */
    private void drawTimerDigits() {
        int y = 112;
        byte hundreds = (byte)((stageTimers[currentPlayer] % 1000) / 100);
        if(stageTimers[currentPlayer] < 10000 && !car.finished) {
            if(stageTimers[currentPlayer] < 10000)
                if(frameCounter % 4 >= 2 && stageTimers[currentPlayer] != 0)
                    drawNumber((byte)10, (short)y);
                else
                    drawNumber(hundreds, (short)y);
        } else {
            drawNumber(hundreds, (short)y);
        }
        lastHundreds = hundreds;
        short sy = (short)(y - 22);
        byte tens = (byte)(stageTimers[currentPlayer] / 10000);
        if(stageTimers[currentPlayer] < 10000 && !car.finished) {
            if(stageTimers[currentPlayer] < 10000)
                if(frameCounter % 4 >= 2 && stageTimers[currentPlayer] != 0)
                    drawNumber((byte)10, sy);
                else
                    drawNumber(tens, sy);
        } else {
            drawNumber(tens, sy);
        }
        lastTens = tens;
        byte units = (byte)((stageTimers[currentPlayer] % 10000) / 1000);
        y = (short)(sy + 9);
        if(stageTimers[currentPlayer] < 10000 && !car.finished) {
            if(stageTimers[currentPlayer] < 10000)
                if(frameCounter % 4 >= 2 && stageTimers[currentPlayer] != 0)
                    drawNumber((byte)10, (short)y);
                else
                    drawNumber(units, (short)y);
        } else {
            drawNumber(units, (short)y);
        }
        lastUnits = units;
    }

    private void limitFrameRate() {
        long now = System.currentTimeMillis();
        // Busy-wait so that each frame lasts at least 111 ms
        if(lastFrameTime != -1L && (int)(now - lastFrameTime) < 111) {
            int spin = 1;
            while(System.currentTimeMillis() < lastFrameTime + 111L) { }
        }
        // The clock is read after the wait, so the next 111 ms window starts here and a slow frame
        // is not made up later.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Used by row-wise drawing. y is an already computed row offset (row * 8) and x is a world x,
     * from which the block column within a 512 px segment is taken.
     */
    private int superTileAtX(int x, int y, int segment) {
        int col = x % 512 / 64;
        return superTileData[segment * 4 * 8 + y + col];
    }

    /**
     * Used by column-wise drawing. x is an already computed block column and y is a world y, from
     * which the block row within a 256 px segment is taken.
     */
    private int superTileAtY(int x, int y, int segment) {
        int row = y % 256 / 64 * 8;
        return superTileData[segment * 4 * 8 + row + x]; 
    }

    /**
     * x is a world x giving the 8 px cell column inside a 64 px block, and y is an already
     * computed cell row times 8. The 0x3ff mask keeps a tile id of 0..1023.
     */
    private int blockTileAtX(int x, int y, int segment) {
        int col = x % 64 / 8;
        return blockTiles[segment * 8 * 8 + y + col] & 0x3ff; 
    }

    /**
     * Mirror of blockTileAtX: x is an already computed cell column and the cell row comes from
     * world y.
     */
    private int blockTileAtY(int x, int y, int segment) {
        int row = y % 64 / 8 * 8;
        return blockTiles[segment * 8 * 8 + row + x] & 0x3ff; 
    }

    /**
     * Reads 64 big-endian ints into cosTable. An IOException leaves the rest unchanged.
     */
    private void loadCosTable() {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
            DataInputStream dataInput = new DataInputStream(input);
            for(int i = 0; i < 64; i++)
                cosTable[i] = dataInput.readInt();

            input.close();
            input = null;
            dataInput.close();
            dataInput = null;
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    /**
     * Overrides Canvas.getHeight, so canvasHeight is always 116 and every layout below assumes
     * that height.
     */
    public int getHeight() {
        return 116;
    }

    /**
     * Turns heading toward targetHeading by 6 per call on a 320-unit circle, taking the shorter
     * way, and snaps when within 6. Example: heading 10 and target 300 differ by 290, which is
     * more than 160, so the distance becomes 30 and the heading moves down, wrapping to 324 - 320
     * = 4 less... i.e. 10 - 6 = 4, then on toward 300 through 0.
     */
    private void updateCameraFollow() {
        int delta = car.targetHeading - car.heading;
        byte dir = 0;
        if(delta < 0) {
            delta = -delta;
            dir = 1;
        }
        // Beyond half a turn the short way is the opposite direction, so the distance is mirrored
        // and dir is kept. Otherwise dir is flipped, which makes dir 1 mean the heading increases.
        if(delta > 160)
            delta = 320 - delta;
        else
            dir = (byte)(dir ^ 1);
        if(delta < 6)
            car.heading = car.targetHeading;
        else
        if(dir != 0) {
            car.heading += 6;
            if(car.heading >= 320)
                car.heading -= 320;
        } else {
            car.heading -= 6;
            if(car.heading < 0)
                car.heading += 320;
        }
        // The view is placed so the car sits at (16 + carOffsetX, 16 + carOffsetY) of the road
        // area, shifted by the entry for the car's direction in RaceCar.directionOffsets.
        computeCarOffset(car.heading);
        int cx = 16 + carOffsetX;
        int cy = 16 + carOffsetY;
        // After the finish the view stays frozen, while the car's screen position still follows
        // its world position.
        if(!car.finished) {
            viewX = (car.posX >> 16) + RaceCar.directionOffsets[car.direction * 2] * 8 / 8 - cx;
            viewY = (car.posY >> 16) + RaceCar.directionOffsets[car.direction * 2 + 1] * 8 / 8 - cy;
        }
        car.screenX = (short)((car.posX >> 16) - viewX);
        car.screenY = (short)((car.posY >> 16) - viewY);
    }

    /**
     * Splits the angle into four 80-unit quarters, and the offset walks round a rectangle 0..80
     * wide and 0..47 tall. stepX is 100 and stepY is 60, so each unit moves 1 px in x or 0.6 px in
     * y. Example: angle 170 is in quarter 2 with remainder 10, giving X 10 and Y 79 * 60 / 100 =
     * 47.
     */
    private void computeCarOffset(short angle) {
        int segmentSize = 80;
        short stepX = (short)(8000 / segmentSize);
        short stepY = (short)(4800 / segmentSize);
        int quadrant;
        // Finds the quarter by stepping in 80-unit bounds. An angle of 320 or more ends at 4 and
        // takes the same branch as quarter 3.
        for(quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * 80; quadrant++);
        short rem = (short)(angle % 80);
        if(quadrant == 0) {
            carOffsetX = (short)(((segmentSize - rem) * stepX) / 100);
            carOffsetY = 0;
        } else
        if(quadrant == 1) {
            carOffsetX = 0;
            carOffsetY = (short)((rem * stepY) / 100);
        } else
        if(quadrant == 2) {
            carOffsetX = (short)((rem * stepX) / 100);
            carOffsetY = (short)(((segmentSize - 1) * stepY) / 100);
        } else {
            carOffsetX = (short)(((segmentSize - 1) * stepX) / 100);
            carOffsetY = (short)(((segmentSize - rem) * stepY) / 100);
        }
    }

    /**
     * Reduces the time to an integer using the same three fields as drawTime, weighted 3600, 60
     * and 1. Example: 125300 gives 2 * 3600 + 5 * 60 + 3 = 7503, so level 0 returns 9300 - 7503 =
     * 1797.
     */
    public static int remainingTime(int time, byte level) {
        int spent = (time / 60000) * 3600 + ((time % 60000) / 1000) * 60 + (time % 1000) / 100;
        return stageTimeBudgets[level] - spent;
    }

    /**
     * segment is an already computed row offset (row * 5), and x / 512 picks the column, which is
     * 0..4 for x below 2560.
     */
    private int stageTileAtX(int x, int segment) {
        return stageData[segment + x / 512];
    }

    /**
     * x is an already computed column, and y / 256 picks one of the 40 rows.
     */
    private int stageTileAtY(int x, int y) {
        return stageData[(y / 256) * 5 + x];
    }

    /**
     * Reads 2559 shorts from LINEAS.BIN, then 64 shorts from LINEASO.BIN into roadLinesOffset.
     */
    private void loadRoadLines() {
        try {
            InputStream input = (new Object()).getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
            DataInputStream dataInput = new DataInputStream(input);
            for(int i = 0; i < 2559; i++)
                roadLines[i] = dataInput.readShort();

            input.close();
            input = null;
            input = (new Object()).getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
            dataInput = new DataInputStream(input);
            for(int i = 0; i < 64; i++)
                roadLinesOffset[i] = dataInput.readShort();

            input.close();
            input = null;
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    /**
     * Hiding the canvas on any screen other than the splash, loading or menu screen opens the
     * pause box with row 0 selected.
     */
    protected void hideNotify() {
        if(screenState != 7 && screenState != 2 && screenState != 1) {
            pauseState = 255;
            highlightRow = 0;
        }
    }

    /**
     * Loads the tiles first and then the segments. The segment load picks stageSlot, which
     * startStage reads right after this call.
     */
    private void loadStage(byte stage) {
        loadStageTiles(stage);
        loadStageSegments(stage);
        System.gc();
    }

    /**
     * menuState 2 makes drawMenuScreen show the help pages, starting from page 0.
     */
    private void resetMenuState() {
        menuState = 2;
        frameCounter = 0;
        subIndex = 0;
    }

    /**
     * Starts a new championship. stageDone[2] is cleared too because the result screens look up
     * stageDone by scoreList id, which includes the reference id 2.
     */
    private void resetProgress() {
        progressReset = 0;
        stageDone[0] = 0;
        stageDone[1] = 0;
        stageDone[2] = 0;
        currentStage = 0;
        currentPlayer = 0;
        stageLockFlag = 0;
        stagePoints[0] = 0;
        stagePoints[1] = 0;
        for(int i = 0; i < 4; i++) {
            stageScores[0][i] = 0;
            stageScores[1][i] = 0;
        }

    }

    /**
     * menuState 0 makes drawMenuScreen show the records pages, starting from page 0.
     */
    private void resetMenuCursor() {
        menuState = 0;
        subIndex = 0;
        frameCounter = 0;
    }

    /**
     * Builds the scrolling strip for a menu section from all of its labels. In section 1, items 0
     * and 1 get the current toggle text from toggleLabels. item 127 keeps the current menuIndex,
     * which is how a toggle redraws the strip in place.
     */
    private void openMenu(byte section, byte item) {
        if(item != 127)
            menuIndex = item;
        menuSection = section;
        menuState = 1;
        menuText = "";
        menuItemWidths = new byte[menuItems[menuSection].length];
        for(int i = 0; i < menuItems[menuSection].length; i++) {
            String s = menuItems[menuSection][i];
            if(menuSection == 1) {
                if(i == 0)
                    s += toggleLabels[MainClass.instance.lastPlayer];
                if(i == 1)
                    s += toggleLabels[MainClass.instance.lastStage];
            }
            menuText += s;
            menuItemWidths[i] = (byte)measureText(s);
        }

        // The strip is tripled so it can scroll past either end. drawSettingsMenu starts one full
        // strip width to the left, which puts the middle copy under the centre.
        menuText = menuText + menuText + menuText;
    }

    /**
     * Clearing uiGraphics makes the next paint take its Graphics. Any exception from initGame ends
     * startup silently.
     */
    public void startGame() {
        setFullScreenMode(true);
        uiGraphics = null;
        canvasHeight = getHeight();
        try {
            initGame();
        }
        catch(Exception e) {
            return;
        }
    }

    /**
     * rng is created before anything calls randomInt. The splash is entered directly with code 7,
     * and run starts the self-queuing frame loop.
     */
    private void initGame() throws Exception {
        System.gc();
        rng = new Random();
        car = new RaceCar(this);
        frameCounter = 0;
        pauseState = 0;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Font.getFont(0, 0, 0) is the system face, plain and medium. Face 64 is proportional,
        // plain and medium.
        smallFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(64, 0, 0);
        changeScreen((byte)7);
        pendingScreen = 0;
        run();
    }

    /**
     * Keys are ignored during the first 4 frames of a screen unless paused. During a race, code
     * -23 is treated as -21.
     */
    protected void keyPressed(int keyCode) {
        if(frameCounter <= 4 && pauseState == 0)
            return;
        if(keyCode == -23 && screenState == 4)
            keyCode = -21;
        // Codes ±21 and ±22, or FIRE outside an unpaused race, go to handleFireKey. lastKeyCode is
        // set for the duration of the call so a menu repaint inside it can highlight the pressed
        // side.
        if(keyCode != 0 && (keyCode == -21 || keyCode == 21) || keyCode != 0 && (keyCode == -22 || keyCode == 22) || keyCode != 0 && getGameAction(keyCode) == 8 && (screenState != 4 || pauseState != 0)) {
            lastKeyCode = (byte)keyCode;
            handleFireKey(keyCode);
            lastKeyCode = 0;
        } else {
            if(keyCode != 0 && getGameAction(keyCode) == 1)
                handleSoftKey(keyCode);
            else
            if(keyCode != 0 && getGameAction(keyCode) == 6)
                handleMenuKeyPress(keyCode);
            else
            if(keyCode != 0 && getGameAction(keyCode) == 2 || keyCode == 52)
                moveMenuUp(keyCode, 1);
            else
            if(keyCode != 0 && getGameAction(keyCode) == 5 || keyCode == 54)
                moveMenuDown(keyCode, 2);
            else
            if(keyCode == 53 || keyCode != 0 && getGameAction(keyCode) == 8)
                setLastKey(3);
            // Any key that is not a fire key also advances past the splash, the stage header and
            // the result screens, but not past the menu, loading or race screens, and not while
            // paused.
            if(pauseState == 0 && screenState != 1 && screenState != 2 && screenState != 4)
                pendingScreen = 127;
        }
    }

    /**
     * Clears the steering input stored by setLastKey and moveMenuUp/moveMenuDown.
     */
    protected void keyReleased(int keyCode) {
        lastKey = 0;
    }

    /**
     * Handles a camera moving left or standing still, so the fresh columns are at the left.
     * Example: roadPosX 13 and deltaX -6 give tileOffsetX -5, 2 columns and tileStartX 8. With no
     * motion and roadPosX not a multiple of 8, one column is still redrawn.
     */
    private void computeRoadSpanX() {
        bgOffsetX = -deltaX;
        tileOffsetX = -(roadPosX % 8);
        tileCountX = (-tileOffsetX - deltaX + 7) / 8;
        tileStartX = wrapRoadDelta(roadPosX, -tileOffsetX);
    }

    /**
     * Loads one resource group per call and then decrements loadStep: 5 is blocks and the panel, 4
     * the road tile sheets, 3 the super blocks and digits, 2 the car sprites, cosTable and road
     * lines, and 1 the arrows, bars and icons. Images that are already loaded are skipped, and a
     * failed image stays null.
     */
    private void loadImages() {
        if(loadStep == 5) {
            loadBlockTiles();
            if(panelImage == null)
                try {
                    if(panelSize == null) {
                        panelImage = Image.createImage("/dakar/resources/Panel.png");
                        panelFrames = MainClass.buildSpriteLayout(panelSize, 1, panelImage);
                        panelData = iconPalettes;
                    } else {
                        panelImage = Image.createImage("/dakar/resources/Panel.png");
                        panelFrames = MainClass.buildSpriteLayout(panelSize, panelSize.length >> 1, panelImage);
                        panelData = iconPalettes;
                    }
                }
                catch(Exception e) { }
        } else
        if(loadStep == 4)
            loadCarImages();
        else
        if(loadStep == 3) {
            loadSuperTiles();
            if(numbersImage == null)
                try {
                    if(numberSizes == null) {
                        numbersImage = Image.createImage("/dakar/resources/numeros.png");
                        numbersFrames = MainClass.buildSpriteLayout(numberSizes, 11, numbersImage);
                        numbersData = spritePalettes;
                    } else {
                        numbersImage = Image.createImage("/dakar/resources/numeros.png");
                        numbersFrames = MainClass.buildSpriteLayout(numberSizes, numberSizes.length >> 1, numbersImage);
                        numbersData = spritePalettes;
                    }
                }
                catch(Exception e) { }
        } else
        if(loadStep == 2) {
            if(cocheImage == null)
                try {
                    if(carFrameSizes == null) {
                        cocheImage = Image.createImage("/dakar/resources/Coche.png");
                        cocheFrames = MainClass.buildSpriteLayout(carFrameSizes, 21, cocheImage);
                        cocheData = spritePalettes;
                    } else {
                        cocheImage = Image.createImage("/dakar/resources/Coche.png");
                        cocheFrames = MainClass.buildSpriteLayout(carFrameSizes, carFrameSizes.length >> 1, cocheImage);
                        cocheData = spritePalettes;
                    }
                }
                catch(Exception e) { }
            if(shadowImage == null)
                try {
                    if(shadowFrameSizes == null) {
                        shadowImage = Image.createImage("/dakar/resources/Sombra.png");
                        shadowFrames = MainClass.buildSpriteLayout(shadowFrameSizes, 21, shadowImage);
                        shadowData = spritePalettes;
                    } else {
                        shadowImage = Image.createImage("/dakar/resources/Sombra.png");
                        shadowFrames = MainClass.buildSpriteLayout(shadowFrameSizes, shadowFrameSizes.length >> 1, shadowImage);
                        shadowData = spritePalettes;
                    }
                }
                catch(Exception e) { }
            if(smokeImage == null)
                try {
                    if(smokeSize == null) {
                        smokeImage = Image.createImage("/dakar/resources/smoke.png");
                        smokeFrames = MainClass.buildSpriteLayout(smokeSize, 21, smokeImage);
                        smokeData = spritePalettes;
                    } else {
                        smokeImage = Image.createImage("/dakar/resources/smoke.png");
                        smokeFrames = MainClass.buildSpriteLayout(smokeSize, smokeSize.length >> 1, smokeImage);
                        smokeData = spritePalettes;
                    }
                }
                catch(Exception e) { }
            loadCosTable();
            loadRoadLines();
        } else
        if(loadStep == 1) {
            if(arrowImage == null)
                try {
                    if(arrowSize == null) {
                        arrowImage = Image.createImage("/dakar/resources/flechas.png");
                        arrowFrames = MainClass.buildSpriteLayout(arrowSize, 16, arrowImage);
                        arrowData = spritePalettes;
                    } else {
                        arrowImage = Image.createImage("/dakar/resources/flechas.png");
                        arrowFrames = MainClass.buildSpriteLayout(arrowSize, arrowSize.length >> 1, arrowImage);
                        arrowData = spritePalettes;
                    }
                }
                catch(Exception e) { }
            if(barColorImage == null)
                try {
                    if(barColorSize == null) {
                        barColorImage = Image.createImage("/dakar/resources/BarColor.png");
                        barColorFrames = MainClass.buildSpriteLayout(barColorSize, 16, barColorImage);
                        barColorData = spritePalettes;
                    } else {
                        barColorImage = Image.createImage("/dakar/resources/BarColor.png");
                        barColorFrames = MainClass.buildSpriteLayout(barColorSize, barColorSize.length >> 1, barColorImage);
                        barColorData = spritePalettes;
                    }
                }
                catch(Exception e) { }
            if(barGrayImage == null)
                try {
                    if(barGraySize == null) {
                        barGrayImage = Image.createImage("/dakar/resources/BarGris.png");
                        barGrayFrames = MainClass.buildSpriteLayout(barGraySize, 16, barGrayImage);
                        barGrayData = spritePalettes;
                    } else {
                        barGrayImage = Image.createImage("/dakar/resources/BarGris.png");
                        barGrayFrames = MainClass.buildSpriteLayout(barGraySize, barGraySize.length >> 1, barGrayImage);
                        barGrayData = spritePalettes;
                    }
                }
                catch(Exception e) { }
            if(iconColImage == null)
                try {
                    if(iconColorSize == null) {
                        iconColImage = Image.createImage("/dakar/resources/Icon_Col.png");
                        iconColFrames = MainClass.buildSpriteLayout(iconColorSize, 35, iconColImage);
                        iconColData = iconPalettes;
                    } else {
                        iconColImage = Image.createImage("/dakar/resources/Icon_Col.png");
                        iconColFrames = MainClass.buildSpriteLayout(iconColorSize, iconColorSize.length >> 1, iconColImage);
                        iconColData = iconPalettes;
                    }
                }
                catch(Exception e) { }
            if(iconGrayImage == null)
                try {
                    if(iconGraySize == null) {
                        iconGrayImage = Image.createImage("/dakar/resources/Icon_Gri.png");
                        iconGrayFrames = MainClass.buildSpriteLayout(iconGraySize, 35, iconGrayImage);
                        iconGrayData = iconPalettes;
                    } else {
                        iconGrayImage = Image.createImage("/dakar/resources/Icon_Gri.png");
                        iconGrayFrames = MainClass.buildSpriteLayout(iconGraySize, iconGraySize.length >> 1, iconGrayImage);
                        iconGrayData = iconPalettes;
                    }
                }
                catch(Exception e) { }
        }
        // tick calls this once per tick while loadStep is nonzero, so loading takes five ticks.
        loadStep--;
    }

    /**
     * Moves the camera, then records this frame's motion for drawRoad. Updating prevView on every
     * call keeps the first delta after the countdown from including earlier movement.
     */
    private void updateCamera() {
        updateCameraFollow();
        // During the first 40 frames and after the finish the deltas stay 0, so drawRoad copies
        // the previous image unshifted.
        if(car.finished || frameCounter < 40) {
            deltaX = 0;
            deltaY = 0;
        } else {
            deltaX = viewX - prevViewX;
            deltaY = viewY - prevViewY;
        }
        prevViewX = viewX;
        prevViewY = viewY;
    }

    /**
     * Synchronized with the block in run, so tick and paint do not interleave. Nothing is drawn
     * until MainClass.ready.
     */
    protected synchronized void paint(Graphics graphics) {
        if(!MainClass.ready)
            return;
        drawScreen(graphics);
    }

    /**
     * Fills columns of tiles. The rows parameter counts columns and cols counts the tiles per
     * column. drawRoad passes 12 per column, which covers the 88 px road height plus a partial
     * tile. x wraps at 2560 between columns while y is not wrapped. Tile ids of 384 and above come
     * from the second sheet.
     */
    private void drawRoadTilesFull(int mapX, int mapY, int rows, int cols, int dstX, int dstY, Graphics graphics) {
        int cursorX = mapX;
        int cursorY = mapY;
        int dstCursorX = dstX;
        int dstCursorY = dstY;
        for(int row = 0; row < rows; row++) {
            int savedMapY = cursorY;
            int savedDstY = dstCursorY;
            int segIdx = cursorX / 512;
            int subIdx = cursorX % 512 / 64;
            int cellX = cursorX % 64 / 8;
            for(int col = 0; col < cols; col++) {
                // Looks up the segment from the stage grid, then the block in that segment, then
                // the 8 px tile in that block. The column parts are computed once per column.
                int tileId = blockTileAtY(cellX, cursorY, superTileAtY(subIdx, cursorY, stageTileAtY(segIdx, cursorY)));
                try {
                    if(tileId >= 384)
                        drawTile(spriteGfx, carImageB, tileId - 384, dstCursorX, dstCursorY);
                    else
                        drawTile(spriteGfx, carImageA, tileId, dstCursorX, dstCursorY);
                }
                catch(RuntimeException e) { }
                dstCursorY += 8;
                cursorY += 8;
            }

            // Columns wrap horizontally, so a view that straddles x 2560 continues from x 0.
            cursorX = wrapRoadOffset(cursorX, 8);
            dstCursorX += 8;
            dstCursorY = savedDstY;
            cursorY = savedMapY;
        }
    }

    /**
     * Fills rows of tiles, each row cols tiles wide. With 17 tiles, 136 px cover the 128 px width
     * plus a partial tile. Example: world (600, 300) reads stageData[5 + 1], super block row 0
     * column 1, and cell row 5 column 3.
     */
    private void drawRoadTilesAlt(int mapX, int mapY, int cols, int rows, int dstX, int dstY, Graphics graphics) {
        int cursorX = mapX;
        int cursorY = mapY;
        int dstCursorX = dstX;
        int dstCursorY = dstY;
        for(int row = 0; row < rows; row++) {
            int savedCursorX = cursorX;
            int savedDstX = dstCursorX;
            int segIdx = (cursorY / 256) * 5;
            int subY = cursorY % 256 / 64 * 8;
            int cellY = cursorY % 64 / 8 * 8;
            for(int col = 0; col < cols; col++) {
                // The row parts (segment row offset, super block row, cell row) are computed once
                // per row, and the column parts per tile.
                int tileId = blockTileAtX(cursorX, cellY, superTileAtX(cursorX, subY, stageTileAtX(cursorX, segIdx)));
                try {
                    if(tileId >= 384)
                        drawTile(spriteGfx, carImageB, tileId - 384, dstCursorX, dstCursorY);
                    else
                        drawTile(spriteGfx, carImageA, tileId, dstCursorX, dstCursorY);
                }
                catch(RuntimeException e) { }
                dstCursorX += 8;
                cursorX = wrapRoadOffset(cursorX, 8);
            }

            dstCursorY += 8;
            cursorY += 8;
            cursorX = savedCursorX;
            dstCursorX = savedDstX;
        }

    }

    /**
     * Final results screen. Music starts on frame 1. Only players who did not time out are listed,
     * 16 px apart.
     */
    private void drawRaceResults(Graphics graphics) {
        if(frameCounter == 1)
            playMusic(resultMusic);
        clearTop((short)0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, introFrames[1]);
        graphics.setFont(largeFont);
        graphics.setColor(-1199343);
        // Layout rows come from a 157-unit design mapped onto the height plus 20, starting at -20.
        // Example: with height 116, row 43 gives -20 + 5848 / 157 = 17, minus 2 gives 15.
        // labels[6] shows on three of every six frames.
        if(frameCounter % 6 < 3)
            graphics.drawString(labels[6], 64, -20 + (19 * (canvasHeight - -20)) / 157 - 2, 17);
        graphics.drawString(labels[17], 64, -20 + (43 * (canvasHeight - -20)) / 157 - 2, 17);
        int y = 114;
        for(int i = 0; i < playerCount; i++) {
            graphics.setColor(playerColors[i]);
            if(stageDone[i] == 0) {
                graphics.drawString(labels[i], 64, -20 + ((y - 51) * (canvasHeight - -20)) / 157 - 2, 17);
                y += 16;
            }
        }

        graphics.setColor(-1199343);
        graphics.drawString(labels[18], 64, -20 + ((y - 51) * (canvasHeight - -20)) / 157 + 2 - 2, 17);
        graphics.drawString(labels[7], 64, -20 + (137 * (canvasHeight - -20)) / 157 - 2, 17);
        drawPauseBox(graphics);
    }

    /**
     * While paused, and with no showNotify pending, only the pause box is drawn over the previous
     * picture. Otherwise the whole race view is rebuilt from back to front and at most one message
     * panel is added.
     */
    private void drawRaceScreen(Graphics graphics) {
        if(pauseState != 0 && !repaintRequested) {
            drawPauseBox(graphics);
        } else {
            drawRoad(graphics);
            drawCheckpoints(graphics);
            drawCenterPanel();
            car.drawBody();
            car.drawEffects();
            drawClipped(panelImage, panelFrames[1]);
            drawTimerDigits();
            drawProgressBar(graphics);
            car.drawOverlay(graphics);
            // The countdown panel shows during the first 40 frames of an unfinished, untimed
            // stage.
            if(frameCounter < 40 && stageDone[currentPlayer] == 0 && !car.finished) {
                int xs[] = {
                    20, 108, 108, 20
                };
                int ys[] = {
                    48, 48, 72, 72
                };
                uiGraphics.setColor(-816491179);
                uiGraphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0]);
                graphics.setColor(textColors[2]);
                graphics.setFont(largeFont);
                graphics.drawString(labels[14], 64, ys[1] + (ys[2] - ys[1] - 16 >> 1) - 2, 17);
            } else
            if(car.finished && car.gauge == 0) {
                // The finish panel appears once the car has finished and its gauge has dropped to
                // 0, and shows this stage's score as a time.
                uiGraphics.setColor(-816491179);
                uiGraphics.fillRect(panelX[0], panelY[0], panelX[1] - panelX[0], panelY[2] - panelY[0]);
                graphics.setColor(textColors[2]);
                graphics.setFont(smallFont);
                graphics.drawString(messages[9], 64, -20 + (57 * (canvasHeight - -20)) / 157 - 2 + 16, 17);
                graphics.setFont(largeFont);
                graphics.drawString(labels[16], 64, -20 + (91 * (canvasHeight - -20)) / 157 - 2 + 16, 17);
                drawTime((short)64, (short)(-20 + (91 * (canvasHeight - -20)) / 157 + 16 + 16), stageScores[currentPlayer][currentStage], graphics);
            } else
            if(stageDone[currentPlayer] == 1 && frameCounter > 0) {
                uiGraphics.setColor(-816491179);
                uiGraphics.fillRect(panelX[0], panelY[0], panelX[1] - panelX[0], panelY[2] - panelY[0]);
                graphics.setColor(playerColors[currentPlayer]);
                graphics.setFont(smallFont);
                graphics.drawString(labels[currentPlayer], 64, -20 + (53 * (canvasHeight - -20)) / 157 - 2 + 16, 17);
                graphics.setColor(textColors[2]);
                graphics.drawString(messages[8], 64, -20 + (77 * (canvasHeight - -20)) / 157 - 2 + 16, 17);
                // Progress is how far up the 10240 px stage the car got. Example: y 7680 gives
                // (10240 - 7680) * 100 / 10240 = 25%. The start positions lie near y 10152, which
                // shows as 0%.
                graphics.drawString(Integer.toString(((10240 - (car.posY >> 16)) * 100) / 10240) + "% " + messages[11], 64, -20 + (103 * (canvasHeight - -20)) / 157 - 2 + 16, 17);
            }
        }
        if(repaintRequested)
            repaintRequested = false;
    }

    /**
     * Draws the top height pixels of the background image. A height of 0 draws nothing, so callers
     * pass 0 to skip it.
     */
    private void clearTop(short height) {
        if(height == 0)
            return;
        drawClipped(introImage, height);
    }

    /**
     * Splash animation: a 4 x 4 grid of 32 px tiles cycling through frames 0..3, with odd rows two
     * frames ahead. This is followed by a line on every second pixel row and jittering hill and
     * tree images.
     */
    private void drawSky(Graphics graphics) {
        int frame = frameCounter % 4;
        // period is 1..16, so phase is 0 or 1 and scales the random offsets of the hill and tree.
        int period = randomInt(15) + 1;
        int phase = (frameCounter % period) * 2 / period;
        int rowIdx = 0;
        for(int y = 0; y < 116; y += 32) {
            int tile = frame + rowIdx % 2 * 2;
            if(tile >= 4)
                tile = 0;
            // viewX serves as the column counter here and ends at 128.
            for(viewX = 0; viewX < 128; viewX += 32) {
                drawFrame(uiGraphics, skyImage, skyFrames, skyFlag, 0 + tile, viewX, y, 0, 0);
                tile++;
                if(tile >= 4)
                    tile = 0;
            }

            rowIdx++;
        }

        graphics.setColor(153, 170, 0);
        for(int y = 0; y < canvasHeight / 2; y++)
            graphics.fillRect(0, y * 2, canvasWidth, 1);

        // The hill is skipped on frames divisible by a random 30..35, and the tree on frames
        // divisible by a random 20..26, which makes each flicker.
        if(frameCounter % (30 + randomInt(5)) != 0)
            drawFrame(uiGraphics, hillImage, hillFrames, hillFlag, 0, 0 + randomInt(4) * phase, 40 + randomInt(3) * phase, 0, 0);
        if(frameCounter % (20 + randomInt(6)) != 0)
            drawFrame(uiGraphics, treeImage, treeFrames, treeFlag, 0, 41 + randomInt(2) * phase, 81 + randomInt(1) * phase, 0, 0);
    }

    /**
     * The background is drawn only on frame 0 or after showNotify, while the progress bar is
     * redrawn every frame.
     */
    private void drawIntroScreen(Graphics graphics) {
        if(frameCounter == 0 || repaintRequested) {
            clearTop(introFrames[1]);
            graphics.setColor(-11184811);
            graphics.fillRect(0, 96, canvasWidth, canvasHeight - 96);
            graphics.setColor(0);
            graphics.fillRect(0, 96, canvasWidth, 1);
            textStyle[0] = 3;
            if(repaintRequested)
                repaintRequested = false;
        }
        // Shows how many of the five loading steps are done.
        drawProgress(5 - loadStep, 5);
    }

    /**
     * The bar fills the space right of the label, minus 3 px, and its outline is 2 px larger than
     * the fill. Example: a label 40 px wide gives labelWidth 48 and barWidth 77, and 2 of 5 steps
     * fill 30 px.
     */
    private void drawProgress(int done, int total) {
        int labelWidth = measureText(messages[2]) + 8;
        int gap = 10;
        int barWidth = 128 - labelWidth - 3;
        int barY = 96 + (gap >> 1);
        int filled = barWidth * done / total;
        uiGraphics.setFont(largeFont);
        drawText(messages[2], 4, 98, 20);
        uiGraphics.setColor(0);
        uiGraphics.fillRect(labelWidth, barY, barWidth + 2, gap + 2);
        uiGraphics.setColor(-65536);
        uiGraphics.fillRect(labelWidth + 1, barY + 1, filled, gap);
    }

    /**
     * menuState 1 is the scrolling menu, 0 the records pages and 2 the help pages.
     */
    private void drawMenuScreen(Graphics graphics) {
        if(menuState == 1)
            drawSettingsMenu(graphics);
        else
        if(menuState == 0)
            drawOptionsScreen(graphics);
        else
        if(menuState == 2)
            drawHelpScreen(graphics);
    }

    /**
     * Two 16 px rows. The row selected by highlightRow gets a coloured fill, and nothing is drawn
     * unless paused.
     */
    private void drawPauseBox(Graphics graphics) {
        int y = 44;
        if(pauseState != 0) {
            graphics.setColor(0);
            graphics.fillRect(9, y, canvasWidth - 18, 34);
            graphics.setColor(-11184811);
            graphics.fillRect(10, y + 1, canvasWidth - 20, 32);
            graphics.setColor(-33024);
            graphics.fillRect(10, y + 1 + highlightRow * 16, canvasWidth - 20, 16);
            graphics.setFont(largeFont);
            graphics.setColor(-1);
            graphics.drawString(messages[0], canvasWidth / 2, (y + 3) - 2, 17);
            graphics.drawString(messages[1], canvasWidth / 2, (y + 16 + 3) - 2, 17);
        }
    }

    /**
     * Draws the top height pixels of image through uiGraphics, then restores the full clip.
     */
    private void drawClipped(Image image, short height) {
        uiGraphics.setClip(0, 0, canvasWidth, height);
        uiGraphics.drawImage(image, 0, 0, 20);
        uiGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Overall standings, using the layout of scoreList filled by sortStageOrder(5). Entry id 2
     * is the reference line.
     */
    private void drawStandings(Graphics graphics) {
        clearTop((short)0);
        graphics.setColor(-16764160);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight - 0);
        graphics.setFont(largeFont);
        graphics.setColor(-1199343);
        String header = currentStage == 3 ? labels[8] : labels[9];
        graphics.drawString(header + labels[10], 65, -20 + (25 * (canvasHeight - -20)) / 157 - 2, 17);
        for(int i = 0; i < playerCount + 1; i++) {
            graphics.setColor(textColors[scoreList[i + 0 + 3]]);
            // In single-player games, when the player's total ranks first, beats or equals
            // hiScores[4], and this is the last stage, the line blinks labels[4]. The new record
            // is stored and saved while frameCounter is 0.
            if(i == 0 && playerCount == 1 && scoreList[0 + 3] != 2 && scoreList[0] <= MainClass.hiScores[4] && frameCounter % 8 < 4 && currentStage == 3) {
                graphics.drawString(labels[4], 10, -20 + (55 * (canvasHeight - -20)) / 157 - 2, 20);
                if(frameCounter == 0) {
                    MainClass.hiScores[4] = scoreList[0];
                    MainClass.instance.saveRecord((byte)0);
                }
            } else {
                graphics.drawString(labels[0 + scoreList[i + 0 + 3]], 10, -20 + (55 * (canvasHeight - -20)) / 157 + i * 18 - 2, 20);
                if(stageDone[scoreList[i + 0 + 3]] == 1)
                    graphics.drawString(labels[5], 52, -20 + (55 * (canvasHeight - -20)) / 157 + i * 18 - 2, 20);
                else
                    drawTime((short)75, (short)(-20 + (55 * (canvasHeight - -20)) / 157 + i * 18), scoreList[i], graphics);
            }
            // The gap to the leader is the difference in whole thousands. Example: 125300 against
            // 118000 shows +7'.
            if(i > 0 && stageDone[scoreList[i + 0 + 3]] == 0)
                graphics.drawString("+" + Integer.toString(scoreList[i] / 1000 - scoreList[0] / 1000) + "'", 103, -20 + (55 * (canvasHeight - -20)) / 157 + i * 18 - 2, 20);
        }

        graphics.setColor(-1199343);
        graphics.drawString(labels[7], 64, -20 + (137 * (canvasHeight - -20)) / 157 - 2, 17);
        drawPauseBox(graphics);
    }

    /**
     * Same layout as drawStandings, but with stage scores. A record for this stage is blinked and
     * saved only when the leading player did not time out.
     */
    private void drawStageResults(Graphics graphics) {
        clearTop((short)0);
        graphics.setColor(-13434880);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight - 0);
        graphics.setFont(largeFont);
        graphics.setColor(-9591905);
        graphics.drawString(labels[11] + Integer.toString(currentStage + 1) + labels[12], 65, 4, 17);
        for(int i = 0; i < playerCount + 1; i++) {
            graphics.setColor(playerColors[scoreList[i + 0 + 3]]);
            if(i == 0 && playerCount == 1 && scoreList[0 + 3] != 2 && scoreList[0] <= MainClass.hiScores[currentStage] && stageDone[scoreList[i + 0 + 3]] == 0 && frameCounter % 8 < 4) {
                graphics.drawString(labels[3], 10, -20 + (55 * (canvasHeight - -20)) / 157 - 2, 20);
                if(frameCounter == 0) {
                    MainClass.hiScores[currentStage] = scoreList[0];
                    MainClass.instance.saveRecord((byte)0);
                }
            } else {
                graphics.drawString(labels[0 + scoreList[i + 0 + 3]], 10, -20 + (55 * (canvasHeight - -20)) / 157 + i * 18 - 2, 20);
                if(stageDone[scoreList[i + 0 + 3]] == 1)
                    graphics.drawString(labels[5], 52, -20 + (55 * (canvasHeight - -20)) / 157 + i * 18 - 2, 20);
                else
                    drawTime((short)75, (short)(-20 + (55 * (canvasHeight - -20)) / 157 + i * 18), scoreList[i], graphics);
            }
            if(i > 0 && stageDone[scoreList[i + 0 + 3]] == 0)
                graphics.drawString("+" + Integer.toString(scoreList[i] / 1000 - scoreList[0] / 1000) + "'", 103, -20 + (55 * (canvasHeight - -20)) / 157 + i * 18 - 2, 20);
        }

        graphics.setColor(-9591905);
        graphics.drawString(labels[7], 64, -20 + (137 * (canvasHeight - -20)) / 157 - 2, 17);
        drawPauseBox(graphics);
    }

    /**
     * The Graphics from the first paint becomes uiGraphics, which helpers without a Graphics
     * argument draw through.
     */
    private void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Stays set until startGame clears it.
        if(uiGraphics == null)
            uiGraphics = graphics;
        if(screenState == 7)
            drawSky(graphics);
        else
        if(screenState == 2)
            drawIntroScreen(graphics);
        else
        if(screenState == 1)
            drawMenuScreen(graphics);
        else
        if(screenState == 3)
            drawStageHeader(graphics);
        else
        if(screenState == 9)
            drawStageResults(graphics);
        else
        if(screenState == 10)
            drawStandings(graphics);
        else
        if(screenState == 8)
            drawRaceResults(graphics);
        else
        if(screenState == 4)
            drawRaceScreen(graphics);
    }

    private void drawStageHeader(Graphics graphics) {
        clearTop((short)0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight - 0);
        graphics.setFont(smallFont);
        graphics.setColor(-10207403);
        graphics.drawString(labels[11] + Integer.toString(currentStage + 1), 65, -20 + (29 * (canvasHeight - -20)) / 157 - 2, 17);
        // The title is drawn twice, one pixel apart in two colours.
        graphics.setColor(-1199343);
        graphics.drawString(labels[11] + Integer.toString(currentStage + 1), 64, -20 + (29 * (canvasHeight - -20)) / 157 - 1 - 2, 17);
        graphics.setFont(largeFont);
        graphics.drawString(labels[7], 64, -20 + (137 * (canvasHeight - -20)) / 157 - 2, 17);
        graphics.setColor(-9591905);
        graphics.drawString(routeNames[currentStage], 64, -20 + (51 * (canvasHeight - -20)) / 157 - 2, 17);
        graphics.setColor(currentPlayer == 0 ? -1165788 : -16742194);
        graphics.drawString(labels[currentPlayer], 64, -20 + (72 * (canvasHeight - -20)) / 157 - 2, 17);
        graphics.drawString(labels[14], 64, -20 + (86 * (canvasHeight - -20)) / 157 - 2, 17);
        drawPauseBox(graphics);
    }

    /**
     * Plays only when MainClass.instance.lastStage is 1 and the game is not paused. Any vibration
     * is cancelled first. A player that is already current and not in the PREFETCHED state is left
     * alone rather than restarted.
     */
    public void playMusic(Player player) {
        if(MainClass.instance.lastStage == 1 && pauseState == 0) {
            if(vibrateRemaining != 0)
                cancelVibrate();
            if(isPlayerIdle(player))
                playPlayer(player);
        }
    }

    /**
     * Works only when MainClass.instance.lastPlayer is 1 and the game is not paused. A call within
     * vibrateRemaining + 50 ms of the last start is ignored, as is any call while the current
     * music player is STARTED.
     */
    public void vibrate2(int durationMs) {
        if(MainClass.instance.lastPlayer == 1 && pauseState == 0) {
            if(System.currentTimeMillis() - lastVibrateTime < (long)(vibrateRemaining + 50))
                return;
            if(isPlayerActive(alertSound))
                return;
            try {
                lastVibrateTime = System.currentTimeMillis();
                vibrateRemaining = durationMs;
                // The display is asked for 1000 ms. checkVibrateStop, called at the top of every
                // run, stops it once durationMs has passed.
                Display.getDisplay(MainClass.instance).vibrate(1000);
            }
            catch(IllegalStateException vibrateFailed) {
                vibrateRemaining = 0;
                Display.getDisplay(MainClass.instance).vibrate(0);
            }
        }
    }

    /**
     * Bitmap font from character 32 up. Advances come from charWidths. align 8 is right-aligned,
     * 1 is centred, anything else is left-aligned.
     */
    private void drawText(String s, int x, int y, int align) {
        byte[] bytes = s.getBytes();
        int width = measureText(s);
        if(align == 8)
            x -= width;
        else
        if(align == 1)
            x -= width / 2;
        for(int i = 0; i < s.length(); i++) {
            if(x > -10 || x < canvasWidth)
                if(textStyle[0] == 3)
                    drawFrame(uiGraphics, whiteFontImage, whiteFontFrames, whiteFontFlag, bytes[i] - 32, x, y, 20, 0);
                else
                    drawFrame(uiGraphics, darkFontImage, darkFontFrames, darkFontFlag, bytes[i] - 32, x, y, 20, 0);
            // The advance uses charWidths for every character, so the glyph frames and the width
            // table share the same index from 32.
            x += charWidths[bytes[i] - 32];
        }

    }

    private void drawHelpScreen(Graphics graphics) {
        int y = 20;
        if(frameCounter == 1 || repaintRequested) {
            drawHud(graphics, (byte)6, (byte)7, (byte)3);
            if(subIndex < 2) {
                drawText(helpTexts[subIndex][0], canvasWidth / 2, y, 1);
                for(int i = 0; i < helpTexts[subIndex].length - 1; i++)
                    drawText(helpTexts[subIndex][i + 1], 12, y + 12 * (i + 1), 4);

            } else
            if(subIndex < 9) {
                drawFrame(graphics, iconColImage, iconColFrames, iconColFlag, subIndex - 2, canvasWidth / 2 - 8, y + 0, 20, 0);
                drawText(helpTexts[subIndex][0], canvasWidth / 2, y + 2 + 16, 1);
                y -= 6;
                for(int i = 0; i < helpTexts[subIndex].length - 1; i++)
                    drawText(helpTexts[subIndex][i + 1], 12, y + 2 + 16 + 12 * (i + 1), 4);

            }
            if(repaintRequested)
                repaintRequested = false;
        }
        // The ^ and _ marks show whether pages exist above or below.
        if(subIndex > 0)
            drawText("^", canvasWidth / 2, 96, 1);
        if(subIndex < helpTexts.length - 1)
            drawText("_", canvasWidth / 2, 101, 1);
    }

    /**
     * Page 0 lists the four stage records from hiScores[0..3], and page 1 the overall record
     * hiScores[4], in the same h ' '' format as drawTime.
     */
    private void drawOptionsScreen(Graphics graphics) {
        if(frameCounter == 1 || repaintRequested) {
            drawHud(graphics, (byte)5, (byte)4, (byte)3);
            if(subIndex == 0) {
                for(int i = 0; i < 4; i++) {
                    String pad = MainClass.hiScores[i] % 60000 >= 10000 ? "" : "0";
                    drawText(labels[11] + Integer.toString(i + 1) + "  " + Integer.toString(MainClass.hiScores[i] / 60000) + "h" + pad + Integer.toString((MainClass.hiScores[i] % 60000) / 1000) + "'" + Integer.toString((MainClass.hiScores[i] % 1000) / 100) + "''", 64, 30 + 16 * i, 1);
                }

            } else {
                drawText(labels[15], 64, 30, 1);
                String pad = MainClass.hiScores[4] % 60000 >= 10000 ? "" : "0";
                drawText(Integer.toString(MainClass.hiScores[4] / 60000) + "h" + pad + Integer.toString((MainClass.hiScores[4] % 60000) / 1000) + "'" + Integer.toString((MainClass.hiScores[4] % 1000) / 100) + "''", 64, 46, 1);
            }
            if(repaintRequested)
                repaintRequested = false;
        }
        if(subIndex > 0)
            drawText("^", canvasWidth / 2, 96, 1);
        if(subIndex < 1)
            drawText("_", canvasWidth / 2, 101, 1);
    }

    private void drawSettingsMenu(Graphics graphics) {
        if(frameCounter == 1 || repaintRequested) {
            clearTop(introFrames[1]);
            if(repaintRequested)
                repaintRequested = false;
        }
        // From frame 2 on, the strip and soft-key boxes are redrawn every frame.
        if(frameCounter > 1) {
            // While handleFireKey's synchronous repaint runs, lastKeyCode is nonzero. The strip is
            // then left as it was and only the pressed side box is highlighted.
            if(lastKeyCode == 0) {
                menuX = (short)(canvasWidth / 2);
                for(int i = 0; i < menuItems[menuSection].length; i++)
                    menuX -= menuItemWidths[i];

                for(int i = 0; i < menuIndex; i++)
                    menuX -= menuItemWidths[i];

                // Starts one strip width left, which selects the middle copy, then moves left past
                // the items before the selection and by half its width, so the selected item sits
                // at the centre.
                menuX -= menuItemWidths[menuIndex] / 2 - measureText(">") / 2;
                graphics.setColor(-11184811);
                graphics.fillRect(0, 96, canvasWidth, canvasHeight - 96);
                textStyle[0] = 4;
                drawText(menuText, menuX, 98, 4);
                textStyle[0] = 3;
                String s = "<" + menuItems[menuSection][menuIndex];
                if(menuSection == 1) {
                    if(menuIndex == 0)
                        s += toggleLabels[MainClass.instance.lastPlayer];
                    if(menuIndex == 1)
                        s += toggleLabels[MainClass.instance.lastStage];
                }
                // The selected label is drawn again on top in the other font style, prefixed with
                // <, at the same centred position.
                drawText(s, canvasWidth / 2 - menuItemWidths[menuIndex] / 2 - measureText(">") / 2 - 1, 98, 4);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 96, canvasWidth, 1);
            graphics.fillRect(0, 96, 20, canvasHeight - 96);
            // The left box lights up for codes ±21 or FIRE, and the right box below for codes ±22
            // or FIRE.
            if(lastKeyCode != 0 && (lastKeyCode == -21 || lastKeyCode == 21) || lastKeyCode != 0 && getGameAction(lastKeyCode) == 8) {
                graphics.setColor(-33024);
                graphics.fillRect(1, 97, 18, canvasHeight - 96 - 2);
            }
            graphics.setColor(0);
            graphics.fillRect(canvasWidth - 20, 96, 20, canvasHeight - 96);
            if(lastKeyCode != 0 && (lastKeyCode == -22 || lastKeyCode == 22) || lastKeyCode != 0 && getGameAction(lastKeyCode) == 8) {
                graphics.setColor(-33024);
                graphics.fillRect(canvasWidth - 19, 97, 18, canvasHeight - 96 - 2);
            }
            drawText(messages[10], 3, 98, 4);
            drawText(messages[10], canvasWidth - 17, 98, 4);
        }
    }

    /**
     * Steering input is stored only during a race.
     */
    protected void setLastKey(int keyCode) {
        if(screenState == 4)
            lastKey = (byte)keyCode;
    }

    /**
     * Help pages: codes ±22 return to the main menu, and UP and DOWN turn pages within bounds.
     */
    private void handleMenuKey(int keyCode) {
        if(keyCode != 0 && (keyCode == -22 || keyCode == 22))
            openMenu((byte)0, menuStartItems[0]);
        else
        if(keyCode != 0 && getGameAction(keyCode) == 1 && subIndex != 0)
            subIndex--;
        else
        if(keyCode != 0 && getGameAction(keyCode) == 6 && subIndex < helpTexts.length - 1)
            subIndex++;
        // Resetting the counter makes drawHelpScreen redraw the page on the next frame 1.
        frameCounter = 0;
    }

    /**
     * Handles the DOWN action. In the pause box it moves the highlight to row 1.
     */
    protected void handleMenuKeyPress(int keyCode) {
        if(screenState == 1) {
            if(menuState == 2)
                handleMenuKey(keyCode);
            else
            if(menuState == 0)
                handleOptionsKey(keyCode);
        } else
        if(pauseState != 0 && highlightRow != 1)
            highlightRow = 1;
    }

    /**
     * Runs one race tick in one of three phases: countdown (start sound and start time at frame
     * 1), timeout (sound at frame 4, hand-over after 50 frames) or driving (car, camera and
     * timer). Once the car has finished, the finish sound plays at frame 5 and the hand-over
     * happens after 40 frames.
     */
    private void updateRace() {
        if(frameCounter <= 40 && stageDone[currentPlayer] == 0 && !car.finished) {
            if(frameCounter == 1) {
                playMusic(startSound);
                startTimeMs = System.currentTimeMillis();
            }
        } else
        if(stageDone[currentPlayer] == 1) {
            if(frameCounter == 4)
                playMusic(winSound);
            // In a two-player game where not both have timed out, player 0 hands over to player
            // 1's stage header and player 1 goes to the stage results. A single player, or both
            // timed out, goes back to the menu.
            if(frameCounter > 50)
                if(playerCount != 1 && (stageDone[0] != 1 || stageDone[1] != 1)) {
                    if(currentPlayer == 0) {
                        currentPlayer++;
                        changeScreen((byte)3);
                    } else {
                        changeScreen((byte)9);
                    }
                } else {
                    pendingScreen = 1;
                }
        } else {
            car.update();
            updateCamera();
            tickStageTimer();
            if(car.finished)
                if(frameCounter == 5)
                    playMusic(finishSound);
                else
                if(frameCounter > 40) {
                    // Player 1 still gets a run of this stage unless already timed out.
                    if(playerCount == 2 && currentPlayer == 0 && stageDone[1] == 0) {
                        currentPlayer++;
                        pendingScreen = 3;
                    } else {
                        // Set when player 1 finishes after player 0 timed out. Player 1 starts the
                        // next stage, and this flag makes loadStageSegments roll a new variant for
                        // it.
                        if(currentPlayer == 1 && stageDone[0] == 1)
                            stageLockFlag = 1;
                        pendingScreen = 9;
                    }
                }
        }
    }

    /**
     * Records pages: codes ±21 clear the records of the current page and save; ±22 returns to the
     * main menu; UP and DOWN switch between pages 0 and 1.
     */
    private void handleOptionsKey(int keyCode) {
        if(keyCode != 0 && (keyCode == -22 || keyCode == 22))
            openMenu((byte)0, menuStartItems[0]);
        else
        if(keyCode != 0 && (keyCode == -21 || keyCode == 21)) {
            // Page 0 shows the stage records and page 1 the overall record, so the reset matches
            // the page on screen.
            if(subIndex == 0)
                MainClass.resetFirstRecords();
            else
                MainClass.resetLastRecord();
            MainClass.instance.saveRecord((byte)0);
        } else
        if(keyCode != 0 && getGameAction(keyCode) == 1 && subIndex != 0)
            subIndex--;
        else
        if(keyCode != 0 && getGameAction(keyCode) == 6 && subIndex < 1)
            subIndex++;
        frameCounter = 0;
    }

    /**
     * Moves left with wrap-around and shifts the strip by the width of the newly selected item.
     * Reaching the section's entry in menuStartItems rebuilds the menu, which recentres it.
     */
    protected void moveMenuUp(int keyCode, int dir) {
        if(screenState == 1) {
            if(menuState == 1) {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = (byte)(menuItems[menuSection].length - 1);
                menuX += menuItemWidths[menuIndex];
                if(menuStartItems[menuSection] == menuIndex)
                    openMenu(menuSection, menuStartItems[menuSection]);
            }
        } else
        if(screenState == 4)
            lastKey = (byte)dir;
    }

    /**
     * Main section items 0..4 open records, open help, start a new game by asking for the player
     * count, open settings, and exit. The player-count section sets 1 or 2 players and advances
     * from the menu to the first stage header, or goes back. The settings section flips a 0/1
     * setting or returns and saves.
     */
    private void activateMenuItem() {
        if(menuSection == 0) {
            if(menuIndex == 0) {
                resetMenuCursor();
            } else
            if(menuIndex == 1) {
                resetMenuState();
            } else
            if(menuIndex == 2) {
                resetProgress();
                openMenu((byte)2, menuStartItems[2]);
            } else
            if(menuIndex == 3) {
                openMenu((byte)1, menuStartItems[1]);
            } else
            if(menuIndex == 4)
                MainClass.instance.exitGame();
        } else
        if(menuSection == 2) {
            if(menuIndex == 0) {
                playerCount = 1;
                changeScreen((byte)127);
            } else
            if(menuIndex == 1) {
                playerCount = 2;
                changeScreen((byte)127);
            } else
            if(menuIndex == 2)
                openMenu((byte)0, menuStartItems[0]);
        } else
        if(menuSection == 1) {
            if(menuIndex == 0) {
                // ~x & 1 flips 0 and 1. The strip is rebuilt with item 127 so the cursor stays on
                // the toggled entry.
                MainClass.instance.lastPlayer = (byte)(~MainClass.instance.lastPlayer & 1);
                openMenu((byte)1, (byte)127);
            } else
            if(menuIndex == 1) {
                MainClass.instance.lastStage = (byte)(~MainClass.instance.lastStage & 1);
                openMenu((byte)1, (byte)127);
            } else {
                openMenu((byte)0, menuStartItems[0]);
                MainClass.instance.saveRecord((byte)0);
            }
        }
    }

    /**
     * Mirror of moveMenuUp. The strip shifts by the width of the item being left, then the index
     * advances with wrap-around.
     */
    protected void moveMenuDown(int keyCode, int dir) {
        if(screenState == 1) {
            if(menuState == 1) {
                // The width is taken before the index changes, since it belongs to the item that
                // scrolls out of the centre.
                menuX -= menuItemWidths[menuIndex];
                menuIndex++;
                if(menuIndex > menuItems[menuSection].length - 1)
                    menuIndex = 0;
                if(menuStartItems[menuSection] == menuIndex)
                    openMenu(menuSection, menuStartItems[menuSection]);
            }
        } else
        if(screenState == 4)
            lastKey = (byte)dir;
    }

    /**
     * A pending switch is applied first and ends the tick, so the new screen's first paint sees
     * frameCounter 0.
     */
    private void tick() {
        if(pendingScreen != 0) {
            changeScreen(pendingScreen);
            pendingScreen = 0;
            return;
        }
        if(pauseState == 0) {
            if(screenState == 4) {
                if(frameCounter == 40) {
                    // The counter holds at 40 while the start sound is still the current player
                    // and is playing. Once it is idle, alertSound is prefetched and the race
                    // proceeds.
                    if(isCurrentPlayer(startSound)) {
                        if(isPlayerIdle(startSound)) {
                            preparePlayer(alertSound);
                            frameCounter++;
                        }
                    } else {
                        frameCounter++;
                    }
                } else {
                    frameCounter++;
                }
                // The countdown is cut to 40 frames once 3500 ms have passed since updateRace
                // recorded the start.
                if(stageDone[currentPlayer] == 0 && !car.finished && frameCounter < 40 && startTimeMs != -1L && System.currentTimeMillis() - startTimeMs > 3500L)
                    frameCounter = 40;
            } else {
                frameCounter++;
            }
        }
        // The splash plays its music at frame 5 and advances after 50 frames, once that music has
        // stopped. The loading screen loads one step per tick and then goes to the menu.
        if(screenState == 7) {
            if(frameCounter == 5)
                playMusic(titleMusic);
            if(frameCounter > 50 && isPlayerIdle(titleMusic))
                changeScreen((byte)127);
        } else
        if(screenState == 2) {
            if(frameCounter == 1)
                playMusic(menuMusic);
            if(loadStep != 0)
                loadImages();
            else {
                System.gc();
                changeScreen((byte)127);
            }
        } else
        if(screenState == 4 && pauseState == 0)
            updateRace();
    }

    /**
     * In the menu, the pressed side is painted first, then the current menu mode handles the key.
     * On the splash, header and result screens it advances and unpauses. Elsewhere it opens the
     * pause box, or closes it, and row 1 then returns to the menu.
     */
    protected void handleFireKey(int keyCode) {
        if(screenState == 1) {
            // serviceRepaints paints immediately while lastKeyCode is still set.
            repaint();
            serviceRepaints();
            if(menuState == 1)
                activateMenuItem();
            else
            if(menuState == 0)
                handleOptionsKey(keyCode);
            else
                handleMenuKey(keyCode);
            return;
        }
        // These screens treat fire as continue, and clearing pauseState also dismisses a pause box
        // opened from hideNotify.
        if(screenState == 3 || screenState == 9 || screenState == 10 || screenState == 7 || screenState == 8) {
            pendingScreen = 127;
            pauseState = 0;
        } else
        if(pauseState == 0 && screenState != 7) {
            pauseState = 255;
            highlightRow = 0;
        } else
        if(pauseState != 0) {
            // Leaving pause with row 1 selected goes back to the menu on the next tick.
            pauseState = 0;
            if(highlightRow != 0)
                pendingScreen = 1;
        }
    }

    /**
     * Handles the UP action. In the pause box it moves the highlight to row 0.
     */
    protected void handleSoftKey(int keyCode) {
        if(screenState == 1) {
            if(menuState == 2)
                handleMenuKey(keyCode);
            else
            if(menuState == 0)
                handleOptionsKey(keyCode);
        } else
        if(pauseState != 0 && highlightRow != 0)
            highlightRow = 0;
    }

    /**
     * Stops the vibration once vibrateRemaining ms have passed since it started.
     */
    public static void checkVibrateStop() {
        if(MainClass.instance.lastPlayer == 1 && vibrateRemaining > 0 && System.currentTimeMillis() - lastVibrateTime >= (long)vibrateRemaining) {
            Display.getDisplay(MainClass.instance).vibrate(0);
            vibrateRemaining = 0;
        }
    }

    /**
     * Handles a camera moving right, so the fresh columns are at the right edge. It uses the same
     * rounding as computeRoadShiftDown with width 128. Example: roadPosX 13 and deltaX 6 give i 3,
     * a kept width of 122, tileOffsetX 115, 2 columns and tileStartX 128.
     */
    private void computeRoadSpanY() {
        bgOffsetX = -deltaX;
        int i = 8 - roadPosX % 8;
        tileOffsetX = i + ((roadWidthRemain - i) / 8) * 8;
        tileCountX = (128 - tileOffsetX + 7) / 8;
        tileStartX = wrapRoadOffset(roadPosX, tileOffsetX);
    }

    /**
     * Maps a percentage 0..99 into 0..max and clamps the top. Example: max 2 divides by 101 / 3 =
     * 33, so 0..32 gives 0, 33..65 gives 1, and 66..99 gives 3, clamped to 2.
     */
    public static int randomInt(int max) {
        int value = Math.abs(rng.nextInt()) % 100 / (101 / (max + 1));
        if(value > max)
            value = max;
        return value;
    }

    /**
     * One frame: vibration check, tick, repaint, and a synchronous paint through serviceRepaints,
     * then pacing. If MainClass.ready is false the loop ends, since nothing here re-queues it.
     */
    public void run() {
        checkVibrateStop();
        if(!MainClass.ready)
            return;
        synchronized(this) {
            tick();
            repaint();
            serviceRepaints();
            limitFrameRate();
            // callSerially runs this again on the UI thread after pending events, which keeps the
            // loop going.
            if(MainClass.instance != null)
                Display.getDisplay(MainClass.instance).callSerially(this);
        }
    }

    /**
     * Draws the road area, which is 128 x 88 and placed at y 32. The first frame of a stage draws
     * every tile. Later frames copy the previous image shifted by the camera motion and fill in
     * the uncovered strips: columns through drawRoadTilesFull and rows through drawRoadTilesAlt.
     * The image is then blitted and the buffers swapped.
     */
    private void drawRoad(Graphics graphics) {
        roadPosX = viewX;
        roadPosY = viewY;
        // Only a single wrap is applied, so viewX must lie within one stage width of 0..2559.
        if(roadPosX >= 2560)
            roadPosX -= 2560;
        else
        if(roadPosX < 0)
            roadPosX += 2560;
        // startStage sets this flag. It binds the buffer fields before any tiles are drawn.
        if(roadRedrawNeeded) {
            roadGfx = roadBuffer;
            roadGfxBack = roadBufferBack;
            spriteGfx = roadBuffer;
            spriteGfxBack = roadBufferBack;
            roadImage = roadImageSecondary;
            roadImageBack = roadImageAlt;
            spriteGfx.setClip(0, 0, roadImage.getWidth(), roadImage.getHeight());
            spriteGfxBack.setClip(0, 0, roadImageBack.getWidth(), roadImage.getHeight());
            // 17 x 12 tiles start at the tile boundary at or before the view, offset by the
            // sub-tile remainder, so the first column and row may be partly off the image.
            drawRoadTilesAlt(roadPosX - roadPosX % 8, roadPosY - roadPosY % 8, 17, 12, -roadPosX % 8, -roadPosY % 8, graphics);
            graphics.drawImage(roadImage, 0, 32, 20);
            swapBuffers();
            roadRedrawNeeded = false;
            spriteGfx.setClip(0, 0, roadImage.getWidth(), roadImage.getHeight());
        } else {
            // How much of the previous image remains valid after the shift.
            roadHeightRemain = 88 - Math.abs(deltaY);
            roadWidthRemain = 128 - Math.abs(deltaX);
            // The column strip is filled over the full height, and the row strip only across the
            // remaining width, so the corner is not drawn twice.
            if(deltaX <= 0) {
                computeRoadSpanX();
                if(deltaY <= 0) {
                    computeRoadShiftUp();
                    drawRoadOverlay();
                    drawRoadTilesFull(tileStartX, tileStartY, tileCountX, 12, tileOffsetX, tileOffsetY, graphics);
                    drawRoadTilesAlt(tileStartX + tileCountX * 8, tileStartY, 17 - tileCountX, tileCountY, tileOffsetX + tileCountX * 8, tileOffsetY, graphics);
                } else
                if(deltaY > 0) {
                    computeRoadShiftDown();
                    drawRoadOverlay();
                    drawRoadTilesFull(tileStartX, roadPosY - roadPosY % 8, tileCountX, 12, tileOffsetX, -roadPosY % 8, graphics);
                    drawRoadTilesAlt(tileStartX + tileCountX * 8, tileStartY, 17 - tileCountX, tileCountY, tileOffsetX + tileCountX * 8, tileOffsetY, graphics);
                } else {
                    pivotY = 0;
                    bgOffsetY = 0;
                    drawRoadOverlay();
                    drawRoadTilesFull(tileStartX, roadPosY - roadPosY % 8, tileCountX, 12, tileOffsetX, -roadPosY % 8, graphics);
                }
            } else
            if(deltaX > 0) {
                computeRoadSpanY();
                if(deltaY < 0) {
                    computeRoadShiftUp();
                    drawRoadOverlay();
                    drawRoadTilesFull(tileStartX, tileStartY, tileCountX, 12, tileOffsetX, tileOffsetY, graphics);
                    drawRoadTilesAlt(roadPosX - roadPosX % 8, tileStartY, 17 - tileCountX, tileCountY, -roadPosX % 8, tileOffsetY, graphics);
                } else
                if(deltaY > 0) {
                    computeRoadShiftDown();
                    drawRoadOverlay();
                    drawRoadTilesFull(tileStartX, roadPosY - roadPosY % 8, tileCountX, 12, tileOffsetX, -roadPosY % 8, graphics);
                    drawRoadTilesAlt(roadPosX - roadPosX % 8, tileStartY, 17 - tileCountX, tileCountY, -roadPosX % 8, tileOffsetY, graphics);
                } else {
                    pivotY = 0;
                    bgOffsetY = 0;
                    drawRoadOverlay();
                    drawRoadTilesFull(tileStartX, roadPosY - roadPosY % 8, tileCountX, 12, tileOffsetX, -roadPosY % 8, graphics);
                }
            } else
            if(deltaY < 0) {
                computeRoadShiftUp();
                pivotX = 0;
                bgOffsetX = 0;
                drawRoadOverlay();
                drawRoadTilesAlt(roadPosX - roadPosX % 8, tileStartY, 17, tileCountY, -roadPosX % 8, tileOffsetY, graphics);
            } else
            if(deltaY > 0) {
                computeRoadShiftDown();
                pivotX = 0;
                bgOffsetX = 0;
                drawRoadOverlay();
                drawRoadTilesAlt(roadPosX - roadPosX % 8, tileStartY, 17, tileCountY, -roadPosX % 8, tileOffsetY, graphics);
            }
            // The clip limits the blit to the 88 px road area.
            graphics.setClip(0, 32, 128, 88);
            graphics.drawImage(roadImage, 0, 32, 20);
            swapBuffers();
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            spriteGfx.setClip(0, 0, roadImage.getWidth(), roadImage.getHeight());
        }
    }

    /**
     * Prepares a stage for the current player. loadStage must come first because it sets
     * stageSlot, which the start position lookup uses. Example: stage 2, slot 1 reads entries 14
     * and 15, which are (2136, 10152).
     */
    private void startStage() {
        loadStage(currentStage);
        roadRedrawNeeded = true;
        roadResetPending = true;
        // Placing the car and following it once sets viewX and viewY, so prevView matches and the
        // first delta is 0.
        car.placeAt(stageStartPositions[currentStage * 6 + stageSlot * 2], stageStartPositions[currentStage * 6 + stageSlot * 2 + 1]);
        updateCameraFollow();
        prevViewX = viewX;
        prevViewY = viewY;
        deltaX = 0;
        deltaY = 0;
        // Each run starts with 90000 on the clock, and the last-digit fields are reset to -1.
        stageTimers[currentPlayer] = 90000;
        lastHundreds = lastTens = lastUnits = -1;
        arrowVisible = false;
        raceState = 0;
    }

    /**
     * Asks the next paint of any screen to redraw its full background.
     */
    protected void showNotify() {
        repaintRequested = true;
    }

    /**
     * True only when player is the current music player.
     */
    boolean isCurrentPlayer(Player player) {
        if(musicPlayer == null)
            return false;
        if(musicPlayer != player)
            return false;
        return true;
    }

    /**
     * Creates a MIDI player from a resource and realizes it. Any failure returns null.
     */
    Player createPlayer(String resource) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
        }
        catch(Exception e) { }
        return player;
    }

    /**
     * Switching to a new player stops and deallocates the old one, brings the new one down to
     * PREFETCHED or lower, prefetches it and starts it. Starting the current player again only
     * calls start.
     */
    void playPlayer(Player musicPlayer) {
        try {
            if(musicPlayer != this.musicPlayer) {
                if(this.musicPlayer != null) {
                    this.musicPlayer.stop();
                    this.musicPlayer.deallocate();
                }
                // This makes sure the new player is not still running from an earlier start before
                // it is prefetched.
                releasePlayer(musicPlayer);
                musicPlayer.prefetch();
                this.musicPlayer = musicPlayer;
            }
            musicPlayer.start();
        }
        catch(Exception e) { }
    }

    /**
     * True when the current music player is STARTED (400).
     */
    boolean isPlayerActive(Player player) {
        if(musicPlayer == null)
            return false;
        if(musicPlayer.getState() == 400)
            return true;
        return false;
    }

    /**
     * Makes player current and prefetched without starting it, after releasing the previous one.
     */
    void preparePlayer(Player musicPlayer) {
        try {
            if(this.musicPlayer != musicPlayer) {
                releasePlayer(this.musicPlayer);
                this.musicPlayer = musicPlayer;
                this.musicPlayer.prefetch();
            }
        }
        catch(Exception e) { }
    }

    /**
     * Forgets the current player without stopping it.
     */
    void stopMusic() {
        try {
            musicPlayer = null;
        }
        catch(Exception e) {
            System.out.println(e);
        }
    }

    /**
     * A STARTED (400) player is stopped, which leaves it PREFETCHED (300), and is then
     * deallocated. The second check relies on the first having run.
     */
    void releasePlayer(Player player) {
        try {
            if(player.getState() == 400)
                player.stop();
            if(player.getState() == 300)
                player.deallocate();
        }
        catch(Exception e) { }
    }

    /**
     * True unless player is the current player and is in a state other than PREFETCHED (300). A
     * player that has played to its end is back in PREFETCHED and counts as idle.
     */
    boolean isPlayerIdle(Player player) {
        if(musicPlayer == null)
            return true;
        if(musicPlayer != player)
            return true;
        if(musicPlayer.getState() == 300)
            return true;
        return false;
    }

    /**
     * Fills scoreList with the times in slots 0..2 and the matching ids in slots 3..5. The extra
     * entry is the reference time, with id 2. The bubble sort then orders the playerCount + 1
     * entries by ascending time, moving ids along with times.
     */
    private void sortStageOrder(byte stage) {
        int i;
        // Stage 5 builds the standings from totals. The reference entry is then the sum of
        // scoreDefaults for every stage so far.
        if(stage == 5) {
            for(i = 0; i < playerCount; i++) {
                scoreList[0 + i] = stagePoints[i];
                scoreList[0 + i + 3] = i;
            }

            // The loop leaves i equal to playerCount, which is the slot for the reference entry.
            scoreList[0 + i + 0] = 0;
            for(int i1 = 0; i1 < currentStage + 1; i1++)
                scoreList[0 + i + 0] += scoreDefaults[i1];

        } else {
            for(i = 0; i < playerCount; i++) {
                scoreList[0 + i] = stageScores[i][currentStage];
                scoreList[0 + i + 3] = i;
            }

            scoreList[0 + i + 0] = scoreDefaults[stage];
        }
        scoreList[0 + i + 3] = 2;
        // playerCount passes over playerCount + 1 entries. Example: two players with 130000 and
        // 120000 against a reference of 125000 end as times 120000, 125000, 130000 with ids 1, 2,
        // 0.
        for(int i1 = 0; i1 < playerCount; i1++) {
            for(int i2 = 0; i2 < playerCount - i1; i2++)
                if(scoreList[0 + i2 + 0] > scoreList[0 + i2 + 0 + 1]) {
                    int swapTime = scoreList[0 + i2 + 0];
                    scoreList[0 + i2 + 0] = scoreList[0 + i2 + 0 + 1];
                    scoreList[0 + i2 + 0 + 1] = swapTime;
                    int swapIdx = scoreList[0 + i2 + 3];
                    scoreList[0 + i2 + 3] = scoreList[0 + i2 + 3 + 1];
                    scoreList[0 + i2 + 3 + 1] = swapIdx;
                }
        }

    }

    /**
     * Stops vibration only when the vibration setting, lastPlayer, is 1.
     */
    public static void cancelVibrate() {
        if(MainClass.instance.lastPlayer == 1) {
            Display.getDisplay(MainClass.instance).vibrate(0);
            vibrateRemaining = 0;
        }
    }

    /**
     * Every character must be at least 32 and covered by charWidths.
     */
    private int measureText(String s) {
        byte[] bytes = s.getBytes();
        int length = s.length();
        int total = 0;
        for(int i = 0; i < length; i++)
            total += charWidths[bytes[i] - 32];

        return total;
    }

    /**
     * Subtracts and wraps once below 0. Example: 3 - 8 gives 2555.
     */
    public static int wrapRoadDelta(int pos, int delta) {
        int result = pos - delta;
        if(result < 0)
            result += 2560;
        return result;
    }

    /**
     * The image just drawn becomes the back image, which the next frame copies shifted.
     */
    private void swapBuffers() {
        Graphics tmpGfx = roadGfx;
        roadGfx = roadGfxBack;
        roadGfxBack = tmpGfx;
        Image tmpImage = roadImage;
        roadImage = roadImageBack;
        roadImageBack = tmpImage;
        Graphics tmpSprite = spriteGfx;
        spriteGfx = spriteGfxBack;
        spriteGfxBack = tmpSprite;
    }

    /**
     * Handles a camera moving up, or vertically still, so the fresh rows are at the top. Example:
     * roadPosY 100 and deltaY -10 give tileOffsetY -4, 2 rows and tileStartY 96, covering screen
     * rows -4..11.
     */
    private void computeRoadShiftUp() {
        bgOffsetY = -deltaY;
        tileOffsetY = -roadPosY % 8;
        tileCountY = (-tileOffsetY - deltaY + 7) / 8;
        tileStartY = roadPosY + tileOffsetY;
    }

    /**
     * The instance tables are filled here and the static buffers in the static block, with sizes
     * that match the resource reads.
     */
    public RaceCanvas() {
        super();
        musicPlayer = null;
        // Twelve entries each: four stages times three slots, indexed by stage * 3 + slot.
        timeDrainRates = new short[] {
            118, 121, 119, 122, 133, 122, 114, 107, 111, 107, 
            107, 110
        };
        scoreGainRates = new short[] {
            92, 88, 85, 100, 107, 101, 127, 113, 114, 125, 
            119, 119
        };
        routeNames = (new String[] {
            "Tanger > N\u00e9ma", "Mopti > Dioulasso", "Dioulas. > Bamako", "Bamako > Dakar"
        });
        panelX = (new int[] {
            10, 118, 118, 10
        });
        panelY = (new int[] {
            36, 36, 112, 112
        });
        lastKeyCode = 0;
        // Twenty-four values: four stages, three slots, and an x, y pair for each.
        stageStartPositions = (new short[] {
            600, 10152, 88, 9896, 1624, 10152, 600, 10152, 1112, 10152, 
            2136, 10152, 600, 10152, 2136, 10152, 2136, 9384, 600, 10152, 
            1624, 10152, 2136, 10152
        });
        // Static code such as RaceCar can reach the canvas through this field.
        instance = this;
    }

    static {
        // stageData, stageSideTiles, superTileData, blockTiles and the road line arrays are sized
        // to the exact amounts their loaders read.
        stageData = new byte[200];
        stageSideTiles = new byte[200];
        superTileData = new byte[2048];
        blockTiles = new short[8192];
        roadLines = new short[2559];
        roadLinesOffset = new short[64];
        stageTimers = new int[2];
        stageScores = new int[2][4];
        stagePoints = new int[2];
        scoreList = new int[6];
        // Three slots, so the reference id 2 can be looked up alongside the two players.
        stageDone = new byte[3];
        lastVibrateTime = 0L;
        vibrateRemaining = 0;
        // One budget per level index 0..4 for remainingTime.
        stageTimeBudgets = (new int[] {
            9300, 10964, 14194, 14586, 49044
        });
    }
}
