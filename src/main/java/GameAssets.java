import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The assets that every screen shares (background, frame, header, fonts and sounds), the
 * settings, the debug log and the drawing code that the screens have in common.
 */
public final class GameAssets
{
	public Display display = null;

	// The shared images, loaded by loadBackground
	public Image background = null;
	public Image frameImage = null;
	public Image headerImage = null;

	// Whether screens run the garbage collector when they release their images
	public boolean gcEnabled = true;

	// Whether the soft keys report the alternate codes -21/-22 (or 21/22) instead of -6/-7
	public boolean debugMode = false;

	// The debug log, a line for each thing loaded, failed or saved
	public String infoText = "";

	public GameFont textRenderer = new GameFont(0x000000);
	public GameFont highlightFont = new GameFont(0xcc0000);

	// Sound starts on and quiet
	public boolean soundOn = true;
	public int sfxLevel = 33;
	public SoundPlayer soundPlayer = new SoundPlayer(this);

	Random generator = new Random();

	public final void log(String line)
	{
		System.out.println(line);
		// Each line is also appended to infoText, which grows by one line per call.
		infoText = infoText + line + "\n";
	}

	/**
	 * Returns null, after logging the path, when the image can't be loaded.
	 */
	public final Image loadImage(String path)
	{
		// Any exception is caught, not only a missing file, so callers get null instead of an
		// exception.
		try {
			Image image = Image.createImage(path);
			log("Loaded image: " + path);
			return image;
		}
		catch(Exception e) {
			log("Unable to load image: " + path);
			return null;
		}
	}

	public final void loadBackground()
	{
		background = loadImage("/background.png");
		frameImage = loadImage("/frame.png");
		headerImage = loadImage("/header.png");
	}

	/**
	 * Set by the loader before each game. A game whose loading screen hides the background lets
	 * it go, and reset() loads it back.
	 */
	public final void configure(boolean releaseBackground, boolean gcOnRelease)
	{
		// Set before the release below, so the collection follows the new setting.
		gcEnabled = gcOnRelease;
		if(releaseBackground) {
			// drawScreen draws the background without a null check, so reset() has to run before a
			// screen that uses drawScreen paints again.
			background = null;
			if(gcEnabled) System.gc();
		}
	}

	public final void reset()
	{
		if(background == null) {
			background = loadImage("/background.png");
		}
	}

	public final void preloadSound(String name)
	{
		soundPlayer.load(name);
	}

	public final void playSound(String name)
	{
		soundPlayer.play(name);
	}

	/**
	 * Returns a number from 0 to n - 1.
	 */
	public final int random(int n)
	{
		// n must be above zero, or Random.nextInt throws IllegalArgumentException.
		return generator.nextInt(n);
	}

	public final boolean isLeftKey(int keyCode)
	{
		// Only one set of codes counts at a time: in debug mode -6 is no longer the left key.
		return (!debugMode && keyCode == -6) || (debugMode && (keyCode == -21 || keyCode == 21));
	}

	public final boolean isRightKey(int keyCode)
	{
		return (!debugMode && keyCode == -7) || (debugMode && (keyCode == -22 || keyCode == 22));
	}

	/**
	 * Draws the background, the frame and the header with its title, and returns the y just
	 * below the header.
	 */
	public final int drawScreen(Graphics graphics, Canvas canvas, String title)
	{
		graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Centred with integer division, e.g. a 176-wide canvas and a 170-wide frame give x = 3.
		graphics.drawImage(frameImage, (canvas.getWidth() - frameImage.getWidth()) / 2, (canvas.getHeight() - frameImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(headerImage, (canvas.getWidth() - headerImage.getWidth()) / 2, 2, Graphics.TOP | Graphics.LEFT);
		// The fixed y of 13 puts the title inside the header, which is drawn at y 2.
		textRenderer.drawText(graphics, title, (canvas.getWidth() - textRenderer.textWidth(title)) / 2, 13);
		// The header's top offset plus its height plus a 4-pixel gap, e.g. 2 + 30 + 4 = 36 for a
		// 30-pixel header.
		return 2 + headerImage.getHeight() + 4;
	}

	public final void drawLeftButton(Graphics graphics, Canvas canvas, String label)
	{
		// The label's bottom sits 1 pixel above the canvas edge.
		textRenderer.drawText(graphics, label, 2, canvas.getHeight() - textRenderer.lineHeight - 1);
	}

	public final void drawRightButton(Graphics graphics, Canvas canvas, String label)
	{
		textRenderer.drawText(graphics, label, canvas.getWidth() - textRenderer.textWidth(label) - 2, canvas.getHeight() - textRenderer.lineHeight - 1);
	}
}
