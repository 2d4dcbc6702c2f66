import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving image on the race screen. The image holds the frames side by side, all of one width.
 */
public abstract class Sprite {
    public Image image;
    public int x;
    public int y;
    public int width;
    public int height;
    public int velocityX;
    public int velocityY;
    public int depth;
    /**
     * Index of the frame drawn, counting from 0 at the image's left edge.
     */
    public int frame;

    public Sprite() {
    }

    /**
     * Only image, frames, position, velocities and depth are kept. The other arguments,
     * screenWidth and screenHeight among them, are not stored.
     */
    public Sprite(Image image, int unusedA, int unusedB, int unusedC, int frames, int x, int y,
                  int velocityX, int velocityY, int depth, int screenWidth, int screenHeight,
                  int unusedD) {
        this.image = image;
        // Each frame is the image width divided by frames, so a 120-pixel image of 4 frames gives
        // 30-pixel frames. A frames of 0 throws ArithmeticException.
        this.width = image.getWidth() / frames;
        this.height = image.getHeight();
        this.x = x;
        this.y = y;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.depth = depth;
    }

    /**
     * Steps the sprite once; bit 0 of the result asks for its removal.
     */
    public abstract int update();

    public final void move(int velocityX, int velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setPosition(int x, int y) {
        moveTo(x, y);
    }

    /**
     * Draws the current frame, clipped to one frame, and puts the clip back.
     */
    public void paint(Graphics gfx) {
        // clipRect only narrows the clip, so the old clip is saved here and restored after
        // drawing.
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipWidth = gfx.getClipWidth();
        int clipHeight = gfx.getClipHeight();
        gfx.clipRect(this.x, this.y, this.width, this.height);
        // Shifting the image left by frame widths brings the chosen frame under the clip. For
        // example, frame 2 of 30-pixel frames is drawn at x - 60.
        gfx.drawImage(this.image, this.x - this.frame * this.width, this.y,
                      Graphics.TOP | Graphics.LEFT);
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
