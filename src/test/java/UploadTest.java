/*
 * Tests the score upload against the ScoreServer source run as a separate Java process, whose
 * console output a reader thread collects line by line. The server prints each new password as an
 * SMS line, and the test reads it back from that output to log in. One test registers, logs in and
 * uploads twice; the other checks the messages shown with no server, a refused number and a wrong
 * password, each with the EMAIL text in infoText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class UploadTest extends GameTest {
    private static final String EMAIL = "support@lumenfold.example";
    /**
     * The reader thread adds to this list while test code reads it, so a copy-on-write list lets
     * the loops iterate without locking.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();
    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            // Ending the process also ends the reader thread, whose readLine then stops or throws.
            server.destroy();
        }
    }

    private void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server's single source file with the game's settings file, from which it takes
        // the port of its url; error output is merged so that it also reaches serverLines.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", Phone.SETTINGS)
                .redirectErrorStream(true).start();
        new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    serverLines.add(line);
                }
            } catch (Exception e) {
                // the server was stopped
            }
        }).start();
        // The server prints one line once it is listening, so the first line means it is ready.
        Phone.waitFor("score server", 20000, () -> !serverLines.isEmpty());
    }

    private String smsPassword(String phoneNumber) {
        for (String line : serverLines) {
            if (line.startsWith("SMS to " + phoneNumber + ":")) {
                // The password is the last word of the line, after its final space.
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        throw new AssertionError("no password sent to " + phoneNumber);
    }

    /** Upload, then the form's fields filled in and Login. */
    private void upload(String phoneNumber, String password) {
        // The password field is filled only for a login, and Login must switch the canvas to the
        // status screen (state 9) at once.
        phone.command(phone.midlet.uploadCommand);
        Phone.waitFor("form", 1000, () -> phone.midlet.display.getCurrent() == phone.midlet.requestForm);
        phone.onEventThread(() -> {
            phone.midlet.phoneInput.setString(phoneNumber);
            if (password != null) {
                phone.midlet.passwordInput.setString(password);
            }
        });
        phone.command(phone.midlet.loginCommand);
        assertEquals(9, RacerCanvas.screenState);
    }

    private void waitForStatus(String status) {
        // statusText is set when the reply arrives, so it is polled for up to five seconds.
        Phone.waitFor(status, 5000, () -> status.equals(phone.canvas().statusText));
    }

    @Test
    public void registerLoginAndUploadShowRanking() throws Exception {
        startServer();
        phone.finishRace();
        ScoreStore store = phone.canvas().scoreStore;
        phone.command(phone.midlet.uploadCommand);
        assertEquals("Upload Score", phone.midlet.requestForm.getTitle());
        phone.command(phone.midlet.cancelCommand);
        Phone.waitFor("back in the game", 1000, () -> phone.midlet.display.getCurrent() == phone.canvas());

        // A number with no password registers it; the server answers 1, and the game keeps the
        // number and returns to the High Score screen.
        upload("0123456", null);
        waitForStatus("Successfully send");
        Phone.waitFor("High Score screen", 5000, () -> RacerCanvas.screenState == 7);
        assertEquals("0123456", store.phoneNumber);

        phone.command(phone.midlet.uploadCommand);
        // With a number stored, the form is titled Login and comes filled with that number.
        assertEquals("Login", phone.midlet.requestForm.getTitle());
        assertEquals("0123456", phone.midlet.phoneInput.getString());
        upload("0123456", smsPassword("0123456"));
        waitForStatus("Your Ranking:");
        // Rank 1, since the server holds no other score yet.
        assertEquals("1", phone.canvas().statusDetail);
        short first = store.scores[1];
        assertFalse(store.userId.isEmpty());
        Phone.waitFor("High Score screen", 5000, () -> RacerCanvas.screenState == 7);
        // After a successful upload, Upload is withdrawn until a new score exists.
        assertFalse("no second upload of the same score", phone.offers(phone.midlet.uploadCommand));

        phone.command(phone.midlet.backCommand);
        phone.finishRace();
        assertTrue(phone.offers(phone.midlet.uploadCommand));
        phone.command(phone.midlet.uploadCommand);
        // With a user id stored, Upload skips the form and sends at once.
        assertEquals("straight to the upload", 9, RacerCanvas.screenState);
        waitForStatus("Your Ranking:");
        // The server counts 1 plus each earlier score strictly higher, so a lower second score
        // ranks 2 and an equal or higher one ranks 1.
        assertEquals(store.scores[1] < first ? "2" : "1", phone.canvas().statusDetail);
    }

    @Test
    public void refusedNumberWrongPasswordAndNoServerShowTheirMessages() throws Exception {
        phone.finishRace();
        ScoreStore store = phone.canvas().scoreStore;
        // No server runs yet, so the request fails with Connection error and the entered number is
        // cleared.
        upload("0123456", null);
        waitForStatus("Connection error.");
        assertEquals(EMAIL, phone.canvas().infoText);
        Phone.waitFor("number cleared", 1000, () -> store.phoneNumber.isEmpty());
        phone.command(phone.midlet.backCommand);
        assertEquals("Back abandons the request", 7, RacerCanvas.screenState);

        startServer();
        // The server refuses an empty number, which the game shows as Invalid phone number.
        upload("", null);
        waitForStatus("Invalid phone number");
        assertEquals(EMAIL, phone.canvas().infoText);
        phone.command(phone.midlet.backCommand);

        upload("0123456", null);
        waitForStatus("Successfully send");
        Phone.waitFor("High Score screen", 5000, () -> RacerCanvas.screenState == 7);
        // A wrong password clears both the stored number and the password, so the next Upload asks
        // for the number again.
        upload("0123456", "999");
        waitForStatus("Authentication Failed");
        assertEquals(EMAIL, phone.canvas().infoText);
        assertEquals("", store.phoneNumber);
        assertEquals("", store.password);
        phone.command(phone.midlet.backCommand);
        phone.command(phone.midlet.uploadCommand);
        assertEquals("asks for the number again", "Upload Score", phone.midlet.requestForm.getTitle());
    }
}
