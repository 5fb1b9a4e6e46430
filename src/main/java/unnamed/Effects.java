package unnamed;

/**
 * Default looks and the map's target selection.
 */
public class Effects {

    private static Effects instance;

    /** Default clothes and weapon {id, frame} by clothes type and weapon type. */
    public static final short[][] CLOTHES = {{100, 0}, {101, 0}, {102, 0}, {103, 0}};
    public static final short[][] WEAPONS = {{200, 0}, {201, 0}, {202, 0}, {203, 0}};

    public static Effects getInstance() {
        if (instance == null) {
            instance = new Effects();
        }
        return instance;
    }

    public short[] getClothesIds(byte type) {
        return CLOTHES[type];
    }

    public short[] getWeaponIds(byte type) {
        return WEAPONS[type];
    }

    public void clearSelection() {
        World.getInstance().lockedTarget = -1;
        if (Hero.hero != null) {
            Hero.hero.setTarget(null);
        }
    }
}
