import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The main game screen: the egg until it hatches, then a form for the pet's gender and name,
 * then the pet with its name and mood. A repaint thread shows the hatch without a key.
 */
public final class MainGameScreen extends Canvas implements Runnable, CommandListener
{
	private MobilePet app = null;
	private GameAssets gameState = null;
	private PetEngine petEngine = null;

	private Image eggImage = null;
	private Image petImage = null;

	private Thread repaintThread = null;

	private Form nameForm = null;
	private ChoiceGroup genderChoice = null;
	private TextField nameField = null;
	private Command okCommand = new Command("OK", Command.OK, 1);

	public MainGameScreen(MobilePet mainApp, PetEngine petEngine, GameAssets gameAssets)
	{
		System.out.println("Constructing " + this.getClass().getName());
		setFullScreenMode(true);

		app = mainApp;
		gameState = gameAssets;
		this.petEngine = petEngine;
	}

	public final void load()
	{
		eggImage = gameState.loadImage("/egg.png");
		petImage = gameState.loadImage("/pet.png");
	}

	/**
	 * Builds the form that asks for the pet's gender and name.
	 */
	public final void prepare()
	{
		genderChoice = new ChoiceGroup("Gender", ChoiceGroup.EXCLUSIVE, new String[] { "Boy", "Girl" }, null);
		// Names are at most 12 characters.
		nameField = new TextField("Name", "", 12, TextField.ANY);
		nameForm = new Form("Your pet has hatched!");
		nameForm.append(genderChoice);
		nameForm.append(nameField);
		nameForm.addCommand(okCommand);
		nameForm.setCommandListener(this);
	}

	public final void start()
	{
		// Guarded so a second start() doesn't start a second repaint thread.
		if(repaintThread == null) {
			repaintThread = new Thread(this);
			repaintThread.start();
		}
	}

	public final void stop()
	{
		// The thread isn't interrupted. Clearing the field ends run() at its next check, within
		// about 250 ms.
		repaintThread = null;
	}

	public final void release()
	{
		stop();
		eggImage = null;
		petImage = null;
		nameForm = null;

		if(gameState.gcEnabled) {
			System.gc();
		}
	}

	public final boolean isReleased()
	{
		// The egg image alone serves as the loaded flag.
		return eggImage == null;
	}

	public final void run()
	{
		Thread currentThread = Thread.currentThread();
		// The loop also ends when start() replaces the field with a new thread after stop().
		while(repaintThread == currentThread) {
			// once hatched, an unnamed pet asks for its name
			if(isShown() && petEngine.isBorn() && !petEngine.isNamed()) {
				gameState.display.setCurrent(nameForm);
			}
			repaint();
			try {
				// Four repaints a second, so the hatch shows within a quarter second without a
				// key.
				Thread.sleep(250);
			} catch (Exception e) {}
		}
	}

	/**
	 * The OK command of the name form. An empty name is refused and the form stays.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// Trimmed so that a name of only spaces is refused too.
		String name = nameField.getString().trim();
		if(name.length() > 0) {
			// An EXCLUSIVE group always has one selection, so gender is "Boy" or "Girl".
			petEngine.gender = genderChoice.getString(genderChoice.getSelectedIndex());
			petEngine.name = name;
			// Because a name is now set, run() stops showing the form.
			gameState.display.setCurrent(this);
		}
	}

	public final void paint(Graphics graphics)
	{
		String title = "Mobile Pet";
		Image image = eggImage;
		if(petEngine.isBorn()) {
			image = petImage;
			if(petEngine.isNamed()) {
				title = petEngine.name;
			}
		}
		gameState.drawScreen(graphics, this, title);

		if(image != null) {
			graphics.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		// updateMood keeps mood within 0 to 4, the indexes of MOODS.
		String status = petEngine.isBorn() ? "Mood: " + PetEngine.MOODS[petEngine.mood] : "Your egg is hatching...";
		// 45 pixels up keeps the status above the soft-key line.
		gameState.textRenderer.drawText(graphics, status, (getWidth() - gameState.textRenderer.textWidth(status)) / 2, getHeight() - 45);

		gameState.drawLeftButton(graphics, this, "Menu");
	}

	public final void keyPressed(int keyCode)
	{
		// the left soft key opens the menu
		if(gameState.isLeftKey(keyCode)) {
			app.showMenu();
		}
	}
}
