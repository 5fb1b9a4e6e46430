/*
 * A shared holder of the current tileset name, which load only stores, plus a log that prints to
 * standard output only while ScreenManager's debug mode is on.
 */
package unnamed;

/**
 * The tileset in use, and the map loader's log.
 */
public class Tiles {

    private static Tiles instance;

    public String tileset;

    public static Tiles getInstance() {
        if (instance == null) {
            instance = new Tiles();
        }
        return instance;
    }

    public void load(String tileset) {
        this.tileset = tileset;
    }

    public void log(String text) {
        if (ScreenManager.getInstance().debugMode) {
            System.out.println(text);
        }
    }
}
