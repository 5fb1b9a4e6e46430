package unnamed;

/**
 * Anything on the map that shows a name, bars and floating numbers: the base of units and monsters.
 */
public class Labels {

    public int id;
    public String name = "";
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public short x;
    public short y;
    public short z;
    public byte stance;
    public boolean visible = true;

    /** Values set by the server under a key; flags holds one bit per key that was set. */
    public byte[] values = new byte[8];
    public int flags;

    /** The last floating number shown: its value and kind (0 heal, 1 hit, 2 critical, 3 miss, 4 gain). */
    public int popup;
    public byte popupKind = -1;

    public Slot effect;
    public int effectPhase;

    public void setValue(byte key, byte value) {
        this.values[key] = value;
        this.flags |= 1 << key;
    }

    public boolean hasFlag(byte key) {
        return (this.flags & 1 << key) != 0;
    }

    public void heal(int amount) {
        this.popup = amount;
        this.popupKind = 0;
    }

    public void damage(int amount, byte kind) {
        this.popup = amount;
        this.popupKind = kind;
    }

    public void gainMp(int amount) {
        this.popup = amount;
        this.popupKind = 4;
    }

    public void applySkill(Slot slot, int phase) {
        this.effect = slot;
        this.effectPhase = phase;
    }

    /** Icon ids above 1000 are in the second icon sheet and count from 1000 there. */
    public static short toIcon(short id) {
        return id > 1000 ? (short)(id - 1000) : id;
    }

    /** A weapon's type is the hundreds of its model id. */
    public static byte typeOf(short model) {
        return (byte)(model / 100);
    }
}
