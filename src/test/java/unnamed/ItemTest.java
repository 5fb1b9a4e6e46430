/*
 * Feeds single item, shop, slot and panel messages through Host and checks what lands in World,
 * MenuScreen, MessageBox and the controller. Each builder writes a message id and then the fields
 * in the order the handler reads them. Many handlers act only when certain screens or a chat panel
 * are open, so tests usually send a message once without them and once with them. Between tests
 * Host clears the shared singletons, so any state a test relies on is set up inside it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Hashtable;
import org.junit.Test;

public class ItemTest extends Host {

    static World w() { return World.getInstance(); }
    static void open(int... ids) { for (int id : ids) ScreenManager.getInstance().open(id); }

    static Item item(String n) { Item i = new Item(); i.name = n; return i; }

    static Hashtable table(Object... kv) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < kv.length; i += 2) t.put(kv[i], kv[i + 1]);
        return t;
    }

    /**
     * Message 6658: mode, a presence byte (0 when id is 0), slot index, then an equipment record
     * only for a nonzero id.
     */
    static byte[] inv(int mode, int idx, int id) throws Exception {
        return msg(6658, o -> {
            o.writeByte(mode); o.writeByte(id == 0 ? 0 : 1); o.writeByte(idx);
            if (id == 0) return;
            // readEquipment: no attributes, no gems
            o.writeInt(id); o.writeShort(3); o.writeUTF("E"); o.writeBoolean(false); o.writeByte(2);
            o.writeByte(-1); o.writeUTF(""); o.writeByte(0); o.writeByte(0); o.writeShort(0); o.writeInt(0);
            o.writeUTF(""); o.writeShort(0); o.writeShort(0); o.writeByte(0);
        });
    }

    @Test
    public void inventory() throws Exception {
        // Mode 10 stores into bagItems under the slot index, and an id of 0 empties that slot.
        feed(inv(10, 4, 77));
        assertEquals(77, ((Item)w().bagItems.get(4)).id);
        feed(inv(10, 4, 0));
        assertTrue(w().bagItems.isEmpty());
        // Mode 56 leaves extraItems null until screen 10 is open. The test opens screen 10 again
        // before each later mode-56 message.
        feed(inv(56, 2, 88));
        assertNull(w().extraItems);
        open(10);
        feed(inv(56, 2, 88));
        assertEquals(88, ((Item)w().extraItems.get(2)).id);
        open(10);
        feed(inv(56, 2, 0));
        assertTrue(w().extraItems.isEmpty());
    }

    static byte[] goods(int panel, int index, int id) throws Exception {
        return msg(6659, o -> {
            o.writeByte(panel); o.writeByte(index); o.writeInt(id); o.writeShort(1); o.writeUTF("G"); o.writeBoolean(true);
            o.writeByte(2); o.writeShort(1); o.writeByte(0); o.writeInt(9); o.writeShort(1); o.writeUTF("d");
            o.writeByte(0); o.writeByte(0); o.writeByte(25);
        });
    }

    @Test
    public void shopItemWhenPanelOpen() throws Exception {
        // The shop message fed first leaves item 101 at index 1, and a panel byte of 20 does not
        // replace it.
        feed(DialogTest.shop(0, 1));
        feed(goods(20, 1, 502));
        assertEquals(101, ((Item)w().shopItems.get(1)).id);
        // Only a panel byte equal to the current menu screen replaces index 1 with 502 and turns
        // the menu to page 2.
        feed(goods(MenuScreen.getInstance().screenId, 1, 502));
        assertEquals(2, w().shopItems.size());
        assertEquals(502, ((Item)w().shopItems.get(1)).id);
        assertEquals(2, MenuScreen.getInstance().page);
    }

    @Test
    public void closePanel() throws Exception {
        // With nothing open, the close message must still print nothing to stderr, or feed fails.
        feed(msg(6661, o -> {}));
        feed(DialogTest.skills(11));
        assertTrue(Controller.getInstance().isOpen(35));
        // Closing clears the task stack, the dialog and the active chat panel, and shuts
        // controller screen 35, which the skills message had opened.
        feed(msg(6661, o -> {}));
        assertNull(w().taskStack);
        assertNull(w().dialog);
        assertNull(ChatBox.getInstance().activePanel);
        assertFalse(Controller.getInstance().isOpen(35));
    }

    static byte[] newItem(int type) throws Exception {
        return msg(7446, o -> {
            o.writeShort(1); o.writeUTF("N"); o.writeByte(type); o.writeByte(2); o.writeShort(3);
            o.writeUTF("d"); o.writeByte(1); o.writeInt(42); o.writeShort(5);
        });
    }

    @Test
    public void newItem() throws Exception {
        // Type 6 makes the handler print an ArrayIndexOutOfBounds to stderr, so the raw feedBatch
        // is used and newItems stays null.
        String p = feedBatch(batch(newItem(6)));
        assertTrue(p, p.contains("ArrayIndexOutOfBounds"));
        assertNull(w().newItems);
        feed(newItem(3));
        Item i = (Item)w().newItems.get(0);
        assertEquals(42, i.uid);
        // Type 3 picks Config.colors[3]. The int 42 becomes the uid, and the controller hint
        // becomes 8.
        assertEquals(Config.colors[3], i.color);
        assertEquals(8, Controller.getInstance().hint);
    }

    @Test
    public void buyResult() throws Exception {
        w().shopItems = table(0, item("Axe"));
        w().prices = new int[]{0, 50};
        Battle.getInstance().menu.index = 1;
        // Result byte 0 shows no box.
        feed(msg(7475, o -> o.writeByte(0)));
        assertNull(MessageBox.getInstance());
        feed(msg(7475, o -> o.writeByte(1)));
        // Result 1 names the only shop item and takes prices[1], the entry at the menu index,
        // giving 50.
        assertEquals("Bought Axe for 50 gold.", MessageBox.getInstance().text);
    }

    static byte[] detail(int result, String info, int... data) throws Exception {
        return msg(7456, o -> {
            o.writeByte(result); o.writeInt(0); o.writeByte(0); o.writeShort(0); o.writeShort(0);
            o.writeUTF(info); o.writeByte(data.length);
            for (int d : data) o.writeByte(d);
        });
    }

    @Test
    public void itemDetail() throws Exception {
        Item i = item("I");
        w().shopItems = table(2, i);
        w().selection.index = 2;
        w().refreshPending = true;
        // Result 0 fills the selected item's info and clears refreshPending but keeps the item.
        feed(detail(0, "a", 7, 8));
        assertSame(i, w().shopItems.get(2));
        assertEquals("a", i.info);
        assertFalse(w().refreshPending);
        // Result 1 empties shopItems and resets the selection to 0. The detail bytes 7, 8 from the
        // first message are still on the item after this message with no data bytes.
        feed(detail(1, "b"));
        assertTrue(w().shopItems.isEmpty());
        assertEquals(0, w().selection.index);
        assertEquals("b", i.info);
        assertArrayEquals(new byte[]{7, 8}, i.data);
    }

    @Test
    public void resultBox() throws Exception {
        feed(msg(7476, o -> { o.writeByte(0); o.writeUTF("ok"); }));
        // Result byte 0 gives box type 113 and byte 2 gives type 112, with the string as the box
        // text.
        assertEquals(113, MessageBox.getInstance().type);
        assertEquals("ok", MessageBox.getInstance().text);
        feed(msg(7476, o -> { o.writeByte(2); o.writeUTF("no"); }));
        assertEquals(112, MessageBox.getInstance().type);
    }

    static byte[] needs(int... v) throws Exception {
        return msg(7449, o -> { for (int b : v) o.writeByte(b); });
    }

    @Test
    public void needsEnergy() throws Exception {
        // Without screens 39 and 37 and a chat panel, the energy stays 0.
        feed(needs(1, 2, 45, 50));
        assertEquals(0, w().energy);
        open(39, 37);
        ChatBox.getInstance().activePanel = "p";
        feed(needs(1, 2, 45, 50));
        // With them, the third byte, 45, becomes the energy and the battle state becomes 1.
        assertEquals(45, w().energy);
        assertEquals(1, Battle.getInstance().state);
    }

    static byte[] amountMessage(int type, int id, int amount) throws Exception {
        return msg(6660, o -> { o.writeByte(type); o.writeByte(id); o.writeShort(amount); });
    }

    @Test
    public void itemAmount() throws Exception {
        Item a = item("a");
        w().extraItems = table(1, a, 2, item("b"));
        // Type 37 with screen 36 closed removes nothing, though the amount is 0.
        feed(amountMessage(37, 1, 0));
        assertEquals(2, w().extraItems.size());
        open(36);
        // With screen 36 open, the amount 5 is stored and the menu shows the extraItems table
        // itself.
        feed(amountMessage(36, 1, 5));
        assertEquals(5, a.amount);
        assertSame(w().extraItems, MenuScreen.getInstance().items);
        feed(amountMessage(39, 2, 0));
        assertEquals(1, w().extraItems.size());
        feed(amountMessage(39, 1, 0));
        // An amount of 0 removes that key, and removing the last one leaves extraItems null rather
        // than empty.
        assertNull(w().extraItems);
    }

    /**
     * Common head of both slot messages: id, name "S" plus id, a flag byte and the extra string
     * only when it is present, then the level as the last byte.
     */
    static void slotHead(DataOutputStream o, int id, int level, String extra) throws IOException {
        o.writeInt(id); o.writeUTF("S" + id); o.writeByte(1); o.writeByte(2); o.writeShort(3); o.writeUTF("d");
        o.writeByte(extra == null ? 0 : 1);
        if (extra != null) o.writeUTF(extra);
        o.writeShort(4); o.writeInt(5); o.writeByte(level);
    }

    @Test
    public void slot() throws Exception {
        new Hero();
        feed(msg(7188, o -> {
            slotHead(o, 31, 3, null);
            // element range cooldown remaining cast, effects, area, mp, consume, damage effect layer speed frames loop
            o.writeByte(0); o.writeShort(1); o.writeInt(2); o.writeInt(1); o.writeShort(0);
            o.writeByte(2); o.writeShort(1005); o.writeShort(7);
            o.writeByte(1); o.writeByte(1); o.writeByte(0); o.writeShort(6);
            o.writeShort(0); o.writeByte(4); o.writeByte(9);
            o.writeShort(10); o.writeShort(11); o.writeByte(0); o.writeByte(1); o.writeByte(2); o.writeByte(1);
        }));
        Slot s = (Slot)w().slots.get(0);
        assertSame(s, Slot.known.get(31));
        // The cooldown field 2 comes out as 2000.
        assertEquals(2000, s.cooldown);
        // Of the two effect shorts, 1005 is stored as 5 while 7 stays 7.
        assertArrayEquals(new short[]{5, 7}, s.effectIcons);
        assertEquals(4, s.consume);
        assertEquals(1, s.consumeType);
        // The level byte 3 of the head lands on the hero created just before.
        assertEquals(3, Hero.hero.skillLevel);
    }

    @Test
    public void hiddenSlot() throws Exception {
        new Hero();
        feed(msg(7191, o -> slotHead(o, 32, 2, "x")));
        Slot s = (Slot)w().hiddenSlots.get(0);
        // Message 7191 reads only the head, marks the slot hidden and keeps "x" because the flag
        // byte was 1.
        assertTrue(s.hidden);
        assertEquals("x", s.extra);
    }
}
