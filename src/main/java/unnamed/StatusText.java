package unnamed;

/** Display texts of status codes. */
public class StatusText {
    public static String of(byte status) {
        return Game.texts.get(50 + status);
    }
}
