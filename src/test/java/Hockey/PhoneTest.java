package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet in MicroEmulator inside the test JVM, on the project's device/device.xml,
 * and presses its keys the way that phone sends them. One emulator serves the whole JVM; each test starts the MIDlet
 * afresh on an empty record store, and {@link #restart()} quits it through the menu and starts
 * it again on the same store.
 */
abstract class PhoneTest {
	/**
	 * Key codes as device/device.xml sends them; boot checks DOWN against the device.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, OK = -21, BACK = -22;

	private static Common emulator;
	MainPRG midlet;
	HockeyCanvas c;
	private Thread game;
	private volatile Throwable crash;
	private Thread clock;

	/** Starts the game on an empty record store: nothing saved by another test or run is read. */
	void start() throws Exception {
		boot();
		// A fresh in-memory store each start; restart skips this so saved options survive.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		launch();
	}

	/** Leaves the game as a player does (main menu, Exit, confirm) and starts it again, keeping the record store. */
	void restart() throws Exception {
		assertTrue("restart begins at the main menu", atMainMenu());
		// Up from item 0 wraps, so at most six taps reach Exit.
		for (int i = 0; i < 6 && c.mainMenuItem != 6; i++) tap(UP);
		tap(FIRE);
		assertTrue("Exit asks for confirmation", c.confirmExit);
		tap(FIRE);
		// The old thread must end before launch looks for the new one.
		waitUntil("the game ends after Exit is confirmed", 3000, () -> !game.isAlive());
		launch();
	}

	/** Starts the game, keeps the language the chooser offers, and waits for the main menu. */
	void startToMainMenu() throws Exception {
		start();
		waitForLanguageChooser();
		tap(OK);
		waitForMainMenu();
	}

	void waitForLanguageChooser() throws InterruptedException {
		// the globe image is loaded just before the chooser starts reading keys
		waitUntil("the language chooser", 5000, () -> in("selectLanguage") && c.images[1] != null);
	}

	void waitForMainMenu() throws InterruptedException {
		waitUntil("the main menu", 15000, this::atMainMenu);
	}

	boolean atMainMenu() {
		// The screen name alone is not enough; the game must also be in tickScreen reading keys.
		return in("tickScreen") && "mainmenu".equals(c.screen);
	}

	/** True when the innermost of the game's modal loops on the game thread is the named method. */
	boolean in(String loop) {
		// Frames run innermost first, so the first listed loop decides and an outer tickScreen
		// under selectLanguage does not count.
		for (StackTraceElement e : game.getStackTrace()) {
			String m = e.getMethodName();
			if (e.getClassName().startsWith("Hockey.")
					&& (m.equals("selectLanguage") || m.equals("showSplash") || m.equals("showScrollText") || m.equals("tickScreen")))
				return m.equals(loop);
		}
		return false;
	}

	/** The lines of a resource of the game, as the game's files hold them. */
	static String[] lines(String path) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(PhoneTest.class.getResourceAsStream(path), "ISO-8859-1")) {
			// ISO-8859-1 maps each byte to one char; \A makes the whole stream one token; lines
			// split on LF or CRLF.
			return in.useDelimiter("\\A").next().split("\r?\n");
		}
	}

	/**
	 * Presses a key until the game has taken it (the game clears a key it has acted on) or for
	 * 300 ms, three 100 ms frames, if it ignores it; then lets a frame pass.
	 */
	void tap(int key) throws InterruptedException {
		c.keyPressed(key);
		// 15 checks of 20 ms give the 300 ms limit.
		for (int i = 0; i < 15 && c.isKeyDown(key); i++) Thread.sleep(20);
		c.keyReleased(key);
		// Lets a frame pass so the next tap is not taken in the same frame.
		Thread.sleep(100);
	}

	void waitUntil(String what, long ms, BooleanSupplier holds) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!holds.getAsBoolean()) {
			// A crash fails at once, not after the timeout.
			if (crash != null) throw new AssertionError("game thread died waiting for " + what, crash);
			if (System.currentTimeMillis() > end) {
				StringBuilder at = new StringBuilder();
				// The game thread's stack shows where it was waiting.
				for (StackTraceElement e : game.getStackTrace()) at.append("\n\tat ").append(e);
				fail("timed out waiting for " + what + "; screen " + c.screen + ", game thread" + at);
			}
			Thread.sleep(20);
		}
	}

	/** Main menu, Friendly, the home and away teams offered first (1 and 2), to the match options. */
	void toMatchOptions() throws Exception {
		startToMainMenu();
		tap(FIRE);
		tap(FIRE);
		tap(FIRE);
		waitUntil("the match options", 3000, () -> "matchoption".equals(c.screen));
	}

	/** True while the game thread runs inside the named method of the game. */
	boolean inMethod(String name) {
		for (StackTraceElement e : game.getStackTrace())
			if (e.getClassName().startsWith("Hockey.") && e.getMethodName().equals(name)) return true;
		return false;
	}

	/** Holds a key down for some frames, as a thumb does. */
	void hold(int key, int ms) throws InterruptedException {
		c.keyPressed(key);
		Thread.sleep(ms);
		c.keyReleased(key);
	}

	/** Runs a change of the game's state while the game thread sleeps between two frames, so both never touch it at once. */
	void betweenFrames(Runnable change) throws InterruptedException {
		// The check and the change are not atomic; the change must be short enough to finish
		// within the frame's sleep.
		waitUntil("a pause between frames", 2000, () -> game.getState() == Thread.State.TIMED_WAITING && inMethod("sleep"));
		change.run();
	}

	/**
	 * Keeps every period of the matches this test plays at most {@code length} clock units long. playMatch2 sets
	 * c.periodLength to 1200221 at each kick-off and the clock adds 1800/matchLengths[durationIndex] (900) a frame of
	 * play: a period would last some 133 s. Face-offs, breaks and shootouts keep their own pace.
	 */
	void shortenPeriods(int length) {
		clock = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				// c is read every pass because each launch replaces it.
				HockeyCanvas s = c;
				// Only lowers, so the value the game sets at each kick-off is cut before a long
				// period runs.
				if (s.matchRunning && s.periodLength > length) s.periodLength = length;
				try {
					// 5 ms, well under a 100 ms frame, so each reset is caught before many frames
					// pass.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon so it never keeps the JVM alive; quit interrupts it.
		clock.setDaemon(true);
		clock.start();
	}

	/** Pauses the match with * into the match menu (unless it is paused already). */
	void pause() throws Exception {
		// Up to ten 300 ms holds, retried because keys pressed before the match's first frame are
		// cleared.
		for (int i = 0; i < 10 && !inMethod("pauseMenu"); i++)
			hold('*', 300); // the match's start clears keys pressed before its first frame
		waitUntil("the match menu of the paused match", 3000, () -> {
			// its keys count once pauseMenu, past its fade and key reset, runs the menu's frames
			String caller = "";
			for (StackTraceElement e : game.getStackTrace())
				if (e.getClassName().startsWith("Hockey.")) {
					// caller is the frame inside e, so this holds when tickScreen is called
					// directly from pauseMenu.
					if (caller.equals("tickScreen")) return e.getMethodName().equals("pauseMenu");
					caller = e.getMethodName();
				}
			return false;
		});
	}

	/**
	 * Takes the user's shootout attempt when it is his turn: his shooter waits on the spot for him (keys count once
	 * the restart's cooldown is over); fire releases the puck and starts the attempt, fire again shoots. Returns at
	 * once when it is not his turn, else when the attempt is over.
	 */
	void shootIfMyTurn() throws InterruptedException {
		int side = c.humanSide, p = c.restartTaker[0];
		// Returns at once unless it is the user's shootout turn, his shooter is the restart taker,
		// and the cooldown is over.
		if (!c.shootout || p <= 0 || p != c.controlledPlayer[side] || midlet.cooldown > 0 || midlet.lastState == 0) return;
		long end = System.currentTimeMillis() + 8000;
		// Steps toward the puck in 100 ms holds along its larger offset, for at most 8 s.
		while (c.possession[0] != p && System.currentTimeMillis() < end) { // the restart may have slid him off the puck
			int dx = c.posX[0] - c.posX[p], dy = c.posY[0] - c.posY[p];
			hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? UP : DOWN), 100);
		}
		// The direction key is held toward the opposing net through both fires: the first releases
		// the puck, the second shoots 300 ms later.
		int toward = c.teamDirection[side] > 0 ? RIGHT : LEFT;
		c.keyPressed(toward);
		hold(FIRE, 150);
		Thread.sleep(300);
		hold(FIRE, 250);
		c.keyReleased(toward);
		while (c.restartTaker[0] == p && c.matchRunning && System.currentTimeMillis() < end) Thread.sleep(20);
	}

	/** Ends the game loop (and any chooser or text it is stuck in) so the next test starts alone. */
	@After
	public void quit() throws Exception {
		if (clock != null) clock.interrupt();
		if (game == null) return;
		midlet.exitRequested = true;
		c.abortMatch = true; // a match left running ends as if abandoned,
		c.pauseRequested = false; // and a pause menu left open closes (one stuck re-entering itself, too)
		long end = System.currentTimeMillis() + 10000;
		while (game.isAlive() && System.currentTimeMillis() < end) {
			// These screens wait for a key, so they are answered until the thread ends, at most 10
			// s.
			if (in("selectLanguage")) tap(OK);
			else if (in("showScrollText")) tap(BACK);
			else if (inMethod("endWinnerScreen")) tap(FIRE);
			else Thread.sleep(50);
		}
		assertTrue("game thread ended", !game.isAlive());
	}

	private void launch() throws Exception {
		// The MIDlet from before is compared so a reused instance cannot pass as new.
		Object before = MIDletBridge.getCurrentMIDlet();
		emulator.initMIDlet(true);
		Object now = MIDletBridge.getCurrentMIDlet();
		assertTrue("MicroEmulator started a new MainPRG", now instanceof MainPRG && now != before);
		midlet = (MainPRG) now;
		c = midlet.state;
		crash = null;
		Thread old = game;
		game = null;
		long end = System.currentTimeMillis() + 2000;
		while (game == null && System.currentTimeMillis() < end) {
			// The game thread is the live one running MainPRG.run; the old thread is excluded in
			// case it is still ending.
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement e : t.getValue())
					if (e.getClassName().equals("Hockey.MainPRG") && e.getMethodName().equals("run") && t.getKey() != old && t.getKey().isAlive())
						game = t.getKey();
			Thread.sleep(10);
		}
		assertTrue("the game thread runs", game != null);
		// The recorded crash is what waitUntil reports.
		game.setUncaughtExceptionHandler((t, e) -> crash = e);
	}

	private static synchronized void boot() throws Exception {
		// One emulator for the whole JVM; synchronized so it boots once.
		if (emulator != null) return;
		// The emulator and its launcher, no MIDlet yet; the phone is the project's device/device.xml,
		// MicroEmulator's default device with the key codes of the Motorola phone the game tests.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "--classpath",
				new java.io.File(".").toURI().toString() });
		// A device sending other codes would leave every key constant above wrong.
		assertEquals("device/device.xml sends Motorola's down key", DOWN,
				DeviceFactory.getDevice().getInputMethod().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		emulator = (Common) MIDletBridge.getMicroEmulator();
		set(emulator, "midletClassOrUrl", "Hockey.MainPRG");
	}

	private static void set(Object o, String field, Object value) throws Exception {
		// The emulator field is private, so it is set by reflection.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
}
