/*
 * Runs a small MIDP racing game on one Canvas. A java.util.Timer task fires every 83 ms to advance
 * the game, paint calls a draw method chosen by the static screenState, and keyPressed moves
 * between screens and steers the car. Almost all state sits in static fields that are shared by
 * the timer thread, the thread that delivers keys and paints, and an upload worker thread. A race
 * counts distance down from 1000 by the current speed every 12 ticks, checks a speed limit in
 * three zones and ends with a finish animation. The score is then saved through ScoreStore and the
 * high score screen is shown, from which run() can register, log in or upload the score over HTTP.
 * On each screen change the code drops the current images and bitmap fonts, calls System.gc, and
 * reloads only what the next screen draws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The canvas is also the Runnable for the upload worker, so run() below executes on a new Thread
 * each time a request starts, and it reads the same fields that the key handlers set.
 */
public final class RacerCanvas extends Canvas implements Runnable {

    /**
     * Set by run() when a request cannot be built or sent, or when its reply is a failure; it
     * chooses the delay and the next screen at the end of run().
     */
    public boolean connectError;
    /**
     * The thread currently allowed to finish a request. run() compares its own thread with this
     * field between steps and stops once the field is replaced or set to null, which is how the
     * cancel key on screen 9 ends a request.
     */
    public Thread worker;
    /**
     * The three strings drawn by drawUploadStatus: statusText is the headline, statusDetail a
     * second line (not drawn for registration), and infoText a wrapped message (not drawn for
     * login) taken from the server reply or the email application property.
     */
    public String statusText = "";
    public String statusDetail = "";
    public String infoText = "";
    // 1 = register phone number, 2 = login, 3 = upload score
    public int serviceAttempt = 1;
    /**
     * The sound players are static so every menu can switch all seven of them together; each sound
     * is started with restart() inside a try whose exception is ignored, so the game carries on
     * without that sound.
     */
    public static SoundPlayer menuSong;
    public static SoundPlayer finishSong;
    public static SoundPlayer crashSound;
    public static SoundPlayer fallingSound;
    public static SoundPlayer hornSound;
    public static SoundPlayer warningHorn;
    public static SoundPlayer hornAlert;
    public MainMidlet midlet;
    public ScoreStore scoreStore;
    public Timer gameTimer;
    /**
     * Holds the player and the four traffic sprites; updateSprites runs once per race tick and
     * stage.paint draws them all in drawRace.
     */
    public static ActiveSpriteList stage;
    public static PlayerSprite car;
    public static TruckSprite truck;
    public static MotorcycleSprite motorcycle;
    public static CarSprite van;
    public static ObstacleSprite cones;
    /**
     * Off-screen image used when doubleBuffer is true; the draw methods render into the static g,
     * and paint copies this image to the screen in one call.
     */
    public static Image dimg;
    public static Image fontSmall;
    public static Image fontMedium;
    public static Image roadsideImage;
    public static Image fontLarge;
    /**
     * Static drawing target shared by every draw method: the off-screen buffer's graphics with
     * double buffering, otherwise the screen graphics passed to each paint.
     */
    public static Graphics g;
    public Image screenImage;
    public Image arrowImage;
    public Image grassImage;
    public Image mosqueImage;
    public Image signImage;
    public Image warningImage;
    public Image blurImage;
    /**
     * Layout assumes a 176 by 176 screen; positions and the buffer size are derived from these
     * values, not from getWidth and getHeight, which only the splash fill uses.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 176;
    /**
     * Seeded from the clock. Random choices use Math.abs(nextInt() % n) plus an offset; the
     * remainder lies in -(n-1)..n-1, so abs gives 0..n-1, and Math.abs(nextInt() % 3) + 1 gives
     * 1..3.
     */
    public Random generator = new Random(System.currentTimeMillis());
    public static String[] menuText;
    public static String[] storyText;
    // Screen states: 0 splash, 1 title, 2 menu, 3 race, 4 instructions,
    // 5 exit, 6 about, 7 high score, 8 story, 9 upload
    public static short screenState = 0;
    /**
     * Index into menuText; the main menu cycles through 0..5, while the pause menu uses only 0, 1,
     * 6 and 5.
     */
    public static short menuSelection = 0;
    /**
     * Scroll offset in pixels for the story and instruction pages; it is 0 or a negative multiple
     * of 120, which is ten lines of 12 pixels.
     */
    public static short storyTextPos;
    /**
     * Counts timer steps of 83 ms, so 12 ticks are about one second. It wraps at 9999 and is reset
     * when the screen changes, so each screen times its animations from 0.
     */
    public static int ticks = 0;
    /**
     * 1 or 2, the lane picked for the latest traffic spawn.
     */
    public static int laneChoice = 0;
    /**
     * Scratch value used in turn as the splash line offset, as the vehicle choice in
     * populateSprites and as the finishing score passed to saveScore.
     */
    public static int tempRandom = 0;
    public static int spawnState = 0;
    /**
     * Gear passed to the sprite movement. The speed steps keep it at (directionSpeed + 1) / 2, so
     * speeds 1 and 2 give gear 1 and speed 8 gives gear 4; nitro sets gear 5 with speed 9.
     */
    public static int noOfGear = 0;
    /**
     * Car speed from 0 to 9, subtracted from distance at each 12-tick step; accelerating reaches
     * at most 8, and only nitro gives 9.
     */
    public static int directionSpeed = 0;
    /**
     * Nitro boosts left, 5 at the start of a race; drawRace draws a bar that grows by 8 pixels for
     * each boost used.
     */
    public static int nitroLeft = 0;
    /**
     * Number of 12-tick steps the time bonus message stays on screen; set to 2 when a stop is
     * taken.
     */
    public static int pTime = 0;
    /**
     * 1 while the pause overlay is open, 0 otherwise; keyPressed uses it to route keys, and
     * showNotify uses it to keep the game paused.
     */
    public static int pauseSelection = 0;
    /**
     * Lane (1..3) and frame offset (0, 3 or 6) chosen each time the cones are respawned.
     */
    public static int coneLane = 0;
    public static int coneCounter = 0;
    public static int coneFrameOffset = 0;
    /**
     * Distance left, counting down from 1000; the speed zones, the sign and the finish are all
     * defined as ranges of this value.
     */
    public static int distance = 1000;
    /**
     * Elapsed race time in 12-tick steps; it is shown as minutes.seconds and becomes the score 180
     * - timeSpend at the finish.
     */
    public static int timeSpend = 0;
    /**
     * Finish animation counter, raised by one every third tick up to 50; drawRace subtracts it
     * from the finish image's y, so the image rises.
     */
    public static int offStartX;
    /**
     * Limit for the next zone, rolled as 4..8 by Math.abs(nextInt() % 5) + 4 at the start of a
     * race and again after each zone.
     */
    public static int speedLimit = 10;
    /**
     * Steps left to show the Speed Limit Exceed message; set to 2 when the car is caught over the
     * limit.
     */
    public static int manualTowerPosition = 0;
    /**
     * While an alert is active, this says which stop it is (1, 2 or 3, answered by keys 7, 8 or 9)
     * and which frame of the warning image is shown; otherwise it holds the last 1..20 roll.
     */
    public static int xMin = 0;
    /**
     * Steps left in the current alert; 0 means no alert, and no new alert is rolled while it is
     * non-zero.
     */
    public static int mosqueCount = 0;
    /**
     * Set in drawRace from the gear; it decides how fast the road stripes alternate.
     */
    public static int stripeRate = 0;
    /**
     * Sent as the f parameter with each upload; it is 1 after the splash screen and becomes 0 once
     * an upload reply has been read.
     */
    public static int lastRequestState;
    /**
     * When 1, drawUploadStatus shows only "Loading ..."; when 2, it shows the status, detail and
     * info text.
     */
    public static int loadingStatus = 0;
    /**
     * Gates keyPressed and keyReleased. It is false from the start of a race until the Go frame
     * and again after the finish, so keys do nothing at those times.
     */
    public static boolean appRunning = true;
    /**
     * While true, drawRace keeps the road stripes still; it is set before a race and in the last
     * finish phase, and cleared at Go.
     */
    public static boolean roadFrozen;
    /**
     * While true, the timer lowers speed by one every 5 ticks; the accelerate key clears it, and
     * the brake key or a speed trap sets it.
     */
    public static boolean brakeOn = true;
    /**
     * Stops the whole timer task, so ticks, movement and the exit delay all freeze; set by
     * hideNotify and by the pause overlay.
     */
    public static boolean paused = false;
    /**
     * Marks that the car frame should return to 3 at the next 30-tick boundary; nitro and speed
     * traps set it, and steering clears it.
     */
    public static boolean nitroFlag = false;
    /**
     * Switches the race tick from driving to the finish animation.
     */
    public static boolean raceFinished = false;
    /**
     * Chooses between drawing into dimg and drawing straight onto the screen graphics passed to
     * paint.
     */
    public static boolean doubleBuffer = true;

    /**
     * Creates the sounds, starts the timer and resets the static state, which can still hold
     * values from an earlier canvas in the same process; the canvas starts on the splash screen
     * with only the small font loaded.
     */
    public RacerCanvas(MainMidlet midlet) {
        menuSong = new SoundPlayer("/Introduction.mid", "audio/midi");
        menuSong.setVolume(50);
        finishSong = new SoundPlayer("/Ending.mid", "audio/midi");
        finishSong.setVolume(50);
        hornAlert = new SoundPlayer("/Alert.mid", "audio/midi");
        hornAlert.setVolume(50);
        crashSound = new SoundPlayer("/HitCar.mid", "audio/midi");
        crashSound.setVolume(50);
        fallingSound = new SoundPlayer("/HitRubbish.mid", "audio/midi");
        fallingSound.setVolume(50);
        hornSound = new SoundPlayer("/Horn.mid", "audio/midi");
        hornSound.setVolume(50);
        warningHorn = new SoundPlayer("/GameStart.mid", "audio/midi");
        warningHorn.setVolume(50);
        // The timer starts at once and fires every 83 ms on its own thread, so its reads and
        // writes of the static fields interleave with key events and paints.
        if (gameTimer == null) {
            gameTimer = new Timer();
            gameTimer.schedule(new TimerTask() {

                public final void run() {
                    // While paused nothing moves forward, not even ticks, so race timing and the
                    // exit delay resume where they stopped.
                    if (!paused) {
                        // Wrapping at 9999 keeps ticks in 0..9998.
                        if (++ticks >= 9999) {
                            ticks = 0;
                        }
                        // Once every 100 ticks, about 8.3 seconds, a garbage collection is
                        // requested.
                        if (ticks % 100 == 0) {
                            System.gc();
                        }
                        // Screens 0, 1 and 2 animate, so here they only need a repaint each tick;
                        // screens 4, 6, 7, 8 and 9 get no repaint from the timer and are redrawn
                        // by key handlers and run().
                        if (screenState == 0) {
                            RacerCanvas.this.repaint();
                            return;
                        }
                        if (screenState == 1) {
                            RacerCanvas.this.repaint();
                            return;
                        }
                        if (screenState == 2) {
                            RacerCanvas.this.repaint();
                            return;
                        }
                        if (screenState == 3) {
                            if (!raceFinished) {
                                // Inside the three speed-check zones, going faster than the posted
                                // limit speedLimit brings the car to a stop: speed and gear drop to 0
                                // and the brake is latched on (brakeOn true).
                                if (distance < 780 && distance > 700 && directionSpeed > speedLimit
                                        || distance < 480 && distance > 400 && directionSpeed > speedLimit
                                        || distance < 180 && distance > 100 && directionSpeed > speedLimit) {
                                    noOfGear = 0;
                                    directionSpeed = 0;
                                    brakeOn = true;
                                    // The car stops and shows frame 6; nitroFlag brings frame 3
                                    // back at the next 30-tick boundary, and manualTowerPosition 2
                                    // shows the caught message for two steps.
                                    car.move(0, 0);
                                    car.frame = 6;
                                    nitroFlag = true;
                                    manualTowerPosition = 2;
                                }
                                // Just after each zone (700 to 680, 400 to 380, 100 to 80) a new
                                // limit of 4..8 is rolled for the next zone; the roll repeats on
                                // every tick spent in the window, so the last roll before leaving
                                // it is the one that counts.
                                if (distance < 700 && distance > 680 || distance < 400 && distance > 380 || distance < 100 && distance > 80) {
                                    speedLimit = Math.abs(generator.nextInt() % 5) + 4;
                                }
                                // Keeps race ticks between 25 and 1200, above the Ready and Go
                                // window and below 1500, where the finish windows begin; for
                                // example, tick 1201 becomes 25.
                                if (ticks > 1200) {
                                    ticks = 25;
                                }
                                // Once every 12 ticks after the countdown, roughly each second,
                                // the race moves one step: the alert roll, the counters, the
                                // distance and the clock.
                                if (ticks > 24
                                        && ticks % 12 == 0
                                        && ticks <= 1200) {
                                    // An alert is rolled only while the car moves and no alert is
                                    // active. xMin comes out 1..20 and only 20 starts an alert;
                                    // xMin is then rolled again as 1..3 to pick the stop, and the
                                    // alert lasts 4 steps.
                                    if (mosqueCount == 0 && directionSpeed != 0) {
                                        xMin = Math.abs(generator.nextInt() % 20) + 1;
                                        if (xMin > 19) {
                                            xMin = Math.abs(generator.nextInt() % 3) + 1;
                                            mosqueCount = 4;
                                            try {
                                                hornAlert.restart();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    // These three counters time the alert and the on-screen
                                    // messages in steps, and each stops at 0.
                                    if (manualTowerPosition != 0) {
                                        --manualTowerPosition;
                                    }
                                    if (mosqueCount != 0) {
                                        --mosqueCount;
                                    }
                                    if (pTime != 0) {
                                        --pTime;
                                    }
                                    // At speed 8 the distance drops by 8 per step, so a race at
                                    // top speed from 1000 takes 125 steps.
                                    distance -= directionSpeed;
                                    // Reaching 0 clamps distance, loads the finish image, forces
                                    // gear 1 at speed 2 with the brake off, and clears appRunning
                                    // so keys are ignored.
                                    if (distance <= 0 && !raceFinished) {
                                        try {
                                            mosqueImage = Image.createImage("/Mosque.png");
                                        } catch (Exception ex) {
                                        }
                                        car.frame = 3;
                                        distance = 0;
                                        // Setting ticks to 1500 starts the finish sequence; the
                                        // else branch of the raceFinished test then runs on fixed tick
                                        // windows up to 1630.
                                        ticks = 1500;
                                        appRunning = false;
                                        directionSpeed = 2;
                                        noOfGear = 1;
                                        brakeOn = false;
                                        offStartX = 0;
                                        spawnState = 3;
                                        raceFinished = true;
                                        try {
                                            finishSong.restart();
                                        } catch (Exception ex) {
                                        }
                                    } else {
                                        // The clock counts only steps that do not end the race.
                                        ++timeSpend;
                                    }
                                }
                                // While moving, traffic scrolls down by the gear value each tick,
                                // and the cones scroll 5 pixels faster so they pass the car.
                                if (directionSpeed != 0) {
                                    cones.move(0, 5 + noOfGear);
                                    van.move(0, noOfGear);
                                    motorcycle.move(0, noOfGear);
                                    truck.move(0, noOfGear);
                                } else {
                                    // When stopped, the car stops steering, and vehicles still on
                                    // screen move up 5 pixels per tick so they pull away ahead of
                                    // it.
                                    car.frame = 3;
                                    car.move(0, 0);
                                    if (truck.y < screenHeight) {
                                        truck.move(0, -5);
                                    }
                                    if (cones.y < screenHeight) {
                                        cones.move(0, 0);
                                    }
                                    if (van.y < screenHeight) {
                                        van.move(0, -5);
                                    }
                                    if (motorcycle.y < screenHeight) {
                                        motorcycle.move(0, -5);
                                    }
                                }
                                // Every 30 ticks, 2.5 seconds, the nitro or trap frame is reset,
                                // and traffic may spawn if the car is in gear.
                                if (ticks % 30 == 0) {
                                    if (nitroFlag) {
                                        car.frame = 3;
                                    }
                                    if (noOfGear != 0) {
                                        populateSprites();
                                    }
                                }
                                // Every 30 ticks with the brake off, speed rises by one up to 8;
                                // at 8 or 9 it is left alone. For example, speed 3 becomes 4 with
                                // gear (4 + 1) / 2 = 2.
                                if (ticks % 30 == 0 && !brakeOn) {
                                    if (directionSpeed != 8) {
                                        if (directionSpeed != 9) {
                                            ++directionSpeed;
                                            noOfGear = (directionSpeed + 1) / 2;
                                        }
                                    }
                                }
                                // Braking is six times quicker than accelerating, one speed step
                                // every 5 ticks down to 0; from 8 the car stops in 40 ticks.
                                if (ticks % 5 == 0 && brakeOn && directionSpeed != 0) {
                                    --directionSpeed;
                                    noOfGear = (directionSpeed + 1) / 2;
                                }
                                // Nitro's speed 9 lasts until the next multiple of 40 ticks, when
                                // speed drops to 8 and gear from 5 to 4.
                                if (ticks % 40 == 0 && directionSpeed == 9) {
                                    --directionSpeed;
                                    --noOfGear;
                                }
                            } else {
                                // For the first 80 ticks after the finish, the car is steered one
                                // pixel per tick toward the centre while the finish image rises.
                                if (ticks < 1580) {
                                    // steer the car to the centre of the road
                                    if (car.x < screenWidth / 2 - car.width / 2) {
                                        car.move(1, 0);
                                    } else if (car.x > screenWidth / 2 - car.width / 2) {
                                        car.move(-1, 0);
                                    } else {
                                        car.move(0, 0);
                                    }
                                    if (ticks % 3 == 0 && offStartX < 50) {
                                        ++offStartX;
                                    }

                                }
                                // From tick 1581 to 1629 the road stops scrolling and the car
                                // drives up 2 pixels per tick.
                                if (ticks > 1580 && ticks < 1630) {
                                    roadFrozen = true;
                                    if (ticks % 3 == 0 && offStartX < 50) {
                                        ++offStartX;
                                    }
                                    car.move(0, -2);
                                }
                                // After tick 1630 the race images are dropped, the score is worked
                                // out and saved, and the high score screen is shown with the Back
                                // command.
                                if (ticks > 1630) {
                                    screenImage = null;
                                    grassImage = null;
                                    roadsideImage = null;
                                    signImage = null;
                                    warningImage = null;
                                    arrowImage = null;
                                    blurImage = null;
                                    paused = false;
                                    appRunning = true;
                                    menuSelection = 0;
                                    unLoadFonts();
                                    System.gc();
                                    try {
                                        screenImage = Image.createImage("/Selectback.png");
                                    } catch (Exception ex) {
                                    }
                                    // The score is 180 minus the elapsed steps and never goes
                                    // below 0; timeSpend 150 gives 30, and 200 gives 0.
                                    if (timeSpend > 180) {
                                        tempRandom = 0;
                                    } else {
                                        tempRandom = 180 - timeSpend;
                                    }
                                    // The second argument 0 marks the new score as not uploaded,
                                    // which lets the high score screen offer an upload; the stored
                                    // user id and phone number are kept.
                                    scoreStore.saveScore(tempRandom, 0,
                                            scoreStore.userId,
                                            scoreStore.phoneNumber);
                                    // ticks starts again from 0 for the high score screen, and
                                    // screenState 7 keeps the timer out of the race branch.
                                    ticks = 0;
                                    loadFonts(0, 1, 1);
                                    removeCommand(midlet.optionCommand);
                                    addCommand(midlet.backCommand);
                                    screenState = 7;
                                    // Upload is offered only for a non-zero last score with
                                    // uploaded 0; the same test is repeated on every path into
                                    // screen 7.
                                    if (scoreStore.scores[1] != 0 && scoreStore.uploaded == 0) {
                                        addCommand(midlet.uploadCommand);
                                    }
                                    RacerCanvas.this.repaint();
                                }
                            }
                            // Sprites move once per race tick in both the driving and the finish
                            // branch.
                            stage.updateSprites();
                            RacerCanvas.this.repaint();
                            return;
                        }
                        // On the exit screen the app closes once more than 15 ticks, about 1.25
                        // seconds, have passed since keyPressed reset ticks.
                        if (screenState == 5) {
                            if (ticks > 15) {
                                finishSong.stopPlayback();
                                menuSong.stopPlayback();
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                            RacerCanvas.this.repaint();
                        }
                    }
                }
            }, 0L, 83L);
        }
        // Static state outlives a canvas, so it is reset here even though the fields have
        // initialisers.
        ticks = 0;
        tempRandom = 0;
        paused = false;
        screenState = 0;
        menuSelection = 0;
        appRunning = true;
        this.midlet = midlet;
        String[] playerLetters = {"P", "L", "A", "Y", "E", "R"};
        // Index 6 of menuText can only be reached from the pause menu; the main menu wraps at 5.
        menuText = new String[]{"New Game", "Sound Off", "Instructions",
                                "High Score", "About", "Exit", "Main Menu"};
        // The splash screen's Loading label needs only the small font.
        loadFonts(1, 0, 0);
        // The buffer and its graphics are created once and, since g is static, reused by later
        // canvases.
        if (doubleBuffer && g == null) {
            dimg = Image.createImage(screenWidth, screenHeight);
            g = dimg.getGraphics();
        }
    }

    /**
     * Draws the current screen into g and, with double buffering, copies the finished buffer to
     * the screen. Several draw methods also load images or change screenState, so a paint can move
     * the app to the next screen.
     */
    public final void paint(Graphics g) {
        if (!doubleBuffer) {
            // Without double buffering, the draw methods use this call's screen graphics.
            RacerCanvas.g = g;
        }
        switch (screenState) {
            case 0:
                drawDisclaimer();
                break;
            case 1:
                drawPressAnyKey();
                break;
            case 2:
                drawMenu();
                break;
            case 3:
                drawRace();
                break;
            case 4:
                drawQuote();
                break;
            case 5:
                drawThanks();
                break;
            case 6:
                drawThanks();
                break;
            case 7:
                drawHighscore();
                break;
            case 8:
                drawStory();
                break;
            case 9:
                drawUploadStatus();
                break;
            default:
                break;
        }
        if (doubleBuffer) {
            // The parameter g hides the static field, so this draws the off-screen image onto the
            // screen's graphics; anchor 0 counts as top left.
            g.drawImage(dimg, 0, 0, 0);
        }
    }

    /**
     * Resets every race counter and builds a new sprite list with the player and four traffic
     * sprites; callers set screenState, fonts and race images themselves. appRunning stays false
     * until drawRace shows Go, so keys do nothing during the countdown.
     */
    private void initializeGame() {
        stripeRate = 0;
        menuSelection = 0;
        pauseSelection = 0;
        pTime = 0;
        mosqueCount = 0;
        xMin = 0;
        manualTowerPosition = 0;
        speedLimit = 10;
        ticks = 0;
        appRunning = false;
        nitroLeft = 5;
        timeSpend = 0;
        distance = 1000;
        nitroFlag = false;
        raceFinished = false;
        directionSpeed = 0;
        noOfGear = 0;
        speedLimit = Math.abs(generator.nextInt() % 5) + 4;
        stage = new ActiveSpriteList(new Point(screenWidth, screenHeight));

        // A sprite image that fails to load is ignored here.
        try {
            PlayerSprite.loadImage();
            TruckSprite.loadImage();
            CarSprite.loadImage();
            MotorcycleSprite.loadImage();
            ObstacleSprite.loadImage();
        } catch (Exception ex) {
        }

        // The player starts on frame 3, the frame restored whenever steering stops, at the bottom
        // centre of the screen.
        car = new PlayerSprite(0, 0, screenWidth, screenHeight, 8, 5);
        car.frame = 3;
        stage.insertSorted(car);
        car.setPosition(screenWidth / 2 - car.width / 2, screenHeight -
                        car.height);
        truck = new TruckSprite(0, 0, screenWidth, screenHeight, 8, 2);
        truck.frame = 0;
        motorcycle = new MotorcycleSprite(0, 0, screenWidth, screenHeight, 4, 2);
        motorcycle.frame = 0;
        van = new CarSprite(0, 0, screenWidth, screenHeight, 4, 2);
        van.frame = 0;
        cones = new ObstacleSprite(0, 0, screenWidth, screenHeight, 9, 1);
        cones.frame = 0;
        stage.insertSorted(truck);
        stage.insertSorted(van);
        stage.insertSorted(motorcycle);
        stage.insertSorted(cones);

        // park the traffic below the screen until it is spawned
        cones.setPosition(0, screenHeight + 10);
        truck.setPosition(0, screenHeight + 10);
        motorcycle.setPosition(0, screenHeight + 10);
        van.setPosition(0, screenHeight + 10);

        // The start sound plays for every new race, including a restart from the pause menu.
        try {
            warningHorn.restart();
        } catch (Exception ex1) {
        }

    }

    /**
     * Spawns at most one vehicle, and only when the truck, van and motorcycle are all below the
     * screen, so no more than one of them is on the road at a time; the cones are respawned on
     * their own whenever they have left the screen. The timer calls this every 30 ticks while the
     * car is in gear.
     */
    public final void populateSprites() {
        // Picks 1 for the truck, 2 for the van or 3 for the motorcycle; if any vehicle is still on
        // screen, nothing new appears this time.
        tempRandom = Math.abs(generator.nextInt() % 3) + 1;
        if (tempRandom == 1) {
            if (truck.y > screenHeight && van.y > screenHeight && motorcycle.y > screenHeight) {
                spawnState = 0;
                // Each vehicle has two fixed x positions, one for each lane, and starts part way
                // down the screen, at y 62 to 67.
                laneChoice = Math.abs(generator.nextInt() % 2) + 1;
                truck.move(0, noOfGear);
                if (laneChoice == 1) {
                    truck.setPosition(64, 64);
                }

                if (laneChoice == 2) {
                    truck.setPosition(55, 64);
                }
            }
        } else if (tempRandom == 2) {
            if (truck.y > screenHeight && van.y > screenHeight && motorcycle.y > screenHeight) {
                spawnState = 0;
                laneChoice = Math.abs(generator.nextInt() % 2) + 1;
                van.move(0, noOfGear);
                if (laneChoice == 1) {
                    van.setPosition(80, 67);
                }

                if (laneChoice == 2) {
                    van.setPosition(65, 67);
                }
            }
        } else if (tempRandom == 3 && truck.y > screenHeight && van.y > screenHeight && motorcycle.y > screenHeight) {
            spawnState = 0;
            laneChoice = Math.abs(generator.nextInt() % 2) + 1;
            motorcycle.move(0, noOfGear);
            if (laneChoice == 1) {
                motorcycle.setPosition(63, 62);
            }

            if (laneChoice == 2) {
                motorcycle.setPosition(52, 62);
            }
        }

        // The cones come back at y 100 in one of three lanes, in the middle or 8 pixels either
        // side of it, with frame set 0, 3 or 6.
        if (cones.y > screenHeight) {
            coneCounter = 0;
            coneLane = Math.abs(generator.nextInt() % 3) + 1;
            coneFrameOffset = Math.abs(generator.nextInt() % 3) * 3;
            cones.move(0, noOfGear);
            cones.frame = 0 + coneFrameOffset;
            if (coneLane == 1) {
                // For cones 20 pixels wide, lane 1 is at x 88 - 10 + 8 = 86.
                cones.setPosition(screenWidth / 2 - cones.width / 2 +
                                  8, 100);
                return;
            }
            if (coneLane == 2) {
                cones.setPosition(screenWidth / 2 - cones.width / 2 -
                                  8, 100);
                return;
            }
            if (coneLane == 3) {
                cones.setPosition(screenWidth / 2 - cones.width / 2,
                                  100);
            }
        }
    }

    /**
     * Repeat events are ignored; steering ends in keyReleased.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Releasing right (game action RIGHT or key 6) or left (LEFT or key 4) while moving calls
     * car.move(0, 0) and restores frame 3, ending the steer that keyPressed started.
     */
    public final void keyReleased(int keyCode) {
        int action = 0;
        // getGameAction throws IllegalArgumentException for a key code that is not valid, in which
        // case action stays 0 and only the raw key code is matched.
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (appRunning && screenState == 3) {
            if (action == 5 || keyCode == 54) {
                if (directionSpeed != 0) {
                    car.move(0, 0);
                    car.frame = 3;
                    return;
                }
            } else if ((action == 2 || keyCode == 52) &&
                       directionSpeed != 0) {
                car.move(0, 0);
                car.frame = 3;
            }
        }
    }

    /**
     * Handles every key on every screen by branching on screenState. Most branches drop the
     * current screen's images and fonts, call System.gc, load what the next screen draws, swap the
     * soft-key commands and set screenState. Keys are matched by game action and by raw key code,
     * and the key codes -6 and -7 open and close overlays and move between screens.
     */
    public final void keyPressed(int keyCode) {

        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        // Every key is ignored while appRunning is false, which covers the race countdown and the
        // finish.
        if (!appRunning) {
            return;
        }

        // Any key on the title screen creates the ScoreStore from the gid and uid application
        // properties; if reading them throws, the store gets whatever gid was read and an empty
        // user id.
        if (screenState == 1) {
            unLoadFonts();
            loadFonts(1, 1, 0);
            System.gc();
            String gameId = "";
            try {
                gameId = midlet.getAppProperty("gid");
                String userId = midlet.getAppProperty("uid");
                scoreStore = new ScoreStore(gameId, userId);
            } catch (Exception e) {
                scoreStore = new ScoreStore(gameId, "");
            }
            // Screen 1 becomes screen 2, the main menu.
            screenState++;
            repaint();
        } else if (screenState == 2) {
            // Right or 6 moves forward, and left or 4 back, through items 0..5 with wrap-around;
            // forward from 5 gives 0.
            if (action == 5 || keyCode == 54) {
                if (++menuSelection > 5) {
                    menuSelection = 0;
                }
            } else if (action == 2 || keyCode == 52) {
                if (--menuSelection < 0) {
                    menuSelection = 5;
                }
            } else if (action == 8 || keyCode == 53 || keyCode == -6) {
                // New Game first shows the story page; the race itself starts from screen 8.
                if (menuSelection == 0) {
                    screenImage = null;
                    unLoadFonts();
                    System.gc();
                    try {
                        screenImage = Image.createImage("/Selectback.png");
                    } catch (Exception ex) {
                    }
                    storyTextPos = 0;
                    loadFonts(0, 1, 1);
                    loadTextPages(8);
                    addCommand(midlet.nextCommand);
                    screenState = 8;
                    repaint();
                } else if (menuSelection == 1) {
                    // The label names what the next press will do: if sound is on now, it becomes
                    // "Sound On" before all seven players are toggled off.
                    if (menuSong.enabled) {
                        menuText[1] = "Sound On";
                    } else {
                        menuText[1] = "Sound Off";
                    }
                    menuSong.toggleEnabled();
                    crashSound.toggleEnabled();
                    finishSong.toggleEnabled();
                    fallingSound.toggleEnabled();
                    hornSound.toggleEnabled();
                    warningHorn.toggleEnabled();
                    hornAlert.toggleEnabled();
                    repaint();
                } else if (menuSelection == 2) {
                    // The instructions share the story screen's text array and scroll offset, but
                    // drawQuote draws them on screen 4.
                    screenImage = null;
                    unLoadFonts();
                    System.gc();
                    try {
                        screenImage = Image.createImage("/Selectback.png");
                    } catch (Exception ex) {
                    }
                    storyTextPos = 0;
                    loadFonts(1, 0, 1);
                    loadTextPages(4);
                    addCommand(midlet.backCommand);
                    screenState = 4;
                    repaint();
                } else if (menuSelection == 3) {
                    // The high score screen offers the Upload command only for a last score that
                    // is non-zero and not yet sent.
                    screenImage = null;
                    unLoadFonts();
                    System.gc();
                    try {
                        screenImage = Image.createImage("/Selectback.png");
                    } catch (Exception ex) {
                    }
                    loadFonts(0, 1, 1);
                    ticks = 0;
                    addCommand(midlet.backCommand);
                    screenState = 7;
                    if (scoreStore.scores[1] != 0 && scoreStore.uploaded == 0) {
                        addCommand(midlet.uploadCommand);
                    }
                    repaint();
                } else if (menuSelection == 4) {
                    // About uses the same drawThanks page as Exit, but on screen 6, which never
                    // closes the app.
                    screenImage = null;
                    unLoadFonts();
                    System.gc();
                    try {
                        screenImage = Image.createImage("/Selectback.png");
                    } catch (Exception ex) {
                    }
                    loadFonts(1, 1, 1);
                    addCommand(midlet.backCommand);
                    ticks = 0;
                    screenState = 6;
                    repaint();
                } else {
                    // Exit resets ticks so the timer closes the app 15 ticks later;
                    // serviceRepaints makes sure the thanks page is drawn first.
                    screenImage = null;
                    unLoadFonts();
                    System.gc();
                    try {
                        screenImage = Image.createImage("/Selectback.png");
                    } catch (Exception ex) {
                    }
                    loadFonts(1, 1, 1);
                    ticks = 0;
                    paused = false;
                    screenState = 5;
                    repaint();
                    serviceRepaints();
                }
            }
            repaint();
        } else if (screenState == 3) {
            // With the overlay closed, keys drive the car; with pauseSelection 1, they drive the
            // pause menu.
            if (pauseSelection == 0) {
                // Key code -6 opens the pause overlay: it swaps the commands, loads the overlay
                // images and sets paused, which stops the timer task.
                if (keyCode == -6) {
                    removeCommand(midlet.optionCommand);
                    addCommand(midlet.selectCommand);
                    addCommand(midlet.resumeCommand);
                    try {
                        arrowImage = Image.createImage("/LRUD.png");
                        blurImage = Image.createImage("/Blur.png");
                    } catch (Exception ex4) {
                    }
                    paused = true;
                    pauseSelection = 1;
                    repaint();
                }

                // Steering moves the car 4 pixels sideways with frame 5 for right or 4 for left,
                // only while moving; nitroFlag is cleared so the frame is not reset at the next
                // 30-tick boundary.
                if (action == 5 || keyCode == 54) {
                    if (directionSpeed != 0) {
                        nitroFlag = false;
                        car.move(4, 0);
                        car.frame = 5;
                    }
                } else if (action == 2 || keyCode == 52) {
                    if (directionSpeed != 0) {
                        nitroFlag = false;
                        car.move(-4, 0);
                        car.frame = 4;
                    }
                } else if (action != 1 && keyCode != 50) {
                    if (keyCode == 53) {
                        brakeOn = true;
                    } else if (keyCode == 51) {
                        // Each of the five boosts jumps straight to speed 9 and gear 5, which the
                        // timer cuts back to 8 at the next multiple of 40 ticks.
                        if (nitroLeft > 0) {
                            car.frame = 7;
                            noOfGear = 5;
                            directionSpeed = 9;
                            --nitroLeft;
                            nitroFlag = true;
                        }
                    } else if (keyCode == 49) {
                        try {
                            hornSound.restart();
                        } catch (Exception ex5) {
                        }
                    } else if (keyCode == 55) {
                        // A stop key counts only when it matches the active alert (7 for 1, 8 for
                        // 2, 9 for 3): the alert ends, the bonus message shows for two steps, and
                        // 10 steps come off the clock without going below 0, so timeSpend 7
                        // becomes 0.
                        if (xMin == 1 && mosqueCount != 0) {
                            mosqueCount = 0;
                            pTime = 2;
                            timeSpend -= 10;
                            if (timeSpend < 0) {
                                timeSpend = 0;
                            }
                        }
                    } else if (keyCode == 56) {
                        if (xMin == 2 && mosqueCount != 0) {
                            mosqueCount = 0;
                            pTime = 2;
                            timeSpend -= 10;
                            if (timeSpend < 0) {
                                timeSpend = 0;
                            }
                        }
                    } else if (keyCode == 57 && xMin == 3 && mosqueCount != 0) {
                        mosqueCount = 0;
                        pTime = 2;
                        timeSpend -= 10;
                        if (timeSpend < 0) {
                            timeSpend = 0;
                        }
                    }
                } else {
                    // From a standstill, accelerating sets speed 1 at once; after that, the timer
                    // raises speed every 30 ticks while the brake stays off.
                    if (directionSpeed == 0) {
                        directionSpeed = 1;
                        noOfGear = 1;
                    }
                    brakeOn = false;
                }
            } else {
                // Key code -7 closes the overlay and resumes the race, keeping the current
                // selection.
                if (keyCode == -7) {
                    removeCommand(midlet.selectCommand);
                    removeCommand(midlet.resumeCommand);
                    addCommand(midlet.optionCommand);
                    arrowImage = null;
                    blurImage = null;
                    paused = false;
                    pauseSelection = 0;
                    repaint();
                }
                // the pause menu cycles through New Game, Sound, Main Menu and Exit
                if (action == 5 || keyCode == 54) {
                    // Forward trace: 0 goes to 1; 1 goes to 2, which becomes 6; 6 goes to 7, which
                    // becomes 5; 5 goes to 6, which becomes 0.
                    if (++menuSelection == 2) {
                        menuSelection = 6;
                    } else if (menuSelection > 6) {
                        menuSelection = 5;
                    } else if (menuSelection == 6) {
                        menuSelection = 0;
                    }
                } else if (action == 2 || keyCode == 52) {
                    // Backward trace: 0 goes to -1, which becomes 5; 5 goes to 4, which becomes 6;
                    // 6 goes to 5, which becomes 1; 1 goes to 0.
                    if (--menuSelection == 5) {
                        menuSelection = 1;
                    } else if (menuSelection == 4) {
                        menuSelection = 6;
                    } else if (menuSelection < 0) {
                        menuSelection = 5;
                    }
                } else if (action == 8 || keyCode == 53 ||
                           keyCode == -6) {
                    // Restart keeps the race images already loaded and rebuilds the race through
                    // initializeGame; ticks 0 replays the Ready and Go countdown.
                    if (menuSelection == 0) {
                        removeCommand(midlet.selectCommand);
                        removeCommand(midlet.resumeCommand);
                        addCommand(midlet.optionCommand);
                        arrowImage = null;
                        blurImage = null;
                        System.gc();
                        pauseSelection = 0;
                        initializeGame();
                        paused = false;
                        ticks = 0;
                        repaint();
                        serviceRepaints();
                    } else if (menuSelection == 1) {
                        if (menuSong.enabled) {
                            menuText[1] = "Sound On";
                        } else {
                            menuText[1] = "Sound Off";
                        }

                        menuSong.toggleEnabled();
                        crashSound.toggleEnabled();
                        finishSong.toggleEnabled();
                        fallingSound.toggleEnabled();
                        hornSound.toggleEnabled();
                        warningHorn.toggleEnabled();
                        hornAlert.toggleEnabled();
                        repaint();
                    } else if (menuSelection == 6) {
                        // Main Menu drops the race images and returns to screen 2 with the title
                        // image and the menu music, the same as the Back key on the high score
                        // screen.
                        removeCommand(midlet.selectCommand);
                        removeCommand(midlet.resumeCommand);
                        screenImage = null;
                        grassImage = null;
                        roadsideImage = null;
                        signImage = null;
                        warningImage = null;
                        arrowImage = null;
                        blurImage = null;
                        paused = false;
                        pauseSelection = 0;
                        appRunning = true;
                        menuSelection = 0;
                        unLoadFonts();
                        System.gc();
                        try {
                            screenImage = Image.createImage("/MainLogo.png");
                        } catch (Exception ex) {
                        }
                        try {
                            menuSong.restart();
                        } catch (Exception ex) {
                        }
                        loadFonts(1, 1, 0);
                        screenState = 2;
                        repaint();
                    } else {
                        // The remaining item, 5, is Exit and follows the same path as Exit on the
                        // main menu.
                        removeCommand(midlet.selectCommand);
                        removeCommand(midlet.resumeCommand);
                        grassImage = null;
                        roadsideImage = null;
                        signImage = null;
                        warningImage = null;
                        arrowImage = null;
                        screenImage = null;
                        unLoadFonts();
                        System.gc();
                        try {
                            screenImage = Image.createImage("/Selectback.png");
                        } catch (Exception ex) {
                        }
                        loadFonts(1, 1, 1);
                        ticks = 0;
                        paused = false;
                        screenState = 5;
                        repaint();
                        serviceRepaints();
                    }
                }
            }
        } else if (screenState == 6 || screenState == 7 ||
                   screenState == 4) {
            // On the about, high score and instruction screens, key code -7 returns to the main
            // menu.
            if (keyCode == -7) {
                removeCommand(midlet.uploadCommand);
                removeCommand(midlet.backCommand);
                screenImage = null;
                unLoadFonts();
                System.gc();
                try {
                    screenImage = Image.createImage("/MainLogo.png");
                } catch (Exception ex) {
                }
                try {
                    menuSong.restart();
                } catch (Exception ex) {
                }
                loadFonts(1, 1, 0);
                screenState = 2;
                repaint();
            }
            // Key code -6 on the high score screen starts an upload only under the same condition
            // that shows the Upload command.
            if (screenState == 7 && keyCode == -6 &&
                scoreStore.scores[1] != 0 && scoreStore.uploaded == 0) {
                removeCommand(midlet.backCommand);
                // The request depends on what ScoreStore holds: with nothing stored, a phone
                // number is registered; with a phone number but no user id, the user logs in; with
                // a user id, the score is uploaded at once. The forms are handed to the midlet,
                // which is set as their command listener.
                if (scoreStore.userId.equals("") && scoreStore.phoneNumber.equals("")) {
                    serviceAttempt = 1;
                    midlet.phoneInput = new TextField("Phone No:", scoreStore.phoneNumber,
                        15, TextField.PHONENUMBER);
                    midlet.requestForm = new Form("Upload Score");
                    midlet.requestForm.append(midlet.phoneInput);
                    midlet.requestForm.append("Note: You will receive your password via sms shortly");
                    midlet.requestForm.append("so it is very important to enter your phone number");
                    midlet.requestForm.append("correctly. Try to upload your score again once you");
                    midlet.requestForm.append("get your password");
                    midlet.requestForm.addCommand(midlet.loginCommand);
                    midlet.requestForm.addCommand(midlet.cancelCommand);
                    midlet.requestForm.setCommandListener(midlet);
                    midlet.display.setCurrent(midlet.requestForm);
                } else if (scoreStore.userId.equals("")) {
                    serviceAttempt = 2;
                    midlet.phoneInput = new TextField("Phone No:", scoreStore.phoneNumber,
                        15, TextField.PHONENUMBER);
                    midlet.passwordInput = new TextField("Password:",
                        scoreStore.password, 15,
                        TextField.PASSWORD);
                    midlet.requestForm = new Form("Login");
                    midlet.requestForm.append(midlet.phoneInput);
                    midlet.requestForm.append(midlet.passwordInput);
                    midlet.requestForm.addCommand(midlet.loginCommand);
                    midlet.requestForm.addCommand(midlet.cancelCommand);
                    midlet.requestForm.setCommandListener(midlet);
                    midlet.display.setCurrent(midlet.requestForm);
                } else {
                    // With a user id, the worker starts at once on screen 9 with loadingStatus 2,
                    // so drawUploadStatus shows each status string as run() sets it.
                    serviceAttempt = 3;
                    screenImage = null;
                    unLoadFonts();
                    System.gc();
                    loadingStatus = 2;
                    try {
                        screenImage = Image.createImage("/Selectback.png");
                    } catch (Exception ex) {
                    }
                    loadFonts(1, 1, 1);
                    ticks = 0;
                    // Replacing worker makes any earlier request thread stop at its next check.
                    worker = null;
                    worker = new Thread(this);
                    worker.start();
                    screenState = 9;
                    addCommand(midlet.backCommand);
                    repaint();
                }
            }
        } else if (screenState == 8) {
            // Keys 2 and 8 page up and down too, where the phone gives them no game action.
            if (keyCode == 50) {
                action = 1;
            } else if (keyCode == 56) {
                action = 6;
            }
            // UP scrolls back ten lines while not at the top, and DOWN scrolls ten lines while
            // lines remain past the current page.
            switch (action) {
                case 1:
                    if (storyTextPos < 0) {
                        storyTextPos += 120;
                    }
                    break;
                case 6:
                    // With 20 story lines: at 0, 10 < 20 allows the move to -120; at -120, 20 < 20
                    // stops further scrolling.
                    if (10 - storyTextPos / 12 < storyText.length) {
                        storyTextPos -= 120;
                    }
                    break;
                default:
                    break;
            }

            // Key code -6 leaves the story and starts the race: it loads the race images, sets
            // roadFrozen to hold the stripes until Go, and loads the medium and large fonts the
            // race screen uses.
            if (keyCode == -6) {
                removeCommand(midlet.nextCommand);
                addCommand(midlet.optionCommand);
                screenImage = null;
                arrowImage = null;
                unLoadFonts();
                System.gc();
                try {
                    grassImage = Image.createImage("/Grass.png");
                    roadsideImage = Image.createImage("/Background.png");
                    signImage = Image.createImage("/Signboard.png");
                    warningImage = Image.createImage("/Alert.png");
                } catch (Exception ex) {
                }
                roadFrozen = true;
                initializeGame();
                ticks = 0;
                loadFonts(0, 1, 1);
                screenState = 3;
                repaint();
                serviceRepaints();
            }
        } else if (screenState == 9 && keyCode == -7) {
            worker = null;
            addCommand(midlet.backCommand);
            screenImage = null;
            unLoadFonts();
            System.gc();
            try {
                screenImage = Image.createImage("/Selectback.png");
            } catch (Exception ex) {
            }
            loadFonts(0, 1, 1);
            ticks = 0;
            screenState = 7;
            if (scoreStore.scores[1] != 0 && scoreStore.uploaded == 0) {
                addCommand(midlet.uploadCommand);
            }
            repaint();
        }
        repaint();
    }

    /**
     * Draws screen 3 in layers: road, roadside, HUD, finish image, sprites, signs, messages and
     * the pause overlay. The clip is set to the full screen between layers because several layers
     * draw single image frames through narrow clips.
     */
    private void drawRace() {
        g.setClip(0, 0, screenWidth, screenHeight);
        // stripeRate is 4 for gears 0 and 1, 2 for gears 2 and 3, and 0 for gears 4 and 5.
        stripeRate = 4 - 2 * (noOfGear / 2);
        // alternate the road stripes to suggest movement
        if (ticks % (2 + stripeRate) <= 0 + stripeRate / 2 &&
            !roadFrozen && directionSpeed != 0) {
            // The two colour schemes swap each half period: with stripeRate 4 the test is ticks %
            // 6 <= 2, true for 3 of every 6 ticks; with 2 it is ticks % 4 <= 1; with 0 it is ticks
            // % 2 <= 0. The road therefore appears to move faster in higher gears.
            g.setColor(136, 144, 145);
            g.fillRect(0, 100, screenWidth, 108);
            g.setColor(163, 169, 170);
            g.fillRect(0, 101, screenWidth, 2);
            g.fillRect(0, 105, screenWidth, 5);
            g.fillRect(0, 115, screenWidth, 10);
            g.fillRect(0, 135, screenWidth, 15);
            g.fillRect(0, 165, screenWidth, 25);
            // In this phase the grass strips sit 4 pixels further in and higher, so they shift
            // along with the stripe swap.
            g.drawImage(grassImage, -grassImage.getWidth() / 2 - 4 + 4,
                        roadsideImage.getHeight() - 4, 20);
            g.drawImage(grassImage, screenWidth - grassImage.getWidth() / 2 + 4 - 4,
                        roadsideImage.getHeight() - 4, 20);
        } else {
            g.setColor(163, 169, 170);
            g.fillRect(0, 100, screenWidth, 108);
            g.setColor(136, 144, 145);
            g.fillRect(0, 101, screenWidth, 2);
            g.fillRect(0, 105, screenWidth, 5);
            g.fillRect(0, 115, screenWidth, 10);
            g.fillRect(0, 135, screenWidth, 15);
            g.fillRect(0, 165, screenWidth, 25);
            g.drawImage(grassImage, -grassImage.getWidth() / 2 - 4,
                        roadsideImage.getHeight(), 20);
            g.drawImage(grassImage, screenWidth - grassImage.getWidth() / 2 + 4,
                        roadsideImage.getHeight(), 20);
        }

        g.drawImage(roadsideImage, 0, 0, 20);
        drawText(g, "Time", screenWidth / 2, 2, 3, 1);
        // Time is shown as minutes.seconds with a zero-padded second part; 65 steps shows "1.05".
        drawText(g, timeSpend / 60 + (timeSpend % 60 < 10 ? ".0" : ".") + timeSpend % 60,
                 screenWidth / 2, 17, 3, 1);
        drawText(g, "KM Left", 2, 2, 2, 0);
        drawText(g, distance + "", 20, 15, 2, 1);
        g.setColor(200, 200, 200);
        // Used nitro is a grey bar ending at x 168 that grows left by 8 pixels per boost; with 3
        // boosts left it is 16 pixels wide, starting at x 152.
        g.fillRect(168 - (5 - nitroLeft) * 8, 53, (5 - nitroLeft) * 8, 6);
        g.setColor(240, 240, 240);
        // speedometer needle
        if (directionSpeed == 0) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 4, 35);
        } else if (directionSpeed == 1) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 10, 35 - 3);
        } else if (directionSpeed == 2) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 12, 25);
        } else if (directionSpeed == 3) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 10, 35 - 16);
        } else if (directionSpeed == 4) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 7, 35 - 21);
        } else if (directionSpeed == 5) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 1, 35 - 24);
        } else if (directionSpeed == 6) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 7, 35 - 21);
        } else if (directionSpeed == 7) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 11, 35 - 17);
        } else if (directionSpeed == 8) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 14, 25);
        } else if (directionSpeed == 9) {
            g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 12, 35 - 3);
        }
        g.setColor(255, 0, 0);
        // speed limit marker on the speedometer
        if (distance < 790 && distance > 700 || distance < 490 && distance > 400 || distance < 190 && distance > 100) {
            if (speedLimit == 0) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 4, 35);
            } else if (speedLimit == 1) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 10,
                           35 - 3);
            } else if (speedLimit == 2) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 12, 25);
            } else if (speedLimit == 3) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 10,
                           35 - 16);
            } else if (speedLimit == 4) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 - 7,
                           35 - 21);
            } else if (speedLimit == 5) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 1,
                           35 - 24);
            } else if (speedLimit == 6) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 7,
                           35 - 21);
            } else if (speedLimit == 7) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 11,
                           35 - 17);
            } else if (speedLimit == 8) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 14, 25);
            } else if (speedLimit == 9) {
                g.drawLine(screenWidth - 26, 25, screenWidth - 26 + 12,
                           35 - 3);
            }
        }
        if (raceFinished) {
            // This needs mosqueImage, which is loaded only when the finish is reached, in the same
            // step that sets raceFinished.
            g.setClip(screenWidth / 2 - mosqueImage.getWidth() / 2, 37, 62, 64);
            g.drawImage(mosqueImage, screenWidth / 2, 87 -
                        offStartX, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        stage.paint(g);
        // Ready shows for ticks 0..17 and Go for 18..23; the Go frame is what turns on input and
        // road movement, so the countdown depends on paint running.
        if (ticks < 18) {
            drawText(g, "Ready", screenWidth / 2, screenHeight / 2, 3, 1);
        } else if (ticks < 24) {
            drawText(g, "Go", screenWidth / 2, screenHeight / 2, 3, 1);
            roadFrozen = false;
            appRunning = true;
        }

        // The speed limit sign appears from 800 down to 780 in each of the three zones, before
        // checking begins.
        if (distance < 800 && distance > 780 || distance < 500 && distance > 480 ||
            distance < 200 && distance > 180) {
            g.setClip(screenWidth / 2 - signImage.getWidth() / 2, screenHeight / 2 - 40,
                      34, 34);
            g.drawImage(signImage, screenWidth / 2, screenHeight / 2 - 40,
                        17);
            drawText(g, "Speed Limit", screenWidth / 2, screenHeight / 2 - 58, 3,
                     1);
            drawText(g, speedLimit + "", screenWidth / 2, screenHeight / 2 - 30, 3, 1);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The caught message takes priority; otherwise Speed Limit Over shows while leaving each
        // zone, in the same windows where the next limit is rolled.
        if (manualTowerPosition > 0) {
            drawText(g, "Speed Limit Exceed", screenWidth / 2, screenHeight / 2 -
                     30, 3, 1);
        } else if (distance < 700 && distance > 680 || distance < 400 && distance > 380 || distance < 100 && distance > 80) {
            drawText(g, "Speed Limit Over", screenWidth / 2, screenHeight / 2 - 30, 3,
                     1);
        }

        // The alert icon blinks, showing when ticks % 8 is 4..7. The clip is one 26-pixel cell,
        // and the image is shifted left 26 pixels per alert kind so that frame xMin shows; xMin 3
        // draws it at x -42.
        if (mosqueCount != 0 && !raceFinished && ticks % 8 > 3) {
            g.setClip(10, 40, 26, 26);
            g.drawImage(warningImage, 10 - 26 * (xMin - 1), 40,
                        20);
        }
        if (pTime != 0) {
            drawText(g, "Get Time Bonus", screenWidth / 2, screenHeight / 2 - 10, 3,
                     1);
            drawText(g, "10 Min", screenWidth / 2, screenHeight / 2 + 5, 3, 1);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The pause overlay shows only once appRunning is true. It draws the blur panel, a left
        // and a right arrow clipped to 9 by 9 cells from different offsets of the arrow image, and
        // the label of the current pause item.
        if (appRunning && pauseSelection == 1) {
            g.drawImage(blurImage, screenWidth / 2, screenHeight / 2 -
                        blurImage.getHeight() / 2, 17);
            g.setClip(screenWidth / 2 - 60, screenHeight / 2 - 2, 9, 9);
            g.drawImage(arrowImage, screenWidth / 2 - 60, screenHeight / 2 -
                        2, 20);
            g.setClip(screenWidth / 2 + 60 - 9, screenHeight / 2 - 2, 9, 9);
            g.drawImage(arrowImage, screenWidth / 2 + 60 - 18,
                        screenHeight / 2 - 2, 20);
            drawText(g, menuText[menuSelection], screenWidth / 2 - 1,
                     screenHeight / 2 - 6, 3, 1);
            drawText(g, "(Press 5 to enter)", screenWidth / 2, screenHeight / 2 + 17, 2, 1);
        }
        // The finish message shows during the last finish phase, from tick 1581 until the switch
        // to the high score screen.
        if (ticks > 1580) {
            drawText(g, "Congratulation!", screenWidth / 2, screenHeight / 2 - 10, 3,
                     1);
            drawText(g, "You have reach", screenWidth / 2, screenHeight / 2 + 5, 3, 1);
            drawText(g, "your Kampung.", screenWidth / 2, screenHeight / 2 + 20, 3, 1);
        }

    }

    /**
     * Draws screen 9 from the strings set by run(); it removes the Upload command on every paint,
     * so the command is not offered while a request runs.
     */
    private void drawUploadStatus() {
        removeCommand(midlet.uploadCommand);
        if (screenImage == null) {
            try {
                screenImage = Image.createImage("/Selectback.png");
            } catch (Exception ex) {
            }
        }
        g.drawImage(screenImage, screenWidth / 2, 0, 17);
        if (loadingStatus == 1) {
            statusText = "Loading ...";
        }

        // In loading mode the status is centred in the large font; otherwise it sits 30 pixels
        // higher in the medium font, leaving room for the detail and info lines.
        drawText(g, statusText, screenWidth / 2 - 1, screenHeight / 2 - (
                loadingStatus == 1 ? 0 : 30), loadingStatus == 1 ? 3 : 2, 1);
        if (loadingStatus == 2) {
            // Registration shows no detail line, and login shows no info text.
            if (serviceAttempt != 1) {
                drawText(g, statusDetail, screenWidth / 2 - 1, screenHeight / 2 -
                         12, 3, 1);
            }

            if (serviceAttempt != 2) {
                try {
                    // word-wrap the info text at spaces
                    int length = infoText.length();
                    int lineOffset = 0;
                    // Lines hold 176 / 6 = 29 characters, breaking at the last space at or before
                    // start + 29 and skipping that space. A 60-character text with spaces at 25
                    // and 52 draws characters 0..24, then 26..51, then 53 to the end.
                    int lineChars = screenWidth / 6;
                    int start = 0;
                    while (start < length) {
                        if (start + lineChars < length) {
                            int end = infoText.lastIndexOf(' ', start + lineChars);
                            // Lines are 12 pixels apart, and the block moves up 12 pixels for
                            // registration, where no detail line is drawn.
                            drawText(g, infoText.substring(start, end),
                                     screenWidth / 2 - 1, screenHeight / 2 + 6 +
                                     lineOffset - (serviceAttempt == 1 ? 12 : 0), 1, 1);
                            start = end + 1;
                            lineOffset += 12;
                            continue;
                        }
                        drawText(g, infoText.substring(start), screenWidth / 2 - 1,
                                 screenHeight / 2 + 6 + lineOffset -
                                 (serviceAttempt == 1 ? 12 : 0), 1, 1);
                        start = length;
                    }
                } catch (Exception ex1) {
                }
            }
        }
    }

    private void drawStory() {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(screenImage, 0, 0, 20);
        drawText(g, "Story Line", screenWidth / 2, 10, 3, 1);
        int lastLine;
        if ((lastLine = -storyTextPos / 12 + 10) > storyText.length) {
            lastLine = storyText.length;
        }
        for (int line = -storyTextPos / 12; line < lastLine; ++line) {
            // A line that follows an empty entry is drawn one pixel higher.
            if (line != 0 && storyText[line - 1].equals("")) {
                drawText(g, storyText[line], screenWidth / 2, 35 + 12 * line +
                         storyTextPos - 1, 2, 1);
            } else {
                drawText(g, storyText[line], screenWidth / 2, 35 + 12 * line +
                         storyTextPos, 2, 1);
            }
        }

        // An arrow is drawn only when there is more text above or below, each taken from a
        // different part of the arrow image through a 9 by 9 clip.
        if (storyTextPos < 0) {
            g.setClip(screenWidth / 2 - 4, screenHeight - 15, 9, 9);
            g.drawImage(arrowImage, screenWidth / 2 - 4 - 18, screenHeight - 15,
                        20);
        }
        if (9 - storyTextPos / 12 < storyText.length - 1) {
            g.setClip(screenWidth / 2 - 4, screenHeight - 15, 9, 9);
            g.drawImage(arrowImage, screenWidth / 2 - 4 - 26, screenHeight - 15,
                        20);
        }

    }

    /**
     * Shows the best and the last score from ScoreStore; the upload hint and its label appear
     * under the same condition keyPressed uses for the Upload command.
     */
    private void drawHighscore() {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(screenImage, 0, 0, 20);
        drawText(g, "Highscore", screenWidth / 2 - 1, 10, 3, 1);
        drawText(g, "Top Score   " + scoreStore.scores[0], screenWidth / 2,
                 screenHeight / 2 - 25, 2, 1);
        drawText(g, "Last Score   " + scoreStore.scores[1], screenWidth / 2,
                 screenHeight / 2 - 15 + 5, 2, 1);
        if (scoreStore.scores[1] != 0 && scoreStore.uploaded == 0) {
            drawText(g, "Upload your last score", screenWidth / 2,
                     screenHeight / 2 - 15 + 48, 2, 1);
            drawText(g, "by pressing the upload", screenWidth / 2,
                     screenHeight / 2 - 15 + 60, 2, 1);
            drawText(g, "score softkey button.", screenWidth / 2,
                     screenHeight / 2 - 15 + 72, 2, 1);
            drawText(g, "Upload Score", 3, screenHeight - 11, 2, 0);
        }

    }

    /**
     * Serves both the about screen (6) and the exit screen (5). On screen 5 it also closes the app
     * once more than 15 ticks have passed, the same check the timer makes, so whichever runs first
     * stops the music and destroys the midlet.
     */
    private void drawThanks() {
        if (screenImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(screenImage, 0, 0, 20);
            drawText(g, "Thanks for playing", screenWidth / 2 - 1,
                     screenHeight / 2 - 25, 2, 1);
            drawText(g, "Kampung Racer", screenWidth / 2 - 1, screenHeight / 2,
                     3, 1);
            drawText(g, "Powered by Lumenfold", screenWidth / 2, screenHeight / 2 +
                     20, 1, 1);
            drawText(g, "www.lumenfold.example", screenWidth / 2, screenHeight / 2 + 30,
                     2, 1);
        }
        if (screenState == 5 && ticks > 15) {
            finishSong.stopPlayback();
            menuSong.stopPlayback();
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        }

    }

    /**
     * Draws the instruction lines left-aligned at x 15 in the small font, with the same paging
     * arithmetic as drawStory but no arrows.
     */
    private void drawQuote() {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(screenImage, 0, 0, 20);
        drawText(g, "Instructions", screenWidth / 2, 10, 3, 1);
        int lastLine;
        if ((lastLine = -storyTextPos / 12 + 10) > storyText.length) {
            lastLine = storyText.length;
        }
        for (int line = -storyTextPos / 12; line < lastLine; ++line) {
            if (line != 0 && storyText[line - 1].equals("")) {
                drawText(g, storyText[line], 15, 35 + 12 * line +
                         storyTextPos - 1, 1, 0);
            } else {
                drawText(g, storyText[line], 15, 35 + 12 * line +
                         storyTextPos, 1, 0);
            }
        }
    }

    /**
     * The first paint loads the logo and draws it on white with a Loading label; because the
     * buffer keeps what was drawn, later paints only add to it. After 10 ticks, horizontal lines
     * are drawn over it, and after 30 ticks the title image, the medium font and the menu music
     * are loaded and screen 1 begins.
     */
    private void drawDisclaimer() {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screenImage == null) {
            try {
                screenImage = Image.createImage("/CompanyLogo.png");
            } catch (IOException ex) {
                System.out.println("logo image not found\n" + ex);
            }
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(screenImage, screenWidth / 2,
                        screenHeight / 2 + screenImage.getHeight() / 2, 33);
            drawText(g, "Loading ...", screenWidth - 3,
                     screenHeight - 10, 1, 2);
            g.setColor(0, 0, 0);
        }
        if (ticks > 10) {
            // Eleven lines, 20 pixels apart from 0 to 200, are drawn one pixel lower on each paint
            // because tempRandom grows by one.
            for (int line = 0; line <= 200; line += 20) {
                g.drawLine(0, line + tempRandom, screenWidth,
                           line + tempRandom);
            }

            ++tempRandom;
        }
        if (ticks > 30) {
            screenImage = null;
            unLoadFonts();
            loadFonts(0, 1, 0);
            System.gc();
            try {
                if (screenImage == null) {
                    screenImage = Image.createImage("/MainLogo.png");
                }
            } catch (IOException ex) {
                System.out.println("logo image not found\n" + ex);
            }
            try {
                menuSong.restart();
            } catch (Exception ex) {
            }
            // lastRequestState starts at 1, so the first upload of this run sends f=1.
            lastRequestState = 1;
            loadingStatus = 1;
            screenState = 1;
            repaint();
        }
    }

    /**
     * Title screen: the prompt blinks while ticks % 10 < 5, half of every ten ticks, and the
     * method asks for another repaint itself so the screen keeps refreshing.
     */
    private void drawPressAnyKey() {
        g.drawImage(screenImage, screenWidth / 2, screenHeight / 2 +
                    screenImage.getHeight() / 2, 33);
        if (screenImage != null) {
            g.drawImage(screenImage, screenWidth / 2, 0, 17);
        }
        if (ticks % 10 < 5) {
            drawText(g, "Press Any Key", screenWidth / 2, screenHeight - 30, 2,
                     1);
        }
        repaint();
    }

    /**
     * Draws the title image and only the selected menu item, with the enter hint blinking while
     * ticks % 8 > 3; the arrow image is loaded here when it is absent.
     */
    private void drawMenu() {
        g.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (arrowImage == null) {
                arrowImage = Image.createImage("/LRUD.png");
            }
        } catch (IOException ex) {
        }
        if (screenImage != null) {
            g.drawImage(screenImage, screenWidth / 2, 0, 17);
        }
        drawText(g, menuText[menuSelection], screenWidth / 2 - 1, screenHeight
                 - 30, 2, 1);
        if (ticks % 8 > 3) {
            drawText(g, "(Press 5 to enter)", screenWidth / 2 - 1,
                     screenHeight - 18, 1, 1);
        }
    }

    /**
     * Fills the shared storyText array: 8 loads the story and 4 loads the key list, and any other
     * value leaves it unchanged. drawStory and drawQuote both read this array, so it must be
     * loaded before screen 8 or 4 is shown.
     */
    private static void loadTextPages(int pageType) {
        if (pageType == 8) {
            storyText = new String[] {
                "Every Hari Raya Zali's",
                "relatives will get",
                "extra duit raya by",
                "reaching grandma's",
                "house first. This year",
                "Zali has decided to be",
                "the first! Use your",
                "skills and make sure",
                "Zali makes it to",
                "grandma's house safely.",
                "Make sure he stops for",
                "road blocks, phone",
                "calls and also nature",
                "calls (wc) and obey",
                "the speed limits so",
                "Zali will obtain time",
                "bonus. Remember,",
                "drive safely for the",
                "sake of your loved",
                "ones."};
            return;
        }
        if (pageType == 4) {
            storyText = new String[] {
                "Key Configuration",
                "Keypad 1 - Horn",
                "Keypad 2 - Accelerate",
                "Keypad 3 - Nitro",
                "Keypad 4 - Steer Left",
                "Keypad 5 - Brake",
                "Keypad 6 - Steer Right",
                "KeyPad 7 - Police Stop", "KeyPad 8 - Handphone Stop",
                "KeyPad 9 - Bathroom Stop"
            };
        }
    }

    /**
     * When the canvas is shown again the game resumes, unless the pause overlay was open, in which
     * case it stays paused.
     */
    public final void showNotify() {
        if (pauseSelection == 1) {
            paused = true;
            pauseSelection = 1;
            repaint();
            return;
        }

        paused = false;
        repaint();
    }

    /**
     * Hiding the canvas, for example when a form is made current, pauses the timer task.
     */
    public final void hideNotify() {
        paused = true;
        repaint();
    }

    /**
     * Makes one HTTP POST to the url application property for serviceAttempt 1 (register a phone
     * number), 2 (log in) or 3 (upload the last score). It sets the status strings for
     * drawUploadStatus and saves results through ScoreStore, then waits and either chains a login
     * into an upload or returns to the high score screen. Before each step it compares its thread
     * with worker and returns silently once it has been replaced.
     */
    public final void run() {
        statusText = "Connecting...";
        statusDetail = "";
        infoText = "";
        repaint();
        connectError = false;
        // The thread identity is kept so that cancellation can be detected later.
        Thread thread = Thread.currentThread();
        String url = "";
        String params = "";
        try {
            url = midlet.getAppProperty("url");
            // Parameters are built as form fields; an upload sends the platform property, user id,
            // game id, verification code, last score and lastRequestState.
            if (serviceAttempt == 1) {
                params = "pn=" + scoreStore.phoneNumber;
            } else if (serviceAttempt == 2) {
                params = "pn=" + scoreStore.phoneNumber + "&pw=" + scoreStore.password
                        + "&gid=" + midlet.getAppProperty("gid");
            } else {
                params = "pm=" + System.getProperty("microedition.platform")
                        + "&uid=" + scoreStore.userId + "&gid=" + midlet.getAppProperty("gid")
                        + "&vc=" + scoreStore.verificationCode + "&sc=" + scoreStore.scores[1]
                        + "&f=" + lastRequestState;
            }
        } catch (Exception ex) {
            // If building the request throws, for example while reading a property, the failure
            // and the email property are shown and no connection is made.
            statusText = "Authentication Failed";
            try {
                infoText = midlet.getAppProperty("email");
            } catch (Exception ex1) {
            }
            repaint();
            connectError = true;
        }

        System.out.println(url);
        if (!connectError) {
            HttpConnection connection = null;
            OutputStream output = null;
            InputStream input = null;
            try {
                // If Connector.open throws for the url, the outer catch reports it as a connection
                // error.
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod("POST");
                connection.setRequestProperty(
                        "IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent",
                        "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // a newer request replaced this thread
                if (thread != worker) {
                    return;
                }

                // A write failure is rethrown as one IOException for the outer catch, and the
                // output stream is closed and cleared here in every case before the response is
                // read.
                try {
                    output = connection.openOutputStream();
                    if (thread != worker) {
                        return;
                    }
                    if (params != null) {
                        output.write(params.getBytes());
                    }
                } catch (IOException ex) {
                    throw new IOException("Connection error.");
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException ex) {
                    } finally {
                        output = null;
                    }
                }

                if (thread != worker) {
                    return;
                }

                // Only status 200 is read; any other code is reported as a connection error.
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    statusText = "Retrieving data...";
                    repaint();
                    input = connection.openInputStream();
                    if (thread != worker) {
                        return;
                    }

                    if (input != null) {
                        try {
                            StringBuffer buffer = new StringBuffer();
                            int read;
                            // Each byte is appended as one char, so the reply is read as
                            // single-byte text.
                            while ((read = input.read()) != -1) {
                                buffer.append((char) read);
                            }

                            // Once an upload reply has been read, later uploads send f=0.
                            if (serviceAttempt == 3) {
                                lastRequestState = 0;
                            }
                            // the reply is "<result>" or "<result>|<message>"
                            String response = buffer.toString();
                            try {
                                int separator;
                                // The reply "12|Well done" gives the response "12" and the
                                // infoText "Well done"; a reply without '|' leaves infoText as it
                                // was.
                                if ((separator = response.indexOf('|')) != -1) {
                                    response = buffer.toString().substring(0, separator);
                                    infoText = buffer.toString().substring(separator + 1);
                                }
                            } catch (Exception ex) {
                                System.out.println("Data passing error!!!");
                            }
                            int result;
                            // A result of 0 is a failure and clears the stored phone number and
                            // password. Any result above 100 shows as a ranking over 100,
                            // whichever request was made; otherwise the message depends on the
                            // request. A response that is not a number makes parseInt throw and
                            // ends in the "Failed to retrive data." branch.
                            if ((result = Integer.parseInt(response)) == 0) {
                                scoreStore.phoneNumber = "";
                                scoreStore.password = "";
                                if (serviceAttempt == 1) {
                                    statusText = "Invalid phone number";
                                } else {
                                    statusText = "Authentication Failed";
                                }
                                try {
                                    infoText = midlet.getAppProperty("email");
                                } catch (Exception ex) {
                                }
                                connectError = true;
                            } else if (result > 100) {
                                statusText = "Your Ranking:";
                                statusDetail = "over 100";
                            } else if (serviceAttempt == 1) {
                                statusText = "Successfully send";
                                infoText = "You will receive a password via SMS shortly.  Once you get your password, try uploading your score again.";
                            } else if (serviceAttempt == 2) {
                                statusText = "Successfully verified";
                                statusDetail = "Please wait...";
                                // On login, the text after '|' becomes the user id that the
                                // following upload sends.
                                scoreStore.userId = infoText;
                            } else if (serviceAttempt == 3) {
                                statusText = "Your Ranking:";
                                statusDetail = response;
                            }
                            // The last score is saved again, with uploaded set to 1 only for an
                            // upload with a non-zero result; an upload reply of "7" shows ranking
                            // 7 and stops the high score screen offering another upload.
                            scoreStore.saveScore(scoreStore.scores[1],
                                    serviceAttempt == 3 && result != 0 ? 1 : 0,
                                    scoreStore.userId, scoreStore.phoneNumber);
                        } catch (Exception e) {
                            statusText = "Failed to retrive data.";
                            try {
                                infoText = midlet.getAppProperty("email");
                            } catch (Exception ex2) {
                            }
                            connectError = true;
                        }
                        repaint();
                    } else {
                        statusText = "Connection error.";
                        try {
                            infoText = midlet.getAppProperty("email");
                        } catch (Exception ex3) {
                        }
                        connectError = true;
                    }
                } else {
                    statusText = "Connection error.";
                    try {
                        infoText = midlet.getAppProperty("email");
                    } catch (Exception ex4) {
                    }
                    connectError = true;
                }
            } catch (Exception e) {
                statusText = "Connection error.";
                try {
                    infoText = midlet.getAppProperty("email");
                } catch (Exception ex5) {
                }
                connectError = true;
            } finally {
                // Failures while closing are ignored.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ex6) {
                }
            }
            repaint();
        }

        // A cancelled or replaced thread stops here, without saving or changing screens.
        if (thread != worker) {
            return;
        }

        // A failed registration or login forgets the phone number and password, so the next upload
        // begins again at the registration form.
        if (connectError && serviceAttempt < 3) {
            scoreStore.phoneNumber = "";
            scoreStore.password = "";
            scoreStore.saveScore(scoreStore.scores[1], 0, scoreStore.userId,
                    scoreStore.phoneNumber);
        }

        // The result stays on screen for 3 s by default, 10 s after a failed registration, 5 s
        // after a failed login, and not at all after a successful login.
        int delay = 3000;
        if (serviceAttempt == 1 && connectError) {
            delay = 10000;
        } else if (serviceAttempt == 2) {
            if (connectError) {
                delay = 5000;
            } else {
                delay = 0;
            }
        }

        try {
            Thread.sleep(delay);
        } catch (Exception ex7) {
        }

        // Cancellation is checked again after the wait.
        if (thread != worker) {
            return;
        }

        if (serviceAttempt == 2 && !connectError) {
            // logged in, now upload the score
            serviceAttempt = 3;
            worker = null;
            worker = new Thread(this);
            worker.start();
        } else {
            // Every other outcome returns to the high score screen; Upload and Back are added only
            // if the score has still not been sent.
            screenImage = null;
            unLoadFonts();
            System.gc();
            try {
                screenImage = Image.createImage("/Selectback.png");
            } catch (Exception ex) {
            }
            loadFonts(0, 1, 1);
            ticks = 0;
            screenState = 7;
            if (scoreStore.scores[1] != 0 && scoreStore.uploaded == 0) {
                addCommand(midlet.uploadCommand);
                addCommand(midlet.backCommand);
            }
            repaint();
        }

        System.gc();
    }

    /**
     * Loads each sheet whose flag is 1 and leaves the others as they are; if one load throws, the
     * remaining loads in the same call are skipped.
     */
    public static void loadFonts(int smallFont, int mediumFont, int largeFont) {
        try {
            if (smallFont == 1) {
                fontSmall = Image.createImage("/Chars/SmallChars.png");
            }
            if (mediumFont == 1) {
                fontMedium = Image.createImage("/Chars/MediumChars.png");
            }
            if (largeFont == 1) {
                fontLarge = Image.createImage("/Chars/LargeChars.png");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops all three sheet references so that the next System.gc can reclaim them; drawText needs
     * the sheet for its font, so each screen reloads fonts before drawing text.
     */
    public static void unLoadFonts() {
        if (fontSmall != null) {
            fontSmall = null;
        }
        if (fontMedium != null) {
            fontMedium = null;
        }
        if (fontLarge != null) {
            fontLarge = null;
        }
    }

    // format: 0 = left, 1 = centred, 2 = right aligned
    private static void drawText(Graphics graphics, String text, int x,
                                 int y, int font, int format) {
        // Right-aligned text ends one pixel left of x.
        if (format == 2) {
            --x;
        }

        // Only the width and height of the current clip are saved; at the end the clip is restored
        // at the origin with that size.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startX = x;
        int length = text.length();
        // The first pass adds up the advance widths, so x - startX is the width of the text.
        for (int index = 0; index < length; index++) {
            x += charWidth(text.charAt(index), font);
        }

        int drawX;
        // "Go" in font 3 is 12 + 12 = 24 pixels wide, so centred at 88 it starts at 76, and
        // right-aligned at 88 it starts at 87 - 24 = 63.
        if (format == 0) {
            drawX = startX;
        } else if (format == 1) {
            drawX = startX - (x - startX) / 2;
        } else {
            drawX = startX - (x - startX);
        }

        for (int index = 0; index < text.length(); index++) {
            // Each glyph is drawn by clipping to one cell (7x9, 11x11 or 17x13) and placing the
            // whole sheet so that this cell lands at drawX, y; the advance can be narrower than
            // the cell.
            int glyph = charIndex(text.charAt(index));
            int advance = charWidth(text.charAt(index), font);
            if (font == 1) {
                graphics.setClip(drawX, y, 7, 9);
            } else if (font == 2) {
                graphics.setClip(drawX, y, 11, 11);
            } else {
                graphics.setClip(drawX, y, 17, 13);
            }

            // font sheets hold ten glyphs per row
            int row = glyph / 10;
            // 'T' is glyph 19, in row 1 and column 9, so in font 3 the sheet is drawn at drawX -
            // 153 and y - 13.
            if (font == 1) {
                graphics.drawImage(fontSmall, drawX - (glyph - 10 * row) * 7,
                                   y - 9 * row, 20);
            } else if (font == 2) {
                graphics.drawImage(fontMedium, drawX - (glyph - 10 * row) * 11,
                                   y - 11 * row, 20);
            } else {
                graphics.drawImage(fontLarge, drawX - (glyph - 10 * row) * 17,
                                   y - 13 * row, 20);
            }
            drawX += advance;
        }

        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Returns the advance width in pixels of a character in font 1, 2 or 3; unlisted characters
     * get the font's default of 6, 8 or 9, and any other font number gives 0. Character 39 is the
     * apostrophe.
     */
    private static int charWidth(char character, int font) {
        if (font == 1) {
            if (character == ':' || character == '.' || character == '!' ||
                character == 39) {
                return 3;
            }
            if (character == ',' || character == '[' || character == ']') {
                return 4;
            }
            if (character == 'I' || character == 'i' || character == 'J' ||
                character == 'j' || character == '1') {
                return 5;
            }
            if (character == '/' || character == '&' || character == '*' ||
                character == '#' || character == 'w' || character == 'W' ||
                character == 'M' || character == 'm' || character == 't' ||
                character == 'T') {
                return 7;
            }
            return 6;
        }

        if (font == 2) {
            if (character == 'W' || character == 'w') {
                return 11;
            }
            if (character == 'M' || character == 'm') {
                return 10;
            }
            if (character == '/' || character == '-' || character == 'I' ||
                character == 'i') {
                return 5;
            }
            if (character == 'E' || character == 'e' || character == 'F' ||
                character == 'f' || character == 'Z' || character == 'z' ||
                character == '7') {
                return 7;
            }
            if (character == ':' || character == '.' || character == '!' ||
                character == ',' || character == 39) {
                return 4;
            }

            if (character == 'J' || character == 'j' || character == 'L' ||
                character == 'l' || character == '1' || character == '[' ||
                character == ']') {
                return 6;
            }
            if (character == 'N' || character == 'n' || character == 'Q' ||
                character == 'q' || character == 'X' || character == 'x' ||
                character == '&' || character == '*' || character == '#') {
                return 9;
            }
            return 8;
        }

        if (font == 3) {
            if (character == 'W' || character == 'w') {
                return 17;
            }
            if (character == '/') {
                return 6;
            }
            if (character == '1' || character == '*') {
                return 8;
            }
            if (character == '-' || character == '[' || character == ']') {
                return 7;
            }
            if (character == ':' || character == '.' || character == 'I' ||
                character == 'i' || character == '!' || character == ',' ||
                character == 39) {
                return 5;
            }
            if (character == 'E' || character == 'e' || character == 'J' ||
                character == 'j' || character == 'P' || character == 'p' ||
                character == 'S' || character == 's' || character == 'Z' ||
                character == 'z' || character == '?') {
                return 10;
            }

            if (character == 'B' || character == 'b' || character == 'C' ||
                character == 'c' || character == 'D' || character == 'd' ||
                character == 'T' || character == 't' || character == '4' ||
                character == '#') {
                return 11;
            }
            if (character == 'G' || character == 'g' || character == 'H' ||
                character == 'h' || character == 'N' || character == 'n' ||
                character == 'O' || character == 'o' || character == 'R' ||
                character == 'r' || character == 'U' || character == 'u') {
                return 12;
            }
            if (character == 'A' || character == 'a' || character == 'K' ||
                character == 'k' || character == 'Q' || character == 'q' ||
                character == 'V' || character == 'v' || character == 'X' ||
                character == 'x' || character == 'Y' || character == 'y' ||
                character == '&' || character == 'M' || character == 'm') {
                return 13;
            }
            return 9;
        }
        return 0;
    }

    /**
     * Maps a character to its cell in the font sheets: letters of either case share cells 0..25,
     * digits 1..9 take 26..34, 0 is 35, and the listed punctuation takes 36..49, with space and
     * any unlisted character using 44. 'b' and 'B' both give 1.
     */
    private static int charIndex(char character) {
        if (character < 'A' || character > 'Z') {
            if (character < 'a' || character > 'z') {
                if (character < '1' || character > '9') {
                    if (character == '0') {
                        return 10 + 25;
                    } else if (character == ':') {
                        return 10 + 25 + 1;
                    } else if (character == '-') {
                        return 10 + 25 + 2;
                    } else if (character == '(') {
                        return 10 + 25 + 3;
                    } else if (character == ')') {
                        return 10 + 25 + 4;
                    } else if (character == '.') {
                        return 10 + 25 + 5;
                    } else if (character == '/') {
                        return 10 + 25 + 6;
                    } else if (character == '&') {
                        return 10 + 25 + 7;
                    } else if (character == '\"' || character == 39) {
                        return 10 + 25 + 8;
                    } else if (character == ' ') {
                        return 10 + 25 + 9;
                    } else if (character == '!') {
                        return 10 + 25 + 10;
                    } else if (character == ',') {
                        return 10 + 25 + 11;
                    } else if (character == '?') {
                        return 10 + 25 + 12;
                    } else if (character == '*') {
                        return 10 + 25 + 13;
                    } else if (character == '#') {
                        return 10 + 25 + 14;
                    }
                    return 10 + 25 + 9;
                }
                // '1' (49) maps to 26, '5' to 53 - 49 + 26 = 30, and '9' to 34.
                return character - 49 + 26;
            }
            return character - 97;
        }
        return character - 65;
    }
}
