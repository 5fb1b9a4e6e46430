/*
 * Builds dialog updates (message 2048) and removals (6662), feeds them, and checks the task stack,
 * list data and item tables they leave in the shared World. Each update writes a task id of 1, a
 * target id (5 unless given), an npc type and an action byte, then the action's own fields through
 * the Fields lambda; the action picks which Task type is pushed or which list is filled. Message
 * 6661, sent with no body, lets a later update for another target open its own dialog. A removal
 * names an npc type, a mode and an id, and acts only on the open dialog of that npc type.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class DialogTest extends Host {

    // taskId, targetId, npcType, action
    static byte[] up(int target, int npc, int action, Fields f) throws IOException {
        return msg(2048, o -> {
            o.writeInt(1);
            o.writeInt(target);
            o.writeByte(npc);
            o.writeByte(action);
            f.write(o);
        });
    }

    static byte[] up(int npc, int action, Fields f) throws IOException {
        return up(5, npc, action, f);
    }

    /**
     * Action 2 with text "hi" and no options opens a plain text dialog.
     */
    static byte[] open() throws IOException {
        return up(0, 2, o -> {
            o.writeUTF("hi");
            o.writeByte(0);
        });
    }

    // readStackItem table
    static void items(DataOutputStream o, int... idx) throws IOException {
        // Each record takes its index as the key and 100 plus the index as the item id.
        o.writeByte(idx.length);
        for (int i : idx) {
            o.writeByte(i);
            o.writeInt(100 + i);
            o.writeShort(1);
            o.writeUTF("it");
            o.writeByte(0);
            o.writeShort(1);
            o.writeInt(9);
            o.writeShort(1);
            o.writeByte(0);
            o.writeUTF("");
        }
    }

    static byte[] shop(int... idx) throws IOException {
        // Npc 10, action 6, section byte 4, shop type 2, the goods, then a closing 0.
        return up(10, 6, o -> {
            o.writeByte(4);
            o.writeByte(2);
            items(o, idx);
            o.writeByte(0);
        });
    }

    static byte[] drop(String name, int type) throws IOException {
        // The same action 6 with a name and type adds a drop table under that name.
        return up(3, 6, o -> {
            o.writeByte(4);
            o.writeUTF(name);
            o.writeByte(type);
            items(o, 2);
            o.writeByte(0);
        });
    }

    static byte[] skills(int... ids) throws IOException {
        // Action 8: a count, each skill's fields, then a closing 0.
        return up(0, 8, o -> {
            o.writeByte(ids.length);
            for (int id : ids) {
                o.writeInt(id);
                o.writeUTF("s");
                o.writeByte(1);
                o.writeShort(1);
                o.writeUTF("d");
                o.writeInt(0);
            }
            o.writeByte(0);
        });
    }

    static byte[] reward(String name) throws IOException {
        // Action 15 fills the item names of reward 6.
        return up(0, 15, o -> {
            o.writeInt(6);
            o.writeByte(1);
            o.writeShort(2);
            o.writeUTF(name);
            o.writeShort(3);
            o.writeByte(1);
            o.writeShort(4);
        });
    }

    static byte[] remove(int npc, int mode, int pid) throws IOException {
        // Npc type, mode (0 by index, 1 by key) and id.
        return msg(6662, o -> {
            o.writeByte(npc);
            o.writeByte(mode);
            o.writeInt(pid);
        });
    }

    static World w() {
        return World.getInstance();
    }

    static Task top() {
        return (Task)w().taskStack.lastElement();
    }

    static Object at(int i) {
        return w().listData.elementAt(i);
    }

    @Test
    public void textDialogOpensForTheFirstTargetOnly() throws Exception {
        feed(skills(11, 12), msg(6661, o -> {}));
        // A text dialog with one option and one step opens as type 11 for target 5.
        feed(up(0, 2, o -> {
            o.writeUTF("hi");
            o.writeByte(1);
            o.writeUTF("go");
            o.writeByte(1);
            o.writeByte(3);
            o.writeUTF("step");
        }));
        assertEquals(5, ((Integer)w().dialog).intValue());
        assertEquals(11, top().type);
        assertEquals("go", top().options[0]);
        assertEquals("step", top().optionTasks[0][0].text);
        byte[] other = up(6, 0, 2, o -> {
            o.writeUTF("x");
            o.writeByte(0);
        });
        // An update for target 6 is ignored while target 5's dialog is open; after 6661 it
        // replaces it, leaving a single task and no menu list or Battle entries.
        feed(other);
        assertEquals(1, w().taskStack.size());
        feed(msg(6661, o -> {}), other);
        assertEquals(6, ((Integer)w().dialog).intValue());
        assertEquals("x", top().text);
        assertEquals(1, w().taskStack.size());
        assertNull(MenuScreen.getInstance().list);
        assertNull(Battle.getInstance().entries);
        feed(remove(0, 1, 11));
    }

    @Test
    public void optionListOnlyInAnOpenDialog() throws Exception {
        // Action 1 before any dialog is open creates neither a dialog nor a stack; after open() it
        // pushes a type 10 task with option id 7.
        byte[] list = up(0, 1, o -> {
            o.writeByte(1);
            o.writeInt(7);
            o.writeShort(2);
            o.writeUTF("a");
            o.writeByte(0);
        });
        feed(list);
        assertNull(w().dialog);
        assertNull(w().taskStack);
        feed(open(), list);
        assertEquals(10, top().type);
        assertEquals(7, top().optionIds[0]);
    }

    @Test
    public void taskSteps() throws Exception {
        // Action 3 pushes a type 1 task, action 4 stores its text and two bytes in World, and
        // action 5 pushes a type 4 task whose y is its second int 9; the stack then holds types 1,
        // 5 and 4 above the opening dialog.
        feed(open(), up(0, 3, o -> o.writeUTF("a")), up(0, 4, o -> {
            o.writeUTF("b");
            o.writeByte(2);
            o.writeByte(3);
        }), up(0, 5, o -> {
            o.writeByte(1);
            o.writeUTF("c");
            o.writeInt(8);
            o.writeInt(9);
        }));
        Vector s = w().taskStack;
        assertEquals(1, ((Task)s.elementAt(1)).type);
        assertEquals(5, ((Task)s.elementAt(2)).type);
        assertEquals("b", w().taskText);
        assertEquals(2, w().taskX);
        assertEquals(3, w().taskY);
        assertEquals(4, top().type);
        assertEquals(9, top().y);
    }

    @Test
    public void shopGoods() throws Exception {
        // Goods are keyed by their index, so key 3 holds item 103.
        feed(shop(3, 4));
        assertEquals(13, top().type);
        assertEquals(2, w().shopType);
        assertEquals(103, ((Item)w().shopItems.get(3)).id);
    }

    @Test
    public void categoriesAndDropTables() throws Exception {
        // The category list keeps "arms" with its item index 1; each drop table is appended in
        // order, and the last drop's type 8 ends up as categoryType.
        feed(up(2, 6, o -> {
            o.writeByte(4);
            o.writeByte(7);
            o.writeByte(1);
            o.writeUTF("arms");
            items(o, 1);
            o.writeByte(0);
        }), drop("wolf", 9), drop("bear", 8));
        assertEquals("arms", w().categoryNames[0]);
        assertTrue(((Hashtable)w().categoryItems.get(0)).containsKey(1));
        assertArrayEquals(new String[]{"wolf", "bear"}, w().dropNames);
        assertArrayEquals(new byte[]{9, 8}, w().dropTypes);
        assertTrue(((Hashtable)w().dropTables.get("wolf")).containsKey(2));
        assertEquals(8, w().categoryType);
        assertEquals(13, top().type);
    }

    @Test
    public void skillList() throws Exception {
        // The skill list is a type 12 task; an empty skill list instead shows text 4 in chat and
        // clears the list data.
        feed(skills(11, 12));
        assertEquals(12, top().type);
        assertEquals(12, ((Slot)at(1)).id);
        feed(skills());
        assertEquals(Game.texts.get(4), ChatBox.getInstance().shown);
        assertNull(w().listData);
    }

    @Test
    public void extraItemAmount() throws Exception {
        Item it = new Item();
        it.id = 42;
        w().extraItems = new Hashtable();
        w().extraItems.put(2, it);
        // Action 9 updates the amount only when the id at index 2 matches: 42 takes 3 while 41
        // changes nothing, and no task is pushed.
        feed(up(0, 9, o -> {
            o.writeByte(2);
            o.writeInt(42);
            o.writeByte(3);
        }), up(0, 9, o -> {
            o.writeByte(2);
            o.writeInt(41);
            o.writeByte(0);
        }));
        assertEquals(3, it.amount);
        assertNull(w().taskStack);
        // An amount of 0 for the matching id removes the entry.
        feed(up(0, 9, o -> {
            o.writeByte(2);
            o.writeInt(42);
            o.writeByte(0);
        }));
        assertTrue(w().extraItems.isEmpty());
    }

    @Test
    public void itemList() throws Exception {
        // The first short 4 becomes the list count, independent of the single record sent, and one
        // task is pushed.
        feed(up(0, 10, o -> {
            o.writeShort(4);
            o.writeByte(1);
            o.writeInt(8);
            o.writeShort(1);
            o.writeUTF("x");
            o.writeShort(2);
            o.writeInt(50);
            o.writeByte(3);
            o.writeUTF("d");
            o.writeByte(1);
            o.writeShort(3);
            o.writeByte(0);
        }));
        assertEquals(4, w().listCount);
        assertEquals(50, ((Item)at(0)).basePrice);
        assertEquals(1, w().taskStack.size());
    }

    static byte[] mails(int... ids) throws IOException {
        return up(0, 11, o -> {
            o.writeShort(1);
            o.writeByte(ids.length);
            for (int id : ids) {
                o.writeInt(id);
                o.writeUTF("d");
                o.writeUTF("bob");
                o.writeUTF("hi");
                o.writeByte(0);
                o.writeUTF("now");
                o.writeByte(0);
                o.writeShort(-1);
                o.writeUTF("n");
                o.writeByte(0);
                o.writeShort(1);
            }
            o.writeByte(0);
        });
    }

    @Test
    public void mail() throws Exception {
        // A mail list marks unread mail on the controller and opens a type 16 task.
        feed(mails(3));
        assertTrue(Controller.getInstance().hasUnread);
        assertEquals(16, top().type);
        assertEquals("bob", ((Item)at(0)).sender);
    }

    @Test
    public void tradeOffer() throws Exception {
        // Of the five trailing ints, the fourth 77 becomes the offer id and the fifth 300 the
        // trade value.
        feed(up(0, 12, o -> {
            o.writeByte(1);
            o.writeShort(1);
            o.writeUTF("deal");
            o.writeUTF("d");
            o.writeInt(10);
            o.writeInt(20);
            o.writeShort(0);
            o.writeInt(0);
            for (int v : new int[]{1, 0, 0, 77, 300}) {
                o.writeInt(v);
            }
        }));
        assertEquals(15, top().type);
        assertEquals("deal", MenuScreen.getInstance().caption);
        assertEquals(77, ((TradeOffer)at(0)).id);
        assertEquals(300, w().tradeValue);
    }

    @Test
    public void rewardsAndTheirItems() throws Exception {
        // The reward list opens as type 17; the action 15 update then names reward 6's items.
        feed(up(0, 14, o -> {
            o.writeByte(1);
            o.writeInt(6);
            o.writeShort(1);
            o.writeUTF("r");
            o.writeByte(0);
            o.writeShort(1);
            o.writeUTF("d");
            o.writeByte(0);
        }), reward("gem"));
        Reward r = (Reward)at(0);
        assertEquals(17, top().type);
        assertEquals("gem", r.itemNames[0]);
        assertEquals(1, w().taskStack.size());
        // Once a text dialog sits on top, a further reward update leaves the stored names
        // unchanged.
        feed(open(), reward("ore"));
        assertEquals("gem", r.itemNames[0]);
    }

    @Test
    public void ownedItems() throws Exception {
        feed(up(0, 16, o -> {
            o.writeByte(1);
            o.writeByte(4);
            o.writeUTF("axe");
            o.writeShort(1);
            o.writeUTF("ann");
            o.writeByte(-1);
            o.writeUTF("");
            o.writeInt(5);
            o.writeInt(9);
            o.writeUTF("m");
            o.writeInt(0);
            o.writeByte(0);
        }));
        assertEquals(18, top().type);
        assertEquals("ann", ((Item)at(0)).ownerName);
    }

    @Test
    public void friendsClipped() throws Exception {
        // A hero must exist because the friend limit 50 is stored on Hero.hero.
        new Hero();
        feed(up(0, 17, o -> {
            o.writeShort(2);
            o.writeShort(50);
            o.writeByte(9);
            o.writeByte(6);
            o.writeByte(2);
            o.writeInt(1);
            o.writeUTF("amy");
            o.writeShort(1);
            o.writeByte(1);
            o.writeShort(30);
            o.writeByte(0);
            o.writeInt(2);
            o.writeUTF("bo");
            o.writeShort(0);
            o.writeByte(0);
        }));
        // The list count 6 comes from its own byte, not from the two friends sent; "bo" is read as
        // offline.
        assertEquals(6, w().listCount);
        assertEquals(50, Hero.hero.friendLimit);
        assertEquals(30, ((Entry)at(0)).level);
        assertFalse(((Entry)at(1)).online);
    }

    static byte[] tabbed(int... ids) throws IOException {
        return up(0, 18, o -> {
            o.writeByte(1);
            o.writeUTF("all");
            o.writeShort(ids.length);
            for (int id : ids) {
                o.writeInt(id);
                o.writeShort(0);
                o.writeUTF("s");
                o.writeUTF("own");
                o.writeShort(1);
                o.writeByte(2);
                o.writeByte(0);
                o.writeInt(5);
            }
            o.writeByte(0);
        });
    }

    @Test
    public void tabbedSlots() throws Exception {
        // The tabbed list opens as type -12 with the tab names on the menu screen.
        feed(tabbed(4));
        assertEquals(-12, top().type);
        assertEquals("all", MenuScreen.getInstance().tabs[0]);
        assertEquals("own", ((Slot)at(0)).ownerName);
    }

    @Test
    public void removeFromTheTabbedListAndItsPanel() throws Exception {
        // Removing index 0 and then key 6 leaves only slot 5, in both the list and the Battle
        // panel.
        feed(tabbed(4, 5, 6));
        feed(remove(0, 0, 0), remove(0, 1, 6));
        assertEquals(1, w().listData.size());
        Vector panel = Battle.getInstance().entries;
        assertEquals(1, panel.size());
        assertEquals(5, ((Slot)panel.elementAt(0)).id);
        assertEquals(1, Battle.getInstance().count);
        // Removing the last entry empties the list, drops the panel to null and returns Battle to
        // state 1.
        feed(remove(0, 0, 0));
        assertTrue(w().listData.isEmpty());
        assertNull(Battle.getInstance().entries);
        assertEquals(1, Battle.getInstance().state());
    }

    @Test
    public void detailedTitledAndChoiceDialogs() throws Exception {
        // Actions 19, 20, 21 and 22 push types 11, 14, 23 and 22; an empty option string gives no
        // options, and all four stay stacked.
        feed(up(0, 19, o -> {
            o.writeUTF("t");
            o.writeByte(1);
            o.writeUTF("a");
            o.writeUTF("more");
            o.writeByte(0);
        }));
        assertEquals(11, top().type);
        assertEquals("more", top().optionDetails[0]);
        feed(up(2, 20, o -> {
            o.writeUTF("title");
            o.writeUTF("t");
            o.writeByte(1);
            o.writeUTF("ok");
        }));
        assertEquals(14, top().type);
        assertEquals("title", top().title);
        feed(up(0, 21, o -> {
            o.writeUTF("t");
            o.writeByte(1);
            o.writeByte(7);
            o.writeUTF("c");
        }));
        assertEquals(23, top().type);
        assertEquals(7, top().choiceIds[0]);
        feed(up(3, 22, o -> {
            o.writeUTF("title");
            o.writeUTF("t");
            o.writeUTF("");
        }));
        assertEquals(22, top().type);
        assertNull(top().options);
        assertEquals(4, w().taskStack.size());
    }

    @Test
    public void removeListEntryByIndex() throws Exception {
        // Index 1 removes skill 12; indexes 5 and -1 are out of range and change nothing.
        feed(skills(11, 12, 13));
        feed(remove(0, 0, 1), remove(0, 0, 5), remove(0, 0, -1));
        assertEquals(2, w().listData.size());
        assertEquals(13, ((Slot)at(1)).id);
    }

    @Test
    public void removeListEntryByKey() throws Exception {
        // Key 12 removes that skill; the mail list then replaces the skill list, key 0 matches
        // nothing, and key 802 removes that mail.
        feed(skills(11, 12));
        feed(remove(0, 1, 12));
        assertEquals(1, w().listData.size());
        assertEquals(11, ((Slot)at(0)).id);
        feed(mails(801, 802));
        feed(remove(0, 1, 0), remove(0, 1, 802));
        assertEquals(1, w().listData.size());
        assertEquals(801, ((Item)at(0)).id);
    }

    @Test
    public void removalNeedsTheOpenDialogAndItsNpcType() throws Exception {
        // A removal with no dialog open, or with npc type 1 against a list opened by npc 0,
        // changes nothing.
        feed(remove(0, 0, 0));
        feed(skills(11, 12));
        feed(remove(1, 0, 0));
        assertEquals(2, w().listData.size());
        feed(msg(6661, o -> {}), remove(0, 0, 0));
    }

    @Test
    public void removeShopGoodsInMode1() throws Exception {
        feed(shop(3, 4));
        // Mode 0 does not remove goods; mode 1 removes by key, and removing the last one sets the
        // table to null.
        feed(remove(10, 0, 3), remove(10, 1, 4));
        assertEquals(1, w().shopItems.size());
        assertTrue(w().shopItems.containsKey(3));
        feed(remove(10, 1, 3));
        assertNull(w().shopItems);
    }
}
