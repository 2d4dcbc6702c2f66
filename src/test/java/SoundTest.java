/*
 * Checks the game's seven SoundPlayer objects through the Player each one holds in a private
 * player field, read by reflection. One test expects the menu song, the start signal and the horn
 * to play, with a second horn press restarting it. The other turns sound off from the main menu,
 * checks that device events do not turn it back on, and turns it on again from the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest extends GameTest {
    private static SoundPlayer[] sounds() {
        return new SoundPlayer[] {RacerCanvas.menuSong, RacerCanvas.finishSong, RacerCanvas.crashSound,
            RacerCanvas.fallingSound, RacerCanvas.hornSound, RacerCanvas.warningHorn,
            RacerCanvas.hornAlert};
    }

    private static Player player(SoundPlayer sound) throws Exception {
        // getDeclaredField finds only fields declared on SoundPlayer itself, and setAccessible
        // lets the test read the private one.
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(sound);
    }

    @Test
    public void hornKeyPlaysHornFromTheStart() throws Exception {
        assertEquals("menu song", Player.STARTED, player(RacerCanvas.menuSong).getState());
        phone.toRace();
        assertEquals("start signal", Player.STARTED, player(RacerCanvas.warningHorn).getState());
        Player horn = player(RacerCanvas.hornSound);
        phone.press(49);
        assertEquals(Player.STARTED, horn.getState());
        Thread.sleep(1000);
        // getMediaTime counts microseconds, so after a second of play the horn is past half a
        // second, and the second press of 1 must restart it below that.
        assertTrue(horn.getMediaTime() > 500000);
        phone.press(49);
        assertEquals(Player.STARTED, horn.getState());
        assertTrue("again from the beginning", horn.getMediaTime() < 500000);
    }

    @Test
    public void soundOffStopsAndSilencesAllSevenUntilSoundOn() throws Exception {
        phone.enterMenu(1);
        assertEquals("Sound On", RacerCanvas.menuText[1]);
        for (SoundPlayer sound : sounds()) {
            assertEquals(false, sound.enabled);
            assertNotEquals(Player.STARTED, player(sound).getState());
        }
        for (SoundPlayer sound : sounds()) {
            // Losing and regaining the audio device must not re-enable a player that the user
            // switched off.
            sound.playerUpdate(player(sound), PlayerListener.DEVICE_UNAVAILABLE, null);
            sound.playerUpdate(player(sound), PlayerListener.DEVICE_AVAILABLE, null);
            assertEquals("still off once the device is back", false, sound.enabled);
        }
        phone.toRace();
        assertNotEquals("no start signal", Player.STARTED, player(RacerCanvas.warningHorn).getState());
        phone.press(49);
        assertNotEquals("no horn", Player.STARTED, player(RacerCanvas.hornSound).getState());

        phone.command(phone.midlet.optionCommand);
        // In the pause menu, 6 and Select flip the sound switch back on, so the label reads Sound
        // Off again and every player is enabled.
        phone.press(54);
        phone.command(phone.midlet.selectCommand);
        assertEquals("Sound Off", RacerCanvas.menuText[1]);
        for (SoundPlayer sound : sounds()) {
            assertEquals(true, sound.enabled);
        }
        phone.command(phone.midlet.resumeCommand);
        phone.press(49);
        assertEquals("horn", Player.STARTED, player(RacerCanvas.hornSound).getState());
    }
}
