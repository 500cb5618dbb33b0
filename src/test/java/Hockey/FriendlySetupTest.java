package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 2 (issue "Friendly match setup"): two teams and the match options, from the main menu to the match menu. */
public class FriendlySetupTest extends PhoneTest {

	/** The name of a team's player as /data/team lists it: 21 players a team, the name first. */
	static String player(int team, int index) throws Exception {
		return lines("/data/team")[(team - 1) * 21 + index].split(",")[0];
	}

	@Test
	public void picksTeamsAndOptionsAndReachesTheMatchMenu() throws Exception {
		startToMainMenu();
		tap(FIRE); // 1 Friendly
		assertEquals("selectflag", c.screen);
		tap(RIGHT); // 1 -> 2
		// Four teams a row, so down adds 4.
		tap(DOWN); // 2 -> 6, the row below
		assertEquals(6, c.teams[0]);
		tap(FIRE);
		assertEquals("now the away team", 1, c.pickingSide);
		tap(RIGHT);
		tap(RIGHT); // 1 -> 2 -> 3
		tap(FIRE);
		waitUntil("the match options", 3000, () -> "matchoption".equals(c.screen));

		tap(RIGHT); // rules off
		tap(DOWN);
		tap(RIGHT); // sudden death off
		tap(DOWN);
		tap(RIGHT);
		tap(RIGHT); // period length 2 -> 5 -> 10
		tap(DOWN);
		tap(LEFT); // difficulty 3 -> 2
		tap(DOWN);
		tap(LEFT); // kit 1 wraps to 4
		assertEquals(5, c.optionItem);
		tap(FIRE);
		waitUntil("the match menu", 3000, () -> "matchmenu".equals(c.screen));

		assertEquals(6, c.teams[0]);
		assertEquals(3, c.teams[1]);
		assertFalse("rules", c.rulesEnabled);
		assertFalse("sudden death", c.suddenDeath);
		// durationIndex selects the period length from matchLengths.
		assertEquals("period length", 10, c.matchLengths[c.durationIndex]);
		assertEquals("difficulty", 2, c.difficulty);
		assertEquals("kit", 4, c.kitMode);
		assertEquals("home roster", player(6, 0), c.rosterName[0][0]);
		assertEquals("home roster", player(6, 20), c.rosterName[0][20]);
		assertEquals("away roster", player(3, 0), c.rosterName[1][0]);
		assertEquals("away roster", player(3, 20), c.rosterName[1][20]);
	}

	@Test
	public void teamFileGivenInShortPiecesReadsLineByLine() throws Exception {
		startToMainMenu();
		String[] team = lines("/data/team");
		betweenFrames(() -> {
			c.beginRead("/data/team");
			c.inputStream = new FilterInputStream(c.inputStream) { // a phone's stream may give fewer bytes than asked
				public int read(byte[] b) throws IOException {
					// Never more than 100 bytes a call, whatever the buffer holds, so readLine
					// must join short reads.
					return in.read(b, 0, 100);
				}
			};
			// A line cut across two reads must still come out whole.
			for (String line : team) assertEquals(line, c.readLine());
			c.closeResource();
		});
	}

	@Test
	public void backFromTheAwayPickReturnsToTheHomePickThenToTheMainMenu() throws Exception {
		startToMainMenu();
		tap(FIRE);
		tap(RIGHT);
		tap(FIRE); // home team 2
		assertEquals(1, c.pickingSide);
		tap(BACK);
		assertEquals("selectflag", c.screen);
		assertEquals("back to the home pick", 0, c.pickingSide);
		assertEquals("the home cursor stays on the team picked", 2, c.teams[0]);
		tap(BACK);
		waitForMainMenu();
	}

	@Test
	public void awayCursorSkipsTheHomeTeam() throws Exception {
		startToMainMenu();
		tap(FIRE);
		tap(FIRE); // home team 1
		assertEquals("the away cursor starts off the home team", 2, c.teams[1]);
		tap(LEFT);
		assertEquals("left from 2 passes over home team 1 and wraps to 8", 8, c.teams[1]);
	}
}
