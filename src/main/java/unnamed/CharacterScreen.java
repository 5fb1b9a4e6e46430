/*
 * Lazily created singleton holding the login fields, the chosen server and slot, the title and a
 * table of characters; state changes, slot selection and the title each store their value and ask
 * ScreenManager to redraw.
 */
package unnamed;

import java.util.Hashtable;

/** The login and character selection screen. */
public class CharacterScreen {
    private static CharacterScreen instance;
    public String accountName = "";
    public String password = "";
    public boolean remember;
    public short serverId;
    public boolean serversLoaded;
    public boolean dirty;
    public Object pending;
    public String title = "";
    public Hashtable characters = new Hashtable();
    /**
     * Three fixed slot ids; final keeps this array reference fixed, though its elements can still
     * be written.
     */
    public final int[] slotIds = {0, 1, 2};
    public byte state;
    public byte stateMode;
    public short selected;

    public static CharacterScreen getInstance() {
        if (instance == null) {
            instance = new CharacterScreen();
        }
        return instance;
    }

    public void changeState(byte state, byte from, byte mode) {
        this.state = state;
        this.stateMode = mode;
        ScreenManager.getInstance().refresh();
    }

    public void clearCharacters() {
        characters.clear();
    }

    public void initCharacter(Unit unit, int id, String name, byte job, short classId, byte rank, byte slot, byte team) {
        unit.id = id;
        unit.name = name;
        unit.job = job;
        unit.classId = classId;
        unit.rank = rank;
        unit.team = team;
    }

    /**
     * In the shown code, dirty is cleared only here, just before the redraw request.
     */
    public void refresh() {
        dirty = false;
        ScreenManager.getInstance().refresh();
    }

    public void select(short slot) {
        selected = slot;
        ScreenManager.getInstance().refresh();
    }

    /**
     * Stores the title, then reuses refresh, so showing a title also clears dirty and redraws.
     */
    public void showTitle(String title, byte x, byte y) {
        this.title = title;
        refresh();
    }
}
