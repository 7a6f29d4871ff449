/*
 * Fills the screen white and centres the intro image that load reads; release drops the image, and
 * any key calls the app's showSplash.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's intro, shown once the background is loaded. Any key goes on to the splash.
 */
public final class IntroScreen extends Canvas
{
	private MobilePet app = null;
	private GameAssets gameState = null;
	private Image introImage = null;

	public IntroScreen(MobilePet mainApp, GameAssets gameAssets)
	{
		setFullScreenMode(true);
		app = mainApp;
		gameState = gameAssets;
	}

	public final void load()
	{
		// The shared loader logs a failed load and returns null, which paint skips, leaving only
		// the white fill.
		introImage = gameState.loadImage("/intro.png");
	}

	public final void release()
	{
		introImage = null;
	}

	public final void paint(Graphics graphics)
	{
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		if(introImage != null) {
			graphics.drawImage(introImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void keyPressed(int keyCode)
	{
		app.showSplash();
	}
}
