package Hockey;

import org.junit.Test;

public class ProbeTest extends PhoneTest {
	@Test
	public void probe() throws Exception {
		startToMainMenu();
		tap(FIRE); tap(FIRE); tap(FIRE);
		waitUntil("mo", 3000, () -> "matchoption".equals(c.screen));
		tap(FIRE);
		waitUntil("mm", 3000, () -> "matchmenu".equals(c.screen));
		Thread clock = new Thread(() -> {
			try {
				while (true) {
					if (c.matchRunning && c.periodLength > 900 * 60) c.periodLength = 900 * 60;
					Thread.sleep(10);
				}
			} catch (InterruptedException e) { }
		});
		clock.setDaemon(true);
		clock.start();
		long t0 = System.currentTimeMillis();
		c.keyPressed(FIRE); Thread.sleep(300); c.keyReleased(FIRE);
		boolean shot = false;
		for (int i = 0; i < 600; i++) {
			Thread.sleep(500);
			System.out.println((System.currentTimeMillis() - t0) / 1000.0 + " run=" + c.matchRunning + " scr=" + c.screen + " t=" + c.matchTime + " per=" + c.period
					+ " ot=" + c.overtime + " so=" + c.shootout + " sc=" + c.score[0] + ":" + c.score[1] + " ms=" + c.matchScore[0] + ":" + c.matchScore[1]
					+ " puck=" + c.posX[0] + "," + c.posY[0] + "," + c.posZ[0] + " poss=" + c.possession[0] + " cp=" + c.controlledPlayer[0] + "/" + c.controlledPlayer[1]
					+ " hs=" + c.humanSide + " sog=" + c.shootoutGoals[0] + ":" + c.shootoutGoals[1] + " rt=" + c.restartTaker[0] + " sot=" + c.shootoutTimer + " sr=" + c.shootoutRound + " gs=" + c.goalSide + " ec=" + c.endCounter);
			if (!c.matchRunning && i > 4) break;
		}
	}
}
