/*
 * Walks PaymentScreen's prompt through Phone, which reads and sets the game's fields by name and
 * calls its methods. Without a balance, the paid choice fails and the player declines back to
 * gameState 11. A balance of 3 activates the game and starts chapter 0. The last test draws the
 * prompt key by key to check TextPaginator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * "New game" before activation: PaymentScreen's prompt, its text box and the billing stand-in.
 */
public class ActivationTest {
	private Phone phone;

	@After
	public void stop() {
		phone.quit();
	}

	private int state() {
		return phone.num("PaymentScreen.state");
	}

	private boolean box(String query) {
		return (Boolean) phone.call("app.TextPaginator." + query);
	}

	@Test
	public void theUnpaidPromptFailsThenIsDeclinedBackToTheMenu() throws Exception {
		phone = Phone.atMainMenu();
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("PaymentScreen.active"));
		// Each drawText types one character, so typed reaching 3 means at least three draws have
		// run.
		phone.waitFor(() -> phone.num("app.TextPaginator.typed") >= 3);
		assertFalse(box("isDone"));

		// While the prompt is up, DOWN leaves the menu beneath it at index 0.
		phone.call("keyPressed", Phone.DOWN);
		phone.call("keyReleased", Phone.DOWN);
		Phone.sleep(300);
		assertEquals(0, phone.num("mainMenuIndex"));

		// This SOFT_LEFT only completes the typing; isDone right after it shows the whole text
		// fits one page.
		phone.press(Phone.SOFT_LEFT);
		assertTrue(box("isDone"));
		phone.waitFor(() -> state() == 1);
		// Without a balance, the choice passes states 2 and 4 and returns to 0, still unactivated.
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor(() -> state() == 2);
		phone.waitFor(() -> state() == 4);
		phone.waitFor(() -> state() == 0);
		assertEquals(1, phone.num("PaymentScreen.active"));
		assertFalse((Boolean) phone.call("app.SmsSender.isActivated"));
		assertTrue((Integer) phone.call("app.SmsSender.getResult") != 0);

		phone.press(Phone.SOFT_LEFT);
		phone.waitFor(() -> state() == 1);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.num("PaymentScreen.active") == 0);
		assertEquals(11, phone.num("gameState"));
		phone.press(Phone.DOWN);
		assertEquals(2, phone.num("mainMenuIndex"));
	}

	@Test
	public void aStoredBalanceCoveringThePriceActivatesAndANewGameStarts() throws Exception {
		phone = Phone.atMainMenu();
		// A balance of 3 covers the price: state 3 is seen instead of state 2, and the balance
		// drops to 0.
		phone.call("app.SmsSender.setBalance", 3);
		phone.press(Phone.FIRE);
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor(() -> state() == 1);
		Set<Integer> states = phone.watch("PaymentScreen.state", () -> {
			phone.press(Phone.SOFT_LEFT);
			phone.waitFor(() -> phone.num("PaymentScreen.active") == 0);
		});
		assertTrue(states.contains(3));
		assertFalse(states.contains(2));
		assertTrue((Boolean) phone.call("app.SmsSender.isActivated"));
		assertEquals(0, phone.call("app.SmsSender.getBalance"));
		assertEquals(0, ((int[]) phone.get("PaymentScreen.remainingCounts"))[0]);

		assertTrue(phone.watch("gameState", () -> phone.press(Phone.FIRE)).contains(14));
		phone.waitFor(() -> phone.num("gameState") == 1);
		assertEquals(0, phone.num("chapterId"));
	}

	@Test
	public void theTextBoxTypesAdvancesTurnsPagesAndLeavesTheChoiceKey() throws Exception {
		phone = Phone.atMainMenu();
		// No run loop reads keys below: the prompt is drawn as the game draws it, key by key.
		phone.quit();
		Graphics graphics = Image.createImage(240, 320).getGraphics();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			text.append("占位文字");
		}
		// Two font heights plus 8. The page turn below lands pageStart on 2, which shows each page
		// holds two lines.
		int twoLines = 8 + 2 * phone.num("fontHeight");
		Runnable draw = () -> phone.call("PaymentScreen.drawPrompt", text.toString(), 240, twoLines, 0, graphics);

		// Sixty copies of four characters make 240 characters, and setActive(false) makes the
		// first draw wrap them afresh.
		phone.call("app.TextPaginator.setActive", false);
		draw.run();
		draw.run();
		draw.run();
		assertEquals(3, phone.num("app.TextPaginator.typed"));
		String[] lines = (String[]) phone.get("app.TextPaginator.lines");
		assertTrue(lines.length > 4);
		assertFalse(box("isDone"));
		assertFalse(box("isWaiting"));

		// Key -6 completes the first page, which is lines[0] plus lines[1] characters, and the key
		// is consumed to -1000.
		phone.set("pendingKey", -6);
		draw.run();
		assertEquals(-1000, phone.num("pendingKey"));
		assertEquals(lines[0].length() + lines[1].length(), phone.num("app.TextPaginator.typed"));
		assertTrue(box("isWaiting"));
		draw.run();
		assertEquals(lines[0].length() + lines[1].length(), phone.num("app.TextPaginator.typed"));

		phone.set("pendingKey", -6);
		// The next -6 turns the page. typed reads 0 after this draw, so the turn comes after the
		// draw's own typing.
		draw.run();
		assertEquals(2, phone.num("app.TextPaginator.pageStart"));
		assertEquals(0, phone.num("app.TextPaginator.typed"));
		draw.run();
		assertEquals(1, phone.num("app.TextPaginator.typed"));

		// Each press either finishes or turns a page, so fewer than lines.length presses reach
		// isDone.
		for (int presses = 0; !box("isDone"); presses++) {
			assertTrue(presses < lines.length);
			phone.set("pendingKey", -6);
			draw.run();
		}
		assertFalse(box("isWaiting"));
		// Once the text is done, the key stays in pendingKey for the choice that follows.
		phone.set("pendingKey", -6);
		draw.run();
		assertEquals(-6, phone.num("pendingKey"));

		phone.call("app.TextPaginator.setActive", false);
		phone.set("pendingKey", -1000);
		draw.run();
		assertEquals(0, phone.num("app.TextPaginator.pageStart"));
		assertEquals(1, phone.num("app.TextPaginator.typed"));
	}
}
