/*
 * Drives the options screen with the phone's keys and checks its rules. Left and Right change the
 * volume by 16 and keep it within 0 to 100. A redefined Up key and the volume survive an exit and
 * relaunch on the same record store. A key that is already bound is refused.
 */
package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3 (issue "Options: volume and key redefinition"). */
public class OptionsTest extends PhoneTest {
	/**
	 * The phone's 2 key, sent as its character code rather than as one of the negative codes the
	 * arrow and soft keys use.
	 */
	static final int KEY_2 = '2';

	void openOptions() throws Exception {
		startToMainMenu();
		tap(DOWN);
		tap(DOWN);
		tap(FIRE); // 3 Options
		assertEquals("options", c.screen);
		assertEquals("the cursor starts on the volume", 0, c.keyRow);
	}

	@Test
	public void redefinedKeyAndVolumeAreBackAfterARestart() throws Exception {
		openOptions();
		int volume = c.volume;
		tap(RIGHT);
		// One Right step adds 16, so the starting 50 becomes 66.
		assertEquals(volume + 16, c.volume);
		tap(DOWN); // the Up key
		tap(FIRE);
		assertTrue("waiting for the new key", c.redefiningKey);
		tap(KEY_2);
		assertEquals(KEY_2, c.boundKeyUp);
		assertFalse(c.redefiningKey);
		tap(BACK);
		waitForMainMenu();

		// restart() exits through the menu and relaunches on the same record store, so the values
		// checked below must have been saved and read back.
		restart();
		waitForLanguageChooser();
		tap(OK);
		waitForMainMenu();
		assertEquals("volume kept", volume + 16, c.volume);
		assertEquals("Up key kept", KEY_2, c.boundKeyUp);
		tap(KEY_2);
		assertEquals("the redefined key moves the menu up, wrapping to Exit", 6, c.mainMenuItem);
	}

	@Test
	public void keyAlreadyInUseIsRefused() throws Exception {
		openOptions();
		tap(DOWN); // the Up key
		tap(FIRE);
		tap(DOWN); // already the Down key
		assertFalse("the prompt ends", c.redefiningKey);
		assertEquals("Up unchanged", UP, c.boundKeyUp);
		assertEquals("Down unchanged", DOWN, c.boundKeyDown);
		assertEquals("the refused key answered the prompt; it does not also move the cursor", 1, c.keyRow);
	}

	@Test
	public void volumeStaysWithin0And100() throws Exception {
		openOptions();
		assertEquals(50, c.volume);
		for (int i = 0; i < 4; i++) tap(LEFT); // 34, 18, 2, then not -14
		assertEquals(0, c.volume);
		for (int i = 0; i < 7; i++) tap(RIGHT); // 16 ... 96, then not 112
		assertEquals(100, c.volume);
	}
}
