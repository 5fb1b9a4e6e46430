package unnamed;

/** Command codes sent to the server. */
public class Commands {
    public static int code;
}
