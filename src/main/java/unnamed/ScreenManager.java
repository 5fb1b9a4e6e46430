/*
 * Keeps the current screen id and a stack of opened ids, and opens or closes the matching dialogs
 * as ids come and go: 7 and 11 the message box, 6 the loading screen, 5 and 8 the chat box
 * overlay.
 */
package unnamed;

import java.util.Vector;

/** Tracks the current screen and the screens opened on top of it. */
public class ScreenManager {
    private static ScreenManager instance = new ScreenManager();
    public byte screen;
    public Vector opened = new Vector();
    public boolean debugMode;

    public static ScreenManager getInstance() {
        return instance;
    }

    public static int getIconType() {
        return 1;
    }

    public static int getViewport() {
        return 12;
    }

    public void setScreen(byte id) {
        screen = id;
        // Any screen other than 7 discards the message box, so switching screens closes it.
        if (id == 7) {
            MessageBox.open();
        } else {
            MessageBox.close();
        }
        if (id == 6) {
            Loading.open();
        }
    }

    public void open(int id) {
        Integer key = new Integer(id);
        // An id already open is not added twice, so a single release removes it.
        if (!opened.contains(key)) {
            opened.addElement(key);
        }
        if (id == 7 || id == 11) {
            MessageBox.open();
        } else if (id == 6) {
            Loading.open();
        } else if (id == 5 || id == 8) {
            ChatBox.getInstance().overlay = key;
        }
    }

    public void release(int id) {
        opened.removeElement(new Integer(id));
        if (id == 7 || id == 11) {
            MessageBox.close();
        }
        // The overlay is kept while either 5 or 8 is still open; e.g. opening 5 and 8 and then
        // releasing 8 keeps it set.
        if (!opened.contains(new Integer(5)) && !opened.contains(new Integer(8))) {
            ChatBox.getInstance().overlay = null;
        }
        // Releasing the menu panel's screen also clears the active panel and the world's dialog,
        // screen id and list data.
        if (id == MenuScreen.getInstance().screenId) {
            ChatBox.getInstance().activePanel = null;
            World.getInstance().dialog = null;
            World.getInstance().screenId = -1;
            World.getInstance().listData = null;
        }
    }

    public void refresh() {
        if (Display.getInstance() != null) {
            Display.getInstance().repaint();
        }
    }

    /** Adds n rows of two to GameMap.cells and returns the index of the first new row. */
    public short reserve(short n) {
        GameMap map = GameMap.getInstance();
        byte[][] old = map.cells;
        // Example: 4 existing rows and n of 3 give seven rows; the three new rows each hold two
        // zero bytes, and 4 is returned.
        int first = old == null ? 0 : old.length;
        byte[][] cells = new byte[first + n][];
        for (int i = 0; i < first; i++) {
            cells[i] = old[i];
        }
        for (int i = first; i < cells.length; i++) {
            cells[i] = new byte[2];
        }
        map.cells = cells;
        return (short)first;
    }

    public short getValue(short layer) {
        if (layer < 0 || layer >= opened.size()) {
            return -1;
        }
        return (short)((Integer)opened.elementAt(layer)).intValue();
    }
}
