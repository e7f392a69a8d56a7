package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One race on the first stage, its parts in the order they come. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceControlsTest {

	@BeforeClass
	public static void startRace() throws Exception {
		Emulator.start("memory");
		// The draw of 50 picks the stage's second start, in the leftmost column: past the first
		// cell up, its pick-ups lie beyond the world's seam.
		Field rng = DakarCanvas.class.getDeclaredField("rng");
		rng.setAccessible(true);
		rng.set(null, new Random() {
			public int nextInt() {
				return 50;
			}
		});
		Emulator.startRally(1);
		Emulator.race();
	}

	private static int x() {
		return DakarCanvas.player.fixedX >> 16;
	}

	private static int y() {
		return DakarCanvas.player.fixedY >> 16;
	}

	/** Where the grey road starts on a row of the board shown last, or -1. */
	private static int roadEdge(int row) {
		int[] pixels = new int[168];
		DakarCanvas.frameImage.getRGB(pixels, 0, 168, 0, row, 168, 1);
		for (int x = 0; x < 168; x++) {
			if ((pixels[x] & 0xFFFFFF) == 0x777777) {
				return x;
			}
		}
		return -1;
	}

	private static void waitFrames(int frames) throws Exception {
		int end = DakarCanvas.frameCount + frames;
		Emulator.waitFor(() -> DakarCanvas.frameCount >= end, 10000);
	}

	@Test
	public void aTheCarWaitsOutTheCountdownThenDrivesWithTheClockRunning() throws Exception {
		int startX = x(), startY = y();
		// Frames are at least 50 ms apart, so the 40-frame countdown lasts two seconds.
		long start = System.currentTimeMillis();
		waitFrames(20);
		assertTrue(System.currentTimeMillis() - start >= 950);
		Emulator.waitFor(() -> DakarCanvas.frameCount >= 38, 10000);
		assertEquals(startX, x());
		assertEquals(startY, y());
		assertEquals(90000, DakarCanvas.timeLeft[0]);
		Emulator.waitFor(() -> DakarCanvas.frameCount >= 60, 10000);
		assertTrue(y() < startY - 100);
		// The camera follows the car, which stays on the 168-pixel board.
		int[] car = new int[3];
		Emulator.onEventThread(() -> {
			car[0] = y();
			car[1] = DakarCanvas.cameraY;
			car[2] = DakarCanvas.player.posY;
		});
		assertTrue(car[2] >= 0 && car[2] < 168);
		assertEquals(car[0], car[1] + car[2]);
		assertTrue(DakarCanvas.timeLeft[0] < 90000);
		assertTrue(DakarCanvas.stageTimes[0][0] > 0);
	}

	@Test
	public void bPickUpsAppearOnTheTrackAndTakeEffectWhenDrivenOver() throws Exception {
		// The extra-time pick-up of row 30 (kind 8) adds 9 seconds to the clock.
		Emulator.waitFor(() -> (Player.pickups[0][0] & 0x800F) == 0x8008, 30000);
		int before = DakarCanvas.timeLeft[0];
		Emulator.waitFor(() -> (Player.pickups[0][0] & 0x8000) == 0, 10000);
		assertTrue(DakarCanvas.timeLeft[0] > before + 5000);
		// Taken: the high nibble it came from reads 15, in the leftmost cell of row 30.
		Emulator.sync();
		assertEquals((byte) 0xFF, DakarCanvas.stageExtra[150]);
	}

	@Test
	public void cTheKeysFourAndSixSteerLeftAndRight() throws Exception {
		int startX = x();
		Emulator.hold(Emulator.KEY_4);
		waitFrames(5);
		// The board scrolls sideways as one piece: the road's edge stays straight.
		int[] edges = new int[2];
		Emulator.onEventThread(() -> {
			edges[0] = roadEdge(5);
			edges[1] = roadEdge(160);
		});
		assertTrue(edges[0] > 0);
		assertEquals(edges[0], edges[1]);
		waitFrames(10);
		Emulator.release(Emulator.KEY_4);
		int leftX = x();
		assertTrue(leftX < startX - 20);
		waitFrames(5);
		Emulator.hold(Emulator.KEY_6);
		waitFrames(30);
		Emulator.release(Emulator.KEY_6);
		assertTrue(x() > leftX + 20);
	}

	@Test
	public void dThePausePanelFreezesTheRaceResumesAndLeavesForTheMenu() throws Exception {
		Emulator.press(Emulator.SOFT_RIGHT);
		assertNotEquals(0, DakarCanvas.overlay);
		int frame = DakarCanvas.frameCount, y = y();
		Thread.sleep(300);
		assertEquals(frame, DakarCanvas.frameCount);
		assertEquals(y, y());
		Emulator.press(Emulator.DOWN);
		assertEquals(1, DakarCanvas.menuCursor);
		Emulator.press(Emulator.UP);
		assertEquals(0, DakarCanvas.menuCursor);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(0, DakarCanvas.overlay);
		waitFrames(5);
		// Leaving the canvas, for a call say, opens the panel too.
		Display display = Display.getDisplay(MainClass.instance);
		display.setCurrent(new Form("call"));
		Emulator.waitFor(() -> DakarCanvas.overlay != 0, 5000);
		display.setCurrent(DakarCanvas.instance);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitScreen(1, 5000);
	}
}
