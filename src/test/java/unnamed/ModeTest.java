/*
 * Feeds single server messages for a countdown timer, invitations, a state byte, pause, sound,
 * offers, screen changes and text input, and checks the singleton fields they set. timer,
 * invitation and offer build payloads that the tests reuse. Some handlers act only when a
 * condition holds, so a test feeds the message before and after setting it up: online status for
 * the timer and an entered map for invitations.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModeTest extends Host {

    static byte[] timer(int kind) throws Exception {
        return msg(10772, o -> { o.writeByte(kind); o.writeByte(20); });
    }

    @Test
    public void timerStartsAndStopsOnlyOnline() throws Exception {
        // Session.online is static and shared, so it is saved here and restored in the finally
        // block.
        boolean was = Session.online;
        Session.state = 0;
        try {
            Session.online = false;
            // Offline, kind 3 is expected to create no timer; online it starts one with kind 3 and
            // 20 seconds, and kind 0 removes it.
            feed(timer(3));
            assertNull(World.getInstance().timer);
            Session.online = true;
            feed(timer(3));
            Timer t = World.getInstance().timer;
            assertTrue(t.running);
            assertEquals(3, t.kind);
            assertEquals(20, t.seconds);
            feed(timer(0));
            assertNull(World.getInstance().timer);
        } finally {
            Session.online = was;
        }
    }

    static byte[] invitation() throws Exception {
        return msg(3601, o -> { o.writeUTF("Eve"); o.writeByte(1); o.writeByte(2); o.writeInt(3); o.writeInt(4); o.writeShort(30); });
    }

    @Test
    public void invitationOnlyInState5() throws Exception {
        Controller c = Controller.getInstance();
        c.pendingName = "P";
        c.pending = 9;
        // With a hero but no map entered, the invitation is expected to change nothing: the
        // pending name stays "P" and mode stays 0.
        feed(msg(6657, o -> CombatTest.hero(o, false)), invitation());
        assertEquals("P", c.pendingName);
        assertEquals(0, c.mode);
        MapTest.enter(1);
        // After enter, the final short 30 is expected as 30000 for both duration and remaining,
        // and timerText joins the old pending name and number, "P" and 9, before "Eve" replaces
        // the name.
        feed(invitation());
        assertEquals(30000, World.duration);
        assertEquals(30000, World.remaining);
        assertEquals("P9", World.timerText);
        assertEquals("Eve", c.pendingName);
        assertEquals(2, c.flag);
        assertEquals(4, c.extra);
        assertTrue(World.getInstance().timerActive);
        assertEquals(6, c.mode);
    }

    @Test
    public void state4() throws Exception {
        // State byte 7 is expected to give states 16 and a nonzero lastActive; byte 0 clears both.
        feed(msg(15361, o -> o.writeByte(7)));
        assertEquals(16, Controller.getInstance().states);
        assertTrue(World.getInstance().lastActive != 0);
        feed(msg(15361, o -> o.writeByte(0)));
        assertEquals(0, Controller.getInstance().states);
        assertEquals(0, World.getInstance().lastActive);
    }

    @Test
    public void pauseOnlyOnOne() throws Exception {
        Boot.screen = null;
        // Only the value 1 is expected to pause and set Boot.screen to the Display; 2 leaves both
        // as they were.
        feed(msg(10789, o -> o.writeByte(2)));
        assertFalse(World.getInstance().paused);
        assertNull(Boot.screen);
        feed(msg(10789, o -> o.writeByte(1)));
        assertTrue(World.getInstance().paused);
        assertSame(Display.getInstance(), Boot.screen);
    }

    @Test
    public void soundOff() throws Exception {
        Controller.getInstance().soundLevel = 5;
        feed(msg(24082, o -> o.writeByte(0)));
        assertEquals(0, Controller.getInstance().soundLevel);
    }

    static byte[] offer(String text) throws Exception {
        return msg(24834, o -> { o.writeByte(1); o.writeInt(42); o.writeUTF(text); });
    }

    @Test
    public void offers() throws Exception {
        feed(offer("Trade"));
        assertEquals(42, World.getInstance().pendingId);
        MessageBox box = MessageBox.getInstance();
        assertEquals("Trade" + Config.suffix, box.text);
        assertEquals(13, box.type);
        World.getInstance().pendingId = 0;
        // With pendingId reset, a second offer sets it to 42 again, but the box text is expected
        // to stay "Trade".
        feed(offer("Other"));
        assertEquals(42, World.getInstance().pendingId);
        assertEquals("Trade" + Config.suffix, box.text);
        // Kind 2 is expected to fill Controller.offer from the int, two bytes and short as {5, 6,
        // 7, 8}; kind 3 with a zero byte is expected to lock the controller.
        feed(msg(24834, o -> { o.writeByte(2); o.writeInt(5); o.writeByte(6); o.writeByte(7); o.writeShort(8); }),
                msg(24834, o -> o.write(new byte[]{3, 0})));
        assertArrayEquals(new int[]{5, 6, 7, 8}, Controller.getInstance().offer);
        assertTrue(Controller.getInstance().locked);
    }

    @Test
    public void screensForOpenBoxAndDialog() throws Exception {
        byte[] m = msg(10771, o -> o.writeUTF("x"));
        feed(m);
        assertTrue(ScreenManager.getInstance().opened.isEmpty());
        // With no dialog open, message 10771 opens nothing; after DialogTest.open, screens 35 and
        // 6 are expected, and with screen 7 set and box type 10, screen 7 is added.
        feed(DialogTest.open(), m);
        assertEquals("[35, 6]", ScreenManager.getInstance().opened.toString());
        assertNotNull(Loading.getInstance());
        ScreenManager.getInstance().setScreen((byte)7);
        MessageBox.getInstance().type = 10;
        feed(m);
        assertEquals("[35, 6, 7]", ScreenManager.getInstance().opened.toString());
    }

    @Test
    public void inputText() throws Exception {
        feed(msg(1043, o -> o.writeUTF("abc")));
        assertEquals("abc", Input.getInstance().text);
    }
}
