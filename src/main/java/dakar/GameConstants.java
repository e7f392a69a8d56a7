/*
 * Holds the game's shared constants: text for menus, messages and help pages, glyph widths, and
 * per-frame tables for the packed sprite sheets (width/height pairs, palette numbers and
 * transparency flags). Classes that implement the interface, such as Sprite, use the values
 * without qualification. All lookups are by position, so the order of entries in each array is
 * part of its contract with the code that indexes it. Parallel tables must keep the same length.
 */
package dakar;

public interface GameConstants
{
  public static final byte hudMargin = 8;
  public static final byte hudPadding = 8;
  public static final byte colorDepth = 16;
  public static final byte lineHeight = 11;

  /**
   * Interface fields are implicitly static and final, so these array references cannot be
   * reassigned, but their elements stay writable and every implementor sees any change. Each
   * pattern is a run of one value, and the runs match the palette tables below: A's 21 copies of
   * 28 equal iconPalettes 13-33, B's five 29s equal spritePalettes 0-4, C's four 27s equal
   * spritePalettes 5-8, D's nine 31s equal iconPalettes 4-12, E's four 30s equal iconPalettes 0-3,
   * F's sixteen 26s equal spritePalettes 21-36, and H matches iconPalettes 35.
   */
  public static byte[] lanePatternA = { 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28 };
  public static byte[] lanePatternB = { 29, 29, 29, 29, 29 };
  public static byte[] lanePatternC = { 27, 27, 27, 27 };
  public static byte[] lanePatternD = { 31, 31, 31, 31, 31, 31, 31, 31, 31 };
  public static byte[] lanePatternE = { 30, 30, 30, 30 };
  public static byte[] lanePatternF = { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
  /**
   * There are 36 palette numbers, one per iconSizes frame, and the runs (30, then 31, then 28,
   * then single 32 and 34) line up with the frame groups listed there.
   */
  public static byte[] iconPalettes = { 30, 30, 30, 30, 31, 31, 31, 31, 31, 31, 31, 31, 31, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 32, 34 };
  public static byte[] lanePatternH = { 34 };
  /**
   * Primitive static finals with constant initializers are compile-time constants that get inlined
   * into the classes that use them, so changing one needs those classes recompiled.
   */
  public static final short screenHeight = 88;
  public static final short screenWidth = 128;
  public static final short originX = 0;
  public static final short originY = 0;
  public static final short mapWidth = 128;
  public static final byte tileSize = 8;
  public static final byte tileHalf = 8;
  public static final byte spriteGap = 2;
  public static final int carWidth = 64;
  public static final int carHeight = 64;
  public static final short wheelSize = 64;
  public static final int laneCount = 4;
  public static final int lanePadding = 8;
  public static final int speedLimit = 256;
  public static final int trackLength = 512;
  public static final int timeLimit = 40;
  public static final int startLives = 5;
  public static final int baseColor = 167772160;
  public static final int roadOffset = 2560;
  public static final int skyOffset = 3072;
  public static final int shadowColor = 671088640;
  public static final int fuelCapacity = 10240;
  /**
   * The 12 entries are read by index, and index 7 is a single space.
   */
  public static final String[] messages = { "Resume", "Main menu", "Loading", "Back", "Clear", "High Score", "Controls", " ", "Time Out", "finish!", "Ok", "completed" };
  /**
   * There are three menus, one per row; "sound" lacks the trailing ">" of the other entries
   * because toggleLabels supplies its ending.
   */
  public static final String[][] menuItems = { { "hiscore>", "controls>", "start>", "options>", "exit>" }, { "sound", "menu>" }, { "1 player>", "2 players>", "main menu>" } };
  public static final int[] playerColors = { -1165788, -16742194, -9591905 };
  public static final int[] textColors = { -1165788, -16742194, -1199343 };
  /**
   * Entries such as "Stage ", " results" and " raid standings" keep their spaces so they can be
   * joined with numbers or other labels.
   */
  public static final String[] labels = { "pl 1", "pl 2", "cpu", "new stage record !", "new raid record!", "eliminated", "Congratulations!", "(press any key)", "Final", "Current", " raid standings", "Stage ", " results", "player ", "get ready!", "best raid time", "time:", "well done,", "you've reached Dakar!", "Raid" };
  /**
   * Index 0 gives " off>" and index 1 gives " on>", so a 0/1 state picks the suffix directly;
   * appended to "sound" this reads "sound on>".
   */
  public static final String[] toggleLabels = { " off>", " on>" };
  /**
   * There are nine pages: two general ones, then seven pick-up pages, each laid out as a title, an
   * empty line and the description.
   */
  public static final String[][] helpTexts = { 
	  { "DRIVING", "6 : Right", "4 : Left", "5 : Brake", "Throttle is", "automatic." },
	  { "Finish all", "stages within", "the time limt.", "Advice: pick up", "the icons that", "you need." }, 
	  { "FUEL", "", "Restores your", "fuel level." }, 
	  { "PUNCTURE", "", "Repairs damage", "in your tyres." }, 
	  { "REPAIR KIT", "", "Repairs damage", "suffered due to", "accidents." }, 
	  { "SUPER FUEL", "", "Avoids fuel", "comsumption for", "some time." }, 
	  { "ANTI-PUNCTURE", "", "Avoids tyre", "damage for", "some time." }, 
	  { "ANTI-BREAKDOWN", "", "Makes your car", "invulnerable to", "accidents." }, 
	  { "EXTRA TIME", "", "Extra seconds", "to complete the", "stage." } 
  };
  /**
   * Restored into highScores by restoreTopScores and restoreLowestScore, and index i maps to
   * highScores[i].
   */
  public static final int[] scoreDefaults = { 100500, 117800, 150100, 154700, 523100 };
  /**
   * There is one index per menuItems row, and each value is valid for its row; 2 in the first row
   * points at "start>".
   */
  public static final byte[] menuStartItems = { 2, 0, 0 };
  /**
   * The 93 widths are read by position; most are 6 or 7 and the narrowest are 3.
   */
  public static byte[] charWidths = { 5, 7, 8, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 9, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 7, 6, 6,
            6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 4, 6, 6, 6, 6, 6, 6,
            6, 6, 3, 5, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6 };
  public static byte[] progressBarSize = { 68, 6 };
  /**
   * The size arrays hold width/height pairs, one pair per frame, so the frame count is half the
   * length: {8, 8} is a single 8x8 frame.
   */
  public static final short[] sizeA = { 8, 8 };
  /**
   * Width/height pairs as MainClass.buildLayout expects. Every frame is 16 wide, so the single column
   * width used there fits.
   */
  public static final short[] carFrameSizes = { 16, 14, 16, 14, 16, 15, 16, 15, 16, 14, 16, 15, 16, 15, 16, 14, 16, 14, 16, 13, 16, 11, 16, 10, 16, 10,
            16, 11, 16, 12, 16, 13, 16, 13, 16, 13, 16, 13, 16, 14, 16, 13, 16, 14, 16, 13, 16, 13, 16, 13, 16, 13, 16,
            12, 16, 11, 16, 10, 16, 11, 16, 12, 16, 13, 16, 10, 16, 10, 16, 10, 16, 10, 16, 15, 16, 15, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 16, 15, 16, 10, 16, 10, 16, 10, 16, 10, 16, 15, 16,
            15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 16, 15 };
  public static final short[] shadowFrameSizes = { 16, 14, 16, 15, 16, 16, 16, 16, 16, 15, 16, 16, 16, 16, 16, 15, 16, 14, 16, 13, 16, 12, 16, 10, 16,
            10, 16, 10, 16, 12, 16, 13, 16, 14, 16, 15, 16, 16, 16, 16, 16, 15, 16, 16, 16, 16, 16, 15, 16, 14, 16, 13,
            16, 12, 16, 10, 16, 10, 16, 10, 16, 12, 16, 13 };
  /**
   * {-1} tells MainClass.buildLayout to treat the whole image as one frame.
   */
  public static final short[] noneA = { -1 };
  /**
   * These use the same {-1} form as noneA, so each of these images is laid out as one frame.
   */
  public static final short[] panelSize = { -1 };
  public static final short[] barColorSize = { -1 };
  public static final short[] barGraySize = { -1 };
  public static final short[] spriteSpeeds = { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16 };
  /**
   * The 22 values give 11 frames, each 8 wide and 16 high.
   */
  public static final short[] numberSizes = { 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16 };
  public static final short[] arrowSize = { 16, 16 };
  public static final short[] smokeSize = { 8, 8 };
  public static final boolean[] opaqueFrames = { false };
  public static final boolean[] transparentFrames = { true };
  /**
   * 37 entries, the same length as spritePalettes.
   */
  public static final boolean[] spriteTransparent = { true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false,
            false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true };
  /**
   * Frames 10-20 are the only ones using palette 35, and they are exactly the frames that
   * spriteTransparent marks false.
   */
  public static final byte[] spritePalettes = { 29, 29, 29, 29, 29, 27, 27, 27, 27, 33, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 26, 26, 26, 26, 26,
            26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
  public static final short[] iconColorSize = { 16, 16 };
  public static final short[] iconGraySize = { 16, 16 };
  public static final short[] sizeF = { 176, 1 };
  public static final byte[] screenPalette = { 5 };
  public static final short[] charImageIndex = { -1 };
  public static final short[] presentsImageIndex = { -1 };
  public static final short[] noiseCells = { 32, 32, 32, 32, 32, 32, 32, 32 };
  /**
   * Six entries, matching the count of 6 frames that MainClass.loadResources loads.
   */
  public static final byte[] topgamPalettes = { 0, 1, 2, 2, 2, 2 };
  /**
   * This parallels topgamPalettes: the two frames with palettes 0 and 1 are transparent, and the
   * four frames sharing palette 2 are opaque.
   */
  public static final boolean[] topgamTransparent = { true, true, false, false, false, false };
  public static final byte[] typoPalettes = { 4 };
  public static final short[] typoSizes = { 8, 16 };
  /**
   * Width and height of Dakar_SCR.bin, the backdrop decoded row by row at the screen width.
   */
  public static final short[] screenSize = { 176, 188 };
  /**
   * Width/height of the 36 frames of Imag4bits.bin: 0-3 plain icons, 4-12 pick-up icons, 13-33
   * the car overlay, 34 the full gauge and 35 the HUD panel.
   */
  public static final short[] iconSizes = { 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 176, 12, 176, 40 };
  /**
   * Width/height of the 37 frames of Imag3bits.bin: 0-4 the car layer, 5-8 dust, 9 the empty
   * gauge, 10-20 the digits and 21-36 the road signs. Widths are multiples of 8.
   */
  public static final short[] spriteSizes = { 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 8, 8, 8, 8, 8, 8, 8, 128, 12, 8, 16, 8, 16, 8, 16, 8, 16,
            8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 };
  /**
   * Width/height of the 6 frames of topgam_total.bin: the two title pictures, then four 32x32
   * tiles that cover the intro screen in a 6x7 grid.
   */
  public static final short[] topgamSizes = { 176, 48, 36, 16, 32, 32, 32, 32, 32, 32, 32, 32 };
}
