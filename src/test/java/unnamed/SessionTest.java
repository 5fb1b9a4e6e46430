/*
 * Calls PacketProcessor's session and screen helpers directly instead of feeding messages, then
 * checks which cached World fields are dropped, which screens ScreenManager keeps open and what
 * the message box, loading screen and chat box hold. open registers screen ids as fixtures, and
 * opened builds the expected list of ids to compare against.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class SessionTest extends Host {

    static PacketProcessor p() {
        return PacketProcessor.getInstance();
    }

    static void open(int... ids) {
        for (int id : ids) {
            ScreenManager.getInstance().open(id);
        }
    }

    static Vector opened(Integer... ids) {
        return new Vector(Arrays.asList(ids));
    }

    @Test
    public void resetSessionDropsCaches() {
        World w = World.getInstance();
        w.cachedList = new Vector();
        w.cachedTable = new java.util.Hashtable();
        w.cachedObject = w.menu = "x";
        w.extraItems = new java.util.Hashtable();
        p().resetSession();
        assertNull(w.cachedList);
        assertNull(w.cachedTable);
        assertNull(w.cachedObject);
        assertNull(w.menu);
        assertNull(w.extraItems);
        assertTrue(w.needsReload);
    }

    @Test
    public void showMessageWithAndWithoutTitle() {
        p().showMessage("t", "m");
        assertTrue(ScreenManager.getInstance().opened.contains(11));
        assertEquals("t", MessageBox.getInstance().title);
        p().showMessage(null, "n");
        assertNull(MessageBox.getInstance().title);
        assertEquals("n", MessageBox.getInstance().text);
    }

    @Test
    public void showSaveMessageOpensLoading() {
        p().showSaveMessage();
        assertTrue(ScreenManager.getInstance().opened.contains(6));
        assertEquals(80, Loading.getInstance().percent);
    }

    @Test
    public void showLoadMessageReleasesByMode() {
        // With Config.mode 1, every listed screen but 1 is expected to close, the message box to
        // be gone and the chat panel cleared; with mode 0, screens 4 and 7 stay open.
        open(1, 4, 7, 35);
        ChatBox.getInstance().activePanel = "p";
        Config.mode = 1;
        p().showLoadMessage();
        assertEquals(opened(1), ScreenManager.getInstance().opened);
        assertNull(MessageBox.getInstance());
        assertNull(ChatBox.getInstance().activePanel);
        Config.mode = 0;
        open(4, 7);
        p().showLoadMessage();
        assertEquals(opened(4, 7), ScreenManager.getInstance().opened);
    }

    @Test
    public void refreshPanelClosesOnlyADialogsPanel() throws Exception {
        World w = World.getInstance();
        // An open screen 10 with an inventory keeps its panel; after a skills dialog and screen 5,
        // the refresh is expected to close all screens and clear the overlay, panel and task
        // stack.
        open(10);
        feed(ItemTest.inv(10, 4, 77));
        p().refreshPanel();
        assertNotNull(ChatBox.getInstance().activePanel);
        feed(DialogTest.skills(11));
        open(5);
        p().refreshPanel();
        assertTrue(ScreenManager.getInstance().opened.isEmpty());
        assertNull(ChatBox.getInstance().overlay);
        assertNull(ChatBox.getInstance().activePanel);
        assertNull(w.taskStack);
    }
}
