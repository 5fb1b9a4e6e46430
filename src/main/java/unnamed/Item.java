/*
 * Item record shared by every place an item appears, so only the fields filled for a given use
 * carry meaning. Two setters fill the ground case: setLayout packs three look bytes into a fresh
 * array, and setPosition stores the index and cell. Controller.addItem uses that index as the
 * item's key in World.objects.
 */
package unnamed;

/**
 * An item: in the bag, a shop, a mail, a reward or on the ground.
 */
public class Item {

    public int id;
    public int uid;
    public int index;
    public int equipId;
    public short icon;
    public String name;
    public String description;
    public String desc;
    public String info;
    public String extraText;
    public String maker;
    public String prefix;
    public String suffix;
    public String ownerName;
    public String sender;
    public String subject;
    public String sendTime;
    public byte type;
    public byte part;
    public byte quality;
    public int color;
    public byte bound;
    public byte tradable;
    public boolean locked;
    public byte setId;
    public byte gender;
    public byte job;
    public byte level;
    public byte grade;
    public byte baseGrade;
    public byte strengthen;
    public short holes;
    public short durability;
    public short maxDurability;
    public short requiredLevel;
    public short amount;
    public short count;
    public short quantity;
    public short weight;
    public short model;
    public short slotKey;
    public short pos;
    public byte position;
    public int price;
    public int basePrice;
    public byte mailType;
    public byte readState;
    public byte gemCount;
    public byte[] gems;
    public byte[] attrTypes;
    public short[] attrValues;
    public byte dataLength;
    public byte[] data;

    /** A ground item's look and cell. */
    public byte[] layout;
    public short x;
    public short y;
    public byte flag;

    public void setLayout(byte a, byte b, byte c) {
        // A new array on each call, so a previous layout array held elsewhere is left unchanged.
        this.layout = new byte[]{a, b, c};
    }

    /**
     * index is the key under which Controller.addItem stores the item, so changing it after the
     * item is added leaves the item under its old key in World.objects.
     */
    public void setPosition(int index, short x, short y, byte flag) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.flag = flag;
    }
}
