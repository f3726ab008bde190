/*
 * Enters chapters 1 to 4 from a new game with phone.enterChapter and checks what each entry
 * leaves: the fade steps seen on fadeStep, the autosave byte in ShengYuRMS, the start tile and the
 * task. Other tests walk into a random encounter and use the second member's pages, comparing
 * rendered pixels where no field shows the difference.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Chapters 1 to 4: their ends and loads, random encounters and the second member's menus.
 */
public class ChaptersTest {
	private Phone phone;

	@After
	public void stop() {
		phone.quit();
	}

	/**
	 * Reads scrollX or scrollY of the stage now shown.
	 */
	private int scroll(String axis) {
		return ((Number) phone.of(phone.stage(phone.num("currentStage")), "scroll" + axis)).intValue();
	}

	/** The pixels of the status page on show, as the game draws it. */
	private int[] statusPage() {
		// Renders the status page for the member under optionCursor into a 240 by 320 image and
		// returns its pixels, so two renders can be compared.
		Image image = Image.createImage(240, 320);
		phone.call("drawStatusPage", image.getGraphics(), phone.num("optionCursor"));
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}

	@Test
	public void aChapterEndAutosavesFadesAndLoadsTheNextWhichLoadRestarts() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		// Entering chapter 1 fades through steps 1 to 4 and autosaves 101. It places the
		// two-member party at (2, 2) with the camera at (2, 2).
		Set<Integer> fades = phone.watch("fadeStep", () -> phone.enterChapter(1));
		assertTrue(fades.containsAll(Arrays.asList(1, 2, 3, 4)));
		assertEquals(101, phone.record("ShengYuRMS")[0]);
		assertEquals(1, phone.num("chapterId"));
		assertEquals(2, phone.num("playerX"));
		assertEquals(2, phone.num("playerY"));
		assertEquals(2, scroll("X"));
		assertEquals(2, scroll("Y"));
		assertEquals(2, phone.num("partySize"));
		assertEquals("打败守卫", phone.get("taskName"));

		phone = phone.restart();
		phone.waitFor(() -> phone.num("gameState") == 11 && !Phone.handling());
		// Loading after a restart replays chapter 1's arrival, action 6, at the same start tile.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.action() == 6 && !Phone.handling());
		assertEquals(1, phone.num("chapterId"));
		assertEquals(2, phone.num("playerX"));
		assertEquals(2, phone.num("playerY"));
	}

	@Test
	public void theEndOfChapterFourReturnsToTheMainMenu() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.enterChapter(4);
		assertEquals(104, phone.record("ShengYuRMS")[0]);
		assertEquals(4, phone.num("chapterId"));
		phone.moveTo(7, 6);
		phone.press(Phone.DOWN);
		assertEquals(11, phone.num("gameState"));
	}

	@Test
	public void enoughStepsStartARandomEncounter() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.enterChapter(1);
		Set<Integer> fades = phone.watch("fadeStep", () -> {
			// Alternating LEFT and RIGHT steps back and forth. The loop stops once gameState
			// leaves 1, and 60 steps bound it.
			for (int step = 0; step < 60 && phone.num("gameState") == 1; step++) {
				phone.press(step % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
			}
		});
		assertEquals(2, phone.num("gameState"));
		assertTrue(fades.containsAll(Arrays.asList(1, 2, 3, 4)));
		// A chapter 1 encounter draws enemy 1 or 2, which starts with stats 22 equal to stats 21.
		int enemy = phone.num("enemyIndex");
		assertTrue(enemy == 1 || enemy == 2);
		assertEquals(enemy, phone.num("enemyType"));
		assertEquals(phone.at("stats", 21), phone.at("stats", 22));
	}

	@Test
	public void theSecondMemberHasStatusAndEquipmentPagesAndIsHealedOutsideBattle() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.enterChapter(1);
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.num("optionCursor"));
		int firstLevel = phone.at("stats", 0);
		// Raising stats 0 by 3 leaves the second member's page identical, so that page does not
		// draw stats 0.
		phone.put("stats", 0, firstLevel + 3);
		int[] ownLevel = statusPage();
		phone.put("stats", 0, firstLevel);
		assertArrayEquals(ownLevel, statusPage());
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		assertEquals(11, phone.num("menuState"));
		phone.press(Phone.DOWN);
		assertEquals(1, phone.num("optionCursor"));
		phone.press(Phone.SOFT_RIGHT);

		phone.put("skillUnlocked", 10, 1);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertArrayEquals(new byte[] { 1 }, (byte[]) phone.get("skillIds"));
		phone.press(Phone.RIGHT);
		// RIGHT switches the magic page to the second member's skills 7 and 10, and DOWN selects
		// 10.
		assertArrayEquals(new byte[] { 7, 10 }, (byte[]) phone.get("skillIds"));
		phone.press(Phone.DOWN);
		// Out of battle, skill 10 heals four twentieths of a maximum. The second member goes from
		// 50 to 50 + 110 * 4 / 20 = 72, and the first from 100 to 140.
		phone.put("stats", 12, 50);
		phone.put("stats", 2, 100);
		phone.press(Phone.FIRE);
		assertEquals(7, phone.num("menuState"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(6, phone.num("menuState"));
		assertEquals(50 + 110 * 4 / 20, phone.at("stats", 12));
		assertEquals(100, phone.at("stats", 2));
		assertEquals(105, phone.at("stats", 14));
		phone.press(Phone.FIRE);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(100 + 200 * 4 / 20, phone.at("stats", 2));
	}
}
