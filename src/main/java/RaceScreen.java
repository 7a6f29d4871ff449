/**
 * Hamster Race. Like Rocket Dash (LabScreen), its game is not part of this program: the screen
 * shows its title and the left soft key returns to the menu.
 */
public final class RaceScreen extends LabScreen
{
	public RaceScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets, int width, int height)
	{
		super(mainApp, gameAssets, "Hamster Race");
	}

	public static boolean isSupported()
	{
		return true;
	}

	public final void resume()
	{
		// Only repaints, since the screen keeps no game state.
		repaint();
	}
}
