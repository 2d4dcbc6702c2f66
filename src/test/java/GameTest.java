import org.junit.After;
import org.junit.Before;

/** Starts the game at its main menu before each test and ends it after. */
public abstract class GameTest {
    protected Phone phone;

    @Before
    public void startAtMenu() {
        phone = Phone.start();
        phone.toMenu();
    }

    @After
    public void stop() throws Exception {
        // Ends the MIDlet so the next test starts a fresh one.
        phone.stop();
    }
}
