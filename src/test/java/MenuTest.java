/*
 * Drives the game's main menu through Phone, pressing keys as a player would and reading the
 * menu's private fields, such as selectedIndex, showingDialog and mainItems, by reflection. Each
 * test starts a fresh game at the main screen, opens the menu and checks one behaviour: dialogs
 * that block items, wrapping selection, the sound cycle, the store, help, the loaded games and the
 * debug menu. Phone.select only presses down, so reaching an item above the current one relies on
 * the menu wrapping past Exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	/**
	 * Selects the menu item and checks that a dialog with the text opens, and that any key then
	 * closes it and leaves the menu shown.
	 */
	private static void assertGated(Phone phone, int item, String text) throws Exception
	{
		MenuScreen menu = phone.waitFor(MenuScreen.class);
		phone.select(item);
		assertEquals(Boolean.TRUE, Phone.get(menu, "showingDialog"));
		// The dialog text is also the failure message, so a mismatch shows what the dialog
		// actually said.
		assertTrue((String) Phone.get(menu, "dialogText"), ((String) Phone.get(menu, "dialogText")).indexOf(text) >= 0);
		// '0' is neither a soft key nor an arrow key, so this checks that an ordinary key is
		// enough to dismiss the dialog.
		phone.press('0');
		assertEquals(Boolean.FALSE, Phone.get(menu, "showingDialog"));
		// Dismissing the dialog must not navigate away: the same menu instance stays on the
		// display.
		assertSame(menu, phone.current());
	}

	@Test
	public void gameItemsAreGatedByDialogsThatAnyKeyCloses() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.engine();
		phone.menu();

		// A fresh game starts before the hatch, so item 1 is blocked by the unborn pet.
		assertGated(phone, 1, "wait for your pet to be born");
		// At HATCH_SECONDS the pet counts as born but has no name yet, and that now gates item 5.
		engine.age = PetEngine.HATCH_SECONDS;
		assertGated(phone, 5, "name your pet");
		// pet() also sets the name and gender, which clears the naming gate before the stat checks
		// below.
		phone.pet();

		// weak goes before crazy, crazy before hungry, and hungry before sad
		engine.adjustStats(0, 100, 100, 0);
		// Going from item 5 to item 2 takes six down presses that wrap past Exit at 8 back to 0.
		assertGated(phone, 2, "too weak to play");
		engine.adjustStats(0, 100, 100, 100);
		assertGated(phone, 1, "too crazy to eat");
		// Each adjustStats call differs from the one before in a single argument, so each step
		// checks that one changed stat is enough to change which dialog is shown.
		engine.adjustStats(0, 100, 0, 100);
		assertGated(phone, 3, "can't exercise on an empty tummy");
	}

	@Test
	public void theMenuWrapsAndShowPetGoesBackToTheMainScreen() throws Exception
	{
		Phone phone = Phone.startGame(false);
		MenuScreen menu = phone.menu();

		// the debug item stays hidden: up from the first item wraps to Exit
		phone.press(Phone.UP);
		// Index 8 is Exit, the last of nine items; index 9 appears only in debug mode, as the last
		// test shows.
		assertEquals(8, Phone.number(menu, "selectedIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, Phone.number(menu, "selectedIndex"));

		// The left soft key acts as Show Pet and leaves the menu for the main game screen.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(MainGameScreen.class);
	}

	@Test
	public void petInfoOpensAndReturnsToTheMenu() throws Exception
	{
		Phone phone = Phone.startGame(false);
		phone.menu();
		phone.select(0);
		phone.waitFor(PetScreen.class);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(MenuScreen.class);
	}

	@Test
	public void soundGoesQuietMediumLoudOffAndQuietAgain() throws Exception
	{
		Phone phone = Phone.startGame(false);
		MenuScreen menu = phone.menu();
		GameAssets assets = phone.assets();
		String[] labels = { "Sound: On (medium)", "Sound: On (loud)", "Sound: Off", "Sound: On (quiet)" };
		int[] volumes = { 66, 100, 100, 33 };

		// Before any selection the label reads quiet, and each select of item 6 advances it one
		// step.
		assertEquals("Sound: On (quiet)", ((String[]) Phone.get(menu, "mainItems"))[6]);
		for(int i = 0; i < labels.length; i++) {
			phone.select(6);
			assertEquals(labels[i], ((String[]) Phone.get(menu, "mainItems"))[6]);
			// Only the Off step, at i == 2, disables the player, and its volume stays at 100 from
			// the loud step instead of dropping.
			assertEquals(i != 2, assets.soundPlayer.enabled);
			assertEquals(volumes[i], Phone.number(assets.soundPlayer, "volume"));
		}
	}

	@Test
	public void theStoreRoomSellsItemsForCoins() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.pet();
		phone.menu();
		phone.select(5);
		RoomScreen room = phone.waitFor(RoomScreen.class);

		// 10 coins don't buy a Super Rope
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(10, engine.coins);
		assertEquals(0, engine.getItemCount("Super Rope"));
		// The refusal leaves the coins and the stock unchanged and gives the 100-coin price in the
		// room's message.
		assertTrue(((String) Phone.get(room, "message")).startsWith("You need 100 coins"));

		engine.coins = 160;
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT_SOFT);
		// From 160 coins the rope takes 100, and after moving down the Lucky Charm leaves 10, so
		// the charm costs 50.
		assertEquals(10, engine.coins);
		assertEquals(1, engine.getItemCount("Super Rope"));
		assertEquals(1, engine.getItemCount("Lucky Charm"));

		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(MenuScreen.class);
	}

	@Test
	public void helpScrollsAndStartsFromTheTopOnEachVisit() throws Exception
	{
		Phone phone = Phone.startGame(false);
		phone.menu();
		phone.select(7);
		HelpScreen help = phone.waitFor(HelpScreen.class);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.UP);
		// Two downs and one up leave the scroll at 1, so up moves back as well as down moving
		// forward.
		assertEquals(1, help.scrollPos);

		phone.press(Phone.LEFT_SOFT);
		phone.select(7);
		assertEquals(0, phone.waitFor(HelpScreen.class).scrollPos);
	}

	@Test
	public void rocketDashAndHamsterRaceOpenThroughTheLoaderAndReturn() throws Exception
	{
		Phone phone = Phone.startGame(false);
		phone.pet();
		phone.menu();

		phone.select(2);
		phone.waitFor(LabScreen.class);
		// The background image is null while the lab is shown and is set again once the menu is
		// back.
		assertNull(phone.assets().background);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(MenuScreen.class);
		assertNotNull(phone.assets().background);

		phone.select(4);
		phone.waitFor(RaceScreen.class);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(MenuScreen.class);
	}

	@Test
	public void theDebugMenuChangesThePet() throws Exception
	{
		Phone phone = Phone.startGame(true);
		PetEngine engine = phone.pet();
		MenuScreen menu = phone.menu();

		// in debug mode up from the first item wraps to the debug item
		phone.press(Phone.UP);
		// Debug mode adds a tenth item at index 9, so wrapping up lands there instead of on Exit.
		assertEquals(9, Phone.number(menu, "selectedIndex"));

		// Make Happy, Sad, Hungry, Crazy and Weak give the moods 0 to 4
		for(int mood = 0; mood < 5; mood++) {
			debugItem(phone, mood);
			assertEquals(mood, engine.mood);
		}

		engine.addItem("Lucky Charm");
		debugItem(phone, 6);
		// Item 6 adds 10000 coins to the starting 10.
		assertEquals(10010, engine.coins);
		debugItem(phone, 7);
		// Item 7 empties the inventory that addItem filled.
		assertEquals(0, engine.getItemCount("Lucky Charm"));
		debugItem(phone, 5);
		assertFalse(engine.isNamed());
		// Item 5 resets the pet: the name is gone and the coins are back to the starting 10, which
		// undoes item 6.
		assertEquals(10, engine.coins);

		// View Debug Log scrolls, and Back leaves it, then the debug menu
		phone.select(9);
		phone.select(8);
		// Item 8 of the debug menu opens the log as a nested menu inside the debug sub-menu.
		assertEquals(Boolean.TRUE, Phone.get(menu, "inNestedMenu"));
		phone.press(Phone.DOWN);
		assertEquals(1, Phone.number(menu, "scrollOffset"));
		phone.press(Phone.LEFT_SOFT);
		// Each left soft press backs out one level, first from the log, then from the debug
		// sub-menu, ending on the same main menu.
		assertEquals(Boolean.FALSE, Phone.get(menu, "inNestedMenu"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Boolean.FALSE, Phone.get(menu, "inSubMenu"));
		assertSame(menu, phone.current());
	}

	/**
	 * Opens the debug menu, selects the item, and comes back from the Pet Info that follows.
	 */
	private static void debugItem(Phone phone, int item) throws Exception
	{
		phone.select(9);
		phone.select(item);
		phone.waitFor(PetScreen.class);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(MenuScreen.class);
	}
}
