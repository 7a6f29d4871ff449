/*
 * Runs a timed pill-collecting minigame on a full-screen canvas. While play is on, a worker thread
 * ticks about every 50 ms. Each tick turns held-key flags into velocity, moves the sprite, checks
 * the 30-second limit, the floor and the pill grid, then repaints. Key handlers move one state
 * field through intro, playing, a per-attempt result (splat, all pills or time out), up to three
 * attempts, and a game-over screen whose Continue key records the score and pays coins. Hiding the
 * canvas pauses it and shifts the round clock, and paint and the tick need the images from
 * loadAssets and the grid built by resetRound.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HamsterFeedCanvas extends Canvas implements Runnable {
    private MobilePet midlet = null;
    private PetEngine stats = null;
    private GameAssets assets = null;

    /**
     * The loop in run keeps going only while this field holds its own thread, so setting it to
     * null or to a new thread ends the old loop at its next check.
     */
    private Thread gameThread = null;

    private Image panelImage;
    private Image redUpImage;
    private Image greenUpImage;
    private Image greenDownImage;
    private Image moneyImage;
    private Image foodImage;
    private Image yumImage;
    private Image tableImage;
    private Image hamsterImage;
    private Image splatImage;
    private Image happyImage;

    /**
     * Set only on the final Continue, as twice the percentage collected.
     */
    private int moneyEarned = 0;

    /** Introduction text shown at the beginning of the minigame. */
    private String introText = "You have 3 attempts to help your hamster collect it's power pills from the lab bench. Use the left/right and up keys to direct your daring hamster!\n\nPress Any Key To Start";
    /**
     * Pills in the current attempt's grid and how many the mouth has reached; both go back to zero
     * on every attempt, so the final score counts the last attempt only.
     */
    private int totalPills = 0;
    private int collectedPills = 0;
    /**
     * Left edge of the pill grid. gridY is the baseline the bottom row sits on, reset to 30 px
     * above the screen bottom, and also sets the floor: a sprite whose bottom passes gridY + 25
     * splats.
     */
    private int gridX = 35;
    private int gridY = 10;
    /**
     * Row i counts up from the bottom; a cell above 0 is an uneaten pill.
     */
    private int[][] pillGrid;
    /**
     * Set on press and cleared on release of the matching game action; the tick reads them every
     * frame instead of reacting to the key event itself.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Horizontal speed in pixels per tick; yVelocity is kept in fifths of a pixel, since the tick
     * moves the sprite by yVelocity / 5.
     */
    private int xVelocity = 0;
    private int yVelocity = 0;
    /**
     * Counts attempts from 1 to 3 and doubles as gravity: with no vertical key held, yVelocity
     * grows by this much each tick, so later attempts fall faster.
     */
    private int attemptCount;
    private int hamsterX;
    private int hamsterY;
    /**
     * Fixed at 91 by loadAssets, which also centres the sprite using the same literal.
     */
    private int hamsterWidth;
    /**
     * Offset from the sprite's top-left to the single point that eats pills; only this point is
     * tested, not the whole sprite.
     */
    private int mouthOffsetX = 58;
    private int mouthOffsetY = 202;

    /**
     * Floating "yum" markers; at most six are alive at once.
     */
    private Vector splatters = new Vector();
    private long timeLimitSeconds = 30;
    /**
     * When the current attempt's 30 s began; moved forward by the pause length on resume.
     */
    private long roundStartMillis = 0;
    private int screenWidth, screenHeight;

    /**
     * State codes compared by value in run, paint and the key handlers; STATE_PAUSED is 100.
     */
    private int STATE_INTRO = 0;
    private int STATE_PLAYING = 1;
    private int STATE_SPLAT = 2;
    private int STATE_HAPPY = 3;
    private int STATE_GAME_OVER = 4;
    private int STATE_TIMED_OUT = 5;

    private int state = STATE_INTRO;

    /** State constant indicating the game is paused. */
    private int STATE_PAUSED = 100;

    private String pausedText = "\nGame Paused\n\nPress 5 to Continue";
    /**
     * The state restored after a pause, and after game over the state whose sprite paint keeps
     * showing.
     */
    private int previousState = STATE_INTRO;

    /**
     * Read from the pet's items by resetRound; when true, drift halves each tick instead of
     * shrinking by one, and up pushes 5 per tick instead of 2.
     */
    private boolean hasSuperRope = false;

    /**
     * Stamped when hideNotify pauses; resumeFromPause adds the time since then to
     * roundStartMillis.
     */
    public long pauseStartMillis;

    public HamsterFeedCanvas(MobilePet midlet, PetEngine stats, GameAssets assets, int screenWidth, int screenHeight) {
        System.out.println("Constructing " + this.getClass().getName());
        setFullScreenMode(true);

        this.midlet = midlet;
        this.assets = assets;
        this.stats = stats;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

    }

    /**
     * Loads every image the normal game paints plus the splat sound, and places the sprite centred
     * horizontally at y = -120, partly above the top edge. The splat and happy images are loaded
     * later, on demand, in place of the normal sprite.
     */
    public final void loadAssets() {
        panelImage = assets.loadImage("/game_panel.png");
        tableImage = assets.loadImage("/games/feed/table.png");
        hamsterImage = assets.loadImage("/games/feed/hamster_normal.png");
        hamsterX = (screenWidth - 91) / 2;
        hamsterY = -120;
        hamsterWidth = 91;
        foodImage = assets.loadImage("/games/feed/food.png");
        greenUpImage = assets.loadImage("/games/green_up.png");
        greenDownImage = assets.loadImage("/games/green_down.png");
        redUpImage = assets.loadImage("/games/red_up.png");
        assets.loadImage("/games/red_down.png");
        moneyImage = assets.loadImage("/money.png");
        // A fresh vector is needed because releaseResources sets this field to null.
        splatters = new Vector();
        yumImage = assets.loadImage("/games/feed/yum.png");
        assets.preloadSound("feed_splat");
    }

    /**
     * Resets the round first, then drops the thread and every image so they can be collected;
     * loadAssets must run again before the canvas is painted.
     */
    public final void releaseResources() {
        resetRound();
        gameThread = null;
        panelImage = null;
        redUpImage = null;
        greenUpImage = null;
        greenDownImage = null;
        moneyImage = null;
        foodImage = null;
        splatters = null;
        tableImage = null;
        yumImage = null;
        happyImage = null;
        splatImage = null;
        hamsterImage = null;
        if (assets.gcEnabled) {
            System.gc();
        }
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Each pass checks the time, runs physics, repaints and then sleeps so a pass takes at least
     * 50 ms. Timer and physics run only in STATE_PLAYING; in other states the loop still repaints,
     * which keeps the yum markers moving.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (this.gameThread == currentThread) {
            try {
                if (this.state == this.STATE_PLAYING) {
                    // For example, an attempt started at 10,000 ms times out once the clock
                    // reaches 40,000. Clearing gameThread ends this loop after the current
                    // repaint, so the time-out screen stays as last painted.
                    if (System.currentTimeMillis() >= roundStartMillis + (timeLimitSeconds * 1000L)) {
                        this.gameThread = null;
                        this.state = this.STATE_TIMED_OUT;
                        assets.playSound("fanfare");
                    }
                }

                if (this.state == this.STATE_PLAYING) {
                    // Right wins when both left and right are held; either one changes speed by 1
                    // per tick with no cap.
                    if (this.rightHeld) {
                        this.xVelocity++;
                    } else if (!this.leftHeld) {
                        // With the Super Rope, drift halves every tick in either direction.
                        // Without it, speed decays by 1 a tick towards 0 from either side.
                        if (this.hasSuperRope) {
                            // Integer division rounds toward zero, e.g. 7 then 3 then 1 then 0.
                            this.xVelocity /= 2;
                        } else if (this.xVelocity > 0) {
                            this.xVelocity--;
                        } else if (this.xVelocity < 0) {
                            this.xVelocity++;
                        }
                    } else {
                        this.xVelocity--;
                    }

                    if (this.upHeld) {
                        this.yVelocity -= 2;
                        if (this.hasSuperRope) {
                            this.yVelocity -= 3;
                        }
                    } else if (this.downHeld) {
                        this.yVelocity++;
                    } else {
                        // For example, on attempt 2 with no key held yVelocity goes 2, 4, 6, 8,
                        // 10, moving the sprite 0, 0, 1, 1, 2 pixels.
                        this.yVelocity += this.attemptCount;
                    }

                    // Division truncates toward zero, so speeds between -4 and 4 leave the sprite
                    // still; yVelocity itself is never capped.
                    this.hamsterY += this.yVelocity / 5;
                    this.hamsterX += this.xVelocity;
                    // Keeps at least half of the 91 px sprite on screen: past -45 it is put at
                    // -44, past screenWidth - 45 it is held there, and horizontal speed is zeroed
                    // either way.
                    if (this.hamsterX < -(this.hamsterWidth / 2)) {
                        this.hamsterX = -(this.hamsterWidth / 2) + 1;
                        this.xVelocity = 0;
                    } else if (this.hamsterX > this.screenWidth - this.hamsterWidth / 2) {
                        this.hamsterX = this.screenWidth - this.hamsterWidth / 2;
                        this.xVelocity = 0;
                    }
                    // Keeps the sprite's bottom edge no higher than y = 100, zeroing vertical
                    // speed there.
                    if (this.hamsterY < -this.hamsterImage.getHeight() + 100) {
                        this.hamsterY = -this.hamsterImage.getHeight() + 100;
                        this.yVelocity = 0;
                    } else if (this.hamsterY + this.hamsterImage.getHeight() > this.gridY + 25) {
                        assets.playSound("feed_splat");
                        this.state = this.STATE_SPLAT;
                        this.happyImage = null;
                        this.hamsterImage = null;
                        System.gc();
                        this.splatImage = assets.loadImage("/games/feed/hamster_splat.png");
                    }
                    // Collision uses the stored position, not the image, so it still runs on the
                    // tick that splats.
                    this.checkPillCollisions();
                }
                // Only the repaint is timed, so time spent on physics adds to the 50 ms.
                long lastTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                long now;
                // For example, a 12 ms paint leads to a 38 ms sleep; a paint of 50 ms or more
                // means no sleep.
                if ((now = System.currentTimeMillis()) - lastTime < 50L) {
                    Thread.sleep(50L - (now - lastTime));
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public final void hideNotify() {
        // This guard keeps a second hide during a pause from overwriting previousState with
        // STATE_PAUSED and from moving the pause start time. Game over isn't paused, since
        // previousState picks its sprite.
        if (state != STATE_PAUSED && state != STATE_GAME_OVER) {
            pauseStartMillis = System.currentTimeMillis();
            previousState = state;
            state = STATE_PAUSED;
        }
        // The thread stops in every case, even at game over; showNotify starts a fresh one, and
        // physics stay frozen until '5' restores previousState.
        this.stopGameThread();
    }

    public final void showNotify() {
        this.startGameThread();
    }

    /**
     * Starts a loop only when none is marked running; a loop whose thread was replaced or cleared
     * still finishes its current pass.
     */
    public final void startGameThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    private void stopGameThread() {
        this.gameThread = null;
    }

    /**
     * For example, paused at 20,000 ms and resumed at 26,000: roundStartMillis moves 6,000 ms
     * later, so the countdown picks up where it stopped.
     */
    private void resumeFromPause() {
        state = previousState;
        roundStartMillis += (System.currentTimeMillis() - pauseStartMillis);
    }

    /**
     * Reached when the last pill is eaten; the normal sprite is dropped before the happy image
     * loads.
     */
    private void showHappyState() {
        this.state = this.STATE_HAPPY;
        this.splatImage = null;
        this.hamsterImage = null;
        System.gc();
        this.happyImage = assets.loadImage("/games/feed/hamster_happy.png");
    }

    /**
     * Builds a pyramid: row i holds pills in columns i to 18 - i, so row 0 has 19, row 1 has 17,
     * down to 1 in row 9, and rows 10 to 18 stay empty. totalPills ends at 19 + 17 + ... + 1 =
     * 100.
     */
    private void initPillGrid() {
        this.collectedPills = 0;
        this.totalPills = 0;
        this.pillGrid = new int[19][19];
        for (int i = 0; i < this.pillGrid.length; i++) {
            for (int j = i; j < this.pillGrid[0].length - i; j++) {
                this.pillGrid[i][j] = 1;
                this.totalPills++;
            }
        }
    }

    /**
     * Each call draws every marker, then moves it up 2 px and takes 10 from its life. A marker
     * starting at 100 is drawn on 10 paints, about half a second at the tick rate, and is removed
     * once life reaches 0.
     */
    private void drawSplatters(Graphics g) {
        for (int i = 0; i < this.splatters.size(); i++) {
            SplatPoint splatPoint = (SplatPoint) this.splatters.elementAt(i);
            g.drawImage(this.yumImage, splatPoint.x, splatPoint.y,
                    Graphics.TOP | Graphics.LEFT);
            splatPoint.y -= 2;
            splatPoint.life -= 10;
            if (splatPoint.life <= 0) {
                this.splatters.removeElementAt(i);
            } else {
                this.splatters.setElementAt(splatPoint, i);
            }
        }
    }

    /**
     * Pills are spaced at half the image's width and height, so neighbouring images overlap. Row i
     * is drawn with its top at gridY - (i + 1) * pillHeight, stacking rows upward from the
     * baseline.
     */
    private void drawPillGrid(Graphics g) {
        int pillWidth = foodImage.getWidth() / 2;
        int pillHeight = foodImage.getHeight() / 2;
        for (int i = 0; i < pillGrid.length; i++) {
            for (int j = 0; j < pillGrid[i].length; j++) {
                if (pillGrid[i][j] > 0) {
                    g.drawImage(foodImage, gridX + j * pillWidth, gridY - (i + 1)
                            * pillHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Tests the mouth point against the full image rectangle of each remaining pill, scanning the
     * same cells initPillGrid filled. Because the rectangles overlap, one tick can eat several
     * pills.
     */
    private void checkPillCollisions() {
        int mouthAbsoluteX = hamsterX + mouthOffsetX;
        int mouthAbsoluteY = hamsterY + mouthOffsetY;
        int pillWidth = (foodImage.getWidth() / 2);
        int pillHeight = foodImage.getHeight() / 2;
        for (int i = 0; i < pillGrid.length; i++) {
            for (int j = i; j < pillGrid[0].length - i; j++) {
                if (pillGrid[i][j] > 0) {
                    int absPillX = gridX + j * pillWidth;
                    int absPillY = gridY - (i + 1) * pillHeight;
                    // For example, with a 20x20 pill image and gridX 35, the pill in row 0, column
                    // 3 spans x 65 to 85 and y gridY - 10 to gridY + 10.
                    if (mouthAbsoluteX >= absPillX
                            && mouthAbsoluteX <= absPillX + pillWidth * 2
                            && mouthAbsoluteY >= absPillY
                            && mouthAbsoluteY <= absPillY + pillHeight * 2) {
                        pillGrid[i][j] = 0;
                        this.collectedPills++;
                        // Pills still count after six markers exist; only the marker is left out.
                        if (splatters.size() < 6) {
                            splatters.addElement(new SplatPoint(mouthAbsoluteX, mouthAbsoluteY));
                        }
                        // Returning at once ends the scan as soon as the happy state is set.
                        if (this.collectedPills >= this.totalPills) {
                            showHappyState();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares a fresh first attempt: new grid, zero speed, cleared keys, intro state and attempt
     * 1. The sprite position is set by loadAssets and retryRound, not here, and the intro key
     * press restarts the clock.
     */
    public final void resetRound() {
        this.initPillGrid();
        this.moneyEarned = 0;
        this.xVelocity = 0;
        this.yVelocity = 0;
        this.gridY = this.screenHeight - 30;
        this.state = this.STATE_INTRO;
        this.downHeld = false;
        this.upHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.attemptCount = 1;
        this.roundStartMillis = System.currentTimeMillis();
        this.gameThread = null;
        // Looked up by name on each reset, so an item gained between games applies to the next
        // one.
        this.hasSuperRope = stats.getItemCount("Super Rope") > 0;
    }

    /**
     * Starts the next attempt from a result screen: reloads the normal sprite, bumps attemptCount
     * (raising gravity), rebuilds the grid and puts the sprite back at its start.
     */
    private void retryRound() {
        this.splatImage = null;
        this.happyImage = null;
        System.gc();
        this.hamsterImage = assets.loadImage("/games/feed/hamster_normal.png");
        // A failed load is tried again every 20 ms; if loadImage keeps returning null this loop
        // never ends. It runs on whichever thread delivered the key press.
        while (this.hamsterImage == null) {
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
            this.hamsterImage = assets.loadImage("/games/feed/hamster_normal.png");
        }
        // Each attempt gets its own full 30 s.
        this.roundStartMillis = System.currentTimeMillis();
        this.attemptCount++;
        this.initPillGrid();
        this.xVelocity = 0;
        this.yVelocity = 0;
        this.hamsterX = (this.screenWidth - this.hamsterWidth) / 2;
        this.hamsterY = -120;
        this.gridY = this.screenHeight - 30;
        this.downHeld = false;
        this.upHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        // Play resumes only once the hamster and the grid are reset, so a running thread doesn't
        // move the old hamster.
        this.state = this.STATE_PLAYING;
        // A time-out cleared gameThread, so a new loop is started here; after a splat or all-pills
        // result the old loop is still running and is reused.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Layers from back to front: background, table along the bottom, pill grid, sprite chosen by
     * state, header bar, state overlay, and the yum markers last so they sit on top.
     */
    public final void paint(Graphics g) {
        g.drawImage(assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.tableImage, 0, this.screenHeight
                - this.tableImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        this.drawPillGrid(g);

        // The header and overlay panels are centred on the header image's width.
        int panelLeftEdge = (this.screenWidth - assets.headerImage.getWidth())
                / 2;
        int panelTopEdge = 0;

        if (state == STATE_SPLAT) {
            if (splatImage != null) {
                g.drawImage(this.splatImage, this.hamsterX, this.hamsterY,
                        Graphics.TOP | Graphics.LEFT);
            }
            assets.drawRightButton(g, this, "Continue");
        } else if (state == STATE_HAPPY) {
            if (this.happyImage != null) {
                g.drawImage(this.happyImage, this.hamsterX, this.hamsterY,
                        Graphics.TOP | Graphics.LEFT);
            }
            assets.drawRightButton(g, this, "Continue");
        } else if (state == STATE_TIMED_OUT) {
            if (this.hamsterImage != null) {
                g.drawImage(this.hamsterImage, this.hamsterX, this.hamsterY,
                        Graphics.TOP | Graphics.LEFT);
            }
            assets.drawRightButton(g, this, "Continue");
        } else {
            // Game over keeps showing the sprite of the result that led to it, picked by
            // previousState.
            if (state == STATE_GAME_OVER) {
                if (previousState == STATE_SPLAT) {
                    if (this.splatImage != null) {
                        g.drawImage(this.splatImage, this.hamsterX, this.hamsterY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (previousState == STATE_HAPPY) {
                    if (this.happyImage != null) {
                        g.drawImage(this.happyImage, this.hamsterX, this.hamsterY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (previousState == STATE_TIMED_OUT) {
                    if (this.hamsterImage != null) {
                        g.drawImage(this.hamsterImage, this.hamsterX, this.hamsterY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (this.hamsterImage != null) {
                    g.drawImage(this.hamsterImage, this.hamsterX, this.hamsterY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        g.drawImage(assets.headerImage, panelLeftEdge, panelTopEdge + 2,
                Graphics.TOP | Graphics.LEFT);

        if (state == STATE_PAUSED) {
            int textTop = panelTopEdge + 2 + assets.headerImage.getHeight();
            g.drawImage(panelImage, panelLeftEdge, textTop,
                    Graphics.TOP | Graphics.LEFT);
            textTop += 15;
            // Text is wrapped at width 130, split on newlines, and each line is centred and placed
            // lineHeight + 2 below the last.
            String text = assets.textRenderer.wrapText(pausedText, 130);
            String[] lines = StringUtil.split("\n", text);
            for (int i = 0; i < lines.length; i++) {
                assets.textRenderer.drawText(g, lines[i], (screenWidth - assets.textRenderer.textWidth(lines[i])) / 2, textTop);
                textTop += assets.textRenderer.lineHeight + 2;
            }
            assets.textRenderer.drawText(g, "Paused",
                    (screenWidth - assets.textRenderer.textWidth("Paused")) >> 1,
                    panelTopEdge + 13);
            assets.drawLeftButton(g, this, "Menu");
        } else if (state == STATE_INTRO) {
            int textTop = panelTopEdge + 2 + assets.headerImage.getHeight();
            g.drawImage(panelImage, panelLeftEdge, textTop,
                    Graphics.TOP | Graphics.LEFT);
            textTop += 15;
            String text = assets.textRenderer.wrapText(introText, 130);
            String[] lines = StringUtil.split("\n", text);
            for (int i = 0; i < lines.length; i++) {
                assets.textRenderer.drawText(g, lines[i], (screenWidth - assets.textRenderer.textWidth(lines[i])) / 2, textTop);
                textTop += assets.textRenderer.lineHeight + 2;
            }
            assets.textRenderer.drawText(g, "Power Up!!",
                    (screenWidth - assets.textRenderer.textWidth("Power Up!!")) >> 1,
                    panelTopEdge + 13);
            assets.drawLeftButton(g, this, "Menu");
        } else if (this.state == this.STATE_SPLAT || this.state == this.STATE_HAPPY || this.state == this.STATE_TIMED_OUT) {
            int textTop = panelTopEdge + 2;
            textTop += assets.headerImage.getHeight();
            g.drawImage(assets.headerImage, panelLeftEdge, textTop,
                    Graphics.TOP | Graphics.LEFT);
            String resultsText = "Pills Collected: " + this.collectedPills + " of " + this.totalPills;
            assets.textRenderer.drawText(g, resultsText, (this.screenWidth - assets.textRenderer.textWidth(resultsText)) / 2, panelTopEdge + 13 + assets.headerImage.getHeight());
            assets.textRenderer.drawText(g, "Results",
                    (screenWidth - assets.textRenderer.textWidth("Results")) >> 1,
                    panelTopEdge + 13);
            assets.drawLeftButton(g, this, "Menu");
        } else if (this.state == this.STATE_PLAYING) {
            // For example, 12,400 ms elapsed gives 12 whole seconds and shows "Time: 18".
            long elapsedSeconds = (System.currentTimeMillis() - this.roundStartMillis) / 1000L;
            String timerText = "Time: " + (this.timeLimitSeconds - elapsedSeconds);
            assets.textRenderer.drawText(g, timerText,
                    panelLeftEdge + 100,
                    panelTopEdge + 13);
            assets.textRenderer.drawText(g, "Attempt: " + this.attemptCount,
                    panelLeftEdge + 25,
                    panelTopEdge + 13);
            assets.drawLeftButton(g, this, "Menu");
        } else if (state == STATE_GAME_OVER) {
            int textTop = panelTopEdge + 2;
            textTop += assets.headerImage.getHeight();
            g.drawImage(panelImage, panelLeftEdge, textTop,
                    Graphics.TOP | Graphics.LEFT);
            assets.textRenderer.drawText(g, "Game Over",
                    (screenWidth - assets.textRenderer.textWidth("Game Over")) >> 1,
                    panelTopEdge + 13);

            assets.drawLeftButton(g, this, "Menu");
            assets.drawRightButton(g, this, "Continue");

            textTop += 15;
            panelLeftEdge += 15;

            assets.textRenderer.drawText(g, "RESULTS",
                    (screenWidth - assets.textRenderer.textWidth("RESULTS")) / 2, textTop);
            textTop += (assets.textRenderer.lineHeight + 10);
            // With 100 pills this equals the pill count of the last attempt; for example, 37 pills
            // gives 37% and 74 coins shown.
            int scorePercent = (this.collectedPills * 100) / this.totalPills;
            assets.textRenderer.drawText(g, "Collected", panelLeftEdge, textTop);
            assets.textRenderer.drawText(g, scorePercent + "%",
                    panelLeftEdge + 60, textTop);
            textTop += (assets.textRenderer.lineHeight + 5);
            assets.textRenderer.drawText(g, "Money",
                    panelLeftEdge, textTop);
            g.drawImage(moneyImage, panelLeftEdge + 60, textTop,
                    Graphics.TOP | Graphics.LEFT);
            assets.textRenderer.drawText(g,
                    Integer.toString(scorePercent * 2),
                    panelLeftEdge + 60 + moneyImage.getWidth() + 3,
                    textTop);
            textTop += (assets.textRenderer.lineHeight + 5);
            assets.textRenderer.drawText(g, "Hunger",
                    panelLeftEdge, textTop);
            // These arrows are the same images whatever the score.
            g.drawImage(greenDownImage, panelLeftEdge + 60, textTop,
                    Graphics.TOP | Graphics.LEFT);
            textTop += (assets.textRenderer.lineHeight + 5);
            assets.textRenderer.drawText(g, "Happiness",
                    panelLeftEdge, textTop);
            g.drawImage(greenUpImage, panelLeftEdge + 60, textTop,
                    Graphics.TOP | Graphics.LEFT);
            textTop += (assets.textRenderer.lineHeight + 5);
            assets.textRenderer.drawText(g, "Craziness",
                    panelLeftEdge, textTop);
            g.drawImage(redUpImage, panelLeftEdge + 60, textTop,
                    Graphics.TOP | Graphics.LEFT);
        }
        this.drawSplatters(g);
    }

    /**
     * Soft keys are checked before the state, so Menu and Continue act even while paused or on the
     * intro screen.
     */
    public final void keyPressed(int keyCode) {
        // The codes for the left soft key differ by device, and assets.debugMode picks
        // which set applies. This key leaves for the menu in any state.
        if ((!assets.debugMode && keyCode == -6) || (assets.debugMode && (keyCode == -21 || keyCode == 21))) {
            this.stopGameThread();
            midlet.showMenu();
        } else if ((!assets.debugMode && keyCode == -7) || (assets.debugMode && (keyCode == -22 || keyCode == 22))) {
            // Pays out the same percentage drawn on screen: for example, 37 pills leads to
            // recordScore(37) and addCoins(74).
            if (this.state == STATE_GAME_OVER) {
                int scorePercent = (this.collectedPills * 100) / this.totalPills;
                moneyEarned = scorePercent * 2;
                stats.recordScore(scorePercent);
                stats.addCoins(moneyEarned);
                this.stopGameThread();
                midlet.showMenu();
            } else if (this.state == STATE_SPLAT || state == STATE_HAPPY || state == this.STATE_TIMED_OUT) {
                // attemptCount is 1 on the first attempt, so results on attempts 1 and 2 lead to a
                // retry and the third leads to game over.
                if (this.attemptCount < 3) {
                    this.retryRound();
                } else {
                    // Saved so paint keeps the last result's sprite on the game-over screen.
                    previousState = state;
                    this.state = STATE_GAME_OVER;
                    assets.playSound("fanfare");
                    this.repaint();
                }
            }
        } else if (this.state == this.STATE_PAUSED) {
            // keyCode is compared with the character '5', which is the value of the number-5 key
            // code in MIDP; other keys do nothing while paused.
            if (keyCode == '5') {
                resumeFromPause();
            }
        } else if (this.state == this.STATE_INTRO) {
            // Any key other than a soft key starts play and restarts the clock, so time spent
            // reading the intro is not counted.
            state = STATE_PLAYING;
            this.roundStartMillis = System.currentTimeMillis();
        } else {
            // In the playing and result states, arrow game actions only set flags for the tick; on
            // result screens they wait until retryRound clears them.
            int keyAction;
            if ((keyAction = getGameAction(keyCode)) == Canvas.RIGHT) {
                this.rightHeld = true;
            } else if (keyAction == Canvas.LEFT) {
                this.leftHeld = true;
            } else if (keyAction == Canvas.UP) {
                this.upHeld = true;
            } else if (keyAction == Canvas.DOWN) {
                this.downHeld = true;
            }
        }
    }

    /**
     * Clears the held flag for the released direction; nothing is cleared on the intro screen.
     */
    public final void keyReleased(int keyCode) {
        if (this.state == this.STATE_INTRO) {
            return;
        }
        int keyAction;
        if ((keyAction = getGameAction(keyCode)) == Canvas.LEFT) {
            this.leftHeld = false;
        } else if (keyAction == Canvas.RIGHT) {
            this.rightHeld = false;
        } else if (keyAction == Canvas.UP) {
            this.upHeld = false;
        } else if (keyAction == Canvas.DOWN) {
            this.downHeld = false;
        }
    }

    /**
     * Position of one yum marker, with life starting at 100 and drawn until drawSplatters brings
     * it to 0.
     */
    private static class SplatPoint {

        public int x;
        public int y;
        public int life;

        SplatPoint(int x, int y) {
            this.x = x;
            this.y = y;
            this.life = 100;
        }
    }
}
