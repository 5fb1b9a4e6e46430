package unnamed;

import java.util.Hashtable;

/**
 * A skill, a list entry of a dialog, or one cast of a skill's effect at a point.
 */
public class Slot {

    /** Every skill learnt, by id. */
    public static Hashtable known = new Hashtable();

    public int id;
    public String name;
    public String description;
    public String extra;
    public String ownerName;
    public byte type;
    public byte targetType;
    public short icon;
    public short requiredLevel;
    public int cost;
    public byte skillLevel;
    public byte element;
    public short range;
    public int cooldown;
    public int remaining;
    public short castTime;
    public short[] effectIcons;
    public byte areaWidth;
    public byte areaHeight;
    public byte areaShape;
    public short mpCost;
    public short consume;
    public byte consumeType;
    public short damage;
    public short effectId;
    public byte effectLayer;
    public byte speed;
    public byte frames;
    public boolean loop;
    public boolean hidden;
    public byte rank;
    public int selected;

    /** A cast: where it plays, its phase (0 on the caster, 1 on a target) and its step. */
    public short x;
    public short y;
    public int phase;
    public int step;
    public byte kind;
    public int count;
    public int ttl;
    public int power;
    public boolean stackable;

    public Slot() {
    }

    public Slot(short x, short y, byte phase) {
        this.x = x;
        this.y = y;
        this.phase = phase;
    }

    public static void register(Slot slot) {
        known.put(new Integer(slot.id), slot);
    }
}
