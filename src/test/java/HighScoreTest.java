/*
 * Checks that a finished race's score survives a restart when the emulator keeps its record store
 * in files. It also checks that menu entry 3 opens the High Score screen (state 7) with Upload
 * offered, and that Back returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
    /**
     * This runs once for the class, so both starts in the test share one temporary home and see
     * the same stored scores.
     */
    @BeforeClass
    public static void freshPhoneHome() throws Exception {
        // the emulator keeps its file record stores under the user's home
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    }

    @Test
    public void highScoreKeptAcrossRestarts() throws Exception {
        Phone phone = Phone.start("file");
        phone.toMenu();
        phone.finishRace();
        // scores[1] holds the score of the race just run; after the restart it must also be the
        // top score.
        short last = phone.canvas().scoreStore.scores[1];
        phone.stop();

        phone = Phone.start("file");
        phone.toMenu();
        phone.enterMenu(3);
        assertEquals(7, RacerCanvas.screenState);
        assertEquals(last, phone.canvas().scoreStore.scores[0]);
        assertEquals(last, phone.canvas().scoreStore.scores[1]);
        assertTrue(phone.offers(phone.midlet.uploadCommand));
        phone.command(phone.midlet.backCommand);
        assertEquals(2, RacerCanvas.screenState);
        phone.stop();
    }
}
