/*
 * Checks how PacketProcessor orders, counts and publishes Vectors of Entry objects. Each list is
 * rendered as its concatenated ids, so an expected order reads as a digit string.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class FriendTest extends Host {

    static PacketProcessor p() { return PacketProcessor.getInstance(); }

    static Entry e(int id, boolean online, int state, int level) {
        Entry e = new Entry();
        e.id = id; e.online = online; e.state = (byte)state; e.level = (short)level;
        return e;
    }

    static String ids(Vector v) {
        String s = "";
        // Single-digit ids only, so entries 2, 1, 3 read as "213".
        for (Object o : v) s += ((Entry)o).id;
        return s;
    }

    @Test
    public void insertEntryOnlineFirst() {
        Vector v = new Vector();
        p().insertEntry(v, e(1, false, 0, 0));
        p().insertEntry(v, e(2, true, 0, 0));
        p().insertEntry(v, e(3, false, 0, 0));
        assertEquals("213", ids(v));
    }

    @Test
    public void addSorted() {
        Vector v = new Vector();
        p().addSorted(v, e(1, true, 0, 5));
        p().addSorted(v, e(2, false, 0, 9));
        p().addSorted(v, e(3, true, 0, 7));
        p().addSorted(v, e(4, false, 1, 0));
        // Online entries lead, level 7 before level 5; among offline ones, id 4 with state 1
        // precedes id 2 despite its higher level.
        assertEquals("3142", ids(v));
        // Re-adding id 2 replaces the old entry: the size stays four and the online level-10 copy
        // goes first.
        p().addSorted(v, e(2, true, 0, 10));
        assertEquals("2314", ids(v));
    }

    @Test
    public void countTypesAndFlags() {
        Vector v = World.getInstance().entries;
        for (int[] cs : new int[][]{{1, 2}, {2, 2}, {2, 0}, {0, 1}}) {
            Entry x = new Entry();
            x.category = (byte)cs[0]; x.side = (byte)cs[1];
            v.add(x);
        }
        p().countTypes();
        assertArrayEquals(new byte[]{1, 2}, World.typeCounts);
        p().countFlags(v);
        // Both arrays come out {1, 2}: one entry with value 1 and two with value 2, while the zero
        // values add to neither slot.
        assertArrayEquals(new byte[]{1, 2}, World.flagCounts);
    }

    @Test
    public void sortAndRefresh() {
        Vector v = World.getInstance().entries;
        v.add(e(1, false, 0, 0));
        v.add(e(2, false, 3, 0));
        v.add(e(3, false, 3, 0));
        p().sortAndRefresh();
        assertEquals("321", ids(v));
        // With no active chat panel the menu list stays null; once one is set, it is the entries
        // Vector itself.
        assertNull(MenuScreen.getInstance().list);
        ChatBox.getInstance().activePanel = "p";
        p().sortAndRefresh();
        assertSame(v, MenuScreen.getInstance().list);
    }

    @Test
    public void checkBattle() {
        ChatBox.getInstance().activePanel = "p";
        ScreenManager.getInstance().open(5);
        MenuScreen.getInstance().screenId = 36;
        p().checkBattle();
        // Menu screen 36 publishes nothing; screen 35 closes controller screen 5 and hands the
        // entries to the menu.
        assertNull(MenuScreen.getInstance().list);
        MenuScreen.getInstance().screenId = 35;
        p().checkBattle();
        assertFalse(Controller.getInstance().isOpen(5));
        assertSame(World.getInstance().entries, MenuScreen.getInstance().list);
    }
}
