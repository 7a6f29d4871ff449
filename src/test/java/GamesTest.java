import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GamesTest
{
	// HamsterFeedCanvas states
	private static final int PLAYING = 1, SPLAT = 2, GAME_OVER = 4, PAUSED = 100;

	// SlotMachineCanvas's states once the reels have stopped, and while the bet is placed
	private static final int RESULT = 4, BETTING = 8;

	/**
	 * A call takes the display for the given time, and the game is shown again.
	 */
	private static void hide(Phone phone, Canvas game, long millis) throws Exception
	{
		// Showing a Form takes the display as an incoming call would, which hides the game.
		Display.getDisplay(phone.midlet).setCurrent(new Form("Call"));
		phone.waitFor(Form.class);
		Thread.sleep(millis);
		Display.getDisplay(phone.midlet).setCurrent(game);
		// Waits until the game is shown again, so the assertions see the state after it returns.
		phone.waitFor(game.getClass());
	}

	private static HamsterFeedCanvas startPowerUp(Phone phone) throws Exception
	{
		phone.menu();
		phone.select(1);
		HamsterFeedCanvas game = phone.waitFor(HamsterFeedCanvas.class);
		phone.press('0');
		assertEquals(PLAYING, Phone.number(game, "state"));
		return game;
	}

	@Test
	public void powerUpPlaysThreeAttemptsToItsPayout() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.pet();
		final HamsterFeedCanvas game = startPowerUp(phone);

		for(int attempt = 1; attempt <= 3; attempt++) {
			assertEquals(attempt, Phone.number(game, "attemptCount"));
			Phone.waitUntil(() -> Phone.number(game, "state") == SPLAT);

			// the pills under the mouth's fall are taken, the others stay
			int[][] pills = (int[][]) Phone.get(game, "pillGrid");
			int taken = 0;
			for(int i = 0; i < pills.length; i++) {
				// Counts taken pills (0s) in row i from column i to length - 1 - i. The total must
				// equal collectedPills, so no pill outside that band was taken.
				for(int j = i; j < pills.length - i; j++) {
					taken += 1 - pills[i][j];
				}
			}
			assertEquals(Phone.number(game, "collectedPills"), taken);
			assertEquals(0, pills[0][9]);
			assertEquals(1, pills[0][0]);

			phone.press(Phone.RIGHT_SOFT);
		}
		assertEquals(GAME_OVER, Phone.number(game, "state"));

		// Continue pays twice the percentage and records the score on the pet
		int percent = Phone.number(game, "collectedPills");
		assertTrue(percent > 0);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(MenuScreen.class);
		// quickReset's 10 coins plus twice the percentage, e.g. 10 + 2 × 20 = 50.
		assertEquals(10 + 2 * percent, engine.coins);
		// 25 - percent / 2, held at 0, e.g. percent 60 gives 0.
		assertEquals(Math.max(0, 25 - percent / 2), engine.hunger);
		assertEquals(75 + percent / 5, engine.happiness);
		assertEquals(10 + percent / 5, engine.craziness);
	}

	@Test
	public void leftwardDriftDiesAwayShortOfTheEdge() throws Exception
	{
		Phone phone = Phone.startGame(false);
		phone.pet();
		final HamsterFeedCanvas game = startPowerUp(phone);

		phone.hold(Phone.LEFT, 200);
		Phone.waitUntil(() -> Phone.number(game, "xVelocity") == 0);
		// it stops short of the left edge, where the hamster's speed is cut
		assertTrue(Phone.number(game, "hamsterX") > -(91 / 2) + 1);
		assertEquals(PLAYING, Phone.number(game, "state"));
	}

	@Test
	public void hidingPowerUpPausesItUntilFive() throws Exception
	{
		Phone phone = Phone.startGame(false);
		phone.pet();
		HamsterFeedCanvas game = startPowerUp(phone);

		// a call takes the display, and the game comes back paused
		hide(phone, game, 0);
		assertEquals(PAUSED, Phone.number(game, "state"));
		// While paused, only 5 resumes. Other digits leave the state as it is.
		phone.press('1');
		assertEquals(PAUSED, Phone.number(game, "state"));
		phone.press('5');
		assertEquals(PLAYING, Phone.number(game, "state"));
	}

	private static SlotMachineCanvas startLabExperiment(Phone phone) throws Exception
	{
		phone.menu();
		phone.select(3);
		final SlotMachineCanvas game = phone.waitFor(SlotMachineCanvas.class);
		phone.press(Phone.RIGHT_SOFT);
		// the intro's paint thread ends before a bet is placed
		Phone.waitUntil(() -> Phone.get(game, "gameThread") == null);
		return game;
	}

	/**
	 * Presses the key and waits until the reels have stopped and the machine waits for a key.
	 */
	private static void spin(Phone phone, final SlotMachineCanvas game, int keyCode) throws Exception
	{
		phone.press(keyCode);
		Phone.waitUntil(() -> Phone.number(game, "state") == RESULT && Phone.get(game, "gameThread") == null);
	}

	@Test
	public void labExperimentRoundPaysItsWinnings() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.pet();
		engine.coins = 3;
		final SlotMachineCanvas game = startLabExperiment(phone);

		// the bet goes up to the coins held
		for(int i = 0; i < 3; i++) {
			phone.press(Phone.UP);
		}
		// The bet stops at the 3 coins held.
		assertEquals(3, Phone.number(game, "bet"));

		// hidden while the bet is placed, the machine comes back to it with nothing spun or spent
		hide(phone, game, 0);
		assertEquals(BETTING, Phone.number(game, "state"));
		assertNull(Phone.get(game, "gameThread"));
		assertEquals(3, engine.coins);

		// left 0, middle 1, right 2: nothing matches, and the bet is spent
		phone.script(0, 1, 2, 0, 5);
		spin(phone, game, Phone.RIGHT_SOFT);
		// The bet of 3 is spent: 3 - 3 = 0.
		assertEquals(0, engine.coins);

		// 3 holds the left reel; the second generation gives middle 0 and right 5, a pair
		phone.press('3');
		spin(phone, game, Phone.RIGHT_SOFT);
		// A pair on a bet of 3 leaves 6 coins and 80 points.
		assertEquals(6, engine.coins);
		assertEquals(80, engine.points);

		// 7 nudges the right reel from 5 to 0, which completes the Mad Scientist; a call during the
		// nudge doesn't nudge it again
		phone.press('7');
		hide(phone, game, 100);
		Phone.waitUntil(() -> Phone.number(game, "state") == RESULT && Phone.get(game, "gameThread") == null);
		assertEquals(0, Phone.number(game, "reelResultRight"));
		// The Mad Scientist pays 5 × 3 = 15 on top of 6, and adds 100 points.
		assertEquals(6 + 5 * 3, engine.coins);
		assertEquals(180, engine.points);
		// 1 would nudge the left reel, but this round's nudge is used, so the reel stays 0.
		phone.press('1');
		assertEquals(0, Phone.number(game, "reelResultLeft"));

		phone.press(Phone.RIGHT_SOFT);
		String winnings = (String) Phone.get(game, "winningsText");
		assertTrue(winnings, winnings.indexOf("a Mad Scientist!!") >= 0 && winnings.endsWith("You Win 5 x 3 = 15"));
	}

	@Test
	public void theLuckyCharmCopiesTheLeftReelAndAFirstSpinTriplePaysAtOnce() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.pet();
		engine.addItem("Lucky Charm");
		SlotMachineCanvas game = startLabExperiment(phone);

		// left 1, middle 4, right 2; the charm's draws copy the left reel to the middle (2 < 3)
		// but not to the right (7)
		phone.script(1, 4, 2, 2, 7, 0, 1, 3, 3, 3, 9, 9);
		spin(phone, game, Phone.RIGHT_SOFT);
		assertEquals(1, Phone.number(game, "reelResultMiddle"));
		assertEquals(2, Phone.number(game, "reelResultRight"));

		// 9 holds the right reel, which the charm leaves as it is shown; no match on the second
		// generation pays only its points
		phone.press('9');
		spin(phone, game, Phone.RIGHT_SOFT);
		assertEquals(2, Phone.number(game, "reelResultRight"));
		// 10 coins less the bet of 1, with 30 points for no match.
		assertEquals(9, engine.coins);
		assertEquals(30, engine.points);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(((String) Phone.get(game, "winningsText")).startsWith("Bad Luck!!"));

		// three Monkeys on the first spin pay 7 x 1 at once, and there is no hold
		phone.press(Phone.RIGHT_SOFT);
		spin(phone, game, Phone.RIGHT_SOFT);
		// 9 less the bet of 1 plus 7 × 1 = 15, and 100 more points.
		assertEquals(9 - 1 + 7, engine.coins);
		assertEquals(130, engine.points);
		phone.press('3');
		// A payout on the first spin ends the round, so 3 holds nothing.
		assertEquals(Boolean.FALSE, Phone.get(game, "leftReelHeld"));
	}

	@Test
	public void theBetIsCutToTheCoinsLeftWhenItIsPlacedAgain() throws Exception
	{
		Phone phone = Phone.startGame(false);
		PetEngine engine = phone.pet();
		engine.coins = 1;
		SlotMachineCanvas game = startLabExperiment(phone);

		// the one coin is bet and lost, and the next bet can't be more than the none left
		phone.script(0, 1, 2, 3, 4, 5);
		spin(phone, game, Phone.RIGHT_SOFT);
		spin(phone, game, Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(BETTING, Phone.number(game, "state"));
		// With no coins left, the bet is cut to 0.
		assertEquals(0, Phone.number(game, "bet"));

		// nor on the next visit, where a bet starts at 1
		phone.press(Phone.LEFT_SOFT);
		phone.select(3);
		phone.waitFor(SlotMachineCanvas.class);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(BETTING, Phone.number(game, "state"));
		// The bet starts at 1 on a new visit but is cut to the 0 coins held.
		assertEquals(0, Phone.number(game, "bet"));
		assertEquals(0, engine.coins);
	}
}
