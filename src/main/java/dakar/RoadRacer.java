/*
 * Simulates and draws one car on a tile map. Its direction is one of 32 values: lane, which is
 * derived from a heading of 0 to 319, picks a cosTable pair that turns speed into a 16.16
 * displacement. Each update first samples the four map cells under the car and lets
 * direction-changing cells start airborne sequences. It then steers from keys or toward a scripted
 * target, accelerates or brakes, moves the car, and runs the block script in GameCanvas.lineData
 * at the static trackCursor. Script commands set targets, checkpoints, banners and pickup slots,
 * while pickups and timers fill meters that move gearLevel and the speed cap. draw, drawBullets
 * and paint then render the car, its particles and the status icons from the same fields.
 */
package dakar;

import javax.microedition.lcdui.Graphics;

public final class RoadRacer implements GameConstants {

	/**
	 * Index into GameCanvas.lineData of the next script entry for the current block; being static,
	 * it is the cursor that jumpSequence advances.
	 */
	public static short trackCursor;
	/**
	 * Direction index of the drawn car frame; while steering it leads lane by stepCount, and it is
	 * set back to lane when a turn ends.
	 */
	public byte baseLane;
	/**
	 * Frame index read by draw, drawBullets and checkPickups; draw resets it to baseLane before
	 * choosing an airborne frame.
	 */
	public byte frame;
	// 16.16 fixed-point world position
	public int posX;
	public int posY;
	public short screenX;
	public short screenY;
	/**
	 * Heading in tenths of a direction, kept in 0..319 by incHeading and decHeading; lane is this
	 * value rounded to the nearest ten, so 164 gives lane 16.
	 */
	public short heading;
	public short savedHeading;
	/**
	 * Set by script command 1792; braking then removes 2200 speed per frame, particles are dropped
	 * and the respawn in updateBrake is skipped.
	 */
	public boolean crashed;
	/**
	 * updateVelocity scales this by the cosTable pair of lane, and computeVelocity rebuilds it
	 * from dx and dy each frame.
	 */
	public short speed;
	/**
	 * True during an airborne sequence started by chooseTurn; key steering and thrust are
	 * suspended until updateBrake lands the car.
	 */
	public boolean airborne;
	/**
	 * Kind of airborne sequence: 1 animates through tileSequences and decays speed over many
	 * frames, 2 holds a hopTable frame for three frames, 0 means none.
	 */
	public byte mode;
	/**
	 * 0 idle, 1 heading is changing under a key, 2 baseLane is stepping back toward lane after the
	 * key changed or was released.
	 */
	public byte steerState;
	public boolean drifting;
	public boolean boosting;
	public boolean paused;
	/**
	 * Set by checkTurbo to 1 or 2 from the cell counts and cleared again in the same call.
	 */
	public short pendingAction;
	public byte gearLevel;
	/**
	 * Speed cap per gearLevel; gearUp moves right along the table and gearDown left, and start
	 * loads entry 0, so maxSpeed is always one of these four values.
	 */
	public static final short[] maxSpeedTable = { 15360, 12800, 11520, 10240 };
	/**
	 * Frames spent on cell type 2, filled up to 40 by tickTimers and cleared by pickups of kind 1
	 * and 4.
	 */
	public int idleTicks;
	public short turboTicks;
	/**
	 * Sum of gain per frame, capped at 650 and frozen while boostTicks runs.
	 */
	public int energy;
	public short boostTicks;
	/**
	 * Raised by each airborne turn unless shieldTicks runs; tickTimers clamps it to 250.
	 */
	public int score;
	public short shieldTicks;
	/**
	 * 1 when the meter filled, 2 when a pickup cashed a full meter; paint picks the color or gray
	 * icon from it, and the five event fields below follow the same code.
	 */
	public byte energyEvent;
	public byte idleEvent;
	public byte scoreEvent;
	public byte boostEvent;
	public byte turboEvent;
	public byte shieldEvent;

	/**
	 * Four pickup slots of {flags, x, y}: bit 15 marks the slot active, bit 14 records that the
	 * item came from the low nibble, and the low four bits give its kind.
	 */
	public static short[][] slots = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };

	/**
	 * (x, y) pairs per frame index, read at frame * 2; added to the world position they give the
	 * anchor used for cell sampling, particles and pickups, and added to the screen position they
	 * place the sprites.
	 */
	public static final byte dirOffsets[] = { -5, -11, -5, -11, -6, -12, -6, -12, -8, -12, -9, -12, -9, -12,
			-10, -11, -10, -11, -12, -10, -12, -7, -12, -6, -12, -4, -12, -4, -12, -3, -11, -3, -10, -3, -9, -3, -8,
			-3, -8, -3, -8, -3, -7, -3, -7, -3, -6, -2, -5, -3, -4, -3, -3, -3, -3, -4, -3, -4, -3, -6, -3, -7, -3,
			-10 };

	/**
	 * Extra (x, y) shift per frame for the shadow sprite, applied on top of dirOffsets.
	 */
	public static final byte shadowOffsets[] = { 1, 3, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, -1, 3, 1, 0, 0, 0, 0,
			-1, 0, -2, 0, -1, 0, -1, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, -1, 0, 0, 0, -1, 0, -1, 1, 0, 0, 0, -1, 0, -1,
			1, -2, 0, -1, 0, 0, 0, 0 };

	/**
	 * Acceleration per frame, chosen by sweepIndex / 3.
	 */
	public static final short speedSteps[] = { 0x8, 0xc, 0x12, 0x1b, 0x2a,
			0x49, 0x80, 0xe1, 0x189, 0x28a };

	/**
	 * Braking decrement per frame, chosen by brakeStep, which grows by one each braking frame up
	 * to 9.
	 */
	public static final short speedLimits[] = { 0x190, 0x280, 0x334, 0x4b0,
			0x5dc, 0x708, 0x898, 0xa4c, 0xba8, 0xd50 };

	/**
	 * Emission points per baseLane for the first particle of a frame; dropOffsets below serves the
	 * second.
	 */
	public static final byte jumpOffsets[] = { 9, 5, 8, 5, 6, 6, 5, 5, 4, 5,
			10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 2, 8,
			2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10,
			13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 12, 3, 10, 3 };

	public static final byte dropOffsets[] = { 14, 8, 13, 7, 12, 7, 11, 6,
			11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1, 9, 1, 9, 2, 10, 4,
			11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12,
			8, 12, 9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7 };

	// priority of each cell type when several are under the car
	public static final byte perLaneData[] = { 0, 2, 1, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3, 10 };

	/**
	 * Per laneIndex, baseLane and frameX for a mode 2 hop: first pair when sideFlag is not 2,
	 * second pair when it is.
	 */
	public static final short hopTable[][] = { { 19, 4, 19, 8 },
			{ 17, 4, 17, 20 }, { 19, 2, 19, 20 }, { 17, 2, 17, 16 },
			{ 19, 1, 19, 16 }, { 17, 1, 17, 17 }, { 19, 0, 19, 12 },
			{ 17, 0, 17, 8 } };

	/**
	 * Per laneIndex two frame indices for airborne mode 1, the even one for sideFlag 1 and the odd
	 * one otherwise.
	 */
	public static final byte steerConstants[] = { 8, 24, 12, 28, 16, 0, 20,
			4, 24, 8, 28, 12, 0, 16, 4, 20 };

	/**
	 * Two rows per laneIndex, one per side, each holding four (baseLane, frameX) animation steps.
	 */
	public static final short tileSequences[][] = { { 19, 2, 20, 2, 20, 20, 19,
			20 }, { 19, 12, 20, 12, 20, 0, 19, 0 },
			{ 17, 8, 18, 8, 18, 0, 17, 0 }, { 17, 2, 18, 2, 18, 16, 17, 16 },
			{ 19, 1, 20, 1, 20, 16, 19, 16 }, { 19, 8, 20, 8, 20, 4, 19, 4 },
			{ 17, 1, 18, 1, 18, 17, 17, 17 }, { 17, 20, 18, 20, 18, 4, 17, 4 },
			{ 19, 0, 20, 0, 20, 12, 19, 12 }, { 19, 20, 20, 20, 20, 2, 19, 2 },
			{ 17, 0, 18, 0, 18, 8, 17, 8 }, { 17, 16, 18, 16, 18, 2, 17, 2 },
			{ 19, 4, 20, 4, 20, 8, 19, 8 }, { 19, 16, 20, 16, 20, 1, 19, 1 },
			{ 17, 4, 18, 4, 18, 20, 17, 20 },
			{ 17, 17, 18, 17, 18, 1, 17, 1 } };

	public static final byte jumpTable[] = { 2, 8, 12, 2, 12, 19, 1, 16,
			25, 1, 20, 30 };

	/**
	 * Shadow bounce per tickCount in four blocks of eight, a wave of 0 to 12 pixels in the first
	 * block and 0 to 4 in the last; gearForSpeed picks the starting block.
	 */
	public static final byte wheelOffsets[] = { 0, 3, 6, 9, 12, 9, 6, 3, 0, 2,
			4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1 };

	public static final byte boostOffsets[] = { 0, 2, 3, 2 };

	/**
	 * Target lane per turn cell type 3 to 18, at index type − 3; pickLane uses this table when
	 * lane is in 21..31 or 0..3, and lanePosY otherwise.
	 */
	public static final byte lanePosX[] = { 15, 1, 19, 5, 23, 9, 27, 13,
			13, 31, 17, 3, 21, 7, 25, 11 };

	public static final byte lanePosY[] = { 15, 1, 19, 5, 23, 9, 29, 11, 13,
			31, 17, 3, 21, 7, 25, 11 };

	/**
	 * Cell types at the four corners under the car, in the order top-left, top-right, bottom-left,
	 * bottom-right.
	 */
	public static byte[] cornerCells = new byte[4];

	/**
	 * Per baseLane the car frame and the last drawSprite argument; checkPickups also uses the
	 * first value to index dirOffsets.
	 */
	public static final short[][] spriteDefs = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 3, 16 },
			{ 2, 16 }, { 1, 16 }, { 0, 16 }, { 16, 16 }, { 15, 16 }, { 14, 16 }, { 13, 16 }, { 12, 16 }, { 11, 16 },
			{ 10, 16 }, { 9, 16 }, { 8, 16 }, { 7, 16 }, { 6, 16 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 8, 0 }, { 9, 0 },
			{ 10, 0 }, { 11, 0 }, { 12, 0 }, { 13, 0 }, { 14, 0 }, { 15, 0 }, { 16, 0 } };

	/**
	 * Shadow frame and last drawSprite argument per frame index.
	 */
	public static final short[][] spriteFrames = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 3, 16 },
			{ 2, 16 }, { 1, 16 }, { 0, 16 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 3, 9 }, { 2, 9 }, { 1, 9 },
			{ 0, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 }, { 4, 8 }, { 3, 8 }, { 2, 8 }, { 1, 8 }, { 0, 8 }, { 1, 4 },
			{ 2, 4 }, { 3, 4 }, { 4, 4 }, { 3, 17 }, { 2, 17 }, { 1, 17 } };

	/**
	 * Squared-distance band limits, three per variant, compared by updateAi.
	 */
	public static final int[] distThresholds = { 2304, 4096, 6400, 6400, 9216, 12544, 30976, 36864, 43264 };

	/**
	 * Rising slope limits; each one the slope reaches moves codeIndex two places.
	 */
	public static final short[] slopeThresholds = { 25, 78, 137, 210, 312, 479, 844, 2599, 32767 };

	/**
	 * One row of nine (trackMode 0, trackMode 1) aim pairs for each quadrant of the homing target.
	 */
	public static final byte[] steerCodes = { 16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24,
			16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27,
			11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24 };

	/**
	 * All drawing and sound go through this canvas.
	 */
	private GameCanvas view;
	/**
	 * 0 free driving, 1 homing toward (targetX, targetY), 2 turning to targetLane; set by runTrack
	 * and ended by updateAi.
	 */
	private byte state;
	/**
	 * Set by command 3328 and cleared by 512 and 768; together with turnFlag it makes updateAi
	 * pick rate 8 instead of 3 while the key is held.
	 */
	private byte holdFlag;
	/**
	 * Per-frame displacement in the same 16.16 units as posX and posY.
	 */
	private int dx, dy;
	/**
	 * Integer part of dx at the start of the frame, kept for spawnBullets.
	 */
	private short stepX;
	private short stepY;
	private byte lane;
	private byte targetLane;
	private byte homeLane;
	/**
	 * Heading units per steer step this frame.
	 */
	private byte pendingSteps;
	/**
	 * Rate chosen by updateAi, used as pendingSteps on the next frame.
	 */
	private byte nextState;
	/**
	 * 0 makes updateAi aim with the even steerCodes entry and count steps upward, 1 uses the odd
	 * entry and counts downward.
	 */
	private byte trackMode;
	/**
	 * Selects the triple of distThresholds.
	 */
	private byte variant;
	/**
	 * Homing target in rotated coordinates: targetX compares with y + x and targetY with y − x.
	 */
	private short targetX, targetY;
	/**
	 * 1 when the steer started with key 2 (heading falls), 2 when it started with key 1 (heading
	 * rises).
	 */
	private byte steerDir;
	/**
	 * Turn amount gathered by steerLeft toward the next stepCount increase; stepAccumB does the
	 * same for steerRight.
	 */
	private byte stepAccum;
	private byte stepAccumB;
	/**
	 * How many lanes baseLane leads lane during a key steer.
	 */
	private byte stepCount;
	/**
	 * Frames a drift pause lasts, set from the gear in checkTurbo.
	 */
	private byte countdown;
	/**
	 * Speed removed per frame while drifting.
	 */
	private short decel;
	/**
	 * Lift drawn on the previous frame, inverted when the idle meter is full.
	 */
	private byte pressed;
	/**
	 * Four particles of {flags and frame, x, y, vx, vy}.
	 */
	private short[][] bullets = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
	/**
	 * Index into speedLimits while braking.
	 */
	private byte brakeStep;
	/**
	 * Position on the acceleration ramp, 0..27; 0 means it is picked again from speed.
	 */
	private byte sweepIndex;
	private short maxSpeed;
	/**
	 * Set by updateAi when the homing car is more than two steps off its aim.
	 */
	private boolean skidFlag;
	/**
	 * Type of the highest-priority cell under the car, from updateCorners; nextLane may replace it
	 * with another corner's type while chooseTurn retries.
	 */
	private byte currentLane;
	/**
	 * Cell type that started the running airborne sequence.
	 */
	private byte lastLane;
	/**
	 * Corner from which nextLane resumes its search.
	 */
	private byte tryIndex;
	/**
	 * Lane chosen for the current turn cell.
	 */
	private byte laneTarget;
	/**
	 * Records that this turn continues a running mode 1 sequence.
	 */
	private boolean rightSide;
	/**
	 * Animation step 0..3 of a mode 1 sequence.
	 */
	private byte cycle;
	/**
	 * 1 when the turn goes down the ring, 2 when it goes up; selects rows in the frame tables.
	 */
	private byte sideFlag;
	/**
	 * Sector 0..7 of laneTarget, four lanes each, used to pick frames.
	 */
	private byte laneIndex;
	/**
	 * Last drawSprite argument for the airborne car frame.
	 */
	private short frameX;
	/**
	 * Frames per animation step, rising by one every eight steps.
	 */
	private byte stepLimit;
	/**
	 * Steps after which the sequence starts its wait.
	 */
	private byte roundLimit;
	/**
	 * Speed removed per frame during a mode 1 sequence.
	 */
	private short perStep;
	/**
	 * Frames left before an airborne sequence lands.
	 */
	private byte waitTimer;
	private byte tick;
	private byte counter;
	/**
	 * Checkpoint direction, position and script cursor written by command 2048 and restored on
	 * respawn.
	 */
	private byte savedLane;
	private short savedX;
	private short savedY;
	private short savedCursor;
	private byte tickCount;
	private byte lockCount;
	/**
	 * Acceleration level of the last applyThrust, added to energy each frame.
	 */
	private byte gain;
	/**
	 * Top-left corner of the current 512 by 256 block; script offsets are relative to it.
	 */
	private short originX;
	private short originY;
	/**
	 * stageMap entry of the current block, an index into lineOffsets.
	 */
	private short trackSlot;
	/**
	 * Set by command 1024 so the next test also looks at the following entry.
	 */
	private boolean pendingSkid;
	/**
	 * Set by command 1024; changes updateAi's rate and updateSteer's restart rule.
	 */
	private byte turnFlag;
	/**
	 * Pattern word of the entry being tested by hitsTrack.
	 */
	private short trackPattern;
	/**
	 * Command word of the entry being tested or run; isPastTarget reads its direction flag.
	 */
	private short cmdWord;
	/**
	 * Segment id from the last block move, compared by command 3072.
	 */
	private byte currentSegment;
	/**
	 * Row start (times 5) and column of the current block in stageMap and stageTiles.
	 */
	private short cellX;
	private short cellY;
	/**
	 * (x, y) block steps for the eight neighbour codes of command 2816: x by 0 or ±512 and y by 0
	 * or ±256, matching the block size in setOrigin.
	 */
	private final short[] cellDeltas = { -0x200, 0x100, -0x200, 0x000, -0x200, -0x100, 0x0000, -0x100, 0x200,
			-0x100, 0x200, 0x000, 0x200, 0x100, 0x0000, 0x100 };

	/**
	 * Half of the 32-lane ring.
	 */
	private static final int HALF_TURN = 16;

	public RoadRacer(GameCanvas view) {
		this.view = view;
	}

	/**
	 * Resets the car to stand at (x, y) facing direction 16 with every meter, timer and particle
	 * cleared. setOrigin must run first because trackCursor is read from lineOffsets at the
	 * block's trackSlot.
	 */
	public final void start(short x, short y) {
		setOrigin(x, y);
		trackCursor = GameCanvas.lineOffsets[trackSlot];
		currentSegment = 16;
		posX = x << 16;
		posY = y << 16;
		frame = 16;
		baseLane = 16;
		lane = 16;
		targetLane = 16;
		homeLane = 16;
		// Puts the heading exactly on the lane, 160.
		heading = (short) (lane * 10);
		savedHeading = heading;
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
		mode = 0;
		steerState = 0;
		currentLane = 0;
		airborne = false;
		rightSide = false;
		pendingAction = 0;
		// Equals maxSpeedTable[0], matching gearLevel 0.
		maxSpeed = 0x3c00;
		gearLevel = 0;
		// With speed 0 this zeroes dx and dy.
		updateVelocity();
		crashed = false;
		pendingSkid = false;
		boosting = false;
		drifting = false;
		paused = false;
		tickCount = 0;
		// Only the active flags are cleared; stale coordinates are ignored while the flag is off.
		for (int i = 0; i < 4; i++) {
			bullets[i][0] = 0;
			slots[i][0] = 0;
		}
	}

	/**
	 * Runs one frame. Cells under the car are read before any turn is chosen, and the airborne
	 * sequence advances before steering, so a landing releases the keys in the same frame. The
	 * script runs last, so its line tests see the position after this frame's move.
	 */
	public final void update() {
		updateCorners();
		updateBrake();
		chooseTurn();

		// 4 while driving freely, otherwise the rate updateAi picked on the previous frame.
		pendingSteps = state == 0 ? 4 : nextState;
		tickTimers();

		// Taken before any change this frame; spawnBullets gives particles two thirds of it.
		stepX = (short) (dx >> 16);
		stepY = (short) (dy >> 16);

		// Rebuilds speed from the displacement actually used, including the rounding in
		// updateVelocity.
		computeVelocity();
		updateSteer();
		autoSteer();
		applyThrust();
		moveBullets();
		// Reads the skidFlag set by updateAi on the previous frame, because updateAi runs after
		// the move below.
		applyDrag();
		updateDrift();
		checkTurbo();
		spawnBullets();

		// All velocity changes are done, so the move uses the final dx and dy.
		posX += dx;
		posY += dy;
		updateAi();
		checkPickups();
		runTrack();
	}

	/**
	 * Draws the shadow first and the car second, both anchored at screenX and screenY + 32 shifted
	 * by the dirOffsets pair of the chosen frame, with separate cases for airborne, drifting and
	 * driving on the ground.
	 */
	public final void draw() {
		frame = baseLane;

		// Mode 1 takes its frame from steerConstants by laneIndex and sideFlag, mode 2 from
		// laneIndex * 4; the car sprite itself uses baseLane and frameX set by updateFrame or
		// hopTable.
		if (airborne) {
			byte bounce;
			if (mode == 1) {
				if (sideFlag == 1) {
					frame = steerConstants[laneIndex * 2];
				} else {
					frame = steerConstants[laneIndex * 2 + 1];
				}

				// bounce shifts both shadow coordinates but not the car, so the gap between them
				// follows wheelOffsets[tickCount]; it is zero while stopped.
				bounce = (byte) (wheelOffsets[tickCount] * 8 / 8);
				if (speed == 0) {
					bounce = 0;
				}
				if (tickCount % 8 == 0) {
					GameCanvas.vibrate(200);
				}
			} else {
				frame = (byte) (laneIndex * 4);
				bounce = 0;
			}

			view.drawSprite(GameCanvas.paintGraphics, GameCanvas.shadowSprite, spriteFrames[frame][0], screenX
					+ 0 + dirOffsets[frame * 2] * 8 / 8 + shadowOffsets[frame * 2] * 8 / 8 + bounce,
					screenY + 32 + dirOffsets[frame * 2 + 1] * 8 / 8
							+ shadowOffsets[frame * 2 + 1] * 8 / 8 + bounce, 0,
					spriteFrames[frame][1]);

			view.drawSprite(GameCanvas.paintGraphics, GameCanvas.carSprite, baseLane, screenX + 0 + dirOffsets[frame
					* 2] * 8 / 8, screenY + 32 + dirOffsets[frame * 2 + 1]
					* 8 / 8, 0, frameX);
		} else if (drifting) {
			// During a boost the short boostOffsets table is used, since updateDrift ends the
			// boost when tickCount reaches 4.
			byte bounce = (byte) ((boosting ? boostOffsets : wheelOffsets)[tickCount] * 8 / 8);
			if (tickCount % 8 == 0) {
				GameCanvas.vibrate(200);
			}

			view.drawSprite(GameCanvas.paintGraphics, GameCanvas.shadowSprite, spriteFrames[baseLane][0], screenX
					+ 0 + dirOffsets[baseLane * 2] * 8 / 8 + shadowOffsets[baseLane * 2] * 8 / 8 + bounce,
					screenY + 32 + dirOffsets[baseLane * 2 + 1] * 8 / 8
							+ shadowOffsets[baseLane * 2 + 1] * 8 / 8 + bounce, 0,
					spriteFrames[baseLane][1]);

			view.drawSprite(GameCanvas.paintGraphics, GameCanvas.carSprite, spriteDefs[baseLane][0], screenX + 0
					+ dirOffsets[baseLane * 2] * 8 / 8, screenY + 32
					+ dirOffsets[baseLane * 2 + 1] * 8 / 8,
					0, spriteDefs[baseLane][1]);
		} else {
			view.drawSprite(GameCanvas.paintGraphics, GameCanvas.shadowSprite, spriteFrames[baseLane][0], screenX
					+ 0 + dirOffsets[baseLane * 2] * 8 / 8 + shadowOffsets[baseLane * 2] * 8 / 8,
					screenY + 32 + dirOffsets[baseLane * 2 + 1] * 8 / 8
							+ shadowOffsets[baseLane * 2 + 1] * 8 / 8, 0,
					spriteFrames[baseLane][1]);

			// the car body jitters up by one pixel on rough ground
			byte lift = (byte) GameCanvas.randomUpTo(5) >= (currentLane == 2 ? 4 : 5) && speed != 0 ? (byte) 1
					: (byte) 0;
			// Off cell type 2, a full idle meter replaces the random jitter with a one-pixel
			// toggle every frame, read back from pressed; on cell type 2 every frame vibrates
			// unless crashed.
			if (currentLane != 2) {
				if (idleTicks >= 40) {
					// When idleTicks is full, the lift alternates each frame using the value
					// stored in pressed.
					lift = (byte) (pressed ^ 1);
					if (lift == 1 && !crashed) {
						GameCanvas.vibrate(10);
					}
				}
			} else if (!crashed) {
				GameCanvas.vibrate(10);
			}

			// A crash, game option 1 for the current player or any pause keeps the body still.
			if (crashed || GameCanvas.gameOptions[GameCanvas.currentPlayer] == 1) {
				lift = 0;
			}
			if (GameCanvas.pauseState != 0) {
				lift = 0;
			}

			// Kept so the next frame can invert it.
			pressed = lift;

			view.drawSprite(GameCanvas.paintGraphics, GameCanvas.carSprite, spriteDefs[baseLane][0], screenX + 0
					+ dirOffsets[baseLane * 2] * 8 / 8, screenY + 32
					+ dirOffsets[baseLane * 2 + 1] * 8 / 8 - lift * 8 / 8,
					0, spriteDefs[baseLane][1]);
		}
	}

	/**
	 * Draws each active particle with its frame from the low 14 bits of word 0; in airborne mode 1
	 * they are all drawn at the car's anchor instead of their own world position minus the camera.
	 */
	public final void drawBullets() {
		for (int i = 0; i < 4; ++i) {
			if ((bullets[i][0] & '耀') != 0) {
				if (mode == 1) {
					view.drawSprite(GameCanvas.paintGraphics, GameCanvas.smokeSprite, bullets[i][0] & 16383, screenX
							+ dirOffsets[frame * 2] + 0, screenY
							+ dirOffsets[frame * 2 + 1] + 32, 0, 0);
				} else {
					view.drawSprite(GameCanvas.paintGraphics, GameCanvas.smokeSprite, bullets[i][0] & 16383, bullets[i][1]
							- GameCanvas.cameraX, bullets[i][2] - GameCanvas.cameraY, 0, 0);
				}
			}
		}
	}

	/**
	 * An event value of 1 shows the color icon and 2 the gray one. Boost, turbo and shield share
	 * the slot at 62 and gray id 3. With no event set, each blinks through its last 29 ticks:
	 * color when stateTimer % 8 is 0, gray at 4 unless crashed, nothing otherwise.
	 */
	public final void paint(Graphics g) {
		if (idleEvent == 1) {
			drawIcon((byte) 5, (short) 21, g);
		} else if (idleEvent == 2) {
			drawIcon((byte) 1, (short) 21, g);
		}

		if (energyEvent == 1) {
			drawIcon((byte) 4, (short) 3, g);
		} else if (energyEvent == 2) {
			drawIcon((byte) 0, (short) 3, g);
		}

		if (scoreEvent == 1) {
			drawIcon((byte) 6, (short) 39, g);
		} else if (scoreEvent == 2) {
			drawIcon((byte) 2, (short) 39, g);
		}

		if (boostEvent == 1) {
			drawIcon((byte) 7, (short) 62, g);
		} else if (boostEvent == 2) {
			drawIcon((byte) 3, (short) 62, g);
		} else if (boostTicks != 0 && boostTicks < 30) {
			if (GameCanvas.stateTimer % 8 == 0) {
				drawIcon((byte) 7, (short) 62, g);
			} else if (GameCanvas.stateTimer % 8 == 4 && !crashed) {
				drawIcon((byte) 3, (short) 62, g);
			}
		}

		if (turboEvent == 1) {
			drawIcon((byte) 8, (short) 62, g);
		} else if (turboEvent == 2) {
			drawIcon((byte) 3, (short) 62, g);
		} else if (turboTicks != 0 && turboTicks < 30) {
			if (GameCanvas.stateTimer % 8 == 0) {
				drawIcon((byte) 8, (short) 62, g);
			} else if (GameCanvas.stateTimer % 8 == 4 && !crashed) {
				drawIcon((byte) 3, (short) 62, g);
			}
		}

		if (shieldEvent == 1) {
			drawIcon((byte) 9, (short) 62, g);
		} else if (shieldEvent == 2) {
			drawIcon((byte) 3, (short) 62, g);
		} else if (shieldTicks != 0 && shieldTicks < 30) {
			if (GameCanvas.stateTimer % 8 == 0) {
				drawIcon((byte) 9, (short) 62, g);
			} else if (GameCanvas.stateTimer % 8 == 4 && !crashed) {
				drawIcon((byte) 3, (short) 62, g);
			}
		}
	}

	/**
	 * Interprets the block script at trackCursor. Each entry starts with a pattern word tested by
	 * hitsTrack and a command word, and nothing runs until the car meets the entry's condition.
	 * Then commands run as a chain, with jumpSequence stepping past each one and ending the chain
	 * unless the command word carries a continuation bit. Nothing runs once crashed.
	 */
	private void runTrack() {
		if (!crashed) {
			short x = (short) (posX >> 16);
			short y = (short) (posY >> 16);
			// Position on the rotated axes y + x and y − x, which diagonal trigger lines and
			// homing targets use.
			short sum = (short) (y + x);
			short diff = (short) (y - x);
			trackPattern = GameCanvas.lineData[trackCursor];
			// cmdWord must hold this entry's command before hitsTrack, because isPastTarget reads
			// its direction flag.
			this.cmdWord = GameCanvas.lineData[trackCursor + 1];
			if (!hitsTrack(x, y, sum, diff)) {
				// After command 1024 the following entry is tested too, and if it fires the cursor
				// skips to it.
				if (!pendingSkid) {
					return;
				}

				trackPattern = GameCanvas.lineData[trackCursor + 2];
				this.cmdWord = GameCanvas.lineData[trackCursor + 3];
				if (!hitsTrack(x, y, sum, diff)) {
					return;
				}

				trackCursor += 2;
			}

			boolean done = false;
			pendingSkid = false;

			while (!done) {
				this.cmdWord = GameCanvas.lineData[trackCursor + 1];
				short command = (short) (this.cmdWord & 0x1f00);
				// A terminator: step over the two words and end the chain.
				if ((this.cmdWord & 0x6000) == 16384) {
					trackCursor += 2;
					done = true;
				} else if (command == 512) {
					// Command 512 sets the lane to turn to, and a homing car switches to turning.
					holdFlag = 0;
					turnFlag = 0;
					targetLane = (byte) (this.cmdWord & 255);
					if (state == 1) {
						state = 2;
					}

					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 768) {
					// Command 768 starts homing toward a point given relative to the block origin
					// in rotated coordinates; the low two bits pick variant and bit 7 picks
					// trackMode.
					holdFlag = 0;
					turnFlag = 0;
					state = 1;
					variant = (byte) (this.cmdWord & 3);
					trackMode = (byte) ((this.cmdWord & 128) == 0 ? 0 : 1);
					targetX = (short) (GameCanvas.lineData[trackCursor + 2] * 8 / 8 + (originY + originX));
					targetY = (short) (GameCanvas.lineData[trackCursor + 3] * 8 / 8 + (originY - originX));
					done = jumpSequence(this.cmdWord, (short) 4);
				} else if (command == 3328) {
					// Command 3328 is like 768 with two targets; holding key 2 at this moment
					// selects the second pair and trackMode 1.
					state = 1;
					holdFlag = 1;
					variant = (byte) (this.cmdWord & 3);
					if (GameCanvas.keyHeld == 2) {
						trackMode = 1;
						targetX = (short) (GameCanvas.lineData[trackCursor + 4] * 8 / 8 + (originY + originX));
						targetY = (short) (GameCanvas.lineData[trackCursor + 5] * 8 / 8 + (originY - originX));
					} else {
						trackMode = 0;
						targetX = (short) (GameCanvas.lineData[trackCursor + 2] * 8 / 8 + (originY + originX));
						targetY = (short) (GameCanvas.lineData[trackCursor + 3] * 8 / 8 + (originY - originX));
					}

					done = jumpSequence(this.cmdWord, (short) 6);
				} else if (command == 1792) {
					crashed = true;
					GameCanvas.stateTimer = 0;
					GameCanvas.raceFlag = 0;
					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 1536) {
					GameCanvas.raceFlag = 1;
					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 2304) {
					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 0) {
					GameCanvas.bannerVisible = true;
					GameCanvas.bgIndex = (byte) (this.cmdWord & 255);
					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 256) {
					GameCanvas.bannerVisible = false;
					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 2048) {
					// Records a checkpoint for updateBrake's respawn; savedCursor is taken after
					// jumpSequence, so a respawn resumes past this command.
					savedLane = (byte) (this.cmdWord & 31);
					savedX = (short) (GameCanvas.lineData[trackCursor + 2] * 8 / 8 + originX);
					savedY = (short) (GameCanvas.lineData[trackCursor + 3] * 8 / 8 + originY);
					done = jumpSequence(this.cmdWord, (short) 4);
					savedCursor = trackCursor;
				} else if (command == 1280) {
					// Fills the first free slot from a nibble of this block's stageTiles byte: low
					// byte 0 takes the high nibble, otherwise the low nibble with bit 14 set so
					// clearSlot knows which to mark. A nibble of 15 is not added, and neither is
					// an item when all four slots are busy.
					short tiles = (short) GameCanvas.stageTiles[cellY + cellX];
					int item;
					int flags;
					if ((this.cmdWord & 255) == 0) {
						item = (tiles & 240) >> 4;
						flags = 32768;
					} else {
						item = tiles & 15;
						flags = 49152;
					}

					short slot = (short) (item | flags);
					if ((slot & 15) != 15) {
						for (int i = 0; i < 4; ++i) {
							if ((slots[i][0] & 0x8000) == 0) {
								slots[i][0] = slot;
								slots[i][1] = (short) (GameCanvas.lineData[trackCursor + 2] * 8 / 8 + originX);
								slots[i][2] = (short) (GameCanvas.lineData[trackCursor + 3] * 8 / 8 + originY);
								break;
							}
						}
					}

					done = jumpSequence(this.cmdWord, (short) 4);
				} else if (command == 1024) {
					// Arms the look-ahead for the next frame's test and sets turnFlag.
					pendingSkid = true;
					turnFlag = 1;
					done = jumpSequence(this.cmdWord, (short) 2);
				} else if (command == 2560) {
					// Skips the low byte plus two words.
					done = jumpSequence(this.cmdWord, (short) (byte) ((this.cmdWord & 255) + 2));
				} else if (command == 2816) {
					// move to the neighbouring block, wrapping the world horizontally
					short nextX = (short) (originX + cellDeltas[(this.cmdWord & 7) << 1]);
					// Block columns are kept in 512..3071. Crossing either end shifts every world
					// x by 2560, which is 2560 << 16 = 167772160 in the 16.16 posX. Since targetX
					// is y + x and targetY is y − x, a leftward shift moves them by −2560 and
					// +2560.
					if (nextX >= 3072) {
						nextX = (short) (nextX - 2560);
						GameCanvas.cameraX -= 2560;
						posX -= 167772160;
						GameCanvas.lastCameraX -= 2560;
						targetX -= 2560;
						targetY += 2560;

						for (int i = 0; i < 4; ++i) {
							if ((slots[i][0] & 0x8000) != 0) {
								slots[i][1] -= 2560;
							}
						}
					} else if (nextX < 512) {
						nextX = (short) (nextX + 2560);
						GameCanvas.cameraX += 2560;
						posX += 167772160;
						GameCanvas.lastCameraX += 2560;
						targetX += 2560;
						targetY -= 2560;

						for (int i = 0; i < 4; ++i) {
							if ((slots[i][0] & 0x8000) != 0) {
								slots[i][1] += 2560;
							}
						}
					}

					// Loading the new block resets the cursor to its first entry, and bits 3 to 7
					// become currentSegment.
					setOrigin(nextX, (short) (originY + cellDeltas[((this.cmdWord & 7) << 1) + 1]));
					currentSegment = (byte) ((this.cmdWord & 248) >> 3);
					trackCursor = GameCanvas.lineOffsets[trackSlot];
					done = true;
				} else if (command == 3072) {
					// When the low five bits match currentSegment, the word after the command
					// gives a count, and trackCursor advances by that count plus three, ending the
					// chain.
					if ((this.cmdWord & 31) == currentSegment) {
						trackCursor += GameCanvas.lineData[trackCursor + 2] + 3;
						done = true;
					} else {
						done = jumpSequence(this.cmdWord, (short) 3);
					}
				}
			}
		}
	}

	/**
	 * Ids 0 to 3 come from the gray sheet and 4 and up from the color sheet at id − 4, so energy,
	 * idle, score and boost each use their gray id plus 4 for color.
	 */
	private void drawIcon(final byte id, final short y, Graphics g) {
		if (id < 4) {
			view.drawSprite(g, GameCanvas.iconGraySprite, id, y, 4, 20, 0);
		} else {
			view.drawSprite(g, GameCanvas.iconColorSprite, id - 4, y, 4, 20, 0);
		}
	}

	/**
	 * Finds the map cells around the car's anchor, its position plus the dirOffsets pair of
	 * baseLane, stores their types in cornerCells, and keeps the one with the highest perLaneData
	 * priority in currentLane.
	 */
	private void updateCorners() {
		short x;
		// x wraps at 2560 like the world; below, a negative y stops the car instead of wrapping.
		if ((x = (short) ((posX >> 16) + dirOffsets[baseLane * 2]
				* 8 / 8)) >= 2560) {
			x = (short) (x - 2560);
		} else if (x < 0) {
			x = (short) (x + 2560);
		}

		short y;
		if ((y = (short) ((posY >> 16) + dirOffsets[baseLane * 2 + 1]
				* 8 / 8)) < 0) {
			speed = 0;
			updateVelocity();
			return;
		}

		byte fracX = (byte) (x % 8);
		byte fracY = (byte) (y % 8);
		short cellLeft = (short) (x / 8 * 8);
		short cellTop = (short) (y / 8 * 8);
		// A fraction of 4 or more starts the window one cell further down, or through
		// wrapStageIndex further right; y = 13 gives rows 16 and 24.
		if (fracY >= 4) {
			cellTop = (short) (cellTop + 8);
		}

		if (fracX >= 4) {
			cellLeft = (short) GameCanvas.wrapStageIndex(cellLeft, 8);
		}

		cornerCells[0] = cellAt(cellLeft, cellTop);
		cornerCells[1] = cellAt((short) GameCanvas.wrapStageIndex(
				cellLeft, 8), cellTop);
		cornerCells[2] = cellAt(cellLeft, (short) (cellTop + 8));
		cornerCells[3] = cellAt((short) GameCanvas.wrapStageIndex(
				cellLeft, 8), (short) (cellTop + 8));

		currentLane = 0;

		// Ties keep the earlier corner. Cells {0, 2, 1, 0} have priorities 0, 1, 2, 0, so
		// currentLane ends at 1.
		for (int i = 0; i < 4; i++) {
			if (perLaneData[cornerCells[i]] > perLaneData[currentLane]) {
				currentLane = cornerCells[i];
			}
		}
	}

	/**
	 * tickCount steps once per unpaused frame. At each odd multiple of 4 a pause holds it until
	 * countdown runs out. At each multiple of 8, a car faster than 7680 starts a four-tick boost
	 * with a one-frame pause at tick 2; otherwise the drift ends. Starting at 9, ticks 10 to 12
	 * run, 12 pauses, and 16 decides.
	 */
	private void updateDrift() {
		if (drifting) {
			if (paused) {
				if (--countdown <= 0) {
					paused = false;
				}
			} else {
				++tickCount;
				if (boosting) {
					if (tickCount == 2) {
						paused = true;
						countdown = 1;
						return;
					} else if (tickCount == 4) {
						boosting = false;
						drifting = false;
					}
				} else {
					if (tickCount % 4 == 0 && tickCount / 4 % 2 != 0) {
						paused = true;
					}

					if (tickCount % 8 == 0) {
						if (speed > 0x1e00) {
							boosting = true;
							tickCount = 0;
						} else {
							drifting = false;
						}
					}
				}
			}
		}
	}

	/**
	 * On cell types 19 or 20, outside a drift and mode 1, starts a drift. Only the first three
	 * corners are counted, and a tie counts as type 20. The reduced speed (half or four fifths)
	 * only picks gear and tickCount; the slowdown is decel, 64 per frame in applyThrust. Speed
	 * 12000 on type 19 gives 6000, gear 0, tickCount 25 and countdown −1.
	 */
	private void checkTurbo() {
		if (!drifting && mode != 1
				&& (currentLane == 19 || currentLane == 20)) {

			int count19 = 0;
			int count20 = 0;
			for (int i = 0; i < 3; i++) {
				if (cornerCells[i] == 19) {
					count19++;
				}
				if (cornerCells[i] == 20) {
					count20++;
				}
			}

			pendingAction = (short) (count19 > count20 ? 1 : 2);

			if (pendingAction != 0) {

				short shortCut = 0;

				if (pendingAction == 1) {
					shortCut = (short) (speed * 1 / 2);
				} else if (pendingAction == 2) {
					shortCut = (short) (speed * 4 / 5);
				}

				decel = 64;
				pendingAction = 0;
				steerState = 0;
				airborne = false;
				// The car snaps to targetLane and any airborne sequence ends.
				lane = targetLane;
				heading = (short) (lane * 10);
				baseLane = frame = lane;
				boosting = false;
				countdown = (byte) (gearForSpeed(shortCut) - 1);
				tickCount += 1;
				paused = false;
				drifting = true;
				updateVelocity();
			}
		}
	}

	/**
	 * Mode 2 lands after lockCount frames. Otherwise speed falls by perStep each frame and the
	 * animation steps every stepLimit frames; with stepLimit 1, counter steps every frame up to 8,
	 * every second frame up to 16, then every third. After roundLimit steps or a stop, waitTimer
	 * counts 7 frames, then the car lands and, unless crashed, respawns at the checkpoint.
	 */
	private void updateBrake() {
		if (airborne) {
			if (mode == 2) {
				if (--lockCount == 0) {
					airborne = false;
					mode = 0;
					baseLane = lane;
				}
			} else if (waitTimer == 0) {
				speed -= perStep;
				if (speed < 0) {
					speed = 0;
				}

				updateVelocity();
				++tick;
				if (tick == stepLimit) {
					tick = 0;
					++counter;
					++tickCount;
					if (counter % 8 == 0) {
						++stepLimit;
					}

					if (++cycle == 4) {
						cycle = 0;
					}

					updateFrame(cycle);
					if (counter == roundLimit || speed == 0) {
						waitTimer = 7;
						speed = 0;
						updateVelocity();
					}
				}
			} else {
				--waitTimer;
				if (waitTimer == 0) {
					airborne = false;
					if (!crashed) {
						// Restores direction, position, cursor and block; updateCorners refreshes
						// cornerCells for the new spot.
						homeLane = savedLane;
						lane = savedLane;
						heading = (short) (lane * 10);
						savedHeading = heading;
						baseLane = frame = savedLane;
						mode = 0;
						rightSide = false;
						state = 0;
						GameCanvas.bannerVisible = false;
						trackCursor = savedCursor;
						posX = savedX << 16;
						posY = savedY << 16;
						setOrigin(savedX, savedY);
						pendingAction = 0;
						updateCorners();
						GameCanvas.redrawAll = true;
					}
				}
			}
		}
	}

	/**
	 * When a cell of type 3 to 18 or 21 is under the car outside a drift, picks a lane for it and
	 * starts an airborne sequence. If pickLane rejects a cell, nextLane tries the other corners. A
	 * cell that already started the running sequence is ignored unless another corner offers a
	 * different one.
	 */
	private void chooseTurn() {
		byte delta;
		if (!drifting) {
			tryIndex = 0;
			if (currentLane >= 3 && currentLane < 19 || currentLane == 21) {
				if (airborne && currentLane == lastLane
						&& !nextLane(tryIndex)) {
					return;
				}
				do {
					if (pickLane()) {
						lastLane = currentLane;
						// A continued mode 1 sequence keeps cycle, so the animation carries on
						// instead of restarting.
						if (mode == 1) {
							rightSide = true;
						} else {
							cycle = 0;
						}

						// Shortest distance on the ring of 32, 0 to 16: lanes 2 and 30 give 28,
						// folded to 4.
						if ((delta = (byte) Math.abs(lane - laneTarget)) >= HALF_TURN) {
							delta = (byte) ((delta - 32) * -1);
						}

						// A distance of 8 or more reverses the target by half a turn, and 8 to 11
						// always use mode 1: lane 10 with target 0 gives delta 10, mode 1 and
						// laneTarget 16.
						if (delta >= 8) {
							if (delta < 12) {
								mode = 1;
							} else {
								if (delta >= HALF_TURN) {
									return;
								}

								if (rightSide) {
									mode = 1;
								} else {
									mode = 2;
								}
							}

							laneTarget = (byte) (laneTarget + HALF_TURN);
							if (laneTarget >= 32) {
								laneTarget = (byte) (laneTarget - 32);
							}
						} else if (delta >= 4) {
							mode = 1;
						} else if (delta > 0) {
							if (rightSide) {
								mode = 1;
							} else {
								mode = 2;
							}
						} else {
							// A zero distance only starts a sequence on cell type 21, which
							// pickLane maps to the current lane.
							if (currentLane != 21) {
								return;
							}

							mode = 1;
						}

						airborne = true;
						// Upward distance from lane to laneTarget; 16 or more sets sideFlag 1, so
						// lane 10 with target 6 gives 28 and side 1.
						if ((delta = (byte) (laneTarget - lane)) < 0) {
							delta = (byte) (delta + 32);
						}

						if (!rightSide) {
							if (delta >= HALF_TURN) {
								sideFlag = 1;
							} else {
								sideFlag = 2;
							}
						}

						byte low = 30;
						byte high = 2;

						// Finds which 4-lane sector (30..1, 2..5, …) laneTarget falls in. The
						// first window wraps across 0, so there either bound matches.
						for (byte i = 0; i < 8; ++i) {
							if (low < high ? laneTarget >= low && laneTarget < high : laneTarget >= low || laneTarget < high) {
								laneIndex = i;
								break;
							}

							low = (byte) (low + 4);
							if (low > 31) {
								low = (byte) (low - 32);
							}

							high = (byte) (high + 4);
						}

						// Mode 2 costs a third of the speed and shows a hopTable frame, while mode
						// 1 plays tileSequences and plans its slowdown from the gear. Both add
						// score unless shieldTicks runs: at speed 15360, mode 2 adds 40 + 20 and
						// mode 1 adds 80 + 40.
						if (mode == 2) {
							GameCanvas.vibrate(200);
							if (score < 250 && shieldTicks == 0) {
								score += 40 + speed * 20 / 15360;
							}

							if (sideFlag == 2) {
								baseLane = (byte) hopTable[laneIndex][2];
								frameX = hopTable[laneIndex][3];
							} else {
								baseLane = (byte) hopTable[laneIndex][0];
								frameX = hopTable[laneIndex][1];
							}

							lockCount = 3;
							speed = (short) (speed - speed / 3);
						} else {
							GameCanvas.vibrate(500);
							if (score < 250 && shieldTicks == 0) {
								score += 80 + speed * 40 / 15360;
							}

							if (!rightSide) {
								updateFrame((byte) 0);

								byte gear = gearForSpeed(speed);
								stepLimit = jumpTable[gear * 3];
								roundLimit = jumpTable[gear * 3 + 1];
								// Per-gear rows of jumpTable are {stepLimit, roundLimit, divisor}. A
								// fast car decays in steps of speed/30 over 30 frames.
								perStep = (short) (speed / jumpTable[gear * 3 + 2]);
								tick = 0;
								counter = 0;
							} else {
								updateFrame(cycle);
							}
						}

						// The car leaves facing laneTarget with any steering cleared.
						lane = laneTarget;
						heading = (short) (lane * 10);
						clearSteer();
						updateVelocity();
						return;
					}
				} while (nextLane(tryIndex));
			}
		}
	}

	/**
	 * Maps speed to gear 0 to 3 at 7680, 10240 and 12800 (exclusive). As a side effect it sets
	 * tickCount to 24, 16, 8 or 0, which starts wheelOffsets at a wave of 0 to 4 for gear 0 up to
	 * 0 to 12 for gear 3.
	 */
	private byte gearForSpeed(short speed) {
		byte gear = 0;
		byte ticks;
		tickCount = 24;
		if (speed > 0x3200) {
			gear = 3;
			ticks = 0;
		} else if (speed > 0x2800) {
			gear = 2;
			ticks = 8;
		} else {
			if (speed <= 0x1e00) {
				return gear;
			}

			gear = 1;
			ticks = 16;
		}

		tickCount = ticks;
		return gear;
	}

	/**
	 * Uses row laneIndex * 2 of tileSequences for sideFlag 1 and the next row otherwise; step
	 * picks one of its four pairs.
	 */
	private void updateFrame(byte step) {
		if (sideFlag == 1) {
			baseLane = (byte) tileSequences[laneIndex * 2][step * 2];
			frameX = tileSequences[laneIndex * 2][step * 2 + 1];
		} else {
			baseLane = (byte) tileSequences[laneIndex * 2 + 1][step * 2];
			frameX = tileSequences[laneIndex * 2 + 1][step * 2 + 1];
		}
	}

	/**
	 * Accepts laneTarget only if it lies 0 to 15 steps below lane on the ring. Lane 2 with target
	 * 30 gives 34 − 30 = 4 and is accepted, and target 20 gives 14, also accepted. Target 18 gives
	 * 16 and is rejected.
	 */
	private boolean pickLane() {
		if (currentLane == 21) {
			laneTarget = lane;
			return true;
		} else {
			byte current = lane;
			byte target;
			// Lanes 21 to 31 and 0 to 3, across the wrap, use the alternate table lanePosX.
			if (lane < 4 || lane >= 21) {
				target = lanePosX[currentLane - 3];
			} else {
				target = lanePosY[currentLane - 3];
			}

			laneTarget = target;
			if (current < laneTarget) {
				current = (byte) (current + 32);
			}

			if ((byte) (current - laneTarget) < HALF_TURN) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Searches the corners from index start onward for a different turn cell. tryIndex records
	 * where to resume, so chooseTurn's do-while tries each candidate at most once.
	 */
	private boolean nextLane(byte start) {
		int i;
		for (i = start; i < 4; ++i) {
			byte cell;
			// Changing currentLane here is what makes the next pickLane call read the new cell.
			if ((cell = cornerCells[i]) != currentLane
					&& (cell >= 3 && cell < 19 || cell == 21)) {
				currentLane = cell;
				tryIndex = (byte) (i + 1);
				return true;
			}
		}

		tryIndex = (byte) i;
		return false;
	}

	/**
	 * Three-level lookup: stageMap has 5 blocks of 512 by 256 per row, each block is 8 by 4 tiles
	 * of 64 pixels, and each tile is 8 by 8 cells of 8 pixels. (600, 300) is block 6, tile row 0
	 * column 1, cell row 5 column 3.
	 */
	private static byte cellAt(short x, short y) {
		byte block = GameCanvas.stageMap[y / 256 * 5 + x / 512];
		byte tile = GameCanvas.superBlocks[block * 4 * 8
				+ y % 256 / 64 * 8 + x % 512 / 64];
		return GameCanvas.tileBitmaps[tile * 8 * 8 + y % 64 / 8 * 8 + x % 64 / 8];
	}

	/**
	 * Divides by 1024 to reach 16.16 units; the y part is negated, so a positive second table
	 * entry decreases posY.
	 */
	private void updateVelocity() {
		dx = speed * GameCanvas.cosTable[lane * 2] / 1024;
		dy = -(speed * GameCanvas.cosTable[lane * 2 + 1]) / 1024;
	}

	/**
	 * Inverse of updateVelocity using the larger component; a zero table entry falls back to the
	 * shift, which avoids dividing by zero.
	 */
	private void computeVelocity() {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int factor;
		if (absX > absY) {
			if ((factor = Math.abs(GameCanvas.cosTable[lane * 2])) != 0) {
				this.speed = (short) (absX * 1024 / factor);
			} else {
				this.speed = (short) (absX * 1024 >> 16);
			}
		} else if ((factor = Math.abs(GameCanvas.cosTable[lane * 2 + 1])) != 0) {
			this.speed = (short) (absY * 1024 / factor);
		} else {
			this.speed = (short) (absY * 1024 >> 16);
		}
	}

	/**
	 * While homing on the ground and more than two steps off aim, removes 270 speed per frame down
	 * to 5120.
	 */
	private void applyDrag() {
		if (state == 1 && !airborne && skidFlag) {
			speed = (short) (speed - 270);
			if (speed < 5120) {
				speed = (short) 5120;
			}

			updateVelocity();
		}
	}

	/**
	 * Braking wins over acceleration. When key 3 is held above the floor speed, or when crashed,
	 * drifting or over the cap, speed drops by a growing step from speedLimits. brakeStep is
	 * capped at index 9, and the floor is 5120 unless crashed or drifting.
	 */
	private void applyThrust() {
		gain = 0;
		if (!airborne && (GameCanvas.keyHeld == 3 && speed >= 5120 || crashed
				|| drifting || speed > maxSpeed)) {
			sweepIndex = 0;
			if (crashed) {
				speed = (short) (speed - 2200);
				if (speed <= 0) {
					speed = 0;
				}
			} else if (drifting) {
				speed = (short) (speed - decel);
			} else {
				// Three braking frames remove 400, 640 and 820.
				speed = (short) (speed - speedLimits[brakeStep] * 8 / 8);
				++brakeStep;
				if (brakeStep > 9) {
					brakeStep = 9;
				}

				if (speed < 5120) {
					speed = (short) 5120;
				}
			}

			updateVelocity();
			return;
		}

		byte level;
		if (!skidFlag && !airborne && !drifting) {
			brakeStep = 0;
			if (speed < maxSpeed) {
				if (sweepIndex == 0) {
					// The first accelerating frame picks a start from speed: 6144 gives (5 − 2) *
					// 3 = 9 and step speedSteps[3] = 27. Each frame then moves 3 places (2 while
					// steerState is 1), up to 27, whose step is 650.
					sweepIndex = (byte) ((5 - speed * 5 / 15360) * 3);
				}

				short step = (short) (speedSteps[sweepIndex / 3] * 8 / 8);
				if (steerState == 1) {
					step = (short) (step * 8 / 10);
					sweepIndex = (byte) (sweepIndex + 2);
				} else {
					if (steerState == 2) {
						step = (short) (step * 9 / 10);
					}

					sweepIndex = (byte) (sweepIndex + 3);
				}

				speed = (short) (speed + step);
				if (speed > maxSpeed) {
					speed = maxSpeed;
				}

				if (sweepIndex > 27) {
					sweepIndex = 27;
				}

				updateVelocity();
				level = (byte) (sweepIndex / 3);
			} else {
				level = 1;
			}
		} else {
			level = 0;
		}

		// gain feeds energy in tickTimers on the next frame. It is 0 while braking,
		// skidding, airborne or drifting.
		gain = level;
	}

	/**
	 * Handles keys while steerState is 0. In state 0 this is the only steering path, because
	 * updateSteer returns early there. Without a key it swings lane back toward homeLane by 7
	 * heading units per frame the short way: lane 20 with homeLane 16 turns down, and lane 30 with
	 * homeLane 2 turns up across the wrap.
	 */
	private void autoSteer() {
		if (steerState == 0 && speed != 0) {
			if (!airborne && drifting == false) {
				if (GameCanvas.keyHeld == 2 && !crashed) {
					turnLeft((short) pendingSteps);
				} else if (GameCanvas.keyHeld == 1 && !crashed) {
					turnRight((short) pendingSteps);
				} else if (state == 0) {
					if (lane != homeLane) {
						if (lane > homeLane) {
							if ((lane - homeLane) >= HALF_TURN) {
								turnRight((short) 7);
								return;
							}
						} else if ((homeLane - lane) < HALF_TURN) {
							turnRight((short) 7);
							return;
						}

						turnLeft((short) 7);
					}
				}
			}
		}
	}

	private void turnLeft(short amount) {
		decHeading(amount);
		syncLaneFromHeading();
	}

	private void turnRight(short amount) {
		incHeading(amount);
		syncLaneFromHeading();
	}

	/**
	 * For a step under 320 one correction is enough to stay in 0..319.
	 */
	private void decHeading(short amount) {
		heading = (short) (heading - amount);
		if (heading < 0) {
			heading = (short) (heading + 320);
		}
	}

	private void incHeading(short amount) {
		heading = (short) (heading + amount);
		if (heading >= 320) {
			heading = (short) (heading - 320);
		}
	}

	/**
	 * Rounds heading to the nearest lane, where 315 to 319 give 32 and wrap to 0; baseLane follows
	 * at once, so this path leaves no lead.
	 */
	private void syncLaneFromHeading() {
		lane = (byte) ((heading + 5) / 10);
		if (lane >= 32) {
			lane = 0;
		}

		baseLane = lane;
		updateVelocity();
	}

	private void clearSteer() {
		steerState = 0;
		stepAccumB = 0;
		stepAccum = 0;
		stepCount = 0;
	}

	/**
	 * Steps steerState for key steering. In state 1, holding the key of steerDir keeps turning,
	 * while a reversed or released key moves to state 2, where baseLane steps back toward lane. In
	 * state 2, the key of steerDir, or any key while turnFlag is 1, restarts through beginSteer.
	 * When idle with state 0 it returns at once.
	 */
	private void updateSteer() {
		if (steerState == 1) {
			if (GameCanvas.keyHeld == 2) {
				if (steerDir == 1) {
					steerLeft();
				} else if (lane == baseLane) {
					clearSteer();
				} else {
					steerState = 2;
					stepBackward();
				}
			} else if (GameCanvas.keyHeld == 1) {
				if (steerDir == 2) {
					steerRight();
				} else if (lane == baseLane) {
					clearSteer();
				} else {
					steerState = 2;
					stepForward();
				}
			} else if (lane == baseLane) {
				clearSteer();
			} else {
				steerState = 2;
				steerTowardTarget();
			}

		} else {
			if (steerState == 2) {
				if (GameCanvas.keyHeld == 2) {
					if (steerDir != 1 && turnFlag != 1) {
						stepBackward();
						return;
					}

					steerState = 0;
				} else {
					if (GameCanvas.keyHeld != 1) {
						steerTowardTarget();
						return;
					}

					if (steerDir != 2 && turnFlag != 1) {
						stepForward();
						return;
					}

					steerState = 0;
				}
			} else if (state == 0) {
				return;
			}

			beginSteer();
		}
	}

	/**
	 * Starts a steer only on the ground and outside a drift.
	 */
	private void beginSteer() {
		if (GameCanvas.keyHeld == 2 && !airborne && drifting == false) {
			steerDir = 1;
			steerState = 1;
			stepCount = 0;
			steerLeft();
		} else if (GameCanvas.keyHeld == 1 && !airborne && drifting == false) {
			steerDir = 2;
			steerState = 1;
			stepCount = 0;
			steerRight();
		}
	}

	/**
	 * Lowers heading and lets lane follow. In state 2 it snaps to targetLane once the downward
	 * distance is 0 or 16 or more, that is, reached or passed. stepAccum gathers 1 or 4 per lane
	 * change, or pendingSteps when the lane held. Each time it reaches 4 while the gap to baseLane
	 * is under 4, stepCount grows, so baseLane leads lane downward by stepCount.
	 */
	private void steerLeft() {
		decHeading((short) pendingSteps);
		byte newLane;
		byte step;
		if ((newLane = (byte) ((heading + 5) / 10)) == 32) {
			newLane = 0;
		}

		if (state == 2) {
			byte remaining = countStepsDown(newLane, targetLane);
			if (remaining < HALF_TURN && remaining != 0) {
				if (newLane != lane) {
					lane = newLane;
					updateVelocity();
					step = 1;
				} else if ((step = pendingSteps) == 0) {
					step = 1;
				}
			} else {
				lane = targetLane;
				heading = (short) (lane * 10);
				updateVelocity();
				step = 0;
			}
		} else if (newLane != lane) {
			lane = newLane;
			updateVelocity();
			step = 4;
		} else if ((step = pendingSteps) == 0) {
			step = 4;
		}

		stepAccum = (byte) (stepAccum + step);
		byte gap;
		if ((gap = (byte) (newLane - baseLane)) < 0) {
			gap = (byte) (gap + 32);
		}

		if (gap < 4 && stepAccum >= 4) {
			stepAccum = 0;
			++stepCount;
		}

		baseLane = wrapDown(lane, stepCount);
	}

	/**
	 * Mirror of steerLeft: heading rises, distances count upward and stepAccumB feeds the same
	 * stepCount, so baseLane ends stepCount lanes above lane.
	 */
	private void steerRight() {
		incHeading((short) pendingSteps);
		byte newLane;
		byte step;
		if ((newLane = (byte) ((heading + 5) / 10)) == 32) {
			newLane = 0;
		}

		if (state == 2) {
			byte remaining = countStepsUp(newLane, targetLane);
			if (remaining < HALF_TURN && remaining != 0) {
				if (newLane != lane) {
					lane = newLane;
					updateVelocity();
					step = 1;
				} else if ((step = pendingSteps) == 0) {
					step = 1;
				}
			} else {
				lane = targetLane;
				heading = (short) (lane * 10);
				updateVelocity();
				step = 0;
			}
		} else if (newLane != lane) {
			lane = newLane;
			updateVelocity();
			step = 4;
		} else if ((step = pendingSteps) == 0) {
			step = 4;
		}

		stepAccumB = (byte) (stepAccumB + step);
		byte gap;
		if ((gap = (byte) (baseLane - newLane)) < 0) {
			gap = (byte) (gap + 32);
		}

		if (gap < 4 && stepAccumB >= 4) {
			stepAccumB = 0;
			++stepCount;
		}

		baseLane = wrapUp(lane, stepCount);
	}

	/**
	 * Moves baseLane down by up to two lanes per frame; meeting lane ends the steer and clears
	 * both accumulators.
	 */
	private void stepBackward() {
		for (int i = 0; i < 2; ++i) {
			baseLane = wrapDown(baseLane, (byte) 1);
			if (baseLane == lane) {
				steerState = 0;
				stepAccumB = 0;
				stepAccum = 0;
				return;
			}
		}
	}

	private void stepForward() {
		for (int i = 0; i < 2; ++i) {
			baseLane = wrapUp(baseLane, (byte) 1);
			if (baseLane == lane) {
				steerState = 0;
				stepAccumB = 0;
				stepAccum = 0;
				return;
			}
		}
	}

	private void steerTowardTarget() {
		if (steerDir == 1) {
			stepForward();
		} else {
			stepBackward();
		}
	}

	/**
	 * Upward steps on the ring of 32, 0 when equal; both values must be in 0..31 for the loop to
	 * end. 30 to 2 takes 4.
	 */
	private byte countStepsUp(byte from, byte to) {
		byte steps = 0;
		while (from != to) {
			from = wrapUp(from, (byte) 1);
			++steps;
		}

		return steps;
	}

	/**
	 * Downward steps; 2 to 30 takes 4.
	 */
	private byte countStepsDown(byte from, byte to) {
		byte steps = 0;
		while (from != to) {
			from = wrapDown(from, (byte) 1);
			++steps;
		}

		return steps;
	}

	/**
	 * Chooses nextState, the heading step for the next frame, and skidFlag. State 2 ends once
	 * steering has settled, making targetLane the new homeLane; state 1 aims at the homing target.
	 */
	private void updateAi() {
		this.skidFlag = false;
		if (this.state != 0) {
			if (this.state == 2) {
				if (this.steerState == 0) {
					this.state = 0;
					this.homeLane = this.targetLane;
					return;
				}

				// trackMode 0 counts upward. While 1 to 15 steps remain, the rate is 1 when key 2
				// is held, since it lowers heading, and 10 otherwise. Once reached or passed,
				// releasing key 2 snaps lane to targetLane.
				if (this.trackMode == 0) {
					byte steps = countStepsUp(this.lane, this.targetLane);
					if (steps < 16 && steps != 0) {
						if (GameCanvas.keyHeld == 2) {
							this.nextState = 1;
						} else {
							this.nextState = 10;
						}
					} else {
						if (GameCanvas.keyHeld != 2) {
							this.nextState = 0;
							this.lane = this.targetLane;
							this.heading = (short) (this.lane * 10);
							this.updateVelocity();
							return;
						}

						this.nextState = 3;
					}
				} else {
					byte steps = countStepsDown(this.lane, this.targetLane);
					if (steps < 16 && steps != 0) {
						if (GameCanvas.keyHeld == 1) {
							this.nextState = 1;
						} else {
							this.nextState = 10;
						}
					} else {
						if (GameCanvas.keyHeld != 1) {
							this.nextState = 0;
							this.lane = this.targetLane;
							this.heading = (short) (this.lane * 10);
							this.updateVelocity();
							return;
						}

						this.nextState = 3;
					}
				}

				return;
			}

			short x = (short) (posX >> 16);
			short y = (short) (posY >> 16);
			short sum = (short) (y + x);
			short diff = (short) (y - x);
			int deltaSum = sum - targetX;
			int deltaDiff = diff - targetY;
			// A squared distance, so variant 0 bands end at 48, 64 and 80 units.
			int dist = deltaSum * deltaSum + deltaDiff * deltaDiff;
			int band = dist < distThresholds[this.variant * 3] ? 0
					: dist < distThresholds[this.variant * 3 + 1] ? 1
							: dist < distThresholds[this.variant * 3 + 2] ? 2 : 3;
			// deltaSum 0 would divide by zero below; nextState keeps its last value.
			if (deltaSum == 0) {
				return;
			}

			// quadrant picks the row of steerCodes, the slope picks the column
			short codeIndex = 0;
			// Rows start at 0 (deltaSum > 0, deltaDiff ≥ 0), 18 (deltaSum > 0, deltaDiff < 0), 36
			// (both negative) and 54 (deltaSum < 0, deltaDiff ≥ 0); both deltas become positive.
			if (deltaSum > 0) {
				if (deltaDiff < 0) {
					deltaDiff = -deltaDiff;
					codeIndex = 18;
				}
			} else {
				deltaSum = -deltaSum;
				codeIndex = 36;
				if (deltaDiff < 0) {
					deltaDiff = -deltaDiff;
				} else {
					codeIndex = 54;
				}
			}

			// deltaSum 100 and deltaDiff 30 give slope 76, which reaches only the limit 25, so
			// codeIndex moves to 2.
			short slope = (short) (deltaDiff * 256 / deltaSum);

			for (int i = 0; i < 9 && slope >= slopeThresholds[i]; i++) {
				codeIndex += 2;
			}

			// Near bands shift the aim up to two lanes one way and far bands up to two the other
			// way. Without the key, being on target or over half a turn off gives rate 0,
			// otherwise 16, with skidFlag when over two steps remain. Holding key 2 (key 1 in
			// trackMode 1) gives 3, or 8 while holdFlag or turnFlag is set.
			if (this.trackMode == 0) {
				byte code = steerCodes[codeIndex];
				byte aim;
				if (band == 0) {
					aim = wrapDown(code, (byte) 2);
				} else if (band == 1) {
					aim = wrapDown(code, (byte) 1);
				} else if (band == 3) {
					aim = wrapUp(code, (byte) 2);
				} else {
					aim = wrapUp(code, (byte) 1);
				}

				byte steps = countStepsUp(this.lane, aim);
				if (steps >= 16 || steps == 0) {
					if (GameCanvas.keyHeld == 2) {
						if (this.holdFlag == 0 && this.turnFlag == 0) {
							this.nextState = 3;
						} else {
							this.nextState = 8;
						}
					} else {
						this.nextState = 0;
					}
				} else if (GameCanvas.keyHeld == 2) {
					if (this.holdFlag == 0 && this.turnFlag == 0) {
						this.nextState = 3;
					} else {
						this.nextState = 8;
					}
				} else {
					if (steps > 2) {
						this.skidFlag = true;
					}

					this.nextState = 16;
				}
			} else {
				byte code = steerCodes[codeIndex + 1];
				byte aim;
				if (band == 0) {
					aim = wrapUp(code, (byte) 2);
				} else if (band == 1) {
					aim = wrapUp(code, (byte) 1);
				} else if (band == 3) {
					aim = wrapDown(code, (byte) 2);
				} else {
					aim = wrapDown(code, (byte) 1);
				}

				byte steps = countStepsDown(this.lane, aim);
				if (steps >= 16 || steps == 0) {
					if (GameCanvas.keyHeld == 1) {
						if (this.holdFlag == 0 && this.turnFlag == 0) {
							this.nextState = 3;
						} else {
							this.nextState = 8;
						}
					} else {
						this.nextState = 0;
					}
				} else if (GameCanvas.keyHeld == 1) {
					if (this.holdFlag == 0 && this.turnFlag == 0) {
						this.nextState = 3;
					} else {
						this.nextState = 8;
					}
				} else {
					if (steps > 2) {
						this.skidFlag = true;
					}

					this.nextState = 16;
				}
			}
		}
	}

	/**
	 * 0 down one gives 31.
	 */
	private static byte wrapDown(byte value, byte steps) {
		byte result = value;

		for (int i = 0; i < steps; ++i) {
			if (--result < 0) {
				result += 32;
			}
		}

		return result;
	}

	/**
	 * 31 up one gives 0.
	 */
	private static byte wrapUp(byte value, byte steps) {
		byte result = value;

		for (int i = 0; i < steps; ++i) {
			if (++result >= 32) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * A flag in cmdWord picks the comparison: clear means true while value is below limit, set
	 * means true while it is above, and equal never counts.
	 */
	private boolean isPastTarget(short value, short limit) {
		if ((this.cmdWord & '耀') == 0) {
			if (value >= limit)
				return false;
		} else {
			if (value <= limit)
				return false;
		}

		return true;
	}

	/**
	 * Only the column index uses x wrapped into 0..2559, so originX keeps the unwrapped value: x
	 * 2600 and y 300 give originX 2560, originY 256, cellX 0 and cellY 5.
	 */
	private void setOrigin(short x, short y) {
		originX = (short) (x / 512 * 512);
		originY = (short) (y / 256 * 256);
		if (x >= 2560) {
			x = (short) (x - 2560);
		} else if (x < 0) {
			x = (short) (x + 2560);
		}

		cellY = (short) (y / 256 * 5);
		cellX = (short) (x / 512);
		this.trackSlot = (short) GameCanvas.stageMap[cellY
				+ cellX];
	}

	/**
	 * A slot in the anchor's block is collected when overlapsSlot agrees and no drift or mode 1
	 * animation is between eighth ticks. A slot in the origin block but not the anchor's is kept
	 * for later. Every collected slot, and any slot in neither block, goes through clearSlot.
	 */
	private void checkPickups() {
		short x = (short) ((posX >> 16) + dirOffsets[spriteDefs[frame][0] * 2] * 8 / 8);
		short y = (short) ((posY >> 16) + dirOffsets[spriteDefs[frame][0] * 2 + 1] * 8 / 8);
		short blockX = (short) (x / 512 * 512);
		short blockY = (short) (y / 256 * 256);
		for (int i = 0; i < 4; i++) {
			if ((slots[i][0] & 0x8000) != 0) {
				short slotX = (short) (slots[i][1] / 512 * 512);
				short slotY = (short) (slots[i][2] / 256 * 256);
				if (blockX == slotX && blockY == slotY || originX == slotX && originY == slotY) {
					if (!(blockX == slotX && blockY == slotY) || !overlapsSlot(x, y, spriteDefs[frame][0], i)
							|| drifting && tickCount % 8 != 0 || mode == 1 && tickCount % 8 != 0) {
						continue;
					}
					view.playSound(GameCanvas.pickupSound);
					// Kinds 0 to 2 cash out a meter. Kinds 3 to 5 also start a 150 or 200 tick
					// power that cancels the other two. Kinds 6 to 8 add 3000, 6000 or 9000 to the
					// player's score, up to 99000.
					byte kind = (byte) (slots[i][0] & 0xf);
					if (kind == 0) {
						cashOutEnergy();
					} else if (kind == 1) {
						cashOutIdle();
					} else if (kind == 2) {
						cashOutScore();
					} else if (kind >= 6 && kind <= 8) {
						GameCanvas.scores[GameCanvas.currentPlayer] += (kind - 5) * 3 * 1000;
						if (GameCanvas.scores[GameCanvas.currentPlayer] > 99000) {
							GameCanvas.scores[GameCanvas.currentPlayer] = 99000;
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
				}
				clearSlot(i);
			}
		}
	}

	/**
	 * A full meter had already called gearUp, so cashing it calls gearDown and shows the gray
	 * icon; a partial meter is just reset, and the two methods below work the same way.
	 */
	private void cashOutEnergy() {
		if (energy >= 650) {
			gearDown();
			energyEvent = 2;
		}
		energy = 0;
	}

	private void cashOutIdle() {
		if (idleTicks >= 40) {
			gearDown();
			idleEvent = 2;
		}
		idleTicks = 0;
	}

	private void cashOutScore() {
		if (score >= 250) {
			gearDown();
			scoreEvent = 2;
		}
		score = 0;
	}

	/**
	 * Items are 24 by 24 with inclusive edges. The car box takes width and height from
	 * carSprite.frameData at spriteFrame * 4, or at 0 when it holds at most two values. It touches
	 * when its top or bottom row lies in the item's rows and its left or right column in the
	 * item's columns.
	 */
	private static boolean overlapsSlot(short x, short y, short spriteFrame, int i) {
		int sizeIndex = GameCanvas.carSprite.frameData.length > 2 ? spriteFrame * 4 : 0;
		if (y >= slots[i][2] && y <= slots[i][2] + 24) {
			if (x >= slots[i][1] && x <= slots[i][1] + 24
					|| x + GameCanvas.carSprite.frameData[sizeIndex] >= slots[i][1]
							&& x + GameCanvas.carSprite.frameData[sizeIndex] <= slots[i][1] + 24) {
				return true;
			}
		} else if (y + GameCanvas.carSprite.frameData[sizeIndex + 1] >= slots[i][2]
				&& y + GameCanvas.carSprite.frameData[sizeIndex + 1] <= slots[i][2] + 24
				&& (x >= slots[i][1] && x <= slots[i][1] + 24
						|| x + GameCanvas.carSprite.frameData[sizeIndex] >= slots[i][1]
								&& x + GameCanvas.carSprite.frameData[sizeIndex] <= slots[i][1] + 24)) {
			return true;
		}
		return false;
	}

	// marks the item as taken in the stage tile data
	private static void clearSlot(int i) {
		// Clears the active bit and writes 15 into the nibble used, so the item does not come back
		// when the block's script runs again. The column is wrapped as in setOrigin.
		slots[i][0] &= 0x7fff;
		// Same block layout as setOrigin, with the column wrapped by % 5.
		byte tiles = GameCanvas.stageTiles[slots[i][2] / 256 * 5 + slots[i][1] / 512 % 5];
		int mask;
		// Bit 14, set by command 1280 for low-nibble items, picks which nibble to fill with 15.
		if ((slots[i][0] & 0x4000) == 0) {
			mask = 240;
		} else {
			mask = 15;
		}
		GameCanvas.stageTiles[slots[i][2] / 256 * 5 + slots[i][1] / 512 % 5] = (byte) (tiles | mask);
	}

	/**
	 * The top two bits pick the axis (x, y + x, y, y − x), and the low 14 bits a signed offset
	 * from the matching origin, negative when bit 13 is set. 0x3FF0 has axis 0 and offset −16, so
	 * the line is x = originX − 16.
	 */
	private boolean hitsTrack(short x, short y, short sum, short diff) {
		short offset = (short) ((trackPattern & 0x2000) != 0 ? trackPattern | 0xc000 : trackPattern & 0x3fff);
		int axis;
		if ((axis = trackPattern & 0xc000) == 0) {
			return isPastTarget(x, (short) (offset + originX));
		} else if (axis == 16384) {
			return isPastTarget(sum, (short) (offset + (originY + originX)));
		} else if (axis == 32768) {
			return isPastTarget(y, (short) (offset + originY));
		}
		return isPastTarget(diff, (short) (offset + (originY - originX)));
	}

	/**
	 * With neither continuation bit set, the chain ends and the cursor lands on the next entry's
	 * pattern word. Otherwise it stops one short, so the next command word is read at trackCursor
	 * + 1. Cursor 100 with length 2 ends at 102, or continues at 101 with the next command at 102.
	 */
	private static boolean jumpSequence(short command, short length) {
		if ((command & 0x6000) == 0) {
			trackCursor += length;
			return true;
		}
		trackCursor += length - 1;
		return false;
	}

	/**
	 * While moving over cell type 0 or 2 it emits up to two particles per frame, one per emission
	 * table, each into the first free slot; in a drift or mode 1, only on every eighth tick. They
	 * start at frame 0 or 2, with two thirds of last frame's step as velocity, already advanced
	 * one step: stepX 3 gives 2.
	 */
	private void spawnBullets() {
		if (speed > 0 && (currentLane == 0 || currentLane == 2) && (!drifting || tickCount % 8 == 0)
				&& (mode != 1 || tickCount % 8 == 0)) {
			for (int side = 0; side < 2; side++) {
				for (int i = 0; i < 4; i++) {
					if ((bullets[i][0] & 0x8000) != 0) {
						continue;
					}
					bullets[i][0] = GameCanvas.randomUpTo(1) == 0 ? (short) -32768 : (short) -32766;
					byte[] offsets;
					if (side == 0) {
						offsets = jumpOffsets;
					} else {
						offsets = dropOffsets;
					}
					bullets[i][1] = (short) ((posX >> 16) + dirOffsets[baseLane * 2] * 8 / 8
							+ offsets[baseLane * 2] * 8 / 8 - 4 + 0);
					bullets[i][2] = (short) ((posY >> 16) + dirOffsets[baseLane * 2 + 1] * 8 / 8
							+ offsets[baseLane * 2 + 1] * 8 / 8 - 4 + 32);
					bullets[i][3] = (short) (stepX * 2 / 3);
					bullets[i][4] = (short) (stepY * 2 / 3);
					bullets[i][1] += (short) (stepX * 2 / 3);
					bullets[i][2] += (short) (stepY * 2 / 3);
					break;
				}
			}
		}
	}

	/**
	 * Frames 0 and 1, or 2 and 3, are drawn before the counter reaches 2 or 4 and frees the slot,
	 * so each particle lasts two updates; a crash frees them all.
	 */
	private void moveBullets() {
		for (int i = 0; i < 4; i++) {
			if ((bullets[i][0] & 0x8000) != 0) {
				bullets[i][0]++;
				bullets[i][1] += bullets[i][3];
				bullets[i][2] += bullets[i][4];
				if ((bullets[i][0] & 7) == 2 || (bullets[i][0] & 7) == 4 || crashed) {
					bullets[i][0] = 0;
				}
			}
		}
	}

	private void tickTimers() {
		// Time on cell type 2 fills idleTicks up to 40, which raises the speed cap by one gear. It
		// pauses while turboTicks runs.
		if (idleTicks < 40 && turboTicks == 0 && currentLane == 2 && (!drifting || tickCount % 8 == 0)
				&& (mode != 1 || tickCount % 8 == 0)) {
			idleTicks++;
			if (idleTicks == 40) {
				idleEvent = 1;
				gearUp();
			}
		}
		// gain from the previous applyThrust; at gain 9 the meter fills in 73 frames.
		if (energy < 650 && boostTicks == 0) {
			energy += gain;
			if (energy >= 650) {
				energy = 650;
				energyEvent = 1;
				gearUp();
			}
		}
		// score is raised elsewhere in jumps of up to 120, so it can go over 250. Here it is
		// clamped and rewarded once.
		if (score > 250) {
			score = 250;
			scoreEvent = 1;
			gearUp();
		}
		// Each power timer reports its end once with event 2.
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
	 * Steps gearLevel toward 3 and loads maxSpeed from the table, so level 1 caps speed at 12800
	 * and level 3 at 10240.
	 */
	private void gearUp() {
		gearLevel++;
		if (gearLevel == 4) {
			gearLevel = 3;
		}
		maxSpeed = maxSpeedTable[gearLevel];
	}

	/**
	 * Steps toward 0; level 0 restores 15360.
	 */
	private void gearDown() {
		gearLevel--;
		if (gearLevel < 0) {
			gearLevel = 0;
		}
		maxSpeed = maxSpeedTable[gearLevel];
	}
}
