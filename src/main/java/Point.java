import javax.microedition.lcdui.Graphics;

public final class Point {
    public int posX;
    public int posY;

    public Point(int z, int w) {
        this.posX = z;
        this.posY = w;
    }

    /**
     * Sets the current colour again.
     */
    public static void refreshColor(Graphics graphics) {
        graphics.setColor(graphics.getColor());
    }
}
