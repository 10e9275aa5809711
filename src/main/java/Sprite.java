import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One slot of the sprite pool in GameCanvas: an image read from a resource, and its size.
 */
class Sprite {

    public Image image;
    public int width;
    public int height;

    /**
     * Reads the image resource at path. A resource that cannot be read leaves the slot empty, and
     * drawSprite then draws nothing for it.
     */
    public void load(String path) {
        try {
            image = Image.createImage(path);
            width = image.getWidth();
            height = image.getHeight();
        } catch (IOException e) {
            reset();
        }
    }

    public void reset() {
        image = null;
        width = 0;
        height = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
