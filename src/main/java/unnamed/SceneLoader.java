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

    public void enterWorld() {
        scene = 1;
        ScreenManager.getInstance().setScreen((byte)2);
    }

    public void enterLogin() {
        scene = 0;
        ScreenManager.getInstance().setScreen((byte)1);
    }
}
