package unnamed;

/** The boot step: shows the game's canvas. */
public class Boot {
    static Object screen;

    static void init() {
        screen = null;
        Display.getInstance().init();
    }
}
