package unnamed;

/**
 * A non-player character: kind 0 and 1 from the two NPC layers, kind 2 from the map objects.
 */
public class Npc {

    public int id;
    public String name;
    public String typeName;
    public String description;
    public byte kind;
    public byte x;
    public byte y;
    public short direction;
    public short npcType;

    public void setPosition(byte x, byte y) {
        this.x = x;
        this.y = y;
    }

    public void setDirection(short direction) {
        this.direction = direction;
    }

    public void setNpcType(short npcType) {
        this.npcType = npcType;
    }
}
