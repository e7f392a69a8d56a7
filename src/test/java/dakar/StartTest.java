/*
 * Starts the MIDlet directly through the headless host, with no rms option, and follows it from
 * screen 7 through screen 2 to the menu strip, screen 1. Then checks that every sprite sheet holds
 * the expected number of frames, none null, and that the direction and track tables hold known
 * values.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

	private static void assertFrames(Object[] frames, int count) {
		// The count is compared with the array length, so a sheet with too many slots fails as
		// well.
		assertEquals(count, frames.length);
		for (int i = 0; i < count; i++) {
			assertNotNull("frame " + i, frames[i]);
		}
	}

	@Test
	public void theMidletShowsTheIntroThenLoadsEverySheetAndReachesTheMenu() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "dakar.MainClass" });
		// Read as soon as main returns, with no wait, so screen 7 must already be set by then.
		assertEquals(7, Emulator.screen());
		assertFrames(DakarCanvas.titleSprites.images, 6);
		Emulator.waitScreen(2, 10000);
		Emulator.waitScreen(1, 10000);

		// The title sprites are released once the menu is reached.
		assertNull(DakarCanvas.titleSprites);
		assertFrames(DakarCanvas.screenSheet.frameData, 1);
		assertFrames(DakarCanvas.fontSheet.frameData, 91);
		assertFrames(DakarCanvas.hudPanelSheet.frameData, 1);
		assertFrames(DakarCanvas.tileSprites.images, 64);
		assertFrames(DakarCanvas.tileSpritesB.framePixels, 110);
		assertFrames(DakarCanvas.digitSheet.frameData, 11);
		assertFrames(DakarCanvas.hudSprites.framePixels, 21);
		assertFrames(DakarCanvas.signSprites.frameData, 16);
		assertFrames(DakarCanvas.sprites4.framePixels, 35);
		assertNotNull(DakarCanvas.sideImage);
		assertNotNull(DakarCanvas.hudImage);
		// The direction table and the track script came in whole: direction 20 points up the screen.
		assertEquals(65536, DakarCanvas.cosTable[41]);
		assertEquals(25, DakarCanvas.lineOffsets[1]);
		assertEquals((short) 0x8700, DakarCanvas.lineData[26]);
	}
}
