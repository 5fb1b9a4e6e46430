package unnamed;

/** The client's protocol version. */
public class Client {
    public static int version;
}
