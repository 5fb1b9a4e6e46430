/*
 * Drives the login-phase messages: server list, login reply, contacts, character list, notice,
 * delete, create, version check, redirect, login result and game entry. Helpers write a server
 * list and a character record, and assertCharacter checks the record's fields. Some tests reset
 * static Session or World flags first, because Host's per-test reset does not cover them. The
 * redirect test also swaps Host's shared server socket, so later tests talk over the new
 * connection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class LoginTest extends Host {

    /**
     * Message 735 lists four servers with ids 4, 0, 9 and 5. The first byte of the last entry is 9
     * instead of 4.
     */
    static byte[] servers() throws IOException {
        return msg(735, o -> {
            o.writeInt(1);
            o.writeUTF("");
            o.writeByte(4);
            int[] ids = {4, 0, 9, 5};
            for (int i = 0; i < 4; i++) {
                o.writeByte(i == 3 ? 9 : i + 1);
                o.writeShort(ids[i]);
                o.writeUTF("s" + ids[i]);
                o.writeByte(1);
                o.writeByte(0);
            }
        });
    }

    static void clearStore() {
        try {
            // Deleting the settings store throws when it does not exist yet, which is ignored.
            // This makes the server order depend only on Session values.
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {
        }
    }

    // job, team, rank, classId, then Unit.readEquipment
    static void character(DataOutputStream o, int id) throws IOException {
        o.writeInt(id);
        o.writeUTF("c" + id);
        o.writeByte(2);
        o.writeByte(3);
        o.writeByte(4);
        o.writeShort(50);
        o.writeByte(1);
        o.writeShort(11);
        o.writeShort(12);
        o.writeByte(2);
        o.writeShort(21);
        o.writeShort(22);
    }

    static void assertCharacter(Unit u, int id) {
        assertEquals(id, u.id);
        assertEquals("c" + id, u.name);
        assertEquals(2, u.job);
        assertEquals(3, u.team);
        assertEquals(4, u.rank);
        assertEquals(50, u.classId);
        assertEquals(0, u.state);
        assertEquals(2, u.stance);
    }

    @Test
    public void serverListPutsTheChosenServerFirst() throws Exception {
        clearStore();
        // Restores the chosen and remembered servers the start left, since another test may have
        // changed them.
        Session.serverId = startServerId;
        Session.lastServerId = startLastServerId;
        feed(servers(), servers());
        // Two lists in one batch still give four ids. The entry with first byte 9 (id 5) is not
        // stored, leaving id 0 and a null name in slot 3.
        assertArrayEquals(new short[]{4, 0, 9, 0}, Config.serverIds);
        assertNull(Config.serverNames[3]);
        assertTrue(CharacterScreen.getInstance().serversLoaded);

        Session.selectServer((short)9);
        feed(servers());
        // After choosing 9, that server moves to the front and the others shift down: {4, 0, 9}
        // becomes {9, 4, 0}.
        assertArrayEquals(new short[]{9, 4, 0, 0}, Config.serverIds);
        assertEquals("s9", Config.serverNames[0]);
    }

    @Test
    public void loginReplyChoosesTheState() throws Exception {
        // Text 27 preceded by an extra character still counts as a welcome: state 2, the pending
        // request cleared and the whole reply kept as the chat name.
        String welcome = "x" + Game.texts.get(27);
        CharacterScreen.getInstance().pending = "p";
        feed(msg(736, o -> o.writeUTF(welcome)));
        assertEquals(2, CharacterScreen.getInstance().state);
        assertNull(CharacterScreen.getInstance().pending);
        assertEquals(welcome, ChatBox.getInstance().name);
        feed(msg(736, o -> o.writeUTF("no")));
        assertEquals(0, CharacterScreen.getInstance().state);
    }

    @Test
    public void contactsAndGroupsReplaceTheOldOnes() throws Exception {
        // Message 738: one contact (id 5, "ann", online), then one group "g".
        byte[] m = msg(738, o -> {
            o.writeByte(1);
            o.writeInt(5);
            o.writeUTF("ann");
            o.writeByte(1);
            o.writeByte(1);
            o.writeUTF("g");
        });
        feed(m);
        ScreenManager.getInstance().setScreen((byte)6);
        // The second copy, sent while screen 6 is set, replaces rather than appends, leaving one
        // contact, and it brings loading to 100 percent.
        feed(m);
        ChatBox box = ChatBox.getInstance();
        assertEquals(1, box.contacts.size());
        Entry e = (Entry)box.contacts.get(0);
        assertEquals(5, e.id);
        assertEquals("ann", e.name);
        assertTrue(e.online);
        assertEquals("g", box.groups.get(0));
        assertEquals(100, Loading.getInstance().percent);
    }

    @Test
    public void characterListUsesDefaultLooksWhenResourcesAreMissing() throws Exception {
        // Slot 2 filled beforehand is gone after the list, which holds only the new character
        // under key 1.
        CharacterScreen.getInstance().characters.put(2, new Unit());
        feed(msg(750, o -> {
            o.writeShort(0);
            o.writeByte(1);
            o.writeByte(1);
            character(o, 8);
        }));
        CharacterScreen screen = CharacterScreen.getInstance();
        assertEquals(1, screen.characters.size());
        Unit u = (Unit)screen.characters.get(1);
        assertCharacter(u, 8);
        // Part 3 comes from Effects.CLOTHES[1] and part 5 from Effects.WEAPONS[2], not from the
        // shorts written in the record.
        assertArrayEquals(Effects.CLOTHES[1], (short[])u.parts.get(3));
        assertArrayEquals(Effects.WEAPONS[2], (short[])u.parts.get(5));
        assertTrue(ChatBox.getInstance().visible);
        assertEquals(1, Display.getInstance().view);
    }

    static byte[] notice() throws IOException {
        return msg(751, o -> {
            o.writeInt(3);
            o.writeUTF("t");
            o.writeUTF("b");
            o.writeUTF("n");
        });
    }

    @Test
    public void noticeShowsByNoticeMode() throws Exception {
        // These static flags survive between tests, so they are cleared first.
        World.messageShown = World.noticeShown = false;
        Session.noticeMode = true;
        feed(notice());
        assertEquals("n", World.loginNotice);
        assertEquals(3, Client.version);
        assertTrue(World.messageShown);
        // In notice mode the box is type 1 with title and body joined ("tb"). Otherwise it is type
        // 2 with the third string "n", and the int 3 becomes Client.version either way.
        assertEquals(1, MessageBox.getInstance().type);
        assertEquals("tb", MessageBox.getInstance().text);
        Session.noticeMode = false;
        feed(notice());
        assertTrue(World.noticeShown);
        assertEquals(2, MessageBox.getInstance().type);
        assertEquals("n", MessageBox.getInstance().text);
    }

    @Test
    public void deletedCharacterIsRemoved() throws Exception {
        CharacterScreen screen = CharacterScreen.getInstance();
        for (int i = 0; i < 4; i++) {
            Unit u = new Unit();
            u.id = i < 2 ? 6 : 9;
            screen.characters.put(i, u);
        }
        screen.selected = 2;
        screen.pending = "p";
        // Keys 0 and 1 hold id 6 and keys 2 and 3 hold id 9. One delete per id leaves keys 1 and
        // 3, so the lower key goes. The selection returns to 0.
        feed(msg(752, o -> o.writeInt(6)), msg(752, o -> o.writeInt(9)));
        assertEquals(java.util.Set.of(1, 3), screen.characters.keySet());
        assertEquals(0, screen.selected);
        assertNull(screen.pending);
    }

    @Test
    public void createdCharacterFillsItsSlot() throws Exception {
        CharacterScreen.getInstance().pending = "p";
        feed(msg(753, o -> {
            o.writeByte(2);
            character(o, 4);
        }));
        Unit u = (Unit)CharacterScreen.getInstance().characters.get(2);
        assertCharacter(u, 4);
        // Here the created character's part 3 is the two shorts 11, 12 from its record, and the
        // leading byte 2 picks its slot.
        assertArrayEquals(new short[]{11, 12}, (short[])u.parts.get(3));
        assertNull(CharacterScreen.getInstance().pending);
    }

    @Test
    public void versionCheckComparesVersions() throws Exception {
        Config.version = "1.0.0";
        feed(msg(755, o -> { o.writeUTF("m"); o.writeUTF("1.0.0"); o.writeUTF("u1"); }));
        // An equal version gives box type 120 with text 14. The differing version 1.1 gives type
        // 110 with text 15, and each reply replaces the update URL.
        assertEquals(120, MessageBox.getInstance().type);
        assertEquals(Game.texts.get(14) + "m", MessageBox.getInstance().text);
        assertEquals("u1", Config.updateUrl);
        feed(msg(755, o -> { o.writeUTF("m"); o.writeUTF("1.1"); o.writeUTF("u2"); }));
        assertEquals(110, MessageBox.getInstance().type);
        assertEquals(Game.texts.get(15) + "m", MessageBox.getInstance().text);
        assertEquals("u2", Config.updateUrl);
    }

    @Test
    public void redirectReconnects() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(5000);
            Session.redirected = false;
            // The redirect carries the host and the port as strings. The old connection is closed
            // and the new one accepted and kept as Host's server for later tests.
            feed(msg(756, o -> { o.writeUTF("127.0.0.1"); o.writeUTF("" + listener.getLocalPort()); }));
            server.close();
            server = listener.accept();
        }
        assertTrue(Session.redirected);
        assertTrue(Session.online);
    }

    @Test
    public void loginResultByLoginMode() throws Exception {
        Game.getInstance().state = 9;
        Config.loginMode = 1;
        // World is created first so its loaded flag can be checked after the message.
        World.getInstance();
        Menu menu = new Menu();
        feed(msg(5121, o -> o.writeUTF("srv")));
        assertTrue(World.getInstance().loaded);
        assertEquals(Game.getInstance().initialState, Game.getInstance().state);
        assertTrue(menu.closed);
        // Login mode 1 shows the server's own text as box type 7, marks World loaded, resets the
        // game state to its initial one and closes the open menu.
        assertEquals(7, MessageBox.getInstance().type);
        assertEquals("srv", MessageBox.getInstance().text);
        Config.loginMode = 0;
        feed(msg(5121, o -> o.writeUTF("srv")));
        // Login mode 0 shows text 16 instead of the server's string.
        assertEquals(Game.texts.get(16), MessageBox.getInstance().text);
    }

    @Test
    public void enterGameOpensTheGameScreen() throws Exception {
        Game.getInstance().waiting = true;
        Session.hasWeapon = true;
        Session.hasArmor = Session.hasShield = Session.hasBoots = false;
        feed(msg(10753, o -> {}));
        ScreenManager sm = ScreenManager.getInstance();
        assertEquals(2, sm.screen);
        assertTrue(sm.opened.contains(1));
        assertNotNull(Loading.getInstance());
        assertFalse(Game.getInstance().waiting);
        assertTrue(Game.getInstance().loaded);
        // The four equipment flags map weapon, armor, shield and boots to 1 or 0, in that order.
        assertArrayEquals(new int[]{1, 0, 0, 0}, Display.getInstance().flags);

        set(ScreenManager.class, "instance", new ScreenManager());
        set(Loading.class, "instance", null);
        // When DialogTest.open() comes earlier in the same batch, game entry neither opens screen
        // 1 nor creates the loading screen.
        feed(DialogTest.open(), msg(10753, o -> {}));
        assertFalse(ScreenManager.getInstance().opened.contains(1));
        assertNull(Loading.getInstance());
    }
}
