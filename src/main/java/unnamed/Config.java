/*
 * Static settings shared by the client: version and login values, the server list arrays, the
 * shared-look switches that Battle reads, and colour lookup tables indexed by kind or channel.
 */
package unnamed;

/**
 * The client's settings and colour tables.
 */
public class Config {

    public static String version = "1.0.0";
    public static String updateUrl;
    public static byte loginMode;
    public static int loginCode;
    public static int mode;
    public static int loadStep;
    public static int pendingFlags;
    public static String playerName;
    public static String statusPrefix = "* ";
    public static String suffix = "?";

    public static boolean sharedBodies;
    public static boolean sharedWeapons;
    public static boolean sharedEffects;
    public static byte defaultLayer = 1;
    public static String tilesetMain = "main";
    public static String tilesetAlt = "alt";

    /**
     * These start empty; the four arrays are read together, with index i describing one server in
     * each.
     */
    public static String[] serverNames = new String[0];
    public static short[] serverIds = new short[0];
    public static boolean[] serverFlags = new boolean[0];
    public static byte[] serverStates = new byte[0];

    public static int attrCount;
    public static int[] attrIds;

    /**
     * Six entries, so valid indexes run from 0 to 5.
     */
    public static int[] qualityColors = {0xFFFFFF, 0x33CC33, 0x3399FF, 0xCC33FF, 0xFF9900, 0xFF3333};
    /**
     * Controller.addMessage looks up its battle message kind here, so kinds 1 to 4 map to entries
     * 1 to 4.
     */
    public static int[] colors = {0xFFFFFF, 0xFF3333, 0xFFFF00, 0x33CC33, 0x99CCFF, 0xFF9900};
    public static int[] mailColors = {0xFFFF00, 0x999999};
    /**
     * Thirteen colours, one for each entry of channelNames at the same index.
     */
    public static int[] channelColors = {0xFF99FF, 0xFFFFFF, 0x99FF99, 0x99CCFF, 0xFFCC66, 0xFF3333, 0xCCCCCC,
            0xCCCCCC, 0xCCCCCC, 0xCCCCCC, 0x66FFFF, 0xFFFFFF, 0xFF3333};
    public static String[] channelNames = {"Private", "World", "Map", "Team", "Guild", "System", "Trade",
            "Help", "Camp", "Battle", "Shout", "Say", "Notice"};
}
