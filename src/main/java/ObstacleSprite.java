import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ObstacleSprite extends Sprite {   
    public static Image image;  
     
    public ObstacleSprite() {
    }
    
    public ObstacleSprite(int x,int y, int frameWidth, int frameHeigh, int bottomAnchor, int depth) {
        super(image, 0, 1, 1, bottomAnchor, x, y, 0, 0, depth, frameWidth, frameHeigh, 0);
    }

    public static void loadImage() throws IOException
    {
        image = Image.createImage("/Obstacles.png");
    }

    /**
     * Returns 1 once the race is finished so the active list drops this obstacle.
     */
    public final int update() {
			if (RacerCanvas.finished) {
				return 1;
			}
			if ((this.velocityX != 0 || this.velocityY != 0) && this.y < RacerCanvas.screenHeight + 5 && (RacerCanvas.frameTick % 4) == 0) {
				int newX = this.x;
				
				int newY = this.y + this.velocityY;

				int carX1 = RacerCanvas.carSprite.x;
				int carY1 = RacerCanvas.carSprite.y;
				int carH1 = RacerCanvas.carSprite.height;
				int carW1 = RacerCanvas.carSprite.width;

				// Hit test allows 20 pixels of overlap above the car's bottom edge before it
				// counts.
				if (((newY + this.height >= carY1 + carH1 - 20) && (newY + this.height <= RacerCanvas.screenHeight)) && (((newX >= carX1) && (newX <= carX1 + carW1)) || ((newX + this.width >= carX1) && (newX + this.width <= carX1 + carW1)))) {
					// the car hit the obstacle: stop it
					RacerCanvas.carSpeed = 0;
					RacerCanvas.speedGear = 0;
					RacerCanvas.accelerating = true;
					// A hit zeroes speed and gear, moves the car to 0,0 with frame 6, and sends
					// the obstacle below the screen.
					RacerCanvas.carSprite.setPosition(0,0);
					RacerCanvas.carSprite.frame = 6;
					RacerCanvas.nitroActive = true;
					//set the position off the screen
					newY = RacerCanvas.screenHeight + 10;

					try 
					{
						RacerCanvas.hitRubbishSound.restart();
					} 
					catch(Exception e) 
					{
					
					}
			
				} else {
					// sideCounter steps 0 to 3 going down; sideOffset picks the row of frames for
					// this obstacle type.
					if( (newY > (RacerCanvas.screenHeight -130)) && RacerCanvas.sideCounter == 0) {
						this.frame = 0 + RacerCanvas.sideOffset;
						RacerCanvas.sideCounter = 1;
					}					
					if( (newY > (RacerCanvas.screenHeight -100)) && RacerCanvas.sideCounter == 1) {
						this.frame = 1 + RacerCanvas.sideOffset;
						RacerCanvas.sideCounter = 2;
					}
					if( (newY > (RacerCanvas.screenHeight -70)) && RacerCanvas.sideCounter == 2) {
						RacerCanvas.sideCounter = 3;
						this.frame = 2 + RacerCanvas.sideOffset;
					}				
					if( (newY > (RacerCanvas.screenHeight)) && RacerCanvas.sideCounter == 3) {
						RacerCanvas.sideCounter = 0;
						this.frame = 0 + RacerCanvas.sideOffset;
					}	
				}
			
				// follow the road: one of its edge lines or its middle
				if(RacerCanvas.sideChoice == 1)
				{
					newY+=8;
					newX = (newY*100 + 10952)/216;
					newY-=8;
					newX-=8;
				}
				else if(RacerCanvas.sideChoice == 2)
				{
					newY+=8;
					newX = (newY*100 + -25875)/-203;
					newY-=8;
					newX-=8;
				}
				else if(RacerCanvas.sideChoice == 3)
				{
					newX = RacerCanvas.screenWidth/2-this.width/2;
				}

				this.moveTo(newX, newY);
			}
			return 0;
		}
}
