/*
 * Draws a full-screen canvas with three views: the main menu, a debug menu and a scrollable debug
 * log. It turns key presses into moves between these views or into calls on MobilePet and
 * PetEngine. The flags inSubMenu and inNestedMenu pick the view, and both menus share
 * selectedIndex. A modal dialog drawn over any view takes the next key press. load() must run
 * before the screen is painted, because paint draws titleImage and panelImage; release() drops
 * both and isReleased() reports that.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Canvas
{
	private MobilePet app = null;
	private GameAssets gameState = null;
	private PetEngine petEngine = null;

	private Image titleImage = null;
	private Image panelImage = null;

	/**
	 * Set from the JAD property in the constructor; it only decides whether the last main entry is
	 * shown and reachable. gameState.debugMode is a separate flag that picks the key codes for the
	 * soft keys.
	 */
	private boolean debugMode = false;

	private boolean inSubMenu = false;
	private boolean inNestedMenu = false;
	/**
	 * Number of log lines skipped at the top of the log view; UP and DOWN change it.
	 */
	private int scrollOffset = 0;

	/**
	 * The order must match the cases in the debug branch of activateSelection, which works by
	 * index.
	 */
	private String[] menuItems = {
		"Make Happy",
		"Make Sad",
		"Make Hungry",
		"Make Crazy",
		"Make Weak",
		"Quick Reset",
		"Loads'a Money",
		"Empty Suitcase",
		"View Debug Log"
	};

	/**
	 * Shared by both menus, so it is set to 0 on entering the debug menu and to the debug entry on
	 * leaving it.
	 */
	private int selectedIndex = 0;

	/**
	 * Entry 6 is rewritten with the current sound label, and entry 9 is used only in debug mode,
	 * so both positions must stay fixed.
	 */
	private String[] mainItems = {
		"Pet Info",
		"Power-Up",
		"Rocket Dash",
		"Lab Experiment",
		"Hamster Race",
		"Store Room",
		"Sound: On",
		"Help",
		"Exit",
		"** DEBUG **",
	};

	/**
	 * While set, the dialog covers the menu and the soft buttons, and keyPressed only clears it.
	 */
	private boolean showingDialog = false;
	private String dialogText = "";

	public MenuScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets)
	{
		System.out.println("Constructing " + this.getClass().getName());

		// determine if debug mode enabled
		try {
			// A missing property gives null, and the NullPointerException from toLowerCase lands
			// in the catch below, which leaves debugging off.
			if(mainApp.getAppProperty("x-sprite-debug").toLowerCase().equals("true")) {
				debugMode = true;
			}
		}
		catch(Exception e) {
			System.out.println("Unable to obtain debug JAD property, debugging disabled.");
		}

		// Fullscreen Requested
		setFullScreenMode(true);

		// attach the engine
		app = mainApp;
		gameState = gameAssets;
		this.petEngine = petEngine;
		
		// Show the current sound setting
		if(this.gameState.soundOn)
		{
			// Only 33 and 66 have their own labels; any other level while sound is on reads as
			// loud.
			if (this.gameState.sfxLevel == 33)
				mainItems[6] = "Sound: On (quiet)";
			else if (this.gameState.sfxLevel == 66)
				mainItems[6] = "Sound: On (medium)";
			else
				mainItems[6] = "Sound: On (loud)";
			
		}
		else
		{
			mainItems[6] = "Sound: Off";
		}
	}

	public final void load() {
		titleImage = gameState.loadImage("/menu_title.png");
		panelImage = gameState.loadImage("/game_panel.png");
	}

	public final void release() {
		panelImage = null;
		titleImage = null;

		if(gameState.gcEnabled) {
			System.gc();
		}
	}

	/**
	 * Only titleImage is checked, which works because load and release always set both images
	 * together.
	 */
	public final boolean isReleased() {
		if(titleImage == null) {
			return true;
		}

		return false;
	}

	public final void paint(Graphics graphics)
	{
		// Draw the background and the frame
		graphics.drawImage(gameState.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Top-left corner that centres the frame; for example, a 240-wide screen with a 200-wide
		// frame gives centerX 20.
		int centerX = (getWidth() - gameState.frameImage.getWidth()) / 2;
		int centerY = (getHeight() - gameState.frameImage.getHeight()) / 2;
		
		graphics.drawImage(gameState.frameImage, centerX, centerY, Graphics.TOP | Graphics.LEFT);

		// Puts the title across the frame's top edge, clamped to 2 px so a tall title is not drawn
		// off the screen.
		int textY = centerY - titleImage.getHeight() / 2;

		if(textY < 2)
		{
			textY = 2;
		}
		
		// Draw the title image
		graphics.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, textY, Graphics.TOP | Graphics.LEFT);

		// The first menu row starts 5 px below the lower half of the title.
		textY = centerY + titleImage.getHeight() / 2 + 5;

		if(inSubMenu)
		{

			if(inNestedMenu)
			{
				// draw the visible lines of the debug log
				int startPos = 0;
				boolean stringEnd = false;
				int segment = 0;
				
				String textBlob = gameState.infoText;
				
				while(stringEnd==false)
				{
					int index = textBlob.indexOf("\n", startPos);
					
					if(index>=0)
					{
						segment++;
						// Check in the scroll range
						if(segment > scrollOffset && (segment - scrollOffset) <= 13)
						{
							// draw the log line
							gameState.textRenderer.drawText(graphics, textBlob.substring(startPos, index), centerX+10, textY);

							// increase the y
							textY += (gameState.textRenderer.lineHeight);
						}	
					}
					else
					{
						stringEnd = true;
					}
					
					// When no newline is found, index is -1, but the loop has already been told to
					// stop.
					startPos = index+1;
						
				}
			}
			else
			{
				// draw the debug menu centred
				for(int i = 0; i < menuItems.length; i++) {
					// The highlighted entry uses the highlight font and sits 2 px higher than the
					// normal rows.
					if(selectedIndex == i) {
						// do hightlight item text
						gameState.highlightFont.drawText(graphics, menuItems[i], (getWidth() - gameState.highlightFont.textWidth(menuItems[i])) / 2, textY - 2);
					}
					else {
						// do normal item text
						gameState.textRenderer.drawText(graphics, menuItems[i], (getWidth() - gameState.textRenderer.textWidth(menuItems[i])) / 2, textY);
					}

					// increase the y
					textY += 13;
				}
			}
		}
		else
		{
			// draw the main menu centred, the last item only in debug mode
			for(int i = 0; i < mainItems.length; i++) {

				// The hidden entry is skipped before textY advances, so it leaves no blank row.
				if(i == mainItems.length - 1 && debugMode != true)
				{
					continue;
				}

				if(selectedIndex == i) {
					// do hightlight item text
					gameState.highlightFont.drawText(graphics, mainItems[i], (getWidth() - gameState.highlightFont.textWidth(mainItems[i])) / 2, textY - 2);
				}
				else {
					// do normal item text
					gameState.textRenderer.drawText(graphics, mainItems[i], (getWidth() - gameState.textRenderer.textWidth(mainItems[i])) / 2, textY);
				}

				// increase the y
				textY += 13;
			}
		}
		
		
		// do we need to show a dialog?
		if(showingDialog) {
			// draw the dialog
			centerX = (getWidth() - panelImage.getWidth()) / 2;
			centerY = (getHeight() - panelImage.getHeight()) / 2;
			graphics.drawImage(panelImage, centerX, centerY, Graphics.TOP | Graphics.LEFT);

			// Wrap the text and split it into lines
			String dialogText = gameState.textRenderer.wrapText(this.dialogText, 130);
			String [] dialogTextArray = StringUtil.split("\n", dialogText);
			// Each line takes lineHeight + 3, and the block is centred vertically; 4 lines with
			// lineHeight 10 take 52, so on a 320-high screen drawing starts at y 134.
			int dialogTextHeight = dialogTextArray.length * (gameState.textRenderer.lineHeight+3);
			textY = (getHeight() - dialogTextHeight) / 2;

			for(int i=0; i < dialogTextArray.length; i++)
			{
				// Center text horizontally
				gameState.textRenderer.drawText(graphics, dialogTextArray[i], (getWidth() - gameState.textRenderer.textWidth(dialogTextArray[i])) / 2, textY);

				// Increase Y
				textY += gameState.textRenderer.lineHeight + 3;
			}
		}
		else {
			// draw software buttons
			if(inSubMenu) {
				// The log view shows only Back, because Select does not change it.
				if(!inNestedMenu) {
					gameState.drawRightButton(graphics, this, "Select");
				}
				gameState.drawLeftButton(graphics, this, "Back");
			}
			else {
				gameState.drawRightButton(graphics, this, "Select");
				gameState.drawLeftButton(graphics, this, "Show Pet");
			}
		}
	}

	private void activateSelection() {
		// activate current selection
		if(inSubMenu) {
			// Each debug action applies and then leaves for the pet screen, unless it opened the
			// log view, which stays in the submenu.
			switch(selectedIndex) {
			case 0:
				// make happy
				petEngine.adjustStats(100, 0, 0, 100);
				break;
			case 1:
				// make sad
				petEngine.adjustStats(0, 0, 0, 100);
				break;
			case 2:
				// make hungry
				petEngine.adjustStats(100, 100, 0, 100);
				break;
			case 3:
				// make crazy
				petEngine.adjustStats(100, 0, 100, 100);
				break;
			case 4:
				// make weak
				petEngine.adjustStats(100, 0, 0, 0);
				break;
			case 5:
				// quick reset
				app.resumeGame();
				petEngine.quickReset();
				break;
			case 6:
				// ++money
				petEngine.addCoins(10000);
				break;
			case 7:
				// empty suitcase
				petEngine.emptySuitcase();
				break;
			case 8:
				// view debug log
				inNestedMenu = true;
				scrollOffset = 0;
				break;
			}

			// leave the debug menu and show the pet
			if(!inNestedMenu) {
				inSubMenu = false;
				app.showPet();
			}
			repaint();
			return;
		}
		else
		{
			// Every activity entry checks first whether the pet is born and then whether it is
			// named. Some activities also refuse certain mood values. Each refusal shows a dialog
			// instead of switching screens.
			switch(selectedIndex) {
			case 0:
				app.showPet();
				break;
			case 1:
				if(!petEngine.isBorn())
				{
					showingDialog = true;
					dialogText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
				}
				else if(!petEngine.isNamed())
				{
					showingDialog = true;
					dialogText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
				}
				else if(petEngine.mood==3) {
					showingDialog = true;
					dialogText = "Oh Dear! Your pet is too crazy to eat! You can to calm it down by experimenting or exercising.\n\nPress Any Key";
				}
				else
				{
					app.showStore();
				}
				break;
			case 2:
				if(!petEngine.isBorn())
				{
					showingDialog = true;
					dialogText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
				}
				else if(!petEngine.isNamed())
				{
					showingDialog = true;
					dialogText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
				}
				else if(petEngine.mood==4) {
					showingDialog = true;
					dialogText = "Sorry, your pet is too weak to play. Try giving it some exercise to boost its strength.\n\nPress Any Key";
				}
				else if(petEngine.mood==3) {
					showingDialog = true;
					dialogText = "Oh Dear! Your pet is too crazy to play! You can to calm it down by experimenting or exercising.\n\nPress Any Key";
				}
				else if(petEngine.mood==2) {
					showingDialog = true;
					dialogText = "Sorry, your pet can't play on an empty tummy. Feed it some food to give it energy.\n\nPress Any Key";
				}
				else
				{
					app.showLab();
				}
				break;
			case 3:
				if(!petEngine.isBorn())
				{
					showingDialog = true;
					dialogText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
				}
				else if(!petEngine.isNamed())
				{
					showingDialog = true;
					dialogText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
				}
				else if(petEngine.mood==2) {
					showingDialog = true;
					dialogText = "Sorry, your pet can't exercise on an empty tummy. Feed it some food to give it energy.\n\nPress Any Key";
				}
				else
				{
					app.showHamster();
				}
				break;
			case 4:
				if(!petEngine.isBorn())
				{
					showingDialog = true;
					dialogText = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.\n\nPress Any Key";
				}
				else if(!petEngine.isNamed())
				{
					showingDialog = true;
					dialogText = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
				}
				else
				{
					app.showRace();
				}
				break;
			case 5:
				if(!petEngine.isBorn())
				{
					showingDialog = true;
					dialogText = "You'll need to wait for your pet to be born before you can start shopping. To do this select 'Show Pet'.\n\nPress Any Key";
				}
				else if(!petEngine.isNamed())
				{
					showingDialog = true;
					dialogText = "You'll need to name your pet before you start shopping. To do this select 'Show Pet' and choose its gender and name.\n\nPress Any Key";
				}
				else
				{
					app.showRoom();
				}
				break;
			// Cycles the sound setting: off, then 33, 66, 100 and back to off. For example, at 66
			// one press gives 100 and the next turns sound off. The label for entry 6 is then
			// rebuilt the same way as in the constructor.
			case 6:
				
				// Rotate sound
				if (gameState.soundOn)
				{
					if(this.gameState.sfxLevel == 33)
					{
						this.gameState.sfxLevel = 66;
					}
					else if(this.gameState.sfxLevel == 66)
					{
						this.gameState.sfxLevel = 100;
					}
					else
					{
						this.gameState.soundOn = false;
					}
				}
				else
				{
					this.gameState.soundOn = true;
					this.gameState.sfxLevel = 33;
				}
				
				// Set sound rotate state
				if (gameState.soundOn)
				{
					if (this.gameState.sfxLevel == 33)
						mainItems[6] = "Sound: On (quiet)";
					else if (this.gameState.sfxLevel == 66)
						mainItems[6] = "Sound: On (medium)";
					else
						mainItems[6] = "Sound: On (loud)";
					
				}
				else
				{
					mainItems[6] = "Sound: Off";
				}
				
				// Both the on/off flag and the volume are passed to the player, so the volume is
				// set even when sound is off.
				gameState.soundPlayer.enabled = gameState.soundOn;
				gameState.soundPlayer.setVolume(gameState.sfxLevel);
				
				break;
			case 7:
				app.showHelp();
				break;
			case 8:
				app.shutDown();
				break;
			// Reached only in debug mode, because navigation skips index 9 otherwise; it opens the
			// debug menu at its first entry.
			case 9:
				selectedIndex = 0;
				inSubMenu = true;
			}
		}

		// serviceRepaints makes the new state appear before this method returns.
		repaint();
		serviceRepaints();
	}

	public final void keyReleased(int keyCode)
	{

	}

	public final void keyPressed(int keyCode)
	{
		// ditch out of the dialog first
		if(showingDialog) {
			// The key that closes the dialog is used up and does nothing else.
			showingDialog = false;

			repaint();
			return;
		}

		// check for back key
		if((!gameState.debugMode && keyCode == -6) || (gameState.debugMode && (keyCode == -21 || keyCode == 21))) {

			// Back key: -6 normally, -21 or 21 when gameState.debugMode is set. It steps out one
			// level: from the log to the debug menu, from the debug menu to the main menu, and
			// from the main menu to the main game screen.
			if(inNestedMenu) {
				inNestedMenu = false;

				repaint();
				return;
			}
			else if(inSubMenu) {
				inSubMenu = false;
				// Leaves the cursor on the debug entry that was used to enter the submenu.
				selectedIndex = mainItems.length - 1;

				repaint();
				return;
			}
			
			// back to main game screen
			app.showMain();

			return;
		}

		// check for menu select key
		if((!gameState.debugMode && keyCode == -7) || (gameState.debugMode && (keyCode == -22 || keyCode == 22))) {
			// Select key: -7 normally, -22 or 22 when gameState.debugMode is set.
			activateSelection();
			return;
		}

		// All other keys are mapped to game actions, so arrows, keypad and fire work alike.
		switch(getGameAction(keyCode))
		{
		case Canvas.UP:

			// Checking in the correct menu
			if(inSubMenu) {
				if(inNestedMenu) {
					if(scrollOffset > 0) {
						scrollOffset--;
					}
				}
				else
				{
					// Wraps around, so UP on the first debug entry moves to "View Debug Log".
					selectedIndex = selectedIndex == 0 ? menuItems.length - 1 : selectedIndex - 1;
				}
			}
			else if(debugMode) {
				selectedIndex = selectedIndex == 0 ? mainItems.length - 1 : selectedIndex - 1;
			}
			else {
				// Without debug mode the cursor wraps to length - 2, which is "Exit", so the
				// hidden entry is never selected; UP from 0 gives 8.
				selectedIndex = selectedIndex == 0 ? mainItems.length - 2 : selectedIndex - 1;
			}

			break;

		case Canvas.DOWN:
			if(inSubMenu) {

				if(inNestedMenu)
				{
					// No upper limit is set here; once the offset passes the number of log lines,
					// paint draws no log lines.
					scrollOffset++;
				}
				else
				{
					selectedIndex = selectedIndex == menuItems.length - 1 ? 0 : selectedIndex + 1;
				}
			}
			else if(debugMode) {

				selectedIndex = selectedIndex == mainItems.length - 1 ? 0 : selectedIndex + 1;
			}
			else {
				// Wraps from "Exit" (index 8) back to 0, again skipping the hidden entry.
				selectedIndex = selectedIndex == mainItems.length - 2 ? 0 : selectedIndex + 1;
			}
			break;

		case Canvas.FIRE:
			activateSelection();

			break;
		}

		repaint();
		serviceRepaints();

	}
}
