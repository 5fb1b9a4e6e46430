package unnamed;

/** The loading screen; it exists once screen 6 was opened. */
public class Loading {
    private static Loading instance;
    public int percent;

    public static Loading getInstance() {
        return instance;
    }

    public static void open() {
        if (instance == null) {
            instance = new Loading();
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
        ScreenManager.getInstance().refresh();
    }
}
