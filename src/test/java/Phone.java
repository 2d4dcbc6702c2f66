import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless phone and presses its keys on the event thread. */
final class Phone {
    /**
     * The score server reads this same file for its url.
     */
    static final String SETTINGS = "src/main/jad/game.jad";
    final MainMidlet midlet;

    private Phone(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet as the emulator does, with the record store in memory unless rms says file. */
    static Phone start(String rms) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
                "--propertiesjad", SETTINGS, "MainMidlet"});
        // This reads whichever MIDlet the emulator has made current once main returns.
        return new Phone((MainMidlet) MIDletBridge.getCurrentMIDlet());
    }

    static Phone start() {
        return start("memory");
    }

    /** Ends the MIDlet as the phone does, so its timer and upload stop before the next start. */
    void stop() throws InterruptedException {
        // Waits up to 15 seconds for a running upload to end, so it can't outlive this MIDlet.
        Thread upload = canvas().worker;
        if (upload != null) {
            upload.join(15000);
        }
        // Skipped when the MIDlet has already ended itself, as after Exit.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    RacerCanvas canvas() {
        return midlet.gameCanvas;
    }

    void press(int key) {
        // Runs on the event thread, like real key events, and returns only after the handler has
        // run. Asserts can then check its effect straight away.
        onEventThread(() -> canvas().keyPressed(key));
    }

    void release(int key) {
        onEventThread(() -> canvas().keyReleased(key));
    }

    void command(Command command) {
        onEventThread(() -> midlet.commandAction(command, midlet.display.getCurrent()));
    }

    void show(Displayable displayable) {
        onEventThread(() -> midlet.display.setCurrent(displayable));
    }

    boolean offers(Command command) throws Exception {
        // getCommands is not public. This reads the commands of the canvas, not of the current
        // screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector<?>) commands.invoke(canvas())).contains(command);
    }

    /** From the start through the splash and the title screen to the main menu. */
    void toMenu() {
        waitFor("title screen", 6000, () -> RacerCanvas.screenState == 1);
        // Key 5 leaves the title screen.
        press(53);
        waitFor("main menu", 1000, () -> RacerCanvas.screenState == 2);
    }

    /** Steps the main menu right to an entry and enters it. */
    void enterMenu(int entry) {
        // entry must be one the menu cycles through (0 to 5), or this loop never ends.
        while (RacerCanvas.menuSelection != entry) {
            press(54);
        }
        press(53);
    }

    /** From the main menu through the story to the race, past "Ready" and "Go". */
    void toRace() {
        enterMenu(0);
        command(midlet.nextCommand);
        waitFor("Go", 4000, () -> RacerCanvas.appRunning);
    }

    /** From the main menu through a short race to the High Score screen. */
    void finishRace() {
        toRace();
        press(50);
        // With one unit left, the race ends at the next countdown step. The 20 seconds cover the
        // drive into the village.
        RacerCanvas.distance = 1;
        waitFor("High Score screen", 20000, () -> RacerCanvas.screenState == 7);
    }

    /** Steers with 4 and 6 until the car's x is within 4 pixels of x, for a second at most. */
    void steerTo(int x) throws InterruptedException {
        // Key 6 steers right and key 4 steers left while held.
        int key = RacerCanvas.car.x < x ? 54 : 52;
        press(key);
        // At most 50 checks 20 ms apart, about one second. It stops early once within 4 pixels.
        for (int wait = 0; wait < 50 && Math.abs(RacerCanvas.car.x - x) > 4; wait++) {
            Thread.sleep(20);
        }
        release(key);
    }

    void onEventThread(Runnable action) {
        // countDown is in finally so an action that throws still releases the caller. The
        // exception itself is not passed back.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        // The condition is checked before any sleep, so an already true condition returns at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
