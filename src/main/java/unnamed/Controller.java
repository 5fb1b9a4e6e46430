package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Puts what the server sends into the World tables and keeps the game's own state.
 */
public class Controller {

    private static Controller instance;

    /** Chat lines kept by clearChat. */
    public static final int CHAT_LINES = 20;

    public String pendingName;
    public int pending;
    public int pendingCount;
    public byte kind;
    public byte flag;
    public int amount;
    public int extra;
    public byte mode;
    public boolean locked;
    public byte hint;
    public int states;
    public byte soundLevel;
    public int menuState;
    public boolean menuOpen;
    public short selectedSpawnId;
    public Unit selectedUnit;
    public short classIcon;
    public boolean hasUnread;
    public boolean bubbleDirty;
    public int[] progress;
    public int[] offer;
    public Hashtable icons = new Hashtable();

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public void add(Unit unit) {
        World.getInstance().units.put(new Integer(unit.id), unit);
    }

    public void add(Bubble bubble) {
        if (World.getInstance().bubbles == null) {
            World.getInstance().bubbles = new Hashtable();
        }
        World.getInstance().bubbles.put(new Integer(bubble.id), bubble);
    }

    public void add(Building building) {
        World.getInstance().buildings.put(new Integer(building.id), building);
    }

    public void add(Npc npc) {
        if (World.getInstance().npcs == null) {
            World.getInstance().npcs = new Hashtable();
        }
        World.getInstance().npcs.put(new Integer(npc.id), npc);
    }

    /**
     * Opens a dialog on top of the others; it is the one on screen, in the panel that dialogs open
     * (panel mode 1), whose entries are the list the dialog shows.
     */
    public void add(Task task) {
        if (World.getInstance().taskStack == null) {
            World.getInstance().taskStack = new Vector();
        }
        World.getInstance().taskStack.addElement(task);
        World.getInstance().screen = task;
        World.getInstance().screenId = task.id;
        World.getInstance().panelMode = 1;
        Vector list = World.getInstance().listData;
        Battle.getInstance().entries = list == null ? null : new Vector(list.size());
        for (int i = 0; list != null && i < list.size(); i++) {
            Battle.getInstance().entries.addElement(list.elementAt(i));
        }
        ScreenManager.getInstance().open(MenuScreen.getInstance().screenId);
        MenuScreen.getInstance().showList(MenuScreen.getInstance().screenId, list);
    }

    public void add(BattleAction action) {
        World.getInstance().actions.addElement(action);
    }

    public void remove(Unit unit) {
        World.getInstance().units.remove(new Integer(unit.id));
    }

    public void hide(Unit unit) {
        if (unit != null) {
            unit.visible = false;
        }
    }

    public void hide(Building building) {
        building.visible = false;
    }

    /** Shows a hidden unit again. */
    public void show(Unit unit) {
        unit.visible = true;
    }

    /** An item on the ground. */
    public void addItem(Item item) {
        World.getInstance().objects.put(new Integer(item.index), item);
    }

    /** Clears the whole map before a new world is read. */
    public void reset() {
        World world = World.getInstance();
        world.units.clear();
        world.bubbles = null;
        world.buildings.clear();
        world.npcs = null;
        world.actions.removeAllElements();
        this.selectedUnit = null;
    }

    /** A unit's hp bar; a maximum below 0 leaves the bar's maximum as it was. */
    public void updateHp(Unit unit, int hp, int maxHp) {
        if (unit != null) {
            unit.bars[0] = hp;
            if (maxHp >= 0) {
                unit.bars[1] = maxHp;
            }
        }
    }

    /** A unit's mp bar, like updateHp. */
    public void updateMp(Unit unit, int mp, int maxMp) {
        if (unit != null) {
            unit.bars[2] = mp;
            if (maxMp >= 0) {
                unit.bars[3] = maxMp;
            }
        }
    }

    /** A battle message: kind 1 others, 2 the hero hurt, 3 the hero healed, 4 others healed. */
    public void addMessage(String text, byte kind) {
        ChatBox.getInstance().addMessage(text, Config.colors[kind]);
    }

    public void addChat(String text, int color, byte channel, String sender, String receiver, int time) {
        ChatBox.getInstance().addMessage(text, color);
    }

    /** Drops the oldest chat lines so that a new one fits. */
    public void clearChat() {
        ChatBox chat = ChatBox.getInstance();
        while (chat.lines.size() >= CHAT_LINES) {
            chat.lines.removeElementAt(0);
            chat.colors.removeElementAt(0);
        }
    }

    /** Whether the panel with this id is open. */
    public boolean isOpen(int id) {
        return ScreenManager.getInstance().opened.contains(new Integer(id));
    }

    /**
     * Whether an update of a dialog is for the open dialog: with none open, the update opens one
     * with its target; while it is open, updates must name the same target.
     */
    public boolean acceptTask(int taskId, int targetId) {
        World world = World.getInstance();
        if (world.dialog == null) {
            world.dialog = new Integer(targetId);
        }
        return ((Integer)world.dialog).intValue() == targetId;
    }

    /** The message box (type, mode) is free: it opens for this message. */
    public boolean checkAccess(byte type, byte mode) {
        if (MessageBox.getInstance() != null) {
            return false;
        }
        ScreenManager.getInstance().setScreen((byte)7);
        return true;
    }

    public void requestIcon(short icon, int type) {
        this.icons.put(new Integer(icon), new Integer(type));
    }

    /** Turns the panel to the page that holds this position. */
    public void placeItem(byte position, int viewport) {
        MenuScreen.getInstance().page = position / viewport;
        ScreenManager.getInstance().refresh();
    }

    public short getClassIcon(short classId) {
        return (short)(classId % 100);
    }

    /** Distance in cells, the larger of the three axes. */
    public byte distance(short x1, short y1, short z1, short x2, short y2, short z2) {
        return (byte)Math.max(Math.abs(x1 - x2), Math.max(Math.abs(y1 - y2), Math.abs(z1 - z2)));
    }

    /** Puts the shop's cursor back on the first entry. */
    public void clear() {
        World.getInstance().selection.index = 0;
    }

    public void refreshBag() {
        ScreenManager.getInstance().refresh();
    }

    public void refreshEntries() {
        if (ChatBox.getInstance().activePanel != null) {
            MenuScreen.getInstance().showList(MenuScreen.getInstance().screenId, World.getInstance().entries);
        }
    }

    public void showHint(byte hint) {
        this.hint = hint;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setProgress(int value, int max, int kind) {
        this.progress = new int[]{value, max, kind};
    }

    public void applyOffer(int id, byte kind, byte mapIndex, short regionIndex) {
        this.offer = new int[]{id, kind, mapIndex, regionIndex};
    }

    public void openMenu() {
        this.menuOpen = true;
    }

    public void closeMenu() {
        this.menuOpen = false;
    }

    public void startState(short state) {
        this.states |= 1 << state;
    }

    public void stopState(short state) {
        this.states &= ~(1 << state);
    }

    public void sendCommand(byte command, int code) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(command);
            out.writeInt(code);
            Session.send(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
