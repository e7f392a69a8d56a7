/*
 * Checks how the HiScore record store is seeded, saved and cleared, on a memory store shared by
 * every test of the class through one MIDlet. stored reads record 1 as six ints: the five records,
 * then the sound flag.
 */
package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start("memory");
	}

	static int[] stored() throws Exception {
		// With false the store is not created, so a missing store or record 1 throws here.
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Closing before reading is fine: the stream reads the byte array getRecord already
		// returned.
		store.closeRecordStore();
		int[] values = new int[6];
		for (int i = 0; i < 6; i++) {
			values[i] = input.readInt();
		}
		return values;
	}

	@Test
	public void anEmptyStoreIsSeededWithTheDefaultsAndSoundOn() throws Exception {
		assertArrayEquals(GameConstants.scoreDefaults, MainClass.highScores);
		assertEquals(1, MainClass.instance.soundOn);
		assertArrayEquals(new int[] { 100500, 117800, 150100, 154700, 523100, 1 }, stored());
	}

	@Test
	public void aSaveThatFailsLeavesTheStoreClosed() throws Exception {
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		store.deleteRecord(1);
		store.closeRecordStore();
		// Overwriting record 1, which is gone, throws.
		MainClass.instance.saveScores((byte) 0);
		// A store still open cannot be deleted.
		RecordStore.deleteRecordStore("HiScore");
		// After the store is deleted this save creates it again, and the byte passed, 1, comes
		// back as the sixth int.
		MainClass.instance.saveScores((byte) 1);
		assertEquals(1, stored()[5]);
	}

	@Test
	public void theRecordsPagesClearOnlyThePageShownAndGoBack() throws Exception {
		int[] records = { 40000, 41000, 42000, 43000, 200000 };
		// Only the records in memory change; the store keeps the last saved values until a page is
		// cleared.
		System.arraycopy(records, 0, MainClass.highScores, 0, 5);
		// Two LEFT presses from start> reach index 0, whose left soft key opens the records pages,
		// mode 0.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(0, Emulator.field("mode"));
		// Paging past the last page stays on it.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		assertEquals(1, Emulator.field("pageIndex"));
		Emulator.press(Emulator.SOFT_LEFT);
		// Clearing page 1 resets only the rally total to 523100 and saves the rest as they were in
		// memory.
		assertArrayEquals(new int[] { 40000, 41000, 42000, 43000, 523100, 1 }, stored());
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.SOFT_LEFT);
		// Clearing page 0 restores the four stage records' defaults; the total reset before stays.
		assertArrayEquals(new int[] { 100500, 117800, 150100, 154700, 523100, 1 }, stored());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.field("mode"));
	}
}
