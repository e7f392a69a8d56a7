/*
 * Drives the main menu by key presses on one MIDlet, started once for the class with the memory
 * record store, and reads the menu fields by reflection after each key. Every test shares that
 * MIDlet, so each must end back on the strip for the @Before checks of the next.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start("memory");
	}

	/** Every job starts, and ends, on the menu strip with "start>" selected. */
	@Before
	public void onTheStripAtStart() throws Exception {
		assertEquals(1, Emulator.screen());
		assertEquals(1, Emulator.field("mode"));
		assertEquals(0, Emulator.field("menuId"));
		assertEquals(2, Emulator.field("menuIndex"));
	}

	@Test
	public void theStripMovesThroughItsItemsBothWaysAndWraps() throws Exception {
		int[] keys = { Emulator.RIGHT, Emulator.KEY_6, Emulator.RIGHT, Emulator.LEFT, Emulator.KEY_4, Emulator.KEY_4, Emulator.LEFT, Emulator.RIGHT };
		// From index 2, RIGHT and 6 step up and LEFT and 4 step down: 2 to 3 to 4, 4 wraps to 0, 0
		// wraps back to 4, then 3, 2, 1 and back to 2.
		int[] selected = { 3, 4, 0, 4, 3, 2, 1, 2 };
		for (int i = 0; i < keys.length; i++) {
			Emulator.press(keys[i]);
			assertEquals(selected[i], Emulator.field("menuIndex"));
		}
	}

	@Test
	public void controlsPageThroughTheNineHelpPagesAndGoBack() throws Exception {
		// LEFT moves to index 1, where the right soft key opens the help pages in mode 2.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(2, Emulator.field("mode"));
		for (int page = 1; page <= 9; page++) {
			Emulator.press(Emulator.DOWN);
			// Nine DOWN presses cover pages 1 to 8 and the ninth leaves the index at 8, the last
			// page; one UP then gives 7.
			assertEquals(Math.min(page, 8), Emulator.field("pageIndex"));
		}
		Emulator.press(Emulator.UP);
		assertEquals(7, Emulator.field("pageIndex"));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(1, Emulator.field("mode"));
	}

	@Test
	public void theSoundItemSaysSoundTogglesItAndTheMenuItemSavesIt() throws Exception {
		Emulator.press(Emulator.RIGHT);
		// SELECT on index 3 opens strip 1, and its current item is read from
		// GameConstants.menuItems.
		Emulator.press(Emulator.SELECT);
		assertEquals(1, Emulator.field("menuId"));
		assertTrue(GameConstants.menuItems[1][Emulator.field("menuIndex")].startsWith("sound"));
		// Each left soft key on the sound item flips soundOn: 1 to 0, 0 to 1, and the third press
		// leaves it at 0.
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(0, MainClass.instance.soundOn);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(1, MainClass.instance.soundOn);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.RIGHT);
		assertEquals("menu>", GameConstants.menuItems[1][Emulator.field("menuIndex")]);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(0, Emulator.field("menuId"));
		// Going back to strip 0 saved the record: its sixth int is the sound flag, 0.
		assertEquals(0, RecordStoreTest.stored()[5]);
	}

	@Test
	public void startOffersOneOrTwoPlayersOrTheMainMenu() throws Exception {
		// The right soft key on start> opens strip 2 at index 0; two RIGHT presses reach main
		// menu>, whose left soft key returns to screen 1.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(2, Emulator.field("menuId"));
		assertEquals(0, Emulator.field("menuIndex"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertEquals("main menu>", GameConstants.menuItems[2][Emulator.field("menuIndex")]);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(1, Emulator.screen());
	}
}
