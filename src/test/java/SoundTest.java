import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest extends GameTest {
    private static SoundPlayer[] sounds() {
        return new SoundPlayer[] {RacerCanvas.menuSong, RacerCanvas.finishSong, RacerCanvas.crashSound,
            RacerCanvas.fallingSound, RacerCanvas.cockgoSound, RacerCanvas.warningHorn,
            RacerCanvas.hornAlert};
    }

    @Test
    public void soundOffSwitchesAllSevenOffAndOnAgain() {
        phone.enterMenu(1);
        assertEquals("Sound On", RacerCanvas.menuText[1]);
        for (SoundPlayer sound : sounds()) {
            assertEquals(false, sound.enabled);
        }
        phone.press(53);
        assertEquals("Sound Off", RacerCanvas.menuText[1]);
        for (SoundPlayer sound : sounds()) {
            assertEquals(true, sound.enabled);
        }
    }
}
