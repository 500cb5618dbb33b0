package Hockey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6 (issue "Lineup and substitutions"). The user's team 1 plays at home against team 2; roster entries 0 to 5
 * start on the ice as players 1 to 6 (player p shows roster entry p - 1), 6 to 20 wait on the bench.
 */
public class LineupTest extends PhoneTest {

	/**
	 * Team 1 is the user's.
	 */
	static String player(int index) throws Exception {
		return FriendlySetupTest.player(1, index);
	}

	void toMatchMenu() throws Exception {
		toMatchOptions();
		tap(FIRE);
		waitUntil("the match menu", 3000, () -> "matchmenu".equals(c.screen));
	}

	void kickOff() throws Exception {
		tap(FIRE); // 1 Play
		waitUntil("the opening face-off", 5000, () -> c.matchRunning && c.restartTaker[0] == 23);
	}

	/** From the match menu (before the match or paused in it): 2 Lineup, then fire starts picking. */
	void openLineup() throws Exception {
		// Stops on item 2 within three taps, from any item the menu opened on.
		for (int i = 0; i < 3 && c.matchMenuItem != 2; i++) tap(DOWN);
		tap(FIRE);
		waitUntil("the lineup", 2000, () -> "formation".equals(c.screen));
		tap(FIRE);
		assertTrue("picking", c.formationPicking);
	}

	/** Moves the pick cursor to a roster entry and picks it. */
	void pick(int index) throws Exception {
		// At most 21 steps, the roster's size; formationStep is 0 for the first pick and 1 for the
		// second.
		for (int i = 0; i < 21 && c.formationPick[c.formationStep] != index; i++)
			tap(c.formationPick[c.formationStep] < index ? DOWN : UP);
		tap(FIRE);
	}

	@Test
	public void playersSwappedOnTheLineupTakeEachOthersPlaceOnTheIce() throws Exception {
		toMatchMenu();
		openLineup();
		// Entry 3 is player 4 on the ice.
		pick(3); // on the ice at the kick-off
		assertEquals("the second pick", 1, c.formationStep);
		pick(8); // on the bench
		assertFalse("swapped", c.formationPicking);
		assertEquals(player(8), c.rosterName[0][3]);
		assertEquals(player(3), c.rosterName[0][8]);
		tap(BACK);
		tap(UP); // 1 Play
		kickOff();
		assertEquals("the swapped-in player skates as player 4", player(8), c.name[4]);
		// Shirt numbers run one above the roster entry: entry 8 wears 9.
		assertEquals("in his own shirt", 9, c.number[4]);
		assertTrue(c.active[4]);
		assertEquals("the swapped-out player waits on the bench", player(3), c.name[9]);
		// Player 9 shows entry 8, where the swapped-out player now sits.
		assertFalse(c.active[9]);
	}

	@Test
	public void penalisedPlayerCannotBePicked() throws Exception {
		toMatchMenu();
		kickOff();
		// Set-up: player 3 (roster entry 2) takes a penalty, counted as MainPRG.sendOff counts it; penalties come
		// only from a random one in ten body checks.
		betweenFrames(() -> c.penaltyCount[3] = 1);
		pause();
		openLineup();
		pick(2);
		assertEquals("refused as the first pick", 0, c.formationStep);
		pick(1);
		assertEquals(1, c.formationStep);
		pick(2);
		assertTrue("refused as the second pick", c.formationPicking);
		// Both refusals leave the roster as it was.
		assertEquals(player(1), c.rosterName[0][1]);
		assertEquals(player(2), c.rosterName[0][2]);
	}

	@Test
	public void substituteComesOnDuringTheMatchAndThePlayerHeReplacesCannotReturn() throws Exception {
		String out = player(2), in = player(7);
		toMatchMenu();
		kickOff();
		pause();
		openLineup();
		pick(2); // player 3
		pick(7); // from the bench
		waitUntil("the match to resume", 3000, () -> !inMethod("pauseMenu"));
		assertArrayEquals("player 3 goes off for roster entry 7, the first substitution", new int[] { 3, 8, 1 }, c.substitution[0]);
		// The lowest row he reaches shows he skated off before the substitute came on.
		int[] lowest = { c.posY[3] };
		waitUntil("the substitute on the ice", 40000, () -> {
			lowest[0] = Math.min(lowest[0], c.posY[3]);
			return in.equals(c.name[3]);
		});
		assertTrue("player 3 skated off the ice first", lowest[0] < -c.rinkHalfHeight);
		assertEquals("in the substitute's shirt", 8, c.number[3]);
		assertEquals("the substitution is over", 0, c.substitution[0][1]);
		// Entry 7 now holds the player who went off.
		assertEquals("the replaced player sits on the bench", out, c.rosterName[0][7]);

		pause();
		openLineup();
		pick(7);
		assertEquals("the replaced player cannot be picked again", 0, c.formationStep);
	}
}
