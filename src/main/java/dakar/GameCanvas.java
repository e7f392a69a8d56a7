/*
 * Runs the whole game on one sprite canvas: it loads resources, steps a screen state machine
 * (splash, loading, menus, stage intro, race, rankings, results, game over) and draws whichever
 * screen is current. paint draws the screen into the frame buffer and queues run with
 * callSerially, and run updates state, asks for a repaint and holds each frame to at least 50 ms,
 * so the two calls form the frame loop. Static fields hold the state shared across the game:
 * sprite sheets, the stage, superblock and tile tables, camera position, per-player countdowns and
 * stage times. The race view scrolls a tile map decoded from those tables, with the car and HUD
 * drawn over it. Input handlers mostly set flags such as pendingScreen, keyHeld and mediaHandler,
 * and the next update acts on them.
 */
package dakar;

import com.vodafone.v10.graphics.sprite.SpriteCanvas;
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends SpriteCanvas implements Runnable, GameConstants, CommandListener
{
    /**
     * Set from getWidth and getHeight in initGame. Most layouts place text at 40 + v *
     * (screenHeight - 40) / 128, which maps a 128-unit design onto the area below y 40; for
     * example, v = 108 on a 160-pixel screen gives 40 + 108 * 120 / 128 = 141.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Set by the constructor so that static code can reach the canvas.
     */
    public static GameCanvas instance;
    /**
     * Captured from the first Graphics passed to paint and reused afterwards for HUD digits,
     * backdrops, glyphs and overlay boxes.
     */
    public static Graphics paintGraphics;

    public static SpriteSheet hillSprite;
    public static SpriteSheet treeSprite;
    public static SpriteSheet roadSprite;
    public static RoadRacer car;
    public static Sound titleSound;
    public static Sound introSound;
    public static Sound countdownSound;
    public static Sound engineSound;
    public static Sound finishSound;
    public static Sound lostSound;
    public static Sound gameOverSound;
    /**
     * Colour table read in banks of 16. loadFontPatterns copies entries 0-255 into the display
     * palette, and drawSpriteFrame copies one bank into slots 240-255.
     */
    public static int[] palette;

    /**
     * Filled with 64 ints from tabCosSen.bin by loadCosTable during loading step 2.
     */
    public static int[] cosTable = new int[64];

    /**
     * Pause flag: 0 while running and -1 once paused by the pause command or by hideNotify. While
     * it is nonzero, raceTime stops advancing, sounds and vibration are not started, updateStart
     * is skipped and paintPauseBar draws its bar.
     */
    public static byte mediaHandler;
    /**
     * Race input: during screen 4, moveUpMenu stores 1, moveDownMenu stores 2 and handleGameKey
     * stores 3. keyReleased clears it to 0.
     */
    public static byte keyHeld;

    public static SpriteSheet arrowSprite;

    public static SpriteSheet digitSprite;

    public static SpriteSheet fontSprite;

    public static SpriteSheet altFontSprite;
    /**
     * Registration progress. It is 0 when idle, and each value from 1 to 6 selects one message in
     * paintRegisterResult. The handlers in this class set 1, 2, 3 and 6.
     */
    public static byte registerState;

    public static SpriteSheet titleScreen;

    public static SpriteSheet panelSprite;

    public static SpriteSheet carSprite;

    public static SpriteSheet shadowSprite;

    public static SpriteSheet smokeSprite;

    public static SpriteSheet iconGraySprite;

    public static SpriteSheet iconColorSprite;

    public static SpriteSheet iconColorBig;

    public static SpriteSheet barColorSprite;

    public static SpriteSheet barGraySprite;
    /**
     * One stage's map of 40 rows by 5 columns. Each cell covers 512 by 256 pixels, giving 2560 by
     * 10240 pixels, the bounds used by wrapStageIndex and wrapTileIndex, and each byte selects a
     * superblock.
     */
    public static byte[] stageMap = new byte[200];
    public static byte[] stageTiles = new byte[200];

    /**
     * Two banks of 64 blocks, each block holding 64 tile bitmap numbers (the low 5 bits of each
     * source entry). Bank 1 starts at block 64 and holds the variants that buildTiles passes
     * through rotateTile.
     */
    public static byte[] tileBitmaps = new byte[8192];

    /**
     * Character commands that run parallel to tileBitmaps, one per 8x8 tile. They are built by
     * createCharacterCommand and handed to drawBackground while scrolling.
     */
    public static short[] tileAttributes = new short[8192];

    /**
     * 64 superblocks, each 4 rows by 8 columns of 64-pixel blocks. Entry blockIdx * 32 + row * 8 +
     * col names a block of tileAttributes.
     */
    public static byte[] superBlocks = new byte[2048];

    /**
     * Filled from LINEAS.BIN (2559 shorts), with lineOffsets filled from LINEASO.BIN (64 shorts),
     * by loadLines during loading step 2.
     */
    public static short[] lineData = new short[2559];

    public static short[] lineOffsets = new short[64];
    public static Image spareImage;
    public static Image spareImage2;
    public static Graphics spareGraphics;
    public static Graphics spareGraphics2;

    /**
     * Set by showNotify so that the static parts of the loading and menu screens are drawn again
     * on the next paint; each paint method clears it once redrawn.
     */
    boolean needsRedraw = false;

    public static int cameraX;
    public static int cameraY;

    public static int lastCameraX;
    public static int lastCameraY;

    public static boolean redrawAll;

    public static boolean showBanner;

    public static byte bgIndex;

    public static byte playerCount;

    public static byte currentPlayer;

    /**
     * Per-player countdown. setupStage sets it to 90000, and accumulateScore lowers it by timeCost
     * on each accelerating frame. At 0 the player's finished flag becomes 1.
     */
    public static int[] remainingTime = new int[2];

    /**
     * update[player][stage] grows by speedGain on each accelerating frame and is what drawTime
     * shows as the stage time. In a two-player game, a player whose countdown runs out gets 200000
     * for every stage.
     */
    public static int[][] update = new int[2][4];

    /**
     * Each player's running sum of stage values, added in setScreen when the rankings screen
     * advances to screen 10.
     */
    public static int[] totalTimes = new int[2];

    /**
     * Score produced by computeTotalScore and printed by paintRegisterResult; setupStage clears
     * it.
     */
    public static int resultTime;

    /**
     * Ranking scratch filled by rankPlayers. Slots 0-2 hold values sorted ascending, and slots 3-5
     * hold the matching owner: 0 or 1 for a player, 2 for the reference time from defaultScores.
     */
    public static int[] INVISIBLE = new int[6];

    /**
     * Five-character buffers edited by handleCharKey: nameLetters in name entry (subState 3) and
     * codeDigits in code entry (subState 4).
     */
    public static char[] nameLetters = {'A', 'A', 'A', 'A', 'A'};

    public static char[] codeDigits = {'0', '0', '0', '0', '0'};

    public static byte keyPending;

    public static byte cursorPos;

    /**
     * Read by accumulateScore, where only the value 1 lets time and stage distance change.
     * setupStage resets it to 0.
     */
    public static byte isAccelerating;

    /**
     * finished[p] becomes 1 when player p's countdown reaches 0. Index 2 belongs to the reference
     * entry, which the ranking screens read through the owner tags.
     */
    public static byte[] finished = new byte[3];

    private int lastTileX;
    private int lastTileY;

    boolean hudDirty = false;
    /**
     * Maps the 3-bit code in bits 5-7 of a block entry to flag bits. Bits 1, 2 and 4 pick
     * character mode 1, 2 or 3, bit 8 sets the vertical flip and bit 16 the horizontal flip, as
     * buildTiles decodes them.
     */
    public static final short[] attrFlags = {0, 16, 8, 2, 4, 9, 17, 1};
    /**
     * Replacement bitmap numbers for the low 5 bits of each tile when rotateTile builds bank 1.
     * The table covers bitmap numbers 0-21.
     */
    public static final byte[] rotateTable = {0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};

    /**
     * Pairs of (frame, flags) for the arrow drawn by drawBanner, chosen by bgIndex. The second
     * value goes to drawSprite as its flags; for example, {1, 16} draws frame 1 with flag 16, the
     * horizontal mirror in drawSpriteFrame.
     */
    public static final short[][] backgroundOffsets = {
        {0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0},
        {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0},
        {0, 16}, {1, 16}, {2, 16}, {3, 16}, {4, 16}, {5, 16}, {6, 16}, {7, 16},
        {8, 4}, {9, 16}, {10, 16}, {11, 16}, {12, 16}, {13, 16}, {14, 16}, {15, 16},
        {1, 8}, {2, 8}, {12, 8},
        {1, 2}, {2, 2}, {12, 2},
        {0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}, {6, 4},
        {10, 4}, {11, 4}, {12, 4}, {13, 4}, {14, 4},
        {0, 9}, {1, 9}, {2, 9}, {3, 9}, {4, 9}, {5, 9}, {6, 9},
        {10, 9}, {11, 9}, {12, 9}, {14, 9},
        {4, 1}, {5, 1}, {7, 1},
        {4, 17}, {5, 17}, {7, 17},
        {8, 9}
    };
    /**
     * Race-only commands. setScreen attaches MENU and PAUSA when screen 4 starts and removes
     * whichever are attached when it is left. The three *Added flags record which commands are
     * currently on the canvas.
     */
    static Command menuCommand = new Command("MENU", 7, 1);
    static Command pauseCommand = new Command("PAUSA", 4, 1);
    static Command resumeCommand = new Command("SEGUIR", 4, 1);
    static boolean pauseCommandAdded = false;
    static boolean resumeCommandAdded = false;
    static boolean menuCommandAdded = false;
    /**
     * -1 until the first frame completes, so throttleFrame does not wait on its first call.
     */
    private long lastFrameTime = -1L;
    private static SoundPlayer soundPlayer = null;
    private static SoundTrack soundTrack = null;
    private static Sound currentSound;
    static long soundStartTime = 0L;
    static int soundDuration = 0;
    private static Random random;

    /**
     * Screen number dispatched by paintScreen: 7 paintSplash, 2 paintLoading, 1 paintMenu, 3
     * paintStageIntro, 4 paintRace, 9 paintRankings, 10 paintStageResults, 8 paintGameOver.
     */
    private byte screenState;

    /**
     * Screen request left by input handlers and consumed at the start of the next updateState,
     * which then does nothing else that frame. 0 means no request and 127 means advance to the
     * next screen.
     */
    private byte pendingScreen;

    /**
     * Counts down from 5 to 0 on the loading screen, with one loadResources step per frame.
     */
    private byte loadStep;

    /**
     * Frame counter for the current screen. setScreen and several handlers reset it, and each
     * unpaused updateState increments it. Screens time sounds and blinking from it and redraw
     * their static parts when it reaches 1.
     */
    public static int raceTime;

    /**
     * Indexed by stage * 3 + variant (4 stages by 3 variants). Each accelerating frame subtracts
     * this from the countdown; at stage 0, variant 0 the cost is 118, so 90000 reaches 0 after 763
     * such frames.
     */
    private final short timeCost[] = {118, 121, 119,
        122, 133, 122,
        114, 107, 111,
        107, 107, 110};

    /**
     * Same indexing as timeCost; added to the stage time on each accelerating frame, for example
     * 92 at stage 0, variant 0.
     */
    private final short speedGain[] = {92, 88, 85,
        100, 107, 101,
        127, 113, 114,
        125, 119, 119};

    private final String stageNames[] = {"TANGER > NÉMA", "MOPTI > DIOULASSO", "DIOULASSO > BAMAKO", "NOUAKCHOTT > DAKAR"};

    private Font normalFont;

    private Font largeFont;

    /**
     * Corners of the centred message box. xs[0] to xs[1] and ys[0] to ys[2] give a 100 by 88
     * rectangle at (10, 36), which copyHudArea reads.
     */
    int hudClipX[] = {10, 110, 110, 10};
    int hudClipY[] = {36, 36, 124, 124};

    private String menuText;

    private short menuX;

    private byte menuSelected;

    private byte menuType;

    private byte subState;

    private byte menuTextWidths[];

    private byte submenuIndex;

    private byte pressedKey = 0;

    private int deltaX;

    private int deltaY;

    /**
     * Reference values for stages 0-3 and, at index 4, for the whole rally; computeScore subtracts
     * the converted time from them.
     */
    private static final int par[] = {9300, 10964, 14194, 14586, 49044};

    private byte stage;

    private short cameraOffsetX;
    private short cameraOffsetY;

    private byte variant;

    private byte lastVariant;

    private byte raceOver;

    /**
     * Start (x, y) pairs indexed by stage * 6 + variant * 2. For example, stage 1, variant 2 reads
     * entries 10 and 11, which give (2136, 0x2790).
     */
    private short startPositions[] = {600, 0x2790, 88, 9896, 1624, 0x2790,
        600, 0x2790, 1112, 0x2790, 2136, 0x2790,
        600, 0x2790, 2136, 0x2790, 2136, 0x24a8,
        600, 0x2790, 1624, 0x2790, 2136, 0x2790};

    /**
     * Position map for rotateTile. Entry i names the source cell, which reverses each 8-cell row,
     * so cell 0 takes cell 7 and cell 8 takes cell 15.
     */
    private final byte[] shuffleTable;
    /**
     * Working copy of one 64-entry block during buildTiles. tileCacheTmp receives rotateTile's
     * output before it is copied back.
     */
    private short[] tileCache;
    private short[] tileCacheTmp;

    /**
     * Creates the sprite canvas with 256 by 256 arguments, replaces the frame buffer with one the
     * size of the visible canvas, and publishes this instance.
     */
    public GameCanvas()
    {
        super(256, 256);

        byte[] order0 = {3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12};
        byte[] order1 = {12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3};
        shuffleTable = new byte[]
        {
            7, 6, 5, 4, 3, 2, 1, 0,
            15, 14, 13, 12, 11, 10, 9, 8,
            23, 22, 21, 20, 19, 18, 17, 16,
            31, 30, 29, 28, 27, 26, 25, 24,
            39, 38, 37, 36, 35, 34, 33, 32,
            47, 46, 45, 44, 43, 42, 41, 40,
            55, 54, 53, 52, 51, 50, 49, 48,
            63, 62, 61, 60, 59, 58, 57, 56
        };
        tileCache = new short[64];
        tileCacheTmp = new short[64];
        byte[] order2 = {4, 6, 5, 7, 3, 1, 2, 0};
        disposeFrameBuffer();
        createFrameBuffer(getWidth(), getHeight());
        instance = this;
    }

    /**
     * Reinitialises game state through initGame and ignores any exception it throws. It then
     * detaches the command listener and clears the command flags, so setScreen will not remove
     * those commands again.
     */
    public final void stop()
    {
        try
        {
            initGame();
        }
        catch (Exception exception)
        {
        }
        setCommandListener(null);
        pauseCommandAdded = false;
        resumeCommandAdded = false;
        menuCommandAdded = false;
    }

    /**
     * MENU only requests screen 1 for the next update and unpauses. PAUSA either unpauses if
     * already paused, or swaps itself for SEGUIR and sets mediaHandler to -1. SEGUIR swaps back
     * and sets redrawAll so that the full tile map is redrawn over the pause bar.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == menuCommand)
        {
            pendingScreen = 1;
            mediaHandler = 0;
        }
        else if(command == resumeCommand)
        {
            removeCommand(resumeCommand);
            resumeCommandAdded = false;
            addCommand(pauseCommand);
            pauseCommandAdded = true;
            mediaHandler = 0;
            redrawAll = true;
        }
        else if(command == pauseCommand)
        {
            if(mediaHandler != 0)
            {
                mediaHandler = 0;
                redrawAll = true;
            }
            else
            {
                removeCommand(pauseCommand);
                pauseCommandAdded = false;
                addCommand(resumeCommand);
                resumeCommandAdded = true;
                mediaHandler = -1;
            }
        }
    }

    /**
     * One frame of the loop that paint keeps alive with callSerially. It stops the vibration when
     * due, then, holding the canvas lock that paint also takes, updates state, requests a repaint
     * and waits out the rest of the 50 ms. When MainClass.gameRunning is false, no repaint is
     * requested and the loop ends.
     */
    public final void run()
    {
        updateVibration();
        if(!MainClass.gameRunning)
        {
            return;
        }
        synchronized(this)
        {
            updateState();
            repaint();
            throttleFrame();
        }
    }

    // Busy-waits so that frames are at least 50 ms apart.
    private void throttleFrame()
    {
        long l = System.currentTimeMillis();
        if(lastFrameTime != -1L)
        {
            // For example, if 30 ms have passed since the last frame, it spins for about 20 ms
            // more; a frame that already took 60 ms goes on at once.
            int i = (int)(l - lastFrameTime);
            if(i < 50)
            {
                while(System.currentTimeMillis() < (lastFrameTime + 50L)) ;
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Returns false only when this same sound is already loaded and the track is not in state 1.
     * updateState relies on this to hold the splash screen until the intro sound stops.
     */
    private static boolean shouldPlaySound(Sound sound)
    {
        if(currentSound == null)
        {
            return true;
        }
        if(currentSound != sound)
        {
            return true;
        }
        if(soundTrack.getState() == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Must run before any sound is played or stopped, because those calls go through the static
     * soundTrack obtained here.
     */
    final void initSound()
    {
        soundPlayer = SoundPlayer.getPlayer();
        soundPlayer.getTrackCount();
        soundTrack = soundPlayer.getTrack();
    }

    /**
     * Returns null when the Sound constructor throws, so callers must handle a null sound.
     */
    static Sound loadSound(final String fileName)
    {
        Sound sound = null;
        try
        {
            sound = new Sound(fileName);
        }
        catch (Exception exception1)
        {
        }
        return sound;
    }

    private static void stopTrack()
    {
        soundTrack.stop();
    }

    /**
     * Changes the track's sound only when it differs from the current one: a track in state 2 is
     * stopped, the old sound removed and the new one set at volume 127. The track is then played
     * in either case.
     */
    private static void playSoundOnTrack(Sound sound)
    {
        if(currentSound != sound)
        {
            if(currentSound != null)
            {
                if(soundTrack.getState() == 2)
                {
                    soundTrack.stop();
                }
                soundTrack.removeSound();
            }
            currentSound = sound;
            soundTrack.setSound(sound);
            soundTrack.setVolume(127);
        }
        soundTrack.play();
    }

    /**
     * Plays only when MainClass.instance.credits is 1, the game is not paused, and shouldPlaySound
     * allows it.
     */
    public final void playSfx(Sound sound)
    {
        if(MainClass.instance.credits == 1 && mediaHandler == 0 && shouldPlaySound(sound))
        {
            playSoundOnTrack(sound);
        }
    }

    /**
     * Switches on device 4 and records the start time and duration in milliseconds;
     * updateVibration turns it off later. If activation throws IllegalStateException, the duration
     * is cleared and the device switched off.
     */
    public static void vibrate(int duration)
    {
        if(MainClass.instance.stage == 1 && mediaHandler == 0)
        {
            try
            {
                soundStartTime = System.currentTimeMillis();
                soundDuration = duration;
                MainClass.deviceControl.setDeviceActive(4, true);
            }
            catch (IllegalStateException illegalstateexception)
            {
                soundDuration = 0;
                MainClass.deviceControl.setDeviceActive(4, false);
            }
        }
    }

    /**
     * Called at the start of every frame. The device is turned off once the elapsed time reaches
     * soundDuration, and the duration is cleared so the check stops.
     */
    private static void updateVibration()
    {
        if(MainClass.instance.stage == 1 && soundDuration > 0 && System.currentTimeMillis() - soundStartTime >= (long)soundDuration)
        {
            MainClass.deviceControl.setDeviceActive(4, false);
            soundDuration = 0;
        }
    }

    /**
     * Maps 0-99 onto 0..max by dividing by 101 / (max + 1) and clamping. For max = 2 the divisor
     * is 33, so 0-32 give 0, 33-65 give 1, and 66-99 give 2 or 3, with 3 clamped to 2.
     */
    public static int randomUpTo(int max)
    {
        int randomVal = Math.abs(random.nextInt()) % 100;
        int result;
        if((result = randomVal / (101 / (max + 1))) > max)
        {
            result = max;
        }
        return result;
    }

    /**
     * Converts the time at 3600 per 60000, 60 per 1000 and 1 per 100 of the remainder, then
     * subtracts the result from par[stage]. For example, 125300 gives 2 * 3600 + 5 * 60 + 3 =
     * 7503, so at stage 0 the score is 9300 - 7503 = 1797.
     */
    public static int computeScore(int time, byte stage)
    {
        int overallPar = time / 60000 * 3600 + time % 60000 / 1000 * 60 + time % 1000 / 100;
        return par[stage] - overallPar;
    }

    /**
     * Creates a fresh Random, car, timers and fonts, selects splash screen 7, and calls run()
     * once, which requests the first repaint and so starts the frame loop.
     */
    private void initGame() throws Exception
    {
        System.gc();
        random = new Random();
        car = new RoadRacer(this);
        raceTime = 0;
        mediaHandler = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        normalFont = Font.getFont(0, 1, 8);
        largeFont = Font.getFont(64, 0, 8);
        setScreen((byte)7);
        pendingScreen = 0;
        run();
    }

    /**
     * Clears all per-rally progress before a new game: stage 0, player 0, no finishes, raceOver 0,
     * zero totals and zero stage times.
     */
    private void resetRace()
    {
        registerState = 0;
        finished[0] = 0;
        finished[1] = 0;
        finished[2] = 0;
        stage = 0;
        currentPlayer = 0;
        raceOver = 0;
        totalTimes[0] = 0;
        totalTimes[1] = 0;
        for (int stageIdx = 0; stageIdx < 4; stageIdx++)
        {
            update[0][stageIdx] = 0;
            update[1][stageIdx] = 0;
        }
    }

    /**
     * A pending screen change uses the whole frame. Otherwise the splash waits until past frame 50
     * and until the intro sound stops, loading runs one resource step per frame and advances once
     * loadStep is 0, and the race screen runs updateStart only while unpaused.
     */
    private void updateState()
    {
        if(pendingScreen != 0)
        {
            setScreen(pendingScreen);
            pendingScreen = 0;
            return;
        }
        if(mediaHandler == 0)
        {
            raceTime++;
        }
        // Acts on keyPending by passing the key code of game action 11 to handleOnlineKey. With
        // registerState 0, that call returns to the menu list.
        if(subState == 5 && keyPending == 1)
        {
            handleOnlineKey(getKeyCode(11));
        }
        if(screenState == 7)
        {
            if(raceTime == 5)
            {
                playSfx(introSound);
            }
            if(raceTime > 50 && shouldPlaySound(introSound))
            {
                setScreen((byte)127);
                return;
            }
        }
        else if(screenState == 2)
        {
            if(raceTime == 1)
            {
                playSfx(titleSound);
            }
            if(loadStep != 0)
            {
                loadResources();
                return;
            }
            System.gc();
            setScreen((byte)127);
            return;
        }
        else if(screenState == 4 && mediaHandler == 0)
        {
            updateStart();
        }
    }

    /**
     * Three cases per player. First, a countdown while raceTime is at most 40: countdown sound at
     * frame 1 and a full redraw at frame 40. Second, once finished[currentPlayer] is 1, a wait
     * past frame 50 before handing over or ending. Third, driving, where car.crashed being set
     * starts a wait past frame 40 before the next intro or the rankings.
     */
    private void updateStart()
    {
        if(raceTime <= 40 && finished[currentPlayer] == 0 && !car.crashed)
        {
            if(raceTime == 1)
            {
                playSfx(countdownSound);
            }
            if(raceTime == 40)
            {
                redrawAll = true;
            }
        }
        else if(finished[currentPlayer] == 1)
        {
            if(raceTime == 4)
            {
                playSfx(lostSound);
            }
            if(raceTime <= 50)
            {
                return;
            }
            // With two players who have not both run out, player 0 hands over to player 1's stage
            // intro and player 1 goes to the rankings. Otherwise the total score is computed and
            // the menu is requested.
            if(playerCount != 1 && (finished[0] != 1 || finished[1] != 1))
            {
                if(currentPlayer == 0)
                {
                    currentPlayer++;
                    setScreen((byte)3);
                    return;
                }
                setScreen((byte)9);
                return;
            }
            resultTime = computeTotalScore();
            pendingScreen = 1;
        }
        else
        {
            car.update();
            updateDeltas();
            accumulateScore();
            if(!car.crashed)
            {
                return;
            }
            if(raceTime == 5)
            {
                playSfx(finishSound);
                return;
            }
            if(raceTime <= 40)
            {
                return;
            }
            // When player 0 ends a two-player stage, player 1 gets the stage unless player 1 has
            // already run out. raceOver records player 1 ending after player 0 ran out;
            // loadStageTiles reads it when choosing the next variant.
            if(playerCount == 2 && currentPlayer == 0 && finished[1] == 0)
            {
                currentPlayer++;
                pendingScreen = 3;
            }
            else
            {
                if(currentPlayer == 1 && finished[0] == 1)
                {
                    raceOver = 1;
                }
                pendingScreen = 9;
            }
        }
    }

    /**
     * Runs once per driving frame and does nothing unless the car is accelerating, has not crashed
     * and the player still has time. When the countdown crosses 0, it is clamped to 0, raceTime
     * restarts for the 50-frame wait in updateStart, and the scroll deltas are cleared.
     */
    private void accumulateScore()
    {
        if(isAccelerating == 1 && !car.crashed && finished[currentPlayer] == 0)
        {
            update[currentPlayer][stage] += speedGain[stage * 3 + variant];
            remainingTime[currentPlayer] -= timeCost[stage * 3 + variant];
            if(remainingTime[currentPlayer] <= 0)
            {
                remainingTime[currentPlayer] = 0;
                raceTime = 0;
                finished[currentPlayer] = 1;
                deltaX = 0;
                deltaY = 0;
                // In a two-player game, the player who ran out gets 200000 for every stage so that
                // they rank behind any real time. A single player keeps the partial stage time.
                if(playerCount == 2)
                {
                    for(int stageIdx = 0; stageIdx < 4; stageIdx++)
                    {
                        update[currentPlayer][stageIdx] = 200000;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Mode 5 ranks accumulated totals against the sum of reference times for stages 0..stage; any
     * other mode ranks this stage's times against defaultScores[mode]. A bubble sort over
     * playerCount + 1 entries moves each owner tag in slots 3-5 together with its value. For
     * example, one player at 63000 against a reference of 61000 is swapped, so the owners become
     * {2, 0}.
     */
    private void rankPlayers(byte mode)
    {
        int n;
        if(mode == 5)
        {
            for(n = 0; n < playerCount; n++)
            {
                INVISIBLE[n] = totalTimes[n];
                INVISIBLE[n + 3] = n;
            }
            INVISIBLE[n] = 0;
            for(int i = 0; i < stage + 1; i++)
            {
                INVISIBLE[n] += defaultScores[i];
            }
        }
        else
        {
            for(n = 0; n < playerCount; n++)
            {
                INVISIBLE[n] = update[n][stage];
                INVISIBLE[n + 3] = n;
            }
            INVISIBLE[n] = defaultScores[mode];
        }
        INVISIBLE[n + 3] = 2;
        for(int pass = 0; pass < playerCount; pass++)
        {
            for(int j = 0; j < playerCount - pass; j++)
            {
                if(INVISIBLE[j] > INVISIBLE[j + 1])
                {
                    int tmp = INVISIBLE[j];
                    INVISIBLE[j] = INVISIBLE[j + 1];
                    INVISIBLE[j + 1] = tmp;
                    int tmpRank = INVISIBLE[j + 3];
                    INVISIBLE[j + 3] = INVISIBLE[j + 3 + 1];
                    INVISIBLE[j + 3 + 1] = tmpRank;
                }
            }
        }
    }

    /**
     * Every screen except the race is drawn whole and then copied in one copyArea over the full
     * screen. paintRace copies its own regions instead.
     */
    private void paintScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(screenState == 7)
        {
            paintSplash(g);
        }
        else if(screenState == 2)
        {
            paintLoading(g);
        }
        else if(screenState == 1)
        {
            paintMenu(g);
        }
        else if(screenState == 3)
        {
            paintStageIntro(g);
        }
        else if(screenState == 9)
        {
            paintRankings(g);
        }
        else if(screenState == 10)
        {
            paintStageResults(g);
        }
        else if(screenState == 8)
        {
            paintGameOver(g);
        }
        else if(screenState == 4)
        {
            paintRace(g);
        }
        if(screenState != 4)
        {
            copyArea(0, 0, screenWidth, screenHeight, 0, 0);
        }
    }

    /**
     * Order matters: first the tile map, then sprites, banner, bullets and car over it, then the
     * 32-pixel panel with timer and speed bar, which is copied out, then car.paint and any
     * overlay. hudDirty records that an overlay was drawn, and the next scrollTiles then skips its
     * incremental redraw.
     */
    private void paintRace(Graphics g)
    {
        scrollTiles(g);
        if(!car.crashed || car.speed != 0)
        {
            if((finished[currentPlayer] != 1) || (raceTime <= 0))
            {
                drawSprites(g);
                drawBanner();
                car.drawBullets();
                car.draw();
            }
        }
        drawBackdrop(panelSprite, panelSprite.sizes[1]);
        drawTimer();
        drawSpeedBar(g);
        copyArea(0, 0, screenWidth, 32, 0, 0);
        car.paint(g);
        hudDirty = false;
        if(mediaHandler != 0)
        {
            paintPauseBar(g);
            hudDirty = true;
            copyArea(9, 44, screenWidth - 18, 14, 9, 44);
        }
        // The countdown box is filled during the first 40 frames while the player still has time
        // and has not crashed.
        if(raceTime < 40 && finished[currentPlayer] == 0 && !car.crashed)
        {
            int[] countdownClipX = {28, 92, 92, 28};
            int[] countdownClipY = {48, 48, 72, 72};
            paintGraphics.setColor(-816491179);
            paintGraphics.fillRect(countdownClipX[0], countdownClipY[0], countdownClipX[1] - countdownClipX[0], countdownClipY[2] - countdownClipY[0]);
            g.setColor(textColors[2]);
            g.setFont(largeFont);
            g.drawString(labels[14], 60, countdownClipY[1] + (countdownClipY[2] - countdownClipY[1] - 12 >> 1) - 2, 17);
            hudDirty = true;
            copyHudArea(countdownClipX, countdownClipY);
        }
        else if(car.crashed && car.speed == 0)
        {
            paintGraphics.setColor(-816491179);
            paintGraphics.fillRect(hudClipX[0], hudClipY[0], hudClipX[1] - hudClipX[0], hudClipY[2] - hudClipY[0]);
            g.setColor(textColors[2]);
            g.setFont(normalFont);
            g.drawString(texts[9], 60, 40 + 28 * (screenHeight - 40) / 128 - 2, 17);
            g.setFont(largeFont);
            g.drawString(labels[16], 60, 40 + 62 * (screenHeight - 40) / 128 - 2, 17);
            drawTime((short)60, (short)(40 + 62 * (screenHeight - 40) / 128 + 12), update[currentPlayer][stage], g);
            hudDirty = true;
            copyHudArea(hudClipX, hudClipY);
        }
        else if(finished[currentPlayer] == 1 && raceTime > 0)
        {
            paintGraphics.setColor(-816491179);
            paintGraphics.fillRect(hudClipX[0], hudClipY[0], hudClipX[1] - hudClipX[0], hudClipY[2] - hudClipY[0]);
            g.setColor(playerColors[currentPlayer]);
            g.setFont(normalFont);
            g.drawString(labels[currentPlayer], 60, 40 + 4 * (screenHeight - 40) / 128 - 2, 17);
            g.setColor(textColors[2]);
            g.drawString(texts[8], 60, 40 + 28 * (screenHeight - 40) / 128 - 2, 17);
            // Percentage of the course covered, computed from the car's vertical position over
            // 10240 pixels. For example, a car at pixel row 2560 shows (10240 - 2560) * 100 /
            // 10240 = 75.
            g.drawString(Integer.toString((10240 - (car.posY >> 16)) * 100 / 10240) + "% " + texts[11], 60, 40 + 54 * (screenHeight - 40) / 128 - 2, 17);
            hudDirty = true;
            copyHudArea(hudClipX, hudClipY);
        }
    }

    private void copyHudArea(int[] xs, int[] ys)
    {
        copyArea(xs[0], ys[0], xs[1] - xs[0], ys[2] - ys[0], xs[0], ys[0]);
    }

    /**
     * Loads the stage map and variant tiles, forces a full redraw, and places the car at the start
     * pair for stage and variant. It aligns the camera history so the first frame has no scroll
     * delta, and resets the countdown to 90000.
     */
    private void setupStage()
    {
        loadStageData(stage);
        redrawAll = true;
        resultTime = 0;
        car.start(startPositions[stage * 6 + variant * 2], startPositions[stage * 6 + variant * 2 + 1]);
        updateCarPosition();
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        deltaX = 0;
        deltaY = 0;
        remainingTime[currentPlayer] = 90000;
        showBanner = false;
        isAccelerating = 0;
    }

    /**
     * The deltas only choose which direction scrollTiles treats as forward. They are zeroed during
     * the countdown and after a crash, and lastCamera is always updated so the next delta covers
     * one frame.
     */
    private void updateDeltas()
    {
        updateCarPosition();
        if(car.crashed || raceTime < 40)
        {
            deltaX = 0;
            deltaY = 0;
        }
        else
        {
            deltaX = cameraX - lastCameraX;
            deltaY = cameraY - lastCameraY;
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    private void updateCarPosition()
    {
        // Turn the camera heading towards the car heading by at most 6 units per frame (320 units per turn).
        int diff = car.heading - car.savedHeading;
        byte direction = 0;
        if(diff < 0)
        {
            diff = -diff;
            direction = 1;
        }
        // A difference over 160 is shorter the other way round the 320-unit circle. For example,
        // heading 10 against saved 300 gives 290, which becomes 30 with direction 1, so saved
        // steps +6 to 306. Heading 100 against saved 50 keeps 50, and the flip gives direction 1,
        // so saved steps to 56.
        if(diff > 160)
        {
            diff = 320 - diff;
        }
        else
        {
            direction ^= 1;
        }
        if(diff < 6)
        {
            car.savedHeading = car.heading;
        }
        else
        {
            if(direction != 0)
            {
                car.savedHeading += 6;
                if(car.savedHeading >= 320)
                {
                    car.savedHeading = (short)(car.savedHeading - 320);
                }
            }
            else
            {
                car.savedHeading -= 6;
                if(car.savedHeading < 0)
                {
                    car.savedHeading = (short)(car.savedHeading + 320);
                }
            }
        }
        setCameraOffset(car.savedHeading);
        int iOffset = 16 + cameraOffsetX;
        int jOffset = 16 + cameraOffsetY;
        // While crashed, the camera keeps its last position and only the car's screen position is
        // recomputed.
        if(!car.crashed)
        {
            cameraX = (car.posX >> 16) + car.dirOffsets[car.frame * 2] * 8 / 8 - iOffset;
            cameraY = (car.posY >> 16) + car.dirOffsets[car.frame * 2 + 1] * 8 / 8 - jOffset;
        }
        car.screenX = (short)((car.posX >> 16) - cameraX);
        car.screenY = (short)((car.posY >> 16) - cameraY);
    }

    /**
     * Splits the 320-unit heading into four quarters of 80 and slides the view offset along one
     * edge per quarter. For example, heading 100 is quarter 1 with remainder 20, giving (0, 12);
     * heading 0 gives (80, 0) and heading 240 gives (79, 48).
     */
    private void setCameraOffset(short savedHeading)
    {
        int direction;
        for(direction = 0; direction < 4; direction++)
        {
            if(savedHeading < (direction + 1) * 80)
            {
                break;
            }
        }
        short mod80 = (short)(savedHeading % 80);
        if(direction == 0)
        {
            cameraOffsetX = (short)((80 - mod80) * 100 / 100);
            cameraOffsetY = 0;
        }
        else if(direction == 1)
        {
            cameraOffsetX = 0;
            cameraOffsetY = (short)(mod80 * 60 / 100);
        }
        else if(direction == 2)
        {
            cameraOffsetX = (short)(mod80 * 100 / 100);
            cameraOffsetY = 47;
        }
        else
        {
            cameraOffsetX = 79;
            cameraOffsetY = (short)((80 - mod80) * 60 / 100);
        }
    }

    /**
     * Draws the arrow frame and flags chosen by bgIndex as a 16-pixel sprite centred on screen,
     * only while showBanner is set.
     */
    private void drawBanner()
    {
        if(showBanner)
        {
            drawSprite(paintGraphics, arrowSprite, backgroundOffsets[bgIndex][0], (screenWidth - 16) / 2, (screenHeight - 16) / 2, 0, backgroundOffsets[bgIndex][1]);
        }
    }

    /**
     * Draws the four car slots whose bit 0x8000 is set, using the low 14 bits as the icon frame.
     * Slot positions are in map pixels, shifted by the camera and by 32 for the panel; icons at a
     * screen y of 24 or less are skipped.
     */
    private void drawSprites(Graphics g)
    {
        for(int slotIdx = 0; slotIdx < 4; slotIdx++)
        {
            if((car.slots[slotIdx][0] & 0x8000) != 0)
            {
                if(car.slots[slotIdx][2] - cameraY + 32 > 24)
                {
                    drawSprite(g, iconColorSprite, car.slots[slotIdx][0] & 0x3fff, car.slots[slotIdx][1] - cameraX + 0, car.slots[slotIdx][2] - cameraY + 32, 20, 0);
                }
            }
        }
    }

    // Below ten seconds the digits blink while the car is still running.
    private void drawTimer()
    {
        // Digits are hundreds (x 108), ten-thousands (x 86) and thousands (x 95). For example,
        // 90000 draws 9, 0, 0. Below 10000, frame 10 replaces each digit on two frames out of
        // every four, except when the value is 0.
        byte millisDigit = (byte)(remainingTime[currentPlayer] % 1000 / 100);
        if(remainingTime[currentPlayer] < 10000 && !car.crashed)
        {
            if(remainingTime[currentPlayer] < 10000)
            {
                if(raceTime % 4 >= 2 && remainingTime[currentPlayer] != 0)
                {
                    millisDigit = 10;
                }
                drawDigit(millisDigit, (short)108);
            }
        }
        else
        {
            drawDigit(millisDigit, (short)108);
        }
        byte secsDigit = (byte)(remainingTime[currentPlayer] / 10000);
        if(remainingTime[currentPlayer] < 10000 && !car.crashed)
        {
            if(remainingTime[currentPlayer] < 10000)
            {
                if(raceTime % 4 >= 2 && remainingTime[currentPlayer] != 0)
                {
                    secsDigit = 10;
                }
                drawDigit(secsDigit, (short)86);
            }
        }
        else
        {
            drawDigit(secsDigit, (short)86);
        }
        byte decisDigit = (byte)(remainingTime[currentPlayer] % 10000 / 1000);
        if(remainingTime[currentPlayer] < 10000 && !car.crashed)
        {
            if(remainingTime[currentPlayer] >= 10000)
            {
                return;
            }
            if(raceTime % 4 >= 2 && remainingTime[currentPlayer] != 0)
            {
                decisDigit = 10;
            }
            drawDigit(decisDigit, (short)95);
        }
        else
        {
            drawDigit(decisDigit, (short)95);
        }
    }

    private void drawDigit(byte digitIndex, short x)
    {
        drawSprite(paintGraphics, digitSprite, digitIndex, x, 4, 20, 0);
    }

    /**
     * Formats with 60000 per leading unit, 1000 per second unit and 100 per last digit,
     * zero-padding the middle field below 10. For example, 65300 prints as 1h05'3''.
     */
    private static void drawTime(short x, short y, int time, Graphics g)
    {
        String pad = time % 60000 < 10000 ? "0" : "";
        String str = Integer.toString(time / 60000) + "h" + pad + Integer.toString(time % 60000 / 1000) + "'" + Integer.toString(time % 1000 / 100) + "''";
        g.drawString(str, x, y - 2, 17);
    }

    /**
     * The bar length is speed * 28 / 15360, so 15360 fills 28 steps of 3 pixels. For example,
     * speed 7680 gives 14, so the coloured bar is clipped 42 pixels short and the grey bar is
     * drawn over the remaining right-hand part.
     */
    private static void drawSpeedBar(Graphics g)
    {
        byte barLen = (byte)(car.speed * 28 / 15360);
        g.setClip(0, 24, screenWidth - (28 - barLen) * 3, 8);
        g.drawImage(barColorSprite.frames[0], 0, 24, 20);
        if(screenWidth - barGraySprite.sizes[0] + barLen * 3 < screenWidth)
        {
            g.setClip(screenWidth - barGraySprite.sizes[0] + barLen * 3, 24, screenWidth - (screenWidth - barGraySprite.sizes[0]) - barLen * 3, 8);
            g.drawImage(barGraySprite.frames[0], screenWidth - barGraySprite.sizes[0], 24, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Keeps a 16 by 13 tile image of the map aligned to whole tiles, and shows it shifted by the
     * camera's sub-tile remainder in the area that starts at y 32. redrawAll redraws every tile;
     * otherwise only the columns and rows entered since the last frame are drawn, after
     * copyFullScreen shifts the old image.
     */
    private void scrollTiles(Graphics g)
    {
        if(redrawAll)
        {
            lastTileX = cameraX / 8;
            lastTileY = cameraY / 8;
            drawTileRow(lastTileX * 8, lastTileY * 8, 16, 13, 0, 32);
            int scrollRemainder = cameraX % 8;
            int scrollRemainderY = cameraY % 8;
            // The main copy shifts by cameraX % 8 and cameraY % 8. The extra copies cover the
            // strips at x 120 and y 130 when a remainder is nonzero; for example, a remainder of 3
            // moves a 3-pixel strip from x 120 to x 117.
            copyArea(0, 0x20, 120, 98, -scrollRemainder, 32 - scrollRemainderY);
            if(scrollRemainder > 0)
            {
                copyArea(120, 32, scrollRemainder, 98, 120 - scrollRemainder, 32 - scrollRemainderY);
            }
            if(scrollRemainderY > 0)
            {
                copyArea(0, 130, 120, scrollRemainderY, -scrollRemainder, 130 - scrollRemainderY);
            }
            if(scrollRemainder > 0 && scrollRemainderY > 0)
            {
                copyArea(120, 130, scrollRemainder, scrollRemainderY, 120 - scrollRemainder, 130 - scrollRemainderY);
            }
            redrawAll = false;
        }
        else if(!hudDirty)
        {
            int newTileX = cameraX / 8;
            int newTileY = cameraY / 8;
            int targetX = 0;
            int targetY = 0;
            int sourceX = 0;
            int sourceY = 0;
            int columnsToDraw = 0;
            int rowsToDraw = 0;
            // For example, moving right from tile column 10 to 11 gives one column, a shift of -8
            // pixels and a target x of (16 - 1) * 8 = 120, so the new column fills the right edge.
            if(newTileX != lastTileX)
            {
                int distance;
                if(deltaX < 0)
                {
                    if((distance = lastTileX - newTileX) < 0)
                    {
                        distance += 40;
                    }
                    columnsToDraw = distance;
                    sourceX = columnsToDraw * 8;
                    targetX = 0;
                }
                else
                {
                    if((distance = newTileX - lastTileX) < 0)
                    {
                        distance += 40;
                    }
                    columnsToDraw = distance;
                    sourceX = -columnsToDraw * 8;
                    targetX = (16 - columnsToDraw) * 8;
                }
                lastTileX = newTileX;
            }
            if(newTileY != lastTileY)
            {
                int distance;
                if(deltaY < 0)
                {
                    if((distance = lastTileY - newTileY) < 0)
                    {
                        distance += 320;
                    }
                    rowsToDraw = distance;
                    sourceY = rowsToDraw * 8;
                    targetY = 0;
                }
                else
                {
                    if((distance = newTileY - lastTileY) < 0)
                    {
                        distance += 320;
                    }
                    rowsToDraw = distance;
                    sourceY = -rowsToDraw * 8;
                    targetY = (13 - rowsToDraw) * 8;
                }
                lastTileY = newTileY;
            }
            // The old image is shifted only when the camera crossed a tile boundary; otherwise
            // just the sub-tile shift below runs.
            if(sourceX != 0 || sourceY != 0)
            {
                copyFullScreen(sourceX, sourceY);
            }
            if(columnsToDraw > 0)
            {
                drawTileColumn(newTileX * 8 + targetX, newTileY * 8, columnsToDraw, 13, targetX, 32);
            }
            if(rowsToDraw > 0)
            {
                drawTileRow(newTileX * 8, newTileY * 8 + targetY, 16, rowsToDraw, 0, targetY + 32);
            }
            int scrollRemainder = cameraX % 8;
            int scrollRemainderY = cameraY % 8;
            copyArea(0, 0x20, 120, 98, -scrollRemainder, 32 - scrollRemainderY);
            if(scrollRemainder > 0)
            {
                copyArea(120, 32, scrollRemainder, 98, 120 - scrollRemainder, 32 - scrollRemainderY);
            }
            if(scrollRemainderY > 0)
            {
                copyArea(0, 130, 120, scrollRemainderY, -scrollRemainder, 130 - scrollRemainderY);
            }
            if(scrollRemainder > 0 && scrollRemainderY > 0)
            {
                copyArea(120, 130, scrollRemainder, scrollRemainderY, 120 - scrollRemainder, 130 - scrollRemainderY);
            }
        }
    }

    /**
     * The map is 5 cells wide: y is the row start already multiplied by 5, and x / 512 picks the
     * column.
     */
    private static int getRowStage(int x, int y)
    {
        return stageMap[y + x / 512];
    }

    /**
     * Column-first form of getRowStage, where x is the map column and y a pixel row.
     */
    private static int getColStage(int x, int y)
    {
        return stageMap[y / 256 * 5 + x];
    }

    /**
     * Returns the superblock entry: blockIdx * 32 + y (the block row times 8) + (x % 512) / 64.
     */
    private static int getTileLine(int x, int y, int blockIdx)
    {
        int col = x % 512 / 64;
        byte value = 0;
        value = superBlocks[blockIdx * 4 * 8 + y + col];
        return value;
    }

    /**
     * Column-first form of getTileLine, where x is the block column within the 8 and y a pixel
     * row.
     */
    private static int getTileColumn(int x, int y, int blockIdx)
    {
        int row = y % 256 / 64 * 8;
        byte value = 0;
        value = superBlocks[blockIdx * 4 * 8 + row + x];
        return value;
    }

    /**
     * Returns the tile command at blockIdx * 64 + y (the tile row times 8) + (x % 64) / 8.
     */
    private static short getTileAttr(int x, int y, int blockIdx)
    {
        int col = x % 64 / 8;
        return tileAttributes[blockIdx * 8 * 8 + y + col];
    }

    private static short getTileAttrColumn(int x, int y, int blockIdx)
    {
        int row = y % 64 / 8 * 8;
        return tileAttributes[blockIdx * 8 * 8 + row + x];
    }

    /**
     * For each cell, the pixel position is resolved through stageMap, superBlocks and
     * tileAttributes, and the command is drawn at the cell. For example, x 600 and y 300 read
     * stageMap[6], superblock slot 1 and tile 43 of that block. dstX and dstY are converted from
     * pixels to cells.
     */
    private void drawTileRow(int startX, int startY, int cols, int rows, int dstX, int dstY)
    {
        int x = startX;
        int y = startY;
        dstX /= 8;
        dstY /= 8;
        x = wrapStageIndex(x, 0);
        y = wrapTileIndex(y, 0);
        for(int r = 0; r < rows; r++)
        {
            int rowStartTileX = x;
            int rowStartCol = dstX;
            // lineIdx, blockY and cellY depend only on y, so they are computed once per row.
            int lineIdx = y / 256 * 5;
            int blockY = y % 256 / 64 * 8;
            int cellY = y % 64 / 8 * 8;
            for(int c2 = 0; c2 < cols; c2++)
            {
                drawBackground(
                    getTileAttr(x, cellY, getTileLine(x, blockY, getRowStage(x, lineIdx))),
                    (short)dstX,
                    (short)dstY);
                dstX++;
                x = wrapStageIndex(x, 8);
            }
            dstY++;
            y = wrapTileIndex(y, 8);
            dstX = rowStartCol;
            x = rowStartTileX;
        }
    }

    /**
     * Same lookup as drawTileRow, but walks down each column, which suits the strips exposed by
     * horizontal scrolling.
     */
    private void drawTileColumn(int startX, int startY, int cols, int rows, int dstX, int dstY)
    {
        int x = startX;
        int y = startY;
        dstX /= 8;
        dstY /= 8;
        x = wrapStageIndex(x, 0);
        y = wrapTileIndex(y, 0);
        for(int c2 = 0; c2 < cols; c2++)
        {
            int colStartTileY = y;
            int colStartRow = dstY;
            int lineIdx = x / 512;
            int blockX = x % 512 / 64;
            int cellX = x % 64 / 8;
            for(int r = 0; r < rows; r++)
            {
                drawBackground(
                    getTileAttrColumn(cellX, y, getTileColumn(blockX, y, getColStage(lineIdx, y))),
                    (short)dstX,
                    (short)dstY);
                dstY++;
                y = wrapTileIndex(y, 8);
            }
            dstX++;
            x = wrapStageIndex(x, 8);
            dstY = colStartRow;
            y = colStartTileY;
        }
    }

    /**
     * Adds step and wraps once at the 2560-pixel map width, so value plus step must stay below
     * 5120.
     */
    public static int wrapStageIndex(int value, int step)
    {
        if((value += step) >= 2560)
        {
            value -= 2560;
        }
        return value;
    }

    /**
     * Adds step and wraps once at the 10240-pixel map height, so value plus step must stay below
     * 20480.
     */
    private static int wrapTileIndex(int value, int step)
    {
        if((value += step) >= 10240)
        {
            value -= 10240;
        }
        return value;
    }

    // 127 advances to the screen that follows the current one.
    private void setScreen(byte screen)
    {
        System.gc();
        if(screen != 127)
        {
            // Leaving the race detaches its commands and the listener, so menus and result screens
            // show no race commands.
            if(screenState == 4)
            {
                if(pauseCommandAdded)
                {
                    removeCommand(pauseCommand);
                }
                if(resumeCommandAdded)
                {
                    removeCommand(resumeCommand);
                }
                if(menuCommandAdded)
                {
                    removeCommand(menuCommand);
                }
                setCommandListener(null);
            }
            screenState = screen;
            raceTime = 0;
        }
        else if(screenState == 7)
        {
            screenState = 2;
            raceTime = 0;
        }
        else if(screenState == 2)
        {
            screenState = 1;
            raceTime = 0;
        }
        else if(screenState == 1)
        {
            if(titleSound != null)
            {
                stopTrack();
                titleSound = null;
            }
            screenState = 3;
            raceTime = 0;
        }
        else if(screenState == 3)
        {
            screenState = 4;
            raceTime = 0;
            setupStage();
        }
        else if(screenState == 9)
        {
            // Stage times are added to the running totals here, before rankPlayers(5) ranks them
            // for screen 10.
            for(int i = 0; i < playerCount; i++)
            {
                totalTimes[i] += update[i][stage];
            }
            screenState = 10;
            raceTime = 0;
        }
        else if(screenState == 10)
        {
            raceTime = 0;
            // The next stage starts with player 0 unless player 0 has run out, and after stage 3
            // the game-over screen follows.
            currentPlayer = finished[0] == 0 ? (byte)0 : (byte)1;
            ++stage;
            if(stage == 4)
            {
                screenState = 8;
            }
            else
            {
                screenState = 3;
            }
        }
        else if(screenState == 8)
        {
            raceTime = 0;
            stopTrack();
            resultTime = computeTotalScore();
            screenState = 1;
        }
        if(screenState == 4)
        {
            addCommand(menuCommand);
            menuCommandAdded = true;
            addCommand(pauseCommand);
            pauseCommandAdded = true;
            setCommandListener(this);
        }
        // Entering the loading screen loads the title image, drops the splash sprites and the
        // intro sound so they can be collected, and starts the five loading steps.
        if(screenState == 2)
        {
            stopTrack();
            titleScreen = new SpriteSheet(null, "/dakar/resources/Dakar_SCR.png", (short)1, (short)0, bytesA, flagsA, (byte)10, frameIndexA);
            hillSprite = null;
            treeSprite = null;
            roadSprite = null;
            introSound = null;
            System.gc();
            loadStep = 5;
        }
        else if(screenState == 1)
        {
            if(subState != 5 && subState != 3 && subState != 4)
            {
                startMenu((byte)0, levelBytes[0]);
            }
        }
        else if(screenState == 9)
        {
            rankPlayers(stage);
        }
        else if(screenState == 10)
        {
            rankPlayers((byte)5);
        }
    }

    /**
     * One step per frame, in order: step 5 block tiles and panel, 4 font patterns, 3 superblocks
     * and digits, 2 car, shadow, smoke, cosine table and lines, 1 arrows, bars and icons.
     * Splitting the work lets paintLoading update its bar between steps.
     */
    private void loadResources()
    {
        if(loadStep == 5)
        {
            loadBlocks();
            panelSprite = new SpriteSheet(null, "/dakar/resources/Panel.png", (short)1, (short)0x23, bytesB, flagsA, (byte)10, frameIndexB);
        }
        else if(loadStep == 4)
        {
            loadFontPatterns();
        }
        else if(loadStep == 3)
        {
            loadSuperBlocks();
            digitSprite = new SpriteSheet(null, "/dakar/resources/numeros.png", (short)11, (short)10, cellSizeA, flagsA, (byte)9, digitSizes);
        }
        else if(loadStep == 2)
        {
            carSprite = new SpriteSheet(null, "/dakar/resources/Coche.bin", (short)21, (short)0, roadTypeA, spriteTransparent, (byte)9, spriteSizeA);
            shadowSprite = new SpriteSheet(null, "/dakar/resources/Sombra.bin", (short)5, (short)0, roadTypeB, spriteTransparent, (byte)9, spriteSizeB);

            smokeSprite = new SpriteSheet(null, "/dakar/resources/Humo.bin", (short)4, (short)0, roadTypeC, spriteTransparent, (byte)5, tileSizeB);
            loadCosTable();
            loadLines();
        }
        else if(loadStep == 1)
        {
            arrowSprite = new SpriteSheet(null, "/dakar/resources/flechas.bin", (short)16, (short)0, roadTypeF, flagsB, (byte)9, tileSizeA);
            barColorSprite = new SpriteSheet(null, "/dakar/resources/BarColor.png", (short)16, (short)21, cellSizeA, flagsB, (byte)9, barColorSizes);
            barGraySprite = new SpriteSheet(null, "/dakar/resources/BarGris.png", (short)16, (short)21, cellSizeA, flagsB, (byte)9, barGraySizes);
            iconColorSprite = new SpriteSheet(null, "/dakar/resources/Icon_Col.bin", (short)9, (short)0, roadTypeD, flagsA, (byte)10, frameIndexC);
            iconGraySprite = new SpriteSheet(null, "/dakar/resources/Icon_Gri.bin", (short)4, (short)0, roadTypeE, flagsA, (byte)9, frameIndexD);
            iconColorBig = new SpriteSheet(null, "/dakar/resources/Icon_Col.png", (short)0x23, (short)0, bytesB, flagsA, (byte)6, frameIndexC);
            new SpriteSheet(null, "/dakar/resources/Icon_Gri.png", (short)0x23, (short)0, bytesB, flagsA, (byte)6, frameIndexD);
        }
        loadStep--;
    }

    /**
     * Reads 4096 big-endian shorts (64 blocks of 64 entries), then decodes them into bank 0 as
     * they are and into bank 1 through rotateTile.
     */
    private void loadBlocks()
    {
        try
        {
            short[] blocks = new short[4096];
            InputStream in = getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
            DataInputStream din = new DataInputStream(in);
            for(int i = 0; i < 4096; i++)
            {
                blocks[i] = din.readShort();
            }
            in.close();
            buildTiles(blocks, false);
            buildTiles(blocks, true);
        }
        catch (IOException ioexception)
        {
        }
    }

    // The second bank holds the same blocks rotated, stored after the first 64.
    private void buildTiles(short[] data, boolean secondBank)
    {
        int orientFlags = secondBank ? 32 : 0;
        short block = 0;
        while(block < 64)
        {
            short base = block;
            int i = 0;
            while(i < 64)
            {
                tileCache[i] = data[i + base * 8 * 8];
                i++;
            }
            if((orientFlags & 0x20) != 0)
            {
                rotateTile();
            }
            for(i = 0; i < 64; i++)
            {
                int raw;
                // Example entry 0x01A3: low 5 bits give bitmap 3; bits 5-7 give 5, so attrFlags[5]
                // = 9, which selects mode 1 with vertical flip; the remaining bits shifted by 8
                // give pattern 1.
                tileBitmaps[(block + (secondBank ? 64 : 0)) * 8 * 8 + i] = (byte)(tileCache[i] & 0x1f);
                raw = (raw = tileCache[i]) >> 5;
                short flagIdx = attrFlags[(byte)(raw & 7)];
                int bankSel = (raw = raw >> 3) & 0xff;
                int mode = (flagIdx & 1) == 1 ? 1 : (flagIdx & 2) == 2 ? 2 : (flagIdx & 4) == 4 ? 3 : 0;
                tileAttributes[(block + (secondBank ? 64 : 0)) * 8 * 8 + i] =
                    createCharacterCommand(0, false, mode, (flagIdx & 8) == 8, (flagIdx & 16) == 16, bankSel);
            }
            block++;
        }
    }

    /**
     * Builds each cell from its row-mirrored source cell, maps the bitmap number through
     * rotateTable, flips bit 5 of the orientation code, and keeps the high byte. For example,
     * 0x0123 becomes 0x0100 | 8 | 0 = 0x0108.
     */
    private void rotateTile()
    {
        int i;
        for(i = 0; i < 64; i++)
        {
            short v = tileCache[shuffleTable[i]];
            short rot = (short)rotateTable[(byte)(v & 0x1f)];
            tileCacheTmp[i] = (short)(v & 0xff00 | rot | (short)(v & 0xe0 ^ 0x20));
        }
        for(i = 0; i < 64; i++)
        {
            tileCache[i] = tileCacheTmp[i];
        }
    }

    /**
     * Reads one colour base per glyph, then 32 bytes per glyph at two 4-bit pixels per byte. Each
     * pixel becomes base * 16 + nibble, so nibble 5 with base 7 becomes palette index 117. After
     * all 174 patterns, the 256-entry palette is copied out.
     */
    private void loadFontPatterns()
    {
        try
        {
            byte[] colorBases = null;
            byte[] glyphRow = null;
            byte[] pixels = null;
            InputStream in = (new Object()).getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
            InputStream glyphIn;
            byte colorBase;
            int counter, nibble;
            colorBases = new byte[174];
            short[] fontDims = {8, 8};
            for(counter = 0; counter < 174; counter++)
            {
                colorBases[counter] = (byte)(in.read() + 6);
            }
            in.close();
            glyphRow = new byte[32];
            pixels = new byte[64];
            int glyph;
            glyphIn = getClass().getResourceAsStream("/dakar/resources/CARACTER.BIN");

            for(glyph = 0; glyph < 174; glyph++)
            {
                for(counter = 0; counter < 32; counter++)
                {
                    glyphRow[counter] = (byte)glyphIn.read();
                }
                for(counter = 0; counter < 32; counter++)
                {
                    colorBase = colorBases[glyph];
                    pixels[counter << 1] = (byte)((glyphRow[counter] & 0xf0) >> 4);
                    pixels[(counter << 1) + 1] = (byte)(glyphRow[counter] & 0xf);
                    pixels[counter << 1] += (byte)(colorBase * 16);
                    pixels[(counter << 1) + 1] += (byte)(colorBase * 16);
                }
                setPattern(glyph, pixels);
            }
            for(counter = 0; counter < 16; counter++)
            {
                for(nibble = 0; nibble < 16; nibble++)
                {
                    setPalette(counter * 16 + nibble, palette[counter * 16 + nibble]);
                }
            }
            glyphIn.close();
        }
        catch (IOException ioexception)
        {
        }
    }

    private static void loadStage(byte course)
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
            // Each course occupies 200 bytes, one full stageMap.
            in.skip(course * 40 * 5);
            in.read(stageMap);
            in.close();
        }
        catch (IOException ioexception)
        {
        }
    }

    /**
     * Picks one of three variants and reads its 200 bytes into stageTiles.
     */
    private void loadStageTiles(byte course)
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
            // The second player keeps the first player's variant of the stage.
            if(currentPlayer != 0 && (finished[0] != 1 || raceOver != 1))
            {
                variant = lastVariant;
            }
            else
            {
                variant = (byte)randomUpTo(2);
                lastVariant = variant;
            }
            // Each course holds three variants of 200 bytes each; for example, course 2, variant 1
            // skips 2 * 600 + 200 = 1400 bytes.
            in.skip(course * 40 * 5 * 3 + variant * 40 * 5);
            in.read(stageTiles);
            in.close();
        }
        catch (IOException ioexception)
        {
        }
    }

    private static void loadSuperBlocks()
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
            in.read(superBlocks);
            in.close();
        }
        catch (IOException ioexception)
        {
        }
    }

    /**
     * The stream must hold 64 big-endian ints, read during loading step 2.
     */
    private static void loadCosTable()
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
            DataInputStream din = new DataInputStream(in);
            for(int i = 0; i < 64; i++)
            {
                cosTable[i] = din.readInt();
            }
            in.close();
            din.close();
        }
        catch (IOException ioexception)
        {
        }
    }

    private void loadStageData(byte course)
    {
        loadStage(course);
        loadStageTiles(course);
        System.gc();
    }

    private static void loadLines()
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
            DataInputStream din = new DataInputStream(in);
            for(int i = 0; i < 2559; i++)
            {
                lineData[i] = din.readShort();
            }
            din.close();
            InputStream offsetsIn = (new Object()).getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
            DataInputStream offsetsData = new DataInputStream(offsetsIn);
            for(int i = 0; i < 64; i++)
            {
                lineOffsets[i] = offsetsData.readShort();
            }
            offsetsIn.close();
            offsetsData.close();
        }
        catch (IOException ioexception)
        {
        }
    }

    /**
     * Draws the sheet's image with the clip limited to the top `dimension` rows, then restores the
     * full-screen clip.
     */
    private static void drawBackdrop(SpriteSheet sheet, short dimension)
    {
        paintGraphics.setClip(0, 0, screenWidth, dimension);
        paintGraphics.drawImage(sheet.frames[0], 0, 0, 20);
        paintGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintStageIntro(Graphics g)
    {
        drawTitleScreen((short)30);
        g.setColor(0);
        g.fillRect(0, 30, screenWidth, titleScreen.sizes[1]);
        g.setFont(normalFont);
        g.setColor(-10207403);
        // The title is drawn twice, first one pixel right in a darker colour and then on top,
        // giving a shadowed caption.
        g.drawString(labels[11] + Integer.toString(stage + 1), 61, 40 + 0 * (screenHeight - 40) / 128 - 2, 17);
        g.setColor(-1199343);
        g.drawString(labels[11] + Integer.toString(stage + 1), 60, 40 + 0 * (screenHeight - 40) / 128 - 1 - 2, 17);
        g.setFont(largeFont);
        g.drawString(labels[7], 60, 40 + 108 * (screenHeight - 40) / 128 - 2, 17);
        g.setColor(-9591905);
        g.drawString(stageNames[stage], 60, 40 + 22 * (screenHeight - 40) / 128 - 2, 17);
        g.setColor(currentPlayer == 0 ? -1165788 : -16742194);
        g.drawString(labels[currentPlayer], 60, 40 + 43 * (screenHeight - 40) / 128 - 2, 17);
        g.drawString(labels[14], 60, 40 + 57 * (screenHeight - 40) / 128 - 2, 17);
        paintPauseBar(g);
    }

    /**
     * Lists playerCount + 1 entries in rank order, coloured by owner. A player who ran out shows
     * labels[5] instead of a time, and each later entry shows its gap to the leader.
     */
    private void paintRankings(Graphics g)
    {
        drawTitleScreen((short)30);
        g.setColor(-13434880);
        g.fillRect(0, 30, screenWidth, titleScreen.sizes[1]);
        g.setFont(largeFont);
        g.setColor(-9591905);
        g.drawString(labels[11] + Integer.toString(stage + 1) + labels[12], 61, 40 + -4 * (screenHeight - 40) / 128 - 2, 17);
        int y = 0;
        for(y = 0; y < playerCount + 1; y++)
        {
            g.setColor(playerColors[INVISIBLE[y + 3]]);
            // A single player who leads the reference with a time not above the stored record
            // blinks labels[3]. On the frame where raceTime is 0 the record is stored and saved.
            if(y == 0 && playerCount == 1 && INVISIBLE[3] != 2 && INVISIBLE[0] <= MainClass.hiScores[stage] && finished[INVISIBLE[y + 3]] == 0 && raceTime % 8 < 4)
            {
                g.drawString(labels[3], 9, 40 + 26 * (screenHeight - 40) / 128 - 2, 20);
                if(raceTime == 0)
                {
                    MainClass.hiScores[stage] = INVISIBLE[0];
                    MainClass.instance.saveScores((byte)0);
                }
            }
            else
            {
                g.drawString(labels[INVISIBLE[y + 3]], 9, 40 + 26 * (screenHeight - 40) / 128 + y * 14 - 2, 20);
                if(finished[INVISIBLE[y + 3]] == 1)
                {
                    g.drawString(labels[5], 49, 40 + 26 * (screenHeight - 40) / 128 + y * 14 - 2, 20);
                }
                else
                {
                    drawTime((short)70, (short)(40 + 26 * (screenHeight - 40) / 128 + y * 14), INVISIBLE[y], g);
                }
            }
            if(y > 0 && finished[INVISIBLE[y + 3]] == 0)
            {
                // The gap counts whole 1000-units; for example, 65300 after 61000 prints +4'.
                g.drawString("+" + Integer.toString(INVISIBLE[y] / 1000 - INVISIBLE[0] / 1000) + "'", 96, 40 + 26 * (screenHeight - 40) / 128 + y * 14 - 2, 20);
            }
        }

        g.setColor(-9591905);
        g.drawString(labels[7], 60, 40 + 108 * (screenHeight - 40) / 128 - 2, 17);
        paintPauseBar(g);
    }

    /**
     * Same layout as paintRankings, but for totals. The title is labels[8] after the last stage
     * and labels[9] otherwise, and the overall record check applies only at stage 3.
     */
    private void paintStageResults(Graphics g)
    {
        int y = 0;
        drawTitleScreen((short)30);
        g.setColor(-16764160);
        g.fillRect(0, 30, screenWidth, titleScreen.sizes[1]);
        g.setFont(largeFont);
        g.setColor(-1199343);
        int labelIdx = stage == 3 ? 8 : 9;
        String title = labels[labelIdx];
        g.drawString(title + labels[10], 61, 40 + -4 * (screenHeight - 40) / 128 - 2, 17);
        for(y = 0; y < playerCount + 1; y++)
        {
            g.setColor(textColors[INVISIBLE[y + 3]]);
            if(y == 0 && playerCount == 1 && INVISIBLE[3] != 2 && INVISIBLE[0] <= MainClass.hiScores[4] && raceTime % 8 < 4 && stage == 3)
            {
                g.drawString(labels[4], 9, 40 + 26 * (screenHeight - 40) / 128 - 2, 20);
                if(raceTime == 0)
                {
                    MainClass.hiScores[4] = INVISIBLE[0];
                    MainClass.instance.saveScores((byte)0);
                }
            }
            else
            {
                g.drawString(labels[INVISIBLE[y + 3]], 9, 40 + 26 * (screenHeight - 40) / 128 + y * 14 - 2, 20);
                if(finished[INVISIBLE[y + 3]] == 1)
                {
                    g.drawString(labels[5], 49, 40 + 26 * (screenHeight - 40) / 128 + y * 14 - 2, 20);
                }
                else
                {
                    drawTime((short)70, (short)(40 + 26 * (screenHeight - 40) / 128 + y * 14), INVISIBLE[y], g);
                }
            }
            if(y > 0 && finished[INVISIBLE[y + 3]] == 0)
            {
                g.drawString("+" + Integer.toString(INVISIBLE[y] / 1000 - INVISIBLE[0] / 1000) + "'", 96, 40 + 26 * (screenHeight - 40) / 128 + y * 14 - 2, 20);
            }
        }
        g.setColor(-1199343);
        g.drawString(labels[7], 60, 40 + 108 * (screenHeight - 40) / 128 - 2, 17);
        paintPauseBar(g);
    }

    /**
     * Plays the game-over sound on frame 1, blinks labels[6], and lists every player who did not
     * run out, each 16 design units below the last.
     */
    private void paintGameOver(Graphics g)
    {
        if(raceTime == 1)
        {
            playSfx(gameOverSound);
        }
        drawTitleScreen((short)30);
        g.setColor(0);
        g.fillRect(0, 30, screenWidth, titleScreen.sizes[1]);
        g.setFont(largeFont);
        g.setColor(-1199343);
        if(raceTime % 6 < 3)
        {
            g.drawString(labels[6], 60, 40 + -10 * (screenHeight - 40) / 128 - 2, 17);
        }
        g.drawString(labels[17], 60, 40 + 14 * (screenHeight - 40) / 128 - 2, 17);
        int offset = 114;
        for(int i = 0; i < playerCount; i++)
        {
            g.setColor(playerColors[i]);
            if(finished[i] == 0)
            {
                g.drawString(labels[i], 60, 40 + (offset - 80) * (screenHeight - 40) / 128 - 2, 17);
                offset += 16;
            }
        }
        g.setColor(-1199343);
        g.drawString(labels[18], 60, 40 + (offset - 80) * (screenHeight - 40) / 128 + 2 - 2, 17);
        g.drawString(labels[7], 60, 40 + 108 * (screenHeight - 40) / 128 - 2, 17);
        paintPauseBar(g);
    }

    /**
     * The title, grey bar and caption are drawn only on the first frame or after showNotify. The
     * progress box is redrawn every frame and grows by a fifth per step; for example, loadStep 3
     * fills 2/5.
     */
    private void paintLoading(Graphics g)
    {
        if(raceTime == 0 || needsRedraw)
        {
            drawTitleScreen(titleScreen.sizes[1]);
            g.setColor(-11184811);
            g.fillRect(0, 112, screenWidth, screenHeight - 112);
            g.setColor(0);
            g.fillRect(0, 112, screenWidth, 1);
            fontSprite.data[0] = 3;
            drawText(texts[2], 4, 112 + 1, 4);
            if(needsRedraw)
            {
                needsRedraw = false;
            }
        }
        g.setColor(0);
        g.fillRect(measureText(texts[2]) + 8, 118, extraBytes[0] + 2, extraBytes[1] + 2);
        g.setColor(-65536);
        g.fillRect(measureText(texts[2]) + 9, 119, extraBytes[0] / 5 * (5 - loadStep), extraBytes[1]);
    }

    /**
     * Tiles the road sheet in 7 rows of 6 frames that cycle through 0-3 with raceTime, then ruling
     * lines every 2 pixels, then hill and tree sprites nudged by random amounts. Here lineY is the
     * horizontal position and pannerX the vertical one. The hill and tree are skipped on frames
     * where raceTime divides a random period.
     */
    private void paintSplash(Graphics g)
    {
        int pannerX = 0;
        int lineY = 0;
        int startColor = raceTime % 4;
        int blockCount = randomUpTo(15) + 1;
        // Gives 0 or 1; with blockCount 4, raceTime % 4 values 0-3 give 0, 0, 1, 1.
        int offsetY = raceTime % blockCount * 2 / blockCount;
        int currentColor = 0;
        int blockHeight = 0;
        int col = 0;
        for(blockHeight = 0; blockHeight < 7; blockHeight++)
        {
            currentColor = startColor + blockHeight % 2 * 2;
            if(currentColor >= 4)
            {
                currentColor = 0;
            }
            lineY = 0;
            for(col = 0; col < 6; col++)
            {
                drawSprite(g, roadSprite, currentColor, lineY, pannerX, 0, 0);
                currentColor++;
                if(currentColor >= 4)
                {
                    currentColor = 0;
                }
                lineY += roadSprite.sizes[0];
            }
            pannerX += roadSprite.sizes[1];
        }
        g.setColor(153, 170, 0);
        for(blockHeight = 0; blockHeight < screenHeight / 2; blockHeight++)
        {
            g.fillRect(0, blockHeight * 2, screenWidth, 1);
        }
        if((raceTime % (30 + randomUpTo(5))) != 0)
        {
            drawSprite(paintGraphics, hillSprite, 0, 0 + randomUpTo(4) * offsetY, 49 + randomUpTo(3) * offsetY, 0, 0);
        }
        if((raceTime % (20 + randomUpTo(6))) != 0)
        {
            drawSprite(paintGraphics, treeSprite, 0, 41 + randomUpTo(2) * offsetY, 90 + randomUpTo(1) * offsetY, 0, 0);
        }
    }

    /**
     * Builds the scrolling strip for menu kind from menuItems, appending the current on or off
     * label to the first two options entries, and caches each item's pixel width for
     * paintMenuList.
     */
    private void startMenu(byte kind, byte index)
    {
        // Passing 127 keeps the current selection, which the options menu uses after toggling an
        // entry.
        if(index != Byte.MAX_VALUE)
        {
            menuSelected = index;
        }
        menuType = kind;
        subState = 1;
        menuText = "";
        menuTextWidths = new byte[menuItems[menuType].length];
        String item = "";
        for(int i = 0; i < menuItems[menuType].length; i++)
        {
            item = menuItems[menuType][i];
            if(menuType == 1)
            {
                if(i == 0)
                {
                    item = item + toggleLabels[MainClass.instance.stage];
                }
                if(i == 1)
                {
                    item = item + toggleLabels[MainClass.instance.credits];
                }
            }
            menuText = menuText + item;
            menuTextWidths[i] = (byte)measureText(item);
        }
        // Three copies so the scrolling strip never runs out of text.
        menuText = menuText + menuText + menuText;
    }

    /**
     * Starts the name-entry page at its first character and switches to screen 1 through
     * setScreen.
     */
    private void showNameEntry()
    {
        subState = 3;
        cursorPos = 0;
        raceTime = 0;
        setScreen((byte)1);
    }

    private void showCodeEntry()
    {
        subState = 4;
        cursorPos = 0;
        raceTime = 0;
    }

    private void showMainMenu()
    {
        subState = 0;
        submenuIndex = 0;
        raceTime = 0;
    }

    private void showHelp()
    {
        subState = 2;
        raceTime = 0;
        submenuIndex = 0;
    }

    /**
     * Dispatches on subState: 1 menu strip, 0 records, 2 help, 3 name entry, 4 code entry, 5
     * registration result.
     */
    private void paintMenu(Graphics g)
    {
        if(subState == 1)
        {
            paintMenuList(g);
        }
        else if(subState == 0)
        {
            paintStats(g);
        }
        else if(subState == 2)
        {
            paintHelp(g);
        }
        else if(subState == 3)
        {
            paintNameEntry(g, nameLetters);
        }
        else if(subState == 4)
        {
            paintNameEntry(g, codeDigits);
        }
        else if(subState == 5)
        {
            paintRegisterResult(g);
        }
    }

    /**
     * Repaints the title on frame 1, then from frame 2 on redraws the strip so the selected item
     * sits centred, with the highlighted label in the other font and the two side keys.
     */
    private void paintMenuList(Graphics g)
    {
        String label;
        if(raceTime == 1 || needsRedraw)
        {
            drawTitleScreen(titleScreen.sizes[1]);
            if(needsRedraw)
            {
                needsRedraw = false;
            }
        }
        if(raceTime > 1)
        {
            if(pressedKey == 0)
            {
                menuX = (short)(screenWidth / 2);
                for(int i = 0; i < menuItems[menuType].length; i++)
                {
                    menuX -= menuTextWidths[i];
                }
                for(int i = 0; i < menuSelected; i++)
                {
                    menuX -= menuTextWidths[i];
                }
                // The strip holds three copies of the items, and menuX places the selected item of
                // the middle copy at the centre. For example, widths {40, 30, 50}, selection 1 and
                // a 120-pixel screen give 60 - 120 - 40 - (15 - half of ">").
                menuX -= menuTextWidths[menuSelected] / 2 - measureText(">") / 2;
                g.setColor(-11184811);
                g.fillRect(0, 112, screenWidth, screenHeight - 112);
                fontSprite.data[0] = 4;
                drawText(menuText, menuX, 112 + 1, 4);
                fontSprite.data[0] = 3;
                label = "<" + menuItems[menuType][menuSelected];
                if(menuType == 1)
                {
                    if(menuSelected == 0)
                    {
                        label = label + toggleLabels[MainClass.instance.stage];
                    }
                    if(menuSelected == 1)
                    {
                        label = label + toggleLabels[MainClass.instance.credits];
                    }
                }
                drawText(label, screenWidth / 2 - menuTextWidths[menuSelected] / 2 - measureText(">") / 2 - 1, 112 + 1, 4);
            }
            g.setColor(0);
            g.fillRect(0, 112, screenWidth, 1);
            g.fillRect(0, 112, 20, screenHeight - 112);
            // pressedKey is nonzero only while handleFire runs, and handleFire forces a repaint
            // then, so the side button flashes for that key.
            if(pressedKey != 0 &&
               (getGameAction(pressedKey) == 9 || getGameAction(pressedKey) == 11 || pressedKey == 21) ||
               pressedKey != 0 && getGameAction(pressedKey) == 8)
            {
                g.setColor(-33024);
                g.fillRect(1, 113, 18, screenHeight - 112 - 2);
            }
            g.setColor(0);
            g.fillRect(screenWidth - 20, 112, 20, screenHeight - 112);
            if(pressedKey != 0 &&
               (getGameAction(pressedKey) == 10 || getGameAction(pressedKey) == 12 || pressedKey == 22) ||
               pressedKey != 0 && getGameAction(pressedKey) == 8)
            {
                g.setColor(-33024);
                g.fillRect(screenWidth - 19, 113, 18, screenHeight - 112 - 2);
            }
            drawText(texts[10], 3, 112 + 1, 4);
            drawText(texts[10], screenWidth - 17, 112 + 1, 4);
        }
    }

    /**
     * Draws the frame and prompts once, then every frame draws five 18-pixel boxes 19 pixels apart
     * with the cursor box highlighted. In code entry, registerState 2 or 3 adds its message.
     */
    private void paintNameEntry(Graphics g, char[] letters)
    {
        if(raceTime == 1 || needsRedraw)
        {
            int titleIndex = subState == 3 ? 12 : 29;
            paintHeader(g, (byte)titleIndex, (byte)7, (byte)10);
            drawText(texts[titleIndex + 1], screenWidth / 2, 75, 1);
            g.setColor(-33024);
            g.fillRect(40, 110, 96, 20);
            drawText("<", 32, 111, 1);
            drawText(">", 143, 111, 1);
            drawText("^", screenWidth / 2, 93, 1);
            drawText("_", screenWidth / 2, 131, 1);
            if(needsRedraw)
            {
                needsRedraw = false;
            }
        }
        if(raceTime > 1)
        {
            int i = 0;
            for(i = 0; i < 5; i++)
            {
                int color = -11184811;
                if(i == cursorPos)
                {
                    color = -33024;
                }
                g.setColor(color);
                g.fillRect(41 + i * 19, 111, 18, 18);
                drawText(new String(letters, i, 1), 46 + i * 19, 111 + 2, 4);
            }
        }
        if(subState == 4)
        {
            if(registerState == 2)
            {
                paintHeader(g, (byte)14, (byte)7, (byte)7);
                drawText(texts[18], screenWidth / 2, 140, 1);
            }
            else if(registerState == 3)
            {
                paintHeader(g, (byte)14, (byte)7, (byte)7);
                drawText(texts[19], screenWidth / 2, 140, 1);
            }
        }
    }

    /**
     * Ignored unless registerState is 0 or 2. A confirm-type key, or state 2, shows registerState
     * 1 at once and ends in name entry. Game actions 9, 11 or key 21 return to the menu list, and
     * any other key does nothing.
     */
    private void handleOnlineKey(int key)
    {
        keyPending = 0;
        if(registerState != 0 && registerState != 2)
        {
            return;
        }
        if((key != 0 && (getGameAction(key) == 10 || getGameAction(key) == 12 || key == 22)) ||
           (key != 0 && getGameAction(key) == 8) || registerState == 2)
        {
            try
            {
                registerState = 1;
                repaint();
                serviceRepaints();
                throw new Exception("User Not Registered");
            }
            catch (Exception e)
            {
                if(e.getMessage() != null && e.getMessage().equals("User Not Registered"))
                {
                    showNameEntry();
                    return;
                }
                registerState = 6;
                repaint();
                serviceRepaints();
            }
        }
        else if(key == 0 || (getGameAction(key) != 9 && getGameAction(key) != 11 && key != 21))
        {
            return;
        }
        subState = 1;
        setScreen((byte)1);
    }

    /**
     * At stage 4 (after the last stage) it scores player 0's total against par[4]; otherwise it
     * sums player 0's per-stage scores for the stages before the current one.
     */
    private int computeTotalScore()
    {
        if(stage == 4)
        {
            return computeScore(totalTimes[0], (byte)4);
        }
        int total = 0;
        for(int i = 0; i < stage; i++)
        {
            total += computeScore(update[0][i], (byte)i);
        }
        return total;
    }

    /**
     * Confirm keys either move from name entry to code entry, or end code entry with registerState
     * 3 shown at once and return to the menu list. LEFT and RIGHT move the cursor round positions
     * 0-4, and UP and DOWN change the character at the cursor.
     */
    private void handleCharKey(int key)
    {
        if((key != 0 && (getGameAction(key) == 10 || getGameAction(key) == 12 || key == 22)) ||
           (key != 0 && getGameAction(key) == 8) || (key != 0 &&
           (getGameAction(key) == 9 || getGameAction(key) == 11 || key == 21)))
        {
            if(subState == 3)
            {
                String name = new String(nameLetters);
                showCodeEntry();
                return;
            }
            String code = new String(codeDigits);
            try
            {
                registerState = 2;
                throw new Exception();
            }
            catch (Exception e)
            {
                registerState = 3;
                repaint();
                serviceRepaints();
            }
            subState = 1;
            setScreen((byte)1);
            return;
        }
        else if(key != 0 && getGameAction(key) == 2)
        {
            cursorPos--;
            if(cursorPos < 0)
            {
                cursorPos = 4;
                return;
            }
        }
        else if(key != 0 && getGameAction(key) == 5)
        {
            cursorPos++;
            if(cursorPos > 4)
            {
                cursorPos = 0;
                return;
            }
        }
        else
        {
            // Letters cycle through A-Z and digits through 0-9.
            char[] arr;
            byte val = 0;
            char base = 0;
            // For example, UP on 'A' gives '@', which wraps to 'Z'; DOWN on 'Z' gives '[', which
            // wraps to 'A'. Digits wrap the same way between '0' and '9'.
            if(key != 0 && getGameAction(key) == 1)
            {
                if(subState == 3)
                {
                    nameLetters[cursorPos]--;
                    if(nameLetters[cursorPos] != '@')
                    {
                        return;
                    }
                    arr = nameLetters;
                    val = cursorPos;
                    base = 90;
                }
                else
                {
                    codeDigits[cursorPos]--;
                    if(codeDigits[cursorPos] >= 48)
                    {
                        return;
                    }
                    arr = codeDigits;
                    val = cursorPos;
                    base = 57;
                }
            }
            else
            {
                if(key == 0 || getGameAction(key) != 6)
                {
                    return;
                }
                if(subState == 3)
                {
                    nameLetters[cursorPos]++;
                    if(nameLetters[cursorPos] != '[')
                    {
                        return;
                    }
                    arr = nameLetters;
                    val = cursorPos;
                    base = 65;
                }
                else
                {
                    codeDigits[cursorPos]++;
                    if(codeDigits[cursorPos] <= 57)
                    {
                        return;
                    }
                    arr = codeDigits;
                    val = cursorPos;
                    base = 48;
                }
            }
            arr[val] = base;
        }
    }

    /**
     * Draws the score page once, then every frame overlays the message chosen by registerState
     * 1-6; with 0 only the page shows.
     */
    private void paintRegisterResult(Graphics g)
    {
        String message;
        if(raceTime == 1 || needsRedraw)
        {
            paintHeader(g, (byte)14, (byte)15, (byte)16);
            drawText(texts[21], screenWidth / 2, 40 + 68 * (screenHeight - 40) / 128, 1);
            drawText(texts[22], screenWidth / 2, 40 + 82 * (screenHeight - 40) / 128, 1);
            drawText(texts[24], screenWidth / 2, 40 + -20 * (screenHeight - 40) / 128, 1);
            message = Integer.toString(resultTime);
            drawText(message, screenWidth / 2, 40 + 0 * (screenHeight - 40) / 128, 1);
            if(needsRedraw)
            {
                needsRedraw = false;
            }
        }
        if(registerState == 1)
        {
            paintHeader(g, (byte)14, (byte)7, (byte)7);
            drawText(texts[17], screenWidth / 2, 40 + 60 * (screenHeight - 40) / 128, 1);
            return;
        }
        if(registerState == 2)
        {
            paintHeader(g, (byte)14, (byte)7, (byte)7);
            drawText(texts[18], screenWidth / 2, 40 + 60 * (screenHeight - 40) / 128, 1);
            return;
        }
        if(registerState == 3)
        {
            paintHeader(g, (byte)14, (byte)7, (byte)7);
            drawText(texts[19], screenWidth / 2, 40 + 60 * (screenHeight - 40) / 128, 1);
            return;
        }
        if(registerState == 4)
        {
            paintHeader(g, (byte)14, (byte)7, (byte)7);
            drawText(texts[20], screenWidth / 2, 40 + 60 * (screenHeight - 40) / 128, 1);
            return;
        }
        if(registerState == 5)
        {
            paintHeader(g, (byte)14, (byte)7, (byte)7);
            drawText(texts[23], screenWidth / 2, 40 + 60 * (screenHeight - 40) / 128, 1);
            return;
        }
        if(registerState == 6)
        {
            paintHeader(g, (byte)14, (byte)7, (byte)7);
            drawText(texts[28], screenWidth / 2, 40 + 60 * (screenHeight - 40) / 128, 1);
            return;
        }
    }

    /**
     * Page 0 lists the four stage records, and page 1 shows the overall record plus a three-line
     * score message when MainClass.score beats stage 0's score for the reference time. The arrows
     * show which way another page lies.
     */
    private void paintStats(Graphics g)
    {
        if(raceTime == 1 || needsRedraw)
        {
            paintHeader(g, (byte)5, (byte)4, (byte)3);
            String paddedMin;
            if(submenuIndex == 0)
            {
                for(int stageIdx = 0; stageIdx < 4; stageIdx++)
                {
                    paddedMin = MainClass.hiScores[stageIdx] % 60000 < 10000 ? "0" : "";
                    String line = labels[11] + Integer.toString(stageIdx + 1) + "  " + Integer.toString(MainClass.hiScores[stageIdx] / 60000) + "h"
                        + paddedMin + Integer.toString(MainClass.hiScores[stageIdx] % 60000 / 1000) + "'" + Integer.toString(MainClass.hiScores[stageIdx] % 1000 / 100) + "''";
                    drawText(line, 60, 40 + (65 + 25 * stageIdx - 80) * (screenHeight - 40) / 128 - 2, 1);
                }
            }
            else
            {
                drawText(labels[15], 60, 54, 1);
                paddedMin = MainClass.hiScores[4] % 60000 < 10000 ? "0" : "";
                drawText(Integer.toString(MainClass.hiScores[4] / 60000) + "h"
                    + paddedMin + Integer.toString(MainClass.hiScores[4] % 60000 / 1000) + "'" + Integer.toString(MainClass.hiScores[4] % 1000 / 100) + "''", 60, 40 + -6 * (screenHeight - 40) / 128 - 2, 1);
                if(MainClass.score > computeScore(defaultScores[0], (byte)0))
                {
                    drawText(texts[25], 60, 40 + 24 * (screenHeight - 40) / 128 - 2, 1);
                    drawText(texts[26], 60, 40 + 44 * (screenHeight - 40) / 128 - 2, 1);
                    drawText(Integer.toString(MainClass.score) + texts[27], 60, 40 + 64 * (screenHeight - 40) / 128 - 2, 1);
                }
            }
            if(needsRedraw)
            {
                needsRedraw = false;
            }
        }
        if(submenuIndex > 0)
        {
            drawText("^", screenWidth / 2, 112, 1);
        }
        if(submenuIndex < 1)
        {
            drawText("_", screenWidth / 2, 112 + 5, 1);
        }
    }

    /**
     * Pages 0 and 1 are text only. Pages 2-8 show big icon frame submenuIndex - 2 above their
     * text. The first line of each page is centred, and later lines are left-aligned 12 pixels
     * apart.
     */
    private void paintHelp(Graphics g)
    {
        int i;
        if(raceTime == 1 || needsRedraw)
        {
            paintHeader(g, (byte)6, (byte)7, (byte)3);
            if(submenuIndex < 2)
            {
                drawText(helpTexts[submenuIndex][0], screenWidth / 2, 29, 1);
                for(i = 0; i < helpTexts[submenuIndex].length - 1; i++)
                {
                    drawText(helpTexts[submenuIndex][i + 1], 19, 29 + 12 * (i + 1), 4);
                }
            }
            else if(submenuIndex < 9)
            {
                drawSprite(g, iconColorBig, submenuIndex - 2, screenWidth / 2 - frameIndexC[0] / 2, 29, 20, 0);
                drawText(helpTexts[submenuIndex][0], screenWidth / 2, 31 + frameIndexC[1], 1);
                for(i = 0; i < helpTexts[submenuIndex].length - 1; i++)
                {
                    drawText(helpTexts[submenuIndex][i + 1], 19, 31 + frameIndexC[1] + 12 * (i + 1), 4);
                }
            }
            if(needsRedraw)
            {
                needsRedraw = false;
            }
        }
        if(submenuIndex > 0)
        {
            drawText("^", screenWidth / 2, 112, 1);
        }
        if(submenuIndex < helpTexts.length - 1)
        {
            drawText("_", screenWidth / 2, 112 + 5, 1);
        }
    }

    /**
     * Common page frame: title backdrop, a filled box inset 9 pixels (4 on the registration
     * pages), a title bar, and the bottom bar with a left label and a right-aligned label.
     */
    private void paintHeader(Graphics g, byte titleIndex, byte leftIndex, byte rightIndex)
    {
        drawTitleScreen(titleScreen.sizes[1]);

        int[] x = {9, screenWidth - 9 + 1, screenWidth - 9 + 1, 9};
        int[] y = {9, 9, screenHeight - 9, screenHeight - 9};
        if(subState == 5 || subState == 3 || subState == 4)
        {
            x[0] = 4;
            x[1] = screenWidth - 4 + 1;
            x[2] = screenWidth - 4 + 1;
            x[3] = 4;
        }
        paintGraphics.setColor(-816491179);
        paintGraphics.fillRect(x[0], y[0], x[1] - x[0], y[2] - y[0]);
        fontSprite.data[0] = 3;

        g.setColor(-33024);
        g.fillRect(9, 9, screenWidth - 18, 17);
        drawText(texts[titleIndex], screenWidth / 2, 11, 1);

        g.setColor(-11184811);
        g.fillRect(0, 112, screenWidth, screenHeight - 112);
        g.setColor(0);
        g.fillRect(0, 112, screenWidth, 1);
        drawText(texts[leftIndex], 2, 112 + 1, 4);
        drawText(texts[rightIndex], screenWidth - 2, 112 + 1, 8);
    }

    /**
     * Main menu: 0 records, 1 help, 2 new game with the player-count menu, 3 options, 4 exit. The
     * player-count menu sets 1 or 2 players and advances from screen 1 to the stage intro. In
     * options, entries 0 and 1 toggle and any other entry saves and returns.
     */
    private void selectMenuItem()
    {
        if(menuType == 0)
        {
            if(menuSelected == 0)
            {
                showMainMenu();
                return;
            }
            if(menuSelected == 1)
            {
                showHelp();
                return;
            }
            if(menuSelected == 2)
            {
                resetRace();
                startMenu((byte)2, levelBytes[2]);
                return;
            }
            if(menuSelected == 3)
            {
                startMenu((byte)1, levelBytes[1]);
                return;
            }
            if(menuSelected == 4)
            {
                MainClass.exitGame();
                return;
            }
        }
        else if(menuType == 2)
        {
            if(menuSelected == 0)
            {
                playerCount = 1;
                setScreen((byte)127);
                return;
            }
            if(menuSelected == 1)
            {
                playerCount = 2;
                setScreen((byte)127);
                return;
            }
            if(menuSelected == 2)
            {
                startMenu((byte)0, levelBytes[0]);
                return;
            }
        }
        else if(menuType == 1)
        {
            if(menuSelected == 0)
            {
                // ~x & 1 turns 0 into 1 and any odd value into 0; rebuilding with 127 refreshes
                // the labels and keeps the cursor.
                MainClass.instance.stage = (byte)(~MainClass.instance.stage & 1);
                startMenu((byte)1, (byte)127);
                return;
            }
            if(menuSelected == 1)
            {
                MainClass.instance.credits = (byte)(~MainClass.instance.credits & 1);
                startMenu((byte)1, (byte)127);
                return;
            }
            startMenu((byte)0, levelBytes[0]);
            MainClass.instance.saveScores((byte)0);
        }
    }

    /**
     * Game actions 10, 12 and key 22 go back to the main menu; 9, 11 and key 21 call the MainClass
     * score loader for the current page and save. UP and DOWN move between pages 0 and 1. raceTime
     * is reset so that the page is redrawn when it next reaches 1.
     */
    private void handleRecordsKey(int key)
    {
        if((key != 0 && (getGameAction(key) == 10 || getGameAction(key) == 12 || key == 22)))
        {
            startMenu((byte)0, levelBytes[0]);
        }
        else if((key != 0 && (getGameAction(key) == 9 || getGameAction(key) == 11 || key == 21)))
        {
            if(submenuIndex == 0)
            {
                MainClass.loadScoreTable();
            }
            else
            {
                MainClass.loadExtraScore();
            }
            MainClass.instance.saveScores((byte)0);
        }
        else if(key != 0 && getGameAction(key) == 1 && submenuIndex != 0)
        {
            submenuIndex--;
        }
        else if(key != 0 && getGameAction(key) == 6 && submenuIndex < 1)
        {
            submenuIndex++;
        }
        raceTime = 0;
    }

    /**
     * Help paging: the back keys return to the main menu, and UP and DOWN move within helpTexts.
     * raceTime is reset so the new page is drawn on the next frame.
     */
    private void handleMenuSelect(int key)
    {
        if((key != 0 && (getGameAction(key) == 10 || getGameAction(key) == 12 || key == 22)))
        {
            startMenu((byte)0, levelBytes[0]);
        }
        else if(key != 0 && getGameAction(key) == 1 && submenuIndex != 0)
        {
            submenuIndex--;
        }
        else if(key != 0 && getGameAction(key) == 6 && submenuIndex < helpTexts.length - 1)
        {
            submenuIndex++;
        }
        raceTime = 0;
    }

    /**
     * Each byte minus 32 selects a glyph frame, and x advances by that glyph's width from
     * animFrames. Anchor 8 right-aligns, 1 centres and any other value left-aligns.
     * fontSprite.data[0] equal to 3 selects fontSprite; any other value selects altFontSprite.
     */
    private void drawText(String text, int x, int y, int anchor)
    {
        byte[] bytes = text.getBytes();
        int width = measureText(text);
        if(anchor == 8)
        {
            x -= width;
        }
        else if(anchor == 1)
        {
            x -= width / 2;
        }
        for(int i = 0; i < text.length(); i++)
        {
            if(x > -10 || x < screenWidth)
            {
                if(fontSprite.data[0] == 3)
                {
                    drawSprite(paintGraphics, fontSprite, bytes[i] - 32, x, y, 20, 0);
                }
                else
                {
                    drawSprite(paintGraphics, altFontSprite, bytes[i] - 32, x, y, 20, 0);
                }
            }
            x += animFrames[bytes[i] - 32];
        }
    }

    /**
     * Sums the same per-glyph widths drawText advances by, so the two always agree for a string.
     */
    private static int measureText(String text)
    {
        byte[] bytes = text.getBytes();
        int length = text.length();
        int total = 0;
        for(int i = 0; i < length; i++)
        {
            total += animFrames[bytes[i] - 32];
        }
        return total;
    }

    /**
     * Draws the paused banner with texts[31] across the screen at y 44 while mediaHandler is
     * nonzero.
     */
    private void paintPauseBar(Graphics g)
    {
        if(mediaHandler != 0)
        {
            g.setColor(0);
            g.fillRect(9, 44, screenWidth - 18, 14);
            g.setColor(-11184811);
            g.fillRect(10, 45, screenWidth - 20, 12);
            g.setColor(-33024);
            g.fillRect(10, 45, screenWidth - 20, 12);
            g.setFont(largeFont);
            g.setColor(-1);
            g.drawString(texts[31], screenWidth / 2, 45, 17);
        }
    }

    private void drawTitleScreen(short height)
    {
        drawBackdrop(titleScreen, height);
    }

    /**
     * Keys are ignored during the first four frames of an unpaused screen. Game actions 9-12,
     * codes 21 and 22, and FIRE outside the race or while paused go to handleFire. Otherwise UP
     * and DOWN go to the menus, LEFT or '4' and RIGHT or '6' move menus or steer, and '5' or FIRE
     * sets race key 3.
     */
    protected final void keyPressed(int key)
    {
        if(raceTime <= 4 && mediaHandler == 0)
        {
            return;
        }
        if((key != 0 && (getGameAction(key) == 9 || getGameAction(key) == 11 || key == 21)) ||
           (key != 0 && (getGameAction(key) == 10 || getGameAction(key) == 12 || key == 22)) ||
           (key != 0 && getGameAction(key) == 8 && (screenState != 4 || mediaHandler != 0)))
        {
            pressedKey = (byte)key;
            handleFire(key);
            pressedKey = 0;
            return;
        }
        if(key != 0 && getGameAction(key) == 1)
        {
            handleUp(key);
        }
        else if(key != 0 && getGameAction(key) == 6)
        {
            handleDown(key);
        }
        else if((key != 0 && getGameAction(key) == 2) || key == 52)
        {
            moveUpMenu(key, 1);
        }
        else if((key != 0 && getGameAction(key) == 5) || key == 54)
        {
            moveDownMenu(key, 2);
        }
        else if(key == 53 || (key != 0 && getGameAction(key) == 8))
        {
            handleGameKey(3);
        }
        // On the splash, intro and result screens any key left unhandled above also advances to
        // the next screen when not paused.
        if(mediaHandler == 0 && screenState != 1 && screenState != 2 && screenState != 4)
        {
            pendingScreen = 127;
        }
    }

    /**
     * Clears the race input on any release, whichever key was held.
     */
    protected final void keyReleased(int key)
    {
        keyHeld = 0;
    }

    /**
     * In the menus, it first repaints so the pressed side key shows, then hands the key to the
     * handler for the current subState. On the splash, intro, ranking, result and game-over
     * screens it requests the next screen.
     */
    private void handleFire(int key)
    {
        if(screenState == 1)
        {
            repaint();
            serviceRepaints();
            if(subState == 1)
            {
                selectMenuItem();
                return;
            }
            if(subState == 0)
            {
                handleRecordsKey(key);
                return;
            }
            if(subState != 3 && subState != 4)
            {
                if(subState == 5)
                {
                    handleOnlineKey(key);
                    return;
                }
                handleMenuSelect(key);
                return;
            }
            handleCharKey(key);
            return;
        }
        if(screenState == 3 || screenState == 9 || screenState == 10 ||
           screenState == 7 || screenState == 8)
        {
            pendingScreen = 127;
        }
    }

    private void handleUp(int key)
    {
        if(screenState == 1)
        {
            if(subState == 2)
            {
                handleMenuSelect(key);
                return;
            }
            if(subState == 0)
            {
                handleRecordsKey(key);
                return;
            }
            if(subState == 3 || subState == 4)
            {
                handleCharKey(key);
            }
        }
    }

    private void handleDown(int key)
    {
        if(screenState == 1)
        {
            if(subState == 2)
            {
                handleMenuSelect(key);
                return;
            }
            if(subState == 0)
            {
                handleRecordsKey(key);
                return;
            }
            if(subState == 3 || subState == 4)
            {
                handleCharKey(key);
            }
        }
    }

    /**
     * In the menu strip, it steps the selection back with wraparound; landing on levelBytes for
     * this menu rebuilds the strip. In character entry the key is passed to handleCharKey, and in
     * the race it sets keyHeld.
     */
    private void moveUpMenu(int key, int held)
    {
        if(screenState == 1)
        {
            if(subState == 3 || subState == 4)
            {
                handleCharKey(key);
                return;
            }
            if(subState == 1)
            {
                menuSelected--;
                if(menuSelected < 0)
                {
                    menuSelected = (byte)(menuItems[menuType].length - 1);
                }
                menuX += menuTextWidths[menuSelected];
                if(levelBytes[menuType] == menuSelected)
                {
                    startMenu(menuType, levelBytes[menuType]);
                    return;
                }
            }
        }
        else if(screenState == 4)
        {
            keyHeld = (byte)held;
        }
    }

    /**
     * Sets the race input only on the race screen; in other screens the key is ignored here.
     */
    private void handleGameKey(int key)
    {
        if(screenState == 4)
        {
            keyHeld = (byte)key;
        }
    }

    /**
     * Mirror of moveUpMenu: it moves menuX by the old item's width, then advances the selection
     * with wraparound.
     */
    private void moveDownMenu(int key, int held)
    {
        if(screenState == 1)
        {
            if(subState == 3 || subState == 4)
            {
                handleCharKey(key);
                return;
            }
            if(subState == 1)
            {
                menuX -= menuTextWidths[menuSelected];
                menuSelected++;
                if(menuSelected > menuItems[menuType].length - 1)
                {
                    menuSelected = 0;
                }
                if(levelBytes[menuType] == menuSelected)
                {
                    startMenu(menuType, levelBytes[menuType]);
                    return;
                }
            }
        }
        else if(screenState == 4)
        {
            keyHeld = (byte)held;
        }
    }

    /**
     * Draws the current screen, pushes the frame buffer to the display, and queues run, which
     * requests the next paint, so each paint schedules the next frame.
     */
    protected final synchronized void paint(Graphics g)
    {
        if(!MainClass.gameRunning)
        {
            return;
        }
        // The first Graphics object is stored for the static drawing helpers and kept for later
        // frames.
        if(paintGraphics == null)
        {
            paintGraphics = g;
        }
        paintScreen(g);
        drawFrameBuffer(0, 0);
        Display.getDisplay(MainClass.instance).callSerially(this);
    }

    /**
     * Hiding the canvas pauses the game on every screen except splash, loading and menus.
     */
    protected final void hideNotify()
    {
        if(screenState != 7 && screenState != 2 && screenState != 1)
        {
            mediaHandler = -1;
        }
    }

    /**
     * Forces the menu pages and the race tile map to redraw fully, because their static parts are
     * otherwise drawn only once.
     */
    protected final void showNotify()
    {
        needsRedraw = true;
        redrawAll = true;
    }

    // Draws a sprite 8x8 cell by cell through pattern 255, using palette slots 240-255.
    private void drawSpriteFrame(byte[] pixelData, int x, int y, int frame, int width, int height, byte palette, int flags, boolean transparent)
    {
        int cols = width / 8;

        int rows = height / 8;
        byte[] pixelBuf = new byte[64];
        // Each sprite draws from palette slots 240-255, loaded from bank `palette` of the colour
        // table, so its pixel values 0-15 are offset by 240 below.
        for(int k = 0; k < 16; k++)
        {
            setPalette(240 + (int)k, GameCanvas.palette[palette * 16 + k]);
        }
        byte[] tiles_a = new byte[cols * rows];
        byte[] tiles_b = new byte[cols * rows];
        for(int r = 0; r < rows; r++)
        {
            for(int c = 0; c < cols; c++)
            {
                tiles_a[r * cols + c] = (byte)(r * cols + c);
            }
        }
        byte[] tiles = tiles_a;
        byte[] otherTiles = tiles_b;

        // Flags transform the grid of cell numbers before drawing. Flag 1 selects mode 1,
        // otherwise flag 2 reverses the grid with mode 2 and flag 4 selects mode 3; flag 16 then
        // mirrors columns and flag 8 mirrors rows. Each cell is still drawn with the matching mode
        // and flip bits.
        int mode = 0;
        boolean vflip = false;
        boolean hflip = false;
        if((flags & 1) != 1)
        {
            if((flags & 2) == 2)
            {
                mode = 2;
                for(int r = 0; r < rows; r++)
                {
                    for(int c = 0; c < cols; c++)
                    {
                        otherTiles[(rows - 1 - r) * cols + (cols - 1 - c)] = tiles[r * cols + c];
                    }
                }
                byte[] swap = tiles;
                tiles = otherTiles;
                otherTiles = swap;
            }
            else if((flags & 4) == 4)
            {
                mode = 3;
                for(int r = 0; r < rows; r++)
                {
                    for(int c = 0; c < cols; c++)
                    {
                        otherTiles[(cols - 1 - c) * cols + r] = tiles[r * cols + c];
                    }
                }
                byte[] swap = tiles;
                tiles = otherTiles;
                otherTiles = swap;
            }
        }
        else
        {
            mode = 1;
            for(int r = 0; r < rows; r++)
            {
                for(int c = 0; c < cols; c++)
                {
                    otherTiles[c * cols + (rows - 1 - r)] = tiles[r * cols + c];
                }
            }
            byte[] swap = tiles;
            tiles = otherTiles;
            otherTiles = swap;
        }
        if((flags & 16) == 16)
        {
            hflip = true;
            for(int r = 0; r < rows; r++)
            {
                for(int c = 0; c < cols; c++)
                {
                    otherTiles[r * cols + (cols - 1 - c)] = tiles[r * cols + c];
                }
            }
            byte[] swap = tiles;
            tiles = otherTiles;
            otherTiles = swap;
        }
        if((flags & 8) == 8)
        {
            vflip = true;
            for(int r = 0; r < rows; r++)
            {
                for(int c = 0; c < cols; c++)
                {
                    otherTiles[(rows - 1 - r) * cols + c] = tiles[r * cols + c];
                }
            }
            tiles = otherTiles;
        }
        // Cells are drawn row by row at 8-pixel steps from (x, y). Each cell's 64 pixels come from
        // this frame's block at the cell number chosen above.
        for(int r = 0; r < rows; r++)
        {
            for(int c = 0; c < cols; c++)
            {
                int base = frame * width * height + tiles[r * cols + c] * 8 * 8;
                for(int p = 0; p < 64; p++)
                {
                    // For example, value 5 becomes palette index 245; value 0 stays 0 when
                    // transparent, otherwise it becomes 240.
                    pixelBuf[p] = (byte)(transparent && pixelData[base + p] == 0 ? 0 : pixelData[base + p] + 240);
                }
                setPattern(255, pixelBuf);
                drawSpriteChar(
                    createCharacterCommand(0, transparent, mode, vflip, hflip, 255),
                    (short)(x + c * 8), (short)(y + r * 8));
            }
        }
    }

    /**
     * Sprites starting below the screen are skipped. Binary sheets go through drawSpriteFrame.
     * Image sheets are drawn by clipping to the frame's rectangle and offsetting the whole image
     * so that the frame lands at (x, y).
     */
    public final void drawSprite(Graphics g, SpriteSheet sprite, int frame, int x, int y, int anchor, int flags)
    {
        if(y >= screenHeight)
        {
            return;
        }
        if(sprite.binary)
        {
            drawSpriteFrame(sprite.pixels, x, y, frame, sprite.sizes[0], sprite.sizes[1], sprite.data[frame], flags, sprite.solid[0]);
        }
        else
        {
            try
            {
                int sourceY, textY;
                short textX, textY_Width;
                // With at most two sizes, frames form a uniform grid of sizes[0] by sizes[1];
                // otherwise each frame has four entries: width, height, source x and source y.
                // sourceY holds the horizontal source offset and textY the vertical one.
                if(sprite.sizes.length <= 2)
                {
                    textX    = sprite.sizes[0];
                    textY_Width = sprite.sizes[1];
                    // Row-major grid: for example, 16-pixel frames in a 64-pixel-wide image give 4
                    // per row, so frame 6 comes from column 2, row 1. Flipped sheets count down
                    // columns instead.
                    if(!sprite.flipped)
                    {
                        int columnsPerRow = sprite.frames[0].getWidth() / textX;
                        sourceY = frame % columnsPerRow * textX;
                        textY   = frame / columnsPerRow * textY_Width;
                    }
                    else
                    {
                        int rowsPerColumn = sprite.frames[0].getHeight() / textY_Width;
                        sourceY = frame / rowsPerColumn * textX;
                        textY   = frame % rowsPerColumn * textY_Width;
                    }
                }
                else
                {
                    textX      = sprite.sizes[frame * 4 + 0];
                    textY_Width = sprite.sizes[frame * 4 + 1];
                    sourceY    = sprite.sizes[frame * 4 + 2];
                    textY      = sprite.sizes[frame * 4 + 3];
                }
                // The caller's clip is saved and restored afterwards so that later drawing is not
                // limited to this frame's rectangle.
                int oldClipX      = g.getClipX();
                int oldClipY      = g.getClipY();
                int oldClipWidth  = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();
                try
                {
                    g.setClip(x, y, textX, textY_Width);
                    g.drawImage(sprite.frames[0], x - sourceY, y - textY, anchor);
                }
                catch (Exception interruptedexception) { }
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
            catch (Exception ex) { }
        }
    }
}
