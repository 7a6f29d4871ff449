/*
 * Runs a three-reel slot-machine minigame on a full-screen MIDP canvas, moving through an intro
 * screen, a betting screen, a first spin, a hold phase, a second generation and one nudge, then a
 * winnings summary. keyPressed moves the shared state field between these screens and calls
 * startSpin, startSecondGeneration or nudgeReel. Those methods settle the reel results and the
 * coins before any animation starts. A worker thread in run then animates the reels toward those
 * results, while paint reads the same state, reel images, hold flags and bounce counter. An inner
 * Blinker thread toggles the highlight lamps between animations, and loadImages must run before
 * the first paint because paint reads the machine art's height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotMachineCanvas extends Canvas
    implements Runnable
{

    private MobilePet midlet;
    /**
     * Bets are spent from this wallet and winnings paid into it. Points are added to it, and
     * resetRound reads the lucky charm count from it.
     */
    private PetEngine wallet;
    private GameAssets assets;
    private String introText = "Use the lab machine and see what you can create! Nudge and hold body parts to try and come up with the ultimate creation! You get two generations per round and your winnings depend on which parts you match, get a full hamster for maximum points!";
    private String betPrompt = "Use the Up/Down keys to change your bet. Remember the more you bet, the more you can win!!";
    /**
     * Machine art drawn over the reels. Its height places the machine at the bottom of the canvas,
     * and every y in the bounds tables is measured from its top.
     */
    private Image machineOffImage;
    /**
     * One half of the lit machine art. drawLitControl only ever draws it clipped to a single
     * control's hit area.
     */
    private Image machineOn1Image;
    private Image machineOn2Image;
    private Image panelImage;
    /**
     * Face that slides in during a nudge. run sets it to null once the nudge animation is over.
     */
    private Image nextFaceImage;
    /**
     * The two spinning-reel frames, picked by reelFrame, which alternates 0 and 1.
     */
    private Image reelSpinImages[] = new Image[2];
    /**
     * Current face of each reel, loaded from reel{n}_{result}.png. A held reel keeps its image
     * through a second generation.
     */
    private Image reelImages[] = new Image[3];
    /**
     * x, y from the machine's top, width and height of each reel window. The width and height form
     * the clip window while a reel is nudged.
     */
    private int reelBounds[][] = {
        {
            40, 61, 95, 35
        }, {
            40, 97, 95, 35
        }, {
            41, 133, 95, 35
        }
    };
    /**
     * White box behind the intro and betting text, in the same x, y, width, height layout.
     */
    private int betBoxBounds[] = {
        43, 59, 95, 116
    };
    /**
     * Control numbers index hitAreas. Numbers 0 to 2 are the reel lamps lit for nudging and 3 to 5
     * are the hold lamps.
     */
    private int leftReelIndex = 0;
    private int middleReelIndex = 1;
    private int rightReelIndex = 2;
    private int leftHoldButton = 3;
    private int middleHoldButton = 4;
    private int rightHoldButton = 5;
    private int generateButton = 6;
    private int nudgeButton = 7;
    private int pulseIndicator = 8;
    private int stopHint = 9;
    /**
     * Parallel to creaturePayouts and indexed by a reel result. For example, three Lab Hamsters at
     * bet 3 pay 10 x 3 = 30 coins.
     */
    private String creatureNames[] = {
        "Mad Scientist", "Lab Hamster", "Lizardman", "Monkey", "Rabbit", "Robot"
    };
    private int creaturePayouts[] = {
        5, 10, 6, 7, 8, 9
    };
    /**
     * x, y from the machine's top, width and height of each control's lamp, listed in the order of
     * the control constants.
     */
    private int hitAreas[][] = {
        {
            12, 71, 24, 25
        }, {
            12, 103, 24, 25
        }, {
            12, 135, 24, 25
        }, {
            141, 71, 24, 25
        }, {
            141, 103, 24, 25
        }, {
            141, 135, 24, 25
        }, {
            39, 179, 96, 24
        }, {
            18, 34, 61, 31
        }, {
            104, 35, 51, 31
        }, {
            70, 0, 36, 26
        }
    };
    /**
     * -1 until the first spin. Results index creatureNames, creaturePayouts and the reel image
     * file names.
     */
    private int reelResultLeft = -1;
    private int reelResultMiddle = -1;
    private int reelResultRight = -1;
    private boolean leftReelHeld = false;
    private boolean middleReelHeld = false;
    private boolean rightReelHeld = false;
    /**
     * Counts down the frames of the sideways bounce given to a reel that has just stopped.
     */
    private int bounceFrames = 0;
    private int reelFrame = 0;
    /**
     * Remaining ticks of a spin. run sets it to 100 for each spin.
     */
    private int spinTicks = 0;
    /**
     * Target milliseconds per animation frame. run resets it to 30 on each start.
     */
    private int frameDelay = 30;
    /**
     * Pixels the nudged reel has scrolled left. It goes from 0 up to the width of the next face.
     */
    private int reelScrollOffset = 0;
    private int elapsedTicks = 0;
    /**
     * State codes that run, paint and keyPressed all branch on. In a spin, stateFirstReelStopped
     * comes before stateSecondReelStopped even though its value is higher.
     */
    private int stateIntro = 0;
    private int stateSecondReelStopped = 1;
    private int stateFirstReelStopped = 2;
    private int stateSpinning = 3;
    private int stateResult = 4;
    private int stateNudgeRight = 5;
    private int stateNudgeMiddle = 6;
    private int stateNudgeLeft = 7;
    private int stateBetting = 8;
    private int stateWinnings = 9;
    private int state;
    /**
     * False during the first spin and the hold phase. It becomes true for the second generation,
     * or at once when the first spin already matched all three reels, which skips holding.
     */
    private boolean secondGeneration;
    private int bet;
    /**
     * startSpin sets this to 1, so each round allows one nudge.
     */
    private int nudgesLeft;
    /**
     * Message shown in stateWinnings, built from the final reels when the player continues.
     */
    private String winningsText;
    private int canvasWidth;
    private int canvasHeight;
    private Blinker blinker;
    private boolean luckyCharm;
    /**
     * The current animation thread, or null when none runs. run compares this field with its own
     * thread to know when to stop.
     */
    private Thread gameThread;

    /**
     * Stores references and sizes only. Images come later from loadImages, and the full-screen
     * mode gives the canvas the whole display.
     */
    public SlotMachineCanvas(MobilePet midlet, PetEngine wallet, GameAssets assets, int width, int height) {
        state = stateIntro;
        secondGeneration = false;
        bet = 0;
        nudgesLeft = 0;
        winningsText = "";
        luckyCharm = false;
        gameThread = null;
        System.out.println("Constructing " + getClass().getName());
        setFullScreenMode(true);
        this.midlet = midlet;
        this.wallet = wallet;
        this.assets = assets;
        canvasWidth = width;
        canvasHeight = height;
        blinker = new Blinker();
    }

    // Toggles the blinking highlights while the machine waits for input.
    private final class Blinker implements Runnable {

        private Thread thread;
        public boolean visible;
        /**
         * Cycles 0 to 4. The wrap happens when frame reaches frameCount - 2.
         */
        public int frame;
        private boolean paused;
        /**
         * Milliseconds the lamps stay lit. offDelay is the unlit time, and the two are equal here.
         */
        private int onDelay;
        private int offDelay;
        private int frameCount;

        {
            thread = null;
            visible = false;
            frame = 0;
            paused = false;
            onDelay = 75;
            offDelay = 75;
            frameCount = 6;
        }

        /**
         * Does nothing while a thread is already recorded, so repeated calls from run leave a
         * single blinker running. A fresh start always begins with the lamps dark.
         */
        public final void start() {
            if (thread == null) {
                paused = false;
                visible = false;
                frame = 0;
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Only clears the field. The running thread sees the change at its next check, which is at
         * most one sleep later.
         */
        public final void stop() {
            thread = null;
        }

        /**
         * Loops until stop or a restart replaces the recorded thread. An interrupted sleep is
         * ignored and the loop carries on.
         */
        public final void run() {
            Thread currentThread = Thread.currentThread();
            do {
                if (thread != currentThread) {
                    break;
                }
                try {
                    if (!paused) {
                        visible = !visible;
                        // From 4 this goes back to 0, so frame takes 5 values.
                        frame = frame != frameCount - 2 ? frame + 1 : 0;
                        repaint();
                    }
                    Thread.sleep(visible ? onDelay : offDelay);
                } catch (Exception exception) {
                }
            } while (true);
        }
    }

    /**
     * Must run before paint, which reads machineOffImage. The panel comes from assets, while the
     * machine art goes through the local loader, which yields null for a missing file.
     */
    public final void loadImages() {
        panelImage = assets.loadImage("/game_panel.png");
        machineOn1Image = loadImage("/games/machine/machine_on1.png");
        machineOn2Image = loadImage("/games/machine/machine_on2.png");
        machineOffImage = loadImage("/games/machine/machine_off.png");
        reelSpinImages[0] = loadImage("/games/machine/reel_spin0.png");
        reelSpinImages[1] = loadImage("/games/machine/reel_spin1.png");
        assets.preloadSound("slots_start");
    }

    /**
     * Drops the image references so garbage collection can reclaim them, and stops the blinker so
     * it stops repainting. loadImages must run again before the next paint.
     */
    public final void unloadImages() {
        machineOffImage = null;
        machineOn2Image = null;
        machineOn1Image = null;
        reelSpinImages[0] = reelSpinImages[1] = null;
        nextFaceImage = null;
        reelImages[0] = reelImages[1] = reelImages[2] = null;
        panelImage = null;
        blinker.stop();
        System.gc();
    }

    /**
     * machineOn1Image serves as the marker. It is null both before loadImages and after
     * unloadImages.
     */
    public final boolean imagesReleased() {
        return machineOn1Image == null;
    }

    /**
     * Logs the failure and returns null instead of throwing when Image.createImage fails.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception exception) {
            System.out.println("Unable to load image: " + name);
        }
        return image;
    }

    /**
     * Draws in layers: background, the reels for the current state, the bet box, the machine art
     * on top, then lamps, the text panel and the soft-key labels. Later layers cover earlier ones.
     */
    public final void paint(Graphics g) {
        g.drawImage(assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // All table y values are added to this. For example, on a 208-pixel canvas with 176-pixel
        // machine art, y is 32 and the left reel's top is at 32 + 61 = 93.
        int y = canvasHeight - machineOffImage.getHeight();
        int offset = 0;
        // Gives a small horizontal bounce to the reel that just stopped. bounceFrames counts down
        // 4, 3, 2, 1, which gives offsets 4, 2, 0 and -2 pixels. When bounceFrames is 0 there is
        // no bounce.
        if (bounceFrames > 0) {
            offset = (-2 + bounceFrames) * 2;
        }
        if (state == stateSpinning) {
            // A held reel keeps its face during the spin; the others show the two-frame spin
            // strip.
            g.drawImage(!leftReelHeld ? reelSpinImages[reelFrame] : reelImages[0], reelBounds[0][0], y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(!middleReelHeld ? reelSpinImages[reelFrame] : reelImages[1], reelBounds[1][0], y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(!rightReelHeld ? reelSpinImages[reelFrame] : reelImages[2], reelBounds[2][0], y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
        } else
        if (state == stateFirstReelStopped) {
            g.drawImage(reelImages[0], reelBounds[0][0] + offset, y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(!middleReelHeld ? reelSpinImages[reelFrame] : reelImages[1], reelBounds[1][0], y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(!rightReelHeld ? reelSpinImages[reelFrame] : reelImages[2], reelBounds[2][0], y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
        } else
        if (state == stateSecondReelStopped) {
            g.drawImage(reelImages[0], reelBounds[0][0], y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(reelImages[1], reelBounds[1][0] + offset, y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(!rightReelHeld ? reelSpinImages[reelFrame] : reelImages[2], reelBounds[2][0], y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
        } else
        if (state == stateNudgeLeft) {
            g.setClip(reelBounds[0][0], y + reelBounds[0][1], reelBounds[0][2], reelBounds[0][3]);
            g.drawImage(reelImages[0], (reelBounds[0][0] - reelScrollOffset) + offset, y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            if (nextFaceImage != null) {
                g.drawImage(nextFaceImage, (reelBounds[0][0] - reelScrollOffset) + nextFaceImage.getWidth(), y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(reelImages[1], reelBounds[1][0], y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(reelImages[2], reelBounds[2][0], y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
        } else
        if (state == stateNudgeMiddle) {
            g.drawImage(reelImages[0], reelBounds[0][0], y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            g.setClip(reelBounds[1][0], y + reelBounds[1][1], reelBounds[1][2], reelBounds[1][3]);
            g.drawImage(reelImages[1], (reelBounds[1][0] - reelScrollOffset) + offset, y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            if (nextFaceImage != null) {
                g.drawImage(nextFaceImage, (reelBounds[1][0] - reelScrollOffset) + nextFaceImage.getWidth(), y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(reelImages[2], reelBounds[2][0], y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
        } else
        if (state == stateNudgeRight) {
            g.drawImage(reelImages[0], reelBounds[0][0], y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(reelImages[1], reelBounds[1][0], y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            g.setClip(reelBounds[2][0], y + reelBounds[2][1], reelBounds[2][2], reelBounds[2][3]);
            g.drawImage(reelImages[2], (reelBounds[2][0] - reelScrollOffset) + offset, y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
            if (nextFaceImage != null) {
                g.drawImage(nextFaceImage, (reelBounds[2][0] - reelScrollOffset) + nextFaceImage.getWidth(), y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
        } else
        if (state == stateResult || state == stateWinnings) {
            g.drawImage(reelImages[0], reelBounds[0][0], y + reelBounds[0][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(reelImages[1], reelBounds[1][0], y + reelBounds[1][1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(reelImages[2], reelBounds[2][0] + offset, y + reelBounds[2][1], Graphics.TOP | Graphics.LEFT);
        }
        // In the intro and betting states the reel windows are covered by a white box beneath the
        // machine art.
        if (state == stateIntro || state == stateBetting) {
            g.setColor(0xffffff);
            g.fillRect(betBoxBounds[0], y + betBoxBounds[1], betBoxBounds[2], betBoxBounds[3]);
        }
        // Drawn after the reels so the machine art lies on top of them.
        g.drawImage(machineOffImage, 0, y, Graphics.TOP | Graphics.LEFT);
        // Hold phase: the pulse lamp blinks, and the lamps of held reels stay lit.
        if (state == stateResult && !secondGeneration) {
            if (blinker.visible) {
                drawLitControl(g, pulseIndicator);
            }
            if (leftReelHeld) {
                drawLitControl(g, leftHoldButton);
            }
            if (middleReelHeld) {
                drawLitControl(g, middleHoldButton);
            }
            if (rightReelHeld) {
                drawLitControl(g, rightHoldButton);
            }
        } else
        if (state == stateResult && secondGeneration && blinker.visible && nudgesLeft > 0) {
            drawLitControl(g, nudgeButton);
            drawLitControl(g, leftReelIndex);
            drawLitControl(g, middleReelIndex);
            drawLitControl(g, rightReelIndex);
        }
        // Lit whenever the right key will start a spin or a second generation.
        if ((state == stateResult && !secondGeneration) || state == stateBetting) {
            drawLitControl(g, generateButton);
        }
        // Lit in every state that has an animation running.
        if (state == stateSpinning || state == stateFirstReelStopped || state == stateSecondReelStopped || state == stateNudgeLeft || state == stateNudgeMiddle || state == stateNudgeRight) {
            drawLitControl(g, stopHint);
        }
        drawStatePrompt(g);
    }

    /**
     * Centres the header and title, then draws the panel and the wrapped text. It returns the y
     * just below the last line, or just below the header when text is null, and the betting prompt
     * places its extra lines from that value.
     */
    private int drawInfoPanel(Graphics g, String title, String text) {
        int startX = (canvasWidth - assets.headerImage.getWidth()) / 2;
        int cursorY = 0;
        g.drawImage(assets.headerImage, startX, 2, Graphics.TOP | Graphics.LEFT);
        // Shift binds more loosely than minus, so this is (canvasWidth - width) >> 1, the same
        // halving as the / 2 used for the other lines.
        assets.textRenderer.drawText(g, title, canvasWidth - assets.textRenderer.textWidth(title) >> 1, 13);
        cursorY += 2 + assets.headerImage.getHeight();
        if (text != null) {
            g.drawImage(panelImage, startX, cursorY, Graphics.TOP | Graphics.LEFT);
            cursorY += 15;
            // Text is wrapped to 130 pixels and then split into lines on newlines.
            String lines[] = StringUtil.split("\n", assets.textRenderer.wrapText(text, 130));
            for (int i = 0; i < lines.length; i++) {
                assets.textRenderer.drawText(g, lines[i], (canvasWidth - assets.textRenderer.textWidth(lines[i])) / 2, cursorY);
                cursorY += assets.textRenderer.lineHeight;
            }

        }
        return cursorY;
    }

    /**
     * Picks the title, text and right soft-key label from the state. The later stateResult tests
     * rely on the earlier ones having failed, and every animating state falls to the last two
     * branches.
     */
    private void drawStatePrompt(Graphics g) {
        if (state == stateIntro) {
            drawInfoPanel(g, "Lab Experiment!", introText);
            assets.drawRightButton(g, this, "Continue");
        } else
        if (state == stateWinnings) {
            drawInfoPanel(g, "Your Winnings", winningsText);
            assets.drawRightButton(g, this, "Continue");
        } else
        if (state == stateBetting) {
            int y = drawInfoPanel(g, "Place Your Bets", betPrompt);
            // One blank line's gap plus 2 pixels before the bet line.
            y += assets.textRenderer.lineHeight + 2;
            assets.textRenderer.drawText(g, "Your Bet: " + bet + " (you have " + wallet.coins + ")", (canvasWidth - assets.textRenderer.textWidth("Your Bet: " + bet + " (you have " + wallet.coins + ")")) / 2, y);
            y += assets.textRenderer.lineHeight * 2 + 2;
            assets.textRenderer.drawText(g, "Press 'Generate' to begin", (canvasWidth - assets.textRenderer.textWidth("Press 'Generate' to begin")) / 2, y);
            y += assets.textRenderer.lineHeight;
            assets.textRenderer.drawText(g, "the experiment!", (canvasWidth - assets.textRenderer.textWidth("the experiment!")) / 2, y);
            assets.textRenderer.drawText(g, "Place Your Bets", canvasWidth - assets.textRenderer.textWidth("Place Your Bets") >> 1, 13);
            assets.drawRightButton(g, this, "Generate");
        } else
        if (state == stateResult && !secondGeneration) {
            drawInfoPanel(g, "Hold Reels", null);
            assets.drawRightButton(g, this, "Generate");
        } else
        if (state == stateResult && secondGeneration && nudgesLeft > 0) {
            drawInfoPanel(g, "Nudge Reels", null);
            assets.drawRightButton(g, this, "Continue");
        } else
        if (state == stateResult && secondGeneration) {
            drawInfoPanel(g, "Generation Complete!", null);
            assets.drawRightButton(g, this, "Continue");
        } else
        if (secondGeneration) {
            drawInfoPanel(g, "...Second Generation...", null);
        } else {
            drawInfoPanel(g, "...Generating.....Generating...", null);
        }
        assets.drawLeftButton(g, this, "Menu");
    }

    /**
     * Lights one control by drawing the "on" machine art clipped to that control's hit area.
     * control indexes hitAreas, so the control constants (0 to 9) must stay in the same order as
     * that table.
     */
    private void drawLitControl(Graphics g, int control) {
        int y = canvasHeight - machineOffImage.getHeight();
        g.setClip(hitAreas[control][0], y + hitAreas[control][1], hitAreas[control][2], hitAreas[control][3]);
        // The two halves of the lit art sit at x 3 and x 103, 35 pixels below the machine's top.
        // The clip lets only this control's rectangle show.
        g.drawImage(machineOn1Image, 3, y + 35, Graphics.TOP | Graphics.LEFT);
        g.drawImage(machineOn2Image, 103, y + 35, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Settles the whole first spin before animating. Holds are cleared, results picked, the bet
     * spent and a triple paid; run then only loads the faces for these results and plays the spin.
     */
    private void startSpin() {
        leftReelHeld = middleReelHeld = rightReelHeld = false;
        secondGeneration = false;
        state = stateSpinning;
        nudgesLeft = 1;
        assets.playSound("slots_start");
        reelResultLeft = assets.random(6);
        reelResultMiddle = assets.random(6);
        reelResultRight = assets.random(6);
        // Each of the two charm rolls copies the left result onto another reel when
        // assets.random(10) comes out below 3.
        if (luckyCharm) {
            if (assets.random(10) < 3) {
                reelResultMiddle = reelResultLeft;
            }
            if (assets.random(10) < 3) {
                reelResultRight = reelResultLeft;
            }
        }
        // The bet is taken only here. A second generation or a nudge charges nothing more.
        wallet.spendCoins(bet);
        // A first-spin triple pays payout x bet and 100 points, and it sets secondGeneration so
        // the round skips the hold phase. For example, three Robots at bet 2 spend 2 coins and pay
        // back 9 x 2 = 18.
        if (reelResultLeft == reelResultMiddle && reelResultLeft == reelResultRight) {
            secondGeneration = true;
            wallet.addCoins(creaturePayouts[reelResultLeft] * bet);
            wallet.addPoints(100);
        }
        startAnimation();
    }

    /**
     * Rerolls the unheld reels, applies the charm, then pays from the new faces. A triple pays
     * payout x bet plus 75 points, any pair pays 2 x bet plus 50 points, and 30 points are added
     * in every case. For example, a pair at bet 4 adds 8 coins and 80 points.
     */
    private void startSecondGeneration() {
        secondGeneration = true;
        if (!leftReelHeld) {
            reelResultLeft = assets.random(6);
        }
        if (!middleReelHeld) {
            reelResultMiddle = assets.random(6);
        }
        if (!rightReelHeld) {
            reelResultRight = assets.random(6);
        }
        // At most one charm adjustment is made per generation, each with a 5-in-10 chance. Each
        // branch requires the reel it changes to be unheld, since a held reel keeps its shown
        // face, and the two reels it does not change to have the same hold status.
        if (luckyCharm) {
            if (reelResultRight != reelResultLeft && !rightReelHeld && leftReelHeld == middleReelHeld && assets.random(10) < 5) {
                reelResultRight = reelResultLeft;
            } else
            if (reelResultMiddle != reelResultLeft && !middleReelHeld && leftReelHeld == rightReelHeld && assets.random(10) < 5) {
                reelResultMiddle = reelResultLeft;
            } else
            if (reelResultLeft != reelResultMiddle && !leftReelHeld && middleReelHeld == rightReelHeld && assets.random(10) < 5) {
                reelResultLeft = reelResultMiddle;
            }
        }
        // The state is set before startAnimation, which does not start a thread in stateResult.
        state = stateSpinning;
        if (reelResultLeft == reelResultMiddle && reelResultLeft == reelResultRight) {
            wallet.addCoins(creaturePayouts[reelResultLeft] * bet);
            wallet.addPoints(75);
        } else
        if (reelResultLeft == reelResultMiddle || reelResultLeft == reelResultRight || reelResultMiddle == reelResultRight) {
            wallet.addCoins(2 * bet);
            wallet.addPoints(50);
        }
        wallet.addPoints(30);
        assets.playSound("slots_start");
        startAnimation();
    }

    public final void keyPressed(int keyCode) {
        // Some handsets report their soft keys as -21/-22 (or 21/22) instead of -6/-7.
        // Left soft key: it always leaves to the menu and stops the animation first.
        if (assets.isLeftKey(keyCode)) {
            stopAnimation();
            midlet.showMenu();
            return;
        }
        // The right soft key advances the round: intro or winnings to betting, betting to the
        // first spin, hold phase to second generation, and a finished second generation to
        // winnings.
        if (assets.isRightKey(keyCode)) {
            if (state == stateIntro) {
                state = stateBetting;
                // Coins may have changed since the bet was chosen, so the bet is clamped to them.
                // With no coins the bet becomes 0.
                if (bet > wallet.coins) {
                    bet = wallet.coins;
                }
                return;
            }
            if (state == stateBetting) {
                startSpin();
                return;
            }
            if (state == stateResult && !secondGeneration) {
                startSecondGeneration();
                return;
            }
            if (state == stateResult && secondGeneration) {
                // Built from the reels as they stand now, after any nudge.
                winningsText = buildResultMessage();
                state = stateWinnings;
                return;
            }
            if (state == stateWinnings) {
                state = stateBetting;
                if (bet > wallet.coins) {
                    bet = wallet.coins;
                }
                return;
            }
            return;
        }
        // The bet ranges from 0 up to the coins currently held.
        int gameAction = getGameAction(keyCode);
        if (state == stateBetting) {
            if (gameAction == Canvas.UP) {
                if (bet < wallet.coins) {
                    bet++;
                }
            } else
            if (gameAction == Canvas.DOWN) {
                if (bet > 0) {
                    bet--;
                }
            }
        } else
        if (state == stateResult && secondGeneration) {
            // Keys 1, 4 and 7 nudge reels 0 to 2. These match the lamps at hitAreas 0 to 2 on the
            // machine's left edge, at x 12.
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                nudgeReel(0);
                break;

            case Canvas.KEY_NUM4:
                nudgeReel(1);
                break;

            case Canvas.KEY_NUM7:
                nudgeReel(2);
                break;
            }
        } else
        if (state == stateResult && !secondGeneration) {
            // Keys 3, 6 and 9 toggle the holds. These match the hold lamps at hitAreas 3 to 5 on
            // the right edge, at x 141.
            switch (keyCode) {
            case Canvas.KEY_NUM3:
                toggleHold(0);
                break;

            case Canvas.KEY_NUM6:
                toggleHold(1);
                break;

            case Canvas.KEY_NUM9:
                toggleHold(2);
                break;
            }
        }
        // Repaints at once so bet and hold changes appear without waiting for the blinker.
        repaint();
        serviceRepaints();
    }

    /**
     * Decides the outcome before animating. It computes the reel's next face, wrapping 5 to 0, but
     * leaves the result itself for run to advance when the scroll starts. A nudge that completes a
     * triple pays payout x bet and 100 points.
     */
    private void nudgeReel(int reelIndex) {
        if (nudgesLeft <= 0) {
            return;
        }
        boolean success = false;
        // For reels 1 and 2, success means the next face equals the left result, so this value is
        // already the right index. For reel 0, with left 5 and the others 0, the next face is 0
        // and the payout uses index 0, 5 x bet.
        int matchedResult = reelResultLeft;
        if (reelIndex == 0) {
            state = stateNudgeLeft;
            int nextResult = reelResultLeft != 5 ? reelResultLeft + 1 : 0;
            if (nextResult == reelResultMiddle && nextResult == reelResultRight) {
                success = true;
                matchedResult = nextResult;
            }
        } else
        if (reelIndex == 1) {
            state = stateNudgeMiddle;
            int nextResult = reelResultMiddle != 5 ? reelResultMiddle + 1 : 0;
            if (nextResult == reelResultLeft && nextResult == reelResultRight) {
                success = true;
            }
        } else
        if (reelIndex == 2) {
            state = stateNudgeRight;
            int nextResult = reelResultRight != 5 ? reelResultRight + 1 : 0;
            if (nextResult == reelResultLeft && nextResult == reelResultMiddle) {
                success = true;
            }
        }
        // Starting at 0 shows the current face in full when the scroll begins.
        reelScrollOffset = 0;
        // With one nudge per round, this count reaching 0 darkens the nudge lamps and switches the
        // prompt to "Generation Complete!" once run returns to stateResult.
        nudgesLeft--;
        if (success) {
            secondGeneration = true;
            wallet.addCoins(creaturePayouts[matchedResult] * bet);
            wallet.addPoints(100);
        }
        startAnimation();
    }

    /**
     * Affects only the coming second generation. startSecondGeneration keeps the result of a held
     * reel, and run keeps its loaded face.
     */
    private void toggleHold(int reelIndex) {
        if (reelIndex == 0) {
            leftReelHeld = !leftReelHeld;
        }
        if (reelIndex == 1) {
            middleReelHeld = !middleReelHeld;
        }
        if (reelIndex == 2) {
            rightReelHeld = !rightReelHeld;
        }
    }

    /**
     * Mirrors the payout rules on the final faces: a triple, a pair, or no match.
     */
    private String buildResultMessage() {
        String text = null;
        if (reelResultLeft == reelResultMiddle && reelResultLeft == reelResultRight) {
            text = "Well Done!!\n\nYou've generated ";
            // None of the six names begins with "A", so "a " is chosen for each of them.
            text += creatureNames[reelResultLeft].startsWith("A") ? "an " : "a ";
            text += creatureNames[reelResultLeft] + "!!\n\n";
            text += "You Win " + creaturePayouts[reelResultLeft] + " x " + bet + " = " + creaturePayouts[reelResultLeft] * bet;
        } else
        if (reelResultLeft == reelResultMiddle || reelResultLeft == reelResultRight || reelResultMiddle == reelResultRight) {
            text = "Not Bad!!\n\nYou've generated most of ";
            // If the left reel matches either other reel, its name is used. Otherwise the pair
            // must be middle and right, so the middle reel's name is used.
            if (reelResultLeft == reelResultMiddle || reelResultLeft == reelResultRight) {
                text += creatureNames[reelResultLeft].startsWith("A") ? "an " : "a ";
                text += creatureNames[reelResultLeft] + "!!\n\nYou Win 2 x " + bet + " = " + 2 * bet;
            } else {
                text += creatureNames[reelResultMiddle].startsWith("A") ? "an " : "a ";
                text += creatureNames[reelResultMiddle] + "!!\n\nYou Win 2 x " + bet + " = " + 2 * bet;
            }
        } else {
            text = "Bad Luck!!\n\nYou didn't match any parts. Better luck next time";
        }
        return text;
    }

    /**
     * Prepares a fresh visit. The bet starts at 1 and is clamped to the coins on entering betting,
     * any animation is stopped, and results and holds are cleared. The charm flag is read from the
     * wallet's item count.
     */
    public final void resetRound() {
        bet = 1;
        stopAnimation();
        state = stateIntro;
        reelResultLeft = -1;
        reelResultMiddle = -1;
        reelResultRight = -1;
        leftReelHeld = middleReelHeld = rightReelHeld = false;
        bounceFrames = 0;
        reelFrame = 0;
        spinTicks = 0;
        // The charm stays fixed for the whole visit, until resetRound runs again.
        luckyCharm = wallet.getItemCount("Lucky Charm") > 0;
    }

    /**
     * The null check keeps a single animation thread. No thread is started in stateResult,
     * stateBetting or stateWinnings, because those states wait for key input.
     */
    public final void startAnimation() {
        if (gameThread == null && state != stateResult && state != stateBetting && state != stateWinnings) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void stopAnimation() {
        gameThread = null;
    }

    /**
     * When the canvas becomes visible, the animation resumes if the current state is one that
     * animates.
     */
    public final void showNotify() {
        startAnimation();
    }

    /**
     * Clearing gameThread makes a running animation finish its frames without sleeping and then
     * exit.
     */
    public final void hideNotify() {
        stopAnimation();
    }

    /**
     * Each thread plays one step chosen by state. The intro only paints and hands over to the
     * blinker, a nudge scrolls one reel to its next face, and any other state plays the spin. Each
     * step ends by starting the blinker and clearing gameThread.
     */
    public final void run() {
        spinTicks = 100;
        frameDelay = 30;
        bounceFrames = 0;
        reelFrame = 0;
        elapsedTicks = 0;
        // Stopping the blinker keeps the lamps still while the reels move.
        blinker.stop();
        Thread thread = Thread.currentThread();
        do {
            // stopAnimation() clears gameThread, which ends this loop at the top of its next pass.
            // Every branch below calls it when it finishes, so each thread runs one animation
            // only. A thread stopped mid-animation plays its remaining frames without sleeping, so
            // the reels reach their final state at once.
            if (gameThread != thread) {
                break;
            }
            try {
                if (state == stateIntro) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(frameDelay);
                    blinker.start();
                    stopAnimation();
                } else
                if (state == stateNudgeLeft || state == stateNudgeMiddle || state == stateNudgeRight) {
                    if (state == stateNudgeLeft) {
                        // The nudged result advances here, with 5 wrapping to 0. nudgeReel already
                        // paid from this same value.
                        reelResultLeft = reelResultLeft != 5 ? reelResultLeft + 1 : 0;
                        nextFaceImage = assets.loadImage("/games/machine/reel0_" + reelResultLeft + ".png");
                    } else
                    if (state == stateNudgeMiddle) {
                        reelResultMiddle = reelResultMiddle != 5 ? reelResultMiddle + 1 : 0;
                        nextFaceImage = assets.loadImage("/games/machine/reel1_" + reelResultMiddle + ".png");
                    } else
                    if (state == stateNudgeRight) {
                        reelResultRight = reelResultRight != 5 ? reelResultRight + 1 : 0;
                        nextFaceImage = assets.loadImage("/games/machine/reel2_" + reelResultRight + ".png");
                    }
                    // Scroll the next reel image in, slowing down to a minimum step of 8 pixels.
                    int step = 32;
                    // For a 95-pixel face, the reel window's width, the offset runs 32, 60, 84 and
                    // then clamps to 95, giving four frames.
                    while (reelScrollOffset < nextFaceImage.getWidth()) {
                        reelScrollOffset += step;
                        if (reelScrollOffset > nextFaceImage.getWidth()) {
                            reelScrollOffset = nextFaceImage.getWidth();
                        }
                        step -= 4;
                        if (step < 8) {
                            step = 8;
                        }
                        // Frame pacing: sleep only for whatever part of frameDelay the paint did
                        // not use, and not at all once stopped.
                        long frameStart = System.currentTimeMillis();
                        repaint();
                        serviceRepaints();
                        long frameEnd = System.currentTimeMillis();
                        if (gameThread == thread && frameEnd - frameStart < frameDelay) {
                            Thread.sleep(frameDelay - (frameEnd - frameStart));
                        }
                    }
                    // The scrolled-in face becomes the reel's resting image before the bounce
                    // frames play. Clearing nextFaceImage stops paint drawing a second face.
                    reelScrollOffset = 0;
                    if (state == stateNudgeLeft) {
                        reelImages[0] = nextFaceImage;
                    } else
                    if (state == stateNudgeMiddle) {
                        reelImages[1] = nextFaceImage;
                    } else
                    if (state == stateNudgeRight) {
                        reelImages[2] = nextFaceImage;
                    }
                    nextFaceImage = null;
                    // The count drops before each paint, so the painted offsets are 2, 0, -2 and
                    // then none.
                    bounceFrames = 4;
                    while (bounceFrames > 0) {
                        bounceFrames--;
                        long frameStart = System.currentTimeMillis();
                        repaint();
                        serviceRepaints();
                        long frameEnd = System.currentTimeMillis();
                        if (gameThread == thread && frameEnd - frameStart < frameDelay) {
                            Thread.sleep(frameDelay - (frameEnd - frameStart));
                        }
                    }
                    System.gc();
                    // Back in stateResult, the next right key shows the winnings once no nudges
                    // are left.
                    state = stateResult;
                    blinker.start();
                    stopAnimation();
                } else {
                    // The faces for the chosen results load before the spin starts, so each reel
                    // shows its final face the moment it stops. Held reels keep the image they
                    // already have.
                    if (!leftReelHeld) {
                        reelImages[0] = assets.loadImage("/games/machine/reel0_" + reelResultLeft + ".png");
                    }
                    if (!middleReelHeld) {
                        reelImages[1] = assets.loadImage("/games/machine/reel1_" + reelResultMiddle + ".png");
                    }
                    if (!rightReelHeld) {
                        reelImages[2] = assets.loadImage("/games/machine/reel2_" + reelResultRight + ".png");
                    }
                    // The reels stop one after another at ticks 50, 25 and 0.
                    while (spinTicks > 0) {
                        spinTicks--;
                        elapsedTicks++;
                        // Each tick alternates the spin strip between frames 0 and 1.
                        reelFrame++;
                        if (reelFrame == 2) {
                            reelFrame = 0;
                        }
                        if (bounceFrames > 0) {
                            bounceFrames--;
                        }
                        // At a frameDelay of 30 ms per tick, the 100 ticks take at least three
                        // seconds.
                        if (spinTicks == 50) {
                            state = stateFirstReelStopped;
                            // Set after this tick's decrement, so the stopped reel is painted at
                            // offset 4, then 2, 0 and -2.
                            bounceFrames = 4;
                        }
                        if (spinTicks == 25) {
                            state = stateSecondReelStopped;
                            bounceFrames = 4;
                        }
                        if (spinTicks == 0) {
                            assets.playSound("slots_stop");
                            state = stateResult;
                            // Three rather than four. This tick paints offset 2, and the loop
                            // below paints 0 and -2 before the reel comes to rest.
                            bounceFrames = 3;
                        }
                        long frameStart = System.currentTimeMillis();
                        repaint();
                        serviceRepaints();
                        long frameEnd = System.currentTimeMillis();
                        if (gameThread == thread && frameEnd - frameStart < frameDelay) {
                            Thread.sleep(frameDelay - (frameEnd - frameStart));
                        }
                    }

                    while (bounceFrames > 0) {
                        bounceFrames--;
                        long frameStart = System.currentTimeMillis();
                        repaint();
                        serviceRepaints();
                        long frameEnd = System.currentTimeMillis();
                        if (gameThread == thread && frameEnd - frameStart < frameDelay) {
                            Thread.sleep(frameDelay - (frameEnd - frameStart));
                        }
                    }

                    // Lamps resume blinking only after the final bounce.
                    blinker.start();
                    stopAnimation();
                }
            } catch (Exception exception) {
            }
        } while (true);
    }
}
