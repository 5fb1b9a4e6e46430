/*
 * Decodes server messages from a DataInputStream and applies them to the client's shared singleton
 * state. handlePacket chooses a branch by the numeric packet type and reads that packet's fields
 * in the order and widths the server wrote them. It then updates World, GameMap, Controller,
 * Battle and the UI singletons ScreenManager, MessageBox and ChatBox. A branch reads only its own
 * fields, so the caller must position the stream at the start of the packet body. The only state
 * held here is the text table taken at construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds no per-packet state of its own, so each call reads one packet body from whatever stream it
 * is given.
 */
public class PacketHandler {

    /**
     * Text table looked up by numeric key; strings 8, 9, 10 and 14 to 16 are joined with server
     * data to build message box text.
     */
    private TextTable texts;

    /**
     * Copies the reference from Game.texts once, so Game.texts must already be assigned when this
     * object is built; a later reassignment of Game.texts is not seen here.
     */
    public PacketHandler(){
        this.texts = Game.texts;
    }

    /**
     * The type is returned unchanged on every path, including the early returns and after an
     * exception.
     */
    public short handlePacket(DataInputStream in, short type) {
        // Any exception thrown while reading or applying a packet, including an EOFException from
        // a short body, lands in the catch below; state that earlier lines of that branch already
        // changed stays changed.
        try {
            // Cases are unrelated packet kinds; a type that matches no case reads nothing from the
            // stream and changes no state.
            switch(type){
                case 755: {
                    // Version check packet: a notice, the latest version string and the update
                    // URL, read in that order.
                    String message = in.readUTF();
                    String latest = in.readUTF();

                    // Stored before the comparison, so the URL is set whichever box is shown next.
                    Config.updateUrl = in.readUTF();
                    // String.compareTo orders the versions character by character, not as numbers:
                    // with version "1.2" and latest "1.3" the result is negative and the update
                    // box (110, text 15) is shown; an equal or greater string gives box 120 with
                    // text 14.
                    if(Config.version.compareTo(latest) >= 0) {
                        String text = this.texts.get(14) + message;

                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)120, text, (byte)2);
                        // This break leaves the outer switch, so the update box below is skipped.
                        break;
                    }
                    String text = this.texts.get(15) + message;

                    ScreenManager.getInstance().setScreen((byte)7);
                    MessageBox.getInstance().show((byte)110, text, (byte)2);
                }
                break;
                case 756: {
                    // Redirect packet: host and port both arrive as strings and go to
                    // Session.connect together with the existing listener.
                    String address = in.readUTF();
                    String port = in.readUTF();

                    // Set ahead of the connect call, so the flag is already true while connect
                    // runs.
                    Session.setRedirected(true);
                    Session.connect(address, port, Session.listener);
                }
                break;
                case 1033: {
                    // Status update for one unit: id, status byte and a position that becomes both
                    // the start and the end of its movement, so the unit snaps to it rather than
                    // walking.
                    int actorId = in.readInt();
                    byte status = in.readByte();
                    int x = in.readInt();
                    int y = in.readInt();

                    // When the unit table is null the fields are still consumed and nothing is
                    // applied.
                    if(World.getInstance().units != null) {
                        Unit actor = (Unit)World.getInstance().units.get(new Integer(actorId));

                        if(actor != null) {
                            actor.status = status;
                            actor.toX = x;
                            actor.fromX = x;
                            // fromY is reset only for units with syncY set; the others keep their
                            // previous fromY while toY moves to y.
                            if(actor.syncY) {
                                actor.fromY = y;
                            }
                            actor.toY = y;
                            actor.animate((byte)3, (byte)3);
                            // Only the hero's own status changes are echoed to chat, as the status
                            // prefix plus the text for the status byte.
                            if(actor.id == Hero.hero.id) {
                                ChatBox.getInstance().addMessage(Config.statusPrefix + StatusText.of(status), 16642234);
                            }
                        }
                    }
                }
                break;
                case 1040: {
                    // Move packet; the wire order is fromX, toX, toY, fromY, then the target tile
                    // as two bytes.
                    int actorId = in.readInt();
                    int fromX = in.readInt();
                    int toX = in.readInt();
                    int toY = in.readInt();
                    int fromY = in.readInt();
                    byte tileX = in.readByte();
                    byte tileY = in.readByte();
                    Unit actor = (Unit)World.getInstance().units.get(new Integer(actorId));

                    if(actor != null) {
                        // Coordinates and tile are applied only when the unit is in state 5; in
                        // any state the unit's target is cleared to -1.
                        if(actor.state == 5) {
                            actor.fromX = fromX;
                            actor.toX = toX;
                            actor.toY = toY;
                            actor.fromY = fromY;
                            actor.setCell(tileX, tileY);
                            if(actor.id == Hero.hero.id) {
                                // When the hero moves, the map recenters on the hero's current x
                                // and y and the pending name in Controller is cleared.
                                GameMap.getInstance().centerOn(Hero.hero.x, Hero.hero.y);
                                Controller.getInstance().pendingName = null;
                            }
                            // dirty is set only after the new coordinates and cell are in place.
                            actor.dirty = true;
                        }
                        actor.targetId = -1;
                    }
                }
                break;
                case 5121: {
                    // Login result: marks the world loaded and returns the game to its initial
                    // state before any box is shown.
                    String message = in.readUTF();

                    World.getInstance().loaded = true;

                    Game.getInstance().setState(Game.getInstance().initialState);

                    // In login mode 1 the server's message is shown after closing any open menu;
                    // other modes ignore the server text and show text 16 instead. Both paths use
                    // box type 7 on screen 7.
                    if(Config.loginMode != 1) {
                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)7, this.texts.get(16), (byte)2);
                    } else {
                        if(Menu.getInstance() != null) {
                            Menu.getInstance().close();
                        }

                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)7, message, (byte)2);
                    }
                    break;
                }
                case 10769: {
                    // Map layout packet. Wire layout: an image count byte and that many image ids,
                    // an obstacle count short with kind, direction and cell as shorts for each
                    // obstacle, then a short length and that many flag bytes.
                    byte imageCount = in.readByte();

                    // The old obstacle list and image table are dropped and fresh ones created
                    // before reading, so a read failure partway through leaves only what was read
                    // so far.
                    GameMap.getInstance().obstacles = null;
                    GameMap.getInstance().images = null;

                    short[] ids = new short[imageCount];
                    GameMap.getInstance().obstacles = new Vector();
                    GameMap.getInstance().images = new Hashtable();
                    for(int i = 0;i < imageCount;i++) {
                        short imageId = in.readShort();

                        ids[i] = imageId;
                        // Images are loaded by the decimal id string from the "building" group; an
                        // id whose image comes back null gets no table entry.
                        Image img = Sprites.loadImage(imageId + "", "building");

                        if(img != null) {
                            GameMap.getInstance().images.put(new Integer(imageId), img);
                        }
                    }
                    short count = in.readShort();

                    for(int i = 0;i < count;i++) {
                        short kind = in.readShort();
                        // The direction travels as a two-byte short but only its low byte is kept;
                        // both bytes are still consumed, so the cell that follows stays aligned.
                        byte dir = (byte)in.readShort();
                        short cell = in.readShort();
                        Obstacle obstacle = new Obstacle();

                        obstacle.setType(kind);
                        obstacle.setDir(dir);
                        obstacle.setCell(cell);
                        GameMap.getInstance().obstacles.addElement(obstacle);
                    }
                    // The flag length is a signed short, so at most 32767; the whole block is read
                    // even when it is longer than the map.
                    int size = in.readShort();
                    byte[] data = new byte[size];

                    in.readFully(data);
                    // Flags fill a rows by cols grid in row-major order: with 10 columns, byte 23
                    // lands at row 2, column 3. Bytes past rows*cols are dropped, and cells beyond
                    // the data stay 0.
                    byte[][] flags = new byte[GameMap.getInstance().rows][GameMap.getInstance().cols];
                    int cellCount = GameMap.getInstance().rows * GameMap.getInstance().cols;

                    for(int i = 0;i < data.length && i < cellCount;i++) {
                        byte flag = data[i];

                        flags[i / GameMap.getInstance().cols][i % GameMap.getInstance().cols] = flag;
                    }
                    // Each obstacle takes the flag of its own cell; an obstacle whose row or
                    // column falls outside the grid keeps the flag it was created with.
                    if(GameMap.getInstance().obstacles != null && !GameMap.getInstance().obstacles.isEmpty()) {
                        for(int i = 0;i < GameMap.getInstance().obstacles.size();i++) {
                            Obstacle obstacle = (Obstacle)GameMap.getInstance().obstacles.elementAt(i);

                            if(obstacle.getRow() >= 0 && obstacle.getRow() < flags.length && obstacle.getCol() >= 0 && obstacle.getCol() < flags[obstacle.getRow()].length) {
                                obstacle.setFlag(flags[obstacle.getRow()][obstacle.getCol()]);
                            }
                            GameMap.getInstance().obstacles.setElementAt(obstacle, i);
                        }
                    }
                    break;
                }
                case 10770: {
                    // Map update: reloads with the given flags only when the id matches the map
                    // currently shown; otherwise both shorts are read and dropped.
                    short mapId = in.readShort();

                    short updateFlags = in.readShort();

                    if(mapId == GameMap.getInstance().currentMapId) {
                        GameMap.getInstance().load(updateFlags);
                    }
                    break;
                }
                case 10765: {
                    // Area contents packet, read in this order: sprites, buildings, NPCs, then two
                    // tile passes. Each count is a signed byte, so a group holds at most 127
                    // entries.
                    byte count = in.readByte();

                    if(count > 0) {
                        // reserve returns the first cell index for the new buildings. Building j
                        // writes its cellY and cellX into row firstRow + j.
                        short firstRow = ScreenManager.getInstance().reserve(count);
                        // Each sprite record is six shorts: two read shorts, a zero, a byte, a
                        // short and a byte.
                        byte v = 0;

                        for(;v < count;v += 1) {
                            short[] sprite = new short[6];

                            sprite[0] = in.readShort();
                            sprite[1] = in.readShort();
                            sprite[2] = 0;
                            sprite[3] = in.readByte();
                            sprite[4] = in.readShort();
                            sprite[5] = in.readByte();
                            Sprites.getInstance().addSprite(sprite);
                        }
                        // v is reused as the building count read after the sprites. Because
                        // buildings sit inside the positive sprite count branch, a zero sprite
                        // count means neither the building count nor any buildings are read for
                        // this packet.
                        v = in.readByte();
                        for(byte j = 0;j < v;j += 1) {
                            Building building = new Building();
                            int buildingId = in.readInt();
                            byte cellX = in.readByte();
                            byte cellY = in.readByte();

                            building.setLocation(buildingId, cellX, cellY);
                            building.id = buildingId;
                            building.label = in.readUTF();
                            // All three sprite arguments are the building id cast to short, so ids
                            // above 32767 wrap.
                            building.setSprite((short)building.id, (short)buildingId, (short)buildingId, false);
                            building.visible = true;
                            building.solid = false;
                            building.layer = Config.defaultLayer;
                            // The cells table keeps cellY in column 0 and cellX in column 1, the
                            // reverse of the wire order.
                            GameMap.getInstance().cells[firstRow + j][0] = cellY;
                            GameMap.getInstance().cells[firstRow + j][1] = cellX;
                            Controller.getInstance().add(building);
                        }
                    }
                    // NPC block; read whether or not the sprite block above was present.
                    count = in.readByte();
                    if(count > 0) {
                        // The NPC table and the map flag grid are created together, only when the
                        // table is null; an existing table and grid are kept and added to.
                        if(World.getInstance().npcs == null) {
                            World.getInstance().npcs = new Hashtable();
                            GameMap.getInstance().flags = new byte[GameMap.getInstance().rows][GameMap.getInstance().cols];
                        }
                        for(byte i = 0;i < count;i += 1) {
                            Npc npc = new Npc();

                            npc.id = in.readInt();
                            // NPCs from this packet get kind 2 and direction 1 before they are
                            // handed to Controller.
                            npc.kind = 2;
                            byte x = in.readByte();
                            byte y = in.readByte();

                            npc.name = in.readUTF();
                            npc.setPosition(x, y);
                            npc.setDirection((short)1);
                            Controller.getInstance().add(npc);
                        }
                    }
                    // Two passes: the first loads the main tileset and the second the alternate
                    // one. Each pass has its own sprite updates and NPCs, and readNpc learns which
                    // pass it is in through the boolean.
                    for(byte pass = 0;pass < 2;pass += 1) {
                        Tiles.getInstance().load(pass == 0 ? Config.tilesetMain : Config.tilesetAlt);
                        byte entryCount = in.readByte();

                        // The NPC count for a pass is read only when that pass has sprite updates;
                        // a pass with a zero update count carries no NPC count.
                        if(entryCount > 0) {
                            for(byte i = 0;i < entryCount;i += 1) {
                                short[] sprite = new short[6];
                                short layerIndex = in.readShort();
                                short offset = in.readShort();
                                // Wire order is layer, offset, old mode, value, mode; the layer
                                // index fills both of the first two slots of the record.
                                byte oldMode = in.readByte();
                                short value = in.readShort();
                                byte mode = in.readByte();

                                sprite[0] = layerIndex;
                                sprite[1] = layerIndex;
                                sprite[2] = offset;
                                sprite[3] = oldMode;
                                sprite[4] = value;
                                sprite[5] = mode;
                                Sprites.getInstance().updateSprite(sprite);
                            }
                            entryCount = in.readByte();
                            for(byte i = 0;i < entryCount;i += 1) {
                                PacketProcessor.getInstance().readNpc(in, pass == 0);
                            }
                        }
                    }
                    break;
                }
                case 24_082: {
                    // The sound level byte is stored in Controller as given, zero included.
                    byte soundLevel = in.readByte();
                    if(soundLevel == 0) {
                        Controller.getInstance().soundLevel = 0;
                    } else {
                        Controller.getInstance().soundLevel = soundLevel;
                    }
                }
                break;
                case 6_662: {
                    // Removal packet: npc type, mode and an id. With mode 0 the id is a list
                    // position; any other mode matches it against element ids.
                    byte npcType = in.readByte();
                    byte mode = in.readByte();
                    int pid = in.readInt();

                    // Applies only when the world's screen id equals the current screen's id; the
                    // top of taskStack, its last element, decides which list is edited.
                    if(World.getInstance().screenId == World.getInstance().screen.id) {
                        Task task = (Task)World.getInstance().taskStack.elementAt(World.getInstance().taskStack.size() - 1);

                        // A task for a different npc type ends the method here, before
                        // clearTransient runs.
                        if(task.npcType != npcType) {
                            return type;
                        }
                        PacketProcessor.getInstance().clearTransient();
                        switch(task.type) {
                            case 12:
                                if(World.getInstance().listData != null) {
                                    if(mode == 0) {
                                        // An out-of-range position breaks out of the task switch
                                        // without removing anything; with 3 entries, pid 3 is
                                        // ignored while pid 2 removes the last one.
                                        if(pid < 0 || pid >= World.getInstance().listData.size()) {
                                            break;
                                        }
                                        World.getInstance().listData.removeElementAt(pid);
                                        // The count and view are redrawn only when hasChanged
                                        // reports true; the list itself is already shorter either
                                        // way.
                                        if(Battle.getInstance().hasChanged()) {
                                            Battle.getInstance().count = (short)World.getInstance().listData.size();
                                            Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                        }
                                    } else {
                                        short size = (short)World.getInstance().listData.size();

                                        // The size is taken once before the loop; the loop stops
                                        // right after the first match, so only one element with
                                        // that id is removed.
                                        for(short index = 0;index < size;index++) {
                                            if(((Slot)World.getInstance().listData.elementAt(index)).id == pid) {
                                                World.getInstance().listData.removeElementAt(index);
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
                                    // Shop removals use the id itself as the key and happen only
                                    // in mode 1; removing the last item nulls the table and calls
                                    // setState(1, 100, 2).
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
                                        World.getInstance().listData.removeElementAt(pid);
                                        if(Battle.getInstance().hasChanged()) {
                                            Battle.getInstance().count = (short)World.getInstance().listData.size();
                                            Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                        }
                                    } else {
                                        // Same steps as the task 12 path, but the elements are
                                        // Reward objects.
                                        for(short idx = 0;idx < World.getInstance().listData.size();idx++) {
                                            if(((Reward)World.getInstance().listData.elementAt(idx)).id == pid) {
                                                World.getInstance().listData.removeElementAt(idx);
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
                                        // For task -12 the removed slot's id is also looked up in
                                        // Battle.entries, so both lists lose the same entry.
                                        int key = ((Slot)World.getInstance().listData.elementAt(pid)).id;

                                        World.getInstance().listData.removeElementAt(pid);
                                        Battle.getInstance().hasChanged();
                                        for(byte i = 0;i < Battle.getInstance().entries.size();i++) {
                                            if(key == ((Slot)Battle.getInstance().entries.elementAt(i)).id) {
                                                Battle.getInstance().entries.removeElementAt(i);
                                                // Emptying entries nulls it, calls setState(1, 100,
                                                // 2) and returns at once, which skips the count
                                                // update.
                                                if(Battle.getInstance().entries.isEmpty()) {
                                                    Battle.getInstance().entries = null;
                                                    Battle.getInstance().setState(1, 100, 2);
                                                    return type;
                                                }
                                                Battle.getInstance().count = (short)Battle.getInstance().entries.size();
                                                Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                break;
                                            }
                                        }
                                    } else {
                                        for(short idx = 0;idx < World.getInstance().listData.size();idx++) {
                                            if(((Slot)World.getInstance().listData.elementAt(idx)).id == pid) {
                                                World.getInstance().listData.removeElementAt(idx);
                                                if(Battle.getInstance().hasChanged()) {
                                                    Battle.getInstance().count = (short)World.getInstance().listData.size();
                                                    Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                                }
                                                break;
                                            }
                                        }
                                        // In id mode both lists are searched for pid
                                        // independently; the break after emptying entries only
                                        // leaves this loop.
                                        for(short idx = 0;idx < Battle.getInstance().entries.size();idx++) {
                                            if(((Slot)Battle.getInstance().entries.elementAt(idx)).id == pid) {
                                                Battle.getInstance().entries.removeElementAt(idx);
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
                                // Unlike cases 12, 17 and -12, the default path also requires the
                                // list to be non-empty.
                                if(World.getInstance().listData != null && !World.getInstance().listData.isEmpty()) {
                                    if(mode == 0) {
                                        if(pid < 0 || pid >= World.getInstance().listData.size()) {
                                            break;
                                        }
                                        World.getInstance().listData.removeElementAt(pid);
                                        if(Battle.getInstance().hasChanged()) {
                                            Battle.getInstance().count = (short)World.getInstance().listData.size();
                                            Battle.getInstance().updateView(Battle.getInstance().count, Battle.getInstance().computeRows(), (short)Battle.getInstance().page);
                                        }
                                    } else {
                                        short size = (short)World.getInstance().listData.size();

                                        for(short idx = 0;idx < size;idx++) {
                                            // For the other task types the slots hold Item objects
                                            // and are matched on id.
                                            if(((Item)World.getInstance().listData.elementAt(idx)).id == pid) {
                                                World.getInstance().listData.removeElementAt(idx);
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
                        }
                    }
                }
                break;
                case 24_834: {
                    // Subtypes 1, 2 and 3 each read their own fields; any other subtype reads
                    // nothing more.
                    byte subtype = in.readByte();
                    if(subtype == 1) {
                        int id = in.readInt();
                        String message = in.readUTF();

                        // The id is stored even when checkAccess refuses and no box is shown.
                        World.getInstance().pendingId = id;
                        if(Controller.getInstance().checkAccess((byte)13, (byte)2)) {
                            MessageBox.getInstance().show((byte)13, message + Config.suffix, (byte)2);
                        }
                        break;
                    }
                    if(subtype == 2) {
                        int id = in.readInt();
                        byte kind = in.readByte();
                        byte mapIndex = in.readByte();
                        short regionIndex = in.readShort();

                        // The four fields go to applyOffer in wire order.
                        Controller.getInstance().applyOffer(id, kind, mapIndex, regionIndex);
                        break;
                    }
                    if(subtype == 3) {
                        // One byte is read and discarded to consume the body before locking.
                        in.readByte();

                        Controller.getInstance().setLocked(true);
                        break;
                    }
                }
                break;
                case 11_557: {
                    // Bubble style update: tone and frame are set, then animation (3, 5) starts;
                    // an unknown bubble id is ignored after its fields are read.
                    int bubbleId = in.readInt();
                    byte tone = in.readByte();
                    byte frame = in.readByte();
                    Bubble bubble = (Bubble)World.getInstance().bubbles.get(new Integer(bubbleId));

                    if(bubble != null) {
                        bubble.tone = tone;
                        bubble.frame = frame;
                        bubble.animate((byte)3, (byte)5);
                    }
                }
                break;
                case 11_552: {
                    int bubbleId = in.readInt();
                    String text = in.readUTF();
                    // Text replacement for the bubble found by id; nothing happens when the id is
                    // not in the table.
                    Bubble bubble = (Bubble)World.getInstance().bubbles.get(new Integer(bubbleId));

                    if(bubble != null) {
                        bubble.setText(text);
                    }
                }
                break;
                case 10_772: {
                    // Handled only when Session.state is 0 and the session is online; otherwise
                    // the kind and seconds bytes are left unread.
                    if(Session.state != 0 || !Session.online) {
                        break;
                    }
                    World.getInstance().timer = null;
                    byte kind = in.readByte();
                    byte seconds = in.readByte();
                    if(!Session.online) {
                        break;
                    }
                    // A nonzero kind starts the timer with the given seconds, creating one if
                    // needed; kind 0 stops the timer.
                    if(kind != 0) {
                        if(World.getInstance().timer == null) {
                            World.getInstance().timer = new Timer();
                        }
                        World.getInstance().timer.start(kind, seconds);
                        break;
                    }
                    if(World.getInstance().timer == null) {
                        break;
                    }
                    World.getInstance().timer.stop();
                }
                break;
                case 10_771: {
                    // The string is read only to advance the stream, and its value is dropped.
                    in.readUTF();

                    // Screen 7 opens when the current message box has type 10, and screen 6 when a
                    // dialog exists; both can happen in one call.
                    if(MessageBox.getInstance() != null && MessageBox.getInstance().type == 10) {
                        ScreenManager.getInstance().open(7);
                    }
                    if(World.getInstance().dialog != null) {
                        ScreenManager.getInstance().open(6);
                    }
                }
                break;
                case 7_577: {
                    // loading stays false while the three arrays are read and turns true before
                    // the map name. Each array is a signed byte count followed by that many ints,
                    // so a count of 2 reads 8 bytes.
                    World.getInstance().loading = false;
                    byte idCount = in.readByte();

                    World.getInstance().idCount = idCount;
                    World.getInstance().ids = new int[idCount];
                    for(byte i = 0;i < idCount;i++) {
                        World.getInstance().ids[i] = in.readInt();
                    }
                    byte priceCount = in.readByte();

                    World.getInstance().priceCount = priceCount;
                    World.getInstance().prices = new int[priceCount];
                    for(byte i = 0;i < priceCount;i++) {
                        World.getInstance().prices[i] = in.readInt();
                    }
                    byte countCount = in.readByte();

                    World.getInstance().countCount = countCount;
                    World.getInstance().counts = new int[countCount];
                    for(byte i = 0;i < countCount;i++) {
                        World.getInstance().counts[i] = in.readInt();
                    }
                    World.getInstance().loading = true;
                    String mapName = in.readUTF();

                    World.getInstance().mapName = mapName;
                }
                break;
                case 7_449: {
                    // Four need bytes, in the order stamina, hunger, thirst, mood.
                    World.getInstance().stamina = in.readByte();
                    World.getInstance().hunger = in.readByte();
                    World.getInstance().thirst = in.readByte();
                    World.getInstance().mood = in.readByte();
                    // The first open panel among 10, 36, 37 and 39 selects which need is copied
                    // into energy. With panel 36 open and hunger 45, energy becomes 45, and with
                    // an active panel and no shop items setState(1, 100, 2) runs, since 45 >= 40.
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

                    // Item record fields in wire order: slot key, name, type, quantity, position,
                    // description, level, id, weight.
                    item.slotKey = in.readShort();
                    item.name = in.readUTF();
                    item.type = in.readByte();
                    // The type byte indexes Config.colors directly, so a type outside that array
                    // throws and the item is not added.
                    item.color = Config.colors[item.type];
                    item.quantity = in.readByte();
                    item.pos = in.readShort();
                    item.desc = in.readUTF();
                    item.level = in.readByte();
                    // uid and id get the same int.
                    item.uid = (item.id = in.readInt());
                    item.weight = in.readShort();
                    // When a chat panel is active, the battle screen is reopened before the item
                    // is added.
                    if(ChatBox.getInstance().activePanel != null) {
                        ScreenManager.getInstance().open(Battle.getInstance().screenIndex);
                    }
                    PacketProcessor.getInstance().addItem(item);
                }
                break;
                case 7_475: {
                    byte result = in.readByte();

                    // On success the message names the selected shop item and the price at the
                    // menu's selected index, built as text 8 + name + text 9 + price + text 10.
                    if(result == 1) {
                        Item item = (Item)World.getInstance().shopItems.get(new Integer(World.getInstance().selection.getIndex()));
                        String name = item.name;
                        byte selected = Battle.getInstance().menu.getSelected();
                        int price = World.getInstance().prices[selected];

                        ScreenManager.getInstance().setScreen((byte)7);
                        MessageBox.getInstance().show((byte)101, this.texts.get(8) + name + this.texts.get(9) + price + this.texts.get(10), (byte)2);
                    }
                }
                break;
                case 7_456: {
                    // The item is fetched before the result byte is read, so it is the entry at
                    // the current selection even when success then removes it from the table; the
                    // fields read afterwards still go into that object.
                    Item item = (Item)World.getInstance().shopItems.get(new Integer(World.getInstance().selection.getIndex()));

                    if(in.readByte() == 1) {
                        World.getInstance().shopItems.remove(new Integer(World.getInstance().selection.getIndex()));
                        Controller.getInstance().clear();
                        if(Controller.getInstance().isOpen(10)) {
                            Battle.getInstance().select(World.getInstance().targetX, Battle.getInstance().selectedIndex);
                        }
                    }
                    // An int, a byte and two shorts are read and discarded so that info and the
                    // data block stay aligned.
                    in.readInt();
                    in.readByte();
                    in.readShort();
                    in.readShort();
                    item.info = in.readUTF();
                    // dataLength is a signed byte; zero or a negative value leaves item.data
                    // unchanged.
                    byte dataLength = in.readByte();

                    item.dataLength = dataLength;
                    if(dataLength > 0) {
                        item.data = new byte[dataLength];
                        for(int i = 0;i < dataLength;i++) {
                            item.data[i] = in.readByte();
                        }
                    }
                    // A pending refresh redraws the menu only in battle state 11, but the flag is
                    // cleared in any state.
                    if(World.getInstance().refreshPending) {
                        if(Battle.getInstance().state() == 11) {
                            Battle.getInstance().menu.refresh();
                        }
                        World.getInstance().refreshPending = false;
                    }
                }
                break;
                case 7_476: {
                    byte result = in.readByte();
                    String message = in.readUTF();

                    ScreenManager.getInstance().setScreen((byte)7);
                    // Result 0 shows box 113 and any other value shows box 112, both with the
                    // server's message on screen 7.
                    if(result == 0) {
                        MessageBox.getInstance().show((byte)113, message, (byte)2);
                    } else {
                        MessageBox.getInstance().show((byte)112, message, (byte)2);
                    }
                }
                break;
                case 7_682: {
                    String username = in.readUTF();
                    String message = in.readUTF();
                    int color = in.readInt();
                    byte messageType = in.readByte();

                    // Type 1 shows name plus message; any other type appends an asterisk and the
                    // type number, so type 3 ends in "*3".
                    if(messageType == 1) {
                        ChatBox.getInstance().addMessage(username + message, color);
                    } else {
                        ChatBox.getInstance().addMessage(username + message + "*" + messageType, color);
                    }
                }
                break;
                case 6_661: {
                    // No body is read; the panel refresh is left to PacketProcessor.
                    PacketProcessor.getInstance().refreshPanel();
                }
                break;
                case 6_659: {
                    byte panelId = in.readByte();
                    // readGoods consumes the goods record whether or not the item is then applied.
                    Item item = PacketProcessor.getInstance().readGoods(in, true);
                    boolean allowed = Controller.getInstance().isOpen(panelId);

                    // The item is placed only when its panel is open and a shop table exists.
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
                    // Timed request: all fields are read first, then the packet is ignored unless
                    // the hero is in state 5.
                    String nickname = in.readUTF();
                    byte kind = in.readByte();
                    byte flag = in.readByte();
                    int amount = in.readInt();
                    int extra = in.readInt();
                    short timeout = in.readShort();

                    if(Hero.hero.state != 5) {
                        return type;
                    }
                    // Duration is in milliseconds: a timeout of 30 gives 30000, which is also
                    // copied into remaining.
                    World.startTime = System.currentTimeMillis();
                    World.duration = timeout * 1000;
                    World.remaining = World.duration;
                    // timerText is built from the previous pendingName and pending before the new
                    // nickname overwrites pendingName, so this line must stay above that
                    // assignment.
                    World.timerText = Controller.getInstance().pendingName + Controller.getInstance().pending;
                    Controller.getInstance().pendingName = nickname;
                    Controller.getInstance().kind = kind;
                    Controller.getInstance().flag = flag;
                    Controller.getInstance().amount = amount;
                    Controller.getInstance().extra = extra;
                    World.getInstance().timerActive = true;
                    // Mode 6 is set last, after all request fields and the timer are in place.
                    Controller.getInstance().setMode((byte)6);
                }
                break;
            }

        } catch(Exception e) {
            // Only a stack trace is printed; the stream may be left partway through the packet
            // body.
            e.printStackTrace();
        }
        return type;
    }

}
