package unnamed;

/** Switches between the login scene and the world. */
public class SceneLoader {
    private static SceneLoader instance;
    public byte scene;

    public static SceneLoader getInstance() {
        if (instance == null) {
            instance = new SceneLoader();
        }
        return instance;
    }

    /** The hero, placed on the map, stands in the live state 5 like any live unit. */
    public void enterWorld() {
        scene = 1;
        Hero.hero.setState((byte)5, Hero.hero.stance);
        ScreenManager.getInstance().setScreen((byte)2);
    }

    public void enterLogin() {
        scene = 0;
        ScreenManager.getInstance().setScreen((byte)1);
    }
}
