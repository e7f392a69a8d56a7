package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TwoPlayerTest {

	private static void assertRanking(int... ids) {
		assertArrayEquals(ids, Arrays.copyOfRange(DakarCanvas.scoreList, 3, 6));
	}

	@Test
	public void twoPlayersRaceInTurnAndATimedOutPlayerIsRankedLastForTheRestOfTheRally() throws Exception {
		Emulator.start("memory");
		Emulator.startRally(2);
		assertEquals(0, DakarCanvas.currentPlayer);
		Emulator.race();
		Emulator.waitFor(() -> DakarCanvas.player.dead, 60000);
		// The same stage for player 2, who brakes all the way.
		Emulator.waitScreen(3, 10000);
		assertEquals(1, DakarCanvas.currentPlayer);
		assertEquals(0, Emulator.field("levelIndex"));
		Emulator.race();
		Emulator.hold(Emulator.KEY_5);
		Emulator.waitFor(() -> DakarCanvas.timedOut[1] == 1, 60000);
		Emulator.release(Emulator.KEY_5);
		// Player 1, the reference time, then player 2.
		Emulator.waitScreen(9, 10000);
		assertRanking(0, 2, 1);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitScreen(10, 5000);
		assertRanking(0, 2, 1);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitScreen(3, 5000);
		assertEquals(1, Emulator.field("levelIndex"));
		assertEquals(0, DakarCanvas.currentPlayer);
		Emulator.race();
		// Player 2 does not race again: the stage results follow player 1's finish.
		Emulator.waitScreen(9, 60000);
		assertRanking(0, 2, 1);
	}
}
