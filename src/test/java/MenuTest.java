/*
 * Drives the game from its start through the main menu screens, checking the screenState and
 * menuSelection statics after each key press or command. Each test gets a fresh phone with an
 * in-memory record store, and stopping it waits for any upload thread first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest {
    private Phone phone;

    @Before
    public void start() {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startShowsSplashThenTitleAndAnyKeyOpensMenuWithScoreRecord() throws Exception {
        assertEquals(0, RacerCanvas.screenState);
        // The splash must still be up after 2 s and the title must come within 2 s more, so the
        // splash lasts between 2 and about 4 seconds.
        Thread.sleep(2000);
        assertEquals("splash still up", 0, RacerCanvas.screenState);
        Phone.waitFor("title screen", 2000, () -> RacerCanvas.screenState == 1);
        // Key 49 is the 1 key; any key leaves the title, and by then the score store holds profile
        // name "1" and an empty user id.
        phone.press(49);
        assertEquals(2, RacerCanvas.screenState);
        assertEquals("1", phone.canvas().scoreStore.profileName);
        assertEquals("", phone.canvas().scoreStore.userId);
    }

    @Test
    public void menuCyclesWithFourAndSixAndFiveEnters() {
        phone.toMenu();
        // Six presses of 6 (key 54) from entry 0 walk through 1 to 5 and wrap back to 0; two
        // presses of 4 (key 52) then wrap back to 5 and then 4.
        int[] right = {1, 2, 3, 4, 5, 0};
        for (int entry : right) {
            phone.press(54);
            assertEquals(entry, RacerCanvas.menuSelection);
        }
        phone.press(52);
        assertEquals(5, RacerCanvas.menuSelection);
        phone.press(52);
        assertEquals(4, RacerCanvas.menuSelection);
        phone.press(53);
        assertEquals("About", 6, RacerCanvas.screenState);
    }

    @Test
    public void storyPagesWithTwoAndEightAndNextStartsRace() {
        phone.toMenu();
        phone.enterMenu(0);
        assertEquals(8, RacerCanvas.screenState);
        assertEquals(0, RacerCanvas.storyTextPos);
        // 8 (key 56) pages the story down by 120 and stops at -120, and 2 (key 50) pages up and
        // stops at 0, so the story has two pages.
        phone.press(56);
        assertEquals(-120, RacerCanvas.storyTextPos);
        phone.press(56);
        assertEquals("no page past the last", -120, RacerCanvas.storyTextPos);
        phone.press(50);
        assertEquals(0, RacerCanvas.storyTextPos);
        phone.press(50);
        assertEquals(0, RacerCanvas.storyTextPos);
        phone.command(phone.midlet.nextCommand);
        assertEquals(3, RacerCanvas.screenState);
    }

    @Test
    public void instructionsAndAboutReturnToMenuOnBack() throws Exception {
        phone.toMenu();
        phone.enterMenu(2);
        assertEquals(4, RacerCanvas.screenState);
        assertEquals("Key Configuration", RacerCanvas.storyText[0]);
        assertTrue(phone.offers(phone.midlet.backCommand));
        phone.command(phone.midlet.backCommand);
        assertEquals(2, RacerCanvas.screenState);
        phone.enterMenu(4);
        assertEquals(6, RacerCanvas.screenState);
        phone.command(phone.midlet.backCommand);
        assertEquals(2, RacerCanvas.screenState);
    }

    @Test
    public void exitShowsThanksThenEndsMidlet() throws Exception {
        phone.toMenu();
        phone.enterMenu(5);
        assertEquals(5, RacerCanvas.screenState);
        // The thanks page must outlast 800 ms, and the MIDlet must end within about 2.8 s of
        // entering Exit.
        Thread.sleep(800);
        assertEquals("thanks page still up", phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.waitFor("MIDlet ended", 2000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
