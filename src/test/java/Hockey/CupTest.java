package Hockey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 7 (issue "The cup"): eight teams in quarter-finals, semi-finals and a final; the user plays his matches. */
public class CupTest extends PhoneTest {

	/**
	 * The loop stops on item 2 or after six taps, so a cursor that never reaches the cup fails on
	 * the screen check below rather than spinning.
	 */
	void toDrawModeChoice() throws Exception {
		for (int i = 0; i < 6 && c.mainMenuItem != 2; i++) tap(DOWN);
		tap(FIRE); // 2 Cup
		assertEquals("cup_selectflag", c.screen);
		assertTrue("the draw mode is chosen first", c.cupChooseMode && !c.cupManualDraw && !c.cupChooseTeam);
	}

	/** On the team choice: fire picks the team under the cursor, fire again confirms and the bracket shows. */
	void pickTeamAndStart() throws Exception {
		assertTrue("the team choice", c.cupChooseTeam);
		tap(FIRE);
		tap(FIRE);
		waitUntil("the bracket", 3000, () -> "eurocup".equals(c.screen));
		assertEquals("quarter-finals", 4, c.cupStage);
	}

	/** The slots (groups[row][column]) of the draw, nothing drawn yet. */
	void assertEmptyDraw() {
		for (int[] row : c.groups) assertArrayEquals("an empty draw", new int[4], row);
	}

	@Test
	public void teamsGoThroughTheRoundsByTheirScores() throws Exception {
		startToMainMenu();
		toDrawModeChoice();
		tap(FIRE); // fixed draw: teams 1-4 and 5-8
		pickTeamAndStart();
		// The fixed draw with fire on the first team offered makes the user team 1.
		int user = c.userTeam;
		assertEquals(1, user);
		shortenPeriods(1); // one frame of play a period: the user's matches go to the shootout
		// Bracket order: each stage pairs entrants 2k and 2k+1, so 8 entrants give 4 matches, then
		// 2, then 1.
		int[] entrants = Arrays.copyOf(c.qualified, 8);
		while (true) {
			// Both are read before fire, because the stage moves on once the round's results are
			// taken.
			int stage = c.cupStage, matches = entrants.length / 2;
			tap(FIRE);
			waitUntil("the user's next match or the end of the cup", 3000, () -> !"eurocup".equals(c.screen));
			// Any screen but the match options means the user is out or the cup is over.
			if (!"matchoption".equals(c.screen)) break;
			for (int k = 0; k < matches; k++) {
				assertEquals("stage " + stage + " pairs the teams that went through", entrants[2 * k], c.pairings[0][k]);
				assertEquals(entrants[2 * k + 1], c.pairings[1][k]);
			}
			tap(FIRE); // the match options
			tap(FIRE); // 1 Play
			long end = System.currentTimeMillis() + 600000; // a shootout lasts until a goal goes unanswered: mostly 80-120 s, now and then far longer
			while (!inMethod("endWinnerScreen")) { // the round's results
				assertTrue("the user's match ends", System.currentTimeMillis() < end);
				shootIfMyTurn();
				Thread.sleep(20);
			}
			// Taken while the results screen is up, before fire moves on to the next stage.
			int[] whistle = c.score.clone(); // the user's match's score at its final whistle
			int[][] scores = { Arrays.copyOf(c.matchScores[0], matches), Arrays.copyOf(c.matchScores[1], matches) };
			int[][] pairs = { Arrays.copyOf(c.pairings[0], matches), Arrays.copyOf(c.pairings[1], matches) };
			tap(FIRE);
			waitUntil("the next stage", 3000, () -> c.cupStage == stage + 1 && "eurocup".equals(c.screen));
			int[] winners = new int[matches];
			for (int k = 0; k < matches; k++) {
				assertNotEquals("match " + k + " of stage " + stage + " has a winner", scores[0][k], scores[1][k]);
				// Ties were ruled out just above, so the side with more goals names the winner.
				winners[k] = pairs[scores[0][k] > scores[1][k] ? 0 : 1][k];
				if (pairs[0][k] == user || pairs[1][k] == user)
					assertArrayEquals("the user's result is his match's score", whistle, new int[] { scores[0][k], scores[1][k] });
			}
			assertArrayEquals("the winners of stage " + stage + " go through", winners, Arrays.copyOf(c.qualified, matches));
			entrants = winners;
		}
		// A user knocked out before the final leaves more than one entrant, so only a single
		// remaining entrant equal to the user is a cup win.
		boolean champion = entrants.length == 1 && entrants[0] == user;
		assertEquals(champion ? "winnercup" : "losercup", c.screen);
		tap(FIRE);
		waitForMainMenu();
		toDrawModeChoice();
		assertEmptyDraw();
		// 15 slots: 8 quarter-finalists, 4 semi-finalists, 2 finalists and the winner.
		assertArrayEquals("an empty bracket", new int[15], c.bracket);
		assertFalse(c.knockedOut || c.wonCup);
	}

	@Test
	public void manualDrawPlacesEachChosenTeamInTheChosenSlot() throws Exception {
		startToMainMenu();
		toDrawModeChoice();
		tap(RIGHT);
		assertEquals("manual draw", 2, c.cupDrawMode);
		tap(FIRE);
		assertTrue(c.cupManualDraw);
		assertEmptyDraw();
		tap(LEFT);
		assertEquals("left from team 1 wraps to team 8", 8, c.cupCandidate);
		// Two fires: the first takes the slot, the second places the candidate in it.
		tap(FIRE); // the slot under the cursor, row 0 column 0
		tap(FIRE); // place team 8
		assertEquals(8, c.groups[0][0]);
		assertEquals("the next team not yet placed", 1, c.cupCandidate);
		place(RIGHT); // 1 in column 1
		tap(RIGHT);
		assertEquals(3, c.cupCandidate);
		place(RIGHT); // 3 in column 2
		tap(LEFT);
		assertEquals("left passes over placed team 3", 2, c.cupCandidate);
		place(RIGHT); // 2 in column 3
		place(DOWN); // 4 in column 3 of the second row
		place(LEFT); // 5
		place(LEFT); // 6
		place(LEFT); // 7: all placed
		assertArrayEquals(new int[] { 8, 7, 0, 0 }, c.groups[0]);
		assertArrayEquals(new int[] { 1, 6, 0, 0 }, c.groups[1]);
		assertArrayEquals(new int[] { 3, 5, 0, 0 }, c.groups[2]);
		assertArrayEquals(new int[] { 2, 4, 0, 0 }, c.groups[3]);
		pickTeamAndStart();
		assertEquals(8, c.userTeam);
		// The bracket takes the first entry of each groups row in turn, then the second: 8, 1, 3,
		// 2, then 7, 6, 5, 4; neighbours meet, so 8 plays 1.
		assertArrayEquals("the quarter-finals as drawn", new int[] { 8, 1, 3, 2, 7, 6, 5, 4 }, Arrays.copyOf(c.bracket, 8));
	}

	/** Fire takes the slot under the cursor, the arrow moves it, fire places the team offered there. */
	void place(int arrow) throws Exception {
		tap(FIRE);
		tap(arrow);
		tap(FIRE);
	}

	@Test
	public void secondCupStartsCleanFromTheDrawModeChoice() throws Exception {
		startToMainMenu();
		toDrawModeChoice();
		tap(LEFT); // random draw
		tap(FIRE);
		tap(RIGHT);
		pickTeamAndStart();
		tap(BACK); // leave the cup from its bracket
		tap(FIRE);
		waitForMainMenu();

		toDrawModeChoice();
		assertEquals("the fixed draw offered first", 1, c.cupDrawMode);
		assertEmptyDraw();
		assertArrayEquals("an empty bracket", new int[15], c.bracket);
		tap(FIRE);
		pickTeamAndStart();
		assertEquals(1, c.userTeam);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, Arrays.copyOf(c.qualified, 8));
		// Slots 8 to 14 hold the later rounds (4 + 2 + 1).
		assertArrayEquals("no later rounds yet", new int[7], Arrays.copyOfRange(c.bracket, 8, 15));
		tap(FIRE);
		waitUntil("the user's quarter-final", 3000, () -> "matchoption".equals(c.screen));
		// The fixed draw's first pair, bracket slots 0 and 1, is teams 1 and 2.
		assertArrayEquals(new int[] { 1, 2 }, c.teams);
	}
}
