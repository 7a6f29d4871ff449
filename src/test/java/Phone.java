import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MobilePet in MicroEmulator's Headless, in this JVM, and presses keys on the
 * screen that the display shows, as a player would.
 */
final class Phone
{
	/**
	 * Key codes the phone sends for the soft keys and arrows; digits are pressed by their
	 * character, as '5'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	final MobilePet midlet;

	private Phone(MobilePet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Starts the MIDlet from the built JAD, with x-sprite-debug set to debug.
	 */
	static Phone start(boolean debug) throws Exception
	{
		// A temporary copy lets each test set the debug property without changing the built JAD.
		File jad = File.createTempFile("MobilePet", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		// The replace only matches this exact text; if the built JAD words it otherwise, the built
		// value stays.
		writer.write(new String(java.nio.file.Files.readAllBytes(new File("target/MobilePet.jad").toPath()), "UTF-8")
				.replace("x-sprite-debug: false", "x-sprite-debug: " + debug));
		writer.close();

		// At most three starts; the third is returned even if its resources are still missing.
		for(int tries = 1;; tries++) {
			// the phone ends the MIDlet of the test before, so that its threads don't take the display
			final MIDlet before = MIDletBridge.getCurrentMIDlet();
			if(before instanceof MobilePet && MIDletBridge.getMIDletContext(before) != null) {
				onPhone(() -> {
					try {
						MIDletBridge.getMIDletAccess(before).destroyApp(true);
					}
					catch(Exception e) {
						// MobilePet declares, but never throws, MIDletStateChangeException
					}
				});
			}
			// The system class loader gives the MIDlet the same classes as the test, so the cast
			// to MobilePet and the field reads work.
			onPhone(() -> Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "MobilePet" }));
			Phone phone = started(before);

			// A later Headless start in the same JVM can have the loader read the jar before the
			// phone has made the MIDlet current, and Headless then finds no resources: start again.
			phone.waitFor(IntroScreen.class);
			// A null background is the sign that the jar's resources were not found.
			if(phone.assets().background != null || tries == 3) {
				return phone;
			}
		}
	}

	private static Phone started(final MIDlet before) throws Exception
	{
		// Checking against the MIDlet from before keeps a MIDlet that is still ending from being
		// taken as the new one.
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof MobilePet);
		return new Phone((MobilePet) MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Once the MIDlet has ended, has the same phone, with the same record stores, start it again.
	 */
	static Phone relaunch() throws Exception
	{
		// Once the MIDlet has ended, the launcher is current, and initMIDlet starts the MIDlet
		// again.
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		MIDlet launcher = MIDletBridge.getCurrentMIDlet();
		onPhone(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
		return started(launcher);
	}

	/**
	 * Starts the MIDlet and goes through the intro and the splash to the main game screen.
	 */
	static Phone startGame(boolean debug) throws Exception
	{
		Phone phone = start(debug);
		phone.press('5');
		phone.waitFor(ImageScreen.class);
		phone.press('5');
		phone.waitFor(MainGameScreen.class);
		return phone;
	}

	/**
	 * Goes from the main game screen to the main menu.
	 */
	MenuScreen menu() throws Exception
	{
		press(LEFT_SOFT);
		return waitFor(MenuScreen.class);
	}

	/**
	 * Moves the menu's selection down to the item and selects it.
	 */
	void select(int item) throws Exception
	{
		MenuScreen menu = waitFor(MenuScreen.class);
		// The loop only presses down and relies on the wrap; the item must exist in the menu
		// shown, or it never ends.
		while(((Integer) get(menu, "selectedIndex")).intValue() != item) {
			press(DOWN);
		}
		press(RIGHT_SOFT);
	}

	/**
	 * Makes the pet born and named, as the main game screen would.
	 */
	PetEngine pet() throws Exception
	{
		PetEngine engine = engine();
		// The fields are set directly, with no form shown.
		engine.name = "Nibbles";
		engine.gender = "Boy";
		engine.age = PetEngine.HATCH_SECONDS;
		return engine;
	}

	/**
	 * Makes the game's random numbers the given ones, in turn.
	 */
	void script(final int... values) throws Exception
	{
		// Only nextInt(int) is scripted, and its bound is ignored. Each value must fit what the
		// game asks for, and a call beyond the last value throws.
		assets().generator = new Random() {
			int next = 0;
			public int nextInt(int n) {
				return values[next++];
			}
		};
	}

	/**
	 * Runs what the phone does when it starts or ends a MIDlet on a thread of its own, since the
	 * phone remembers, for each thread, the MIDlet that it last started there.
	 */
	static void onPhone(Runnable action) throws Exception
	{
		Thread thread = new Thread(action);
		thread.start();
		thread.join();
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		// Up to 1000 polls of 10 ms, about 10 s; the final check makes a timeout fail the test.
		for(int i = 0; i < 1000 && !condition.call().booleanValue(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.call().booleanValue());
	}

	static int number(Object owner, String name) throws Exception
	{
		return ((Integer) get(owner, name)).intValue();
	}

	DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Presses and releases a key, and returns once the phone has handled both.
	 */
	void press(int keyCode) throws Exception
	{
		DisplayAccess access = access();
		access.keyPressed(keyCode);
		// Both events are sent before one settle, so a press and release count as one key.
		access.keyReleased(keyCode);
		settle(access.getDisplay());
	}

	/**
	 * Chooses the command with the given label on the screen shown, as the phone's soft key does.
	 */
	void choose(String label) throws Exception
	{
		// getCommands is not public in Displayable, so it is reached by reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(current());
		for(int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			// Every command with the label fires; if none match, nothing happens and nothing
			// fails.
			if(command.getLabel().equals(label)) {
				access().commandAction(command, current());
			}
		}
		settle();
	}

	void hold(int keyCode, long millis) throws Exception
	{
		access().keyPressed(keyCode);
		Thread.sleep(millis);
		access().keyReleased(keyCode);
		settle();
	}

	/**
	 * Waits until the phone has handled every event sent before this call.
	 */
	void settle() throws Exception
	{
		settle(Display.getDisplay(midlet));
	}

	private static void settle(Display display) throws Exception
	{
		final boolean[] done = { false };
		// callSerially runs after the events already queued, so done shows they have been handled.
		// After 5 s the method returns anyway.
		display.callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		for(int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until the display shows a screen of the given type, and returns it.
	 */
	<T> T waitFor(Class<T> type) throws Exception
	{
		for(int i = 0; i < 1000; i++) {
			Displayable shown = current();
			// getCurrent can name a screen before it is shown, so isShown is checked as well.
			if(type.isInstance(shown) && shown.isShown()) {
				settle();
				return type.cast(shown);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("expected " + type.getName() + " but the phone shows " + current());
	}

	PetEngine engine() throws Exception
	{
		return (PetEngine) get(midlet, "petEngine");
	}

	GameAssets assets() throws Exception
	{
		return (GameAssets) get(midlet, "gameState");
	}

	static Object get(Object owner, String name) throws Exception
	{
		// Only fields declared on the object's own class are found, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
