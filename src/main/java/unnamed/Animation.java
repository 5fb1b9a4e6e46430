package unnamed;

/**
 * An animation playing on the map: a unit's move or a skill's effect.
 */
public class Animation {

    public int kind;
    public int frames;
    public String key;
    public String className;
    public Slot slot;
    public Labels target;
    public Labels source;

    public Animation(int kind, int frames) {
        this.kind = kind;
        this.frames = frames;
    }
}
