import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ObstacleSprite extends Sprite {   
    public static Image image;  
     
    public ObstacleSprite() {
    }
    
    public ObstacleSprite(int x, int y, int screenWidth, int screenHeight, int frames, int depth) {
        super(image, 0, 1, 1, frames, x, y, 0, 0, depth, screenWidth, screenHeight, 0);
    }

    public static void loadImage() throws IOException
    {
        image = Image.createImage("/Obstacles.png");
    }

    /**
     * Returns 1 once the race is finished so the active list drops this obstacle.
     */
    public final int update() {
			if (RacerCanvas.raceFinished) {
				return 1;
			}
			if ((this.velocityX != 0 || this.velocityY != 0) && this.y < RacerCanvas.screenHeight + 5 && (RacerCanvas.ticks % 4) == 0) {
				int newX = this.x;
				
				int newY = this.y + this.velocityY;

				int carX = RacerCanvas.car.x;
				int carY = RacerCanvas.car.y;
				int carH = RacerCanvas.car.height;
				int carW = RacerCanvas.car.width;

				// Hit test allows 20 pixels of overlap above the car's bottom edge before it
				// counts.
				if (((newY + this.height >= carY + carH - 20) && (newY + this.height <= RacerCanvas.screenHeight)) && (((newX >= carX) && (newX <= carX + carW)) || ((newX + this.width >= carX) && (newX + this.width <= carX + carW)))) {
					// the car hit the obstacle: stop it
					RacerCanvas.directionSpeed = 0;
					RacerCanvas.noOfGear = 0;
					RacerCanvas.brakeOn = true;
					// A hit zeroes speed and gear, stops the car where it is with frame 6, and
					// sends the obstacle below the screen.
					RacerCanvas.car.move(0, 0);
					RacerCanvas.car.frame = 6;
					RacerCanvas.nitroFlag = true;
					//set the position off the screen
					newY = RacerCanvas.screenHeight + 10;

					try 
					{
						RacerCanvas.fallingSound.restart();
					} 
					catch(Exception e) 
					{
					
					}
			
				} else {
					// coneCounter steps 0 to 3 going down; coneFrameOffset picks the row of frames for
					// this obstacle type.
					if( (newY > (RacerCanvas.screenHeight -130)) && RacerCanvas.coneCounter == 0) {
						this.frame = 0 + RacerCanvas.coneFrameOffset;
						RacerCanvas.coneCounter = 1;
					}					
					if( (newY > (RacerCanvas.screenHeight -100)) && RacerCanvas.coneCounter == 1) {
						this.frame = 1 + RacerCanvas.coneFrameOffset;
						RacerCanvas.coneCounter = 2;
					}
					if( (newY > (RacerCanvas.screenHeight -70)) && RacerCanvas.coneCounter == 2) {
						RacerCanvas.coneCounter = 3;
						this.frame = 2 + RacerCanvas.coneFrameOffset;
					}				
					if( (newY > (RacerCanvas.screenHeight)) && RacerCanvas.coneCounter == 3) {
						RacerCanvas.coneCounter = 0;
						this.frame = 0 + RacerCanvas.coneFrameOffset;
					}	
				}
			
				// follow the road: one of its edge lines or its middle
				if(RacerCanvas.coneLane == 1)
				{
					newY+=8;
					newX = (newY*100 + 10952)/216;
					newY-=8;
					newX-=8;
				}
				else if(RacerCanvas.coneLane == 2)
				{
					newY+=8;
					newX = (newY*100 + -25875)/-203;
					newY-=8;
					newX-=8;
				}
				else if(RacerCanvas.coneLane == 3)
				{
					newX = RacerCanvas.screenWidth/2-this.width/2;
				}

				this.moveTo(newX, newY);
			}
			return 0;
		}
}
