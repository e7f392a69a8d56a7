/*
 * Simulates and draws one player vehicle on a tile map that repeats horizontally every 3840
 * pixels. update() runs each frame in a fixed order. It samples the tiles under a probe point,
 * advances the hop and ice states, the meters and the steering, and moves the 16.16 fixed-point
 * position by the velocity. Then it steers toward script targets, collects pickups and executes
 * the track script held in DakarCanvas.lineData. State is shared with DakarCanvas statics (keys,
 * camera, stage tables) and with the static pickups slots and programCounter, and reset must run
 * before the first update. drawPlayer, drawSparks and drawEvents render the result, and drawEvents
 * also clears the one-shot event flags it shows.
 */
package dakar;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps nearly all vehicle state in instance fields listed at the end of the class. pickups and
 * programCounter are static, so every instance shares them, and reset empties the pickup slots for
 * all of them.
 */
public class Player implements GameConstants {
    /**
     * Top-speed caps indexed by speedLevelIdx (0..3). Entries fall as the index rises, so each
     * full meter lowers the cap and cashing a meter out raises it again. 22528 is also the cap
     * after reset and the divisor that maps speed onto the throttle and score scales.
     */
    public static final short[] speedCaps = new short[]{22528, 18773, 16896, 15018};
    /**
     * One (x, y) pair per direction 0..31, scaled by 12/8 at every use, giving the sprite anchor
     * relative to the fixed-point position. scanTiles uses it for the tile probe point, while
     * collectPickups indexes it by animation frame instead of direction.
     */
    public static final byte[]  dirOffsets          = new byte[]{     -5, -11,      -5, -11,      -6, -12,      -6, -12,      -8, -12,     -9, -12,     -9, -12,     -10, -11,     -10, -11,     -12, -10,      -12, -7,     -12, -6,    -12, -4,      -12, -4,       -12, -3,     -11, -3,     -10, -3,      -9, -3,       -8, -3,      -8, -3,      -8, -3,      -7, -3,                          -7, -3,      -6, -2,     -5, -3,     -4, -3,     -3, -3,     -3, -4,    -3, -4,    -3, -6,     -3, -7,    -3, -10};
    /**
     * Extra (x, y) pair per direction, scaled by 12/8, added only when drawing the hudSprites
     * layer so that layer sits apart from the overlay.
     */
    public static final byte[]  shadowOffsets       = new byte[]{     1, 3,       0, 2,        0, 2,        0, 2,         0, 2,        0, 2,         0, 2,          0, 2,         -1, 3,         1, 0,       0, 0,       0, -1,       0, -2,       0, -1,        0, -1,       1, 0,         1, 1,        1, 0,        0, 0,         1, 0,         0, 1,          -1,  0,      0, 0,      0, -1,      0, -1,       1, 0,          0,  0,      0, -1,     1, -2,      0, -1,     0, 0,      0,  0};
    /**
     * Acceleration increments indexed by throttleLevel / 3 (0..9) and scaled by 12/8; the step
     * grows as throttleLevel climbs, e.g. index 3 gives 27 * 12 / 8 = 40 speed units per frame.
     */
    public static final short[]  speedSteps            = new short[]{     8, 12, 18, 27, 42, 73, 128, 225, 393, 650};
    /**
     * Four pickup slots of {flags, x, y} in world pixels. Bit 0x8000 marks a live slot, bit 0x4000
     * records that the kind came from the low nibble of the stageExtra byte rather than the high
     * one, and the low four bits hold the kind.
     */
    public static         short[][]  pickups          = new short[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Braking decrements indexed by speedLevel (0..9) and scaled by 12/8. Each successive braking
     * frame takes the next, larger entry, e.g. 400 becomes 600 on the first frame and 640 becomes
     * 960 on the second.
     */
    public static final short[]  speedLimits            = new short[]{     400, 640,    820,   1200,   1500,   1800,  2200,  2636,  3000,  3400};
    /**
     * Per-direction (x, y) offset, scaled by 12/8, for the first of the two sparks spawned each
     * frame.
     */
    public static final byte[]  jumpOffsets         = new byte[]{     9, 5,       8, 5,       6, 6,        5, 5,         4, 5,        10, 5,        10, 6,          8, 5,         8, 5,         5, 4,       3, 4,       2, 5,        1, 4,        1, 5,         1, 7,         2, 8,         2, 10,         3, 11,        3, 11,        4, 12,        11, 12,       11, 12,      12, 11,       12, 11,         13, 10,       13, 8,       13, 7,       14, 5,      14, 4,      13, 4,     12, 3,     10, 3};

    /**
     * Rank of each tile code 0..21 for scanTiles: hop tiles 3..18 and 21 rank 10, codes 19 and 20
     * rank 3, code 1 ranks 2, code 2 ranks 1 and code 0 ranks 0, so the most significant of the
     * four sampled tiles becomes currentTile.
     */
    public static final byte[]  tileValues          = new byte[]{0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3, 10};

    /**
     * Per-direction (x, y) offset, scaled by 12/8, for the second spark.
     */
    public static final byte[]  dropOffsets         = new byte[]{     14, 8,      13, 7,      12, 7,     11, 6,      11, 5,     4, 6,      4, 7,      2, 7,     1, 8,     1, 7,     0, 7,    1, 9,    1, 9,    2, 10,      4, 11,      6, 12,     7, 12,      8, 12,     9, 12,      11, 13,     4, 12,      4, 13,    6, 12,     7, 12,      8, 12,     9, 12,      11, 11,     13, 10,     14, 9,     14, 9,     15, 8,   14, 7  };

    /**
     * One row per hopIndex for the short hop (moveState 2). Columns 0 and 1 give facing and the
     * hopFrame value when sideFlag is not 2, and columns 2 and 3 give them when it is.
     */
    public static final short[][] hopTable       = new short[][]{ {19, 90, 19, 16384}, {17, 90, 17, 8282}, {19, 180, 19, 8282}, {17, 180, 17, 8192}, {19, 270, 19, 8192}, {17, 270, 17, 8462}, {19, 0, 19, 16474}, {17, 0, 17, 16384}, };
    /**
     * Two renderFacing values per hopIndex used while drawing a long hop: entry hopIndex*2 for
     * sideFlag 1, hopIndex*2+1 otherwise.
     */
    public static final byte[] frameMap     = new byte[]{ 8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20, };
    /**
     * Two rows per hopIndex, the even one for sideFlag 1 and the odd one otherwise. Each row holds
     * four (facing, hopFrame) pairs that setHopFrame steps through as frameSlot cycles 0..3.
     */
    public static final short[][] tileSequences      = new short[][]{ {19, 180, 20, 180, 20, 8282, 19, 8282}, {19, 16474, 20, 16474, 20, 0, 19, 0}, {17, 16384, 18, 16384, 18, 0, 17, 0}, {17, 180, 18, 180, 18, 8192, 17, 8192}, {19, 270, 20, 270, 20, 8192, 19, 8192}, {19, 16384, 20, 16384, 20, 90, 19, 90}, {17, 270, 18, 270, 18, 8462, 17, 8462}, {17, 8282, 18, 8282, 18, 90, 17, 90}, {19, 0, 20, 0, 20, 16474, 19, 16474}, {19, 8282, 20, 8282, 20, 180, 19, 180}, {17, 0, 18, 0, 18, 16384, 17, 16384}, {17, 8192, 18, 8192, 18, 180, 17, 180}, {19, 90, 20, 90, 20, 16384, 19, 16384}, {19, 8192, 20, 8192, 20, 270, 19, 270}, {17, 90, 18, 90, 18, 8282, 17, 8282}, {17, 8462, 18, 8462, 18, 270, 17, 270}, };
    /**
     * Triples per speed index from speedIndexFor: frames per animation step (stepLimit), total
     * steps (roundLimit) and the divisor that turns speed into per-frame deceleration. Example:
     * speed 12000 gives index 1, so stepLimit 2, roundLimit 12 and stepSpeed 12000 / 19 = 631.
     */
    public static final byte[] jumpTable        = new byte[]{ 2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30, };
    /**
     * Four rows of eight bob offsets indexed directly by tickCounter. speedIndexFor seeds
     * tickCounter at 0, 8, 16 or 24, so faster hops start in the row with the larger offsets (up
     * to 12 before scaling).
     */
    public static final byte[] bobOffsets          = new byte[]{ 0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, };
    /**
     * Bob offsets used instead of bobOffsets while bouncing off ice, indexed by tickCounter.
     */
    public static final byte[] slideOffsets    = new byte[]{ 0, 2, 3, 2, };

    /**
     * Tile codes of the 2×2 block sampled by scanTiles, in the order top-left, top-right,
     * bottom-left, bottom-right. tryHop, checkBonus and nextTileCandidate read them later in the
     * same frame.
     */
    public static byte[] tileQueue = new byte[4];
    /**
     * Per-direction (frame, drawPixels value) for the overlay drawn from sprites4 at frame + 13;
     * the 32 directions reuse 17 frames, told apart by the second column.
     */
    public static final short[][] animFrames      = new short[][]{{ 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 3, 8192 }, { 2, 8192 }, { 1, 8192 }, { 0, 8192 }, { 16, 8192 }, { 15, 8192 }, { 14, 8192 }, { 13, 8192 }, { 12, 8192 }, { 11, 8192 }, { 10, 8192 }, { 9, 8192 }, { 8, 8192 }, { 7, 8192 }, { 6, 8192 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 8, 0 }, { 9, 0 }, { 10, 0 }, { 11, 0 }, { 12, 0 }, { 13, 0 }, { 14, 0 }, { 15, 0 }, { 16, 0 }};

    /**
     * Per-direction (hudSprites frame, drawPixels value) for the car layer; only frames 0..4
     * occur, and the second column tells the directions apart.
     */
    public static final short[][] spriteFrames      = new short[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 8192}, {2, 8192}, {1, 8192}, {0, 8192}, {1, 270}, {2, 270}, {3, 270}, {4, 270}, {3, 8282}, {2, 8282}, {1, 8282}, {0, 180}, {1, 180}, {2, 180}, {3, 180}, {4, 16384}, {3, 16384}, {2, 16384}, {1, 16384}, {0, 16384}, {1, 90}, {2, 90}, {3, 90}, {4, 90}, {3, 16474}, {2, 16474}, {1, 16474}};

    /**
     * Ascending slope thresholds for updateTarget. Each threshold that the value
     * offsetY*256/offsetX reaches moves the direction lookup two entries on, and Short.MAX_VALUE
     * ends the scan. Example: a slope value of 100 passes 25 and 78 and stops at 137, adding 4.
     */
    public static final short[] thresholdTable = new short[]{25, 78, 137, 210, 312, 479, 844, 2599, Short.MAX_VALUE};

    /**
     * Alternate target-direction table referenced by canHopTo, with the same layout as
     * targetDirTable.
     */
    public static final byte[] targetDirTableB =  new byte[]{15, 1,     19, 5,     23, 9,       27, 13,        13, 31,   17, 3,    21, 7,      25, 11};
    /**
     * Target direction for each hop tile, indexed by currentTile - 3 for tiles 3..18; tile 21
     * takes the heading instead.
     */
    public static final byte[] targetDirTable   = new byte[]{ 15,   1,    19,   5,    23,   9,      29,  11,       13,  31,   17,   3,   21,   7,    25,   11};
    /**
     * Directions 0..31 for updateTarget, in four quadrant blocks of 18 entries: offsetX positive
     * with offsetY ≥ 0 or < 0, then offsetX negative with offsetY < 0 or ≥ 0. Inside a block each
     * slope bin has a pair, whose first entry is used when wrapFlag is 0 and whose second is used
     * otherwise.
     */
    public static final byte[] directionTable = new byte[]{ 16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24, 16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27, 11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24};

    /**
     * Squared-distance band limits, three per zoneIndex, for updateTarget; zone 0 splits at radii
     * 72, 96 and 120 pixels (5184, 9216, 14400).
     */
    public static final int[] distanceSquares        = new int[]{5184, 9216, 14400, 14400, 20736, 28224, 69696, 82944, 97344};
    /**
     * Eight (dx, dy) neighbour steps of one map cell (768 by 384 pixels), selected by instrWordHi
     * & 7 in the cell-transition command.
     */
    private final short[] collisionOffsets = {-768, 384, -768, 0, -768, -384, 0, -384, 768, -384, 768, 0, 768, 384, 0, 384};
    /**
     * Bit 0x8000 of the first word marks a live spark slot, and its low three bits count frames
     * until updateEffects retires the slot.
     */
    private short effects[][] = {
            {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
    }; /* {active flag | frame, x, y, dx, dy} */
    /**
     * Owning canvas, used here for playSound and vibrate calls.
     */
    private DakarCanvas engine;
    /**
     * Energy that updateTimers adds this frame. updateSpeed recomputes it every call: 0 unless
     * accelerating (throttleLevel / 3) or already at the cap (1).
     */
    private byte energyGain;

    /**
     * Only keeps the canvas; reset must still run to place the vehicle and load its script
     * position.
     */
    public Player(DakarCanvas engine) {
        this.engine = engine;
    }

    /**
     * Adjusts speed once per frame in one of three modes (braking, coasting or accelerating) and
     * sets energyGain as a side effect. Every branch that changes speed calls computeVelocity so
     * that velX and velY follow.
     */
    private void updateSpeed() {
        energyGain = 0;
        // Braking applies when not hopping and one of these holds: key code 3 is held at 7168 or
        // more, the vehicle is dead, it is on ice, or speed exceeds the current cap (as right
        // after a meter lowers speedCap).
        if (!hopping && ((DakarCanvas.keyCode == 3 && this.speed >= 7168) || dead || onIce || this.speed > speedCap)) {
            // Zeroing throttleLevel makes the next acceleration recompute its starting level from
            // whatever speed braking left.
            throttleLevel = 0;
            if (!dead) {
                if (onIce) {
                    // On ice the loss per frame is slideSpeed, which checkBonus sets to 64.
                    this.speed -= this.slideSpeed;
                } else {
                    // Braking strengthens frame by frame: speedLevel 0 removes 400*12/8 = 600, the
                    // next frame 960, up to 3400*12/8 = 5100 at level 9.
                    this.speed -= (speedLimits[this.speedLevel] * 12) / 8;
                    this.speedLevel = (byte) (this.speedLevel + 1);
                    if (this.speedLevel > 9) {
                        this.speedLevel = 9;
                    }
                    // Ordinary braking stops at 7168, the same floor applySlowdown uses, so the
                    // vehicle keeps rolling.
                    if (this.speed < 7168) {
                        this.speed = 7168;
                    }
                }
            } else {
                // A dead vehicle loses 3300 per frame, clamped at zero.
                this.speed -= 3300;
                if (this.speed <= 0) {
                    this.speed = 0;
                }
            }
            // Velocity must be recomputed because update adds velX and velY to the position later
            // this frame.
            computeVelocity();
        } else if (slowed || hopping || onIce) {
            // A slowed or hopping vehicle neither accelerates nor earns energy.
            energyGain = 0;
        } else {
            // Accelerating resets speedLevel so the next braking starts from the smallest step.
            this.speedLevel = 0;
            if (this.speed >= speedCap) {
                // Cruising at the cap still earns one energy point per frame.
                energyGain = 1;
            } else {
                if (throttleLevel == 0) {
                    // The starting throttle level is derived from current speed. Example: speed
                    // 11264 gives 11264*5/22528 = 2, so (5 - 2) * 3 = 9; from standstill the level
                    // is 15.
                    throttleLevel = (byte) ((5 - ((this.speed * 5) / 22528)) * 3);
                }
                // Example: throttleLevel 9 selects speedSteps[3] = 27, scaled to 40.
                short temp = (short) ((speedSteps[throttleLevel / 3] * 12) / 8);
                // While steering (turnState 1) the step keeps 80 % and the level rises by 2;
                // during unwinding (turnState 2) it keeps 90 %, and the level rises by 3 as in
                // straight driving.
                if (turnState == 1) {
                    temp = (short) ((temp * 8) / 10);
                    throttleLevel = (byte) (throttleLevel + 2);
                } else if (turnState == 2) {
                    temp = (short) ((temp * 9) / 10);
                    throttleLevel = (byte) (throttleLevel + 3);
                } else {
                    throttleLevel = (byte) (throttleLevel + 3);
                }
                this.speed += temp;
                // This branch starts below the cap, and the clamp stops the final step from
                // overshooting it.
                if (this.speed > speedCap) {
                    this.speed = speedCap;
                }
                // The clamp at 27 keeps speedSteps[throttleLevel / 3] within its ten entries.
                if (throttleLevel > 27) {
                    throttleLevel = 27;
                }
                computeVelocity();
                // Energy earned grows with the throttle level, 0..9 points per frame.
                energyGain = (byte) (throttleLevel / 3);
            }
        }
    }

    /**
     * Spawns dust sparks while the vehicle moves over tile code 0 or 2. On ice or during a long
     * hop (moveState 1), sparks spawn only on every eighth tickCounter value. Each of the two
     * sparks takes the first free slot in effects, and a spark is dropped when all four slots are
     * live.
     */
    private void spawnSparks() {
        if (this.speed <=0 || !(currentTile == 0 || currentTile == 2)) {
            return;
        }
        if (onIce && tickCounter % 8 != 0) {
            return;
        }
        if (moveState == 1 && tickCounter % 8 != 0) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            int		index;
            for (index = 0; index < 4; index++) {
                if ((effects[index][0] & (short) 0x8000) != 0) {
                    continue;					}
                // The spark starts at animation frame 0 or 2, chosen from
                // DakarCanvas.randomInt(1).
                if (DakarCanvas.randomInt(1) == 0)
                    effects[index][0] = (short) (0x8000);
                else
                    effects[index][0] = (short) (0x8000 | 2);
                if (i == 0) {
                    // Position is the vehicle anchor (scaled dirOffsets) plus the scaled
                    // jumpOffsets pair; the '- 4 + 4' and '- 4 + 40' terms net to 0 in x and 36 in
                    // y.
                    effects[index][1] = (short) ((fixedX >> 16) + (((dirOffsets[2 * facing] * 12) / 8) + ((jumpOffsets[2 * facing] * 12) / 8) - 4 + 4));
                    effects[index][2] = (short) ((fixedY >> 16) + (((dirOffsets[(2 * facing) + 1] * 12) / 8) + ((jumpOffsets[(2 * facing) + 1] * 12) / 8) - 4 + 40));
                } else {
                    effects[index][1] = (short) ((fixedX >> 16) + (((dirOffsets[2 * facing] * 12) / 8) + ((dropOffsets[2 * facing] * 12) / 8) - 4 + 4));
                    effects[index][2] = (short) ((fixedY >> 16) + (((dirOffsets[(2 * facing) + 1] * 12) / 8) + ((dropOffsets[(2 * facing) + 1] * 12) / 8) - 4 + 40));
                }
                // Sparks drift at two thirds of the vehicle's whole-pixel velocity; integer
                // division truncates toward zero, so a delta of 5 or -5 gives 3 or -3.
                effects[index][3] = (short) ((2 * dxTile) / 3);
                effects[index][4] = (short) ((2 * dyTile) / 3);
                // The first drift step is applied at once, so the spark appears one step ahead of
                // its spawn point.
                effects[index][1] = (short) (effects[index][1] + (short) ((2 * dxTile) / 3));
                effects[index][2] = (short) (effects[index][2] + (short) ((2 * dyTile) / 3));
                // Breaking here makes each spark fill a single slot; the outer loop then searches
                // again for the second spark.
                break;
            }
        }
    }

    /**
     * Moves a direction forward by amount steps on the 32-step circle, wrapping 31 to 0; an amount
     * of 0 returns src unchanged. Example: 30 advanced by 3 gives 1.
     */
    private byte advanceDirection(byte src, byte amount) {
        for (int i = 0; i < amount; i++) {
            src = (byte) (src + 1);
            if (src >= 32) {
                src = 0;
            }
        }
        return src;
    }

    /**
     * Adds to angleTenths, which stays in 0..319 tenths of a direction; a single subtraction is
     * enough while the step is below 320.
     */
    private void advanceAngle(short angle) {
        angleTenths += angle;
        if (angleTenths >= 320) {
            angleTenths -= 320;
        }
    }

    /**
     * Interprets the track script in DakarCanvas.lineData. programCounter points at a condition
     * word followed by a command word, and the command group runs only once checkScanCondition
     * reports that the vehicle has passed the condition line. If it has not, and a 1024 command
     * has set pendingLoop, the next pair is tried as an alternative. Commands then execute in
     * sequence until one ends the step.
     */
    public void runScript() {
        if (dead) {
            return;
        }
        // Position in whole pixels, plus the rotated sum (y + x) and difference (y - x) axes that
        // conditions and targets use for diagonal lines.
        short fixX = (short) (fixedX >> 16);
        short fixY = (short) (fixedY >> 16);
        final short sumY = (short) (fixY + fixX);
        final short diffY = (short) (fixY - fixX);
        instrWord = DakarCanvas.lineData[programCounter];
        instrWordHi = DakarCanvas.lineData[programCounter + 1];
        if (!checkScanCondition(fixX, fixY, sumY, diffY)) {
            if (!pendingLoop) {
                return;
            }
            // Alternative condition two words ahead; if it passes, programCounter moves onto it so
            // the loop below starts at its command.
            instrWord = DakarCanvas.lineData[programCounter + 2];
            instrWordHi = DakarCanvas.lineData[programCounter + 3];
            if (!checkScanCondition(fixX, fixY, sumY, diffY)) {
                return;
            }
            programCounter += 2;
        }
        boolean stop = false;
        // pendingLoop stays set until a condition passes; a 1024 command in this group can set it
        // again.
        pendingLoop = false;
        // execute track script commands until one ends the step
        while (!stop) {
            // The command word always sits one word after programCounter; skipInstr leaves
            // programCounter so that this also holds for chained commands.
            instrWordHi = DakarCanvas.lineData[programCounter + 1];
            // Bits 0x1F00 hold the command code, and the low byte holds its argument.
            final short subCmd1 = (short) (instrWordHi & 0x1F00);
            // A word whose 0x6000 bits equal 0x4000 is not executed: the pointer moves past the
            // pair and the step ends.
            if ((instrWordHi & 0x6000) == 16384) {
                programCounter += 2;
                stop = true;
            } else if (subCmd1 == 512) {
                holdFlag = 0;
                jumpFlag = 0;
                cachedDir = (byte) (instrWordHi & 255);
                if (phase == 1) {
                    phase = 2;
                }
                stop = skipInstr(instrWordHi, (short) 2);
            } else {
                short lineStart = 0;
                // 768: starts target steering. zoneIndex picks the distance bands, and bit 0x80
                // sets wrapFlag, which decides the side updateTarget steers through. The next two
                // words give the target in sum/difference coordinates relative to the current
                // cell, scaled by 12/8.
                if (subCmd1 == 768) {
                    holdFlag = 0;
                    jumpFlag = 0;
                    phase = 1;
                    zoneIndex = (byte) (instrWordHi & 3);
                    wrapFlag = ((instrWordHi & 0x80) == 0 ? (byte) 0 :(byte) 1);
                    targetX = (short) ((cellY + cellX) + ((DakarCanvas.lineData[programCounter + 2] * 12) / 8));
                    targetY = (short) ((cellY - cellX) + ((DakarCanvas.lineData[programCounter + 3] * 12) / 8));
                    stop = skipInstr(instrWordHi, (short) 4);
                } else if (subCmd1 == 3328) {
                    phase = 1;
                    holdFlag = 1;
                    zoneIndex = (byte) (instrWordHi & 3);

                    if (DakarCanvas.keyCode ==2) {
                        wrapFlag = 1;
                        targetX = (short) ((cellY + cellX) + ((DakarCanvas.lineData[programCounter + 4] * 12) / 8));
                        targetY = (short) ((cellY - cellX) + ((DakarCanvas.lineData[programCounter + 5] * 12) / 8));
                    } else {
                        wrapFlag = 0;
                        targetX = (short) ((cellY + cellX) + ((DakarCanvas.lineData[programCounter + 2] * 12) / 8));
                        targetY = (short) ((cellY - cellX) + ((DakarCanvas.lineData[programCounter + 3] * 12) / 8));
                    }
                    stop = skipInstr(instrWordHi, (short) 6);
                } else if (subCmd1 == 1792) {
                    dead = true;
                    DakarCanvas.frameCount =0;
                    DakarCanvas.clockRunning = 0;
                    stop = skipInstr(instrWordHi, (short) 2);
                } else if (subCmd1 == 1536) {
                    DakarCanvas.clockRunning = 1;
                    stop = skipInstr(instrWordHi, (short) 2);
                } else if (subCmd1 == 2304) {
                    stop = skipInstr(instrWordHi, (short) 2);

                } else if (subCmd1 == 0) {
                    DakarCanvas.signVisible = true;
                    DakarCanvas.signIndex = (byte) (instrWordHi & 255);
                    DakarCanvas.signSprites.buildFrames( (byte) DakarCanvas.signFrames[DakarCanvas.signIndex][0], (byte)1);
                    stop = skipInstr(instrWordHi, (short) 2);
                } else if (subCmd1 == 256) {
                    DakarCanvas.signVisible = false;
                    stop = skipInstr(instrWordHi, (short) 2);

                } else if (subCmd1 == 2048) {
                    startDir = (byte) (instrWordHi & 31);
                    startX = (short) ((this.cellX) + (((DakarCanvas.lineData[programCounter + 2] * 12) / 8)));
                    startY = (short) ((this.cellY) + (((DakarCanvas.lineData[programCounter + 3] * 12) / 8)));
                    stop = skipInstr(instrWordHi, (short) 4);
                    // Stored after skipInstr, so a respawned vehicle resumes with the following
                    // command rather than re-running this one.
                    startPc = programCounter;
                } else if (subCmd1 == 1280) {
                    final short tile = (short) DakarCanvas.stageExtra[this.tileRow + this.tileColumn];
                    short props = 0;

                    if ((instrWordHi & 0xFF) == 0) {
                        props = (short) (((tile & 0xF0) >> 4) | 0x8000);
                    } else {
                        props = (short) (((tile & 0x0F) ) | 0xC000);
                    }
                    if ((props & 0x000F) != 0x000F) {
                        for( int j =0; j<4; j++)
                        {
                            if ((pickups[j][0] & 0x8000) == 0) {
                                pickups[j][0] = props;
                                pickups[j][1] = (short) ((this.cellX) + (((DakarCanvas.lineData[programCounter + 2] * 12) / 8)));
                                pickups[j][2] = (short) ((this.cellY) + (((DakarCanvas.lineData[programCounter + 3] * 12) / 8)));

                                break;

                            }
                        }
                    }
                    stop = skipInstr(instrWordHi, (short) 4);
                } else if (subCmd1 == 1024) {
                    pendingLoop = true;
                    jumpFlag = 1;
                    stop = skipInstr(instrWordHi, (short) 2);
                } else if (subCmd1 == 2560) {
                    stop = skipInstr(instrWordHi, (short) (byte) (2 + (instrWordHi & 255)));
                } else if (subCmd1 == 2816) {
                    // move to a neighbouring map cell, wrapping the x axis
                    short distValue = (short) (this.cellX + this.collisionOffsets[(instrWordHi & 7) << 1]);
                    // Past the last column the map repeats, since it is five 768-pixel cells wide.
                    // 3840 is taken from the cell and from every world x value (camera, position,
                    // live pickups). targetX is a sum axis and targetY a difference axis, hence
                    // their opposite signs. Example: cellX 3840 plus 768 gives 4608, which becomes
                    // 768.
                    if (distValue >= 4608) {
                        distValue -= 3840;
                        DakarCanvas.cameraX -= 3840;
                        this.fixedX -= 3840 << 16;
                        DakarCanvas.prevCameraX -= 3840;
                        targetX -= 3840;
                        targetY += 3840;
                        for( int j =0; j<4; j++)
                            if ((pickups[j][0] & 0x8000) != 0) {
                                pickups[j][1] -= 3840;
                            }
                    } else if (distValue < ((short) 768)) {
                        distValue += 3840;
                        DakarCanvas.cameraX += 3840;
                        this.fixedX += 3840 << 16;
                        DakarCanvas.prevCameraX += 3840;
                        targetX += 3840;
                        targetY -= 3840;
                        for( int j =0; j<4; j++)
                            if ((pickups[j][0] & 0x8000) != 0) {
                                pickups[j][1] += 3840;
                            }
                    }
                    // The new cell origin determines tileIndex, whose script offset becomes the
                    // new programCounter.
                    setCellPos(distValue, (short) (this.cellY + this.collisionOffsets[((instrWordHi & 7) << 1) + 1]));
                    // Bits 3..7 of the argument become shieldSlot, which the 3072 command compares
                    // against.
                    shieldSlot = (byte) ((instrWordHi & 248) >> 3);
                    programCounter = DakarCanvas.lineOffsets[this.tileIndex];
                    stop = true;
                } else if (subCmd1 == 3072) {
                    lineStart = 3;
                    if ((instrWordHi & 31) == shieldSlot) {
                        programCounter += (lineStart + DakarCanvas.lineData[programCounter + 2]);
                        stop = true;
                    } else {
                        stop = skipInstr(instrWordHi, lineStart);
                    }
                }
            }
        }
    }

    /**
     * Recovers scalar speed from the velocity by dividing the larger component by its table
     * factor, the inverse of computeVelocity. Taking the larger component avoids dividing by a
     * small factor: speed = |velX| * 1024 / |table x|, or the same with y.
     */
    private void computeSpeed() {
        final int sx = Math.abs(this.velX);
        final int sy = Math.abs(this.velY);
        if (sx > sy) {
            final int denom = Math.abs(DakarCanvas.cosTable[this.heading * 2]);
            this.speed = (denom != 0) ?
                    (short) ((sx * 1024) / denom) :
                    (short) ((sx * 1024) >> 16);
        } else {
            final int denom = Math.abs(DakarCanvas.cosTable[this.heading * 2 + 1]);
            this.speed = (denom != 0) ?
                    (short) ((sy * 1024) / denom) :
                    (short) ((sy * 1024) >> 16);
        }
    }

    /**
     * Advances an active hop each frame. A short hop (moveState 2) counts cooldown down from 3 and
     * then restores facing to heading. A long hop decelerates by stepSpeed per frame and advances
     * the animation every stepLimit frames. After roundLimit steps or a stop it waits seven
     * frames, and then, unless dead, the vehicle is put back at the checkpoint from script command
     * 2048.
     */
    private void updateHop() {
        if (!hopping) {
            return;
        }
        if (moveState == 2) {
            cooldown = (byte) (cooldown - 1);
            if (cooldown == 0) {
                hopping = false;
                moveState = 0;
                facing = heading;
            }
            return;
        }
        if (fallDelay == 0) {
            speed -= stepSpeed;
            if (speed <0) {
                speed = 0;
            }
            computeVelocity();
            // stepLimit grows by one every eighth step, so the animation slows. Example starting
            // at stepLimit 2: the first eight steps take 16 frames, and later steps take 3 frames
            // each.
            stepTick = (byte) (stepTick + 1);
            if (stepTick == stepLimit) {
                stepTick = 0;
                stepCount = (byte) (stepCount + 1);
                // tickCounter walks through the bobOffsets row seeded by speedIndexFor.
                tickCounter = (byte) (tickCounter + 1);
                if (stepCount % 8 == 0) {
                    stepLimit = (byte) (stepLimit + 1);
                }
                frameSlot = (byte) (frameSlot + 1);
                if (frameSlot == 4) {
                    frameSlot = 0;
                }
                setHopFrame(frameSlot);
                // On the last step, speed is forced to zero and fallDelay 7 starts the countdown
                // handled below.
                if (stepCount == roundLimit || speed == 0) {
                    fallDelay = 7;
                    speed = 0;
                    computeVelocity();
                    return;
                }
                return;
            }
            return;
        }
        fallDelay = (byte) (fallDelay - 1);
        if (fallDelay == 0) {
            hopping = false;
            if (!dead) {
                // On respawn, direction, angle and facing all take startDir and the steering phase
                // is cleared, so no earlier turn carries over.
                lastDir = startDir;
                final byte dir = startDir;
                heading = dir;
                angleTenths = (short) (dir * 10);
                prevAngle = angleTenths;
                renderFacing = dir;
                facing = dir;
                moveState = 0;
                turningCw = false;
                phase = 0;

                DakarCanvas.signVisible = false;

                // programCounter, position and cell come from the checkpoint, and scanTiles
                // refreshes tileQueue and currentTile for the new spot before
                // DakarCanvas.needRedraw is set.
                programCounter = startPc;
                fixedX = startX << 16;
                fixedY = startY << 16;
                setCellPos(startX, startY);
                bonusKind = 0;
                scanTiles();
                DakarCanvas.needRedraw = true;
            }
        }
    }

    /**
     * Starts a hop when a sampled tile is a hop tile (3..18 or 21) that canHopTo accepts for the
     * current heading. If the first candidate fails, nextTileCandidate moves currentTile to the
     * next distinct hop tile in tileQueue, so each corner is tried at most once per frame. The
     * angle between heading and targetDir picks a long hop (moveState 1) or a short one (moveState
     * 2), and a large angle turns targetDir round by 16.
     */
    private void tryHop() {
        if (onIce) {
            return;
        }
        tryIndex = 0;
        if (!((currentTile >= 3 && currentTile < 19) | currentTile == 21)) {
            return;
        }
        // While already hopping over the same tile, a new hop can start only from a different
        // candidate tile.
        if (hopping && currentTile == lastTile && !nextTileCandidate(tryIndex)) {
            return;
        }
        while (true) {
            if (canHopTo()) {
                byte absDiff;
                byte steps;
                lastTile = currentTile;
                if (moveState == 1) {
                    turningCw = true;
                } else {
                    frameSlot = 0;
                }
                steps = (byte) heading;
                // absDiff is the circular distance 0..16 between heading and targetDir. Example:
                // heading 2 and targetDir 30 give delta 28, so absDiff = (28 - 32) * -1 = 4.
                final byte delta = (byte) Math.abs(steps - targetDir);
                if (delta >= 16) {
                    absDiff = (byte) ((byte) ((delta - 32) * -1));
                } else {
                    absDiff = delta;
                }

                // A distance of 8..15 reverses the hop by adding 16 (mod 32) to targetDir. 8..11
                // always gives a long hop, 12..15 gives one only while a long hop is already
                // running, and exactly 16 cancels.
                if (absDiff >= 8) {
                    if (absDiff < 12) {
                        moveState = 1;
                    } else {
                        if (absDiff >= 16) {
                            return;
                        }
                        if (turningCw) {
                            moveState = 1;
                        } else {
                            moveState = 2;
                        }
                    }
                    targetDir += 16;
                    if (targetDir >= 32) {
                        targetDir -= 32;
                    }
                } else if (absDiff >= 4) {
                    moveState = 1;
                } else if (absDiff > 0) {
                    if (turningCw) {
                        moveState = 1;
                    } else {
                        moveState = 2;
                    }
                } else if (currentTile != 21) {
                    return;
                } else {
                    moveState = 1;
                }
                hopping = true;
                // steps is the clockwise distance from heading to targetDir. sideFlag (1 for 16 or
                // more, 2 below) picks the animation side, and a running long hop keeps its
                // existing side.
                steps = (byte) (targetDir - heading);
                if (steps < 0) {
                    steps += 32;
                }
                if (!turningCw) {
                    if (steps >= 16) {
                        sideFlag = 1;
                    } else {
                        sideFlag = 2;
                    }
                }
                // Searches eight four-direction sectors, where sector k begins at 30 + 4k (mod 32)
                // and stops before 2 + 4k. Example: targetDir 9 matches k = 2 (6..9). Sector 0
                // (30, 31, 0, 1) wraps across 0.
                steps = 30;
                byte length = 2;
                byte k = 0;
                while (k < 8) {
                    if (steps < length ? targetDir >= steps && targetDir < length : targetDir >= steps || targetDir < length) {
                        hopIndex = k;
                        break;
                    } else {
                        steps = (byte) (steps + 4);
                        if (steps > 31) {
                            steps = (byte) (steps - 32);
                        }
                        length = (byte) (length + 4);
                        k = (byte) (k + 1);
                    }
                }
                if (moveState == 2) {
                    this.engine.vibrate(200);
                    // Score grows only below 250 and without an active shield. Example for a short
                    // hop at speed 11264: 40 + 11264*20/22528 = 50 points.
                    if (score < 250) {
                        if (shieldTicks == 0) {
                            score +=  40 +((speed * 20) / 22528);
                        }
                    }
                    if (sideFlag == 2) {
                        facing = (byte) hopTable[hopIndex][2];
                        hopFrame = hopTable[hopIndex][3];
                    } else {
                        facing = (byte) hopTable[hopIndex][0];
                        hopFrame = hopTable[hopIndex][1];
                    }
                    cooldown = 3;
                    // A short hop costs a third of the speed.
                    speed -= speed / 3;
                } else {
                    this.engine.vibrate(500);
                    // A long hop scores double: 80 + speed*40/22528, e.g. 100 at speed 11264.
                    if (score < 250) {
                        if (shieldTicks == 0) {
                            score += 80 + ((speed * 40) / 22528);
                        }
                    }
                    // A hop that continues a running long hop keeps its animation frame. A fresh
                    // one starts at frame 0 and loads its timing from jumpTable according to
                    // speed.
                    if (turningCw) {
                        setHopFrame(frameSlot);
                    } else {
                        setHopFrame((byte) 0);
                        steps = speedIndexFor(speed);
                        stepLimit = jumpTable[steps * 3];
                        roundLimit = jumpTable[(steps * 3) + 1];
                        stepSpeed = (short) (speed / jumpTable[(steps * 3) + 2]);
                        stepTick = 0;
                        stepCount = 0;
                    }
                }
                // The travel direction jumps to targetDir, any steering turn is dropped, and
                // velocity follows the new heading.
                heading = targetDir;
                angleTenths = (short) (heading * 10);
                resetTurn();
                computeVelocity();
                return;
            } else if (!nextTileCandidate(tryIndex)) {
                return;
            }
        }
    }

    /**
     * Reports whether a sprite at (x, y), sized from sprites4 frame + 13, overlaps the pickup
     * slot's 24 by 24 box (inclusive). The top edge is tried first, and the bottom edge only when
     * the top lies outside the box's rows; either way the left or right edge must fall inside the
     * columns, so only the sprite's corners count.
     */
    private boolean touchesPickup(final short x, final short y, final short frame, final int slot) {
        if (y >= pickups[slot][2]  && y <= pickups[slot][2] + 24) {
            if ((x >= pickups[slot][1]  && x <= pickups[slot][1] + 24)
                    || ((x + DakarCanvas.sprites4.sizes[(frame + 13) * 2]  >= pickups[slot][1]
                    && x + DakarCanvas.sprites4.sizes[(frame + 13) * 2]  <= pickups[slot][1] + 24))) {
                return true;
            }
        } else if ((y + DakarCanvas.sprites4.sizes[((frame + 13) * 2) + 1] >= pickups[slot][2]
                && y + DakarCanvas.sprites4.sizes[((frame + 13) * 2) + 1] <= pickups[slot][2] + 24)
                &&((x >= pickups[slot][1] && x <= pickups[slot][1] + 24) ||
                ((x + DakarCanvas.sprites4.sizes[(frame + 13) * 2]  >= pickups[slot][1]
                && x + DakarCanvas.sprites4.sizes[(frame + 13) * 2]  <= pickups[slot][1] + 24)))) {
            return true;
        }
        return false;
    }

    /**
     * Counts forward steps (via advanceDirection) from 'from' to 'to' on the 32-step circle,
     * giving 0..31; 30 to 2 gives 4. Both arguments must lie in 0..31 or the loop never ends.
     */
    private byte stepBackTo(byte from , final byte to) {
        byte count = 0;
        while (from != to) {
            from = advanceDirection(from, (byte) 1);
            count++;
        }
        return count;
    }

    /**
     * Counts backward steps (via stepBack) from 'from' to 'to'; 30 to 2 gives 28.
     */
    private byte stepForwardTo(byte from, final byte to) {
        byte count = 0;
        while (from != to) {
            from = stepBack(from, (byte) 1);
            count++;
        }
        return count;
    }

    /**
     * Decides which side of a condition line the vehicle is on. Bit 0x8000 of instrWordHi picks
     * the sense: when clear, the result is true while value < limit; when set, true while value >
     * limit; equality gives false either way. Because it reads the field, runScript loads
     * instrWordHi before each test.
     */
    private boolean isBeforeTarget(final short value, final short limit) {
        if ((instrWordHi & 0x8000) == 0) {
            if (value >= limit) {
                return false;
            }
        } else if (value <= limit) {
            return false;
        }
        return true;
    }

    /**
     * Evaluates the condition word instrWord. The low 14 bits hold a signed offset, sign-extended
     * from bit 0x2000, so 0x3FF0 becomes -16. The top two bits pick the axis (0 for x, 0x4000 for
     * y + x, 0x8000 for y, 0xC000 for y - x), and that axis is compared with the offset plus the
     * current cell origin on the same axis.
     */
    private boolean checkScanCondition(final short fixX, final short fixY, final short sumY, final short diffY) {
        short offset;
        if ((instrWord & 8192) != 0) {
            offset = (short) (instrWord | 49152);
        } else {
            offset = (short) (instrWord & 16383);
        }
        final int mode = instrWord & 49152;
        if (mode == 0) {
            if (isBeforeTarget(fixX, (short) (offset + this.cellX))) {
                return true;
            }
        } else if (mode == 16384) {
            if (isBeforeTarget(sumY, (short) (offset + (this.cellY + this.cellX)))) {
                return true;
            }
        } else if (mode == 32768) {
            if (isBeforeTarget(fixY, (short) (offset + this.cellY))) {
                return true;
            }
        } else {
            if (isBeforeTarget(diffY, (short) (offset + (this.cellY - this.cellX)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets nextAction, the steering rate in tenths of a direction that update copies into lastStep
     * next frame, and the slowed flag. Phase 1 steers toward (targetX, targetY): squared distance
     * picks band 0..3, quadrant and slope pick a base direction, the band bends it by up to two
     * steps, and the turn left from heading decides the rate. Phase 2 aligns heading with
     * cachedDir while a turn runs, and returns to phase 0 once the turn ends.
     */
    private void updateTarget() {
        // Cleared on every call, so applySlowdown, which runs earlier in update, sees only the
        // previous frame's value.
        slowed = false;
        int i;
        int offsetX;
        int offsetY;
        if (phase != 0) {
            if (phase != 2) {
                short fixX = (short) (fixedX >> 16);
                short fixY = (short) (fixedY >> 16);
                short sumY = (short) (fixY + fixX);
                short diffY = (short) (fixY-fixX);
                     offsetX = sumY - targetX;
                     offsetY = diffY - targetY;
                final int computedDistance = (offsetX * offsetX) + (offsetY * offsetY);
                // The band index i grows with distance, reading the three limits stored for
                // zoneIndex.
                if (computedDistance < distanceSquares[zoneIndex * 3]) {
                    i = 0;
                } else
                if (computedDistance < distanceSquares[(zoneIndex * 3) + 1]) {
                    i = 1;
                }
                else
                if (computedDistance < distanceSquares[(zoneIndex * 3) + 2]) {
                    i = 2;
                }
                else
                {
                    i = 3;
                }

                // A zero offsetX would divide by zero in the slope below, so steering is skipped
                // for this frame.
                if (offsetX == 0) {
                    return;
                }
                int index = 0;
                if (offsetX > 0) {
                    if (offsetY < 0) {
                        offsetY = -offsetY;
                        index += 18;
                    }
                } else {
                    offsetX = -offsetX;
                    index += 36;
                    if (offsetY < 0) {
                        offsetY = -offsetY;
                    } else {
                        index += 18;
                    }
                }
                // Slope scaled by 256. Example: offsetX 10 and offsetY 5 give 128, which passes 25
                // and 78, so index gains 4.
                final short value = (short) ((offsetY * 256) / offsetX);
                for (int j = 0; j < 9; j++) {
                    if (value < thresholdTable[j]) {
                        break;
                    }
                    index += 2;
                }
                byte direction;
                byte finalDirection;
        // With wrapFlag 0 the first pair entry is used. It is adjusted two steps back when close
        // (band 0) and one step back at band 1, then one step forward at band 2 and two steps
        // forward when far (band 3).
        if (wrapFlag == 0) {
            finalDirection = directionTable[index];
            if (i == 0) {
                direction = stepBack(finalDirection, (byte) 2);
            } else if (i == 1) {
                direction = stepBack(finalDirection, (byte) 1);
            } else if (i == 3) {
                direction = advanceDirection(finalDirection, (byte) 2);
            } else {
                direction = advanceDirection(finalDirection, (byte) 1);
            }
                    // From here i counts forward turn steps from heading to the aimed direction;
                    // it no longer holds the band.
                    i = stepBackTo(heading, direction);

                // If already aimed (0) or more than half a turn away (16 or more), rate 3 applies,
                // or 8 when a hold or jump flag is set, but only while key code 2 is held;
                // otherwise steering stops.
                if (i >= 16 || i == 0 )
                {
                    if (DakarCanvas.keyCode == 2) {
                        if (holdFlag == 0 && jumpFlag == 0) {
                            nextAction = 3;
                        } else {
                            nextAction = 8;
                        }

                    } else {
                        nextAction = 0;

                    }
                    return;
                }
                // Otherwise holding key 2 gives the same 3 or 8 rate. Without the key, steering
                // uses rate 16 and, with more than two steps to go, marks slowed so that
                // applySlowdown brakes.
                if (DakarCanvas.keyCode == 2) {
                    if (holdFlag == 0 && jumpFlag == 0) {
                        nextAction = 3;

                    } else {
                        nextAction = 8;
                    }

                } else {
                    if (i > 2) {
                        slowed = true;
                    }
                    nextAction = 16;
                }
               return;
        }
           // wrapFlag 1 mirrors the case above, with the second pair entry, opposite band
           // adjustments, backward step counting and key code 1.
           finalDirection = directionTable[index + 1];
            if (i == 0) {
               direction = advanceDirection(finalDirection, (byte) 2);
            } else if (i == 1) {
               direction = advanceDirection(finalDirection, (byte) 1);
            } else if (i == 3) {
        direction = stepBack(finalDirection, (byte) 2);
            } else {
                direction = stepBack(finalDirection, (byte) 1);
            }
            i = stepForwardTo(heading, direction);
            if (i >= 16 || i == 0)
                {
                    if (DakarCanvas.keyCode == 1) {
                        if (holdFlag == 0 && jumpFlag == 0) {
                            nextAction = 3;

                        } else {
                            nextAction = 8;
                        }

                    } else {
                        nextAction = 0;

                    }
                }
            else {
                if (DakarCanvas.keyCode == 1) {
                    if (holdFlag == 0 && jumpFlag == 0) {
                        nextAction = 3;

                    } else {
                        nextAction = 8;
                    }

                } else {
                    if (i > 2) {
                        slowed = true;
                    }
                    nextAction = 16;
                }
            }

                return;
            }
            // Phase 2 while a turn runs: with 1..15 steps still to cachedDir, the rate is 1 when
            // the turning key is held and 10 otherwise. Past that point the key gives rate 3, and
            // releasing it snaps heading to cachedDir.
            if (turnState != 0) {
                if (wrapFlag == 0) {
                    i = stepBackTo(heading, cachedDir);
                    if (i < 16 && i != 0) {
                        if (DakarCanvas.keyCode == 2) {
                            nextAction = 1;
                        } else {
                            nextAction = 10;
                        }
                    } else if (DakarCanvas.keyCode == 2) {
                        nextAction = 3;
                    } else {
                        nextAction = 0;
                        heading = cachedDir;
                        angleTenths = (short) (heading * 10);
                        computeVelocity();
                    }
                } else {
                    i = stepForwardTo(heading, cachedDir);
                    if (i < 16 && i != 0) {
                        if (DakarCanvas.keyCode == 1) {
                            nextAction = 1;
                        } else {
                            nextAction = 10;
                        }
                    } else if (DakarCanvas.keyCode == 1) {
                        nextAction = 3;
                    } else {
                        nextAction = 0;
                        heading = cachedDir;
                        angleTenths = (short) (heading * 10);
                        computeVelocity();
                    }
                }
            }
            else {
                // With no turn running, phase 2 ends and lastDir becomes cachedDir, which autoTurn
                // then drifts toward.
                phase = 0;
                lastDir = cachedDir;
            }

        }
    }

    /**
     * Steering state machine; controlMode records which key started the turn (1 for key code 2, 2
     * for key code 1). In state 1 the starting key keeps turning, while the other key or none
     * moves to state 2 unless facing already equals heading. In state 2 the starting key, or
     * either key after a 1024 command set jumpFlag, restarts the turn; otherwise facing steps up
     * to two directions per frame back toward heading.
     */
    private void updateTurn() {
        if (turnState == 1) {
            if (DakarCanvas.keyCode == 2) {
                if (controlMode == 1) {
                    turnFalling();
                } else {
                    if (heading == facing) {
                        resetTurn();
                    } else {
                        turnState = 2;
                        stepLeft();
                    }
                }
            } else if (DakarCanvas.keyCode == 1) {
                if (controlMode == 2) {
                    turnRising();
                } else {
                    if (heading == facing) {
                        resetTurn();
                    } else {
                        turnState = 2;
                        stepRight();
                    }
                }
            } else if (heading == facing) {
                resetTurn();
            } else {
                turnState = 2;
                turnFallback();
            }
        } else if (turnState != 2) {
            // From idle, a turn can start only while a steering phase is active; in phase 0
            // autoTurn handles the keys.
            if (phase != 0) {
                startTurn();
            }
        } else if (DakarCanvas.keyCode == 2) {
                if (controlMode == 1 || jumpFlag ==1) {
                    turnState = 0;
                    startTurn();
                } else {
                    stepLeft();
                }
            } else if (DakarCanvas.keyCode == 1) {
            if (controlMode == 2 || jumpFlag ==1) {
                turnState = 0;
                startTurn();
            } else {
                stepRight();
            }

        } else {
            turnFallback();
        }
    }

    /**
     * Tests the four pickup slots against the vehicle's anchor point. A pickup in the same 768 by
     * 384 cell as the anchor is collected when touchesPickup reports overlap, and one in neither
     * the anchor's cell nor the vehicle's cell is discarded without effect. On ice or during a
     * long hop, collection happens only on every eighth tickCounter value.
     */
    private void collectPickups() {
        final short nextX = (short) ((fixedX >> 16) + ((dirOffsets[animFrames[renderFacing][0] * 2]*12)/8));
        final short nextY = (short) ((fixedY >> 16) + ((dirOffsets[animFrames[renderFacing][0] * 2 + 1]*12)/8));

        final short cellX = (short) ((nextX / 768) * 768);
        final short cellY = (short) ((((nextY)/384)*384));
        for (int i = 0; i < 4; i++) {
            if ((pickups[i][0] & 32768) != 0) {
                final short pickX = (short) ((pickups[i][1] / 768) * 768);
                final short pickY = (short) ((pickups[i][2] / 384) * 384);
                if ((cellX == pickX && cellY == pickY || this.cellX == pickX && this.cellY == pickY) ) {
                    if ((cellX == pickX) & (cellY == pickY)) {
                        if (!touchesPickup(nextX, nextY, animFrames[renderFacing][0], i)) {
                            continue;
                        }
                        if (!onIce || tickCounter % 8 == 0) {
                            if (moveState != 1 || tickCounter % 8 == 0) {
                                engine.playSound(DakarCanvas.pickupSound);
                                // Kinds 0..2 empty the energy, idle and score meters. Kinds 3..5
                                // do the same and also start boost, turbo or shield for 150, 200
                                // or 200 frames, cancelling the other two. Kinds 6..8 add 3000,
                                // 6000 or 9000 to the player's remaining time, capped at 99000.
                                final byte kind = (byte) (pickups[i][0] & 0x0F);
                                if (kind == 0) {
                                    cashOutEnergy();
                                } else if (kind == 1) {
                                    cashOutIdle();
                                } else if (kind == 2) {
                                    cashOutScore();
                                } else if (kind >= 6 && kind <= 8) {
                                    DakarCanvas.timeLeft[DakarCanvas.currentPlayer] += (kind - 5) * 3 * 1000;
                                    if ( DakarCanvas.timeLeft[DakarCanvas.currentPlayer] > 99000) {
                                        DakarCanvas.timeLeft[DakarCanvas.currentPlayer] = 99000;
                                    }

                                } else if (kind == 3) {
                                    cashOutEnergy();
                                    boostTicks = 150;
                                    boostEvent = 1;
                                    shieldTicks = 0;
                                    turboTicks = 0;
                                } else if (kind == 4) {
                                    cashOutIdle();
                                    turboEvent = 1;
                                    turboTicks = 200;
                                    boostTicks = 0;
                                    shieldTicks = 0;
                                } else if (kind == 5) {
                                    cashOutScore();
                                    shieldEvent = 1;
                                    shieldTicks = 200;
                                    boostTicks = 0;
                                    turboTicks = 0;
                                }
                                clearPickup(i);
                            }
                        }
                    }
                } else {
                    clearPickup(i);
                }
            }
        }
    }

    /**
     * Retires slot i and sets the nibble it came from in the stageExtra byte at the pickup's cell
     * to 0xF: the high nibble when bit 0x4000 is clear, the low one when it is set. The column is
     * wrapped as in setCellPos.
     */
    private void clearPickup(final int i) {
        pickups[i][0] = (short) (pickups[i][0] & 0x7FFF);
        final byte tileId = (byte) DakarCanvas.stageExtra[(pickups[i][2] / 384) * 5 + (pickups[i][1] / 768) % 5];
        byte markedByte;
        if ((pickups[i][0] & 0x4000) == 0) {
            markedByte = (byte) (tileId |0xF0);
        }else
        {
            markedByte = (byte) (tileId |0x0F);
        }
        DakarCanvas.stageExtra[(pickups[i][2] / 384) * 5 + (pickups[i][1] / 768) % 5] = markedByte;

    }

    /**
     * Clears the turn state, both turn accumulators and turnCount, so the next turn starts with
     * facing no longer leading.
     */
    private void resetTurn() {
        turnState = 0;
        risingProgress = 0;
        fallingProgress = 0;
        turnCount = 0;
    }

    /**
     * Maps speed to a jumpTable row: above 18773 gives 3, above 15018 gives 2, above 11264 gives
     * 1, and anything else gives 0. It also seeds tickCounter with 0, 8, 16 or 24, the start of
     * the matching bobOffsets row.
     */
    private byte speedIndexFor(final short speed) {
        int index = 0;
        tickCounter = 24;
        if (speed > 18773) {
            index = 3;
            tickCounter = 0;
        } else if (speed > 15018) {
            index = 2;
            tickCounter = 8;
        } else if (speed > 11264) {
            index = 1;
            tickCounter = 16;
        }
        return (byte) index;
    }

    /**
     * Returns the 5-bit tile code at world pixel (x, y); scanTiles wraps x and rejects negative y
     * before calling. stageData holds five 768 by 384 cells per row, each cell lists 4 rows of 8
     * super tiles of 96 pixels in superData, and each super tile holds 8 by 8 tiles of 12 pixels
     * in blockData. Example: x 800, y 100 reads cell 1 of row 0, super-tile row 1 column 0, then
     * tile row 0 column 2.
     */
    private byte tileAt(final short x, final short y) {
        final byte tileId = (byte) DakarCanvas.stageData[(y / 384) * 5 + (x / 768)];
        final int i = (x % 768) / 96;
        int superIndex = DakarCanvas.superData[tileId * 4 * 8+ ((y % 384) / 96) * 8+ (x % 768) / 96];
        short code;
        if ( superIndex > 63)
        {
             // mirrored super tile: read the column flipped and remap the code
             superIndex -= 64;
             code = DakarCanvas.blockData[(superIndex * 8 * 8) + ((y % 96) / 12) * 8+(7- (x % 96) / 12)];
             code     = (short) DakarCanvas.permutation[(byte) (code & 0x1f)];
        }else
        {
             code = DakarCanvas.blockData[(superIndex * 8 * 8) + ((y % 96) / 12) * 8+ (x % 96) / 12];

        }
        return  (byte) (code & 0x1f);
    }
    /**
     * Stores the cell origin and looks up the cell's stageData entry. cellX keeps the unwrapped
     * x, while the column comes from x wrapped by 3840 (4096 - 256). Example: x 4000 gives cellX
     * 3840 but column (4000 - 3840) / 768 = 0.
     */
    private void setCellPos(short x, final short y) {
        cellX = (short) ((x / 768) * 768);
        cellY = (short) ((y / 384) * 384);
        if (x >= 4096 - 256) {
            x -= 4096 - 256;
        }
        else
        if (x < 0) {
            x += 4096 - 256;
        }
        tileRow = (short) ((y / 384) * 5);
        tileColumn = (short) (x / 768);
        tileIndex = (short) DakarCanvas.stageData[tileRow + tileColumn];
    }

    /**
     * Steers when no turn is running. Key code 2 lowers and key code 1 raises the angle by
     * lastStep tenths, with facing synced to heading. With no key in phase 0, heading drifts 7
     * tenths per frame toward lastDir the shorter way. Example: for heading 20 and lastDir 2, 20 -
     * 2 = 18 is not below 16, so the angle rises through 0.
     */
    private void autoTurn() {
        if (turnState != 0) {
            return;
        }
        if (speed == 0) {
            return;
        }
        if (hopping) {
            return;
        }
        if (onIce) {
            return;
        }

        if (DakarCanvas.keyCode == 2 && !dead) {
            decreaseAngleAndSync(lastStep);
        }
        else if (DakarCanvas.keyCode == 1 && !dead) {
            advanceAngleAndSync(lastStep);

        } else if (phase == 0 && heading != lastDir) {
            if (heading > lastDir) {
                if (heading - lastDir < 16) {
                    decreaseAngleAndSync((short) 7);
                } else {
                    advanceAngleAndSync((short) 7);
                }
            } else if (lastDir - heading < 16) {
                advanceAngleAndSync((short) 7);
            } else {
                decreaseAngleAndSync((short) 7);
            }
        }
    }

    /**
     * Raising the level lowers the top speed: levels 0..3 map to caps 22528, 18773, 16896 and
     * 15018, clamped at 3.
     */
    private void increaseSpeedLevel() {
        this.speedLevelIdx = (byte) (this.speedLevelIdx + 1);
        if (this.speedLevelIdx == 4) {
            this.speedLevelIdx = 3;
        }
        this.speedCap = speedCaps[this.speedLevelIdx];
    }

    /**
     * Places the vehicle at world pixel (x, y) facing direction 16 and at rest, loads the script
     * position for its cell, and clears the meters, power-ups and hop/ice state. Both the spark
     * slots and the shared pickup slots are emptied.
     */
    public void reset(final short x, final short y) {
        this.setCellPos(x, y);
        programCounter = DakarCanvas.lineOffsets[tileIndex];
        shieldSlot = 16;
        // Positions are 16.16 fixed point, and each frame adds velX and velY to them.
        fixedX = x << 16;
        fixedY = y << 16;
        renderFacing = 16;
        facing = 16;
        heading = 16;
        cachedDir = 16;
        lastDir = 16;
        angleTenths = (short) (heading * 10);
        prevAngle = angleTenths;
        speed = 0;
        shieldTicks = 0;
        shieldEvent = 0;
        boostTicks = 0;
        boostEvent = 0;
        turboEvent = 0;
        turboTicks = 0;
        score = 0;
        energy = 0;
        idleTicks = 0;
        scoreEvent = 0;
        energyEvent = 0;
        idleEvent = 0;
        moveState = 0;
        turnState = 0;
        currentTile = 0;
        hopping = false;
        turningCw = false;
        bonusKind = 0;
        speedCap = 22528;
        speedLevelIdx = 0;
        // With speed 0 this zeroes velX and velY.
        computeVelocity();
        dead = false;
        pendingLoop = false;
        bouncing = false;
        onIce = false;
        sliding = false;
        tickCounter = 0;
        for (int i = 0; i < 4; i++) {
            effects[i][0] = 0;
            pickups[i][0] = 0;
        }
    }

    /**
     * Advances the meters once per frame. While turbo is off, idleTicks counts frames on tile code
     * 2 (every eighth tick on ice or in a long hop) up to 40. While boost is off, energy adds
     * energyGain up to 650, and score above 250 is clamped. A meter that fills sets its event to 1
     * and lowers the top speed, and a power-up timer reaching zero sets its event to 2.
     */
    private void updateTimers() {
        if (idleTicks < 40 && turboTicks == 0 && !(this.currentTile != 2 || (onIce && this.tickCounter % 8 != 0) || (this
                .moveState == (byte) 1 && this.tickCounter % 8 != 0))) {
            idleTicks++;
            if (idleTicks == 40) {
                idleEvent = 1;
                increaseSpeedLevel();
            }
        }
        if (energy < 650 && boostTicks == 0) {
            energy += energyGain;
            if (energy >= 650) {
                energy = 650;
                energyEvent = 1;
                increaseSpeedLevel();
            }
        }
        if (score > 250) {
            score = 250;
            scoreEvent = 1;
            increaseSpeedLevel();
        }
        if (boostTicks != 0) {
            boostTicks--;
            if (boostTicks == 0) {
                boostEvent = 2;

            }
        }
        if (turboTicks != 0) {
            turboTicks--;
            if (turboTicks == 0) {
                turboEvent = 2;

            }
        }
        if (shieldTicks != 0) {
            shieldTicks--;
            if (shieldTicks == 0) {
                shieldEvent = 2;

            }
        }
    }
    /**
     * Samples four tiles near a probe point ahead of the vehicle and keeps the highest-ranked one
     * in currentTile. The probe is the position plus the scaled dirOffsets of facing, with x
     * wrapped into 0..3839; a probe above the map (y < 0) stops the vehicle instead.
     */
    private void scanTiles() {

        short x = (short) ((fixedX >> 16) + ((dirOffsets[facing * 2]*12)/8));

        if (x >= 3840) {
            x -= 3840;
        }
        else
        if (x < 0) {
            x += 3840;
        }
        final short y = (short) ((fixedY >> 16) + ((dirOffsets[facing * 2 + 1]*12)/8));
        if (y < 0) {
            speed =0;
            computeVelocity();
            return;
        }

        // Chooses the 2×2 block of 12-pixel tiles: it starts at the probe's tile and shifts one
        // tile right or down when the probe lies in that tile's far half. Example: x 100 gives
        // tiles at 96 and 108, while x 104 gives 108 and 120.
        final byte offX = (byte) (x % (12));
        final byte offY = (byte) (y % (12));
        short baseX = (short) ((x / (12)) * (12));
        short baseY = (short) ((y / (12)) * (12));
        if (offY >= (12 / 2)) {
            baseY += 12;
        }
        if (offX >= (12 / 2)) {
            baseX = (short) DakarCanvas.wrapAdd(baseX, 12);
        }
        tileQueue[0] = tileAt(baseX, baseY);
        tileQueue[1] = tileAt((short) DakarCanvas.wrapAdd(baseX, 12), baseY);
        tileQueue[2] = tileAt(baseX, (short) (baseY + 12));
        tileQueue[3] = tileAt((short) DakarCanvas.wrapAdd(baseX, 12), (short) (baseY + 12));
        // Ranking starts from code 0 and replaces only on a strictly higher tileValues rank, so
        // ties keep the earliest tile. Example: {2, 19, 0, 5} yields 5.
        currentTile = 0;
        for (int i = 0; i < 4; i++) {
            if (tileValues[tileQueue[i]] > tileValues[currentTile]) {
                currentTile = tileQueue[i];
            }
        }
    }

    /**
     * One simulation frame, whose order matters. Tile sampling comes first so that the hop and
     * bonus checks see this frame's tiles, and lastStep takes the nextAction that updateTarget
     * produced in the previous frame. Speed is rederived from velocity before the turn and speed
     * changes, and the position moves before target steering, pickups and the script look at it.
     */
    public void update() {

        scanTiles();
        updateHop();
        tryHop();
        if (phase == 0) {
            lastStep = 4;
        } else {
            lastStep = nextAction;
        }
        updateTimers();
        // Whole-pixel velocity for spark drift, captured before this frame's speed changes.
        dxTile = (short) (velX >> 16);
        dyTile = (short) (velY >> 16);
        computeSpeed();
        updateTurn();
        autoTurn();
        updateSpeed();
        updateEffects();
        applySlowdown();
        updateIce();
        checkBonus();
        spawnSparks();
        fixedX += velX;
        fixedY += velY;
        updateTarget();
        collectPickups();
        runScript();
    }
    /**
     * Moves live sparks by their velocity and retires a slot once its low three frame bits reach 2
     * or 4, so a spark starting at frame 0 or 2 lives two updates; all sparks vanish while dead.
     */
    private void updateEffects()
    {   for (int i=0; i< 4; i++)
    {
        if ((effects[i][0] & (short) 0x8000) != 0) {

            effects[i][0]++;

            effects[i][1] = (short) (effects[i][1] + effects[i][3]);

            effects[i][2] = (short) (effects[i][2] + effects[i][4]);

            if (((effects[i][0] & 0x7) == 2) || ((effects[i][0] & 0x7) == 4) || dead) {

                effects[i][0] = 0;

            }

        }
    }
    }

    /**
     * Moves past an instruction of length commandLength. With neither 0x6000 bit set the step ends,
     * and programCounter lands on the next condition word. Otherwise it stops one word short, so
     * programCounter + 1 is the next command and execution continues with no condition in between;
     * a chained 4-word command moves programCounter by 3.
     */
    private boolean skipInstr(final short commandWord, final short commandLength) {
        if ((commandWord & 24576) == 0) {
            programCounter += commandLength;
            return true;
        }
        programCounter += commandLength - 1;
        return false;
    }
    /**
     * Draws the vehicle as a car layer (hudSprites, with shadow offset and bob) and an overlay
     * (sprites4 frame + 13). Both sit at posX/posY plus the scaled direction anchor and +4/+40
     * pixels. It also sets renderFacing, which collectPickups and drawSparks read.
     */
    public void drawPlayer() {
        int bob;
        renderFacing= facing;
        if (hopping) {
            // In a long hop, renderFacing comes from frameMap for the hop side, and the bob
            // follows tickCounter but is flattened once the hop has stopped.
            if (moveState == 1) {
                if (sideFlag == 1) {
                    renderFacing = frameMap[hopIndex * 2];
                } else {
                    renderFacing = frameMap[(hopIndex * 2) + 1];
                }
                bob = (bobOffsets[tickCounter] * 12) / 8;
                if (speed == 0) {
                    bob = 0;
                }
                if (tickCounter % 8 == 0) {
                    this.engine.vibrate(200);
                }
            } else {
                // A short hop has no bob, and its car layer uses renderFacing hopIndex * 4.
                bob = 0;
                renderFacing = (byte) (hopIndex * 4);
            }

            DakarCanvas.directMain.drawPixels(DakarCanvas.hudSprites.framePixels[spriteFrames[renderFacing][0] + 0]
                    , true,
                    0,
                    DakarCanvas.hudSprites.sizes[(spriteFrames[renderFacing][0] + 0) *2],
                    this.posX + 4 + ((dirOffsets[renderFacing * 2] * 12) / 8) + ((shadowOffsets[renderFacing * 2] * 12) / 8) + bob,
                    this.posY + 40 + ((dirOffsets[renderFacing * 2 + 1] * 12) / 8) + ((shadowOffsets[renderFacing * 2 + 1] * 12) / 8) +bob,
                    DakarCanvas.hudSprites.sizes[(spriteFrames[renderFacing][0] + 0) *2],
                    DakarCanvas.hudSprites.sizes[(spriteFrames[renderFacing][0] + 0) *2 + 1],
                    spriteFrames[renderFacing][1],
                    4444);
            // The hop overlay uses facing directly as its frame and takes hopFrame from the hop
            // tables as the drawPixels value.
            DakarCanvas.directMain.drawPixels(DakarCanvas.sprites4.framePixels[facing+13]
                    ,
                    true ,
                    0,
                    DakarCanvas.sprites4.sizes[(facing+13) *2],
                    this.posX+ 4+ ((dirOffsets[renderFacing * 2] * 12) / 8),
                    this.posY+ 40 + ((dirOffsets[renderFacing * 2 + 1] * 12) / 8) ,
                    DakarCanvas.sprites4.sizes[(facing+13) *2],
                    DakarCanvas.sprites4.sizes[(facing+13) *2 + 1],
                    hopFrame,
                    4444);
        } else if (onIce) {
            int sparkleTile = 0;
            // On ice the bob follows slideOffsets while bouncing and bobOffsets otherwise, both
            // indexed by tickCounter.
            if (bouncing) {
                bob = (slideOffsets[tickCounter] *12)/8;
            } else {
                bob = (bobOffsets[tickCounter]* 12)/8;
            }
            if (tickCounter % 8 == 0) {
                this.engine.vibrate(200);
            }
            DakarCanvas.directMain.drawPixels(DakarCanvas.hudSprites.framePixels[spriteFrames[facing][0] + 0]
                    , true,
                    0,
                    DakarCanvas.hudSprites.sizes[(spriteFrames[facing][0] + 0) *2],
                    this.posX + 4 + ((dirOffsets[facing* 2] * 12) / 8) + ((shadowOffsets[facing * 2] * 12) / 8) + bob,
                    this.posY + 40 + ((dirOffsets[facing * 2 + 1] * 12) / 8) + ((shadowOffsets[facing * 2 + 1] * 12) / 8) + bob,
                    DakarCanvas.hudSprites.sizes[(spriteFrames[facing][0] + 0) *2],
                    DakarCanvas.hudSprites.sizes[(spriteFrames[facing][0] + 0) *2 + 1],
                    spriteFrames[facing][1],
                    4444);
            DakarCanvas.directMain.drawPixels(DakarCanvas.sprites4.framePixels[animFrames[facing][0]+13]
                    ,
                    true ,
                    0,
                    DakarCanvas.sprites4.sizes[(animFrames[facing][0]+13) *2],
                    this.posX+ 4+ ((dirOffsets[facing * 2] * 12) / 8),
                    this.posY+ 40 + ((dirOffsets[facing * 2 + 1] * 12) / 8),
                    DakarCanvas.sprites4.sizes[(animFrames[facing][0]+13) *2],
                    DakarCanvas.sprites4.sizes[(animFrames[facing][0]+13) *2 + 1],
                    animFrames[facing][1],
                    4444);
        } else {
            DakarCanvas.directMain.drawPixels(DakarCanvas.hudSprites.framePixels[spriteFrames[facing][0] + 0]
                    , true,
                    0,
                    DakarCanvas.hudSprites.sizes[(spriteFrames[facing][0] + 0) *2],
                    this.posX + 4 + ((dirOffsets[facing* 2] * 12) / 8) + ((shadowOffsets[facing * 2] * 12) / 8),
                    this.posY + 40 + ((dirOffsets[facing * 2 + 1] * 12) / 8) + ((shadowOffsets[facing * 2 + 1] * 12) / 8) ,
                    DakarCanvas.hudSprites.sizes[(spriteFrames[facing][0] + 0) *2],
                    DakarCanvas.hudSprites.sizes[(spriteFrames[facing][0] + 0) *2 + 1],
                    spriteFrames[facing][1],
                    4444);
            byte iconVisible;
            // In normal driving the overlay is lifted by one pixel (1 * 12 / 8) at random while
            // moving; on tile code 2 the threshold on randomInt(5) is 4 instead of 5.
            if ((byte) DakarCanvas.randomInt( 5) >= ((currentTile == 2) ? (byte) 4 : (byte) 5) && speed != 0) {
                iconVisible = 1;
            } else {
                iconVisible = 0;
            }
            // Off tile 2 with the idle meter full, the lift instead alternates every frame through
            // blinkState.
            if (currentTile != 2) {
                if (idleTicks >= 40) {
                    iconVisible = (byte) (blinkState ^ 1);
                    if (iconVisible == 1 && !dead) {
                        this.engine.vibrate(10);
                    }
                }
            } else if (!dead) {
                this.engine.vibrate(10);
            }
            // A dead or finished player is never lifted; blinkState keeps this frame's choice for
            // the next toggle.
            if (dead || DakarCanvas.timedOut[DakarCanvas.currentPlayer] ==1) {
                iconVisible = 0;
            }
            blinkState = iconVisible;
            DakarCanvas.directMain.drawPixels(DakarCanvas.sprites4.framePixels[animFrames[facing][0]+13]
                    ,
                    true ,
                    0,
                    DakarCanvas.sprites4.sizes[(animFrames[facing][0]+13) *2],
                    this.posX+ 4+ ((dirOffsets[facing * 2] * 12) / 8),
                    this.posY+ 40 + ((dirOffsets[facing * 2 + 1] * 12) / 8)-iconVisible*12/8,
                    DakarCanvas.sprites4.sizes[(animFrames[facing][0]+13) *2],
                    DakarCanvas.sprites4.sizes[(animFrames[facing][0]+13) *2 + 1],
                    animFrames[facing][1],
                    4444);
        }
    }

    /**
     * Draws the one-shot HUD icons raised since the last call and clears each event, so every
     * event shows on exactly one draw. Event 1 draws the lit icon and 2 the plain one. Boost,
     * turbo and shield share x 107, and in their last 29 frames they blink on frameCount % 8
     * values 0 and 4.
     */
    public void drawEvents(final Graphics g) {
        if (idleEvent == 1) {
            drawIcon((byte) 5, (short) 28, g);
        } else if (idleEvent == 2) {
            drawIcon((byte) 1, (short) 28, g);
        }
        idleEvent = 0;
        if (energyEvent == 1) {
            drawIcon((byte) 4, (short) 2, g);
        } else if (energyEvent == 2) {
            drawIcon((byte) 0, (short) 2, g);
        }
        energyEvent = 0;
        if (scoreEvent == 1) {
            drawIcon((byte) 6, (short) 54, g);
        } else if (scoreEvent == 2) {
            drawIcon((byte) 2, (short) 54, g);
        }
        scoreEvent =(byte) 0;
        if (boostEvent == 1) {
            drawIcon((byte) 7, (short) 107, g);
        } else if (boostEvent == 2) {
            drawIcon((byte) 3, (short) 107, g);
        } else if (boostTicks != 0 && boostTicks < 30) {
            if (DakarCanvas.frameCount % 8 == 0) {
                drawIcon((byte) 7, (short) 107, g);
            } else if (DakarCanvas.frameCount % 8 == 4 && !dead) {
                drawIcon((byte) 3, (short) 107, g);
            }
        }
        boostEvent = 0;
        if (turboEvent == 1) {
            drawIcon((byte) 8, (short) 107, g);
        } else if (turboEvent == 2) {
            drawIcon((byte) 3, (short) 107, g);
        } else if (turboTicks != 0 && turboTicks < 30) {
            if (DakarCanvas.frameCount % 8 == 0) {
                drawIcon((byte) 8, (short) 107, g);
            } else if (DakarCanvas.frameCount % 8 == 4 && !dead) {
                drawIcon((byte) 3, (short) 107, g);
            }
        }
        turboEvent = 0;
        if (shieldEvent == 1) {
            drawIcon((byte) 9, (short) 107, g);
        } else if (shieldEvent == 2)
        {
            drawIcon((byte) 3, (short) 107, g);
        } else if (shieldTicks != 0 && shieldTicks < 30) {
            if (DakarCanvas.frameCount % 8 == 0) {
                drawIcon((byte) 9, (short) 107, g);
            } else if (DakarCanvas.frameCount % 8 == 4 && !dead) {
                drawIcon((byte) 3, (short) 107, g);
            }
        }
        shieldEvent = 0;
    }
    /**
     * Draws sprites4 image frame at screen position (xPos, 2) with a drawPixels value of 0.
     */
    private void drawIcon(final byte frame, final short xPos, final Graphics g) {
        DakarCanvas.directMain.drawPixels(DakarCanvas.sprites4.framePixels[frame]
                , false,
                0,
                DakarCanvas.sprites4.sizes[(frame) *2],
                xPos,
                2 ,
                DakarCanvas.sprites4.sizes[(frame) *2],
                DakarCanvas.sprites4.sizes[(frame) *2+1],
                0,
                4444);
    }

    /**
     * During target steering (phase 1), brakes by 405 per frame whenever updateTarget flagged a
     * sharp turn, never below 7168; hops are exempt.
     */
    private void applySlowdown() {
        if (phase != 1) {
            return;
        }
        if (hopping) {
            return;
        }
        if (!slowed) {
            return;
        }
        speed -= 405;
        if (speed < ((short) 7168)) {
            speed = 7168;
        }
        computeVelocity();
    }

    /**
     * Draws live sparks using hudSprites frame (flags & 0x3FFF) + 5. During a long hop they appear
     * at the vehicle's anchor, otherwise at their world position minus the camera.
     */
    public void drawSparks() {
        for (int i = 0; i < 4; i++) {
            if ((effects[i][0] & (short) 0x8000) != 0) {
                if (moveState == 1) {
                    DakarCanvas.directMain.drawPixels(DakarCanvas.hudSprites.framePixels[(effects[i][0] & 0x3FFF) + 5]
                            , true,
                            0,
                            DakarCanvas.hudSprites.sizes[((effects[i][0] & 0x3FFF) + 5) *2],
                            this.posX + dirOffsets[renderFacing * 2 ] + 4,
                            this.posY + dirOffsets[renderFacing * 2 + 1] + 40,
                            DakarCanvas.hudSprites.sizes[((effects[i][0] & 0x3FFF) + 5) * 2 ],
                            DakarCanvas.hudSprites.sizes[((effects[i][0] & 0x3FFF) + 5) * 2 + 1],
                            0,
                            4444);

                } else {
                    DakarCanvas.directMain.drawPixels(DakarCanvas.hudSprites.framePixels[(effects[i][0] & 0x3FFF) + 5]
                            , true,
                            0,
                            DakarCanvas.hudSprites.sizes[((effects[i][0] & 0x3FFF) + 5) *2],
                            effects[i][1] - DakarCanvas.cameraX,
                            effects[i][2] - DakarCanvas.cameraY,
                            DakarCanvas.hudSprites.sizes[((effects[i][0] & 0x3FFF) + 5) * 2 ],
                            DakarCanvas.hudSprites.sizes[((effects[i][0] & 0x3FFF) + 5) * 2 + 1],
                            0,
                            4444);
                }

            }
        }

    }

    /**
     * Runs the ice sequence that checkBonus starts. tickCounter counts frames except during a
     * pause (sliding), which lasts until restTimer falls to 0 or below. Normal sliding pauses at
     * ticks 4, 12, 20 and so on, and every eighth tick the vehicle either bounces (speed above
     * 11264, counter restarted) or leaves the ice. A bounce pauses once at tick 2 and ends the ice
     * at tick 4.
     */
    private void updateIce() {
        if (!onIce) {
            return;
        }
        if (sliding) {
            restTimer = (byte) (restTimer - 1);
            if (restTimer <= 0) {
                sliding = false;
            }
        } else {
            tickCounter = (byte) (tickCounter + 1);
            if (bouncing) {
                if (tickCounter == 2) {
                    sliding = true;
                    restTimer= 1;
                } else if (tickCounter == 2 * 2) {
                    bouncing = false;
                    onIce = false;
                }
                return;
            }
            if (tickCounter % 4 == 0 && ((tickCounter / 4) & 1) != 0) {
                sliding = true;
            }
            if (tickCounter % 8 == 0) {
                if (speed > 11264) {
                    bouncing = true;
                    tickCounter = 0;
                } else {
                    onIce = false;
                }
            }
        }
    }

    /**
     * On tile code 19 or 20, when not on ice and not in a long hop, the vehicle enters the ice
     * state. Whichever of 19 and 20 is more common in the first three samples picks half or
     * four-fifths of the speed, which speedIndexFor turns into restTimer and a tickCounter seed.
     * Heading and facing snap to cachedDir, and slideSpeed 64 becomes the per-frame loss. Example:
     * speed 20000 with more 20s gives 16000, index 2, restTimer 1 and tickCounter 9.
     */
    private void checkBonus() {
        if (!onIce && moveState != 1) {
            if (this.currentTile != 19 && this.currentTile != 20) {
                return;
            }
            short localX = 0, localY = 0;

            for (int j = 0; j < 3; j++) {
                if (tileQueue[j] == 19) {
                    localX++;
                }
                if (tileQueue[j] == 20) {
                    localY++;
                }
            }
            if (localX > localY) {
                this.bonusKind = 1;
            } else {
                this.bonusKind = 2;
            }
            if (this.bonusKind !=0) {
                localX = 0;
                if (this.bonusKind == 1) {
                    localX = (short) (this.speed * 1 / 2);
                } else if (this.bonusKind == 2) {
                    localX = (short) (this.speed * 4 / 5);
                }
                this.slideSpeed = 64;
                this.bonusKind = 0;
                this.turnState = 0;
                this.hopping = false;
                final byte dir = this.cachedDir;
                this.heading = dir;
                this.angleTenths = (short) (dir * 10);
                final byte dir2 = dir;
                facing = dir2;
                this.renderFacing = dir2;
                this.bouncing = false;
                this.restTimer = (byte) (speedIndexFor(localX) - 1);
                this.tickCounter = (byte) (this.tickCounter + 1);
                this.sliding = false;
                this.onIce = true;
                computeVelocity();
            }
        }
    }

    /**
     * Searches tileQueue from index start for a hop tile (3..18 or 21) other than currentTile. On
     * a hit that tile becomes currentTile and tryIndex points past it; otherwise tryIndex ends at
     * 4, so the search does not repeat.
     */
    private boolean nextTileCandidate(byte start) {
        int i;
        for (i = start; i < 4; i++) {
            final byte tile = tileQueue[i];
            if (tile != this.currentTile) {
                if ((tile >= 3 && tile < 19) || tile == 21) {
                    this.currentTile = tile;
                    this.tryIndex = (byte) (i + 1);
                    return true;
                }
            }
        } this.tryIndex =(byte) i;
        return false;
    }
    /**
     * Sets facing and hopFrame from tileSequences for animation frame 0..3 of the current hopIndex
     * and side.
     */
    private void setHopFrame(final byte frame) {
        if (this.sideFlag == 1) {
            this.facing = (byte) tileSequences[this.hopIndex * 2][frame * 2];
            this.hopFrame = tileSequences[this.hopIndex * 2][(frame * 2) + 1];
            return;
        }
        this.facing = (byte) tileSequences[(this.hopIndex * 2) + 1][frame * 2];
        this.hopFrame = tileSequences[(this.hopIndex * 2) + 1][(frame * 2) + 1];
    }
    /**
     * Sets targetDir for currentTile and reports whether heading lies within half a turn clockwise
     * of it, that is, (heading - targetDir) mod 32 below 16. Tile 21 always accepts and aims
     * straight ahead. Example: targetDir 15 accepts heading 20 (distance 5) but not heading 10
     * (distance 27).
     */
    private boolean canHopTo() {
        if (currentTile == 21) {
            targetDir = this.heading;
            return true;
        }
        byte wrappedHeading = heading;
        if (this.heading < 4 || this.heading >= 21) {
            targetDir = targetDirTableB[currentTile - 3];
        } else {
            targetDir = targetDirTable[currentTile - 3];
        }
        if (wrappedHeading < targetDir) {
            wrappedHeading += 32;
        }
        if ((byte) (wrappedHeading -  targetDir) < 16) {
            return true;
        }
        return false;
    }
    /**
     * Computes the 16.16 per-frame velocity from speed and the direction's (x, y) pair in
     * DakarCanvas.cosTable, divided by 1024. y is negated, so a positive table y moves the vehicle
     * toward smaller fixedY.
     */
    private void computeVelocity() {
        velX = ((speed * DakarCanvas.cosTable[heading * 2]) / 1024);
        velY = -((speed * DakarCanvas.cosTable[(heading * 2) + 1]) / 1024);
    }

    /**
     * Moves facing back by up to two directions toward heading; reaching heading ends the turn and
     * clears the accumulators.
     */
    private void stepLeft() {
        for (int i = 0; i < 2; i++) {
            facing = stepBack(facing, (byte) 1);
            if (facing == heading) {
                turnState = 0;
                risingProgress = 0;
                fallingProgress = 0;
                return;
            }
        }
    }

    /**
     * Mirror of stepLeft that moves facing forward.
     */
    private void stepRight() {
        for (int i = 0; i < 2; i++) {
            facing = advanceDirection(facing, (byte) 1);
            if (facing == heading) {
                turnState = 0;
                risingProgress = 0;
                fallingProgress = 0;
                return;
            }
        }
    }

    /**
     * Unwinds facing opposite to the lead the turn gave it: a key-code-2 turn (controlMode 1)
     * steps forward, and any other turn steps back.
     */
    private void turnFallback() {
        if (controlMode == 1) {
            stepRight();
        } else {
            stepLeft();
        }
    }

    /**
     * Empties the score meter; if it was full, the top speed goes back up one level and event 2 is
     * raised.
     */
    private void cashOutScore() {
        if (score >= 250) {
            decreaseSpeedLevel();
            scoreEvent = 2;
        }
        score = 0;
    }

    /**
     * Same for the idle meter, which counts as full at 40.
     */
    private void cashOutIdle() {
        if (idleTicks >= 40) {
            decreaseSpeedLevel();
            idleEvent = 2;
        }
        idleTicks = 0;
    }

    /**
     * Same for the energy meter, which counts as full at 650.
     */
    private void cashOutEnergy() {
        if (energy >= 650) {
            decreaseSpeedLevel();
            energyEvent = 2;
        }
        energy = 0;
    }

    /**
     * Lowering the level raises the top speed, clamped at level 0 (22528).
     */
    private void decreaseSpeedLevel() {
        this.speedLevelIdx = (byte) (this.speedLevelIdx - 1);
        if (this.speedLevelIdx < 0) {
            this.speedLevelIdx = 0;
        }
        this.speedCap = speedCaps[this.speedLevelIdx];
    }

    /**
     * Starts a key-driven turn, not while hopping or on ice: key code 2 gives controlMode 1 with a
     * falling angle, and key code 1 gives controlMode 2 with a rising one.
     */
    private void startTurn() {
        if (DakarCanvas.keyCode == 2 && !hopping && !onIce) {
            controlMode = 1;
            turnState = 1;
            turnCount = 0;
            turnFalling();
        } else if (DakarCanvas.keyCode == 1 && !hopping && !onIce) {
            controlMode = 2;
            turnState = 1;
            turnCount = 0;
            turnRising();
        }
    }

    /**
     * Turns one frame in the falling direction. The angle drops by lastStep tenths, and dir is
     * that angle rounded (317 rounds to 32, which wraps to 0). In phase 2 heading stops at
     * cachedDir; otherwise it follows dir. fallingProgress sums progress, and every 4 units while
     * facing is within 4 steps of dir, turnCount grows. facing thus leads heading by turnCount
     * directions, at most 4 when dir equals heading.
     */
    private void turnFalling() {
        decreaseAngle(lastStep);
        byte dir = (byte) ((angleTenths + 5) / 10);
        if (dir == 32) {
            dir = 0;
        }
        byte steps;
        if (phase == 2) {
            steps = stepForwardTo(dir, cachedDir);
            if (steps < 16 && steps != 0) {
                if (dir != heading) {
                   heading = dir;
                    computeVelocity();
                    steps = 1;
                } else {
                    steps = (byte) lastStep;
                    if (steps == 0) {
                        steps = 1;
                    }
                }
            } else {
                final byte dir2 = cachedDir;
                heading = dir2;
                angleTenths = (short) (dir2 * 10);
                computeVelocity();
                steps = 0;
            }
        } else if (dir != heading) {
            heading = dir;
            computeVelocity();
            steps = 4;
        } else {
            steps = (byte) lastStep;
            if (steps == 0) {
                steps = 4;
            }
        }
        fallingProgress = (byte) (fallingProgress + steps);
        steps = (byte) (dir - facing);
        if (steps < 0) {
            steps += 32;
        }
        if (steps < 4 && fallingProgress >= 4) {
            fallingProgress = 0;
            turnCount = (byte) (turnCount + 1);
        }
        facing = stepBack(heading, turnCount);
    }

    /**
     * Mirror of turnFalling for the rising direction, using risingProgress, backward step counts
     * and facing placed turnCount steps ahead of heading.
     */
    private void turnRising() {
        advanceAngle(lastStep);
        byte dir = (byte) ((angleTenths + 5) / 10);
        if (dir == 32) {
            dir = 0;
        }
        byte steps;
        if (phase == 2) {
            steps = stepBackTo(dir, cachedDir);
            if (steps < 16 && steps != 0) {
                if (dir != heading) {
                    heading = dir;
                    computeVelocity();
                    steps = 1;
                } else {
                    steps = (byte) lastStep;
                    if (steps == 0) {
                        steps = 1;
                    }
                }
            } else {
                final byte dir2 = cachedDir;
                heading = dir2;
                angleTenths = (short) (dir2 * 10);
                computeVelocity();
                steps = 0;
            }
        } else if (dir != heading) {
            heading = dir;
            computeVelocity();
            steps = 4;
        } else {
            steps = (byte) lastStep;
            if (steps == 0) {
                steps = 4;
            }
        }
        risingProgress = (byte) (risingProgress + steps);
        steps = (byte) (facing - dir);
        if (steps < 0) {
            steps += 32;
        }
        if (steps < 4 && risingProgress >= 4) {
            risingProgress = 0;
            turnCount = (byte) (turnCount + 1);
        }
        facing = advanceDirection(heading, turnCount);
    }

    /**
     * Changes the angle and immediately makes heading and facing match it.
     */
    private void advanceAngleAndSync(final short step) {
        advanceAngle(step);
        syncHeading();
    }

    private void decreaseAngleAndSync(final short step) {
        decreaseAngle(step);
        syncHeading();
    }

    /**
     * Moves a direction back by amount steps, wrapping 0 to 31; e.g. 1 moved back by 3 gives 30.
     */
    private byte stepBack(byte src, byte amount) {
       for (int i =0 ; i< amount;i++)
       {
           src--;
           if (src< 0)
           {
               src+=32;
           }

       }
       return src;
    }

    /**
     * Subtracts from angleTenths, adding 320 once when the result goes below 0.
     */
    private void decreaseAngle(final short step) {
        angleTenths -= step;
        if (angleTenths < 0) {
            angleTenths += 320;
        }
    }

    /**
     * Rounds angleTenths to the nearest direction (317 becomes 32, then 0), makes facing match and
     * refreshes velocity.
     */
    private void syncHeading() {
        heading = (byte) ((angleTenths + 5) / 10);
        if (heading >= 32) {
            heading = 0;
        }
        facing = heading;
        computeVelocity();
    }

    /**
     * Scalar speed; 22528 is the highest cap, and the braking floor is 7168, or 0 when dead.
     */
    public short speed;
    /**
     * World position in 16.16 fixed point; the whole pixel is fixedX >> 16.
     */
    public int fixedX;
    public int fixedY;
    public byte moveState;
    public byte renderFacing;
    public byte facing;
    /**
     * Index into DakarCanvas.lineData of the current condition word; static, so shared by all
     * instances.
     */
    public static short programCounter;
    public boolean hopping;

    /**
     * Screen-space drawing origin; this class only reads it.
     */
    public short posX, posY;
    /**
     * Origin of the current map cell, in multiples of 768 and 384.
     */
    private short cellX,cellY;
    /**
     * Checkpoint from script command 2048, restored when a long hop ends.
     */
    private short startX, startY;
    private short startPc;
    private short tileRow, tileColumn, tileIndex;
    /**
     * Condition word and command word of the instruction being evaluated.
     */
    private short instrWord, instrWordHi;
    /**
     * Steering target in sum (y + x) and difference (y - x) coordinates.
     */
    private short targetX, targetY;

    /**
     * 0 idle, 1 key-driven turn, 2 unwinding facing toward heading.
     */
    public byte turnState;
    public boolean dead;
    /**
     * Fine direction in tenths of a step, 0..319; heading is this value rounded.
     */
    public short angleTenths;
    public short prevAngle;
    private byte blinkState;
    /**
     * One-shot HUD events: 1 on start or fill, 2 on end or cash-out, and drawEvents clears them.
     */
    public byte  shieldEvent, boostEvent, turboEvent;
    public short shieldTicks, boostTicks, turboTicks;
    /**
     * Hop score meter, 0..250.
     */
    public int score;
    /**
     * Energy meter, 0..650.
     */
    public int energy;
    public byte idleEvent;
    public byte energyEvent;
    public byte scoreEvent;
    /**
     * Idle meter, counting frames up to 40.
     */
    public int idleTicks;
    public short bonusKind;
    private byte shieldSlot;
    public boolean sliding,onIce;
    public boolean bouncing;
    /**
     * Index 0..3 into speedCaps.
     */
    public byte speedLevelIdx;
    private short speedCap;

    /**
     * Throttle level 0..27; the speedSteps index is throttleLevel / 3.
     */
    private byte throttleLevel;
    /**
     * Index 0..9 into speedLimits for consecutive braking frames.
     */
    private byte speedLevel;
    private short slideSpeed;
    private boolean slowed;
    private byte cooldown;
    private byte fallDelay;
    private byte stepLimit;
    private byte stepCount;
    private byte stepTick;
    private byte roundLimit;
    private short stepSpeed;
    private byte frameSlot;
    /**
     * Travel direction 0..31 that drives velocity; facing is the drawn direction and can lead it
     * during turns and hops.
     */
    private byte heading;
    private byte targetDir;
    private byte startDir;
    private byte lastDir;
    private byte cachedDir;
    /**
     * 0 or 1; selects the directionTable pair entry and the key that steers in updateTarget.
     */
    private byte wrapFlag;
    private byte zoneIndex;
    private byte holdFlag;
    private byte jumpFlag;
    private boolean pendingLoop;
    /**
     * 0 free driving, 1 steering toward a target, 2 aligning with cachedDir.
     */
    private byte phase;
    /**
     * Steering rate in tenths of a direction per frame, chosen by updateTarget.
     */
    private byte nextAction;
    private byte lastStep;
    private byte controlMode;
    private byte fallingProgress;
    private byte risingProgress;
    private byte turnCount;
    /**
     * Frame counter shared by the hop bob, the ice timing, and the every-eighth-tick limits on
     * sparks, pickups and the idle meter.
     */
    private byte tickCounter;
    private byte tryIndex;
    private byte lastTile;
    private byte currentTile;
    private byte sideFlag;
    private byte hopIndex;
    private short hopFrame;
    private boolean turningCw;
    private byte restTimer;
    /**
     * Per-frame velocity in 16.16 fixed point, added to fixedX and fixedY.
     */
    private int velX, velY;
    private short dxTile, dyTile;
}
