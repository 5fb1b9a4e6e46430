package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The client's shared state: the map's units, monsters, buildings and NPCs, the open dialogs and lists.
 */
public class World {

    private static World instance;

    public static String debugPrefix;
    public static String loginTitle;
    public static String loginBody;
    public static String loginNotice;
    public static boolean messageShown;
    public static boolean noticeShown;
    public static byte[] typeCounts;
    public static byte[] flagCounts;
    public static long startTime;
    public static int duration;
    public static int remaining;
    public static String timerText;

    public Hashtable units = new Hashtable();
    public Hashtable bubbles;
    public Hashtable buildings = new Hashtable();
    public Hashtable npcs;
    public Hashtable objects;
    public Vector actions = new Vector();
    public byte count;
    public boolean petSpawned;

    /** The open dialogs, newest last, and the list and the shop goods the newest one shows. */
    public Vector taskStack;
    public Vector listData;
    public Hashtable shopItems;
    /** The target of the open dialog; null while none is open. */
    public Object dialog;
    /** The world's screen: the newest dialog (an empty one before any); the id of the dialog shown, -1 while none is. */
    public Task screen = new Task();
    public int screenId = -1;
    public boolean taskUpdated;
    public int taskStep;
    public String taskText;
    public byte taskX;
    public byte taskY;
    public byte listMode;
    public short listCount;
    public short listMax;
    public byte shopType;
    public byte categoryType;
    public String[] categoryNames;
    public Hashtable categoryItems;
    public Hashtable dropTables;
    public String[] dropNames;
    public byte[] dropTypes;
    public int dropIndex;
    public int tradeValue;
    public byte panelMode;
    public Object menu;
    public Vector menuLabels;
    public Vector menuIds;

    /** The skills, the bag and the other item tables. */
    public Vector slots = new Vector();
    public Vector hiddenSlots = new Vector();
    public Vector itemList = new Vector();
    public Vector newItems;
    public Hashtable bagItems = new Hashtable();
    public Hashtable extraItems;
    public Menu selection = new Menu();
    public byte targetX;
    public boolean refreshPending;
    public Vector entries = new Vector();

    public Vector cachedList;
    public Hashtable cachedTable;
    public Object cachedObject;
    public boolean needsReload;

    public Unit cursor;
    public Object cursorOwner;
    public Object pendingTarget;
    public int lockedTarget = -1;
    public int targetMode = -1;
    public int bubbleX;
    public int bubbleY;
    public int pendingId;

    public boolean loaded;
    public boolean loading;
    public boolean paused;
    public boolean needMapRefresh;
    public int lastActive;
    public Timer timer;
    public boolean timerActive;

    public byte idCount;
    public int[] ids;
    public byte priceCount;
    public int[] prices;
    public byte countCount;
    public int[] counts;
    public String mapName;

    public byte stamina;
    public byte hunger;
    public byte thirst;
    public byte mood;
    public byte energy;

    public static World getInstance() {
        if (instance == null) {
            instance = new World();
        }
        return instance;
    }
}
