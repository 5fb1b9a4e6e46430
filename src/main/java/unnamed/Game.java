/*
 * MIDlet entry point: the constructor records the instance, and startApp installs a
 * PacketProcessor as the session listener, shows the canvas and connects to the configured address
 * and port. destroyApp closes the session.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the packet processor, shows the canvas and connects to the server. */
public class Game extends MIDlet {
    public static TextTable texts = new TextTable("/texts.txt");
    private static Game instance;
    public boolean loaded;
    public boolean waiting;
    public int frameDelay = 100;
    public int initialState;
    public int state;

    public Game() {
        instance = this;
    }

    public static Game getInstance() {
        return instance;
    }

    protected void startApp() {
        // A listener already in place means startApp has run before, for example after a pause, so
        // the connection is not opened twice.
        if (Session.listener != null) {
            return;
        }
        Session.listener = new PacketProcessor();
        Display.getInstance().init();
        Session.connect(setting("server.address", "127.0.0.1"), setting("server.port", "9000"), Session.listener);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Session.close();
    }

    /**
     * Checks the application properties first, then the system properties, and falls back to def
     * when neither has the name.
     */
    String setting(String name, String def) {
        String value = getAppProperty(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        return value != null ? value : def;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void showMessage(byte type, String text) {
        ScreenManager.getInstance().setScreen((byte)7);
        MessageBox.getInstance().show(type, text, (byte)2);
    }

    static void print(String text) {
        System.out.println(text);
    }
}
