/*
 * Record for a map building or object with identity, cell position and a sprite pair; setLocation
 * and setSprite both overwrite id, so whichever runs last decides it.
 */
package unnamed;

/**
 * A building or map object.
 */
public class Building {

    public int id;
    public String name;
    public String typeName;
    public String description;
    public String label;
    public String speech;
    public boolean friendly;
    public boolean marked;
    /**
     * Starts visible and solid; Controller.hide(Building) clears visible.
     */
    public boolean visible = true;
    public boolean solid = true;
    public byte layer;
    public byte cellX;
    public byte cellY;
    public short spriteA;
    public short spriteB;
    public boolean animated;

    public void setLocation(int id, byte cellX, byte cellY) {
        this.id = id;
        this.cellX = cellX;
        this.cellY = cellY;
    }

    public void setSprite(int id, short a, short b, boolean animated) {
        this.id = id;
        this.spriteA = a;
        this.spriteB = b;
        this.animated = animated;
    }

    public void showSpeech(String speech) {
        this.speech = speech;
    }
}
