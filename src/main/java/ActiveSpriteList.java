public final class ActiveSpriteList extends SpriteList {
    public ActiveSpriteList(Point origin) {
        super(origin);
    }

    /**
     * Updates every sprite once and removes those whose result has bit 0 set.
     */
    public final void updateSprites() {
        int i = 0;

        while (true) {
            // The index is not advanced after a removal, since the next sprite has shifted into
            // slot i.
            while (i < this.size()) {
                try {
                    // Retrieve the sprite at the current index
                    Sprite sprite = (Sprite) this.elementAt(i);

                    // Call the update method of the sprite and get the result
                    int result = sprite.update();

                    // Check if the first bit of the result is set (0x00000001)
                    if ((result & 1) == 1) {
                        // Remove the element at the current index
                        this.removeElementAt(i);
                    } else {
                        // Increment the index if the bit check fails
                        ++i;
                    }
                } catch (Exception e) {
                    // Increment the index if an exception is thrown
                    ++i;
                }
            }

            return;
        }
    }
}
