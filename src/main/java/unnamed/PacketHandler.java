package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Dispatches one incoming message by its type code, reads its payload from the stream in wire
 * order and applies it to the shared singletons. Each case must read exactly the fields the sender
 * wrote, in the same order, including values it then throws away.
 */
public class PacketHandler {

    /**
     * Captured once in the constructor, so a later reassignment of Game.texts is not seen by this
     * handler.
     */
    private TextTable texts;

    public PacketHandler(){
        this.texts = Game.texts;
    }

    /**
     * The length argument is used as the message type and is returned unchanged on every path,
     * including the early returns and after an exception.
     */
    public short handlePacket(DataInputStream stream, short length) {
        short type = length;

        // Any exception, such as a short read, a negative array size or a bad index, is caught
        // below and printed. Fields already assigned before the failure stay assigned.
        try {
            DataInputStream in = stream;
            switch(type){
                case 755: {
                    String message = in.readUTF();
                    String latest = in.readUTF();

                    // The update URL is stored before the version check, so both outcomes below
                    // see it.
                    Config.updateUrl = in.readUTF();
                    // The versions are compared as plain strings. When the local version is equal
                    // or later, text 14 goes in box 120; otherwise text 15 goes in box 110.
                    if(Config.version.compareTo(latest) >= 0) {
                        String text = this.texts.get(14) + message;

                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)120, text, (byte)2);
                        break;
                    }
                    String text = this.texts.get(15) + message;

                    ScreenManager.getInstance().setScreen((byte)7);
                    MessageBox.getInstance().show((byte)110, text, (byte)2);
                }
                break;
                case 756: {
                    String address = in.readUTF();
                    String port = in.readUTF();

                    // The redirect flag is set before connecting, so the new connection already
                    // sees it.
                    Session.setRedirected(true);
                    Session.connect(address, port, Session.listener);
                }
                break;
                case 1033: {
                    int actorId = in.readInt();
                    byte status = in.readByte();
                    int x = in.readInt();
                    int y = in.readInt();

                    if(World.getInstance().units != null) {
                        Unit actor = (Unit)World.getInstance().units.get(new Integer(actorId));

                        if(actor != null) {
                            // fromX and toX both take x, so there is no horizontal slide. fromY
                            // only follows when syncY is set, so without it the vertical move
                            // still animates from the old row.
                            actor.status = status;
                            actor.toX = x;
                            actor.fromX = x;
                            if(actor.syncY) {
                                actor.fromY = y;
                            }
                            actor.toY = y;
                            actor.animate((byte)3, (byte)3);
                            // The status line appears in chat only for the player's own hero.
                            if(actor.id == Hero.hero.id) {
                                ChatBox.getInstance().addMessage(Config.statusPrefix + StatusText.of(status), 16642234);
                            }
                        }
                    }
                }
                break;
                case 1040: {
                    int actorId = in.readInt();
                    int fromX = in.readInt();
                    int toX = in.readInt();
                    int toY = in.readInt();
                    int fromY = in.readInt();
                    byte tileX = in.readByte();
                    byte tileY = in.readByte();
                    // All seven fields are read before the lookup, so the stream stays aligned
                    // even when the actor is unknown.
                    Unit actor = (Unit)World.getInstance().units.get(new Integer(actorId));

                    if(actor != null) {
                        // A new position is applied only in state 5. The target is cleared for any
                        // known actor.
                        if(actor.state == 5) {
                            actor.fromX = fromX;
                            actor.toX = toX;
                            actor.toY = toY;
                            actor.fromY = fromY;
                            actor.setCell(tileX, tileY);
                            if(actor.id == Hero.hero.id) {
                                GameMap.getInstance().centerOn((int)Hero.hero.x, (int)Hero.hero.y);
                                Controller.getInstance().pendingName = null;
                            }
                            actor.dirty = true;
                        }
                        actor.targetId = -1;
                    }
                }
                break;
                case 5121: {
                    String msg1 = in.readUTF();

                    // The world is marked loaded and the game state reset before the message box,
                    // in both login modes.
                    World.getInstance().loaded = true;

                    Game.getInstance().setState(Game.getInstance().initialState);

                    // In login mode 1 the server's own text is shown and any open menu is closed.
                    // Otherwise the fixed text 16 is shown and the server text is ignored.
                    if(Config.loginMode != 1) {
                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)7, this.texts.get(16), (byte)2);
                    } else {
                        if(Menu.getInstance() != null) {
                            Menu.getInstance().close();
                        }

                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)7, msg1, (byte)2);
                    }
                    break;
                }
                case 10769: {
                    // This is a signed byte count; a negative value throws when the array is
                    // created, which aborts the whole update.
                    byte c = in.readByte();

                    GameMap.getInstance().obstacles = null;
                    GameMap.getInstance().images = null;

                    short[] ids = new short[c];
                    GameMap.getInstance().obstacles = new Vector();
                    GameMap.getInstance().images = new Hashtable();
                    for(int i = 0;i < c;i++) {
                        new Obstacle();
                        short v = in.readShort();

                        ids[i] = v;
                        // Only images that load are stored, keyed by their id. A missing image
                        // leaves no entry.
                        Image img = Sprites.loadImage(v + "", "building");

                        if(img != null) {
                            GameMap.getInstance().images.put(new Integer((int)v), img);
                        }
                    }
                    short count = in.readShort();

                    for(int i = 0;i < count;i++) {
                        short kind = in.readShort();
                        // The direction arrives as a short and keeps only its low byte.
                        byte dir = (byte)in.readShort();
                        short cell = in.readShort();
                        Obstacle well = new Obstacle();

                        well.setType(kind);
                        well.setDir(dir);
                        well.setCell(cell);
                        GameMap.getInstance().obstacles.addElement(well);
                    }
                    // Flag bytes are laid out row by row. With 20 columns, byte 45 lands in row 2,
                    // column 5. Bytes past rows*cols are ignored, and cells with no byte stay 0.
                    int size = in.readShort();
                    byte[] data = new byte[size];

                    in.readFully(data);
                    byte[][] flags = new byte[GameMap.getInstance().rows][GameMap.getInstance().cols];
                    int cellCount = GameMap.getInstance().rows * GameMap.getInstance().cols;

                    for(int i = 0;i < data.length && i < cellCount;i++) {
                        byte flag = data[i];

                        flags[i / GameMap.getInstance().cols][i % GameMap.getInstance().cols] = flag;
                    }
                    if(GameMap.getInstance().obstacles != null && !GameMap.getInstance().obstacles.isEmpty()) {
                        for(int i = 0;i < GameMap.getInstance().obstacles.size();i++) {
                            Obstacle well = (Obstacle)GameMap.getInstance().obstacles.elementAt(i);

                            // An obstacle whose row or column falls outside the grid keeps
                            // whatever flag it had.
                            if(well.getRow() >= 0 && well.getRow() < flags.length && well.getCol() >= 0 && well.getCol() < flags[well.getRow()].length) {
                                well.setFlag(flags[well.getRow()][well.getCol()]);
                            }
                            GameMap.getInstance().obstacles.setElementAt(well, i);
                        }
                    }
                    break;
                }
                case 10770: {
                    short mapId = in.readShort();

                    short updateFlags = in.readShort();

                    // The refresh is ignored unless it targets the map currently loaded.
                    if(mapId == GameMap.getInstance().currentMapId) {
                        GameMap.getInstance().load(updateFlags);
                    }
                    break;
                }
                case 10765: {
                    byte ballId = in.readByte();

                    // Counts are signed bytes, so a value above 127 arrives negative and skips its
                    // block. The building count below is only present on the wire when this sprite
                    // count is positive.
                    if(ballId > 0) {
                        // reserve returns the first cell index for the new buildings. Building j
                        // writes its frame and padding into row listener + j.
                        short listener = ScreenManager.getInstance().reserve((short)ballId);
                        byte v = 0;

                        for(;v < ballId;v += 1) {
                            short[] sprite = new short[6];

                            sprite[0] = in.readShort();
                            sprite[1] = in.readShort();
                            // Slot 2 is always 0 for these sprites. Slots 3 and 5 come from single
                            // bytes.
                            sprite[2] = 0;
                            sprite[3] = (short)in.readByte();
                            sprite[4] = in.readShort();
                            sprite[5] = (short)in.readByte();
                            Sprites.getInstance().addSprite(sprite);
                        }
                        v = in.readByte();
                        for(byte j = 0;j < v;j += 1) {
                            Building modifiedItem = new Building();
                            int oldId = in.readInt();
                            byte padding = in.readByte();
                            byte frame = in.readByte();

                            modifiedItem.setLocation(oldId, padding, frame);
                            modifiedItem.id = oldId;
                            modifiedItem.label = in.readUTF();
                            modifiedItem.setSprite((short)modifiedItem.id, (short)oldId, (short)oldId, false);
                            modifiedItem.visible = true;
                            modifiedItem.solid = false;
                            modifiedItem.layer = Config.defaultLayer;
                            GameMap.getInstance().cells[listener + j][0] = frame;
                            GameMap.getInstance().cells[listener + j][1] = padding;
                            Controller.getInstance().add(modifiedItem);
                        }
                    }
                    // The NPC count is always read, whether or not the sprite block was present.
                    ballId = in.readByte();
                    if(ballId > 0) {
                        // The NPC table and the flag grid are created together on the first NPC
                        // batch only.
                        if(World.getInstance().npcs == null) {
                            World.getInstance().npcs = new Hashtable();
                            GameMap.getInstance().flags = new byte[GameMap.getInstance().rows][GameMap.getInstance().cols];
                        }
                        for(byte v = 0;v < ballId;v += 1) {
                            Npc npc = new Npc();

                            npc.id = in.readInt();
                            npc.kind = 2;
                            byte padding = in.readByte();
                            byte frame = in.readByte();

                            npc.name = in.readUTF();
                            npc.setPosition(padding, frame);
                            npc.setDirection((short)1);
                            Controller.getInstance().add(npc);
                        }
                    }
                    // There are two passes: pass 0 uses the main tileset and pass 1 the alternate
                    // one. In each pass the layer count is only on the wire when the sprite update
                    // count is positive.
                    for(byte pass = 0;pass < 2;pass += 1) {
                        Tiles.getInstance().load(pass == 0 ? Config.tilesetMain : Config.tilesetAlt);
                        byte padding = in.readByte();

                        if(padding > 0) {
                            for(byte frame = 0;frame < padding;frame += 1) {
                                short[] v = new short[6];
                                short layerIndex = in.readShort();
                                short offset = in.readShort();
                                byte oldMode = in.readByte();
                                short value = in.readShort();
                                byte mode = in.readByte();

                                v[0] = layerIndex;
                                // Slots 0 and 1 both take the layer index.
                                v[1] = layerIndex;
                                v[2] = offset;
                                v[3] = (short)oldMode;
                                v[4] = value;
                                v[5] = (short)mode;
                                Sprites.getInstance().updateSprite(v);
                            }
                            padding = in.readByte();
                            for(byte frame = 0;frame < padding;frame += 1) {
                                PacketProcessor.getInstance().readNpc(in, pass == 0);
                            }
                        }
                    }
                    break;
                }
                case 24_082: {
                    byte active = in.readByte();
                    if(active == 0) {
                        Controller.getInstance().soundLevel = 0;
                    } else {
                        Controller.getInstance().soundLevel = active;
                    }
                }
                break;
                case 6_662: {
                    byte v3 = in.readByte();
                    byte mode = in.readByte();
                    int pid = in.readInt();

                    // The message applies only while the world's screen is current, and only to
                    // the newest task owned by the sender. Otherwise the payload is read and
                    // dropped.
                    if(World.getInstance().screenId == World.getInstance().screen.id) {
                        Task v1 = (Task)World.getInstance().taskStack.elementAt(World.getInstance().taskStack.size() - 1);

                        if(v1.npcType != v3) {
                            return length;
                        }
                        PacketProcessor.getInstance().clearTransient();
                        switch(v1.type) {
                            case 12:
                                if(World.getInstance().listData != null) {
                                    // In mode 0 pid is a list index and an out-of-range index is
                                    // ignored. In any other mode pid is matched against entry keys
                                    // and only the first match is removed.
                                    if(mode == 0) {
                                        if(pid < 0 || pid >= World.getInstance().listData.size()) {
                                            // This break leaves the task-type switch, so nothing
                                            // more is done for this message.
                                            break;
                                        }
                                        World.getInstance().listData.removeElementAt((int)pid);
                                        if(Battle.getInstance().hasChanged()) {
                                            Battle.getInstance().count = (short)World.getInstance().listData.size();
                                            Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                        }
                                    } else {
                                        short actionId = (short)World.getInstance().listData.size();

                                        for(short key = 0;key < actionId;key++) {
                                            if(((Slot)World.getInstance().listData.elementAt((int)key)).id == pid) {
                                                World.getInstance().listData.removeElementAt((int)key);
                                                if(Battle.getInstance().hasChanged()) {
                                                    Battle.getInstance().count = (short)World.getInstance().listData.size();
                                                    Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if(World.getInstance().shopItems != null && !World.getInstance().shopItems.isEmpty()) {
                                    // Items are only removed in mode 1. When the last item goes,
                                    // the table becomes null and the battle state is reset to (1,
                                    // 100, 2).
                                    if(mode == 1) {
                                        World.getInstance().shopItems.remove(new Integer(pid));
                                        if(World.getInstance().shopItems.isEmpty()) {
                                            World.getInstance().shopItems = null;
                                            Battle.getInstance().setState(1, 100, 2);
                                        }
                                    }
                                }
                                break;
                            case 17:
                                if(World.getInstance().listData != null) {
                                    if(mode == 0) {
                                        if(pid < 0 || pid >= World.getInstance().listData.size()) {
                                            break;
                                        }
                                        World.getInstance().listData.removeElementAt((int)pid);
                                        if(Battle.getInstance().hasChanged()) {
                                            Battle.getInstance().count = (short)World.getInstance().listData.size();
                                            Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                        }
                                    } else {
                                        for(short idx = 0;idx < World.getInstance().listData.size();idx++) {
                                            if(((Reward)World.getInstance().listData.elementAt((int)idx)).id == pid) {
                                                World.getInstance().listData.removeElementAt((int)idx);
                                                if(Battle.getInstance().hasChanged()) {
                                                    Battle.getInstance().count = (short)World.getInstance().listData.size();
                                                    Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case -12:
                                if(World.getInstance().listData != null) {
                                    if(mode == 0) {
                                        if(pid < 0 || pid >= World.getInstance().listData.size()) {
                                            break;
                                        }
                                        // The key is taken before removal so the matching Battle
                                        // entry can be found next. When the entries run out they
                                        // become null, the state is reset and the method returns.
                                        int key = ((Slot)World.getInstance().listData.elementAt((int)pid)).id;

                                        World.getInstance().listData.removeElementAt((int)pid);
                                        Battle.getInstance().hasChanged();
                                        for(byte i = 0;i < Battle.getInstance().entries.size();i++) {
                                            if(key == ((Slot)Battle.getInstance().entries.elementAt((int)i)).id) {
                                                Battle.getInstance().entries.removeElementAt((int)i);
                                                if(Battle.getInstance().entries.isEmpty()) {
                                                    Battle.getInstance().entries = null;
                                                    Battle.getInstance().setState(1, 100, 2);
                                                    return length;
                                                }
                                                Battle.getInstance().count = (short)Battle.getInstance().entries.size();
                                                Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                break;
                                            }
                                        }
                                    } else {
                                        for(short idx = 0;idx < World.getInstance().listData.size();idx++) {
                                            if(((Slot)World.getInstance().listData.elementAt((int)idx)).id == pid) {
                                                World.getInstance().listData.removeElementAt((int)idx);
                                                if(Battle.getInstance().hasChanged()) {
                                                    Battle.getInstance().count = (short)World.getInstance().listData.size();
                                                    Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                }
                                                break;
                                            }
                                        }
                                        // The Battle entries are searched separately from the
                                        // world slots, so a key present in only one list still
                                        // removes its entry.
                                        for(short idx = 0;idx < Battle.getInstance().entries.size();idx++) {
                                            if(((Slot)Battle.getInstance().entries.elementAt((int)idx)).id == pid) {
                                                Battle.getInstance().entries.removeElementAt((int)idx);
                                                if(Battle.getInstance().entries.isEmpty()) {
                                                    Battle.getInstance().entries = null;
                                                    Battle.getInstance().setState(1, 100, 2);
                                                    break;
                                                }
                                                Battle.getInstance().count = (short)Battle.getInstance().entries.size();
                                                Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                if(World.getInstance().listData != null && !World.getInstance().listData.isEmpty()) {
                                    if(mode == 0) {
                                        if(pid < 0 || pid >= World.getInstance().listData.size()) {
                                            break;
                                        }
                                        World.getInstance().listData.removeElementAt((int)pid);
                                        if(Battle.getInstance().hasChanged()) {
                                            Battle.getInstance().count = (short)World.getInstance().listData.size();
                                            Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                        }
                                    } else {
                                        short actionId = (short)World.getInstance().listData.size();

                                        for(short idx = 0;idx < actionId;idx++) {
                                            // For the other task types the slots hold Item objects
                                            // and are matched on id.
                                            if(((Item)World.getInstance().listData.elementAt((int)idx)).id == pid) {
                                                World.getInstance().listData.removeElementAt((int)idx);
                                                if(Battle.getInstance().hasChanged()) {
                                                    if(v1.type == 16) {
                                                    }
                                                    Battle.getInstance().count = (short)World.getInstance().listData.size();
                                                    Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                break;
                case 24_834: {
                    byte v = in.readByte();
                    if(v == 1) {
                        int tileX = in.readInt();
                        String info3 = in.readUTF();

                        // The id is stored even when the access check below fails and no box is
                        // shown.
                        World.getInstance().pendingId = tileX;
                        if(Controller.getInstance().checkAccess((byte)13, (byte)2)) {
                            MessageBox.getInstance().show((byte)13, info3 + Config.suffix, (byte)2);
                        }
                        break;
                    }
                    // Subtype 2 hands its fields to applyOffer. Subtype 3 discards one byte and
                    // locks. Any other subtype reads nothing after the leading byte.
                    if(v == 2) {
                        int tileX = in.readInt();
                        byte info3 = in.readByte();
                        byte mapIndex = in.readByte();
                        short regionIndex = in.readShort();

                        Controller.getInstance().applyOffer(tileX, info3, mapIndex, regionIndex);
                        break;
                    }
                    if(v == 3) {
                        in.readByte();

                        Controller.getInstance().setLocked(true);
                        break;
                    }
                }
                break;
                case 11_557: {
                    int bubbleId = in.readInt();
                    byte frame = in.readByte();
                    byte info3 = in.readByte();
                    Bubble bubble = (Bubble)World.getInstance().bubbles.get(new Integer(bubbleId));

                    if(bubble != null) {
                        // The first byte goes to tone and the second to frame.
                        bubble.tone = frame;
                        bubble.frame = info3;
                        bubble.animate((byte)3, (byte)5);
                    }
                }
                break;
                case 11_552: {
                    int bubbleId = in.readInt();
                    String info3 = in.readUTF();
                    Bubble bubble = (Bubble)World.getInstance().bubbles.get(new Integer(bubbleId));

                    if(bubble != null) {
                        bubble.setText(info3);
                    }
                }
                break;
                case 10_772: {
                    // When offline or the session state is not 0, the two bytes are left unread.
                    if(Session.state != 0 || !Session.online) {
                        break;
                    }
                    // Because the timer is cleared first, a nonzero first byte always starts a
                    // fresh Timer.
                    World.getInstance().timer = null;
                    byte info = in.readByte();
                    byte frame = in.readByte();
                    if(!Session.online) {
                        break;
                    }
                    if(info != 0) {
                        if(World.getInstance().timer == null) {
                            World.getInstance().timer = new Timer();
                        }
                        World.getInstance().timer.start(info, frame);
                        break;
                    }
                    if(World.getInstance().timer == null) {
                        break;
                    }
                    World.getInstance().timer.stop();
                }
                break;
                case 10_771: {
                    // The string is read only to keep the stream aligned.
                    in.readUTF();

                    // Both screens can be opened for one message; screen 6 is opened last.
                    if(MessageBox.getInstance() != null && MessageBox.getInstance().type == 10) {
                        ScreenManager.getInstance().open(7);
                    }
                    if(World.getInstance().dialog != null) {
                        ScreenManager.getInstance().open(6);
                    }
                }
                break;
                case 7_577: {
                    // loading stays false while the three arrays are rebuilt and only becomes true
                    // before the map name is read. A failure in between leaves it false.
                    World.getInstance().loading = false;
                    byte info = in.readByte();

                    World.getInstance().idCount = (byte)info;
                    World.getInstance().ids = new int[info];
                    for(byte frame = 0;frame < info;frame++) {
                        World.getInstance().ids[frame] = in.readInt();
                    }
                    byte info2 = in.readByte();

                    World.getInstance().priceCount = info2;
                    World.getInstance().prices = new int[info2];
                    for(byte frame = 0;frame < info2;frame++) {
                        World.getInstance().prices[frame] = in.readInt();
                    }
                    byte countCount = in.readByte();

                    World.getInstance().countCount = countCount;
                    World.getInstance().counts = new int[countCount];
                    for(byte frame = 0;frame < countCount;frame++) {
                        World.getInstance().counts[frame] = in.readInt();
                    }
                    World.getInstance().loading = true;
                    String s = in.readUTF();

                    World.getInstance().mapName = s;
                }
                break;
                case 7_449: {
                    World.getInstance().stamina = in.readByte();
                    World.getInstance().hunger = in.readByte();
                    World.getInstance().thirst = in.readByte();
                    World.getInstance().mood = in.readByte();
                    // Energy copies whichever stat matches the first set flag, checked in the
                    // order 10, 36, 37, 39. With a panel open, no items and energy of at least 40,
                    // the battle state is reset.
                    if(Controller.getInstance().isOpen(10)) {
                        World.getInstance().energy = World.getInstance().stamina;
                        if(ChatBox.getInstance().activePanel != null && World.getInstance().shopItems == null && World.getInstance().energy >= 40) {
                            Battle.getInstance().setState(1, 100, 2);
                        }
                    } else if(Controller.getInstance().isOpen(36)) {
                        World.getInstance().energy = World.getInstance().hunger;
                        if(ChatBox.getInstance().activePanel != null && World.getInstance().shopItems == null && World.getInstance().energy >= 40) {
                            Battle.getInstance().setState(1, 100, 2);
                        }
                    } else if(Controller.getInstance().isOpen(37)) {
                        World.getInstance().energy = World.getInstance().thirst;
                        if(ChatBox.getInstance().activePanel != null && World.getInstance().shopItems == null && World.getInstance().energy >= 40) {
                            Battle.getInstance().setState(1, 100, 2);
                        }
                    } else if(Controller.getInstance().isOpen(39)) {
                        World.getInstance().energy = World.getInstance().mood;
                        if(ChatBox.getInstance().activePanel != null && World.getInstance().shopItems == null && World.getInstance().energy >= 40) {
                            Battle.getInstance().setState(1, 100, 2);
                        }
                    }
                }
                break;
                case 7_446: {
                    Item item = new Item();

                    item.slotKey = in.readShort();
                    item.name = in.readUTF();
                    item.type = in.readByte();
                    // The color is indexed by the item type, so a type outside Config.colors
                    // throws and the item is never added.
                    item.color = Config.colors[item.type];
                    item.quantity = (short)in.readByte();
                    item.pos = in.readShort();
                    item.desc = in.readUTF();
                    item.level = in.readByte();
                    // uid and id hold the same value.
                    item.uid = (item.id = in.readInt());
                    item.weight = in.readShort();
                    // The screen is opened before the item is added.
                    if(ChatBox.getInstance().activePanel != null) {
                        ScreenManager.getInstance().open((int)Battle.getInstance().screenIndex);
                    }
                    PacketProcessor.getInstance().addItem(item);
                }
                break;
                case 7_475: {
                    byte result = in.readByte();

                    if(result == 1) {
                        // The price index is the menu's current selection. The message joins texts
                        // 8, 9 and 10 around the item name and price.
                        Item item = (Item)World.getInstance().shopItems.get(new Integer(World.getInstance().selection.getIndex()));
                        String string = item.name;
                        byte frame = Battle.getInstance().menu.getSelected();
                        int i = World.getInstance().prices[(int)frame];

                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)101, this.texts.get(8) + string + this.texts.get(9) + i + this.texts.get(10), (byte)2);
                    }
                }
                break;
                case 7_456: {
                    // The item is looked up before the result byte, so it is taken from the map
                    // whether or not removal succeeds.
                    Item item = (Item)World.getInstance().shopItems.get(new Integer(World.getInstance().selection.getIndex()));

                    if(in.readByte() == 1) {
                        World.getInstance().shopItems.remove(new Integer(World.getInstance().selection.getIndex()));
                        Controller.getInstance().clear();
                        if(Controller.getInstance().isOpen(10)) {
                            Battle.getInstance().select(World.getInstance().targetX, Battle.getInstance().selectedIndex);
                        }
                    }
                    // These four fields are read and discarded to keep the stream aligned.
                    in.readInt();
                    in.readByte();
                    in.readShort();
                    in.readShort();
                    item.info = in.readUTF();
                    byte v = in.readByte();

                    // dataLength is stored as received. When it is 0 or negative, the previous
                    // data array is kept.
                    item.dataLength = v;
                    if(v > 0) {
                        item.data = new byte[v];
                        for(int v2 = 0;v2 < v;v2++) {
                            item.data[v2] = in.readByte();
                        }
                    }
                    if(World.getInstance().refreshPending) {
                        if(Battle.getInstance().state() == 11) {
                            Battle.getInstance().menu.refresh();
                        }
                        World.getInstance().refreshPending = false;
                    }
                }
                break;
                case 7_476: {
                    byte v = in.readByte();
                    String info = in.readUTF();

                    ScreenManager.getInstance().setScreen((byte)7);
                    // Result 0 uses box 113 and any other result uses box 112.
                    if(v == 0) {
                        MessageBox.getInstance().show((byte)113, info, (byte)2);
                    } else {
                        MessageBox.getInstance().show((byte)112, info, (byte)2);
                    }
                }
                break;
                case 7_682: {
                    String username = in.readUTF();
                    String info = in.readUTF();
                    int color = in.readInt();
                    byte type2 = in.readByte();

                    // Only type 1 is shown plain. Other types get "*" and the type number
                    // appended.
                    if(type2 == 1) {
                        ChatBox.getInstance().addMessage(username + info, color);
                    } else {
                        ChatBox.getInstance().addMessage(username + info + "*" + type2, color);
                    }
                }
                break;
                case 6_661: {
                    PacketProcessor.getInstance().refreshPanel();
                }
                break;
                case 6_659: {
                    byte v = in.readByte();
                    // The item is read before the flag check, so the stream stays aligned even
                    // when the item is not applied.
                    Item item = PacketProcessor.getInstance().readGoods(in, true);
                    boolean allowed = Controller.getInstance().isOpen(v);

                    if(allowed && World.getInstance().shopItems != null) {
                        PacketProcessor.getInstance().clearTransient();
                        // The old entry is removed before placing and the new item is put back
                        // under the same index afterwards.
                        World.getInstance().shopItems.remove(new Integer(item.index));
                        Controller.getInstance().placeItem(item.position, ScreenManager.getViewport());

                        World.getInstance().shopItems.put(new Integer(item.index), item);
                    }
                }
                break;
                case 3_601: {
                    String nickname = in.readUTF();
                    byte v1 = in.readByte();
                    byte v2 = in.readByte();
                    int level = in.readInt();
                    int tmp = in.readInt();
                    short timeout = in.readShort();

                    // All fields are read before this check, so a hero outside state 5 drops the
                    // message cleanly.
                    if(Hero.hero.state != 5) {
                        return length;
                    }
                    World.startTime = System.currentTimeMillis();
                    // The timeout is in seconds; 30 becomes 30000 ms. The largest short, 32767,
                    // gives 32767000, which still fits in an int.
                    World.duration = timeout * 1000;
                    World.remaining = World.duration;
                    // The text is built from the previous pending name and value before
                    // pendingName is overwritten below, so this line must stay above that
                    // assignment.
                    World.timerText = Controller.getInstance().pendingName + Controller.getInstance().pending;
                    Controller.getInstance().pendingName = nickname;
                    Controller.getInstance().kind = v1;
                    Controller.getInstance().flag = v2;
                    Controller.getInstance().amount = level;
                    Controller.getInstance().extra = tmp;
                    World.getInstance().timerActive = true;
                    Controller.getInstance().setMode((byte)6);
                }
                break;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return length;
    }

}
