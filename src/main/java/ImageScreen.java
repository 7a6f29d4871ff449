/*
 * Shows one image loaded from the constructor's path, centred over a fill of bgColor and, when
 * set, the background field; any key hands the screen to the app's onSplashDismissed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen that shows one image, centred over a fill colour and the shared background. Any key
 * dismisses it.
 */
public final class ImageScreen extends Canvas
{
	private MobilePet app = null;
	private Image image = null;

	public Image background = null;
	public int bgColor = 0xffffff;

	public ImageScreen(String path, MobilePet mainApp, boolean fullScreen)
	{
		setFullScreenMode(fullScreen);
		app = mainApp;
		try {
			// A path that can't be loaded only prints a line and leaves image null, so paint draws
			// the fill and background alone.
			image = Image.createImage(path);
		}
		catch(Exception e) {
			System.out.println("Unable to load image: " + path);
		}
	}

	public final void dispose()
	{
		image = null;
		background = null;
	}

	public final void paint(Graphics graphics)
	{
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		if(background != null) {
			graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if(image != null) {
			graphics.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void keyPressed(int keyCode)
	{
		app.onSplashDismissed(this);
	}
}
