/*
 * Drives the game through Phone from the splash to the main menu and the screens it opens,
 * pressing keys and reading game fields by name once each press has settled. Each test starts its
 * own phone and the After method ends it. Record stores stay in memory with the phone, and restart
 * reuses them, so a saved setting can be checked across starts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens before the game: splash, main menu, settings, help, about, exit and the music.
 */
public class StartAndMenuTest {
	private Phone phone;

	/**
	 * Runs after every test, including a failed one; in exitDestroysTheMidlet the midlet is
	 * already gone, so quit's wait ends at once.
	 */
	@After
	public void stop() {
		phone.quit();
	}

	@Test
	public void theSplashLeadsToTheMainMenuByItself() throws Exception {
		phone = Phone.start();
		assertEquals(12, phone.num("gameState"));
		phone.waitFor(() -> phone.num("gameState") == 11);
		assertEquals(28, phone.num("splashFrame"));
		assertEquals(0, phone.num("mainMenuIndex"));
		assertNotNull(phone.get("backgroundImage"));
		// man.png, which keeps no frame images, gives frame 0's size from its record: 16x24.
		Object sheet = phone.get("spriteSheet");
		assertEquals(16, sheet.getClass().getMethod("getFrameWidth", int.class).invoke(sheet, 0));
		assertEquals(24, sheet.getClass().getMethod("getFrameHeight", int.class).invoke(sheet, 0));
	}

	@Test
	public void theMainMenuWrapsOverSixEntriesAndSkipsLoadWithoutASave() throws Exception {
		phone = Phone.atMainMenu();
		// Entry 1 is skipped while no ShengYuRMS store exists: down from 0 lands on 2, and up from
		// 0 wraps to 5, the last of six.
		phone.press(Phone.DOWN);
		assertEquals(2, phone.num("mainMenuIndex"));
		phone.press(Phone.UP);
		assertEquals(0, phone.num("mainMenuIndex"));
		phone.press(Phone.UP);
		assertEquals(5, phone.num("mainMenuIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("mainMenuIndex"));

		// Creating the empty store is enough to make entry 1 reachable; no record is written.
		phone.store.openRecordStore("ShengYuRMS", true).closeRecordStore();
		phone.press(Phone.DOWN);
		assertEquals(1, phone.num("mainMenuIndex"));
		phone.press(Phone.UP);
		assertEquals(0, phone.num("mainMenuIndex"));
	}

	@Test
	public void theMusicSettingIsSavedAndReadBackAtTheNextStart() throws Exception {
		phone = Phone.atMainMenu();
		assertEquals(0, phone.num("soundOn"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(16, phone.num("gameState"));
		phone.press(Phone.SOFT_LEFT);
		assertEquals(1, phone.num("soundOn"));
		// The setting is written at once, as the one-byte first record of the sound store.
		assertArrayEquals(new byte[] { 1 }, phone.record("sound"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, phone.num("gameState"));

		// restart keeps the same in-memory stores, so the new game reads soundOn back as 1.
		phone = phone.restart();
		assertEquals(1, phone.num("soundOn"));
		phone.waitFor(() -> phone.num("gameState") == 11 && !Phone.handling());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("soundOn"));
		assertArrayEquals(new byte[] { 0 }, phone.record("sound"));
	}

	@Test
	public void helpAndAboutTurnPagesAndGoBack() throws Exception {
		phone = Phone.atMainMenu();
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		assertEquals(13, phone.num("gameState"));
		int pages = phone.num("pageCount");
		assertTrue(pages > 1);
		// Pressing down once per page ends on the last page, not on page 0, so paging stops at the
		// end instead of wrapping.
		phone.press(Phone.DOWN, pages);
		assertEquals(pages - 1, phone.num("pageIndex"));
		phone.press(Phone.UP);
		assertEquals(pages - 2, phone.num("pageIndex"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, phone.num("gameState"));
		assertEquals(0, phone.num("pageIndex"));

		phone.press(Phone.DOWN);
		// The menu index is still 3, so one down reaches entry 4, the about screen.
		phone.press(Phone.FIRE);
		assertEquals(55, phone.num("gameState"));
		assertEquals(1, phone.num("pageCount"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("pageIndex"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, phone.num("gameState"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		phone = Phone.atMainMenu();
		// Up from entry 0 wraps to entry 5, exit.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
	}

	@Test
	public void theMusicPlaysWhileOnAndStopsWhenOff() throws Exception {
		// Checks that the bundled MIDI resource parses, so a failure below comes from the game and
		// not from the file.
		assertNotNull(MidiSystem.getSequence(getClass().getResourceAsStream("/sound.mid")));
		phone = Phone.atMainMenu();
		Player player = (Player) ((Object[]) phone.get("players"))[0];
		assertNotNull(player);
		assertEquals(Player.REALIZED, player.getState());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		// Where the machine cannot play MIDI the game's own catch records it and goes on.
		assertTrue(player.getState() == Player.STARTED || phone.num("soundError") == 1);
		phone.press(Phone.FIRE);
		// Turning the music off stops the player, which in MIDP leaves it PREFETCHED.
		assertEquals(Player.PREFETCHED, player.getState());
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		// Back on the menu the index is still 2, so down moves to 3.
		assertEquals(3, phone.num("mainMenuIndex"));
	}
}
