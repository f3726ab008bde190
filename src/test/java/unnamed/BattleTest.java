/*
 * Puts a new game into a chapter through Phone, starts fights with phone.encounter, presses keys
 * and checks the battle fields and the stats array by index. toughen raises stats 21 and 22 to
 * 2000 so that no hit ends the round. win drops stats 22 to 1 and presses FIRE until battleState
 * reads 4. After that, the fights here take one more FIRE to leave the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Battles: the commands, the enemy's turn, winning, losing, the fallen second member and the
 * chapter-1 weapon rule. The game's Random is fixed where a roll decides the outcome.
 */
public class BattleTest {
	private Phone phone;

	@After
	public void stop() {
		phone.quit();
	}

	/** Chapter 1 with both members, the arrival dialog dismissed. */
	private void inChapterOne() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.enterChapter(1);
	}

	/** An enemy that outlasts the round. */
	private void toughen() {
		phone.put("stats", 21, 2000);
		phone.put("stats", 22, 2000);
	}

	private void win() {
		phone.put("stats", 22, 1);
		while (phone.num("battleState") != 4) {
			phone.press(Phone.FIRE);
		}
	}

	@Test
	public void membersAttackInTurnThenTheEnemyStrikesAndChapterOneRefusesEscape() throws Exception {
		inChapterOne();
		phone.set("random", new Phone.Fixed(2));
		phone.encounter(1, 1);
		// RIGHT then DOWN puts menuCursor on option 3; in chapter 1, choosing it keeps the fight
		// at battleState 0.
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		assertEquals(3, phone.num("menuCursor"));
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("gameState"));
		assertEquals(0, phone.num("battleState"));
		phone.press(Phone.UP);
		phone.press(Phone.LEFT);
		assertEquals(0, phone.num("menuCursor"));

		phone.put("stats", 20, 30);
		toughen();
		// After the first member attacks, the turn moves to index 1 with stats 12 still 110. Only
		// after the second member acts does stats 12 fall and the turn return to 0.
		phone.press(Phone.FIRE);
		assertTrue(phone.at("stats", 22) < 2000);
		assertEquals(1, phone.num("partyIndex"));
		assertEquals(110, phone.at("stats", 12));
		phone.press(Phone.FIRE);
		assertTrue(phone.at("stats", 12) < 110);
		assertEquals(0, phone.num("partyIndex"));
		assertEquals(0, phone.num("battleState"));
	}

	@Test
	public void magicAndItemsAskForTargetsShowDetailsAndRefuseWithoutMana() throws Exception {
		inChapterOne();
		phone.set("random", new Phone.Fixed(2));
		phone.put("skillUnlocked", 10, 1);
		phone.put("itemCounts", 20, 2);
		phone.encounter(1, 1);
		toughen();

		// With stats 4 at 0, the skill sets notEnoughMana instead of acting; DOWN clears it and
		// leaves the magic list open.
		phone.put("stats", 4, 0);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("battleState"));
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("notEnoughMana"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("notEnoughMana"));
		assertEquals(1, phone.num("battleState"));
		// With 120, the skill costs 5, leaving 115, and passes the turn on.
		phone.put("stats", 4, 120);
		phone.press(Phone.FIRE);
		assertEquals(115, phone.at("stats", 4));
		assertEquals(1, phone.num("partyIndex"));

		// In the second member's magic list, DOWN moves itemSelect to 10, and FIRE asks for a
		// target at battleState 3.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		assertEquals(10, phone.num("itemSelect"));
		phone.press(Phone.FIRE);
		assertEquals(3, phone.num("battleState"));
		phone.press(Phone.DOWN);
		// Skill 10 on the first member adds a fifth of 200, taking stats 2 from 100 to 140, and
		// leaves stats 14 at 105.
		phone.put("stats", 2, 100);
		phone.press(Phone.FIRE);
		assertEquals(100 + 200 / 5, phone.at("stats", 2));
		assertEquals(105, phone.at("stats", 14));
		assertEquals(0, phone.num("partyIndex"));

		// RIGHT in the item list opens the detail view of item 20 at gameState 1, menuState 10.
		// SOFT_RIGHT returns to battleState 2.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("battleState"));
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.num("gameState"));
		assertEquals(10, phone.num("menuState"));
		assertEquals(20, phone.num("shopItem"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, phone.num("gameState"));
		assertEquals(2, phone.num("battleState"));
		phone.press(Phone.FIRE);
		assertEquals(3, phone.num("battleState"));
		// Item 20 restores 50, so stats 2 goes from 100 to 150 and one of the two items is used.
		phone.press(Phone.FIRE);
		assertEquals(1, phone.at("itemCounts", 20));
		assertEquals(150, phone.at("stats", 2));
	}

	@Test
	public void laterChaptersRefuseEscapeFromTheStrongestEnemyOnly() throws Exception {
		phone = Phone.newGame();
		phone.dismiss();
		phone.enterChapter(2);
		phone.set("random", new Phone.Fixed(8));
		phone.encounter(6, 3);
		// Chapter 2 refuses escape from enemy 6 but lets the party leave enemy 4, with resultCode
		// 2.
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("gameState"));
		phone.press(Phone.UP);
		phone.press(Phone.LEFT);
		win();
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("gameState"));

		phone.encounter(4, 1);
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("gameState"));
		assertEquals(2, phone.num("resultCode"));
	}

	@Test
	public void aWinGivesExperienceLevelsAndADropThenTheBeatenBossEventRuns() throws Exception {
		inChapterOne();
		phone.set("random", new Phone.Fixed(6));
		// After the win, stats 30 reads 310, which is 250 plus the 60 in the first message, and
		// stats 0 and 10 both reach 11.
		phone.put("stats", 30, 250);
		phone.put("stats", 31, 250);
		phone.moveTo(5, 6);
		phone.set("playerDir", 6);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("gameState"));
		assertEquals(3, phone.num("enemyIndex"));
		assertEquals(3, phone.num("enemyType"));

		win();
		assertEquals(0, phone.num("resultCode"));
		List<Object> messages = Arrays.asList((Object[]) phone.get("messages")).subList(0, phone.num("resultCount"));
		assertEquals(Arrays.asList("获得60点经验值", "龙升级", "微金升级", "获得绿草药"), messages);
		assertEquals(310, phone.at("stats", 30));
		assertEquals(11, phone.at("stats", 0));
		assertEquals(11, phone.at("stats", 10));
		assertEquals(1, phone.at("itemCounts", 21));

		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("gameState"));
		assertEquals(7, phone.action());
		// The event after the win clears object 0 of stage 0, sets tileGrid[5][7] to 0 and sets
		// flag 11.
		phone.press(Phone.FIRE);
		assertEquals(0, ((byte[]) phone.of(phone.stage(0), "objActive"))[0]);
		assertEquals(0, ((byte[][]) phone.of(phone.stage(0), "tileGrid"))[5][7]);
		assertEquals(1, phone.at("flags", 11));
	}

	@Test
	public void aLossShowsTheDefeatThenTheMainMenu() throws Exception {
		inChapterOne();
		phone.set("random", new Phone.Fixed(0));
		phone.encounter(1, 1);
		phone.put("stats", 20, 30);
		phone.put("stats", 2, 1);
		// Both members act and the enemy strikes; stats 2 at 1 drops to 0, defeated is set and
		// resultCode reads 1.
		phone.press(Phone.FIRE, 2);
		assertEquals(0, phone.at("stats", 2));
		assertEquals(1, phone.num("defeated"));
		assertEquals(1, phone.num("resultCode"));
		phone.press(Phone.FIRE);
		assertEquals(11, phone.num("gameState"));
	}

	@Test
	public void aFallenSecondMemberSitsOutAndComesBackWithOneHp() throws Exception {
		inChapterOne();
		phone.set("random", new Phone.Fixed(2));
		phone.encounter(1, 1);
		toughen();
		// With stats 12 at 0, maxPartyIndex falls to 0, and after the round the turn stays with
		// index 0.
		phone.put("stats", 12, 0);
		phone.press(Phone.FIRE, 2);
		assertEquals(0, phone.num("maxPartyIndex"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("partyIndex"));
		// No level-up refill for the second member this time.
		phone.put("stats", 31, 0);
		win();
		// Leaving the won fight brings stats 12 back to 1 and maxPartyIndex back to 1.
		phone.press(Phone.FIRE);
		assertEquals(1, phone.at("stats", 12));
		assertEquals(1, phone.num("maxPartyIndex"));
	}

	@Test
	public void inChapterOneTheUnarmedFirstMemberGetsItemOneAgainstTypeOneUntilThatFightIsWon() throws Exception {
		inChapterOne();
		phone.set("random", new Phone.Fixed(6));
		// Against enemy type 2, equipped[0] stays 0, and winning leaves bonusUnlocked at 0.
		phone.encounter(2, 2);
		assertEquals(0, phone.at("equipped", 0));
		win();
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("bonusUnlocked"));

		// Against type 1, equipped[0] becomes 1 and winning sets bonusUnlocked; after that, an
		// unarmed first member stays at 0.
		phone.encounter(1, 1);
		assertEquals(1, phone.at("equipped", 0));
		win();
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("bonusUnlocked"));

		phone.put("equipped", 0, 0);
		phone.encounter(1, 1);
		assertEquals(0, phone.at("equipped", 0));
	}
}
