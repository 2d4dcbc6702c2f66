/*
 * Keeps sprites in a Vector ordered by depth and paints them in that order, so sprites with higher
 * depths are drawn last.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteList extends Vector {
    public Point origin;

    public SpriteList(Point origin) {
        super(20, 5);
        this.origin = origin;
    }

    public final void paint(Graphics gfx) {
        Point.refreshColor(gfx);

        for (int i = 0; i < this.size(); ++i) {
            // An exception from one sprite is dropped, so the rest still paint.
            try {
                ((Sprite)this.elementAt(i)).paint(gfx);
            } catch (Exception e) {
            }
        }
    }

    // binary search by depth, inserting after sprites of equal depth
    public final int insertSorted(Sprite insertSprite) {
        int low = 0;
        int high = this.size();
        int mid = 0;
        int insertDepth = insertSprite.depth;
        int midDepth = insertSprite.depth + 1;

        // Example: with depths 1, 2, 2, 3 and a new depth 2, mid 2 matches and breaks, the scan
        // steps past index 2, and the sprite goes in at 3. An empty list inserts at 0.
        while (high > low) {
            mid = (low + high) / 2;
            midDepth = ((Sprite)this.elementAt(mid)).depth;
            if (insertDepth < midDepth) {
                high = mid;
            } else {
                low = mid + 1;
            }

            if (insertDepth == midDepth) {
                break;
            }
        }

        // Steps past the sprites of equal or lower depth, landing after them.
        while (mid < this.size() && insertDepth >= ((Sprite)this.elementAt(mid)).depth) {
            ++mid;
        }

        this.insertElementAt(insertSprite, mid);
        return mid;
    }
}
