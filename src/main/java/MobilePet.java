import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
    *  The Mobile Pet MIDlet
*/
public class MobilePet extends MIDlet implements Runnable
{
	// The available Stages for loading
	private int stageLoading = 0;
	private int stageMain = 1;	//	Main game screen
	private int stageStore = 2;	//	Store screen
	private int stageLab = 3;	//	Lab screen
	private int stageHamster = 4;	//	Hamster screen
	private int stageRace = 5;	//	Race screen
	private int stageRoom = 6;	//	Room screen
	private int stageMenu = 8;	//	Main menu
	private int stagePet = 9;	//	Pet screen
	private int stageHelp = 10;	//	Help screen
	private int stageGameStart = 12; //  Start game

	// The currently loading stage
	private int currentStage = 0;

	// The universal Mobile Pet engine
	private PetEngine petEngine;

	// The main game screen
	private MainGameScreen mainScreen;

	// The screen with the pet
	private PetScreen petScreen;

	// The main menu screen
	private MenuScreen menuScreen;

	// The Help screen
	private HelpScreen helpScreen;

	// The intro splash screen
	private IntroScreen introScreen;

	// The game assets (all loaded game assets and generic render code)
	private GameAssets gameState = null;

	// The game splash screen
	private ImageScreen splashScreen;

	// The game loading splash screen
	public ImageScreen loadingScreen;

	// The store screen
	private HamsterFeedCanvas storeScreen;

	// The Lab screen
	private LabScreen labScreen;

	// The Hamster screen
	private SlotMachineCanvas hamsterScreen;

	// The Race screen
	private RaceScreen raceScreen;

	// The Room screen
	private RoomScreen roomScreen;


	/**
	 * Shows the loading screen before any assets are loaded, then hands all loading to a
	 * background thread running run().
	 */
	public MobilePet()
	{
		gameState = new GameAssets();
		gameState.display = Display.getDisplay(this);
		loadingScreen = new ImageScreen("/loading.png", this, true);
		loadingScreen.bgColor = 0x87cc;
		gameState.display.setCurrent(loadingScreen);
		currentStage = stageLoading;
		// Loading runs off the UI thread so the loading screen can paint while assets are read.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Loader body. It runs once per startStage call on a fresh thread and acts on whichever stage
	 * currentStage holds when it starts.
	 */
	public void run()
	{
		// wait until the loading screen is shown
		while(gameState.display.getCurrent() != loadingScreen) {
			// setCurrent is asynchronous, so this polls every 10 ms until the display reports the
			// loading screen. Heavy loading therefore only begins once it is visible.
			try {
				Thread.sleep(10);
			} catch (Exception e) {}
		}

		// Loading from the intro splash to the game intro
		if(currentStage == stageLoading)
		{
			// The background is loaded first because the loading and splash screens both draw it.
			gameState.loadBackground();
			loadingScreen.background = gameState.background;

			splashScreen = new ImageScreen("/splash.png", this, true);
			splashScreen.background = gameState.background;
			splashScreen.bgColor = 0x99ccff;

			introScreen = new IntroScreen(this, gameState);
			introScreen.load();

			gameState.display.setCurrent(introScreen);
		}
		// Loading from the intro splash to the main game
		else if(currentStage == stageGameStart)
		{
			// destroy the splash
			if (splashScreen != null) {
				// The splash and intro are torn down only on the first game start. Afterwards
				// splashScreen is null and this block is skipped.
				splashScreen.dispose();
				introScreen.release();
				splashScreen = null;
				introScreen = null;
				if (gameState.gcEnabled) System.gc();
			}
			
			// create the engine
			petEngine = new PetEngine(gameState);
			// The engine must be loaded and started before the screens are built, because every
			// screen below receives it.
			petEngine.load();
			petEngine.start();

			// create the screens and pass in the engine
			petScreen = new PetScreen(this, petEngine, gameState);
			menuScreen = new MenuScreen(this, petEngine, gameState);
			// These screens take the loading screen's canvas size as their width and height.
			storeScreen = new HamsterFeedCanvas(this, petEngine, gameState, loadingScreen.getWidth(), loadingScreen.getHeight());
			labScreen = new LabScreen(this, petEngine, gameState, loadingScreen.getWidth(), loadingScreen.getHeight());
			hamsterScreen = new SlotMachineCanvas(this, petEngine, gameState, loadingScreen.getWidth(), loadingScreen.getHeight());
			raceScreen = new RaceScreen(this, petEngine, gameState, loadingScreen.getWidth(), loadingScreen.getHeight());
			roomScreen = new RoomScreen(this, petEngine, gameState);
			helpScreen = new HelpScreen(this, petEngine, gameState);
			mainScreen = new MainGameScreen(this, petEngine, gameState);

			// load and start the main game screen
			mainScreen.load();
			mainScreen.prepare();
			mainScreen.start();

			// display main game screen
			gameState.display.setCurrent(mainScreen);
		}
		// Loading to the main game screen
		else if(currentStage == stageMain) {
			// release the other screens
			menuScreen.release();
			petScreen.release();
			roomScreen.release();
			// Passing stageMain matches none of the four game stages, so all four game screens are
			// released.
			releaseScreens(currentStage);
			helpScreen.release();

			// start the main game screen
			mainScreen.load();
			mainScreen.prepare();
			mainScreen.start();

			// display main game screen
			gameState.display.setCurrent(mainScreen);
		}
		// Loading to one of the game screens
		else if(
				currentStage == stageHamster 
				|| currentStage == stageLab 
				|| currentStage == stageStore
				|| currentStage == stageRace
		)
		{
			// release screens
			menuScreen.release();
			petScreen.release();
			roomScreen.release();
			mainScreen.release();
			helpScreen.release();
			
			releaseScreens(currentStage);
			
			// Hamster
			if(currentStage == stageHamster)
			{
				// Hamster and store pass false as the first configure flag; lab and race pass
				// true.
				gameState.configure(false, true);
				hamsterScreen.loadImages();
				hamsterScreen.resetRound();
				hamsterScreen.startAnimation();

				gameState.display.setCurrent(hamsterScreen);
			}
			
			// Lab
			else if(currentStage == stageLab)
			{
				// hide the loading screen background
				loadingScreen.background = null;
				
				gameState.configure(true, true);
				labScreen.load();
				labScreen.start();
				labScreen.prepare();
				gameState.display.setCurrent(labScreen);
			}
			
			// Store
			else if(currentStage == stageStore)
			{
				gameState.configure(false, true);
				storeScreen.loadAssets();
				storeScreen.startGameThread();
				storeScreen.resetRound();
				gameState.display.setCurrent(storeScreen);
			}
			
			// Race
			else if(currentStage == stageRace)
			{
				loadingScreen.background = null;

				gameState.configure(true, true);
				raceScreen.load();
				raceScreen.start();
				raceScreen.prepare();
				gameState.display.setCurrent(raceScreen);
			}
		}
		// Loading to the room screen
		else if(currentStage == stageRoom) {
			// release the other screens
			menuScreen.release();
			petScreen.release();
			mainScreen.release();
			releaseScreens(currentStage);
			helpScreen.release();

			// display the room screen
			roomScreen.load();
			gameState.display.setCurrent(roomScreen);
		}
		// Loading to the menu or pet screen
		else if(currentStage == stageMenu || currentStage == stagePet) {

			// release the other screens
			mainScreen.release();
			roomScreen.release();
			releaseScreens(currentStage);
			helpScreen.release();
			
			// reset the state
			gameState.reset();

			// restore the loading screen background
			loadingScreen.background = gameState.background;

			// load the menu screen
			menuScreen.load();
			// Both the menu and the pet screen are loaded whichever one is shown. showMenu and
			// showPet can then switch between them without a reload.
			petScreen.load();

			if(currentStage == stagePet) {
				gameState.display.setCurrent(petScreen);
			}
			else {
				gameState.display.setCurrent(menuScreen);
			}
		}
		// Loading to the help screen
		else if(currentStage == stageHelp) {
			// release the other screens
			mainScreen.release();
			roomScreen.release();
			releaseScreens(currentStage);
			menuScreen.release();
			petScreen.release();

			// load the help screen
			helpScreen.load();
			// Each visit to help starts at the top of the list.
			helpScreen.scrollPos = 0; // Reset help to top of list

			gameState.display.setCurrent(helpScreen);
		}
	}

	/**
	 * currentStage is set before the thread starts so run() reads the new stage. Every call starts
	 * another loader thread.
	 */
	public final void startStage(int stage) {
		// start a loader thread for this stage
		System.out.println("Starting loading stage: " + stage);
		currentStage = stage;
		gameState.display.setCurrent(loadingScreen);
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Releases every game screen except the one for the given stage, so the target screen keeps
	 * its assets.
	 */
	public final void releaseScreens(int current)
	{
		if(current != stageLab){
			labScreen.release();
		}
		if(current != stageStore){
			storeScreen.releaseResources();
		}
		if(current != stageHamster){
			hamsterScreen.unloadImages();
		}
		if(current != stageRace){
			raceScreen.release();
		}
	}

	/**
	 * The show methods only go through the loader when the target screen has been released;
	 * otherwise they switch to it directly.
	 */
	public final void showMenu() {
		if(menuScreen.isReleased()) {
			startStage(stageMenu);
		}
		else {
			gameState.display.setCurrent(menuScreen);
		}
	}

	public final void showMain() {
		if(mainScreen.isReleased()) {
			startStage(stageMain);
		}
		else {
			gameState.display.setCurrent(mainScreen);
		}
	}

	public final void showPet() {
		if(petScreen.isReleased()) {
			startStage(stagePet);
		}
		else {
			gameState.display.setCurrent(petScreen);
		}
	}

	public final void showHelp() {
		if(helpScreen.isReleased()) {
			startStage(stageHelp);
		}
		else {
			gameState.display.setCurrent(helpScreen);
		}
	}

	public final void showStore() {
		// Unlike the other show methods, store and race choose the loader path by isSupported, not
		// by isReleased.
		if(HamsterFeedCanvas.isSupported()) {
			startStage(stageStore);
		}
		else {
			storeScreen.resetRound();
			gameState.display.setCurrent(storeScreen);
		}
	}

	public final void showLab() {
		if(labScreen.isReleased()) {
			startStage(stageLab);
		}
		else {
			labScreen.prepare();
			gameState.display.setCurrent(labScreen);
		}
	}

	public final void showHamster() {
		if(hamsterScreen.imagesReleased()) {
			startStage(stageHamster);
		}
		else {
			hamsterScreen.startAnimation();
			gameState.display.setCurrent(hamsterScreen);
		}
	}

	public final void showRace() {
		if(RaceScreen.isSupported()) {
			startStage(stageRace);
		}
		else {
			raceScreen.prepare();
			gameState.display.setCurrent(raceScreen);
		}
	}

	public final void showRoom() {
		if(roomScreen.isReleased()) {
			startStage(stageRoom);
		}
		else {
			gameState.display.setCurrent(roomScreen);
		}
	}

	/**
	 * Saves, stops and ends the MIDlet through shutDown.
	 */
	public final void pauseGame() {
		petEngine.pause();
		shutDown();

	}

	public final void resumeGame() {
		petEngine.resume();
		raceScreen.resume();
	}

	public void startApp() {

	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		shutDown();
	}

	/**
	 * The save runs before the engine is released. notifyDestroyed then ends the MIDlet. Before
	 * the game stage has built the main screen there is no pet to save.
	 */
	public final void shutDown() {
		if(mainScreen != null) {
			petEngine.save();
			mainScreen.stop();

			petEngine.release();
		}
		notifyDestroyed();
	}

	/**
	 * Only the game splash screen starts the game; dismissing any other canvas does nothing.
	 */
	public final void onSplashDismissed(Canvas splashDismissed) {
		if(splashDismissed == splashScreen) {
			startStage(stageGameStart);
		}
	}

	public final void showSplash()
	{
		gameState.display.setCurrent(splashScreen);
	}
}
