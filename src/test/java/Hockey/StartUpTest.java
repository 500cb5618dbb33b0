/*
 * Drives the game through the phone test harness by starting it, tapping keys and waiting for
 * screens, then checks state fields on c. Covers the language chooser, main-menu wrapping and exit
 * confirmation, and the help text.
 */
package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: start-up through the language chooser and the logo to the main menu, and the main menu itself. */
public class StartUpTest extends PhoneTest {

	@Test
	public void pickedLanguageIsLoadedAndOfferedFirstOnTheNextStart() throws Exception {
		// Entry 17 must differ between the two language files, so the check on the menu text below
		// can prove Italian was actually loaded.
		String italian = lines("/res/lang02.txt")[17];
		assertNotEquals(lines("/res/lang01.txt")[17], italian);
		start();
		waitForLanguageChooser();
		assertEquals("a first start offers English", 1, c.languageIndex);
		tap(RIGHT);
		assertEquals("an arrow moves the globe to Italian", 2, c.languageIndex);
		tap(OK);
		waitForMainMenu();
		assertEquals(2, c.languageIndex);
		assertEquals("the menu speaks Italian", italian, c.texts[17]);

		// The restart keeps the saved choice, so the chooser opens at index 2 instead of 1.
		restart();
		waitForLanguageChooser();
		assertEquals("the saved language is offered first", 2, c.languageIndex);
	}

	@Test
	public void menuWrapsAndExitCanBeCancelled() throws Exception {
		startToMainMenu();
		assertEquals(1, c.mainMenuItem);
		tap(UP);
		// Items run 1 to 6, so Up from 1 wraps to 6.
		assertEquals("up from the first item wraps to Exit", 6, c.mainMenuItem);
		tap(DOWN);
		assertEquals("down from Exit wraps to the first item", 1, c.mainMenuItem);
		// From item 1, Up lands on Exit (6) before Fire.
		tap(UP);
		tap(FIRE);
		assertTrue("Exit asks for confirmation", c.confirmExit);
		tap(BACK);
		assertFalse("Back cancels the exit", c.confirmExit);
		// The pause gives a wrongly started exit time to act before the menu is checked.
		Thread.sleep(300);
		assertTrue("the game stays at the main menu", atMainMenu());
	}

	@Test
	public void helpOpensAScrollingTextThatBackCloses() throws Exception {
		startToMainMenu();
		// Three Down taps move from item 1 to item 4, the help entry.
		for (int i = 1; i < 4; i++) tap(DOWN);
		tap(FIRE);
		waitUntil("the help text", 2000, () -> in("showScrollText"));
		tap(BACK);
		// The help text would close by itself only after it has scrolled through, some 19 s later.
		waitUntil("Back to close the help text", 1000, this::atMainMenu);
	}
}
