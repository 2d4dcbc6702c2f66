import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Sprite {

    public static Image image;

    public PlayerSprite() {
    }

    public PlayerSprite(int x, int y, int frameWidth, int frameHeigh, int bottomAnchor, int depth) {
        super(image, 0, 1, 1, bottomAnchor, x, y, 0, 0, depth, frameWidth, frameHeigh, 0);
    }

    public static void loadImage() throws IOException {
        image = Image.createImage("/Car.png");
    }

    /**
     * The player sprite moves every frame; only once finished does it return 1 to be removed.
     */
    public final int update() {
		if (this.velocityX != 0 || this.velocityY != 0) {//moving
			int newX = this.x + this.velocityX;
			int newY = this.y + this.velocityY;

			int signAX = RacerCanvas.truck.x;
			int signAY = RacerCanvas.truck.y;

			int signCX = RacerCanvas.van.x;
			int signCY = RacerCanvas.van.y;

			int signBX = RacerCanvas.motorcycle.x;
			int signBY = RacerCanvas.motorcycle.y;
			if (!RacerCanvas.resume) {
                // a vehicle near the bottom of the screen blocks sideways movement and caps the gear
                if (signAY + RacerCanvas.truck.height > RacerCanvas.screenHeight - 10 && signAY < RacerCanvas.screenHeight) {
                    // Only a 10 pixel band at each side of a vehicle blocks, so a car already past a
                    // vehicle's edge is not pushed back.
                    if ( newX + this.width >= signAX && newX + this.width <= signAX + 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    } else if (newX -1 <= signAX + RacerCanvas.truck.width && newX -1 >= signAX + RacerCanvas.truck.width - 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    }
				}

                if (signCY + RacerCanvas.van.height > RacerCanvas.screenHeight - 10
                    && signCY < RacerCanvas.screenHeight) {
                    if ( newX + this.width >= signCX && newX + this.width <= signCX + 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    } else if (newX -1 <= signCX + RacerCanvas.van.width && newX -1 >= signCX + RacerCanvas.van.width - 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    }
				}

                if (signBY + RacerCanvas.motorcycle.height > RacerCanvas.screenHeight - 10
                    && signBY < RacerCanvas.screenHeight) {
                    if ( newX + this.width >= signBX && newX + this.width <= signBX + 10 ) {
                        newX = this.x;
						if(RacerCanvas.noOfGear > 5)
						{
							RacerCanvas.noOfGear = 5;
						}
                    } else if (newX -1 <= signBX + RacerCanvas.motorcycle.width && newX -1 >= signBX + RacerCanvas.motorcycle.width - 10 ) {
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
			if (RacerCanvas.resume) {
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

				if (newY < 62) {
					return 1;
				}
			}

			// The car may overhang each screen side by 7 pixels.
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
