/*
 * Covers the pet's life outside the menu: hatching and naming on a fresh start, saving on exit and
 * loading on the next start, and the MIDlet being paused, resumed or ended. Tests run the real
 * MIDlet through Phone and read engine and asset fields directly, polling for changes driven by
 * the engine's clock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theEggHatchesAndIsNamed() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.engine();
		assertFalse(engine.isBorn());
		// A fresh start finds no record to load, so the info text reports no saved pet.
		assertTrue(phone.assets().infoText.indexOf("No saved pet") >= 0);

		// the egg hatches on the engine's clock, and the main screen asks for a name by itself
		Form form = phone.waitFor(Form.class);
		// waitFor polls for up to ten seconds, which gives the engine's clock time to reach the
		// hatch.
		assertTrue(engine.isBorn());

		// an empty name is refused and the form stays
		phone.choose("OK");
		assertSame(form, phone.current());
		assertFalse(engine.isNamed());

		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((TextField) form.get(1)).setString("Nibbles");
		// Index 1 of the choice group is Girl, as the gender check below confirms.
		phone.choose("OK");
		phone.waitFor(MainGameScreen.class);
		assertEquals("Nibbles", engine.name);
		assertEquals("Girl", engine.gender);
	}

	@Test
	public void exitSavesThePetAndTheNextStartLoadsIt() throws Exception
	{
		Phone phone = Phone.startGame(false);
		phone.pet().coins = 42;
		phone.menu();
		// Item 8 is Exit, and choosing it saves the pet before the MIDlet ends.
		phone.select(8);
		assertTrue(phone.assets().infoText.indexOf("Saved pet: Nibbles") >= 0);

		// relaunch keeps the emulator's record stores, so the 42 coins must come back from the
		// save.
		Phone next = Phone.relaunch();
		next.waitFor(IntroScreen.class);
		next.press('5');
		next.waitFor(ImageScreen.class);
		next.press('5');
		next.waitFor(MainGameScreen.class);
		assertEquals("Nibbles", next.engine().name);
		assertEquals(42, next.engine().coins);
		assertTrue(next.assets().infoText.indexOf("Loaded pet: Nibbles") >= 0);
	}

	@Test
	public void thePhoneEndsTheMidletWhileTheIntroIsShown() throws Exception
	{
		final Phone phone = Phone.start(false);
		final Exception[] thrown = { null };
		Phone.onPhone(() -> {
			try {
				org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
			}
			catch(Exception e) {
				thrown[0] = e;
			}
		});
		// Ending the MIDlet during the intro must not throw, and the MIDlet must stop being
		// current.
		assertNull(thrown[0]);
		Phone.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void resumeGameStartsTheClockAgainAndPauseGameSavesAndEnds() throws Exception
	{
		Phone phone = Phone.startGame(false);
		final PetEngine engine = phone.pet();

		engine.pause();
		final int age = engine.age;
		Thread.sleep(1500);
		// The age is read before and after a 1.5 second sleep, and equal values show that the
		// paused clock did not tick.
		assertEquals(age, engine.age);
		// resumeGame and pauseGame are queued with callSerially so that they run on the display's
		// event thread.
		Display.getDisplay(phone.midlet).callSerially(() -> phone.midlet.resumeGame());
		Phone.waitUntil(() -> engine.age > age);

		Display.getDisplay(phone.midlet).callSerially(() -> phone.midlet.pauseGame());
		Phone.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
		// pauseGame saves the pet before the MIDlet ends.
		assertTrue(phone.assets().infoText.indexOf("Saved pet: Nibbles") >= 0);
	}
}
