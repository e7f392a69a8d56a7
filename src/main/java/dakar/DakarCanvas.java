/*
 * Runs the game's screens and the race on one full-screen canvas, with run() acting as the frame
 * loop: it waits out the 50 ms gap, advances state in tick(), repaints, then passes itself back to
 * Display.callSerially. The screen field picks both the update branch in tick() and the draw
 * method in drawState(), and setScreen(Byte.MAX_VALUE) steps from the current screen to its
 * successor (intro 7, loading 2, menu 1, stage info 3, race 4; then results 9, standings 10, and 3
 * again or final 8). Key handlers mostly set pendingScreen, keyCode or overlay instead of
 * switching directly, so most changes take effect at the start of the next tick. During a race the
 * track is looked up through stage, super-block and block tables read from resources, and
 * drawWorld alternates between two board images so only newly exposed tile strips are drawn each
 * frame. Much of the state is static and is shared with Player and MainClass.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DakarCanvas extends FullCanvas implements Runnable, GameConstants {
   /**
    * Non-zero while the pause panel is up; handleKey and hideNotify set it to -1. While it is
    * non-zero, tick stops counting frames and skips updateRace, and playSound stays silent.
    */
   public static byte overlay;
   public static SpriteSheet fontSheet;
   /**
    * Counts down from 5 on the loading screen; loadAssets loads one resource group per value and
    * drawLoading fills the bar by (5 - loadPhase) fifths.
    */
   private byte loadPhase;
   public static DirectGraphics backDirect;
   public static Graphics backGraphics;
   public static SpriteSheet tileSpritesB;
   public static SpriteSheet tileSprites;
   public static Image frameImage;
   /**
    * 4096 shorts from BLOQUES.BIN: 64 blocks of 8 by 8 tile cells, indexed block * 64 + row * 8 +
    * column by tileInRow and tileInColumn.
    */
   public static short[] blockData;
   /**
    * Filled by sortScores: indexes 0 to 2 hold times in ascending order and indexes 3 to 5 the
    * matching ids, where 0 and 1 are players and 2 is the reference time.
    */
   public static int[] scoreList;
   private int offsetX;
   private int offsetY;
   private byte soloVariant;
   /**
    * Highlighted pause-panel row, 0 or 1. Closing the panel with row 1 selected sends the game
    * back to the menu; row 0 resumes.
    */
   public static byte menuCursor;
   private byte pageIndex;
   /**
    * World x of the board's top-left corner, set by updateCamera without wrapping; drawWorld folds
    * it into 0..3839 as worldX.
    */
   public static int cameraX;
   public static int prevCameraX;
   private int worldX;
   public static int cameraY;
   public static int prevCameraY;
   private int worldY;
   /**
    * World x of the first column of the newly exposed strip, already wrapped by wrapAdd or
    * wrapSub.
    */
   private int tileColStart;
   private int drawY;
   /**
    * tickProgress only advances the clocks while this is 1; startLevel sets it to 0.
    */
   public static byte clockRunning;
   public static byte currentPlayer;
   public static byte signIndex;
   /**
    * Previous digit values so drawDigits redraws a digit only when it changes; startLevel sets all
    * three to -1 to force the first draw.
    */
   private byte lastTenths;
   private byte lastUnits;
   /**
    * Offset at which drawPreviousFrame copies the last board: the negative of this frame's camera
    * movement.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Camera movement this frame in pixels; updateScroll keeps it at 0 for the first 40 frames and
    * while the player is dead.
    */
   private int scrollDX;
   private int scrollDY;
   public static Sound finalMusic;
   private Font fontLarge;
   private Font fontSmall;
   /**
    * timedOut[i] becomes 1 once player i's remaining time reaches zero; resetState clears all
    * three entries.
    */
   public static byte[] timedOut;
   private byte screen;
   public static Sound pickupSound;
   public static Sound startSound;
   public static Image hudImage;
   public static DirectGraphics[] directPool;
   public static SpriteSheet hudSprites;
   public static SpriteSheet sprites4;
   /**
    * Set by startLevel so drawGame draws hudPanelSheet once at the start of a stage and then
    * clears it.
    */
   private boolean showHudPanel;
   /**
    * Set by startLevel; drawWorld then draws all 15 by 15 tiles instead of only the scrolled-in
    * strips, and clears it.
    */
   public static boolean needRedraw;
   /**
    * Start x,y pairs indexed stage * 6 + variant * 2: four stages with three variants each.
    * Example: stage 1 variant 2 reads entries 10 and 11, 3204 and 15228.
    */
   private short[] startPos;
   public static DakarCanvas instance;
   public static final byte[] permutation;
   public static byte keyCode;
   private byte[] itemWidths;
   public static short[] lineData;
   public static short[] lineOffsets;
   /**
    * Maps tileFlip 0..7 to DirectGraphics manipulations: none, horizontal flip, vertical flip,
    * rotate 180, rotate 90, and the flip-plus-90 combinations, then rotate 270. Toggling bit 0
    * adds or removes a horizontal flip, which tileInRow relies on for mirrored blocks.
    */
   public static final short[] rotationTable;
   private byte tileFlip;
   /**
    * 200 bytes from STAGES.BIN: 40 rows of 5 super-block ids. With super blocks of 768 by 384
    * pixels this makes the track 3840 wide and 15360 tall.
    */
   public static byte[] stageData;
   /**
    * Filled from STAGESI.BIN by loadStage, 200 bytes per stage variant.
    */
   public static byte[] stageExtra;
   private static Math mathUtil;
   public static Sound introSound;
   public static Sound bgmSound;
   /**
    * Board width (or height) still covered by the shifted previous frame: 168 minus the scroll
    * distance.
    */
   private int rowLimitX;
   private int rowLimitY;
   /**
    * Screen change requested for the next tick; 0 means none and Byte.MAX_VALUE means advance to
    * the successor screen.
    */
   private byte pendingScreen;
   private int tileCountX;
   private int tileCountY;
   /**
    * 1 or 2, chosen in the player-count menu.
    */
   public static byte playerCount;
   public static SpriteSheet digitSheet;
   /**
    * Variant drawn for player 0 so player 1 races the same layout.
    */
   private byte drawnVariant;
   private int scrollFracX;
   private int scrollFracY;
   public static Sound timeOutSound;
   public static SpriteSheet hudPanelSheet;
   private byte levelIndex;
   public static Sound winSound;
   /**
    * Per-player sums of stage times, added when results give way to standings.
    */
   public static int[] totalScores;
   private static Random rng;
   /**
    * 0..2, from randomInt(2); selects start position, time steps and the STAGESI.BIN slice.
    */
   private byte stageVariant;
   public static Graphics mapGraphics;
   public static Graphics spareGraphics;
   public static DirectGraphics mapDirect;
   public static DirectGraphics spareDirect;
   /**
    * The two board images drawWorld alternates between; their Graphics and DirectGraphics are held
    * in the matching fields.
    */
   public static Image mapCacheImage;
   public static Image spareMapImage;
   public static SpriteSheet screenSheet;
   public static int screenH;
   public static int screenW;
   private byte lastTens;
   /**
    * Selected item in the current menu; wraps at both ends in prevOption and nextOption.
    */
   private byte menuIndex;
   public static DirectGraphics directMain;
   public static final short[][] signFrames;
   private final String[] stageNames = new String[]{"TANGER > NÉMA", "MOPTI > DIOULASSO", "DIOULASSO > BAMAKO", "NOUAKCHOTT > DAKAR"};
   private byte mode;
   /**
    * Per-frame decrements of timeLeft, indexed stage * 3 + variant.
    */
   private final short[] timeLeftSteps = {118, 121, 119, 122, 133, 122, 114, 107, 111, 107, 107, 110};
   private final short[] stageTimeSteps = {92, 88, 85, 100, 107, 101, 127, 113, 114, 125, 119, 119};
   /**
    * 2048 bytes from SUPER.BIN: 64 super blocks of 4 rows by 8 columns of block ids. Ids above 63
    * name a mirrored copy of block id - 64.
    */
   public static byte[] superData;
   public static int[] cosTable = new int[64];
   /**
    * Time per player and stage, raised each frame by tickProgress; a time-out sets all four stages
    * to 200000.
    */
   public static int[][] stageTimes;
   /**
    * Remaining time per player, starting at 90000. drawDigits shows it as two digits and a tenth:
    * 90000 reads 90.0 and 9350 reads 09.3.
    */
   public static int[] timeLeft;
   /**
    * Frames since the current screen began; setScreen and the page key handlers reset it, and tick
    * raises it only while unpaused.
    */
   public static int frameCount;
   public static SpriteSheet titleSprites;
   public static short[] paletteTable;
   /**
    * All item labels joined and repeated three times, so the strip drawn by drawMenuStrip has text
    * on both sides of the centred item.
    */
   private String menuText;
   private short textX;
   public static SpriteSheet signSprites;
   public static boolean signVisible;
   public static DirectGraphics directDraw;
   public static Graphics graphicsMain;
   public static Image sideImage;
   public static Image boardImage;
   /**
    * Current menu: 0 main, 1 options with the sound toggle first, 2 player count.
    */
   private byte menuId;
   /**
    * Soft-key code while handleKey runs, 0 otherwise.
    */
   private byte lastKey;
   public static Player player;
   private short marginOffsetX;
   /**
    * Corners of the translucent result panel drawn by drawGame.
    */
   int[] panelX;
   private short marginOffsetY;
   int[] panelY;
   private long lastFrameTime;
   /**
    * frameCount at which drawWorld last drew the board, so it draws at most once per frame.
    */
   private int boardFrame;

   static {
      stageData = new byte[200];
      stageExtra = new byte[200];
      blockData = new short[4096];
      superData = new byte[2048];
      // LINEAS.BIN holds 2559 shorts and LINEASO.BIN 64; loadLines reads exactly these counts.
      lineData = new short[2559];
      lineOffsets = new short[64];
      directPool = new DirectGraphics[64];
      timeLeft = new int[2];
      stageTimes = new int[2][4];
      totalScores = new int[2];
      scoreList = new int[6];
      timedOut = new byte[3];
      rotationTable = new short[]{0, 8192, 16384, 180, 90, 8282, 16474, 270};
      permutation = new byte[]{0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};
      // Each entry pairs a frame with a DirectGraphics manipulation. Only the manipulation column
      // is read in this class, by drawSign.
      signFrames = new short[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0},
            {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {0, 8192}, {1, 8192}, {2, 8192}, {3, 8192}, {4, 8192},
            {5, 8192}, {6, 8192}, {7, 8192}, {8, 90}, {9, 8192}, {10, 8192}, {11, 8192}, {12, 8192}, {13, 8192},
            {14, 8192}, {15, 8192}, {1, 16384}, {2, 16384}, {12, 16384}, {1, 180}, {2, 180}, {12, 180}, {0, 90},
            {1, 90}, {2, 90}, {3, 90}, {4, 90}, {5, 90}, {6, 90}, {10, 90}, {11, 90}, {12, 90}, {13, 90}, {14, 90},
            {0, 8282}, {1, 8282}, {2, 8282}, {3, 8282}, {4, 8282}, {5, 8282}, {6, 8282}, {10, 8282}, {11, 8282},
            {12, 8282}, {14, 8282}, {4, 270}, {5, 270}, {7, 270}, {4, 8462}, {5, 8462}, {7, 8462}, {8, 8282}};
   }

   /**
    * Creates the canvas and enters the frame loop through initGame; any exception thrown during
    * start-up is discarded.
    */
   public DakarCanvas() {
      this.panelX = new int[]{20, 156, 156, 20};
      this.panelY = new int[]{60, 60, 184, 184};
      this.lastKey = 0;
      this.startPos = new short[]{900, 15228, 132, 14844, 2436, 15228, 900, 15228, 1668, 15228, 3204, 15228, 900, 15228, 3204,
            15228, 3204, 14076, 900, 15228, 2436, 15228, 3204, 15228};
      // Set before initGame so that anything it reaches, including the first run(), can use
      // DakarCanvas.instance.
      instance = this;

      try {
         this.initGame();
      } catch (Exception e) {
      }

   }

   // Adds an offset to a track coordinate, wrapping around the 3840-pixel track width.
   public static int wrapAdd(int value, int delta) {
      // Only one wrap is applied, so value + delta must stay below 7680. Example: 3835 + 12 = 3847
      // becomes 7.
      int result = value + delta;
      if (result >= 3840) {
         result -= 3840;
      }

      return result;
   }

   private void setScreen(byte screen2) {
      // Screen changes load or drop large resources, so a collection is requested first.
      System.gc();
      switch (screen2) {
         // Byte.MAX_VALUE moves to the successor of the current screen; any other value is taken
         // as the new screen directly.
         case Byte.MAX_VALUE:
            if (this.screen == 7) {
               this.screen = (byte)2;
               frameCount = 0;
            } else if (this.screen == 2) {
               this.screen = 1;
               frameCount = 0;
            } else if (this.screen == 1) {
               // Leaving the menu for stage info stops and drops the background music.
               if (bgmSound != null) {
                  bgmSound.stop();
                  bgmSound = null;
               }

               this.screen = 3;
               frameCount = 0;
            } else if (this.screen == 3) {
               this.screen = 4;
               frameCount = 0;
               this.startLevel();
            } else if (this.screen == 9) {
               // Stage times are folded into the totals once, when results give way to standings.
               for(int i = 0; i < playerCount; ++i) {
                  totalScores[i] += stageTimes[i][this.levelIndex];
               }

               this.screen = 10;
               frameCount = 0;
            } else if (this.screen == 10) {
               frameCount = 0;
               // The next stage starts with player 0, unless player 0 timed out, in which case
               // player 1 starts.
               currentPlayer = (byte)(timedOut[0] == 0 ? 0 : 1);
               ++this.levelIndex;
               // After the fourth stage the final screen follows instead of the next stage's info.
               if (this.levelIndex == 4) {
                  this.screen = 8;
               } else {
                  this.screen = 3;
               }
            } else if (this.screen == 8) {
               frameCount = 0;
               finalMusic.stop();
               this.screen = 1;
            }
            break;
         default:
            this.screen = screen2;
            frameCount = 0;
      }

      // Second step: side effects of the screen just entered, applied whichever branch chose it.
      if (this.screen == 2) {
         introSound.stop();
         // Entering loading swaps the intro sprites and sound for the shared screen art and starts
         // the load count at 5.
         screenSheet = new SpriteSheet(null, "/dakar/resources/Dakar_SCR.bin", (short)1, (short)0, screenPalette, opaqueFrames, (byte)10, screenSize);
         titleSprites = null;
         introSound = null;
         System.gc();
         this.loadPhase = 5;
      } else if (this.screen == 1) {
         // Returning to the menu clears all race progress and opens the main menu at its start
         // item.
         this.resetState();
         this.setMenu((byte)0, menuStartItems[0]);
      } else if (this.screen == 9) {
         this.sortScores(this.levelIndex);
      } else if (this.screen == 10) {
         // Stage 5 selects the totals branch of sortScores.
         this.sortScores((byte)5);
      }

   }

   /**
    * Draws a page with the screen art behind it, a translucent panel inset 30 px, a title bar and
    * a bottom bar with left- and right-aligned soft-key labels.
    */
   private void drawPageFrame(Graphics g, byte titleIndex, byte leftIndex, byte rightIndex) {
      this.drawScreenArt(screenSize[1]);
      int[] xs = new int[]{30, screenW - 30, screenW - 30, 30};
      int[] ys = new int[]{30, 30, screenH - 30, screenH - 30};
      directMain.fillPolygon(xs, 0, ys, 0, 4, -816491179);
      // drawText draws with whatever palette index is set here at the time of the call.
      fontSheet.paletteIndex[0] = 3;
      g.setColor(-33024);
      g.fillRect(30, 30, screenW - 60, 17);
      this.drawText(messages[titleIndex], screenW / 2, 32, 1);
      g.setColor(-11184811);
      g.fillRect(0, 188, screenW, screenH - 188);
      g.setColor(0);
      g.fillRect(0, 188, screenW, 1);
      this.drawText(messages[leftIndex], 2, 191, 4);
      this.drawText(messages[rightIndex], screenW - 2, 191, 8);
   }

   private void drawPreviousFrame() {
      // Copies last frame's board shifted against the camera move. Example: scrollDX 3 draws it at
      // x -3, so its first 3 columns fall off and 3 new columns on the right remain to be drawn.
      graphicsMain.drawImage(frameImage, this.scrollX, this.scrollY, 20);
   }

   private void tickProgress() {
      // The clocks run only while started, before the finish and before a time-out.
      if (clockRunning == 1 && !player.dead && timedOut[currentPlayer] == 0) {
         // Per frame, stageTimeSteps is added to the stage time and timeLeftSteps taken from the
         // remaining time. Both are indexed stage * 3 + variant over 12 entries. Example: stage 1
         // variant 2 uses index 5, adding 101 and subtracting 122.
         stageTimes[currentPlayer][this.levelIndex] += stageTimeSteps[this.levelIndex * 3 + this.stageVariant];
         timeLeft[currentPlayer] -= timeLeftSteps[this.levelIndex * 3 + this.stageVariant];
         // Time-out: clamp to zero, restart frameCount so updateRace times the time-out sequence
         // from frame 0, stop scrolling, and give every stage the large time 200000 so this player
         // sorts after finishers.
         if (timeLeft[currentPlayer] <= 0) {
            timeLeft[currentPlayer] = 0;
            frameCount = 0;
            timedOut[currentPlayer] = 1;
            this.scrollDX = 0;
            this.scrollDY = 0;

            for(int i = 0; i < 4; ++i) {
               stageTimes[currentPlayer][i] = 200000;
            }
         }
      }

   }

   /**
    * Reads 4096 big-endian shorts into blockData; an IOException stops reading and leaves the
    * remaining entries as they were.
    */
   private void loadBlocks() {
      try {
         // The absolute resource path does not depend on which class performs the lookup.
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
         DataInputStream data = new DataInputStream(in);

         for(int i = 0; i < 4096; ++i) {
            blockData[i] = data.readShort();
         }

         in.close();
         in = null;
         data.close();
         data = null;
      } catch (IOException e) {
      }

   }

   /**
    * Reads one palette byte per tile frame (174 in all), each offset by 6, and builds the two tile
    * sheets from CARACTER.BIN.
    */
   private void loadPalette() {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
         byte[] palette = new byte[174];
         short[] tileSize = new short[]{12, 12};

         for(int i = 0; i < 174; ++i) {
            palette[i] = (byte)(in.read() + 6);
         }

         // Frames 0..63 go to tileSprites and frames 64..173 to tileSpritesB, matching the tile <
         // 64 split in drawTilesRow and drawTilesColumn.
         tileSprites = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short)64, (short)0, palette, opaqueFrames, (byte)6, tileSize);
         tileSpritesB = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short)110, (short)64, palette, opaqueFrames, (byte)18, tileSize);
         palette = null;
         tileSize = null;
         in.close();
         in = null;
      } catch (IOException e) {
      }

   }

   /**
    * Chooses the stage variant and reads that variant's 200 bytes into stageExtra.
    */
   private void loadStage(byte stage) {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
         // The first player draws a random variant. The second player races the same variant
         // unless soloVariant is set after player 0 timed out.
         if (currentPlayer == 0 || (timedOut[0] == 1) && this.soloVariant == 1) {
            this.stageVariant = (byte)randomInt(2);
            this.drawnVariant = this.stageVariant;
         } else {
            this.stageVariant = this.drawnVariant;
         }

         // Each stage holds three variants of 200 bytes. Example: stage 2 variant 1 skips 2 * 600
         // + 200 = 1400 bytes.
         in.skip(stage * 40 * 5 * 3 + this.stageVariant * 40 * 5);
         in.read(stageExtra);
         in.close();
         in = null;
      } catch (IOException e) {
      }

   }

   /**
    * Reads one stage's 200-byte layout; the layout does not depend on the variant.
    */
   private void loadStageTiles(byte stage) {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
         in.skip(stage * 40 * 5);
         in.read(stageData);
         in.close();
         in = null;
      } catch (IOException e) {
      }

   }

   /**
    * Reads the super-block table into superData, up to its 2048 bytes.
    */
   private void loadSuper() {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
         in.read(superData);
         in.close();
         in = null;
      } catch (IOException e) {
      }

   }

   private void computeScrollDown() {
      this.scrollY = -this.scrollDY;
      // Same as computeScrollRight but vertical. offsetY is the screen y of the first new row,
      // and drawY is its world y.
      int firstOffset = 12 - this.worldY % 12;
      // The first tile boundary below worldY lies firstOffset pixels down; this steps down by
      // whole tiles to the last boundary at or before rowLimitY. Example: worldY 30, scrollDY 5
      // gives firstOffset 6, offsetY 162, one row, drawY 192.
      this.offsetY = firstOffset + (this.rowLimitY - firstOffset) / 12 * 12;
      this.tileCountY = (168 - this.offsetY + 11) / 12;
      this.drawY = this.worldY + this.offsetY;
   }

   /**
    * Builds the glyph for digit (10 is the blink frame used by drawDigits) and draws it 8 by 16 at
    * y 9.
    */
   private void drawDigit(byte digit, short x) {
      digitSheet.buildFrames(digit, (byte)1);
      directMain.drawPixels(digitSheet.framePixels[0], true, 0, 8, x, 9, 8, 16, 0, 4444);
   }

   private void drawSprites(Graphics g) {
      // Each pickup row holds a flag word (bit 15 set when present, low 14 bits the icon) and
      // world x,y. Pickups whose screen y is 32 or less are skipped.
      for(int i = 0; i < 4; ++i) {
         if ((Player.pickups[i][0] & 0x8000) != 0 && Player.pickups[i][2] - cameraY + 40 > 32) {
            // Icon frames start at 4 in sprites4; iconSizes stores width and height pairs per
            // frame.
            int frame = (Player.pickups[i][0] & 0x3FFF) + 4;
            // The board sits at screen (4, 40), so world positions are shifted by the camera and
            // then by that corner.
            directMain.drawPixels(sprites4.framePixels[frame], true, 0, iconSizes[frame * 2], Player.pickups[i][1] - cameraX + 4, Player.pickups[i][2] - cameraY + 40, iconSizes[frame * 2], iconSizes[frame * 2 + 1], 0, 4444);
         }
      }

   }

   /**
    * Formats a time as minutes "h" seconds ' tenths ''. Example: 75300 gives 1h15'3''; seconds
    * below 10 get a leading zero.
    */
   private void drawTime(short x, short y, int time, Graphics g) {
      String pad = "";
      if (time % 60000 < 10000) {
         pad = "0";
      }

      // Anchor 17 is TOP | HCENTER, so x is the centre of the text.
      g.drawString(Integer.toString(time / 60000) + "h" + pad + Integer.toString(time % 60000 / 1000) + "'" + Integer.toString(time % 1000 / 100) + "''", x, y, 17);
   }

   private void drawSign() {
      if (signVisible) {
         // A 16 by 16 sign centred on the screen, drawn with the manipulation from signFrames.
         directMain.drawPixels(signSprites.framePixels[0], true, 0, 16, (screenW - 16) / 2, (screenH - 16) / 2, 16, 16, signFrames[signIndex][1], 4444);
      }

   }

   private void drawTopHud(Graphics g) {
      // Gauge 0..40 from speed; a speed of 22528 fills it.
      byte gauge = (byte)(player.speed * 40 / 22528);
      // Two clipped draws share the bar: their boundary moves 3 px per gauge step. Example: gauge
      // 10 clips the first image to x 0..85 and the second from x 78 onwards.
      g.setClip(0, 28, 176 - (40 - gauge) * 3, 12);
      directMain.drawPixels(sprites4.framePixels[34], true, 0, iconSizes[68], 0, 28, iconSizes[68], iconSizes[69], 0, 4444);
      g.setClip(48 + gauge * 3, 28, 128 - gauge * 3, 12);
      directMain.drawPixels(hudSprites.framePixels[9], true, 0, spriteSizes[18], 48, 28, spriteSizes[18], spriteSizes[19], 0, 4444);
      g.setClip(0, 0, screenW, screenH);
      g.setClip(0, 0, screenW, screenH);
   }

   // Redraws the remaining-time digits; below 10 seconds they blink.
   private void drawDigits() {
      int tenthsX = 162;
      // Digits sit at x 140 (tens), 149 (units) and 162 (tenths). At 10 seconds or more a digit is
      // drawn only when it changes, or every frame once the player is dead.
      byte tenths = (byte)(timeLeft[currentPlayer] % 1000 / 100);
      if (tenths != this.lastTenths && timeLeft[currentPlayer] >= 10000 || player.dead) {
         this.drawDigit(tenths, (short)tenthsX);
      } else if (timeLeft[currentPlayer] < 10000) {
         // Below 10 seconds each digit alternates every two frames with frame 10, except at
         // exactly zero.
         if (frameCount % 4 >= 2 && timeLeft[currentPlayer] != 0) {
            this.drawDigit((byte)10, (short)tenthsX);
         } else {
            this.drawDigit(tenths, (short)tenthsX);
         }
      }

      this.lastTenths = tenths;
      short tensX = (short)(tenthsX - 22);
      byte tens = (byte)(timeLeft[currentPlayer] / 10000);
      if (tens != this.lastTens && timeLeft[currentPlayer] >= 10000 || player.dead) {
         this.drawDigit(tens, tensX);
      } else if (timeLeft[currentPlayer] < 10000) {
         if (frameCount % 4 >= 2 && timeLeft[currentPlayer] != 0) {
            this.drawDigit((byte)10, tensX);
         } else {
            this.drawDigit(tens, tensX);
         }
      }

      this.lastTens = tens;
      byte units = (byte)(timeLeft[currentPlayer] % 10000 / 1000);
      short unitsX = (short)(tensX + 9);
      if (units != this.lastUnits && timeLeft[currentPlayer] >= 10000 || player.dead) {
         this.drawDigit(units, unitsX);
      } else if (timeLeft[currentPlayer] < 10000) {
         if (frameCount % 4 >= 2 && timeLeft[currentPlayer] != 0) {
            this.drawDigit((byte)10, unitsX);
         } else {
            this.drawDigit(units, unitsX);
         }
      }

      this.lastUnits = units;
   }

   /**
    * superCol is 0..7 across a 768-pixel super block; superRow arrives already multiplied by 8.
    * Example: x 1000 gives superCol 2.
    */
   private int blockInRow(int x, int superRow, int block) {
      int superCol = x % 768 / 96;
      return superData[block * 4 * 8 + superRow + superCol];
   }

   private int blockInColumn(int superCol, int y, int block) {
      int superRow = y % 384 / 96 * 8;
      return superData[block * 4 * 8 + superRow + superCol];
   }

   /**
    * Returns the tile id at world x in the given block and leaves its flip in tileFlip, which the
    * caller reads right after. Cells keep the flip in bits 5..7 and the tile id in bits 8..15.
    * Example: entry 5216 gives flip 3 and tile 20.
    */
   private int tileInRow(int x, int tileRow, int block) {
      int tileCol = x % 96 / 12;
      short cell;
      // Ids above 63 mirror block id - 64: the column is read from the other side and bit 0 of the
      // flip toggles a horizontal flip.
      if (block > 63) {
         block -= 64;
         cell = (short)(blockData[block * 8 * 8 + tileRow + (7 - tileCol)] >> 5);
         this.tileFlip = (byte)((cell & 7) ^ 1);
      } else {
         cell = (short)(blockData[block * 8 * 8 + tileRow + tileCol] >> 5);
         this.tileFlip = (byte)(cell & 7);
      }

      return (short)(cell >> 3) & 255;
   }

   /**
    * Column-wise counterpart of tileInRow: tileCol is fixed and the row comes from y; it sets
    * tileFlip the same way.
    */
   private int tileInColumn(int tileCol, int y, int block) {
      int tileRow = y % 96 / 12 * 8;
      short cell;
      if (block > 63) {
         block -= 64;
         cell = (short)(blockData[block * 8 * 8 + tileRow + (7 - tileCol)] >> 5);
         this.tileFlip = (byte)((cell & 7) ^ 1);
      } else {
         cell = (short)(blockData[block * 8 * 8 + tileRow + tileCol] >> 5);
         this.tileFlip = (byte)(cell & 7);
      }

      return (short)(cell >> 3) & 255;
   }

   /**
    * Reads 64 big-endian ints into cosTable.
    */
   private void loadCosSen() {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
         DataInputStream data = new DataInputStream(in);

         for(int i = 0; i < 64; ++i) {
            cosTable[i] = data.readInt();
         }

         in.close();
         in = null;
         data.close();
         data = null;
      } catch (IOException e) {
      }

   }

   // Turns the view angle towards the target angle and places the camera ahead of the car.
   private void updateCamera() {
      // prevAngle follows angleTenths around a 320-unit circle by 6 units per frame, going the
      // shorter way. Example: target 10, current 300 gives diff 30 upward, so prevAngle becomes
      // 306.
      int diff = player.angleTenths - player.prevAngle;
      byte turnUp = 0;
      if (diff < 0) {
         diff = -diff;
         turnUp = 1;
      }

      if (diff > 160) {
         diff = 320 - diff;
      } else {
         turnUp = (byte)(turnUp ^ 1);
      }

      // Within 6 units it snaps to the target, so it never oscillates around it.
      if (diff < 6) {
         player.prevAngle = player.angleTenths;
      } else if (turnUp != 0) {
         player.prevAngle += 6;
         if (player.prevAngle >= 320) {
            player.prevAngle -= 320;
         }
      } else {
         player.prevAngle -= 6;
         if (player.prevAngle < 0) {
            player.prevAngle += 320;
         }
      }

      // The margin comes from the smoothed angle, so the camera swings gradually when the car
      // turns.
      this.computeMarginOffset(player.prevAngle);
      int marginX = 24 + this.marginOffsetX;
      int marginY = 24 + this.marginOffsetY;
      if (!player.dead) {
         // fixedX/fixedY are 16.16 fixed point. The camera leads the car along its heading by 1.5
         // times the heading offset, minus a margin that keeps the car inside the 168 px board.
         cameraX = (player.fixedX >> 16) + Player.dirOffsets[player.renderFacing * 2] * 12 / 8 - marginX;
         cameraY = (player.fixedY >> 16) + Player.dirOffsets[player.renderFacing * 2 + 1] * 12 / 8 - marginY;
      }

      // Screen-relative position inside the board; updated even while dead, when the camera stays
      // put.
      player.posX = (short)((player.fixedX >> 16) - cameraX);
      player.posY = (short)((player.fixedY >> 16) - cameraY);
   }

   /**
    * Splits the 320-unit circle into four 80-unit sectors and moves the margin around a rectangle:
    * marginOffsetX up to 104 (80 * 130 / 100), marginOffsetY up to 96. Example: angle 100 is
    * sector 1 with rest 20, giving marginOffsetX 0 and marginOffsetY 24.
    */
   private void computeMarginOffset(short angle) {
      int quarter = 80;
      short stepX = (short)(10400 / quarter);
      short stepY = (short)(9600 / quarter);

      int sector;
      for(sector = 0; sector < 4 && angle >= (sector + 1) * quarter; ++sector) {
      }

      short rest = (short)(angle % quarter);
      if (sector == 0) {
         this.marginOffsetX = (short)((quarter - rest) * stepX / 100);
         this.marginOffsetY = 0;
      } else if (sector == 1) {
         this.marginOffsetX = 0;
         this.marginOffsetY = (short)(rest * stepY / 100);
      } else if (sector == 2) {
         this.marginOffsetX = (short)(rest * stepX / 100);
         // Sectors 2 and 3 use quarter - 1 for their fixed side, giving 94 for y and 102 for x
         // rather than 96 and 104.
         this.marginOffsetY = (short)((quarter - 1) * stepY / 100);
      } else {
         this.marginOffsetX = (short)((quarter - 1) * stepX / 100);
         this.marginOffsetY = (short)((quarter - rest) * stepY / 100);
      }

   }

   /**
    * stageRow is already y / 384 * 5; x / 768 picks one of the five super blocks, so x must lie in
    * 0..3839.
    */
   private int superBlockInRow(int x, int stageRow) {
      return stageData[stageRow + x / 768];
   }

   private int superBlockInColumn(int stageCol, int y) {
      return stageData[y / 384 * 5 + stageCol];
   }

   /**
    * Reads 2559 shorts into lineData and 64 shorts into lineOffsets, both big-endian.
    */
   private void loadLines() {
      try {
         InputStream in = new Object().getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
         DataInputStream data = new DataInputStream(in);

         for(int i = 0; i < 2559; ++i) {
            lineData[i] = data.readShort();
         }

         in.close();
         data.close();

         InputStream offsetsIn = new Object().getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
         DataInputStream offsetsData = new DataInputStream(offsetsIn);

         for(int i = 0; i < 64; ++i) {
            lineOffsets[i] = offsetsData.readShort();
         }

         offsetsIn.close();
         offsetsIn = null;
         offsetsData.close();
         offsetsData = null;
      } catch (IOException e) {
      }

   }

   protected void hideNotify() {
      // Hidden during intro or loading: release whichever sounds still exist.
      if (this.screen == 7 || this.screen == 2) {
         if (introSound != null) {
            introSound.release();
         }

         if (bgmSound != null) {
            bgmSound.release();
         }
      }

      // Hidden during a race or intro: raise the pause panel with its first row selected.
      // showNotify clears it again only on the intro.
      if (this.screen == 4 || this.screen == 7) {
         overlay = -1;
         menuCursor = 0;
      }

   }

   /**
    * Layout first, then variant; startLevel reads stageVariant right after this for the start
    * position.
    */
   private void loadLevel(byte stage) {
      this.loadStageTiles(stage);
      this.loadStage(stage);
      System.gc();
   }

   private void showHelp() {
      // Mode 2 is the help pages; frameCount 0 lets drawHelp draw the first page on the next
      // frame.
      this.mode = 2;
      frameCount = 0;
      this.pageIndex = 0;
   }

   /**
    * Clears every player's time-out, times and totals and restarts from stage 0 with player 0.
    */
   private void resetState() {
      timedOut[0] = 0;
      timedOut[1] = 0;
      timedOut[2] = 0;
      this.levelIndex = 0;
      currentPlayer = 0;
      this.soloVariant = 0;
      totalScores[0] = 0;
      totalScores[1] = 0;

      for(int i = 0; i < 4; ++i) {
         stageTimes[0][i] = 0;
         stageTimes[1][i] = 0;
      }

   }

   private void showRecords() {
      this.mode = 0;
      frameCount = 0;
      this.pageIndex = 0;
   }

   private void setMenu(byte id, byte index) {
      // Index 127 keeps the current selection, which the sound toggle uses to stay on its item.
      if (index != 127) {
         this.menuIndex = index;
      }

      this.menuId = id;
      this.mode = 1;
      this.menuText = "";
      // Widths are stored as bytes, so each item must measure under 128 pixels.
      this.itemWidths = new byte[menuItems[this.menuId].length];

      for(int i = 0; i < menuItems[this.menuId].length; ++i) {
         String item = menuItems[this.menuId][i];
         if (this.menuId == 1 && i == 0) {
            // The sound item shows its current on or off label, taken from
            // MainClass.instance.soundOn.
            item = item + toggleLabels[MainClass.instance.soundOn];
         }

         this.menuText += item;
         this.itemWidths[i] = (byte)this.textWidth(item);
      }

      this.menuText = this.menuText + this.menuText + this.menuText;
   }

   /**
    * Sets up shared objects, reads the screen size, enters the intro and calls run() once to start
    * the callSerially loop.
    */
   private void initGame() throws Exception {
      System.gc();
      rng = new Random();
      player = new Player(this);
      frameCount = 0;
      overlay = 0;
      screenW = getWidth();
      screenH = getHeight();
      // System face, bold style; size 0 is medium and size 8 small.
      this.fontLarge = Font.getFont(0, 1, 0);
      this.fontSmall = Font.getFont(0, 1, 8);
      this.setScreen((byte)7);
      this.pendingScreen = 0;
      this.run();
   }

   protected void keyPressed(int key) {
      // Keys are ignored during the first four frames of a screen; the pause panel is exempt
      // because frameCount stops while it is up.
      if (frameCount <= 4 && overlay == 0) {
         return;
      }

      // Codes -6 and -7 are the soft keys. Code -5 acts as a soft key except in a running race,
      // where it becomes the brake (3) below.
      if (key == -6 || key == -7 || key == -5 && (this.screen != 4 || overlay != 0)) {
         // lastKey is non-zero only during handleKey, whose repaint lets drawMenuStrip highlight
         // the pressed soft key without redrawing the strip.
         this.lastKey = (byte)key;
         this.handleKey(key);
         this.lastKey = 0;
      } else {
         // Up, down, left or 4, right or 6, fire or 5. In a race the last three become keyCode 1,
         // 2 and 3; elsewhere they move menus.
         if (key == -1) {
            this.pressUp();
         } else if (key == -2) {
            this.pressDown();
         } else if (key == -3 || key == 52) {
            this.prevOption(1);
         } else if (key == -4 || key == 54) {
            this.nextOption(2);
         } else if (key == 53 || key == -5) {
            this.setKeyCode(3);
         }

         // On the intro, stage info, results, standings or final screen, any of these keys also
         // advances the screen.
         if (overlay == 0 && this.screen != 1 && this.screen != 2 && this.screen != 4) {
            this.pendingScreen = Byte.MAX_VALUE;
         }
      }

   }

   protected void keyReleased(int key) {
      // Any release clears keyCode, even if another key is still held.
      keyCode = 0;
   }

   private void computeScrollLeft() {
      this.scrollX = -this.scrollDX;
      // Java remainder keeps the sign, so this is 0 or negative: the screen x of the tile column
      // straddling the left edge. Example: worldX 30, scrollDX -5 gives offsetX -6, one column,
      // tileColStart 24.
      this.offsetX = -this.worldX % 12;
      this.tileCountX = (-this.offsetX - this.scrollDX + 11) / 12;
      this.tileColStart = wrapSub(this.worldX, -this.offsetX);
   }

   // Loads one group of resources per frame while the loading bar is shown.
   private void loadAssets() {
      // Phase order matters: loadPalette runs before the tile sheets are used, and phases 5 down
      // to 1 each run once.
      if (this.loadPhase == 5) {
         this.loadBlocks();
         hudPanelSheet = new SpriteSheet(null, "/dakar/resources/Imag4bits.bin", (short)1, (short)35, iconPalettes, opaqueFrames, (byte)10, iconSizes);
      } else if (this.loadPhase == 4) {
         this.loadPalette();
         sideImage = DirectUtils.createImage(4, screenH - 40, -16777216);
         hudImage = DirectUtils.createImage(screenW, 4, -16777216);
      } else if (this.loadPhase == 3) {
         this.loadSuper();
         digitSheet = new SpriteSheet(null, "/dakar/resources/Imag3bits.bin", (short)11, (short)10, spritePalettes, opaqueFrames, (byte)9, spriteSizes);
      } else if (this.loadPhase == 2) {
         hudSprites = new SpriteSheet(null, "/dakar/resources/Imag3bits.bin", (short)21, (short)0, spritePalettes, spriteTransparent, (byte)17, spriteSizes);
         this.loadCosSen();
         this.loadLines();
      } else if (this.loadPhase == 1) {
         signSprites = new SpriteSheet(null, "/dakar/resources/Imag3bits.bin", (short)16, (short)21, spritePalettes, transparentFrames, (byte)9, spriteSizes);
         sprites4 = new SpriteSheet(null, "/dakar/resources/Imag4bits.bin", (short)35, (short)0, iconPalettes, opaqueFrames, (byte)18, iconSizes);
      }

      // Counting down after the load means tick sees 0 only once phase 1 has finished.
      --this.loadPhase;
   }

   private void updateScroll() {
      this.updateCamera();
      // The first 40 frames and the dead state keep scroll at 0; prevCamera is still updated, so
      // no jump builds up.
      if (!player.dead && frameCount >= 40) {
         this.scrollDX = cameraX - prevCameraX;
         this.scrollDY = cameraY - prevCameraY;
      } else {
         this.scrollDX = 0;
         this.scrollDY = 0;
      }

      prevCameraX = cameraX;
      prevCameraY = cameraY;
   }

   /**
    * Synchronised on this like the body of run(), so drawing and game updates do not interleave.
    */
   protected synchronized void paint(Graphics g) {
      if (directMain == null) {
         // The DirectGraphics is taken from the first Graphics passed in and reused for later
         // paints.
         directMain = DirectUtils.getDirectGraphics(g);
      }

      this.drawState(g);
   }

   /**
    * Draws columns by rows tiles column by column from world (startX, startY) at screen (x, y).
    * World x wraps at 3840; world y does not.
    */
   private void drawTilesColumn(int startX, int startY, int columns, int rows, int x, int y, Graphics g) {
      int col = startX;
      int row = startY;
      int drawX = x;
      int drawYPos = y;

      for(int c = 0; c < columns; ++c) {
         int savedRow = row;
         int savedDrawY = drawYPos;
         // The stage, super and tile column indexes depend only on x, so they are computed once
         // per column.
         int stageCol = col / 768;
         int superCol = col % 768 / 96;
         int tileCol = col % 96 / 12;

         for(int r = 0; r < rows; ++r) {
            int tile = this.tileInColumn(tileCol, row, this.blockInColumn(superCol, row, this.superBlockInColumn(stageCol, row)));

            try {
               // Ids below 64 draw a prepared image; higher ids draw pixel frame id - 64 of
               // tileSpritesB.
               if (tile < 64) {
                  directDraw.drawImage(tileSprites.images[tile], drawX, drawYPos, 0, rotationTable[this.tileFlip]);
               } else {
                  directDraw.drawPixels(tileSpritesB.framePixels[tile - 64], false, 0, 12, drawX, drawYPos, 12, 12, rotationTable[this.tileFlip], 4444);
               }
            } catch (RuntimeException e) {
            }

            drawYPos += 12;
            row += 12;
         }

         drawX += 12;
         col = wrapAdd(col, 12);
         // Back to the top of the strip for the next column.
         drawYPos = savedDrawY;
         row = savedRow;
      }

   }

   /**
    * Row-major counterpart of drawTilesColumn; the y-based indexes are computed once per row.
    */
   private void drawTilesRow(int startX, int startY, int columns, int rows, int x, int y, Graphics g) {
      int col = startX;
      int row = startY;
      int drawX = x;
      int drawYPos = y;

      for(int r = 0; r < rows; ++r) {
         int savedCol = col;
         int savedDrawX = drawX;
         int stageRow = row / 384 * 5;
         int superRow = row % 384 / 96 * 8;
         int tileRow = row % 96 / 12 * 8;

         for(int c = 0; c < columns; ++c) {
            int tile = this.tileInRow(col, tileRow, this.blockInRow(col, superRow, this.superBlockInRow(col, stageRow)));

            try {
               if (tile < 64) {
                  directDraw.drawImage(tileSprites.images[tile], drawX, drawYPos, 0, rotationTable[this.tileFlip]);
               } else {
                  directDraw.drawPixels(tileSpritesB.framePixels[tile - 64], false, 0, 12, drawX, drawYPos, 12, 12, rotationTable[this.tileFlip], 4444);
               }
            } catch (RuntimeException e) {
            }

            drawX += 12;
            col = wrapAdd(col, 12);
         }

         drawYPos += 12;
         row += 12;
         drawX = savedDrawX;
         col = savedCol;
      }

   }

   private void drawFinalScreen(Graphics g) {
      // Music starts on the first counted frame only.
      if (frameCount == 1) {
         playSound(finalMusic);
      }

      this.drawScreenArt((short)51);
      g.setColor(0);
      g.fillRect(0, 51, screenW, screenSize[1]);
      g.setFont(this.fontSmall);
      g.setColor(-1199343);
      // This label blinks, shown 3 frames out of every 6.
      if (frameCount % 6 < 3) {
         g.drawString(labels[6], 88, 70, 17);
      }

      g.drawString(labels[17], 88, 94, 17);
      int y = 114;

      // Only players who did not time out are listed, each 16 px below the last.
      for(int i = 0; i < playerCount; ++i) {
         g.setColor(playerColors[i]);
         if (timedOut[i] == 0) {
            g.drawString(labels[i], 88, y, 17);
            y += 16;
         }
      }

      g.setColor(-1199343);
      g.drawString(labels[18], 88, y + 2, 17);
      g.drawString(labels[7], 88, 188, 17);
      this.drawPanel(g);
   }

   private void drawGame(Graphics g) {
      // While paused only the panel is drawn over the last frame; the board is not updated.
      if (overlay != 0) {
         this.drawPanel(g);
      } else {
         if (this.showHudPanel) {
            this.drawBuffer(hudPanelSheet, iconSizes[71]);
            this.showHudPanel = false;
         }

         // Drawing order puts pickups, sign, car, sparks and events over the board, then the timer
         // and gauge.
         this.drawWorld(g);
         this.drawSprites(g);
         this.drawSign();
         player.drawPlayer();
         player.drawSparks();
         player.drawEvents(g);
         this.drawDigits();
         this.drawTopHud(g);
         // The side strips at x 0 and 172 and the bottom strip at y 204 are drawn after the
         // sprites, so anything spilling past the 168 by 168 board at (4, 40) is covered.
         g.drawImage(sideImage, 172, 40, 0);
         g.drawImage(sideImage, 0, 40, 0);
         g.drawImage(hudImage, 0, 204, 0);
         if (frameCount >= 40 || timedOut[currentPlayer] != 0 || player.dead) {
            // Dead with speed 0 shows messages[9] and the stage time; a time-out shows the
            // player's label, messages[8] and distance covered.
            if (player.dead && player.speed == 0) {
               directMain.fillPolygon(this.panelX, 0, this.panelY, 0, 4, -816491179);
               g.setColor(textColors[2]);
               g.setFont(this.fontLarge);
               g.drawString(messages[9], 88, 108, 17);
               g.setFont(this.fontSmall);
               g.drawString(labels[16], 88, 142, 17);
               this.drawTime((short)88, (short)154, stageTimes[currentPlayer][this.levelIndex], g);
            } else if (timedOut[currentPlayer] == 1 && frameCount > 0) {
               directMain.fillPolygon(this.panelX, 0, this.panelY, 0, 4, -816491179);
               g.setColor(playerColors[currentPlayer]);
               g.setFont(this.fontLarge);
               g.drawString(labels[currentPlayer], 88, 84, 17);
               g.setColor(textColors[2]);
               g.drawString(messages[8], 88, 108, 17);
               // Percentage of the 15360-pixel track left behind. Example: y 11520 gives (15360 -
               // 11520) * 100 / 15360 = 25.
               g.drawString(Integer.toString((15360 - (player.fixedY >> 16)) * 100 / 15360) + "% " + messages[11], 88, 134, 17);
            }
         } else {
            // During the first 40 frames a small panel with labels[14] is shown instead.
            int[] xs = new int[]{46, 132, 132, 46};
            int[] ys = new int[]{74, 74, 106, 106};
            directMain.fillPolygon(xs, 0, ys, 0, 4, -816491179);
            g.setColor(textColors[2]);
            g.setFont(this.fontSmall);
            g.drawString(labels[14], 88, 84, 17);
         }
      }

   }

   private void drawScreenArt(short height) {
      this.drawBuffer(screenSheet, height);
   }

   private void drawIntro(Graphics g) {
      // Fills a 6 by 7 grid of animated frames 2..5, adds scanlines on every second row and draws
      // two title images that shake and drop out at random.
      int phase = frameCount % 4;
      int period = randomInt(15) + 1;
      // jitter is 0 in the first half of each period and 1 in the second. Example: period 4 gives
      // 0 on frames 0 and 1, and 1 on frames 2 and 3.
      int jitter = frameCount % period * 2 / period;
      int row = 0;

      for(int y = 0; row < 7; y += titleSprites.sizes[5]) {
         int frame = phase + row % 2 * 2;
         if (frame >= 4) {
            frame = 0;
         }

         int col = 0;

         for(int x = 0; col < 6; x += titleSprites.sizes[4]) {
            g.drawImage(titleSprites.images[2 + frame], x, y, 0);
            ++frame;
            if (frame >= 4) {
               frame = 0;
            }

            ++col;
         }

         ++row;
      }

      g.setColor(153, 170, 0);

      for(int i = 0; i < screenH / 2; ++i) {
         g.fillRect(0, i * 2, screenW, 1);
      }

      // The image is skipped on frames divisible by a random period, which makes it flicker.
      if (frameCount % (30 + randomInt(5)) != 0) {
         directMain.drawImage(titleSprites.images[0], randomInt(4) * jitter, 88 + randomInt(3) * jitter, 0, 0);
      }

      if (frameCount % (20 + randomInt(6)) != 0) {
         directMain.drawImage(titleSprites.images[1], 70 + randomInt(2) * jitter, 138 + randomInt(1) * jitter, 0, 0);
      }

   }

   private void drawLoading(Graphics g) {
      // The background is drawn only on frame 0; later frames only refresh the bar.
      if (frameCount == 0) {
         this.drawScreenArt(screenSize[1]);
         g.setColor(-11184811);
         g.fillRect(0, 188, screenW, screenH - 188);
         g.setColor(0);
         g.fillRect(0, 188, screenW, 1);
         fontSheet.paletteIndex[0] = 3;
         this.drawText(messages[2], 4, 190, 4);
      }

      g.setColor(0);
      g.fillRect(this.textWidth(messages[2]) + 8, 194, progressBarSize[0] + 2, progressBarSize[1] + 2);
      g.setColor(-65536);
      // One fifth of the bar per finished phase. Example: width 50 and loadPhase 3 give 10 * 2 =
      // 20 px.
      g.fillRect(this.textWidth(messages[2]) + 9, 195, progressBarSize[0] / 5 * (5 - this.loadPhase), progressBarSize[1]);
   }

   private void drawMenu(Graphics g) {
      if (this.mode == 1) {
         this.drawMenuStrip(g);
      } else if (this.mode == 0) {
         this.drawRecords(g);
      } else if (this.mode == 2) {
         this.drawHelp(g);
      }

   }

   /**
    * Draws the two-row pause panel with the row at menuCursor highlighted.
    */
   private void drawPanel(Graphics g) {
      int top = 64;
      if (overlay != 0) {
         g.setColor(0);
         g.fillRect(31, top, 112, 26);
         g.setColor(-11184811);
         g.fillRect(32, top + 1, 110, 24);
         g.setColor(-33024);
         g.fillRect(32, top + 1 + menuCursor * 12, 110, 12);
         g.setFont(this.fontSmall);
         g.setColor(-1);
         g.drawString(messages[0], screenW / 2, top + 3, 17);
         g.drawString(messages[1], screenW / 2, top + 15, 17);
      }

   }

   // Decodes the sheet line by line straight onto the screen.
   private void drawBuffer(SpriteSheet sheet, short height) {
      // Frame 0 is decoded one screenW-wide row at a time into this line, so the sheet must be
      // exactly screenW wide.
      short[] line = new short[screenW];

      for(int i = 0; i < height; ++i) {
         sheet.unpackPixels(sheet.frameData[0], line, sheet.paletteIndex[0], screenW, i * screenW, 0);
         directMain.drawPixels(line, false, 0, screenW, 0, i, screenW, 1, 0, 4444);
      }

      line = null;
      System.gc();
   }

   private void drawStandings(Graphics g) {
      this.drawScreenArt((short)51);
      g.setColor(-16764160);
      g.fillRect(0, 51, screenW, screenSize[1]);
      g.setFont(this.fontSmall);
      g.setColor(-1199343);
      // labels[8] after the last stage, labels[9] otherwise.
      byte titleIndex = this.levelIndex == 3 ? (byte)8 : 9;
      g.drawString(labels[titleIndex] + labels[10], 89, 76, 17);

      for(int i = 0; i < playerCount + 1; ++i) {
         g.setColor(textColors[scoreList[i + 3]]);
         // With one player leading the reference on the last stage with a total at or below the
         // stored record, the name alternates with labels[4] every 4 frames.
         if (i != 0 || playerCount != 1 || scoreList[3] == 2 || scoreList[0] > MainClass.highScores[4] || frameCount % 8 >= 4 || this.levelIndex != 3) {
            g.drawString(labels[scoreList[i + 3]], 14, 106 + i * 14, 20);
            if (timedOut[scoreList[i + 3]] == 1) {
               g.drawString(labels[5], 72, 106 + i * 14, 20);
            } else {
               this.drawTime((short)94, (short)(106 + i * 14), scoreList[i], g);
            }
         } else {
            g.drawString(labels[4], 14, 106, 20);
            // The record is stored and saved on frame 0, which tick guarantees is painted once
            // after the switch.
            if (frameCount == 0) {
               MainClass.highScores[4] = scoreList[0];
               MainClass.instance.saveScores((byte)0);
            }
         }

         if (i > 0 && timedOut[scoreList[i + 3]] == 0) {
            // Gap to the leader in whole seconds. Example: 95400 behind 90200 shows +5'.
            g.drawString("+" + Integer.toString(scoreList[i] / 1000 - scoreList[0] / 1000) + "'", 88 + 42, 106 + i * 14, 20);
         }
      }

      g.setColor(-1199343);
      g.drawString(labels[7], 88, 188, 17);
      this.drawPanel(g);
   }

   /**
    * Same layout as drawStandings but for this stage's times, checked against
    * highScores[levelIndex].
    */
   private void drawStageResults(Graphics g) {
      this.drawScreenArt((short)51);
      g.setColor(-13434880);
      g.fillRect(0, 51, screenW, screenSize[1]);
      g.setFont(this.fontSmall);
      g.setColor(-9591905);
      g.drawString(labels[11] + Integer.toString(this.levelIndex + 1) + labels[12], 89, 76, 17);

      for(int i = 0; i < playerCount + 1; ++i) {
         g.setColor(playerColors[scoreList[i + 3]]);
         // A timed-out row never blinks; only a leading solo time at or below the stage record
         // alternates with labels[3].
         if (i != 0 || playerCount != 1 || scoreList[3] == 2 || scoreList[0] > MainClass.highScores[this.levelIndex] || timedOut[scoreList[i + 3]] != 0 || frameCount % 8 >= 4) {
            g.drawString(labels[scoreList[i + 3]], 14, 106 + i * 14, 20);
            if (timedOut[scoreList[i + 3]] == 1) {
               g.drawString(labels[5], 72, 106 + i * 14, 20);
            } else {
               this.drawTime((short)94, (short)(106 + i * 14), scoreList[i], g);
            }
         } else {
            g.drawString(labels[3], 14, 106, 20);
            if (frameCount == 0) {
               MainClass.highScores[this.levelIndex] = scoreList[0];
               MainClass.instance.saveScores((byte)0);
            }
         }

         if (i > 0 && timedOut[scoreList[i + 3]] == 0) {
            g.drawString("+" + Integer.toString(scoreList[i] / 1000 - scoreList[0] / 1000) + "'", 88 + 42, 106 + i * 14, 20);
         }
      }

      g.setColor(-9591905);
      g.drawString(labels[7], 88, 188, 17);
      this.drawPanel(g);
   }

   private void drawState(Graphics g) {
      // Every screen starts with the full clip, since the board drawing narrows it.
      g.setClip(0, 0, screenW, screenH);
      if (this.screen == 7) {
         this.drawIntro(g);
      } else if (this.screen == 2) {
         this.drawLoading(g);
      } else if (this.screen == 1) {
         this.drawMenu(g);
      } else if (this.screen == 3) {
         this.drawStageInfo(g);
      } else if (this.screen == 9) {
         this.drawStageResults(g);
      } else if (this.screen == 10) {
         this.drawStandings(g);
      } else if (this.screen == 8) {
         this.drawFinalScreen(g);
      } else if (this.screen == 4) {
         this.drawGame(g);
      }

   }

   /**
    * Draws the stage number with a 1 px shadow, the route name and whose turn it is.
    */
   private void drawStageInfo(Graphics g) {
      this.drawScreenArt((short)51);
      g.setColor(0);
      g.fillRect(0, 51, screenW, screenSize[1]);
      g.setFont(this.fontLarge);
      g.setColor(-10207403);
      g.drawString(labels[11] + Integer.toString(this.levelIndex + 1), 89, 80, 17);
      g.setColor(-1199343);
      g.drawString(labels[11] + Integer.toString(this.levelIndex + 1), 88, 79, 17);
      g.setFont(this.fontSmall);
      g.drawString(labels[7], 88, 188, 17);
      g.setColor(-9591905);
      g.drawString(this.stageNames[this.levelIndex], 88, 102, 17);
      g.setColor(currentPlayer == 0 ? -1165788 : -16742194);
      g.drawString(labels[13] + Integer.toString(currentPlayer + 1), 88, 123, 17);
      g.drawString(labels[14], 88, 137, 17);
      this.drawPanel(g);
   }

   // Called where a phone would vibrate for the given milliseconds; this version has no vibration.
   public void vibrate(int ms) {
   }

   public static void playSound(Sound sound) {
      // Plays once, only with sound on, outside the pause panel and when getState() returns 1.
      if (MainClass.instance.soundOn == 1 && overlay == 0 && sound.getState() == 1) {
         sound.play(1);
      }

   }

   /**
    * Draws bitmap text from fontSheet; anchor 8 aligns the right end at x, 1 centres on x, any
    * other value starts at x.
    */
   private void drawText(String text, int x, int y, int anchor) {
      byte[] bytes = text.getBytes();
      int width = this.textWidth(text);
      if (anchor == 8) {
         x -= width;
      } else if (anchor == 1) {
         x -= width / 2;
      }

      short[] glyph = new short[fontSheet.sizes[0] * fontSheet.sizes[1]];

      for(int i = 0; i < text.length(); ++i) {
         if (x > -10 || x < screenW) {
            // Glyph and width tables start at character code 32, so text must use codes 32 and
            // above.
            fontSheet.fillPixels(glyph, (byte)(bytes[i] - 32));
            directMain.drawPixels(glyph, true, 0, fontSheet.sizes[0], x, y, fontSheet.sizes[0], fontSheet.sizes[1], 0, 4444);
         }

         x += charWidths[bytes[i] - 32];
      }

      glyph = null;
   }

   private void drawHelp(Graphics g) {
      int top = 56;
      // The page is drawn on frame 1 only; helpKey resets frameCount to 0 so the next tick redraws
      // it.
      if (frameCount == 1) {
         this.drawPageFrame(g, (byte)6, (byte)7, (byte)3);
         if (this.pageIndex < 2) {
            this.drawText(helpTexts[this.pageIndex][0], screenW / 2, top, 1);

            for(int i = 0; i < helpTexts[this.pageIndex].length - 1; ++i) {
               this.drawText(helpTexts[this.pageIndex][i + 1], 40, top + 15 * (i + 1), 4);
            }
         } else if (this.pageIndex < 9) {
            directMain.drawPixels(sprites4.framePixels[this.pageIndex - 2 + 4], true, 0, iconSizes[8], screenW / 2 - iconSizes[8] / 2, top + 2, iconSizes[8], iconSizes[9], 0, 4444);
            this.drawText(helpTexts[this.pageIndex][0], screenW / 2, top + 10 + iconSizes[9], 1);

            for(int i = 0; i < helpTexts[this.pageIndex].length - 1; ++i) {
               this.drawText(helpTexts[this.pageIndex][i + 1], 40, top + 10 + iconSizes[9] + 15 * (i + 1), 4);
            }
         }
      }

      // The up and down arrows are redrawn every frame and appear only when there is a page in
      // that direction.
      if (this.pageIndex > 0) {
         this.drawText("^", screenW / 2, 188, 1);
      }

      if (this.pageIndex < helpTexts.length - 1) {
         this.drawText("_", screenW / 2, 193, 1);
      }

   }

   private void drawRecords(Graphics g) {
      if (frameCount == 1) {
         // Page 0 lists the four stage records, page 1 the overall record in highScores[4].
         this.drawPageFrame(g, (byte)5, (byte)4, (byte)3);
         if (this.pageIndex == 0) {
            for(int i = 0; i < 4; ++i) {
               String pad = MainClass.highScores[i] % 60000 < 10000 ? "0" : "";
               this.drawText(labels[11] + Integer.toString(i + 1) + "  " + Integer.toString(MainClass.highScores[i] / 60000) + "h" + pad
                     + Integer.toString(MainClass.highScores[i] % 60000 / 1000) + "'" + Integer.toString(MainClass.highScores[i] % 1000 / 100) + "''", 40,
                     65 + 25 * i, 4);
            }
         } else {
            this.drawText(labels[15], 88, 74, 1);
            String pad = MainClass.highScores[4] % 60000 < 10000 ? "0" : "";
            this.drawText(Integer.toString(MainClass.highScores[4] / 60000) + "h" + pad + Integer.toString(MainClass.highScores[4] % 60000 / 1000) + "'"
                  + Integer.toString(MainClass.highScores[4] % 1000 / 100) + "''", 88, 100, 1);
         }
      }

      if (this.pageIndex > 0) {
         this.drawText("^", screenW / 2, 188, 1);
      }

      if (this.pageIndex < 1) {
         this.drawText("_", screenW / 2, 193, 1);
      }

   }

   // Draws the scrolling menu strip with the selected item centred.
   private void drawMenuStrip(Graphics g) {
      // Frame 1 draws the art; from frame 2 the strip is redrawn each frame.
      if (frameCount == 1) {
         this.drawScreenArt(screenSize[1]);
      } else if (frameCount >= 1) {
         // While a soft key is being shown pressed, the strip text is left as drawn.
         if (this.lastKey == 0) {
            // Starts from the centre and moves left by one full copy plus the items before the
            // selection, so the selected item in the middle copy lands near the centre.
            this.textX = (short)(screenW / 2);

            for(int i = 0; i < menuItems[this.menuId].length; ++i) {
               this.textX -= this.itemWidths[i];
            }

            for(int i = 0; i < this.menuIndex; ++i) {
               this.textX -= this.itemWidths[i];
            }

            this.textX -= this.itemWidths[this.menuIndex] / 2 - this.textWidth(">") / 2;
            g.setColor(-11184811);
            g.fillRect(0, 188, screenW, screenH - 188);
            fontSheet.paletteIndex[0] = 4;
            // The whole strip is drawn with palette 4, then the selected item again with palette 3
            // and a leading "<".
            this.drawText(this.menuText, this.textX, 191, 4);
            fontSheet.paletteIndex[0] = 3;
            String selected = "<" + menuItems[this.menuId][this.menuIndex];
            if (this.menuId == 1 && this.menuIndex == 0) {
               selected = selected + toggleLabels[MainClass.instance.soundOn];
            }

            this.drawText(selected, screenW / 2 - this.itemWidths[this.menuIndex] / 2 - this.textWidth(">") / 2 - 1, 191, 4);
         }

         g.setColor(0);
         g.fillRect(0, 188, screenW, 1);
         g.fillRect(0, 188, 20, screenH - 188);
         // The 20 px boxes at each end light up for their soft key; code -5 lights both.
         if (this.lastKey == -6 || this.lastKey == -5) {
            g.setColor(-33024);
            g.fillRect(1, 189, 18, screenH - 188 - 2);
         }

         g.setColor(0);
         g.fillRect(screenW - 20, 188, 20, screenH - 188);
         if (this.lastKey == -7 || this.lastKey == -5) {
            g.setColor(-33024);
            g.fillRect(screenW - 19, 189, 18, screenH - 188 - 2);
         }

         this.drawText(messages[10], 3, 191, 4);
         this.drawText(messages[10], screenW - 17, 191, 4);
      }

   }

   /**
    * Stores a race key for Player; ignored on other screens.
    */
   protected void setKeyCode(int key) {
      if (this.screen == 4) {
         keyCode = (byte)key;
      }

   }

   private void helpKey(int key) {
      // The right soft key goes back to the main menu; up and down stay within the help pages.
      if (key == -7) {
         this.setMenu((byte)0, menuStartItems[0]);
      } else if (key == -1 && this.pageIndex != 0) {
         --this.pageIndex;
      } else if (key == -2 && this.pageIndex < helpTexts.length - 1) {
         ++this.pageIndex;
      }

      frameCount = 0;
   }

   protected void pressDown() {
      // On menu pages down turns the page; on the pause panel it selects row 1.
      if (this.screen == 1) {
         if (this.mode == 2) {
            this.helpKey(-2);
         } else if (this.mode == 0) {
            this.recordsKey(-2);
         }
      } else if (overlay != 0 && menuCursor != 1) {
         menuCursor = 1;
      }

   }

   private void updateRace() {
      // First 40 frames: start sound on frame 1 and no movement.
      if (frameCount <= 40 && timedOut[currentPlayer] == 0 && !player.dead) {
         if (frameCount == 1) {
            playSound(startSound);
         }
      } else if (timedOut[currentPlayer] == 1) {
         if (frameCount == 4) {
            playSound(timeOutSound);
         }

         // 50 frames after a time-out the other player gets a turn, or results follow; alone, or
         // with both timed out, the game returns to the menu.
         if (frameCount > 50) {
            if (playerCount != 1 && (timedOut[0] != 1 || timedOut[1] != 1)) {
               if (currentPlayer == 0) {
                  ++currentPlayer;
                  this.setScreen((byte)3);
               } else {
                  this.setScreen((byte)9);
               }
            } else {
               this.pendingScreen = 1;
            }
         }
      } else {
         // Order matters: the car moves, the camera and scroll follow, then the clocks advance.
         player.update();
         this.updateScroll();
         this.tickProgress();
         if (player.dead) {
            if (frameCount == 5) {
               playSound(winSound);
            } else if (frameCount > 40) {
               // 40 frames after the finish player 1 gets this stage if still racing; otherwise
               // results follow.
               if (playerCount == 2 && currentPlayer == 0 && timedOut[1] == 0) {
                  ++currentPlayer;
                  this.pendingScreen = 3;
               } else {
                  // Player 1 racing alone after player 0 timed out gets a freshly drawn variant in
                  // later stages.
                  if (currentPlayer == 1 && timedOut[0] == 1) {
                     this.soloVariant = 1;
                  }

                  this.pendingScreen = 9;
               }
            }
         }
      }

   }

   private void recordsKey(int key) {
      if (key == -7) {
         this.setMenu((byte)0, menuStartItems[0]);
      } else if (key == -6) {
         if (this.pageIndex == 0) {
            MainClass.restoreTopScores();
         } else {
            MainClass.restoreLowestScore();
         }

         MainClass.instance.saveScores((byte)0);
      } else if (key == -1 && this.pageIndex != 0) {
         --this.pageIndex;
      } else if (key == -2 && this.pageIndex < 1) {
         ++this.pageIndex;
      }

      frameCount = 0;
   }

   protected void prevOption(int key) {
      if (this.screen == 1 && this.mode == 1) {
         // Moves left with wrap-around and shifts the strip by the new item's width; landing back
         // on the start item rebuilds the strip.
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = (byte)(menuItems[this.menuId].length - 1);
         }

         this.textX += this.itemWidths[this.menuIndex];
         if (menuStartItems[this.menuId] == this.menuIndex) {
            this.setMenu(this.menuId, menuStartItems[this.menuId]);
         }
      } else if (this.screen == 4) {
         keyCode = (byte)key;
      }

   }

   private void selectMenuItem() {
      if (this.menuId == 0) {
         if (this.menuIndex == 0) {
            this.showRecords();
         } else if (this.menuIndex == 1) {
            this.showHelp();
         } else if (this.menuIndex == 2) {
            this.setMenu((byte)2, menuStartItems[2]);
         } else if (this.menuIndex == 3) {
            this.setMenu((byte)1, menuStartItems[1]);
         } else if (this.menuIndex == 4) {
            MainClass.exitGame();
         }
      } else if (this.menuId == 2) {
         if (this.menuIndex == 0) {
            playerCount = 1;
            this.setScreen(Byte.MAX_VALUE);
         } else if (this.menuIndex == 1) {
            playerCount = 2;
            this.setScreen(Byte.MAX_VALUE);
         } else if (this.menuIndex == 2) {
            this.setMenu((byte)0, menuStartItems[0]);
         }
      } else if (this.menuId == 1) {
         if (this.menuIndex == 0) {
            // Toggles 0 and 1: ~1 & 1 is 0 and ~0 & 1 is 1.
            MainClass.instance.soundOn = (byte)(~MainClass.instance.soundOn & 1);
            // Rebuilds the options strip so the toggle label updates, keeping the cursor where it
            // is.
            this.setMenu((byte)1, (byte)127);
         } else {
            this.setMenu((byte)0, menuStartItems[0]);
            // Leaving options saves through saveScores.
            MainClass.instance.saveScores((byte)0);
         }
      }

   }

   protected void nextOption(int key) {
      if (this.screen == 1 && this.mode == 1) {
         // Shift by the old item's width before moving right, mirroring prevOption.
         this.textX -= this.itemWidths[this.menuIndex];
         ++this.menuIndex;
         if (this.menuIndex > menuItems[this.menuId].length - 1) {
            this.menuIndex = 0;
         }

         if (menuStartItems[this.menuId] == this.menuIndex) {
            this.setMenu(this.menuId, menuStartItems[this.menuId]);
         }
      } else if (this.screen == 4) {
         keyCode = (byte)key;
      }

   }

   private void tick() {
      // A pending screen change uses the whole tick, so the new screen is painted with frameCount
      // 0. drawStandings and drawStageResults rely on this to save a record exactly once.
      if (this.pendingScreen != 0) {
         this.setScreen(this.pendingScreen);
         this.pendingScreen = 0;
         return;
      }

      // frameCount stops while paused, which also freezes every frame-timed sequence.
      if (overlay == 0) {
         ++frameCount;
      }

      if (this.screen == 7) {
         // Intro sound at frame 5; after 90 frames, at least 4.5 s at 50 ms per frame, the loading
         // screen follows.
         if (frameCount == 5) {
            playSound(introSound);
         }

         if (frameCount > 90) {
            this.setScreen(Byte.MAX_VALUE);
         }
      } else if (this.screen == 2) {
         if (frameCount == 1) {
            playSound(bgmSound);
         }

         // One load phase per tick, so the bar is repainted between phases.
         if (this.loadPhase != 0) {
            this.loadAssets();
         } else {
            System.gc();
            this.setScreen(Byte.MAX_VALUE);
         }
      } else if (this.screen == 4 && overlay == 0) {
         this.updateRace();
      }

   }

   protected void handleKey(int key) {
      if (this.screen == 1) {
         // Paint first, while lastKey holds the pressed soft key, so its box shows lit before the
         // action runs.
         repaint();
         serviceRepaints();
         if (this.mode == 1) {
            this.selectMenuItem();
         } else if (this.mode == 0) {
            this.recordsKey(key);
         } else {
            this.helpKey(key);
         }
      } else if (this.screen != 3 && this.screen != 9 && this.screen != 10) {
         // On the race and final screens a soft key opens the pause panel; while it is up, a soft
         // key closes it, returning to the menu if row 1 is selected.
         if (overlay == 0 && this.screen != 7 && this.screen != 2) {
            overlay = -1;
            menuCursor = 0;
         } else if (overlay != 0) {
            overlay = 0;
            if (menuCursor != 0) {
               this.pendingScreen = 1;
            }
         }
      } else {
         // Stage info, results and standings advance on a soft key.
         this.pendingScreen = Byte.MAX_VALUE;
      }

   }

   protected void pressUp() {
      // On menu pages up turns back; on the pause panel it selects row 0.
      if (this.screen == 1) {
         if (this.mode == 2) {
            this.helpKey(-1);
         } else if (this.mode == 0) {
            this.recordsKey(-1);
         }
      } else if (overlay != 0 && menuCursor != 0) {
         menuCursor = 0;
      }

   }

   private void computeScrollRight() {
      this.scrollX = -this.scrollDX;
      // Mirror of computeScrollDown for the right edge. Example: worldX 30, scrollDX 5 gives
      // offsetX 162, one column, tileColStart 192.
      int firstOffset = 12 - this.worldX % 12;
      this.offsetX = firstOffset + (this.rowLimitX - firstOffset) / 12 * 12;
      this.tileCountX = (168 - this.offsetX + 11) / 12;
      this.tileColStart = wrapAdd(this.worldX, this.offsetX);
   }

   public static int randomInt(int max) {
      // Maps 0..99 onto 0..max in equal steps and clamps the top. Example: max 15 divides by 6,
      // giving 0..16, and 16 becomes 15.
      int value = Math.abs(rng.nextInt()) % 100 / (101 / (max + 1));
      if (value > max) {
         value = max;
      }

      return value;
   }

   public void run() {
      synchronized(this) {
         // Frames are at least 50 ms apart, as in the other versions of the game.
         long wait = this.lastFrameTime + 50L - System.currentTimeMillis();
         if (wait > 0) {
            try {
               Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
         }

         this.lastFrameTime = System.currentTimeMillis();
         this.tick();
         repaint();
         serviceRepaints();
         // The loop continues only while MainClass.instance exists; each call schedules the next.
         if (MainClass.instance != null) {
            Display.getDisplay(MainClass.instance).callSerially(this);
         }

      }
   }

   // Redraws the whole board after a level start, otherwise only the newly scrolled-in edges.
   private void drawWorld(Graphics g) {
      // MicroEmulator paints again for each repaint() that serviceRepaints() has served already;
      // the board moves once a frame.
      if (this.boardFrame == frameCount && !needRedraw) {
         return;
      }

      this.boardFrame = frameCount;
      this.worldX = cameraX;
      this.worldY = cameraY;
      // One wrap suffices because the camera stays within one track width of the range.
      if (this.worldX >= 3840) {
         this.worldX -= 3840;
      } else if (this.worldX < 0) {
         this.worldX += 3840;
      }

      if (needRedraw) {
         // Each Graphics and DirectGraphics pair must stay matched with its image:
         // mapGraphics/mapDirect with mapCacheImage, spareGraphics/spareDirect with
         // spareMapImage. swapBuffers swaps all three together.
         graphicsMain = mapGraphics;
         backGraphics = spareGraphics;
         directDraw = mapDirect;
         backDirect = spareDirect;
         boardImage = mapCacheImage;
         frameImage = spareMapImage;
         // 15 tiles of 12 px (180 px) cover the 168 px board plus a partial tile. Example: worldX
         // 30 starts at column 24, drawn at x -6.
         this.drawTilesRow(this.worldX - this.worldX % 12, this.worldY - this.worldY % 12, 15, 15, -this.worldX % 12, -this.worldY % 12, g);
         g.drawImage(boardImage, 4, 40, 20);
         this.swapBuffers();
         needRedraw = false;
      } else {
         this.rowLimitY = 168 - Math.abs(this.scrollDY);
         this.rowLimitX = 168 - Math.abs(this.scrollDX);
         // Each case copies the shifted previous frame, draws the full-height strip of new
         // columns, then the new rows across the remaining columns so no tile is drawn twice.
         if (this.scrollDX <= 0) {
            this.computeScrollLeft();
            if (this.scrollDY <= 0) {
               this.computeScrollUp();
               this.drawPreviousFrame();
               this.drawTilesColumn(this.tileColStart, this.drawY, this.tileCountX, 15, this.offsetX, this.offsetY, g);
               // The row strip starts just past the column strip, in world and screen x, and spans
               // the other 15 - tileCountX columns.
               this.drawTilesRow(this.tileColStart + this.tileCountX * 12, this.drawY, 15 - this.tileCountX, this.tileCountY, this.offsetX + this.tileCountX * 12, this.offsetY, g);
            } else if (this.scrollDY > 0) {
               this.computeScrollDown();
               this.drawPreviousFrame();
               this.drawTilesColumn(this.tileColStart, this.worldY - this.worldY % 12, this.tileCountX, 15, this.offsetX, -this.worldY % 12, g);
               this.drawTilesRow(this.tileColStart + this.tileCountX * 12, this.drawY, 15 - this.tileCountX, this.tileCountY, this.offsetX + this.tileCountX * 12, this.offsetY, g);
            } else {
               // Horizontal-only scroll: clearing the vertical shift keeps drawPreviousFrame from
               // using a stale value.
               this.scrollFracY = 0;
               this.scrollY = 0;
               this.drawPreviousFrame();
               this.drawTilesColumn(this.tileColStart, this.worldY - this.worldY % 12, this.tileCountX, 15, this.offsetX, -this.worldY % 12, g);
            }
         } else if (this.scrollDX > 0) {
            this.computeScrollRight();
            if (this.scrollDY < 0) {
               this.computeScrollUp();
               this.drawPreviousFrame();
               this.drawTilesColumn(this.tileColStart, this.drawY, this.tileCountX, 15, this.offsetX, this.offsetY, g);
               // Scrolling right puts the new columns on the right, so the row strip starts at the
               // board's left edge.
               this.drawTilesRow(this.worldX - this.worldX % 12, this.drawY, 15 - this.tileCountX, this.tileCountY, -this.worldX % 12, this.offsetY, g);
            } else if (this.scrollDY > 0) {
               this.computeScrollDown();
               this.drawPreviousFrame();
               this.drawTilesColumn(this.tileColStart, this.worldY - this.worldY % 12, this.tileCountX, 15, this.offsetX, -this.worldY % 12, g);
               this.drawTilesRow(this.worldX - this.worldX % 12, this.drawY, 15 - this.tileCountX, this.tileCountY, -this.worldX % 12, this.offsetY, g);
            } else {
               this.scrollFracY = 0;
               this.scrollY = 0;
               this.drawPreviousFrame();
               this.drawTilesColumn(this.tileColStart, this.worldY - this.worldY % 12, this.tileCountX, 15, this.offsetX, -this.worldY % 12, g);
            }
         } else if (this.scrollDY < 0) {
            this.computeScrollUp();
            this.scrollFracX = 0;
            this.scrollX = 0;
            this.drawPreviousFrame();
            this.drawTilesRow(this.worldX - this.worldX % 12, this.drawY, 15, this.tileCountY, -this.worldX % 12, this.offsetY, g);
         } else if (this.scrollDY > 0) {
            this.computeScrollDown();
            this.scrollFracX = 0;
            this.scrollX = 0;
            this.drawPreviousFrame();
            this.drawTilesRow(this.worldX - this.worldX % 12, this.drawY, 15, this.tileCountY, -this.worldX % 12, this.offsetY, g);
         }

         // Clipped to the board so partial tiles at its edges do not show.
         g.setClip(4, 40, 168, 168);
         g.drawImage(boardImage, 4, 40, 20);
         // The buffer just shown becomes next frame's frameImage, which drawPreviousFrame copies
         // from. The swap must follow the blit.
         this.swapBuffers();
         g.setClip(0, 0, screenW, screenH);
      }

   }

   private void startLevel() {
      // The level must be loaded first, since it chooses stageVariant for the start position
      // below.
      this.loadLevel(this.levelIndex);
      needRedraw = true;
      this.showHudPanel = true;
      player.reset(this.startPos[this.levelIndex * 6 + this.stageVariant * 2], this.startPos[this.levelIndex * 6 + this.stageVariant * 2 + 1]);
      this.updateCamera();
      // prevCamera equals camera, so the first scroll delta is 0.
      prevCameraX = cameraX;
      prevCameraY = cameraY;
      this.scrollDX = 0;
      this.scrollDY = 0;
      // 90000 shows as 90.0 on the timer.
      timeLeft[currentPlayer] = 90000;
      this.lastTenths = -1;
      this.lastTens = -1;
      this.lastUnits = -1;
      signVisible = false;
      clockRunning = 0;
   }

   protected void showNotify() {
      if (this.screen == 7 && overlay != 0) {
         overlay = 0;
      }

   }

   // Fills scoreList with times (first half) and player ids (from index 3), the reference time as id 2, sorted ascending.
   private void sortScores(byte stage) {
      int count;
      // Stage 5 ranks totals against the summed reference times of stages 0..levelIndex; any other
      // value ranks this stage's times against scoreDefaults[stage].
      if (stage == 5) {
         for(count = 0; count < playerCount; ++count) {
            scoreList[count] = totalScores[count];
            scoreList[count + 3] = count;
         }

         scoreList[count] = 0;

         for(int i = 0; i < this.levelIndex + 1; ++i) {
            scoreList[count] += scoreDefaults[i];
         }
      } else {
         for(count = 0; count < playerCount; ++count) {
            scoreList[count] = stageTimes[count][this.levelIndex];
            scoreList[count + 3] = count;
         }

         scoreList[count] = scoreDefaults[stage];
      }

      scoreList[count + 3] = 2;

      // Bubble sort over playerCount + 1 entries, swapping ids with times. Example: one player
      // with 95000 against reference 90000 ends as times 90000, 95000 and ids 2, 0.
      for(int pass = 0; pass < playerCount; ++pass) {
         for(int i = 0; i < playerCount - pass; ++i) {
            if (scoreList[i] > scoreList[i + 1]) {
               int swap = scoreList[i];
               scoreList[i] = scoreList[i + 1];
               scoreList[i + 1] = swap;
               int swapId = scoreList[i + 3];
               scoreList[i + 3] = scoreList[i + 3 + 1];
               scoreList[i + 3 + 1] = swapId;
            }
         }
      }

   }

   /**
    * Sums charWidths per character; the same widths drawText advances by.
    */
   private int textWidth(String text) {
      byte[] bytes = text.getBytes();
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         width += charWidths[bytes[i] - 32];
      }

      return width;
   }

   // Subtracts an offset from a track coordinate, wrapping around the 3840-pixel track width.
   public static int wrapSub(int value, int delta) {
      // Only one wrap is applied, so delta must not exceed 3840 + value. Example: 5 - 12 = -7
      // becomes 3833.
      int result = value - delta;
      if (result < 0) {
         result += 3840;
      }

      return result;
   }

   /**
    * Swaps the board being drawn and the previous frame; each Graphics, image and DirectGraphics
    * moves with its partner.
    */
   private void swapBuffers() {
      Graphics graphicsSwap = graphicsMain;
      graphicsMain = backGraphics;
      backGraphics = graphicsSwap;
      Image imageSwap = boardImage;
      boardImage = frameImage;
      frameImage = imageSwap;
      DirectGraphics directSwap = directDraw;
      directDraw = backDirect;
      backDirect = directSwap;
   }

   private void computeScrollUp() {
      this.scrollY = -this.scrollDY;
      // Vertical counterpart of computeScrollLeft for upward scrolling. offsetY is the screen y
      // and drawY the world y of the top partial row.
      this.offsetY = -this.worldY % 12;
      // Example: worldY 30, scrollDY -5 gives offsetY -6, tileCountY (6 + 5 + 11) / 12 = 1 and
      // drawY 24.
      this.tileCountY = (-this.offsetY - this.scrollDY + 11) / 12;
      this.drawY = this.worldY + this.offsetY;
   }
}
