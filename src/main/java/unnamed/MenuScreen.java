/*
 * One shared panel that stores tabs, items, a list or a detail entry, then makes itself the chat
 * box's active panel and repaints. Its screenId is the id ScreenManager.release compares against
 * to clear the panel and the world's dialog state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** The panel that shows items, lists and details. */
public class MenuScreen {
    private static MenuScreen instance;
    public byte screenId = 35;
    public int tab;
    public int bagPage;
    public String caption;
    public int row;
    public int column;
    public byte savedRow;
    public byte savedColumn;
    /**
     * Menu's constructor makes this tab bar the current menu as soon as the panel is first
     * created.
     */
    public Menu tabBar = new Menu();
    public String[] tabs;
    public Hashtable items;
    public Vector list;
    public Object detail;
    public int page;

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    public byte getScreenId() {
        return screenId;
    }

    public int getPage() {
        return page;
    }

    public byte getSelected() {
        return (byte)row;
    }

    public void setTabs(String[] tabs) {
        this.tabs = tabs;
        ScreenManager.getInstance().refresh();
    }

    public void showItems(Hashtable items, int page) {
        this.items = items;
        this.page = page;
        show();
    }

    public void showList(byte screenId, Vector list) {
        this.screenId = screenId;
        this.list = list;
        show();
    }

    /** Shows the entry at index of the list the newest dialog shows. */
    public void showDetail(byte index) {
        Vector data = World.getInstance().listData;
        // Detail is null when no list is shown or the index falls outside it, e.g. index 3 on a
        // three-entry list.
        detail = data != null && index >= 0 && index < data.size() ? data.elementAt(index) : null;
        show();
    }

    private void show() {
        ChatBox.getInstance().activePanel = this;
        ScreenManager.getInstance().refresh();
    }
}
