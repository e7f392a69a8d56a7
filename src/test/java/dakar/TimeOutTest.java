/*
 * Holds the 5 key, braking, through the first stage of a one-player rally until the clock reaches
 * zero, then checks that the car did not finish, that all four stage times are 200000, and that
 * the game returns to the menu strip.
 */
package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeOutTest {

	@Test
	public void brakingMostOfTheWayTimesOutAndOnePlayerGoesBackToTheMenu() throws Exception {
		Emulator.start("memory");
		Emulator.startRally(1);
		Emulator.race();
		Emulator.hold(Emulator.KEY_5);
		Emulator.waitFor(() -> DakarCanvas.timedOut[0] == 1, 60000);
		Emulator.release(Emulator.KEY_5);
		assertEquals(0, DakarCanvas.timeLeft[0]);
		assertFalse(DakarCanvas.player.dead);
		// Short of the finish line at y 4224, and ranked after every finisher for all four stages.
		assertTrue(DakarCanvas.player.fixedY >> 16 > 4224);
		assertArrayEquals(new int[] { 200000, 200000, 200000, 200000 }, DakarCanvas.stageTimes[0]);
		Emulator.waitScreen(1, 10000);
	}
}
