/*
 * Lazily created singleton keeping chat lines and their colours in two parallel vectors, one
 * popped-up text, units by name, and contact and group lists read from a stream. addMessage
 * appends to both vectors together, so index i in lines matches index i in colors;
 * Controller.clearChat trims both together to keep that pairing. readContacts and readGroups
 * append without clearing, so clearContacts or clearGroups runs first when a list is replaced.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** The chat lines, the popped-up text, the known units, contacts and the open panels. */
public class ChatBox {
    private static ChatBox instance;
    public Vector lines = new Vector();
    public Vector colors = new Vector();
    public String shown;
    public String name;
    public boolean visible;
    public Hashtable units = new Hashtable();
    public Vector contacts = new Vector();
    public Vector groups = new Vector();
    public Object activeBattle;
    public Object activePanel;
    public Object overlay;

    public static ChatBox getInstance() {
        if (instance == null) {
            instance = new ChatBox();
        }
        return instance;
    }

    public void addMessage(String text, int color) {
        lines.addElement(text);
        // Boxed because a Vector stores objects, not ints.
        colors.addElement(new Integer(color));
        ScreenManager.getInstance().refresh();
    }

    public void addLine(String text) {
        addMessage(text, 0xFFFFFF);
    }

    public void show(String text) {
        shown = text;
        ScreenManager.getInstance().refresh();
    }

    /**
     * With keep false the popped-up text is dropped; with true nothing changes.
     */
    public void reset(boolean keep) {
        if (!keep) {
            shown = null;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Units without a name are skipped; a second unit with the same name replaces the first.
     */
    public void register(Unit u) {
        if (u.name != null) {
            units.put(u.name, u);
        }
    }

    public void clearContacts() {
        contacts.removeAllElements();
    }

    public void clearGroups() {
        groups.removeAllElements();
    }

    public void readContacts(DataInputStream in) throws IOException {
        // The count is a signed byte, so a value above 127 reads as negative and the loop adds
        // nothing.
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            Entry e = new Entry();
            e.id = in.readInt();
            e.name = in.readUTF();
            // Only the byte 1 means online; any other value is offline.
            e.online = in.readByte() == 1;
            contacts.addElement(e);
        }
    }

    public void readGroups(DataInputStream in) throws IOException {
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            groups.addElement(in.readUTF());
        }
    }
}
