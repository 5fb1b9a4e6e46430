/*
 * Lazily created text box singleton; setText stores the text and asks ScreenManager to redraw,
 * while type has no setter and is only a field.
 */
package unnamed;

/** The text input box. */
public class Input {
    private static Input instance;
    public byte type;
    public String text;

    public static Input getInstance() {
        if (instance == null) {
            instance = new Input();
        }
        return instance;
    }

    public void setText(String text) {
        this.text = text;
        ScreenManager.getInstance().refresh();
    }
}
