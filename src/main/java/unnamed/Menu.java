/*
 * A cursor over a list; its constructor makes it the current menu that getInstance returns, and
 * close marks it closed, clears the current menu only if it is still this one, then repaints.
 */
package unnamed;

/** A list cursor; the newest one made is the open menu. */
public class Menu {
    private static Menu instance;
    public int index;
    public boolean closed;

    public Menu() {
        instance = this;
    }

    public static Menu getInstance() {
        return instance;
    }

    public int getIndex() {
        return index;
    }

    public byte getSelected() {
        return (byte)index;
    }

    public void refresh() {
        ScreenManager.getInstance().refresh();
    }

    public void close() {
        closed = true;
        if (instance == this) {
            instance = null;
        }
        refresh();
    }
}
