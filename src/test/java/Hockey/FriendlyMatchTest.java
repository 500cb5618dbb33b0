package Hockey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Job 5 (issue "A friendly match plays from face-off to final whistle"), team 1 (the user's) against team 2. */
public class FriendlyMatchTest extends PhoneTest {

	/**
	 * From the match options, fire reaches the match menu, whose first item starts the match.
	 */
	void play() throws Exception {
		tap(FIRE);
		waitUntil("the match menu", 3000, () -> "matchmenu".equals(c.screen));
		tap(FIRE); // 1 Play
		waitUntil("the kick-off", 5000, () -> c.matchRunning);
	}

	/**
	 * Open play: no restart taker waiting, no goal being handled, and the user's side controls a
	 * player.
	 */
	boolean inPlay() {
		return c.matchRunning && c.restartTaker[0] == 0 && c.goalSide == 0 && c.controlledPlayer[c.humanSide] > 0;
	}

	@Test
	public void shortMatchPlaysToTheFinalWhistle() throws Exception {
		toMatchOptions();
		tap(DOWN);
		tap(RIGHT); // sudden death off: a draw may stand
		// 18000 units at 900 a frame are 20 frames of play, 2 s at 100 ms a frame.
		shortenPeriods(900 * 20); // 2 s of play a period
		play();
		boolean puckMoved = false, steered = false, steeredDown = false;
		boolean[] drawn = new boolean[2];
		int[] score = new int[2];
		long end = System.currentTimeMillis() + 90000;
		while (c.matchRunning) {
			if (System.currentTimeMillis() > end) fail("the match did not end");
			puckMoved |= c.posX[0] != 0 || c.posY[0] != 250 && c.posY[0] != 0; // it waits at (0, 250) for each face-off
			// Index 0 is the puck, 1 to 22 the players; a player counts as drawn only inside the
			// screen's width.
			for (int p = 1; p < 23; p++)
				if (c.active[p] && c.visible[p] && c.screenX[p] > 0 && c.screenX[p] < c.screenWidth) drawn[c.playerTeam[p]] = true;
			// Sampled every loop, so the last sample is the score at the final whistle, checked
			// against matchScore afterwards.
			score = c.score.clone();
			if (!steered && inPlay()) { // the user's key drives the player he controls
				c.keyPressed(c.boundKeyRight);
				for (int i = 0; i < 20 && !steered; i++) {
					Thread.sleep(20);
					int p = c.controlledPlayer[c.humanSide];
					// A dirX of 2 or more can only come from the user's key.
					steered = p > 0 && c.dirX[p] >= 2; // the AI steers with 1 and -1
				}
				c.keyReleased(c.boundKeyRight);
			} else if (steered && !steeredDown && inPlay()) { // Down moves him down the screen, as the canvas draws him
				// y is his row before the key is held.
				int p = c.controlledPlayer[c.humanSide], y = c.posY[p];
				hold(c.boundKeyDown, 500);
				int[] screenY = new int[2];
				betweenFrames(() -> { // where he stood and where he stands, in one frame's view
					c.project(c.posX[p], c.cameraHeight, y + c.rinkCenterZ);
					screenY[0] = c.projY;
					c.project(c.posX[p], c.cameraHeight, c.posY[p] + c.rinkCenterZ);
					screenY[1] = c.projY;
				});
				// Control may pass to another player during the hold, so the same player must
				// still be controlled, have moved, and stand lower on the screen.
				steeredDown = p == c.controlledPlayer[c.humanSide] && c.posY[p] != y && screenY[1] > screenY[0];
			}
			Thread.sleep(20);
		}
		waitForMainMenu();
		assertTrue("the puck moved", puckMoved);
		assertTrue("players of both teams were drawn on the rink", drawn[0] && drawn[1]);
		assertTrue("the right key steered the user's player", steered);
		assertTrue("the down key moved the user's player down the screen", steeredDown);
		// With sudden death off the match stops after period 3.
		assertEquals("three periods, no overtime", 3, c.period);
		assertArrayEquals("the final score stands", score, c.matchScore);
		int[] clips = new int[1];
		betweenFrames(() -> { // and a skater just past the right edge of the screen, as the rink draws him
			c.drawFrame(10, 23, c.screenWidth + 12, c.screenHeight >> 1, 0, -1);
			clips[0] = c.clipDepth;
		});
		assertEquals("each clip pushed in the match and for that skater was popped", 0, clips[0]);
		for (CountedIntArray pose : new CountedIntArray[] { c.moveRightPose, c.moveLeftPose, c.moveUpPose, c.moveDownPose,
				c.runRightPose, c.runLeftPose, c.runUpPose, c.runDownPose, c.knockRightPose, c.knockLeftPose, c.faceRightPose, c.faceLeftPose })
			assertEquals("a player's change of action leaves the poses all players share whole", 2, pose.frameCount);
	}

	@Test
	public void whistleThePhoneCannotPlayLeavesTheNextMatchItsSlot() throws Exception {
		startToMainMenu();
		betweenFrames(() -> {
			c.loadSound(2, "/sound/whistle.mid", "audio/x-unplayable"); // a phone with no player for it
			assertNull(c.players[2]);
			c.loadSound(2, "/sound/whistle.mid", "audio/midi"); // as the next match loads its whistle
		});
		assertNotNull("the slot was released and loaded again", c.players[2]);
	}

	@Test
	public void drawnMatchThatNeedsAWinnerIsDecidedInTheShootout() throws Exception {
		toMatchOptions();
		assertTrue("sudden death is on", c.suddenDeath);
		shortenPeriods(1); // one frame of play a period: 0-0 for sure
		play();
		// Also ends if the match stops, so the score assertion reports what happened instead of a
		// timeout.
		waitUntil("the shootout", 60000, () -> c.shootout || !c.matchRunning);
		assertEquals("level after regulation and overtime", 0, c.score[0] + c.score[1]);
		int[] goals = new int[2];
		Thread decision = new Thread(() -> { // the tallies as the shootout is decided: a puck still sliding may add to them in the end frames
			while (!midlet.matchOver && c.matchRunning) java.util.concurrent.locks.LockSupport.parkNanos(1000000);
			System.arraycopy(c.shootoutGoals, 0, goals, 0, 2);
		});
		decision.start();
		long end = System.currentTimeMillis() + 600000; // until a goal goes unanswered, which may take many rounds
		while (c.matchRunning) {
			if (System.currentTimeMillis() > end) fail("the shootout did not end");
			shootIfMyTurn();
			Thread.sleep(20);
		}
		waitForMainMenu();
		// Joined before goals is read, so the copy is complete and visible here.
		decision.join();
		assertNotEquals("the shootout has a winner", goals[0], goals[1]);
		int winner = goals[0] > goals[1] ? 0 : 1;
		// The winner's 0-0 becomes 1-0.
		assertEquals("the shootout winner wins by one", 1, c.matchScore[winner]);
		assertEquals(0, c.matchScore[1 - winner]);
		assertTrue("the user took his shots", c.shotsTaken[c.humanSide] > 0);
	}

	@Test
	public void shotIntoTheNetScoresAndTheTeamsFaceOffAgain() throws Exception {
		toMatchOptions();
		play();
		waitUntil("play after the opening face-off", 15000, this::inPlay);
		// 11 players a side: player 4 for side 0, 15 for side 1.
		int side = c.humanSide, dir = c.teamDirection[side], p = 4 + 11 * side;
		// Set-up: the user's forward alone with the puck, 700 in front of the net and 800 to its side, facing it.
		// A goal from open play would hang on the AI; this is the situation a breakaway gives.
		betweenFrames(() -> {
			c.posX[p] = 2500 * dir;
			c.posY[p] = 800;
			c.velX[p] = c.velY[p] = 0;
			c.facingX[p] = dir;
			c.faceY[p] = 0;
			// The puck lies 64 units ahead of him toward the net and 2 units off his row.
			c.posX[0] = c.posX[p] + 64 * dir;
			c.posY[0] = 798;
			c.posZ[0] = c.velX[0] = c.velY[0] = c.velZ[0] = 0;
		});
		waitUntil("the forward on the puck, under the user's control", 2000, () -> c.possession[0] == p && c.controlledPlayer[side] == p);
		hold(c.boundKeyFire, 350); // charge, then release: a shot
		waitUntil("the goal", 5000, () -> c.score[side] > 0);
		assertEquals("one goal", 1, c.score[side]);
		assertEquals(0, c.score[1 - side]);
		// As at the opening face-off, restartTaker[0] is 23.
		waitUntil("the face-off after the goal", 10000, () -> c.centerFaceoff && c.restartTaker[0] == 23);
		assertEquals("the puck at the centre spot", 0, c.posX[0]);
		for (int j = 0; j < 2; j++)
			for (int i = 2; i < 7; i++)
				assertTrue("skater " + (i + 11 * j) + " lines up in his own half", c.posX[i + 11 * j] * c.teamDirection[j] <= 0);
		assertEquals("the goal stands", 1, c.score[side]);
	}
}
