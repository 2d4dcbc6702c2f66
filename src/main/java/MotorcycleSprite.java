/*
 * Moves an opposing motorcycle down the road every fourth tick and pins it to one of two sloped
 * road lines with offsets 25 and 15, using static fields in RacerCanvas. It steps the shared
 * spawnState to choose frames, cuts gear and speed to 1 when it reaches the player's car, and
 * holds still with the horn when its new spot overlaps that car.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MotorcycleSprite extends Sprite {
    public static Image image;   
    
    public MotorcycleSprite() {
    }
    
    public MotorcycleSprite(int x, int y, int screenWidth, int screenHeight, int frames, int depth) {
        super(image, 0, 1, 1, frames, x, y, 0, 0, depth, screenWidth, screenHeight, 0);
    }

    /**
     * Must run before the six-argument constructor, which passes the static image to Sprite.
     */
    public static void loadImage() throws IOException
    {
        image = Image.createImage("/Motorcycle.png");
    }

    /**
     * Returns 1 once the race is finished, for ActiveSpriteList to remove it; while moving, it
     * updates only on ticks divisible by 4 and while y < screenHeight + 5.
     */
    public final int update() {
	//move to the right line
	//if crash with player's car, return to the old position

		if (RacerCanvas.raceFinished) {
			return 1;
		}

		if ((this.velocityX != 0 || this.velocityY != 0) && this.y < RacerCanvas.screenHeight + 5 && (RacerCanvas.ticks %4) == 0) {
			int newY = this.y + this.velocityY;
			
			int carX = RacerCanvas.car.x;
			int carY = RacerCanvas.car.y;	

			// A hit needs the new bottom edge at or past carY + this.height - 10 but still on
			// screen, and one side of this sprite within carX to carX + this.width; y is then
			// kept.
			if ( ( ( newY+this.height >= carY+ this.height-10) && (newY+this.height <= RacerCanvas.screenHeight) )&&( ((this.x>=carX)&&(this.x<=carX+this.width))||((this.x+this.width>=carX)&&(this.x+this.width<=carX+this.width) ) ) ) {
				if(RacerCanvas.noOfGear>1)
				{
					try {
							RacerCanvas.crashSound.restart();
					} catch(Exception e) {
					}
				}					
				//reset speed to 1			
				RacerCanvas.directionSpeed = 1;
				RacerCanvas.noOfGear = 1;
				newY = this.y;
			} else {
				// spawnState steps 0 to 3 as the sprite moves down the screen, and back when it
				// moves up.
				if( (newY > (RacerCanvas.screenHeight -130)) && RacerCanvas.spawnState == 0) {
					this.frame = 1;
					RacerCanvas.spawnState = 1;
				}					
				if( (newY > (RacerCanvas.screenHeight -100)) && RacerCanvas.spawnState == 1) {
					this.frame = 2;
					RacerCanvas.spawnState = 2;
				}
				if( (newY > (RacerCanvas.screenHeight -70)) && RacerCanvas.spawnState == 2) {
					RacerCanvas.spawnState = 3;
					this.frame = 3;
				}				
				if( (newY > (RacerCanvas.screenHeight)) && RacerCanvas.spawnState == 3) {
					RacerCanvas.spawnState = 0;
					this.frame = 0;
				}					

				// Trace with screenHeight 320: newY 200 first moves state 0 to 1, then 200 < 205
				// moves it back to 0 in the same call, so state 1 holds only from newY 205.
				if( (newY < (RacerCanvas.screenHeight -115)) && RacerCanvas.spawnState == 1	) {
					this.frame = 0;
					RacerCanvas.spawnState = 0;
				}
				if( (newY < (RacerCanvas.screenHeight -100)) && RacerCanvas.spawnState == 2	) {
					this.frame = 1;
					RacerCanvas.spawnState = 1;
				}
				if( (newY < (RacerCanvas.screenHeight -70)) && RacerCanvas.spawnState == 3	) {
					RacerCanvas.spawnState = 2;
					this.frame = 2;
				}		
				
				if (newY < 62) 
				{ 
				    newY = RacerCanvas.screenHeight+10; //reset the position of the car
				}	
			}

			// place the sprite on the edge line of the road
			int onRoadY;
			int onRoadX;
			if(RacerCanvas.laneChoice == 1)
			{
				// Example: newY 100 gives onRoadY 125 and (12500 + 10952) / 216 = 108, so x 93;
				// the other line gives -13375 / -203 = 65, so x 50.
				onRoadY = newY+25;
				onRoadX = (onRoadY*100 + 10952)/216;
				onRoadY-=25;
				onRoadX-=15;
			}
			else
			{
				onRoadY = newY+25;
				onRoadX = (onRoadY*100 + -25875)/-203;
				onRoadY-=25;
				onRoadX-=15;
			}				

			if ( onRoadY>=carY && onRoadY <=carY+RacerCanvas.car.height &&
					(
							( onRoadX >=carX && onRoadX <=carX+RacerCanvas.car.width ) 
								||
							( onRoadX+this.width >=carX && onRoadX+this.width <=carX+RacerCanvas.car.width ) 
					)
				)
			{
				 // Landing on the player's car cancels the whole move, so both coordinates stay as
				 // they were.
				 onRoadX = this.x;
				 onRoadY = this.y;
				try {
						RacerCanvas.hornSound.restart();
				} catch(Exception e) {
				}					 
			}	
		
			moveTo(onRoadX, onRoadY);
		}

		return 0;
	}	

}
