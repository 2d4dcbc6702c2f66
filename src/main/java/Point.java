/*
 * Holds an integer x, y pair and a helper that reapplies a Graphics object's current color.
 */
import javax.microedition.lcdui.Graphics;

public final class Point {
    public int posX;
    public int posY;

    public Point(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public static void refreshColor(Graphics graphics) {
        graphics.setColor(graphics.getColor());
    }
}
