/*
 * Holds a single message box, which open creates once and close discards, so getInstance returns
 * null while none is open. Each show overload ends in show(title, text), which repaints.
 */
package unnamed;

/** The message box; it exists only while it is open. */
public class MessageBox {
    private static MessageBox instance;
    public byte type;
    public byte mode;
    public String title;
    public String text;

    public static MessageBox getInstance() {
        return instance;
    }

    public static void open() {
        if (instance == null) {
            instance = new MessageBox();
        }
    }

    public static void close() {
        instance = null;
    }

    public void show(String text) {
        // A text alone clears any earlier title to null.
        show(null, text);
    }

    public void show(String title, String text) {
        this.title = title;
        this.text = text;
        ScreenManager.getInstance().refresh();
    }

    public void show(byte type, String text, byte mode) {
        this.type = type;
        this.mode = mode;
        show(null, text);
    }
}
