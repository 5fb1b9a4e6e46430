package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The list panel of a dialog, and the shared look and effect path of units (Config.sharedBodies,
 * sharedWeapons, sharedEffects).
 */
public class Battle {

    private static Battle instance;

    /** Entries a panel row holds. */
    public static final int COLUMNS = 4;

    public int state;
    public int progress;
    public int stateMode;
    public Vector entries;
    public short count;
    public int rows;
    public int page;
    public boolean dirty;
    public byte screenIndex;
    public int selectedIndex;
    public byte selectedX;
    public Menu menu = new Menu();
    public Layout layout;
    public Vector menuLabels;
    public int[] menuSelection;

    /** Looks waiting for the next refresh, and the effects playing. */
    public Hashtable bodies = new Hashtable();
    public Hashtable weapons = new Hashtable();
    public Vector effects = new Vector();

    public static Battle getInstance() {
        if (instance == null) {
            instance = new Battle();
        }
        return instance;
    }

    public void setState(int state, int progress, int mode) {
        this.state = state;
        this.progress = progress;
        this.stateMode = mode;
    }

    public int state() {
        return this.state;
    }

    public void endTurn() {
        this.state = 0;
        ScreenManager.getInstance().refresh();
    }

    /** Marks the list changed; true when the panel shows it. */
    public boolean hasChanged() {
        this.dirty = true;
        return ChatBox.getInstance().activePanel != null;
    }

    public int computeRows() {
        return (this.count + COLUMNS - 1) / COLUMNS;
    }

    public void updateView(short count, int rows, short page) {
        this.count = count;
        this.rows = rows;
        this.page = page;
        this.dirty = false;
        ScreenManager.getInstance().refresh();
    }

    public void select(byte x, int index) {
        this.selectedX = x;
        this.selectedIndex = index;
    }

    public void showMenu(Vector labels, int first, int width) {
        this.menuLabels = labels;
        this.menu.index = first;
        ScreenManager.getInstance().refresh();
    }

    public void selectMenu(int index, int x, int y) {
        this.menuSelection = new int[]{index, x, y};
        this.menu.index = index;
    }

    public void setBody(Unit unit, short id, short frame) {
        unit.bodyId = id;
        unit.bodyFrame = frame;
        this.bodies.put(unit, unit);
    }

    public void setWeapon(Unit unit, short id, short frame) {
        unit.weaponId = id;
        unit.weaponFrame = frame;
        this.weapons.put(unit, unit);
    }

    /** Puts the waiting bodies (kind 1) or weapons (kind 2) on their units; all keeps them waiting for the next refresh too. */
    public void refresh(byte kind, boolean all) {
        Hashtable waiting = kind == 1 ? this.bodies : this.weapons;
        for (Enumeration e = waiting.elements(); e.hasMoreElements();) {
            Unit unit = (Unit)e.nextElement();
            if (kind == 1) {
                unit.setPart(3, unit.bodyId, unit.bodyFrame);
            } else {
                unit.setPart(5, unit.weaponId, unit.weaponFrame);
            }
        }
        if (!all) {
            waiting.clear();
        }
        ScreenManager.getInstance().refresh();
    }

    /** Plays a skill's effect on a target through the shared effect list. */
    public Animation play(Labels target, Labels source, Slot slot) {
        Animation animation = new Animation(slot.effectId, slot.frames);
        animation.slot = slot;
        animation.target = target;
        animation.source = source;
        this.effects.addElement(animation);
        return animation;
    }
}
