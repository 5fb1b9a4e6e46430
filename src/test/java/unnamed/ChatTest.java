/*
 * Builds chat messages, feeds them through the packet handling and checks the lines, colors and
 * shown text the chat box keeps. Message 7681 carries channel chat, 7682 system lines, 15362 map
 * speech and 15363 a speech position. The chat box, world and screen manager are single shared
 * instances, so each assertion reads state left by the feeds before it in the same test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class ChatTest extends Host {

    static Vector lines() { return ChatBox.getInstance().lines; }

    /**
     * The recipient field is written only for channel 0, matching the private layout. The helper
     * returns the newest stored line, or null while the box is empty, so a dropped first message
     * reads as null.
     */
    static Object chat(int ch, String from, String to, String text) throws Exception {
        feed(msg(7681, o -> { o.writeByte(ch); o.writeUTF(from); if (ch == 0) o.writeUTF(to); o.writeUTF(text); }));
        return lines().isEmpty() ? null : lines().lastElement();
    }

    @Test
    public void privateChannel() throws Exception {
        // The hero's name "me" decides the form: a line sent by "me" reads "To" the recipient,
        // while one sent to "me" shows only the sender.
        new Hero().name = "me";
        assertEquals("[Private]To #F26 gm1: hi", chat(0, "me", "gm1", "hi"));
        assertEquals("[Private]#F26 GMx: yo", chat(0, "GMx", "me", "yo"));
        assertEquals(Config.channelColors[0], ChatBox.getInstance().colors.lastElement());
    }

    @Test
    public void namedChannels() throws Exception {
        // With hasWeapon false the world line on channel 1 is dropped but the map line on channel
        // 2 is kept; neither sets the shown text.
        Session.hasWeapon = false;
        assertNull(chat(1, "a", null, "x"));
        assertEquals("[Map]a\uff1ahey", chat(2, "a", null, "hey"));
        assertNull(ChatBox.getInstance().shown);
        Session.hasWeapon = true;
        assertEquals("[World]a\uff1ax", chat(1, "a", null, "x"));
        // Thirty more lines push the total to 32, and the box keeps only Controller.CHAT_LINES of
        // them.
        for (int i = 0; i < 30; i++) chat(10, "a", null, "" + i);
        assertEquals(Controller.CHAT_LINES, lines().size());
    }

    @Test
    public void boxOnlyAndUnlistedChannels() throws Exception {
        // Channels 5 and 12 store the bare text with no prefix; only 12 also becomes the shown
        // text, and channel 7 is both stored with a Help prefix and shown.
        assertEquals("note", chat(5, "s", null, "note"));
        assertEquals("n12", chat(12, "s", null, "n12"));
        assertEquals("n12", ChatBox.getInstance().shown);
        assertEquals(2, lines().size());
        assertEquals(0xFFFFFF, ChatBox.getInstance().colors.firstElement());
        assertEquals("[Help]a\uff1ab", chat(7, "a", null, "b"));
        assertEquals("[Help]a\uff1ab", ChatBox.getInstance().shown);
    }

    @Test
    public void unknownChannelDropped() throws Exception {
        // Channel 13 has no entry in the channel tables; the batch reports an
        // ArrayIndexOutOfBounds and no line is stored.
        String p = feedBatch(batch(msg(7681, o -> { o.writeByte(13); o.writeUTF("a"); o.writeUTF("b"); })));
        assertTrue(p, p.contains("ArrayIndexOutOfBounds"));
        assertTrue(lines().isEmpty());
    }

    @Test
    public void systemLine() throws Exception {
        // Each system line holds a name, a text, a color int and a count byte: count 1 gives "ui",
        // count 3 gives "uj*3", and the ints 5 and 6 become the line colors.
        feed(msg(7682, o -> { o.writeUTF("u"); o.writeUTF("i"); o.writeInt(5); o.writeByte(1); }),
             msg(7682, o -> { o.writeUTF("u"); o.writeUTF("j"); o.writeInt(6); o.writeByte(3); }));
        assertEquals("[ui, uj*3]", lines().toString());
        assertEquals("[5, 6]", ChatBox.getInstance().colors.toString());
    }

    @Test
    public void mapSpeech() throws Exception {
        // Speech carries a name, two ints and a text; it is stored with the #F26 prefix in channel
        // color 11, and the first int becomes the world's bubbleX.
        feed(msg(15362, o -> { o.writeUTF("GM"); o.writeInt(4); o.writeInt(6); o.writeUTF("hi"); }));
        assertEquals("[#F26 GM:hi]", lines().toString());
        assertEquals(Config.channelColors[11], ChatBox.getInstance().colors.get(0));
        assertEquals(4, World.getInstance().bubbleX);
    }

    @Test
    public void speechPosition() throws Exception {
        // Without an active battle, position 8 only moves bubbleX and sets screen 9; once
        // activeBattle is set, position 2 opens screens 3 and 9 in that order.
        feed(msg(15363, o -> o.writeInt(8)));
        assertEquals(8, World.getInstance().bubbleX);
        assertEquals(9, ScreenManager.getInstance().screen);
        assertTrue(ScreenManager.getInstance().opened.isEmpty());
        ChatBox.getInstance().activeBattle = "b";
        feed(msg(15363, o -> o.writeInt(2)));
        assertEquals("[3, 9]", ScreenManager.getInstance().opened.toString());
    }
}
