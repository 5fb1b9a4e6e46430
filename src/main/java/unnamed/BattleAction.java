/*
 * Plain data record for one battle action or result; init sets id, index, position and kind in one
 * call, while setActive toggles the active flag on its own.
 */
package unnamed;

/**
 * A battle action (kind 1) or a battle result (kind 2).
 */
public class BattleAction {

    public int id;
    public int sourceId;
    public byte index;
    public byte position;
    public byte kind;
    public boolean active;

    public void init(int id, byte index, byte position, byte kind) {
        this.id = id;
        this.index = index;
        this.position = position;
        this.kind = kind;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
