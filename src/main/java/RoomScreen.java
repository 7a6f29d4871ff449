/*
 * Lists the items with their prices and held counts, highlights the selected one and shows a
 * message under them. Buy (right soft key) checks the coins, then takes the price and adds one
 * item to the suitcase through PetEngine; Up or Down changes the selection and clears the message.
 * The message is also the load marker: load sets it empty, release sets it null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Store Room: the items that the games read, bought with coins into the suitcase.
 */
public final class RoomScreen extends Canvas
{
	private MobilePet app = null;
	private GameAssets gameState = null;
	private PetEngine petEngine = null;

	// Power-Up reads the Super Rope, Lab Experiment the Lucky Charm
	private String[] items = { "Super Rope", "Lucky Charm" };
	private int[] prices = { 100, 50 };

	private int selectedIndex = 0;
	private String message = null;

	public RoomScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets)
	{
		System.out.println("Constructing " + this.getClass().getName());
		setFullScreenMode(true);

		app = mainApp;
		gameState = gameAssets;
		this.petEngine = petEngine;
	}

	public final void load()
	{
		message = "";
	}

	public final void release()
	{
		message = null;
	}

	public final boolean isReleased()
	{
		return message == null;
	}

	public final void paint(Graphics graphics)
	{
		int textY = gameState.drawScreen(graphics, this, "Store Room");

		gameState.textRenderer.drawText(graphics, "Coins: " + petEngine.coins, 15, textY);
		// A blank line separates the coins from the list; each item then takes three lines: its
		// price, its count and a gap.
		textY += gameState.textRenderer.lineHeight * 2;

		for(int i = 0; i < items.length; i++) {
			GameFont font = i == selectedIndex ? gameState.highlightFont : gameState.textRenderer;
			font.drawText(graphics, items[i] + ": " + prices[i] + " coins", 15, textY);
			textY += font.lineHeight;
			font.drawText(graphics, "In your suitcase: " + petEngine.getItemCount(items[i]), 25, textY);
			textY += font.lineHeight * 2;
		}

		// An empty message still splits into one empty line, so nothing visible is drawn.
		String[] lines = StringUtil.split("\n", gameState.textRenderer.wrapText(message, 146));
		for(int i = 0; i < lines.length; i++) {
			gameState.textRenderer.drawText(graphics, lines[i], 15, textY);
			textY += gameState.textRenderer.lineHeight;
		}

		gameState.drawLeftButton(graphics, this, "Menu");
		gameState.drawRightButton(graphics, this, "Buy");
	}

	public final void keyPressed(int keyCode)
	{
		if(gameState.isLeftKey(keyCode)) {
			app.showMenu();
			return;
		}

		if(gameState.isRightKey(keyCode)) {
			// buy one of the selected item, if the coins are there
			if(petEngine.coins < prices[selectedIndex]) {
				// With 90 coins the 100-coin Super Rope only sets this message; with 120 it is
				// bought and 20 coins remain.
				message = "You need " + prices[selectedIndex] + " coins to buy the " + items[selectedIndex] + ".";
			}
			else {
				petEngine.spendCoins(prices[selectedIndex]);
				petEngine.addItem(items[selectedIndex]);
				message = "You bought the " + items[selectedIndex] + "!";
			}
		}
		else {
			int action = getGameAction(keyCode);
			if(action == Canvas.UP || action == Canvas.DOWN) {
				// Both keys move forward one item and wrap around, so with two items either one
				// toggles the selection.
				selectedIndex = (selectedIndex + 1) % items.length;
				message = "";
			}
		}
		repaint();
	}
}
