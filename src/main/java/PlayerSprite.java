/*
 * Moves the player's car by its velocity on every update, using static fields shared with the
 * opposing sprites. While racing, a truck, van or motorcycle near the screen bottom blocks
 * sideways moves into its edges and caps the gear at 5. After the finish, the car runs up the
 * screen, steps spawnState back, and asks to be removed past y 62. x is clamped to 7 pixels beyond
 * either screen edge.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Sprite {

    public static Image image;

    public PlayerSprite() {
    }

    public PlayerSprite(int x, int y, int screenWidth, int screenHeight, int frames, int depth) {
        super(image, 0, 1, 1, frames, x, y, 0, 0, depth, screenWidth, screenHeight, 0);
    }

    public static void loadImage() throws IOException {
        image = Image.createImage("/Car.png");
    }

    /**
     * Unlike the opposing sprites, this updates on every call, not every fourth tick, and moves in
     * x as well as y.
     */
    public final int update() {
		if (this.velocityX != 0 || this.velocityY != 0) {//moving
			int newX = this.x + this.velocityX;
			int newY = this.y + this.velocityY;

			int truckX = RacerCanvas.truck.x;
			int truckY = RacerCanvas.truck.y;

			int vanX = RacerCanvas.van.x;
			int vanY = RacerCanvas.van.y;

			int motorcycleX = RacerCanvas.motorcycle.x;
			int motorcycleY = RacerCanvas.motorcycle.y;
			if (!RacerCanvas.raceFinished) {
                // a vehicle near the bottom of the screen blocks sideways movement and caps the gear
                if (truckY + RacerCanvas.truck.height > RacerCanvas.screenHeight - 10 && truckY < RacerCanvas.screenHeight) {
                    // Only a 10 pixel band at each side of a vehicle blocks, so a car already past a
                    // vehicle's edge is not pushed back.
                    if ( newX + this.width >= truckX && newX + this.width <= truckX + 10 ) {
                        // Example: with a truck at x 100 and the player 30 wide at x 65 with
                        // velocityX 10, newX 75 puts the right side at 105. That is inside 100 to
                        // 110, so x stays 65 and any gear above 5 drops to 5.
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    } else if (newX -1 <= truckX + RacerCanvas.truck.width && newX -1 >= truckX + RacerCanvas.truck.width - 10 ) {
                        // The left side is tested with newX - 1 against the truck's last 10
                        // pixels; with truck width 40 at x 100, that band is 130 to 140.
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    }
				}

                if (vanY + RacerCanvas.van.height > RacerCanvas.screenHeight - 10
                    && vanY < RacerCanvas.screenHeight) {
                    if ( newX + this.width >= vanX && newX + this.width <= vanX + 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    } else if (newX -1 <= vanX + RacerCanvas.van.width && newX -1 >= vanX + RacerCanvas.van.width - 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    }
				}

                if (motorcycleY + RacerCanvas.motorcycle.height > RacerCanvas.screenHeight - 10
                    && motorcycleY < RacerCanvas.screenHeight) {
                    if ( newX + this.width >= motorcycleX && newX + this.width <= motorcycleX + 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    } else if (newX -1 <= motorcycleX + RacerCanvas.motorcycle.width && newX -1 >= motorcycleX + RacerCanvas.motorcycle.width - 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    }
				}
			} 

			// After the finish the car drives up the screen; spawnState only steps back down, and
			// passing y 62 removes it.
			if (RacerCanvas.raceFinished) {
				if (newY < RacerCanvas.screenHeight - 135 && RacerCanvas.spawnState == 1) {
					this.frame = 0;
					RacerCanvas.spawnState = 0;
				}
				if (newY < RacerCanvas.screenHeight - 120 && RacerCanvas.spawnState == 2) {
					this.frame = 1;
					RacerCanvas.spawnState = 1;
				}
				if (newY < RacerCanvas.screenHeight - 90 && RacerCanvas.spawnState == 3) {
					RacerCanvas.spawnState = 2;
					this.frame = 2;
				}

				// Returns 1 before moveTo, so the car stays where it was last drawn when
				// ActiveSpriteList removes it.
				if (newY < 62) {
					return 1;
				}
			}

			// Example with screenWidth 240 and width 30: newX -10 becomes -7, and newX 220 (right
			// side 250 > 247) becomes 217.
			if (newX < -7) {
				newX = -7;
			} else if (newX + this.width > RacerCanvas.screenWidth + 7) {
				newX = RacerCanvas.screenWidth - this.width + 7;
			}

			this.moveTo(newX, newY);
		}

		return 0;
	}

}
