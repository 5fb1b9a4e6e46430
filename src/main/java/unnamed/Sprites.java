package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The map's sprites and shadows, each a row of six shorts {id, id, offset, mode, value, mode}.
 */
public class Sprites {

    private static Sprites instance;

    public Vector sprites = new Vector();
    public Vector shadows = new Vector();
    public Vector bubbleShadows = new Vector();

    public static Sprites getInstance() {
        if (instance == null) {
            instance = new Sprites();
        }
        return instance;
    }

    public void addSprite(short[] sprite) {
        this.sprites.addElement(sprite);
    }

    /** Replaces the sprite with the same id, or adds it. */
    public void updateSprite(short[] sprite) {
        for (int i = 0; i < this.sprites.size(); i++) {
            if (((short[])this.sprites.elementAt(i))[0] == sprite[0]) {
                this.sprites.setElementAt(sprite, i);
                return;
            }
        }
        this.sprites.addElement(sprite);
    }

    public void addShadow(short[] shadow) {
        this.shadows.addElement(shadow);
    }

    public void addBubbleShadow(short[] shadow) {
        this.bubbleShadows.addElement(shadow);
    }

    /** The image /folder/name.png, or null when it is not there. */
    public static Image loadImage(String name, String folder) {
        return Resources.getImage(0, "/" + folder + "/" + name + ".png");
    }

    public static String buildKey(String id, String part) {
        return id + "_" + part;
    }

    public static Animation createAnimation(int type, String key, String y, String x, String className) {
        Animation animation = new Animation(type, 0);
        animation.key = key + "_" + x + "_" + y;
        animation.className = className;
        return animation;
    }
}
