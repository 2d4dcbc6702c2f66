/*
 * Plays races from the main menu that GameTest reaches, reading RacerCanvas statics and sometimes
 * setting distance or timeSpend to shorten a race or force a score. The tests cover acceleration
 * and steering, the finish and the saved score, traffic and cone hits, a speed limit zone, nitro,
 * the pause menu and roadside stops. Keys reach the canvas through Phone on the display's event
 * thread while the race moves on between presses, so most checks poll with waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class RaceTest extends GameTest {
    @Test
    public void raceAcceleratesSteersAndCountsDownTheDistance() {
        phone.enterMenu(0);
        phone.command(phone.midlet.nextCommand);
        // Pressed before Go, so directionSpeed must stay 0; the 2 key has no effect until
        // appRunning is true.
        phone.press(50);
        assertEquals("keys wait for Go", 0, RacerCanvas.directionSpeed);
        Phone.waitFor("Go", 4000, () -> RacerCanvas.appRunning);
        phone.press(50);
        // One press of 2 from a standstill gives speed 1.
        assertEquals(1, RacerCanvas.directionSpeed);
        Phone.waitFor("distance falls", 3000, () -> RacerCanvas.distance < 1000);
        int x = RacerCanvas.car.x;
        phone.press(54);
        Phone.waitFor("car steers right", 1000, () -> RacerCanvas.car.x > x);
        phone.release(54);
        // Releasing 6 zeroes the sideways velocity at once, since release returns only after
        // keyReleased has run.
        assertEquals(0, RacerCanvas.car.velocityX);
        phone.press(53);
        Phone.waitFor("brake stops the car", 2000, () -> RacerCanvas.directionSpeed == 0);
    }

    @Test
    public void finishDrivesIntoVillageAndSavesScore() throws Exception {
        phone.toRace();
        phone.press(50);
        // A distance of 1 brings the finish within 3 seconds instead of a full course.
        RacerCanvas.distance = 1;
        Phone.waitFor("finish", 3000, () -> RacerCanvas.raceFinished);
        Phone.waitFor("High Score screen", 15000, () -> RacerCanvas.screenState == 7);
        // The car drives off into the village, so it has left the stage's sprite list by the time
        // the High Score screen shows.
        assertFalse("car drove off the road", RacerCanvas.stage.contains(RacerCanvas.car));
        ScoreStore store = phone.canvas().scoreStore;
        // The score is 180 minus timeSpend, so a timeSpend of 37 gives 143; the top score equals
        // it because this is the only race on a fresh in-memory store.
        assertEquals(180 - RacerCanvas.timeSpend, store.scores[1]);
        assertEquals(store.scores[1], store.scores[0]);
        assertTrue(phone.offers(phone.midlet.uploadCommand));
    }

    @Test
    public void scoreFloorsAtZeroAndTopScoreKeepsTheBest() {
        // A timeSpend of 100 gives 180 - 100 = 80, while 181 would give -1 and is floored to 0;
        // the last score is then 0 and the top score keeps the best, 80.
        int[] spent = {100, 181};
        for (int timeSpend : spent) {
            phone.toRace();
            phone.press(50);
            RacerCanvas.timeSpend = timeSpend;
            RacerCanvas.distance = 1;
            Phone.waitFor("High Score screen", 20000, () -> RacerCanvas.screenState == 7);
            // Back from the High Score screen returns to the main menu, which toRace needs for the
            // next race.
            phone.command(phone.midlet.backCommand);
        }
        ScoreStore store = phone.canvas().scoreStore;
        assertEquals(0, store.scores[1]);
        assertEquals(80, store.scores[0]);
    }

    @Test
    public void vehicleBesideTheCarBlocksSteeringAtItsRightEdge() {
        phone.toRace();
        // Option pauses the race, so only the update calls below move the car.
        phone.command(phone.midlet.optionCommand);
        Sprite truck = RacerCanvas.truck;
        PlayerSprite car = RacerCanvas.car;
        truck.move(0, 0);
        // The truck sits at x 20 near the bottom and the car starts at x 100 moving left 4 px per
        // update; 20 updates would bring it to 20 unblocked, so ending right of truck.x + width -
        // 10 shows that the truck stopped it.
        truck.setPosition(20, RacerCanvas.screenHeight - 20);
        car.setPosition(100, car.y);
        car.move(-4, 0);
        for (int step = 0; step < 20; step++) {
            car.update();
        }
        assertTrue("car stops at the truck's right edge", car.x > truck.x + truck.width - 10);
    }

    @Test
    public void optionPausesAndPauseMenuCyclesAndResumes() throws Exception {
        phone.toRace();
        phone.command(phone.midlet.optionCommand);
        assertTrue(RacerCanvas.paused);
        assertTrue(phone.offers(phone.midlet.resumeCommand));
        // Key 6 steps the pause menu through 0, 1, 6 and 5 and wraps to 0, so the pause menu holds
        // only those selections; key 4 then wraps back to 5.
        int[] right = {1, 6, 5, 0};
        for (int entry : right) {
            phone.press(54);
            assertEquals(entry, RacerCanvas.menuSelection);
        }
        phone.press(52);
        assertEquals(5, RacerCanvas.menuSelection);
        phone.command(phone.midlet.resumeCommand);
        assertFalse(RacerCanvas.paused);
        // ticks must grow after Resume, showing that the race loop runs again.
        int ticks = RacerCanvas.ticks;
        Phone.waitFor("race goes on", 1000, () -> RacerCanvas.ticks > ticks);

        // Hiding the canvas pauses the game, and showing it again resumes the game when the player
        // did not pause it.
        phone.show(new Form("in front"));
        Phone.waitFor("hidden game pauses", 1000, () -> RacerCanvas.paused);
        phone.show(phone.canvas());
        Phone.waitFor("shown game resumes", 1000, () -> !RacerCanvas.paused);

        // A pause chosen through Option must survive hiding and showing the canvas; the 300 ms
        // wait leaves time for any resume to take effect.
        phone.command(phone.midlet.optionCommand);
        phone.show(new Form("in front"));
        phone.show(phone.canvas());
        Thread.sleep(300);
        assertTrue("pause menu stays open", RacerCanvas.paused);
        // Key 4 and Select leave the pause menu for the Main Menu, after which hiding and showing
        // the canvas must clear paused again.
        phone.press(52);
        phone.command(phone.midlet.selectCommand);
        assertEquals("Main Menu", 2, RacerCanvas.screenState);
        phone.show(new Form("in front"));
        phone.show(phone.canvas());
        Phone.waitFor("menu goes on after the pause menu closed", 1000, () -> !RacerCanvas.paused);
    }

    @Test
    public void speedLimitZoneStopsOnlyCarOverTheLimit() {
        phone.toRace();
        phone.press(50);
        // Distance 775 brings the car into a speed limit zone; speed 1 is under the limit, and
        // nitro (key 3) lifts the car over it, which stops the car in gear 0 with the brake
        // latched and the warning shown.
        RacerCanvas.distance = 775;
        Phone.waitFor("in the zone", 3000, () -> RacerCanvas.distance < 775);
        assertTrue("under the limit", RacerCanvas.directionSpeed > 0);
        phone.press(51);
        Phone.waitFor("stopped", 1000, () -> RacerCanvas.directionSpeed == 0);
        assertEquals(0, RacerCanvas.noOfGear);
        assertTrue("brake latched", RacerCanvas.brakeOn);
        assertTrue("Speed Limit Exceed shown", RacerCanvas.manualTowerPosition > 0);
    }

    @Test
    public void nitroHasFiveCharges() {
        phone.toRace();
        phone.press(50);
        // Each of five presses of 3 sets speed 9 and uses one charge, counting nitroLeft down from
        // 4 to 0; after braking below 9, a sixth press leaves the speed under 9.
        for (int left = 4; left >= 0; left--) {
            phone.press(51);
            assertEquals(9, RacerCanvas.directionSpeed);
            assertEquals(left, RacerCanvas.nitroLeft);
        }
        phone.press(53);
        Phone.waitFor("braked", 2000, () -> RacerCanvas.directionSpeed < 9);
        phone.press(51);
        assertTrue("no sixth charge", RacerCanvas.directionSpeed < 9);
    }

    @Test
    public void coneStopsCarOnTheRoad() throws Exception {
        phone.toRace();
        phone.press(50);
        Phone.waitFor("cone on the road", 5000, () -> RacerCanvas.cones.y < RacerCanvas.screenHeight);
        // steer into the cone's lane: its left edge line, its right one, or the middle
        int[] laneX = {0, 100, 25, RacerCanvas.car.x};
        // coneLane 0 and 1 pick x 0 and 100, 2 picks 25, and 3 keeps the car's current x.
        phone.steerTo(laneX[RacerCanvas.coneLane]);
        int y = RacerCanvas.car.y;
        Phone.waitFor("cone hit", 5000, () -> RacerCanvas.directionSpeed == 0);
        assertEquals(0, RacerCanvas.noOfGear);
        // A cone hit drops speed and gear to 0 but leaves the car's y unchanged and its x between
        // -8 and the screen width.
        assertEquals("car stays on the road", y, RacerCanvas.car.y);
        assertTrue(RacerCanvas.car.x > -8 && RacerCanvas.car.x < RacerCanvas.screenWidth);
    }

    @Test
    public void trafficHitDropsToFirstGear() throws Exception {
        phone.toRace();
        Sprite[] traffic = {RacerCanvas.truck, RacerCanvas.van, RacerCanvas.motorcycle};
        long end = System.currentTimeMillis() + 20000;
        int gear = 0;
        int previousGear;
        do {
            assertTrue("no traffic hit in time", System.currentTimeMillis() < end);
            if (RacerCanvas.directionSpeed == 0) {
                // at the start, or after a cone: away again in fifth gear
                phone.press(50);
                phone.press(51);
                gear = 0;
            }
            for (Sprite vehicle : traffic) {
                // For example, a vehicle at x 60 with width 30 and a car of width 20 give a target
                // of 60 - 10 = 50; steering only when the car is more than 6 px off avoids a press
                // on every poll.
                int target = vehicle.x - Math.min(vehicle.width, RacerCanvas.car.width) / 2;
                if (vehicle.y < RacerCanvas.screenHeight && Math.abs(RacerCanvas.car.x - target) > 6) {
                    phone.steerTo(target);
                }
            }
            Thread.sleep(20);
            previousGear = gear;
            gear = RacerCanvas.noOfGear;
        } while (previousGear < 2 || gear != 1);
        assertEquals(1, RacerCanvas.directionSpeed);
    }

    @Test
    public void roadsideStopClearedWithItsKeyGivesTimeBonus() throws Exception {
        phone.toRace();
        long end = System.currentTimeMillis() + 180000;
        // Braking above speed 3 and accelerating otherwise every 200 ms holds the speed low until
        // a roadside stop appears, for at most three minutes.
        while (RacerCanvas.mosqueCount == 0) {
            assertTrue("no roadside stop in time", System.currentTimeMillis() < end);
            // keep under every speed limit
            phone.press(RacerCanvas.directionSpeed > 3 ? 53 : 50);
            Thread.sleep(200);
        }
        int[] result = new int[4];
        // Both presses run in one event-thread call, so the race cannot move between them and each
        // reading follows its own press directly.
        phone.onEventThread(() -> {
            // The stop's key is 54 + xMin and the wrong key is the next one, with 57 wrapping to
            // 55; for xMin 3 the right key is 57 and the wrong one is 55.
            int key = 54 + RacerCanvas.xMin;
            phone.canvas().keyPressed(key == 57 ? 55 : key + 1);
            result[0] = RacerCanvas.mosqueCount;
            result[1] = RacerCanvas.timeSpend;
            phone.canvas().keyPressed(key);
            result[2] = RacerCanvas.mosqueCount;
            result[3] = RacerCanvas.timeSpend;
        });
        assertTrue("another key leaves the stop", result[0] != 0);
        assertEquals(0, result[2]);
        // The right key clears mosqueCount and takes 10 off timeSpend, never below 0: 25 becomes
        // 15 and 4 becomes 0.
        assertEquals(Math.max(0, result[1] - 10), result[3]);
        assertEquals(2, RacerCanvas.pTime);
    }
}
