/*
 * Rebuilds the pet's details as text on every paint from the shared PetEngine fields, wraps them
 * to 150 pixels and draws them one line at a time below the header. The loaded flag is only what
 * load, release and isReleased report; the left soft key returns to the menu.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pet Info: the pet's name, gender, age, mood, stats, money and suitcase.
 */
public final class PetScreen extends Canvas
{
	private MobilePet app = null;
	private GameAssets gameState = null;
	private PetEngine petEngine = null;

	private boolean loaded = false;

	public PetScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets)
	{
		System.out.println("Constructing " + this.getClass().getName());
		setFullScreenMode(true);

		app = mainApp;
		gameState = gameAssets;
		this.petEngine = petEngine;
	}

	public final void load()
	{
		loaded = true;
	}

	public final void release()
	{
		loaded = false;
	}

	public final boolean isReleased()
	{
		return !loaded;
	}

	public final void paint(Graphics graphics)
	{
		int textY = gameState.drawScreen(graphics, this, "Pet Info");

		String suitcase = "";
		for(Enumeration items = petEngine.suitcase.keys(); items.hasMoreElements();) {
			String item = (String) items.nextElement();
			// Builds text such as "Super Rope x1, Lucky Charm x2"; the comma goes in only once
			// something is already there, and the order is whatever the Hashtable enumerates.
			suitcase = suitcase + (suitcase.length() > 0 ? ", " : "") + item + " x" + petEngine.getItemCount(item);
		}

		// Name and gender show "-" until the pet is named, and the mood only once it is born; age
		// counts seconds, so 125 shows as "2 min 5 s".
		String text = "Name: " + (petEngine.isNamed() ? petEngine.name : "-")
			+ "\nGender: " + (petEngine.isNamed() ? petEngine.gender : "-")
			+ "\nAge: " + (petEngine.age / 60) + " min " + (petEngine.age % 60) + " s"
			+ "\nMood: " + (petEngine.isBorn() ? PetEngine.MOODS[petEngine.mood] : "Not born yet")
			+ "\nHappiness: " + petEngine.happiness
			+ "\nHunger: " + petEngine.hunger
			+ "\nCraziness: " + petEngine.craziness
			+ "\nStrength: " + petEngine.strength
			+ "\nCoins: " + petEngine.coins
			+ "\nPoints: " + petEngine.points
			+ "\nSuitcase: " + (suitcase.length() > 0 ? suitcase : "empty");

		String[] lines = StringUtil.split("\n", gameState.textRenderer.wrapText(text, 150));
		for(int i = 0; i < lines.length; i++) {
			gameState.textRenderer.drawText(graphics, lines[i], 15, textY);
			textY += gameState.textRenderer.lineHeight;
		}

		gameState.drawLeftButton(graphics, this, "Menu");
	}

	public final void keyPressed(int keyCode)
	{
		if(gameState.isLeftKey(keyCode)) {
			app.showMenu();
		}
	}
}
