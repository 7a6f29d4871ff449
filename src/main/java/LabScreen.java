import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Rocket Dash. Its game is not part of this program: the screen shows its title on a plain fill,
 * since the loader lets the shared background go for it, and the left soft key returns to the
 * menu. Hamster Race (RaceScreen) is shown the same way.
 */
public class LabScreen extends Canvas
{
	private MobilePet app = null;
	private GameAssets gameState = null;
	private String title = null;
	private boolean loaded = false;

	/**
	 * The engine, width and height are taken but not kept.
	 */
	public LabScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets, int width, int height)
	{
		this(mainApp, gameAssets, "Rocket Dash");
	}

	protected LabScreen(MobilePet mainApp, GameAssets gameAssets, String title)
	{
		System.out.println("Constructing " + this.getClass().getName());
		setFullScreenMode(true);

		app = mainApp;
		gameState = gameAssets;
		this.title = title;
	}

	public final void load()
	{
		// Nothing is loaded here: the flag only lets isReleased() report the state.
		loaded = true;
	}

	public final void prepare()
	{
		repaint();
	}

	public final void start()
	{
		repaint();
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
		// A plain fill stands in for the shared background, which may have been let go for this
		// game.
		graphics.setColor(0xccddff);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// The y is the text's top, so the title sits just below the vertical middle.
		gameState.textRenderer.drawText(graphics, title, (getWidth() - gameState.textRenderer.textWidth(title)) / 2, getHeight() / 2);
		gameState.drawLeftButton(graphics, this, "Menu");
	}

	public final void keyPressed(int keyCode)
	{
		if(gameState.isLeftKey(keyCode)) {
			app.showMenu();
		}
	}
}
