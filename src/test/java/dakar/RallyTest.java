/*
 * Plays a one-player rally through all four stages, letting the car finish each by itself, and
 * checks each stage's results, then the final screen and the records kept. Per stage it passes
 * screens 3, 4, 9 and 10, then screen 8 at the end, leaving the result screens with the 5 key.
 */
package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RallyTest {

	@Test
	public void onePlayerFinishesTheFourStagesToTheFinalScreenAndBackToTheMenu() throws Exception {
		Emulator.start("memory");
		// A stage record nobody beats.
		MainClass.highScores[1] = 1000;
		Emulator.startRally(1);
		for (int stage = 0; stage < 4; stage++) {
			assertEquals(stage, Emulator.field("levelIndex"));
			Emulator.race();
			// timeLeft above zero right after shows that dead is set here by the finish, not by
			// the clock.
			Emulator.waitFor(() -> DakarCanvas.player.dead, 60000);
			Emulator.sync();
			int time = DakarCanvas.stageTimes[0][stage];
			assertTrue(DakarCanvas.timeLeft[0] > 0);
			Emulator.waitScreen(9, 10000);
			// The clock stopped at the finish line.
			assertEquals(time, DakarCanvas.stageTimes[0][stage]);
			// In scoreList, entries 3 and 4 rank the player, id 0, ahead of id 2 on every stage.
			assertArrayEquals(new int[] { 0, 2 }, new int[] { DakarCanvas.scoreList[3], DakarCanvas.scoreList[4] });
			Emulator.press(Emulator.KEY_5);
			Emulator.waitScreen(10, 5000);
			Emulator.press(Emulator.KEY_5);
		}
		Emulator.waitScreen(8, 5000);
		// A new stage record is saved, one that is not beaten stays.
		assertEquals(DakarCanvas.stageTimes[0][0], MainClass.highScores[0]);
		assertEquals(1000, MainClass.highScores[1]);
		// The rally total goes to slot 4 of the records and into the stored record.
		assertEquals(DakarCanvas.totalScores[0], MainClass.highScores[4]);
		assertEquals(DakarCanvas.totalScores[0], RecordStoreTest.stored()[4]);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitScreen(1, 5000);
	}
}
