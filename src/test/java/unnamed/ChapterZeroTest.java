/*
 * Runs chapter 0 from a new game through Phone, walking the player with arrow presses and checking
 * the game's fields. phone.stage(n) returns stage n's object, and phone.of reads one of its
 * fields. A running event shows as the number from phone.action(), and eventIndex reads -1 once
 * the event has ended. Saves are read back with phone.record from ShengYuRMS and sound, and
 * restart yields a Phone whose load finds them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Chapter 0 past the activation check: the map, its events, the menus, the shop, save and load.
 */
public class ChapterZeroTest {
	private Phone phone;

	@After
	public void stop() {
		phone.quit();
	}

	private void assertAt(int x, int y) {
		assertEquals(x, phone.num("playerX"));
		assertEquals(y, phone.num("playerY"));
	}

	/**
	 * Reads one element of any primitive array field of a stage as an int, through
	 * java.lang.reflect.Array.
	 */
	private int stageValue(int stage, String field, int index) {
		return ((Number) java.lang.reflect.Array.get(phone.of(phone.stage(stage), field), index)).intValue();
	}

	/** From the start tile: the elder, faced from the west, gives his items and opens the gate. */
	private void talkToTheElder() {
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.FIRE);
		assertEquals(6, phone.action());
		phone.dismiss();
	}

	@Test
	public void aNewGameShowsTheLoadingScreenThenTheArrivalDialog() throws Exception {
		phone = Phone.atMainMenu();
		phone.call("app.SmsSender.grant", 1);
		// With grant(1) called first, FIRE on the menu passes gameState 14 into chapter 0 at (2,
		// 2) with scrollX 3.
		Set<Integer> states = phone.watch("gameState", () -> phone.press(Phone.FIRE));
		assertTrue(states.contains(14));
		phone.waitFor(() -> phone.action() == 6 && !Phone.handling());
		assertEquals(1, phone.num("gameState"));
		assertEquals(0, phone.num("chapterId"));
		assertEquals(0, phone.num("currentStage"));
		assertEquals(0, phone.num("eventIndex"));
		assertAt(2, 2);
		assertEquals(3, ((Number) phone.of(phone.stage(0), "scrollX")).intValue());

		// A load that outlasts 26 repaints leaves the bar past 130: the next paint still ends it.
		phone.set("loadStep", 1);
		phone.set("loadProgress", 135);
		phone.set("gameState", 14);
		phone.call("repaint");
		phone.call("serviceRepaints");
		assertEquals(1, phone.num("gameState"));
	}

	@Test
	public void arrowsWalkATileUntilABlockedTileOrTheEdgeAndTheCameraFollows() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		// One step right leaves the camera where it is. Of the next two presses only one moves the
		// player, so (5, 2) cannot be entered.
		phone.press(Phone.RIGHT);
		assertAt(3, 2);
		assertEquals(3, ((Number) phone.of(phone.stage(0), "scrollX")).intValue());
		assertEquals(2, ((Number) phone.of(phone.stage(0), "scrollY")).intValue());
		phone.press(Phone.RIGHT, 2);
		assertAt(4, 2);
		assertEquals(4, phone.num("playerDir"));
		// Three UP presses stop at row 0. playerDir reads 4 after the right presses and 2 after
		// the up presses.
		phone.press(Phone.UP, 3);
		assertAt(4, 0);
		assertEquals(2, phone.num("playerDir"));
		// After the climb and one step down, scrollY reads 1, so the camera followed the player
		// upward.
		phone.press(Phone.DOWN);
		assertAt(4, 1);
		assertEquals(1, ((Number) phone.of(phone.stage(0), "scrollY")).intValue());
	}

	@Test
	public void dialogPagesTurnThenTheScriptGoesOn() throws Exception {
		phone = Phone.newGame();
		// A page holds two lines of fontCharSize characters. For example, a '|' at 61 with 20 per
		// page gives 60 / 20 + 1 = 4 pages.
		int perPage = 2 * phone.num("fontCharSize");
		int pages = (((String) phone.of(phone.stage(0), "text")).indexOf('|') - 1) / perPage + 1;
		assertTrue(pages >= 3);
		for (int page = 1; page < pages; page++) {
			// FIRE and SOFT_LEFT both turn a page; subSelect counts the pages turned while action
			// 6 goes on.
			phone.press(page % 2 == 0 ? Phone.FIRE : Phone.SOFT_LEFT);
			assertEquals(page, phone.num("subSelect"));
			assertEquals(6, phone.action());
		}
		assertEquals("无任务", phone.get("taskName"));
		// The last page ends event 0: the task name changes and event 0's code becomes -1.
		phone.press(Phone.FIRE);
		assertEquals(-1, phone.num("eventIndex"));
		assertEquals("去找村长", phone.get("taskName"));
		assertEquals(-1, stageValue(0, "eventCodes", 0));

		// The elder's line, drawn after "龙：", made to fill exactly one page: one press goes on.
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.FIRE);
		Object stage = phone.stage(0);
		int line = stageValue(0, "actionTextIndex", phone.step());
		((short[]) phone.of(stage, "stringStart"))[line] = 0;
		((short[]) phone.of(stage, "stringEnd"))[line] = (short) (perPage - 3);
		phone.press(Phone.FIRE);
		assertEquals(-1, phone.num("eventIndex"));
	}

	@Test
	public void theElderGivesItemsSetsTheFlagAndOpensTheGate() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.FIRE);
		assertEquals(6, phone.action());
		phone.dismiss();
		assertEquals(-1, phone.num("eventIndex"));
		// The elder gives two of item 20 and one of item 1, sets flag 10, hides object 2, sets
		// tileGrid[8][7] to 1 and marks event 1 as -1. A second FIRE then starts nothing.
		assertEquals(2, phone.at("itemCounts", 20));
		assertEquals(1, phone.at("itemCounts", 1));
		assertEquals(1, phone.at("flags", 10));
		assertEquals(0, stageValue(0, "objActive", 2));
		assertEquals(1, ((byte[][]) phone.of(phone.stage(0), "tileGrid"))[8][7]);
		assertEquals(-1, stageValue(0, "eventCodes", 1));
		phone.press(Phone.FIRE);
		assertEquals(-1, phone.num("eventIndex"));
	}

	@Test
	public void theShopBuysSellsShowsDetailsAndResumesTheEvent() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		// Three steps down reach (2, 4). FIRE there starts action 7, and the next FIRE opens the
		// buy list at menuState 9 with optionCursor 3.
		phone.press(Phone.DOWN, 3);
		assertAt(2, 4);
		phone.press(Phone.FIRE);
		assertEquals(7, phone.action());
		phone.press(Phone.FIRE);
		assertEquals(9, phone.num("menuState"));
		assertEquals(3, phone.num("optionCursor"));
		// A buy takes the price shown, and without enough money it does nothing.
		phone.set("money", 110);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(1, phone.at("itemCounts", 20));
		assertEquals(1, phone.at("itemCounts", 21));
		assertEquals(0, phone.num("money"));
		phone.press(Phone.FIRE);
		assertEquals(1, phone.at("itemCounts", 21));
		// RIGHT opens the details of the item under the cursor at menuState 10, and SOFT_RIGHT
		// goes back to the list.
		phone.press(Phone.RIGHT);
		assertEquals(10, phone.num("menuState"));
		assertEquals(21, phone.num("shopItem"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(9, phone.num("menuState"));

		// SOFT_RIGHT on the buy list switches it to selling, optionCursor 4, without leaving
		// menuState 9.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(9, phone.num("menuState"));
		assertEquals(4, phone.num("optionCursor"));
		// Selling pays half price; selling the last of the bottom row moves the cursor up.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.at("itemCounts", 21));
		// 45 is half of 90, item 21's price. The next sale adds 10, half of item 20's price of 20,
		// and 90 plus 20 is the 110 spent above.
		assertEquals(45, phone.num("money"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.at("itemCounts", 20));
		assertEquals(55, phone.num("money"));
		// Closing the shop ends the event but leaves its code at 1, so FIRE on the same tile opens
		// it again.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.num("menuState"));
		assertEquals(-1, phone.num("eventIndex"));
		assertEquals(1, stageValue(0, "eventCodes", 2));
		phone.press(Phone.FIRE);
		assertEquals(7, phone.action());
	}

	@Test
	public void theDoorWarpsToTheRoomWhoseArrivalIsScriptedAndBack() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.press(Phone.LEFT);
		// Event 3 becomes the door and event 4 a caption that holds anywhere while flag 10 is set:
		// the warp ends the scan, so the room's arrival stays the running event.
		Object village = phone.stage(0);
		byte[][] conditions = (byte[][]) phone.of(village, "eventConditions");
		byte[][] actions = (byte[][]) phone.of(village, "eventActions");
		conditions[3] = conditions[4];
		actions[3] = actions[4];
		((byte[]) phone.of(village, "eventCodes"))[3] = 1;
		conditions[4] = new byte[] { 4 };
		actions[4] = new byte[] { 12 };
		phone.put("flags", 10, 1);
		// With flag 10 set, stepping onto the door warps to stage 1 at (3, 2) with playerDir 4,
		// and the room's arrival runs as event 0. Flag 10 is then cleared so that event 4 stays
		// quiet.
		phone.press(Phone.LEFT);
		assertEquals(0, phone.num("eventIndex"));
		phone.put("flags", 10, 0);
		assertEquals(1, phone.num("currentStage"));
		assertAt(3, 2);
		assertEquals(4, phone.num("playerDir"));
		assertEquals(13, stageValue(1, "objSprite", 0));
		assertEquals(6, phone.action());
		// Ending the arrival unlocks skill 3, sets stats 5 to 13 and leaves the room's camera at
		// (3, 2).
		phone.press(Phone.FIRE);
		assertEquals(-1, phone.num("eventIndex"));
		assertEquals(3, ((Number) phone.of(phone.stage(1), "scrollX")).intValue());
		assertEquals(2, ((Number) phone.of(phone.stage(1), "scrollY")).intValue());
		assertEquals(1, phone.at("skillUnlocked", 3));
		assertEquals(13, phone.at("stats", 5));

		// Two steps left and three down lead back to stage 0 at (1, 2). Stepping left re-enters
		// the room without rerunning its arrival.
		phone.press(Phone.LEFT, 2);
		phone.press(Phone.DOWN, 3);
		assertEquals(0, phone.num("currentStage"));
		assertAt(1, 2);
		assertEquals(4, phone.num("playerDir"));
		phone.press(Phone.LEFT);
		assertEquals(1, phone.num("currentStage"));
		assertEquals(-1, phone.num("eventIndex"));
	}

	@Test
	public void theExitBehindTheGateEndsTheChapterWithAnAutosave() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		talkToTheElder();
		// These steps reach (8, 7), the tile tileGrid[8][7] that the elder set to 1. One more step
		// down meets the exit, action 8.
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT, 4);
		phone.press(Phone.DOWN, 4);
		assertAt(8, 7);
		phone.press(Phone.DOWN);
		assertEquals(8, phone.action());
		// The autosave's first byte reads 101 after chapter 1 is entered; entering chapter 4 gives
		// 104.
		Set<Integer> states = phone.watch("gameState", () -> phone.press(Phone.FIRE));
		assertTrue(states.contains(14));
		assertEquals(101, phone.record("ShengYuRMS")[0]);
		assertEquals(1, phone.num("chapterId"));
	}

	@Test
	public void theSystemMenuContinuesSavesTogglesMusicAndQuits() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		// SOFT_LEFT opens the system menu at menuState 1, and FIRE on its first option continues
		// play.
		phone.press(Phone.SOFT_LEFT);
		assertEquals(1, phone.num("menuState"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("menuState"));

		phone.press(Phone.SOFT_LEFT);
		// UP from the first option wraps to option 3, and SOFT_RIGHT closes the menu.
		phone.press(Phone.UP);
		assertEquals(3, phone.num("optionCursor"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.num("menuState"));

		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.DOWN);
		// Saving passes optionCursor through -1 and -2 and closes the menu. This save's record
		// starts with 0, not 101.
		Set<Integer> shown = phone.watch("optionCursor", () -> phone.press(Phone.FIRE));
		assertTrue(shown.contains(-1) && shown.contains(-2));
		assertEquals(0, phone.num("menuState"));
		byte[] head = phone.record("ShengYuRMS");
		assertEquals(0, head[0]);
		assertEquals(2, head[2]);

		phone.press(Phone.SOFT_LEFT);
		// The third option sets soundOn to 1, stores it in the sound record and keeps the menu
		// open. The fourth option quits to gameState 11.
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("soundOn"));
		assertArrayEquals(new byte[] { 1 }, phone.record("sound"));
		assertEquals(1, phone.num("menuState"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(11, phone.num("gameState"));
		assertEquals(0, phone.num("mainMenuIndex"));
	}

	@Test
	public void theCharacterMenuShowsStatusItemsEquipmentMagicAndTask() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		talkToTheElder();
		// SOFT_RIGHT opens menuState 2, and FIRE opens status at 3. With one member, DOWN keeps
		// optionCursor at 0.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.num("menuState"));
		phone.press(Phone.FIRE);
		assertEquals(3, phone.num("menuState"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("optionCursor"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.num("menuState"));

		phone.press(Phone.DOWN);
		// The item list opens on tab 0 showing item 1. LEFT stays on tab 0, and three RIGHTs reach
		// the tab holding item 20.
		phone.press(Phone.FIRE);
		assertEquals(4, phone.num("menuState"));
		assertArrayEquals(new byte[] { 1 }, (byte[]) phone.get("listItems"));
		phone.press(Phone.LEFT);
		assertEquals(0, phone.num("InventoryBar.selected"));
		phone.press(Phone.RIGHT, 3);
		assertArrayEquals(new byte[] { 20 }, (byte[]) phone.get("listItems"));
		phone.put("stats", 2, 195);
		// Item 20 on stats 2 at 195 stops at 200 rather than 245, and one of the two is used.
		phone.press(Phone.FIRE);
		assertEquals(5, phone.num("menuState"));
		phone.press(Phone.FIRE);
		assertEquals(200, phone.at("stats", 2));
		assertEquals(1, phone.at("itemCounts", 20));

		phone.press(Phone.SOFT_RIGHT);
		// Equipping item 1 sets equipped[0] to 1 and empties its count, and the list stays open
		// with no rows.
		phone.press(Phone.LEFT, 3);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.at("equipped", 0));
		assertEquals(0, phone.at("itemCounts", 1));
		assertEquals(4, phone.num("menuState"));
		assertEquals(0, ((byte[]) phone.get("listItems")).length);
		phone.put("itemCounts", 3, 1);
		// RIGHT then LEFT rebuilds the list with item 3. Equipping it puts item 1 back into the
		// counts.
		phone.press(Phone.RIGHT);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		assertEquals(3, phone.at("equipped", 0));
		assertEquals(1, phone.at("itemCounts", 1));
		// A tab switch puts the cursor back on the first row.
		phone.put("itemCounts", 21, 1);
		phone.press(Phone.RIGHT, 3);
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT, 3);
		// Item 1 is picked although DOWN was pressed on the other tab.
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("selectedId"));
		phone.press(Phone.SOFT_RIGHT);

		assertEquals(4, phone.num("menuState"));
		// Backing out returns the cursor to entry 1. The next entries open menuState 11, the magic
		// list at 6 with skill 1, and the task page at 8.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.num("menuState"));
		assertEquals(1, phone.num("optionCursor"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(11, phone.num("menuState"));
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(6, phone.num("menuState"));
		assertArrayEquals(new byte[] { 1 }, (byte[]) phone.get("skillIds"));
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(8, phone.num("menuState"));
		assertEquals("去找村长", phone.get("taskName"));
		// Leaving the task page puts the cursor on entry 4.
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("menuState"));
		assertEquals(4, phone.num("optionCursor"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.num("menuState"));
	}

	@Test
	public void aSavedGameLoadsBackAfterARestart() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		talkToTheElder();
		// The LEFT presses go through the door into stage 1, whose arrival is dismissed; DOWN then
		// ends at (3, 3).
		phone.press(Phone.LEFT, 4);
		phone.dismiss();
		phone.press(Phone.DOWN);
		assertAt(3, 3);
		// stats 30 and 31 and money are given values above 255, so the load must restore them
		// whole.
		phone.put("stats", 30, 13567);
		phone.put("stats", 31, 1234);
		phone.set("money", 12850);
		phone.put("equipped", 3, 11);
		phone.set("partySize", 2);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);

		phone = phone.restart();
		// The restarted game comes up at the main menu, where DOWN picks index 1 and FIRE loads
		// the save.
		phone.waitFor(() -> phone.num("gameState") == 11 && !Phone.handling());
		phone.press(Phone.DOWN);
		assertEquals(1, phone.num("mainMenuIndex"));
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.num("gameState") == 1 && phone.num("stepPending") == 0 && !Phone.handling());
		assertEquals(0, phone.num("chapterId"));
		assertEquals(1, phone.num("currentStage"));
		assertAt(3, 3);
		assertEquals(2, phone.num("partySize"));
		assertEquals(13, phone.at("stats", 5));
		assertEquals(13567, phone.at("stats", 30));
		assertEquals(1234, phone.at("stats", 31));
		assertEquals(12850, phone.num("money"));
		assertEquals(2, phone.at("itemCounts", 20));
		assertEquals(1, phone.at("itemCounts", 1));
		assertEquals(11, phone.at("equipped", 3));
		assertEquals(1, phone.at("skillUnlocked", 3));
		assertEquals(1, phone.at("flags", 10));
		// Stage changes come back with the load too: the walkable gate, hidden object 2, event 1's
		// -1 and the room's sprite 13.
		assertEquals(1, ((byte[][]) phone.of(phone.stage(0), "tileGrid"))[8][7]);
		assertEquals(0, stageValue(0, "objActive", 2));
		assertEquals(-1, stageValue(0, "eventCodes", 1));
		assertEquals(13, stageValue(1, "objSprite", 0));
		assertEquals("去找村长", phone.get("taskName"));
		assertEquals(-1, phone.num("eventIndex"));
	}

	@Test
	public void afterAPauseTheBannerShowsAndTheFirstKeyOnlyClearsIt() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		// After hideNotify and showNotify, resumeHint reaches 2. The first RIGHT only clears it to
		// 0; the second RIGHT moves the player.
		phone.call("hideNotify");
		phone.call("showNotify");
		phone.waitFor(() -> phone.num("resumeHint") == 2);
		phone.press(Phone.RIGHT);
		assertEquals(0, phone.num("resumeHint"));
		assertAt(2, 2);
		phone.press(Phone.RIGHT);
		assertAt(3, 2);
	}
}
