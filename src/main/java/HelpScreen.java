/*
 * Shows the help text below the shared header, wrapped into lines when load runs, drawing as many
 * lines as fit starting at scrollPos. Up and down move scrollPos one line within bounds, the left
 * soft key returns to the menu, and release drops the lines so isReleased reports it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Help on the keys that each screen takes. Up and down scroll it a line at a time.
 */
public final class HelpScreen extends Canvas
{
	private MobilePet app = null;
	private GameAssets gameState = null;

	private String helpText = "MENU\nUp/Down choose an item and Select (right soft key) opens it. Show Pet (left soft key) goes back to your pet."
		+ "\n\nYOUR PET\nWait for the egg to hatch, then choose your pet's gender and name. Menu (left soft key) opens the menu."
		+ "\n\nPOWER-UP\nLeft/Right and Up steer the hamster, Down drops it faster. Catch the pills with its mouth before it hits the bench. Continue (right soft key) after each of the 3 attempts. Leaving the screen pauses the game: press 5 to go on."
		+ "\n\nLAB EXPERIMENT\nUp/Down change the bet and Generate (right soft key) spins the reels. Before the second generation 3, 6 and 9 hold the left, middle and right reels. After it 1, 4 and 7 nudge them, once a round."
		+ "\n\nSTORE ROOM\nUp/Down choose an item and Buy (right soft key) buys it with your coins."
		+ "\n\nMenu or Back (left soft key) returns to the menu from every screen.";

	private String[] lines = null;

	// The first line shown
	public int scrollPos = 0;

	public HelpScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets)
	{
		System.out.println("Constructing " + this.getClass().getName());
		setFullScreenMode(true);

		app = mainApp;
		gameState = gameAssets;
	}

	public final void load()
	{
		// Wraps the whole text to 146 pixels and splits it again on both the inserted and the
		// existing breaks, so each array entry is one drawn line; blank lines between sections
		// stay as empty entries.
		lines = StringUtil.split("\n", gameState.textRenderer.wrapText(helpText, 146));
	}

	public final void release()
	{
		lines = null;
	}

	public final boolean isReleased()
	{
		return lines == null;
	}

	private int visibleLines()
	{
		// For a 208-pixel-high screen with 16-pixel lines this gives (208 - 60) / 16 = 9 lines.
		return (getHeight() - 60) / gameState.textRenderer.lineHeight;
	}

	public final void paint(Graphics graphics)
	{
		int textY = gameState.drawScreen(graphics, this, "Help");

		for(int i = scrollPos; i < lines.length && i < scrollPos + visibleLines(); i++) {
			gameState.textRenderer.drawText(graphics, lines[i], 15, textY);
			textY += gameState.textRenderer.lineHeight;
		}

		gameState.drawLeftButton(graphics, this, "Menu");
	}

	public final void keyPressed(int keyCode)
	{
		if(gameState.isLeftKey(keyCode)) {
			app.showMenu();
			return;
		}

		int action = getGameAction(keyCode);
		// Down stops once the last line is on screen: with 40 lines and 9 visible, scrollPos goes
		// no further than 31, and when the text fits it never moves.
		if(action == Canvas.UP && scrollPos > 0) {
			scrollPos--;
		}
		else if(action == Canvas.DOWN && scrollPos < lines.length - visibleLines()) {
			scrollPos++;
		}
		repaint();
	}
}
