/*
 * Holds a player character's state, extending Labels with identity, bars, pose, look and status
 * effects. The look lives in parts, keyed by slot; readEquipment fills slots 3 and 5 from a
 * stream, and copy duplicates that look for a preview. Status effects are a small array without
 * duplicates, kept by addStatus and removeStatus, and playSkill ties a skill's animation to the
 * unit's effect fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A player character on the map or on the character list.
 */
public class Unit extends Labels {

    public static int lastItemId;

    public short classId;
    public byte job;
    public byte team;
    public boolean friendly;
    public boolean hostile;
    public String faction = "";
    public String title = "";
    public String className = "";
    public String guildName = "";
    public String guildInfo = "";
    public String ownerName = "";
    public String label;
    public byte rank;
    public boolean statsKnown;
    /** The bars shown: hp, max hp, mp, max mp. */
    public int[] bars = new int[4];
    public boolean dead;
    public int bubbleId = -1;

    public byte state;
    public byte mode;
    public short frame;
    public short dir;
    public short shape;
    public int direction;
    public short avatar;

    /** The look: part slot -> {id, frame}; slot 3 clothes, 5 weapon, 2, 8, 9, 10 the rest. */
    public Hashtable parts = new Hashtable();
    public short bodyId = -1;
    public short bodyFrame = -1;
    public short weaponId = -1;
    public short weaponFrame = -1;
    public byte clothesType;
    public byte weaponType = -1;
    public short equipImage;
    public short equipAnim;
    public short weaponImage;
    public short weaponAnim;
    public short effectId;
    public short effectIcon;
    public Hashtable equipment;

    public byte[] statusEffects;
    public Slot currentSkill;
    public Animation animation;

    public byte status;
    public int fromX;
    public int toX;
    public int fromY;
    public int toY;
    public boolean syncY;
    public boolean dirty;
    public int targetId = -1;

    public byte petType;
    public int petExp;
    public int petMaxExp;
    public int petLevel;

    public void setCell(int x, int y) {
        this.x = (short)x;
        this.y = (short)y;
    }

    public void setPart(int slot, short id, short frame) {
        // Each call stores a new two-short array, replacing whatever the slot held.
        this.parts.put(new Integer(slot), new short[]{id, frame});
    }

    public void setState(byte state, byte stance) {
        this.state = state;
        this.stance = stance;
    }

    public void setState(byte state, byte stance, byte mode) {
        this.setState(state, stance);
        this.mode = mode;
    }

    public void setFrame(int frame) {
        this.frame = (short)frame;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public short lookupAvatar(byte team, byte job) {
        // Example: team 2 and job 3 give 23.
        return (short)(team * 10 + job);
    }

    public void setAvatar(short avatar) {
        this.avatar = avatar;
    }

    public void animate(byte kind, byte frames) {
        this.animation = new Animation(kind, frames);
    }

    /** Plays a skill's effect on this unit itself; the shared path is Battle.play. */
    public Animation playSkill(Slot slot) {
        // The old animation is replaced by a new one that plays the slot's effect id for its frame
        // count.
        this.animation = new Animation(slot.effectId, slot.frames);
        this.animation.slot = slot;
        // The effect phase comes from the slot: 0 on the caster and 1 on a target, as Slot's field
        // comment describes.
        this.applySkill(slot, slot.phase);
        return this.animation;
    }

    /** Status effects 1 to 5, see PacketProcessor.applyModes. */
    public void addStatus(byte status) {
        // A status already present is not added again, so each value appears at most once.
        if (this.indexOfStatus(status) == -1) {
            // The array grows by one each time, starting from empty when no status was set.
            byte[] old = this.statusEffects == null ? new byte[0] : this.statusEffects;
            this.statusEffects = new byte[old.length + 1];
            System.arraycopy(old, 0, this.statusEffects, 0, old.length);
            this.statusEffects[old.length] = status;
        }
    }

    public void removeStatus(byte status) {
        int index = this.indexOfStatus(status);
        if (index != -1) {
            byte[] old = this.statusEffects;
            // Example: removing 3 from {1, 3, 5} copies {1} from before index 1 and {5} from after
            // it, giving {1, 5}. Removing the only entry leaves an empty array, not null.
            this.statusEffects = new byte[old.length - 1];
            System.arraycopy(old, 0, this.statusEffects, 0, index);
            System.arraycopy(old, index + 1, this.statusEffects, index, old.length - index - 1);
        }
    }

    private int indexOfStatus(byte status) {
        // A null array is treated as empty, so lookups made before any status was added return -1.
        for (int i = 0; this.statusEffects != null && i < this.statusEffects.length; i++) {
            if (this.statusEffects[i] == status) {
                return i;
            }
        }
        return -1;
    }

    /** The look of a character on the list: clothes type, image and animation, then the weapon's. */
    public void readEquipment(DataInputStream in) throws IOException {
        // Fields are read in a fixed order: clothes type, image and animation, then weapon type,
        // image and animation; a stream that ends too soon throws IOException.
        this.clothesType = in.readByte();
        this.equipImage = in.readShort();
        this.equipAnim = in.readShort();
        this.weaponType = in.readByte();
        this.weaponImage = in.readShort();
        this.weaponAnim = in.readShort();
        // Slot 3 gets the clothes and slot 5 the weapon, overwriting any parts held there before.
        this.setPart(3, this.equipImage, this.equipAnim);
        this.setPart(5, this.weaponImage, this.weaponAnim);
    }

    /** A unit with the same look, for the preview cursor. */
    public Unit copy() {
        Unit unit = new Unit();
        unit.id = this.id;
        unit.name = this.name;
        unit.job = this.job;
        unit.team = this.team;
        unit.dir = this.dir;
        unit.shape = this.shape;
        unit.weaponType = this.weaponType;
        // Each part array is copied, so changing the copy's look leaves this unit's look intact.
        // Fields not copied here, such as bars, equipment and status, keep their defaults.
        for (Enumeration e = this.parts.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            short[] part = (short[])this.parts.get(key);
            unit.parts.put(key, new short[]{part[0], part[1]});
        }
        return unit;
    }
}
