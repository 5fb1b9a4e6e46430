/*
 * Decodes batched binary server messages on a background thread and turns their records into game
 * state. Constructing the processor registers it as the static instance and starts a worker that
 * polls the queue filled by enqueue. Each batch is split into length-prefixed packets, and
 * handlePacket passes each packet's stream to six handler objects in turn. The remaining public
 * methods parse individual record layouts from a DataInputStream and write the results into shared
 * singletons such as World, GameMap, Controller, MenuScreen and Hero.hero. Every reader consumes
 * fields in a fixed order, so a field that is read but not used must still be read to keep the
 * following fields aligned.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Only one processor is reachable at a time, through static fields. Building a new one overwrites
 * the instance and all six handler references, so every caller of getInstance and every later
 * packet uses the newest set.
 */
public class PacketProcessor implements Runnable {

    /**
     * Assigned by the constructor and set back to null by release, so getInstance returns null
     * between a release and the next construction.
     */
    private static PacketProcessor instance;

    /**
     * The six handler fields are static and are filled together in the constructor. handlePacket
     * hands each packet to all six in declaration order, always over the same stream object.
     */
    private static PacketHandler handler;

    private static PacketHandler2 handler2;

    private static PacketHandler3 handler3;

    private static PacketHandler4 handler4;

    private static PacketHandler5 handler5;

    private static PacketHandler6 handler6;

    /**
     * Taken from Game.texts when the processor is built. readTaskUpdate uses it to look up the
     * chat box messages shown when a list arrives empty.
     */
    private TextTable texts = Game.texts;

    /**
     * The packet queue.
     */
    private Vector queue;

    /**
     * A packet batch is being processed.
     */
    private boolean busy;

    /**
     * The worker thread keeps running.
     */
    private boolean running;

    /**
     * Overwritten with the int that follows the first header byte of every batch, so it always
     * holds the value from the most recently started batch.
     */
    public int version;
    /**
     * 511 keeps the low nine bits of each term that packSortKey adds up.
     */
    int sortKeyMask = 511;

    /**
     * Sets up the handlers and the queue before starting the worker thread, so the first poll in
     * run already sees a usable queue and busy set to false.
     */
    public PacketProcessor() {
        instance = this;
        handler = new PacketHandler();
        handler2 = new PacketHandler2();
        handler3 = new PacketHandler3();
        handler4 = new PacketHandler4();
        handler5 = new PacketHandler5();
        handler6 = new PacketHandler6();
        // Initial capacity of two batches, growing by one slot each time the queue fills.
        this.queue = new Vector(2, 1);
        this.busy = false;
        this.running = true;
        // The worker runs until stop sets running to false; nothing else ends the loop.
        new Thread(this).start();
    }

    public static PacketProcessor getInstance() {
        return instance;
    }

    /**
     * Appends a whole batch: header plus packets. It is usually called from a thread other than
     * the worker. Vector's methods are synchronized, so one append and the worker's removal of the
     * head do not interleave.
     */
    public void enqueue(byte[] packet) {
        this.queue.addElement(packet);
    }

    /**
     * Calls stop first, so the queue is emptied and the loop is told to end, and only then drops
     * the static references that handlePacket relies on.
     */
    public void release() {
        this.stop();
        instance = null;
        handler = null;
        handler2 = null;
        handler3 = null;
        handler4 = null;
        handler5 = null;
        handler6 = null;
    }

    /**
     * Discards every pending batch by swapping in a new empty queue without stopping the worker. A
     * batch that is already being decoded still runs to its end and clears busy when it finishes.
     */
    public void reset() {
        this.queue = new Vector(2, 1);
        this.busy = false;
    }

    /**
     * Batch layout: one ignored byte, an int version, a byte packet count, then for each packet an
     * unsigned short length followed by that many bytes. Example: a count of 2 with lengths 5 and
     * 3 consumes 2+5+2+3 bytes after the 6-byte header.
     */
    private void processNext() {
        // busy stays true while the batch is decoded. reset and stop can clear it from other
        // threads.
        this.busy = true;
        // The oldest batch is taken first, so batches are handled in arrival order.
        byte[] batch = (byte[])this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        ByteArrayInputStream data = new ByteArrayInputStream(batch);
        DataInputStream in = new DataInputStream(data);

        try {
            in.readByte();
            this.version = in.readInt();
            // The count is a signed byte. Counts from 128 to 255 read as negative, and then the
            // loop body runs zero times.
            byte packets = in.readByte();
            int packetSize;

            for(byte i = 0; i < packets; ++i) {
                try {
                    packetSize = 0;

                    try {
                        // The mask turns the signed short into an unsigned length from 0 to 65535.
                        // If the read fails, the length stays 0, and the empty packet that is
                        // passed on fails at its opcode read inside handlePacket.
                        packetSize = in.readShort() & 0xffff;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    byte[] packet = new byte[packetSize];
                    // readFully throws EOFException when the batch holds fewer bytes than the
                    // declared length. The inner catch logs it and moves to the next index, which
                    // then also finds the stream exhausted.
                    in.readFully(packet);
                    this.handlePacket(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Reached only when the header itself cannot be read. In that case no packet is
            // handled.
            e.printStackTrace();
        }

        // Reached after every outcome, because each Exception above is caught, so the worker never
        // stays blocked by a failed batch.
        this.busy = false;
    }

    /**
     * Processes at most one batch per iteration and always sleeps 100 ms afterwards. Example:
     * three queued batches take three iterations, with roughly 200 ms of sleeping between the
     * first and the last.
     */
    public void run() {
        while(this.running) {
            try {
                if (!this.busy && !this.queue.isEmpty()) {
                    this.processNext();
                }

                // The sleep also follows a processed batch, which limits the worker to about ten
                // batches per second.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The loop ends only after its current sleep returns. Clearing the queue means no further
     * batch starts even if the loop checks once more.
     */
    public void stop() {
        this.running = false;
        this.busy = false;
        this.queue.removeAllElements();
    }

    /**
     * Reads a 2-byte opcode, then gives the same stream to all six handlers in order. Each handler
     * continues from wherever the previous one left the read position, so a handler that consumes
     * body bytes moves the position seen by the later handlers.
     */
    private void handlePacket(byte[] packet) {
        // Starts at -1 so that the finally block has a value when the opcode read fails. -1 is not
        // in the excluded set, so the chat box is still reset in that case.
        short opcode = -1;

        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(packet));
            opcode = data.readShort();
            handler.handlePacket(data, opcode);
            handler2.handlePacket(data, opcode);
            handler3.handlePacket(data, opcode);
            handler4.handlePacket(data, opcode);
            handler5.handlePacket(data, opcode);
            handler6.handlePacket(data, opcode);
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, so a failed packet is treated like
            // a handled one for the chat box reset.
            return;
        } finally {
            // For every opcode outside this fixed set, the chat box is reset after the packet,
            // whether the handlers succeeded or threw.
            if (opcode != 11545 && opcode != 11544 && opcode != 1032 && opcode != 2048 && opcode != 11569 && opcode != 7681 && opcode != 7186 && opcode != 7189 && opcode != 751) {
                ChatBox.getInstance().reset(false);
            }
        }

    }

    /**
     * Online entries go to the front and offline ones to the back. Successive online inserts end
     * up in reverse order: inserting online A, then online B, gives [B, A].
     */
    public void insertEntry(Vector map, Entry e) {
        if (e.online) {
            map.insertElementAt(e, 0);
        } else {
            map.addElement(e);
        }
    }

    /**
     * Replaces World.typeCounts with a fresh two-element array, so counting restarts at zero on
     * each call. Index 0 counts category 1 and index 1 counts category 2; other categories are not
     * counted. The counters are bytes and wrap past 127.
     */
    public void countTypes() {
        Enumeration enumeration = World.getInstance().entries.elements();
        World.typeCounts = new byte[2];

        while(enumeration.hasMoreElements()) {
            Entry entry = (Entry)enumeration.nextElement();
            if (entry.category == 1) {
                ++World.typeCounts[0];
            }

            if (entry.category == 2) {
                ++World.typeCounts[1];
            }
        }

    }

    /**
     * Moves every entry with state 3 to the front, then asks the Controller to redraw. Removing at
     * s and reinserting at 0 keeps the indexes after s unchanged, so the scan does not skip
     * anything. Trace: [a(1), b(3), c(3)] becomes [b, a, c] at s=1 and [c, b, a] at s=2, so moved
     * entries end up in reverse of their original order.
     */
    public void sortAndRefresh() {
        for(int s = 0; s < World.getInstance().entries.size(); ++s) {
            Entry entry = (Entry)World.getInstance().entries.elementAt(s);
            if (entry.state == 3) {
                World.getInstance().entries.removeElementAt(s);
                World.getInstance().entries.insertElementAt(entry, 0);
            }
        }

        Controller.getInstance().refreshEntries();
    }

    /**
     * Works like countTypes, but on any given vector and keyed by side. Index 0 counts side 1,
     * index 1 counts side 2, and the array is new on each call.
     */
    public void countFlags(Vector source) {
        Enumeration enumeration = source.elements();
        World.flagCounts = new byte[2];

        while(enumeration.hasMoreElements()) {
            Entry flag = (Entry)enumeration.nextElement();
            if (flag.side == 1) {
                ++World.flagCounts[0];
            }

            if (flag.side == 2) {
                ++World.flagCounts[1];
            }
        }

    }

    // Replaces an entry with the same id and keeps the list ordered by descending sort key
    public void addSorted(Vector dest, Entry candidate) {
        // The key is computed before any list work. Example: online, state 2, level 30 gives 256 +
        // 128 + 30 = 414.
        candidate.sortKey = this.packSortKey(candidate.online ? 1 : 0, candidate.state, candidate.level);
        int count = dest.size();

        int pos;
        // Removes only the first entry with the same id, so an update replaces the old record
        // rather than adding a second one.
        for(pos = 0; pos < count; ++pos) {
            Entry entry = (Entry)dest.elementAt(pos);
            if (candidate.id == entry.id) {
                dest.removeElementAt(pos);
                break;
            }
        }

        // The size is read again because the removal above may have shortened the list by one.
        count = dest.size();
        if (count != 0) {
            for(pos = 0; pos < count; ++pos) {
                Entry item = (Entry)dest.elementAt(pos);
                // Inserts before the first item with a strictly smaller key, so a candidate lands
                // after all items with an equal key. Example: keys [400, 300, 300] with candidate
                // 300 fall through to the last index and are appended.
                if (candidate.sortKey > item.sortKey) {
                    dest.insertElementAt(candidate, pos);
                    break;
                }

                // On the last index with no smaller key found, the candidate belongs at the end.
                if (pos == count - 1) {
                    dest.addElement(candidate);
                    break;
                }
            }

        } else {
            // An empty list takes the candidate directly, because the loop above would not run.
            dest.addElement(candidate);
        }
    }

    /**
     * Bit 8 holds online and bits 6–7 hold state, with level in the low bits. Each term is masked
     * to nine bits, so the fields stay separate only for state 0–3 and level 0–63; larger values
     * share bits with the field above.
     */
    private int packSortKey(int online, int state, int level) {
        return (online << 8 & this.sortKeyMask) + (state << 6 & this.sortKeyMask) + (level & this.sortKeyMask);
    }

    /**
     * Clears GameMap and then fills it from a fixed sequence: ids and level, tile image, timer,
     * name and grid, layers, teleports, obstacles, skipped records, path points, blocked cells,
     * area name, map type and texts. Each list section is count-prefixed.
     */
    public void readMap(DataInputStream in) throws IOException {
        GameMap.getInstance().reset();
        GameMap.getInstance().currentMapId = in.readShort();
        GameMap.getInstance().layer = in.readByte();
        GameMap.getInstance().level = in.readShort();
        // The stored level is the received value plus 1000. Example: 5 becomes 1005.
        GameMap.getInstance().level += 1000;
        short tile = in.readShort();
        GameMap.getInstance().tileId = tile;
        Tiles.getInstance().log("Tile id:" + tile);
        // A positive tile id loads the image whose name is that id in decimal, from the "tile"
        // group. A null result leaves setImage uncalled, while an id of zero or below explicitly
        // clears the image.
        if (tile > 0) {
            Image image = Sprites.loadImage(tile + "", "tile");
            if (image != null) {
                GameMap.getInstance().setImage(image);
            }
        } else {
            GameMap.getInstance().setImage(null);
        }

        // Both timer bytes are always read, to keep the stream aligned. The timer is cleared on
        // every map load and restarted only when Session.mode is 0, the kind is nonzero and
        // Session.flag is set.
        byte timerKind = in.readByte();
        World.getInstance().timer = null;
        byte timerValue = in.readByte();
        if (Session.mode == 0 && timerKind != 0 && Session.flag) {
            if (World.getInstance().timer == null) {
                World.getInstance().timer = new Timer();
            }

            World.getInstance().timer.start(timerKind, timerValue);
        }

        String mapName = in.readUTF();
        byte gridWidth = in.readByte();
        byte gridHeight = in.readByte();
        byte mapFlag = in.readByte();
        // One byte between the map flag and the start column is read and dropped.
        in.readByte();
        byte mapX = in.readByte();
        byte mapY = in.readByte();
        GameMap.getInstance().setGrid(gridWidth, gridHeight);
        GameMap.getInstance().label = mapName;
        GameMap.getInstance().flag = mapFlag;
        GameMap.getInstance().startX = mapX;
        GameMap.getInstance().startY = mapY;

        // Layers arrive as (id, flag) byte pairs and are split into two parallel arrays of the
        // same length.
        short layerCount = in.readShort();
        byte[] layerIds = new byte[layerCount];
        byte[] layerFlags = new byte[layerCount];

        for(int i = 0; i < layerCount; ++i) {
            layerIds[i] = in.readByte();
            layerFlags[i] = in.readByte();
        }

        GameMap.getInstance().setLayerIds(layerIds);
        GameMap.getInstance().setLayerFlags(layerFlags);

        // Each teleport record is byte, byte, byte minimum, short, text mask, byte maximum. The
        // two leading bytes and the short fill columns 0–2 of teleportPlaces. setTeleports runs
        // only when at least one record exists.
        byte teleportCount = in.readByte();
        if (teleportCount > 0) {
            short[][] teleportPlaces = new short[teleportCount][3];
            String[] teleportMasks = new String[teleportCount];
            byte[] teleportMin = new byte[teleportCount];
            byte[] teleportMax = new byte[teleportCount];
            byte i = 0;

            // The loop exits through the count check at the top, which hands all four arrays to
            // GameMap once every record has been read.
            while(true) {
                if (i >= teleportCount) {
                    GameMap.getInstance().setTeleports(teleportPlaces, teleportMasks, teleportMin, teleportMax);
                    break;
                }

                teleportPlaces[i][0] = in.readByte();
                teleportPlaces[i][1] = in.readByte();
                teleportMin[i] = in.readByte();
                teleportPlaces[i][2] = in.readShort();
                teleportMasks[i] = in.readUTF();
                teleportMax[i] = in.readByte();
                ++i;
            }
        }

        // Each obstacle is four raw bytes, stored in arrival order. setObstacles runs only when
        // the count is positive.
        byte obstacleCount = in.readByte();
        if (obstacleCount > 0) {
            byte[][] obstacles = new byte[obstacleCount][4];

            for(int i = 0; i < obstacleCount; ++i) {
                obstacles[i][0] = in.readByte();
                obstacles[i][1] = in.readByte();
                obstacles[i][2] = in.readByte();
                obstacles[i][3] = in.readByte();
            }

            GameMap.getInstance().setObstacles(obstacles);
        }

        // skipped records: two bytes and a text each
        byte skippedCount = in.readByte();
        // The records are read and dropped so that the path point count that follows lines up.
        for(int i = 0; i < skippedCount; ++i) {
            in.readByte();
            in.readByte();
            in.readUTF();
        }

        byte pathPointCount = in.readByte();
        if (pathPointCount > 0) {
            byte[][] pathPoints = new byte[pathPointCount][2];

            for(int i = 0; i < pathPointCount; ++i) {
                pathPoints[i][0] = in.readByte();
                // The second coordinate is stored one higher than received. Example: raw 4 is
                // stored as 5.
                pathPoints[i][1] = (byte)(in.readByte() + 1);
            }

            GameMap.getInstance().setPathPoints(pathPoints);
        }

        short blockedCount = in.readShort();
        if (blockedCount > 0) {
            for(short i = 0; i < blockedCount; ++i) {
                byte row = in.readByte();
                byte column = in.readByte();
                // Records arrive as (row, column), but setBlocked takes the column first, so the
                // two values are swapped here. Every blocked cell gets the value -1.
                GameMap.getInstance().setBlocked(column, row, (short)-1);
            }
        }

        short areaId = in.readShort();
        String label = in.readUTF();
        GameMap.getInstance().setAreaName(areaId, label);
        GameMap.getInstance().mapType = in.readByte();
        byte textCount = in.readByte();
        // The texts array is replaced on every map, including with an empty array when the count
        // is 0.
        GameMap.getInstance().texts = new String[textCount];
        for(int i = 0; i < textCount; ++i) {
            GameMap.getInstance().texts[i] = in.readUTF();
        }
    }

    /**
     * In Config.mode 1, places the hero at the map start, reapplies shared body and weapon art,
     * registers the hero, centres the view and enters the world, moving the loading bar to 90 and
     * then 100. Any other mode sets 50 percent and goes to the login scene. loadStep is reset
     * first in both cases.
     */
    public void enterMap() {
        Config.loadStep = 0;
        if (Config.mode == 1) {
            Loading.getInstance().setPercent(90);
            Hero.hero.setCell(GameMap.getInstance().startX, GameMap.getInstance().startY);
            // Clears any pending path so the hero does not walk from an old map's route after
            // being placed at the new start cell.
            Hero.hero.path.clear();
            Hero.hero.follow(Hero.hero);
            if (Config.sharedBodies) {
                Battle.getInstance().setBody(Hero.hero, Hero.hero.bodyId, Hero.hero.bodyFrame);
            }

            if (Config.sharedWeapons) {
                Battle.getInstance().setWeapon(Hero.hero, Hero.hero.weaponId, Hero.hero.weaponFrame);
            }

            Controller.getInstance().add(Hero.hero);
            GameMap.getInstance().centerOn(Hero.hero.x, Hero.hero.y);
            Loading.getInstance().setPercent(100);
            SceneLoader.getInstance().enterWorld();
        } else {
            Loading.getInstance().setPercent(50);
            SceneLoader.getInstance().enterLogin();
        }
    }

    /**
     * Builds a new Hero from the stream and places it at the current map start, so readMap must
     * have run first. Money, points and power are also written to the existing Hero.hero, while
     * the other fields go only to the new object.
     */
    public void readHero(DataInputStream in) throws IOException {
        Hero hero = new Hero();
        hero.setCell(GameMap.getInstance().startX, GameMap.getInstance().startY);
        hero.id = in.readInt();
        hero.name = in.readUTF();
        hero.classId = in.readShort();
        // The class icon is looked up right after the class id is read, before the rest of the
        // record.
        Controller.getInstance().classIcon = Controller.getInstance().getClassIcon(hero.classId);
        Hero.lastId = in.readInt();
        byte job = in.readByte();
        hero.job = job;
        byte team = in.readByte();
        hero.team = team;
        hero.friendly = true;
        hero.title = in.readUTF();
        hero.className = in.readUTF();

        // The guild block is present only when the flag is 1. Each member name is appended to
        // guildInfo followed by two spaces, e.g. members A and B add "A  B  ".
        byte guildFlag = in.readByte();
        if (guildFlag == 1) {
            hero.guildName = in.readUTF();
            byte memberCount = in.readByte();
            String[] members = new String[memberCount];

            for(byte i = 0; i < memberCount; ++i) {
                members[i] = in.readUTF();
                hero.guildInfo = hero.guildInfo + members[i] + "  ";
            }
        }

        hero.rank = in.readByte();
        hero.hp = in.readInt();
        hero.maxHp = in.readInt();
        // One byte between maxHp and mp is read and dropped, and the stats are then marked as
        // known.
        in.readByte();
        hero.statsKnown = true;
        hero.mp = in.readInt();
        hero.maxMp = in.readInt();
        hero.exp = in.readInt();
        hero.maxExp = in.readInt();
        Hero.hero.money = in.readInt();
        Hero.hero.points = in.readInt();
        hero.fame = in.readShort();
        hero.color = in.readByte();
        ChatBox.getInstance().register(hero);
        // The avatar is chosen from the team and job bytes read earlier in this record.
        hero.setAvatar(hero.lookupAvatar(team, job));
        hero.frame = 0;

        // Body art comes as id, frame and one dropped byte, followed by part 8's id and frame.
        // With shared bodies the body goes through Battle and is refreshed with kind 1; otherwise
        // it becomes part 3.
        short bodyId = in.readShort();
        short bodyFrame = in.readShort();
        in.readByte();
        short part8Id = in.readShort();
        short part8Frame = in.readShort();
        if (Config.sharedBodies) {
            Battle.getInstance().setBody(hero, bodyId, bodyFrame);
            Battle.getInstance().refresh((byte)1, true);
        } else {
            hero.setPart(3, bodyId, bodyFrame);
        }

        hero.setPart(8, part8Id, part8Frame);
        // Part 2's id and frame are followed by one dropped byte.
        short part2Id = in.readShort();
        short part2Frame = in.readShort();
        in.readByte();
        hero.setPart(2, part2Id, part2Frame);
        hero.effectId = 0;
        // A positive flag introduces the weapon block: weapon id and frame, part 10 id and frame,
        // part 9 id and frame, then an effect icon. Java evaluates call arguments left to right,
        // so each setPart(…, readShort(), readShort()) reads the id before the frame.
        if (in.readByte() > 0) {
            short weaponId = in.readShort();
            short weaponFrame = in.readShort();
            short part10Id = in.readShort();
            short part10Frame = in.readShort();
            hero.setPart(9, in.readShort(), in.readShort());
            hero.effectIcon = Labels.toIcon(in.readShort());
            if (Config.sharedWeapons) {
                Battle.getInstance().setWeapon(hero, weaponId, weaponFrame);
                Battle.getInstance().refresh((byte)2, true);
            } else {
                hero.setPart(5, weaponId, weaponFrame);
            }

            hero.setPart(10, part10Id, part10Frame);
        } else if (Config.sharedWeapons) {
            Battle.getInstance().setWeapon(hero, (short)-1, (short)-1);
            Battle.getInstance().refresh((byte)2, true);
        } else {
            hero.setPart(5, (short)-1, (short)-1);
        }

        // Equipment follows when this byte is anything other than 1. Items are keyed by position
        // plus 8, so the first item's key is 8.
        boolean hasEquipment = in.readByte() != 1;
        if (hasEquipment) {
            byte itemCount = in.readByte();
            Hashtable equipment = new Hashtable();
            if (itemCount > 0) {
                for(int i = 0; i < itemCount; ++i) {
                    Item item = new Item();
                    item.index = i + 8;
                    item.part = in.readByte();
                    int itemId = in.readInt();
                    item.equipId = itemId;
                    Hero.lastItemId = itemId;
                    in.readShort();
                    in.readShort();
                    item.model = in.readShort();
                    in.readShort();
                    byte count = in.readByte();
                    // Config.attrCount and attrIds are overwritten for each item, so after the
                    // loop they describe only the last item. The int paired with each attribute id
                    // is discarded.
                    Config.attrCount = count;
                    Config.attrIds = new int[count];

                    for(int k = 0; k < count; ++k) {
                        int attrId = in.readInt();
                        in.readInt();
                        Config.attrIds[k] = attrId;
                    }

                    // A count-prefixed list of ints follows each item; it is read and dropped.
                    byte skipCount = in.readByte();

                    for(int k = 0; k < skipCount; ++k) {
                        in.readInt();
                    }

                    equipment.put(new Integer(item.index), item);
                }

                // The equipment table is attached only when at least one item arrived. Otherwise
                // the hero keeps its default.
                hero.equipment = equipment;
            }
        }

        // The hero starts in stance 2, state 0 and direction 0, and is registered before the
        // optional label and trailing fields are read.
        hero.stance = 2;
        hero.setState((byte)0, hero.stance);
        hero.setDirection(0);
        Controller.getInstance().add(hero);
        if (in.readByte() == 1) {
            hero.setLabel(in.readUTF());
        }

        hero.faction = in.readUTF();
        hero.rankLevel = in.readShort();
        // Power is the last field. If the stream ends before it, the exception is swallowed and
        // both the new hero and Hero.hero keep their previous power.
        try {
            hero.power = Hero.hero.power = in.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * Reads another player's record. It shares most of its layout with readHero but adds faction
     * earlier and a cell position. flag selects whether two status bytes (alive, shown) or a
     * single shown byte follow the art.
     */
    public Unit readUnit(DataInputStream in, boolean flag) throws IOException {
        Unit u = new Unit();
        u.id = in.readInt();
        u.name = in.readUTF();
        u.classId = in.readShort();
        u.job = in.readByte();
        u.team = in.readByte();
        // Friendliness is decided only by sharing the hero's team.
        u.friendly = u.team == Hero.hero.team;
        u.faction = in.readUTF();
        u.title = in.readUTF();
        u.className = in.readUTF();

        boolean hasGuild = in.readByte() == 1;
        if (hasGuild) {
            u.guildName = in.readUTF();
            byte memberCount = in.readByte();
            String[] members = new String[memberCount];

            for(byte i = 0; i < memberCount; ++i) {
                members[i] = in.readUTF();
                u.guildInfo = u.guildInfo + members[i] + "   ";
            }
        }

        u.rank = in.readByte();
        u.hp = in.readInt();
        u.maxHp = in.readInt();
        in.readByte();
        u.statsKnown = true;
        u.mp = in.readInt();
        u.maxMp = in.readInt();
        // Arguments are evaluated left to right, so the first byte is setCell's first argument.
        u.setCell(in.readByte(), in.readByte());

        // When another unit with this id is already known, the old one is removed from the
        // Controller before the new one is added at the end. Records carrying the hero's own name
        // skip this.
        if (!u.name.equals(Hero.hero.name) && World.getInstance().units.containsKey(new Integer(u.id))) {
            Unit existing = (Unit)World.getInstance().units.get(new Integer(u.id));
            if (existing != null) {
                Controller.getInstance().remove(existing);
            }
        }

        // The stance is read here but applied only when the state is set after the art block.
        byte stance = in.readByte();
        ChatBox.getInstance().register(u);
        u.setAvatar(u.lookupAvatar(u.team, u.job));
        u.frame = in.readShort();
        short bodyId = in.readShort();
        short bodyFrame = in.readShort();
        in.readByte();
        if (Config.sharedBodies) {
            Battle.getInstance().setBody(u, bodyId, bodyFrame);
        } else {
            u.setPart(3, bodyId, bodyFrame);
        }

        u.setPart(8, in.readShort(), in.readShort());
        short part2Id = in.readShort();
        short part2Frame = in.readShort();
        in.readByte();
        u.setPart(2, part2Id, part2Frame);
        // The unit weapon block is ordered differently from the hero's: effect id first, then
        // weapon id and frame, part 9, effect icon, then part 10.
        if (in.readByte() > 0) {
            u.effectId = in.readShort();
            short weaponId = in.readShort();
            short weaponFrame = in.readShort();
            u.setPart(9, in.readShort(), in.readShort());
            u.effectIcon = Labels.toIcon(in.readShort());
            u.setPart(10, in.readShort(), in.readShort());
            if (Config.sharedWeapons) {
                Battle.getInstance().setWeapon(u, weaponId, weaponFrame);
            } else {
                u.setPart(5, weaponId, weaponFrame);
            }
        } else if (Config.sharedWeapons) {
            Battle.getInstance().setWeapon(u, (short)-1, (short)-1);
        } else {
            u.setPart(5, (short)-1, (short)-1);
        }

        // Hostility comes from the map's side rule, not from the team comparison used for
        // friendly.
        u.hostile = GameMap.getInstance().isEnemySide(u.team);
        if (flag) {
            byte alive = in.readByte();
            byte shown = in.readByte();
            // With flag set, a dead unit gets state 5. A living unit that is not shown is hidden,
            // and every living unit gets state -1 with its stance.
            if (alive == 0) {
                u.setState((byte)5, stance);
            } else {
                if (shown == 0) {
                    Controller.getInstance().hide(u);
                }

                u.setState((byte)-1, stance);
            }
        } else {
            if (in.readByte() == 0) {
                Controller.getInstance().hide(u);
            }

            u.setState((byte)-1, stance);
        }

        // The equipment table is always replaced, even with an empty one, unlike readHero.
        // Unit.lastItemId ends as the id of the last item read.
        byte itemCount = in.readByte();
        Hashtable equipment = new Hashtable();

        for(int i = 0; i < itemCount; ++i) {
            Item item = new Item();
            item.part = in.readByte();
            int itemId = in.readInt();
            item.equipId = itemId;
            Unit.lastItemId = itemId;
            item.index = i + 8;
            in.readShort();
            in.readShort();
            item.model = in.readShort();
            in.readShort();
            byte count = in.readByte();
            Config.attrCount = count;
            Config.attrIds = new int[count];

            for(int k = 0; k < count; ++k) {
                int attrId = in.readInt();
                in.readInt();
                Config.attrIds[k] = attrId;
            }

            byte skipCount = in.readByte();

            for(int k = 0; k < skipCount; ++k) {
                in.readInt();
            }

            equipment.put(new Integer(item.index), item);
        }

        u.equipment = equipment;
        if (in.readByte() == 1) {
            u.setLabel(in.readUTF());
        }

        // A record with the hero's name is parsed fully but never added, so the hero is not
        // duplicated. HP and MP bars are updated only when World.entries exists.
        if (!u.name.equals(Hero.hero.name)) {
            Controller.getInstance().add(u);
            if (World.getInstance().entries != null) {
                Controller.getInstance().updateHp(u, u.hp, u.maxHp);
                Controller.getInstance().updateMp(u, u.mp, u.maxMp);
            }
        }

        return u;
    }

    /**
     * Reads a pet record tagged with the given type. The pet is placed at cell (10, 10), is not
     * added to the Controller, and sets World.petSpawned. Its weapon block is introduced by a byte
     * equal to 1 rather than any positive value.
     */
    public Unit readUnit(DataInputStream in, byte type) throws IOException {
        Unit u = new Unit();
        u.petType = type;
        u.name = in.readUTF();
        u.classId = in.readShort();
        u.job = in.readByte();
        u.team = in.readByte();
        u.rank = in.readByte();
        u.title = in.readUTF();
        u.petExp = in.readInt();
        u.petMaxExp = in.readInt();
        u.petLevel = in.readInt();
        u.ownerName = in.readUTF();
        u.setCell(10, 10);
        ChatBox.getInstance().register(u);
        u.frame = in.readShort();
        short bodyId = in.readShort();
        short bodyFrame = in.readShort();
        in.readByte();
        u.setPart(3, bodyId, bodyFrame);
        short part2Id = in.readShort();
        short part2Frame = in.readShort();
        in.readByte();
        u.setPart(2, part2Id, part2Frame);

        if (in.readByte() == 1) {
            u.effectId = in.readShort();
            short weaponId = in.readShort();
            short weaponFrame = in.readShort();
            // One byte after the weapon frame is read and dropped before part 9.
            in.readByte();
            u.setPart(5, weaponId, weaponFrame);
            u.setPart(9, in.readShort(), in.readShort());
            u.effectIcon = Labels.toIcon(in.readShort());
        } else {
            u.setPart(5, (short)-1, (short)-1);
        }

        World.getInstance().petSpawned = true;
        return u;
    }

    /**
     * Reads a building and records its cell in GameMap.cells at cellIndex, storing y in column 0
     * and x in column 1. readWorld supplies consecutive indexes starting from the value returned
     * by ScreenManager.reserve.
     */
    public Building readBuilding(DataInputStream in, short cellIndex) throws IOException {
        Building building = new Building();
        building.id = in.readInt();
        Tiles.getInstance().log("ID:" + building.id);
        building.typeName = in.readUTF();
        building.name = in.readUTF();
        byte side = in.readByte();
        // Side 0 and the hero's own team are both friendly; any other side is hostile.
        if (side != 0 && side != Hero.hero.team) {
            building.friendly = false;
        } else {
            building.friendly = true;
        }

        building.description = in.readUTF();
        // The speech text is always read when flagged, to keep the stream aligned. It is shown,
        // and pendingCount incremented, only in Session.mode 0.
        byte speechFlag = in.readByte();
        if (speechFlag == 1) {
            String speech = in.readUTF();
            if (Session.mode == 0) {
                Controller.getInstance().pendingCount++;
                building.showSpeech(speech);
            }
        }

        building.marked = in.readByte() == 1;
        byte cellX = in.readByte();
        byte cellY = in.readByte();
        building.setLocation(building.id, cellX, cellY);

        // The shadow array has nine slots: indexes 0–5 are filled, slot 2 is always 0, and slots
        // 6–8 keep their default zero.
        boolean shadowFlag = in.readByte() == 1;
        if (shadowFlag) {
            short[] shadow = new short[9];
            shadow[0] = in.readShort();
            shadow[1] = in.readShort();
            shadow[2] = 0;
            shadow[3] = in.readByte();
            shadow[4] = in.readShort();
            shadow[5] = in.readByte();
            Sprites.getInstance().addShadow(shadow);
        }

        byte flag = in.readByte();
        short spriteA = in.readShort();
        short spriteB = in.readShort();
        // A flag value of 3 becomes the boolean argument to setSprite. Any other value passes
        // false.
        building.setSprite(building.id, spriteA, spriteB, flag == 3);
        GameMap.getInstance().cells[cellIndex][0] = cellY;
        GameMap.getInstance().cells[cellIndex][1] = cellX;
        Controller.getInstance().add(building);
        return building;
    }

    /**
     * Reads a monster-like entity. A status byte of 0 means active, 2 means elite and 1 means
     * boss. With flag set, one extra byte is read at the end.
     */
    public void readBubble(DataInputStream in, boolean flag) throws IOException {
        Bubble bubble = new Bubble();
        bubble.id = in.readInt();
        bubble.name = in.readUTF();
        bubble.classId = in.readShort();
        bubble.team = in.readByte();
        bubble.friendly = bubble.team == Hero.hero.team;
        bubble.active = in.readByte() == 0;
        bubble.rank = in.readByte();
        bubble.elite = in.readByte() == 2;
        bubble.grade = in.readByte();
        bubble.boss = in.readByte() == 1;
        bubble.hp = in.readInt();
        bubble.maxHp = in.readInt();
        bubble.mp = in.readInt();
        bubble.maxMp = in.readInt();
        bubble.setCell(in.readByte(), in.readByte());
        byte stance = in.readByte();
        bubble.stance = stance;
        boolean hasShadow = in.readByte() == 1;
        if (hasShadow) {
            // Eleven slots are allocated and six are filled. The first two values also key the
            // animation created with type 3 for this bubble.
            short[] shadow = new short[11];
            shadow[0] = in.readShort();
            shadow[1] = in.readShort();
            shadow[2] = 0;
            shadow[3] = in.readByte();
            shadow[4] = in.readShort();
            shadow[5] = in.readByte();
            Sprites.getInstance().addBubbleShadow(shadow);
            this.createAnimation(in, 3, bubble.id, shadow[0], shadow[1], "orge");
        }

        short partId = in.readShort();
        short partFrame = in.readShort();
        bubble.setPart(bubble.id, partId, partFrame);
        Controller.getInstance().add(bubble);
        bubble.hostile = bubble.team != Hero.hero.team;
        String speech = null;
        if (speech != null) {
            bubble.showSpeech(speech);
            Controller.getInstance().bubbleDirty = true;
        }

        // State 0 is set first. Because && short-circuits, the trailing byte is read only when
        // flag is true, and a value of 0 then switches to state 3 with stance 4.
        bubble.setState((byte)0, stance);
        if (flag && in.readByte() == 0) {
            bubble.setState((byte)3, (byte)4);
        }

    }

    /**
     * Sections arrive in a fixed order: units, shadows, buildings, bubble shadows, bubbles. Battle
     * art is refreshed once after all units, rather than per unit.
     */
    public void readWorld(DataInputStream in) throws IOException {
        short unitCount = in.readShort();
        if (unitCount > 0) {
            for(short s = 0; s < unitCount; ++s) {
                this.readUnit(in, true);
            }
        }

        if (Config.sharedBodies) {
            Battle.getInstance().refresh((byte)1, true);
        }

        if (Config.sharedWeapons) {
            Battle.getInstance().refresh((byte)2, true);
        }

        byte shadowCount = in.readByte();
        short[] shadow;
        if (shadowCount > 0) {
            for(byte i = 0; i < shadowCount; ++i) {
                // Each shadow is a new six-slot array, so Sprites never receives the same array
                // twice.
                shadow = new short[6];
                shadow[0] = in.readShort();
                shadow[1] = in.readShort();
                shadow[2] = 0;
                shadow[3] = in.readByte();
                shadow[4] = in.readShort();
                shadow[5] = in.readByte();
                Sprites.getInstance().addShadow(shadow);
            }
        }

        short buildingCount = in.readShort();
        if (buildingCount > 0) {
            // The returned value is the first cell index; building s gets firstCell + s. Example:
            // 40 for three buildings gives 40, 41 and 42.
            short firstCell = ScreenManager.getInstance().reserve(buildingCount);

            for(short s = 0; s < buildingCount; ++s) {
                this.readBuilding(in, (short)(firstCell + s));
            }
        }

        byte bubbleShadowCount = in.readByte();
        if (bubbleShadowCount > 0) {
            for(byte i = 0; i < bubbleShadowCount; ++i) {
                shadow = new short[6];
                shadow[0] = in.readShort();
                shadow[1] = in.readShort();
                shadow[2] = 0;
                shadow[3] = in.readByte();
                shadow[4] = in.readShort();
                shadow[5] = in.readByte();
                Sprites.getInstance().addBubbleShadow(shadow);
            }
        }

        short bubbleCount = in.readShort();
        if (bubbleCount > 0) {
            // World.bubbles is replaced with a new table sized for the count, but only when the
            // count is positive. A count of 0 leaves the previous table in place.
            World.getInstance().bubbles = new Hashtable(bubbleCount);

            for(short s = 0; s < bubbleCount; ++s) {
                this.readBubble(in, true);
            }
        }

    }

    /**
     * An id of 0 or below marks an empty slot, and only the id is read. Every item, empty or not,
     * is appended to itemList, so list positions follow the record order.
     */
    public Item readItem(DataInputStream in) throws IOException {
        Item item = new Item();
        item.id = in.readInt();
        if (item.id > 0) {
            item.icon = in.readShort();
            item.quality = in.readByte();
            item.count = in.readShort();
            item.name = in.readUTF();
            item.description = in.readUTF();
            Controller.getInstance().requestIcon(item.icon, ScreenManager.getIconType());
        }

        World.getInstance().itemList.addElement(item);
        return item;
    }

    /**
     * Reads a full skill record. cooldown and remaining are scaled by 1000 (e.g. 3 becomes 3000),
     * and the hero's skill state is updated with each record's level. The slot is registered
     * before its effect and consume fields are filled, then appended to World.slots.
     */
    public Slot readSlot(DataInputStream in) throws IOException {
        Slot slot = new Slot();
        slot.hidden = false;
        slot.id = in.readInt();
        slot.name = in.readUTF();
        slot.type = in.readByte();
        slot.targetType = in.readByte();
        slot.icon = in.readShort();
        slot.description = in.readUTF();
        byte hasExtra = in.readByte();
        if (hasExtra == 1) {
            slot.extra = in.readUTF();
        } else {
            slot.extra = "";
        }

        slot.requiredLevel = in.readShort();
        slot.cost = in.readInt();
        slot.skillLevel = in.readByte();
        Hero.hero.updateSkill(slot.skillLevel);
        slot.element = in.readByte();
        slot.range = in.readShort();
        slot.cooldown = in.readInt() * 1000;
        slot.remaining = in.readInt() * 1000;
        slot.castTime = in.readShort();
        Slot.register(slot);
        byte effectCount = in.readByte();
        slot.effectIcons = new short[effectCount];

        for(int i = 0; i < effectCount; ++i) {
            slot.effectIcons[i] = Labels.toIcon(in.readShort());
        }

        slot.areaWidth = in.readByte();
        slot.areaHeight = in.readByte();
        slot.areaShape = in.readByte();
        slot.mpCost = in.readShort();
        slot.phase = 0;
        // Exactly one consume value is kept: the first nonzero among a short and two bytes, with
        // consumeType 0, 1 or 2 recording which. If all three are zero, consume and consumeType
        // keep the new Slot's defaults.
        short firstConsume = in.readShort();
        byte secondConsume = in.readByte();
        byte thirdConsume = in.readByte();
        if (firstConsume != 0) {
            slot.consume = firstConsume;
            slot.consumeType = 0;
        } else if (secondConsume != 0) {
            slot.consume = secondConsume;
            slot.consumeType = 1;
        } else if (thirdConsume != 0) {
            slot.consume = thirdConsume;
            slot.consumeType = 2;
        }

        slot.damage = in.readShort();
        slot.effectId = in.readShort();
        slot.effectLayer = in.readByte();
        slot.speed = in.readByte();
        slot.frames = in.readByte();
        slot.loop = in.readByte() == 1;
        World.getInstance().slots.addElement(slot);
        return slot;
    }

    /**
     * Reads the same leading fields as readSlot and stops after the skill level. The result is
     * kept in a separate hidden list.
     */
    public void readHiddenSlot(DataInputStream in) throws IOException {
        Slot slot = new Slot();
        slot.hidden = true;
        slot.id = in.readInt();
        slot.name = in.readUTF();
        slot.type = in.readByte();
        slot.targetType = in.readByte();
        slot.icon = in.readShort();
        slot.description = in.readUTF();
        byte hasExtra = in.readByte();
        if (hasExtra == 1) {
            slot.extra = in.readUTF();
        } else {
            slot.extra = "";
        }

        slot.requiredLevel = in.readShort();
        slot.cost = in.readInt();
        slot.skillLevel = in.readByte();
        Hero.hero.updateSkill(slot.skillLevel);
        World.getInstance().hiddenSlots.addElement(slot);
    }

    /**
     * Maps wire types to task types: 3 becomes 1 (text only); 4 becomes 5 (text and byte x, y); 5
     * becomes 4 (text with optional int coordinates, -1 when absent). Any other type reads nothing
     * and returns the task unchanged. taskStep is reset on every call, and a null task is replaced
     * by a new one.
     */
    public Task readTask(DataInputStream in, byte type, Task task, boolean flag) throws IOException {
        World.getInstance().taskStep = 0;
        if (task == null) {
            task = new Task();
        }

        byte hasPosition;
        if (type == 3) {
            task.type = 1;
            task.text = in.readUTF();
            return task;
        }

        if (type == 4) {
            task.type = 5;
            task.text = in.readUTF();
            // With flag false, the text and coordinates are also mirrored into World's task fields
            // as they are read.
            if (!flag) {
                World.getInstance().taskText = task.text;
            }

            task.x = in.readByte();
            if (!flag) {
                World.getInstance().taskX = (byte)task.x;
            }

            task.y = in.readByte();
            if (!flag) {
                World.getInstance().taskY = (byte)task.y;
            }

            return task;
        } else {
            if (type == 5) {
                task.type = 4;
                hasPosition = in.readByte();
                task.text = in.readUTF();
                if (hasPosition == 1) {
                    task.x = in.readInt();
                    task.y = in.readInt();
                } else {
                    task.x = -1;
                    task.y = -1;
                }

                return task;
            }

            return task;
        }
    }

    /**
     * Reads a count byte and then that many records, using the reader chosen by type 1–7. A count
     * of 0 returns null. A type outside 1–7 returns an empty table and consumes no records. Items
     * are keyed by their index field, so a repeated index keeps the last item.
     */
    public Hashtable readItemTable(DataInputStream in, byte type, boolean flag) throws IOException {
        byte count = in.readByte();
        Item item;
        int i;
        if (count == 0) {
            return null;
        } else {
            Hashtable table = new Hashtable(count);
            if (type == 1) {
                for(i = 0; i < count; ++i) {
                    item = this.readEquipment(in);
                    table.put(new Integer(item.index), item);
                }
            } else if (type == 2) {
                for(i = 0; i < count; ++i) {
                    item = this.readPricedEquipment(in);
                    table.put(new Integer(item.index), item);
                }
            } else if (type == 3) {
                for(i = 0; i < count; ++i) {
                    item = this.readGoods(in, true);
                    table.put(new Integer(item.index), item);
                }
            } else if (type == 4) {
                for(i = 0; i < count; ++i) {
                    item = this.readStackItem(in);
                    table.put(new Integer(item.index), item);
                }
            } else if (type == 5) {
                for(i = 0; i < count; ++i) {
                    item = this.readMixedItem(in);
                    table.put(new Integer(item.index), item);
                }
            } else if (type == 6) {
                for(i = 0; i < count; ++i) {
                    item = this.readBagItem(in, true);
                    table.put(new Integer(item.index), item);
                }
            } else if (type == 7) {
                for(i = 0; i < count; ++i) {
                    item = this.readBagItem(in, false);
                    table.put(new Integer(item.index), item);
                }
            }

            return table;
        }
    }

    /**
     * Layout: index, id, icon, name, bound flag (stored as 1 or 0) and a type byte, followed by
     * the attribute list and the fields read by readItemDetails.
     */
    public Item readEquipment(DataInputStream in) throws IOException {
        Item item = new Item();
        item.index = in.readByte();
        item.id = in.readInt();
        item.icon = in.readShort();
        item.name = in.readUTF();
        item.bound = (byte)(in.readBoolean() ? 1 : 0);
        byte type = in.readByte();
        this.readItemDetails(in, item, type);
        return item;
    }

    /**
     * Reads a priced equipment row. basePrice starts equal to the received price.
     */
    public Item readPricedEquipment(DataInputStream in) throws IOException {
        Item item = new Item();
        item.index = in.readByte();
        item.id = in.readInt();
        item.icon = in.readShort();
        item.name = in.readUTF();
        this.readAttributes(in, item);
        item.strengthen = in.readByte();
        item.holes = in.readByte();
        item.durability = in.readShort();
        item.amount = in.readShort();
        item.grade = in.readByte();
        item.price = in.readInt();
        item.basePrice = item.price;
        return item;
    }

    /**
     * Fills five parallel arrays of the same length from a byte count. Each quality byte is used
     * as an index into Config.qualityColors, and an icon request is issued per entry.
     */
    public Reward readReward(DataInputStream data) throws IOException {
        Reward rewards = new Reward();
        short length = data.readByte();
        rewards.itemIcons = new short[length];
        rewards.itemNames = new String[length];
        rewards.itemAmounts = new short[length];
        rewards.itemColors = new int[length];
        rewards.itemCounts = new short[length];
        for (int i = 0; i < length; i++) {
            rewards.itemIcons[i] = data.readShort();
            Controller.getInstance().requestIcon(rewards.itemIcons[i], ScreenManager.getIconType());
            rewards.itemNames[i] = data.readUTF();
            rewards.itemAmounts[i] = data.readShort();
            byte quality = data.readByte();
            rewards.itemColors[i] = Config.qualityColors[quality];
            rewards.itemCounts[i] = data.readShort();
        }
        return rewards;
    }

    /**
     * Any read failure is caught and turned into a null return instead of an exception. setId is
     * fixed at -1. Lock and position are read only when the flag is set.
     */
    public Item readGoods(DataInputStream data, boolean hasLockAndPosition) {
        try {
            Item item = new Item();
            item.index = data.readByte();
            item.id = data.readInt();
            item.setId = -1;
            item.icon = data.readShort();
            item.name = data.readUTF();
            item.bound = (byte)(data.readBoolean() ? 1 : 0);
            item.quality = data.readByte();
            item.color = Config.qualityColors[item.quality];
            item.amount = data.readShort();
            item.grade = data.readByte();
            item.price = data.readInt();
            item.requiredLevel = data.readShort();
            item.description = data.readUTF();
            item.tradable = data.readByte();
            if (hasLockAndPosition) {
                item.locked = data.readByte() == 1;
                item.position = data.readByte();
            }
            return item;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * baseGrade starts as a copy of the received grade.
     */
    public Item readStackItem(DataInputStream in) throws IOException {
        Item item = new Item();
        item.index = in.readByte();
        item.id = in.readInt();
        item.icon = in.readShort();
        item.name = in.readUTF();
        item.quality = in.readByte();
        item.color = Config.qualityColors[item.quality];
        item.amount = in.readShort();
        item.price = in.readInt();
        item.requiredLevel = in.readShort();
        item.grade = in.readByte();
        item.baseGrade = item.grade;
        item.description = in.readUTF();
        return item;
    }

    /**
     * A type of 2 means an equipment-style body (attributes, strengthen, holes, durability); any
     * other type means quality and description. Every mixed item is marked tradable.
     */
    public Item readMixedItem(DataInputStream in) throws IOException {
        Item item = new Item();
        item.index = in.readByte();
        item.id = in.readInt();
        item.icon = in.readShort();
        item.requiredLevel = in.readShort();
        item.name = in.readUTF();
        byte type = in.readByte();
        if (type == 2) {
            this.readAttributes(in, item);
            item.strengthen = in.readByte();
            item.holes = in.readByte();
            item.durability = in.readShort();
        } else {
            item.quality = in.readByte();
            item.color = Config.qualityColors[item.quality];
            item.description = in.readUTF();
        }

        item.amount = in.readShort();
        item.tradable = 1;
        return item;
    }

    /**
     * isEquipment chooses between the equipment detail layout and the plain goods layout, which
     * also sets setId to -1.
     */
    public Item readBagItem(DataInputStream in, boolean isEquipment) throws IOException {
        Item item = new Item();
        item.index = in.readByte();
        item.id = in.readInt();
        item.icon = in.readShort();
        item.name = in.readUTF();
        if (isEquipment) {
            byte type = in.readByte();
            this.readItemDetails(in, item, type);
        } else {
            item.quality = in.readByte();
            item.color = Config.qualityColors[item.quality];
            item.amount = in.readShort();
            item.description = in.readUTF();
            item.tradable = in.readByte();
            item.setId = -1;
        }

        return item;
    }

    /**
     * Each branch is a name, then a count of sub-tasks, each prefixed by its own type byte. A
     * branch with count 0 leaves a null row in optionTasks.
     */
    public void readBranches(DataInputStream in, Task task) throws IOException {
        byte branchCount = in.readByte();
        String[] branchNames = new String[branchCount];
        Task[][] branchTasks = new Task[branchCount][];

        for(byte i = 0; i < branchCount; ++i) {
            branchNames[i] = in.readUTF();
            byte count = in.readByte();
            if (count > 0) {
                branchTasks[i] = new Task[count];

                for(byte k = 0; k < count; ++k) {
                    // The type byte is read as an argument, so it is consumed before readTask
                    // reads the sub-task body.
                    Task branchTask = this.readTask(in, in.readByte(), null, false);
                    if (branchTask != null) {
                        branchTasks[i][k] = branchTask;
                    }
                }
            }
        }

        task.options = branchNames;
        task.optionTasks = branchTasks;
    }

    /**
     * With firstLayer set, the record also carries a type name and description and the NPC gets
     * kind 0. Otherwise those fields are absent, typeName is null and the kind is 1.
     */
    public void readNpc(DataInputStream in, boolean firstLayer) throws IOException {
        Npc npc = new Npc();
        npc.id = in.readInt();
        npc.name = in.readUTF();
        if (firstLayer) {
            npc.typeName = in.readUTF();
            npc.kind = 0;
            npc.description = in.readUTF();
        } else {
            npc.typeName = null;
            npc.kind = 1;
        }

        byte x = in.readByte();
        byte y = in.readByte();
        npc.setPosition(x, y);
        short type = in.readShort();
        npc.setNpcType(type);
        Controller.getInstance().add(npc);
    }

    /**
     * Builds an action with kind code 1 from id, index and position. If the source id names a
     * known bubble, that bubble is marked.
     */
    public void readBattleAction(DataInputStream in) throws IOException {
        int actionId = in.readInt();
        int sourceId = in.readInt();
        byte activeFlag = in.readByte();
        byte index = in.readByte();
        byte position = in.readByte();
        BattleAction action = new BattleAction();
        action.init(actionId, index, position, (byte)1);
        action.sourceId = sourceId;
        if (sourceId != 0 && World.getInstance().bubbles != null && World.getInstance().bubbles.containsKey(new Integer(sourceId))) {
            ((Bubble)World.getInstance().bubbles.get(new Integer(sourceId))).marked = true;
        }

        action.setActive(activeFlag == 1);
        Controller.getInstance().add(action);
    }

    /**
     * The key is built from the entity id and x; x and y are also passed as text to Sprites.
     */
    public Animation createAnimation(DataInputStream data, int type, int entityId, short x, short y, String className) {
        String key = Sprites.buildKey(entityId + "", x + "");
        return Sprites.createAnimation(type, key, y + "", x + "", className);
    }

    /**
     * Arguments are read left to right as an int id, a byte index and a byte position, and the
     * action is created already active with kind 2.
     */
    public void readBattleResult(DataInputStream data) throws IOException {
        BattleAction action = new BattleAction();
        action.init(data.readInt(), data.readByte(), data.readByte(), (byte)2);
        action.setActive(true);
        action.kind = 2;
        Controller.getInstance().add(action);
    }

    /**
     * Types 36–39 check whether the matching panel is open. Type 39 also proceeds when extraItems
     * exists. An amount of 0 removes the item and sets the table to null once it is empty; any
     * other amount updates an existing key only. The list is redrawn only while the panel is open.
     */
    public void readItemAmount(DataInputStream in) throws IOException {
        byte type = in.readByte();
        byte position = in.readByte();
        short amount = in.readShort();
        boolean panelOpen = false;
        boolean prices = false;
        if (type == 36) {
            panelOpen = Controller.getInstance().isOpen(36);
        } else if (type == 37) {
            panelOpen = Controller.getInstance().isOpen(37);
        } else if (type == 38) {
            panelOpen = Controller.getInstance().isOpen(38);
        } else if (type == 39) {
            panelOpen = Controller.getInstance().isOpen(39);
            prices = World.getInstance().extraItems != null;
        }

        if ((panelOpen || prices) && World.getInstance().extraItems != null) {
            if (amount == 0) {
                this.clearTransient();
                World.getInstance().extraItems.remove(new Integer(position));
                if (World.getInstance().extraItems.isEmpty()) {
                    World.getInstance().extraItems = null;
                }
            } else if (World.getInstance().extraItems.containsKey(new Integer(position))) {
                ((Item)World.getInstance().extraItems.get(new Integer(position))).amount = amount;
            }

            if (panelOpen) {
                MenuScreen.getInstance().showItems(World.getInstance().extraItems, MenuScreen.getInstance().getPage());
            }
        }
    }

    /**
     * Reads a header (task id, target id, NPC type, action byte), then an action-specific body.
     * Most branches apply their data only when acceptTask returns true. accepted starts true, so
     * branches that never set it still reach the final add check. Any exception is printed, and
     * taskUpdated is then left unset.
     */
    public void readTaskUpdate(DataInputStream in) {
        try {
            int taskId = in.readInt();
            int targetId = in.readInt();
            byte npcType = in.readByte();
            byte action = in.readByte();
            Task task = new Task();
            task.targetId = targetId;
            task.npcType = npcType;
            boolean accepted = true;
            // Action 1: options, each with an id, icon, text and sub-tasks. They are attached,
            // with type 10, only when a dialog exists and the task is accepted.
            if (action == 1) {
                byte optionCount = in.readByte();
                if (optionCount != 0) {
                    String[] options = new String[optionCount];
                    int[] optionIds = new int[optionCount];
                    short[] optionIcons = new short[optionCount];
                    Task[][] optionTasks = new Task[optionCount][];
                    for (byte i = 0; i < optionCount; i++) {
                        optionIds[i] = in.readInt();
                        optionIcons[i] = in.readShort();
                        options[i] = in.readUTF();
                        byte subCount = in.readByte();
                        if (subCount > 0) {
                            optionTasks[i] = new Task[subCount];
                            for (byte k = 0; k < subCount; k++) {
                                Task sub = this.readTask(in, in.readByte(), null, false);
                                if (sub != null) {
                                    optionTasks[i][k] = sub;
                                }
                            }
                        }
                    }
                    if (World.getInstance().dialog != null) {
                        accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                        if (accepted) {
                            task.type = 10;
                            task.options = options;
                            task.optionIds = optionIds;
                            task.optionIcons = optionIcons;
                            task.optionTasks = optionTasks;
                        }
                    }
                }
            } else if (action == 2) {
                // Action 2: a text and plain options with sub-tasks, applied as type 11 when
                // accepted.
                task.text = in.readUTF();
                byte optionCount = in.readByte();
                String[] options = new String[optionCount];
                Task[][] optionTasks = new Task[optionCount][];
                for (byte i = 0; i < optionCount; i++) {
                    options[i] = in.readUTF();
                    byte subCount = in.readByte();
                    if (subCount > 0) {
                        optionTasks[i] = new Task[subCount];
                        for (byte k = 0; k < subCount; k++) {
                            Task sub = this.readTask(in, in.readByte(), null, false);
                            if (sub != null) {
                                optionTasks[i][k] = sub;
                            }
                        }
                    }
                }
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    task.type = 11;
                    task.options = options;
                    task.optionTasks = optionTasks;
                }
            } else if (action == 3) {
                // Actions 3–5 reuse readTask with the action code as the wire type, filling this
                // same task object.
                this.readTask(in, action, task, false);
            } else if (action == 4) {
                this.readTask(in, action, task, false);
            } else if (action == 5) {
                this.readTask(in, action, task, false);
            } else if (action == 6) {
                // Shop NPC (type 10): drop tables are created on first use. Then a table type,
                // shop type, item table and branches are read. On acceptance, icons are requested
                // and the table becomes shopItems with task type 13.
                if (task.npcType == 10) {
                    if (World.getInstance().dropTables == null) {
                        World.getInstance().dropTables = new Hashtable();
                        World.getInstance().dropNames = new String[1];
                        World.getInstance().dropTypes = new byte[1];
                    }
                    byte tableType = in.readByte();
                    byte shopType = in.readByte();
                    Hashtable items = this.readItemTable(in, tableType, true);
                    this.readBranches(in, task);
                    accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                    if (accepted) {
                        World.getInstance().shopType = shopType;
                        if (items != null) {
                            Enumeration enumeration = items.elements();
                            while (enumeration.hasMoreElements()) {
                                Controller.getInstance().requestIcon(((Item)enumeration.nextElement()).icon, ScreenManager.getIconType());
                            }
                        }
                        this.clearTransient();
                        World.getInstance().shopItems = items;
                        task.type = 13;
                    }
                } else if (task.npcType == 2) {
                    // NPC type 2 resets the drop tables and reads named categories, each with its
                    // own item table keyed by category number from 0. On acceptance, icons for
                    // every category are requested before the table is stored.
                    World.getInstance().dropTables = new Hashtable();
                    World.getInstance().dropNames = new String[1];
                    World.getInstance().dropTypes = new byte[1];
                    byte tableType = in.readByte();
                    byte categoryType = in.readByte();
                    Hashtable entries = null;
                    byte categoryCount = in.readByte();
                    if (categoryCount > 0) {
                        entries = new Hashtable(categoryCount);
                        String[] names = new String[categoryCount];
                        for (int i = 0; i < categoryCount; i++) {
                            names[i] = in.readUTF();
                            Hashtable entryItems = this.readItemTable(in, tableType, true);
                            entries.put(new Integer(i), entryItems);
                        }
                        World.getInstance().categoryNames = names;
                    }
                    this.readBranches(in, task);
                    accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                    if (accepted) {
                        World.getInstance().categoryType = categoryType;
                        if (entries != null) {
                            for (int i = 0; i < entries.size(); i++) {
                                Hashtable entryItems = (Hashtable)entries.get(new Integer(i));
                                if (entryItems != null) {
                                    Enumeration itemEnumeration = entryItems.elements();
                                    while (itemEnumeration.hasMoreElements()) {
                                        Controller.getInstance().requestIcon(((Item)itemEnumeration.nextElement()).icon, ScreenManager.getIconType());
                                    }
                                }
                            }
                            this.clearTransient();
                            World.getInstance().categoryItems = entries;
                        }
                    }
                } else if (task.npcType == 3 || task.npcType == 21 || task.npcType == 22 || task.npcType == 23 || task.npcType == 24 || task.npcType == 25) {
                    // Merges the drop name into dropNames. An unknown name is appended; a known
                    // one sets dropIndex. dropTypes grows only for a new name. Trace: names ["A"],
                    // types [t] plus name "B" with type u give ["A","B"] and [t,u]. An empty first
                    // slot is filled in place and index stays 0.
                    byte tableType = in.readByte();
                    String dropName = in.readUTF();
                    byte dropType = in.readByte();
                    int index = 0;
                    if (World.getInstance().dropNames != null) {
                        if (World.getInstance().dropNames[0] == null) {
                            World.getInstance().dropNames[0] = dropName;
                        } else {
                            String[] names = World.getInstance().dropNames;
                            index = this.indexOf(names, dropName);
                            if (index == -1) {
                                String[] extended = new String[names.length + 1];
                                System.arraycopy(names, 0, extended, 0, names.length);
                                extended[names.length] = dropName;
                                World.getInstance().dropNames = extended;
                            } else {
                                World.getInstance().dropIndex = index;
                            }
                        }
                    }
                    if (World.getInstance().dropTypes != null) {
                        if (World.getInstance().dropTypes[0] == 0) {
                            World.getInstance().dropTypes[0] = dropType;
                        } else {
                            byte[] types = World.getInstance().dropTypes;
                            if (index == -1) {
                                World.getInstance().dropTypes = new byte[types.length + 1];
                                System.arraycopy(types, 0, World.getInstance().dropTypes, 0, types.length);
                                World.getInstance().dropTypes[types.length] = dropType;
                            }
                        }
                    }
                    // Starts as an empty table, so an empty record list still stores a non-null
                    // table under the drop name.
                    Hashtable dropTable = new Hashtable(1);
                    Hashtable tempTable = this.readItemTable(in, tableType, true);
                    if (tempTable != null) {
                        dropTable = tempTable;
                    }
                    this.readBranches(in, task);
                    accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                    if (accepted) {
                        World.getInstance().categoryType = dropType;
                        if (dropTable != null) {
                            Enumeration dropEnumeration = dropTable.elements();
                            while (dropEnumeration.hasMoreElements()) {
                                Controller.getInstance().requestIcon(((Item)dropEnumeration.nextElement()).icon, ScreenManager.getIconType());
                            }
                        }
                        this.clearTransient();
                        World.getInstance().dropTables.put(dropName, dropTable);
                        task.type = 13;
                    }
                }
            } else if (action == 8) {
                // Action 8: a list of slots with id, name, type, icon, description and remaining.
                // An empty list shows message 4. On acceptance, the list becomes listData with
                // task type 12.
                byte slotCount = in.readByte();
                Vector slotList = null;
                if (slotCount > 0) {
                    slotList = new Vector(slotCount);
                    for (byte i = 0; i < slotCount; i++) {
                        Slot s = new Slot();
                        s.id = in.readInt();
                        s.name = in.readUTF();
                        s.type = in.readByte();
                        s.icon = in.readShort();
                        s.description = in.readUTF();
                        s.remaining = in.readInt();
                        slotList.addElement(s);
                    }
                } else {
                    ChatBox.getInstance().show(this.texts.get(4));
                }
                this.readBranches(in, task);
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    if (slotList != null) {
                        for (byte i = 0; i < slotList.size(); i++) {
                            Controller.getInstance().requestIcon(((Slot)slotList.elementAt(i)).icon, ScreenManager.getIconType());
                        }
                    }
                    this.clearTransient();
                    World.getInstance().listData = slotList;
                    task.type = 12;
                }
            } else if (action == 9) {
                // Action 9: updates or removes the extra item at the given position when its id
                // matches. accepted is forced false, so no task is added at the end.
                byte position = in.readByte();
                int entryId = in.readInt();
                byte amount = in.readByte();
                if (World.getInstance().extraItems != null) {
                    if (entryId == ((Item)World.getInstance().extraItems.get(new Integer(position))).id) {
                        if (amount == 0) {
                            this.clearTransient();
                            World.getInstance().extraItems.remove(new Integer(position));
                        } else {
                            ((Item)World.getInstance().extraItems.get(new Integer(position))).amount = amount;
                        }
                    }
                    if (ChatBox.getInstance().activePanel != null) {
                        MenuScreen.getInstance().showItems(World.getInstance().extraItems, MenuScreen.getInstance().getPage());
                    }
                }
                accepted = false;
            } else if (action == 10) {
                // Action 10: the total count, then items. Type 3 carries description, quality and
                // level; any other type uses the full detail layout. An empty list shows message
                // 5.
                short listCount = in.readShort();
                World.getInstance().listCount = listCount;
                byte itemCount = in.readByte();
                Vector itemList = null;
                if (itemCount > 0) {
                    itemList = new Vector(itemCount);
                    for (byte i = 0; i < itemCount; i++) {
                        Item item = new Item();
                        item.id = in.readInt();
                        item.icon = in.readShort();
                        item.name = in.readUTF();
                        item.amount = in.readShort();
                        item.basePrice = in.readInt();
                        byte itemType = in.readByte();
                        if (itemType == 3) {
                            item.description = in.readUTF();
                            item.quality = in.readByte();
                            item.color = Config.qualityColors[item.quality];
                            item.requiredLevel = in.readShort();
                        } else {
                            this.readItemDetails(in, item, itemType);
                        }
                        itemList.addElement(item);
                    }
                } else {
                    ChatBox.getInstance().show(this.texts.get(5));
                }
                this.readBranches(in, task);
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    if (itemList != null) {
                        for (byte i = 0; i < itemList.size(); i++) {
                            Controller.getInstance().requestIcon(((Item)itemList.elementAt(i)).icon, ScreenManager.getIconType());
                        }
                    }
                    this.clearTransient();
                    World.getInstance().listData = itemList;
                }
            } else if (action == 11) {
                short listCount = in.readShort();
                World.getInstance().listCount = listCount;
                // Action 11: mail. hasUnread is cleared, then set again if any mail has read state
                // 0. Each mail's colour comes from Config.mailColors indexed by its read state.
                // Branches are read only when at least one mail exists.
                byte mailCount = in.readByte();
                Vector mailList = null;
                Controller.getInstance().hasUnread = false;
                if (mailCount > 0) {
                    mailList = new Vector(mailCount);
                    for (byte i = 0; i < mailCount; i++) {
                        Item item = new Item();
                        item.id = in.readInt();
                        item.description = in.readUTF();
                        item.sender = in.readUTF();
                        item.subject = in.readUTF();
                        item.mailType = in.readByte();
                        item.sendTime = in.readUTF();
                        item.readState = in.readByte();
                        if (item.readState == 0) {
                            Controller.getInstance().hasUnread = true;
                        }
                        item.icon = in.readShort();
                        if (item.icon != -1) {
                            Controller.getInstance().requestIcon(item.icon, ScreenManager.getIconType());
                        }
                        item.name = in.readUTF();
                        item.quality = in.readByte();
                        item.color = Config.mailColors[item.readState];
                        item.amount = in.readShort();
                        mailList.addElement(item);
                    }
                    this.readBranches(in, task);
                } else {
                    ChatBox.getInstance().show(this.texts.get(6));
                }
                if (Controller.getInstance().acceptTask(taskId, task.targetId)) {
                    this.clearTransient();
                    World.getInstance().listMode = 6;
                    World.getInstance().listData = mailList;
                    task.type = 16;
                }
            } else if (action == 12) {
                // Action 12: one trade offer. The current menu row and column are saved first.
                // Rewards and requirements use two item layouts chosen by a type byte, and the
                // requirement layouts carry no id. A positive int introduces one bonus item.
                MenuScreen.getInstance().savedRow = (byte)MenuScreen.getInstance().row;
                MenuScreen.getInstance().savedColumn = (byte)MenuScreen.getInstance().column;
                TradeOffer offer = new TradeOffer();
                offer.kind = in.readByte();
                offer.icon = in.readShort();
                offer.title = in.readUTF();
                offer.description = in.readUTF();
                offer.gold = in.readInt();
                offer.exp = in.readInt();
                byte rewardCount = in.readByte();
                if (rewardCount > 0) {
                    offer.rewards = new Hashtable(rewardCount);
                    for (byte i = 0; i < rewardCount; i++) {
                        Item item = new Item();
                        byte itemType = in.readByte();
                        if (itemType == 0) {
                            item.id = in.readInt();
                            item.icon = in.readShort();
                            item.name = in.readUTF();
                            this.readAttributes(in, item);
                            in.readByte();
                            in.readByte();
                            item.maxDurability = in.readShort();
                            item.amount = in.readByte();
                            item.price = in.readInt();
                            item.requiredLevel = in.readShort();
                        } else if (itemType == 1) {
                            item.id = in.readInt();
                            item.name = in.readUTF();
                            item.quality = in.readByte();
                            item.icon = in.readShort();
                            item.description = in.readUTF();
                            item.amount = in.readByte();
                            item.price = in.readInt();
                            item.requiredLevel = in.readShort();
                        }
                        offer.rewards.put(new Integer(i), item);
                    }
                }
                byte requirementCount = in.readByte();
                if (requirementCount > 0) {
                    offer.requirements = new Hashtable(requirementCount);
                    for (byte i = 0; i < requirementCount; i++) {
                        Item item = new Item();
                        byte itemType = in.readByte();
                        if (itemType == 0) {
                            item.icon = in.readShort();
                            item.name = in.readUTF();
                            this.readAttributes(in, item);
                            in.readByte();
                            in.readByte();
                            item.maxDurability = in.readShort();
                            item.amount = in.readByte();
                            item.price = in.readInt();
                            item.requiredLevel = in.readShort();
                        } else if (itemType == 1) {
                            item.name = in.readUTF();
                            item.quality = in.readByte();
                            item.icon = in.readShort();
                            item.description = in.readUTF();
                            item.amount = in.readByte();
                            item.price = in.readInt();
                            item.requiredLevel = in.readShort();
                        }
                        offer.requirements.put(new Integer(i), item);
                    }
                }
                if (in.readInt() > 0) {
                    offer.bonus = new Hashtable(1);
                    Item item = new Item();
                    item.name = in.readUTF();
                    item.icon = in.readShort();
                    item.description = in.readUTF();
                    offer.bonus.put(new Integer(1), item);
                }
                int level = 0;
                // The trailing fields are read in their own try: level, two dropped ints, the
                // offer id and World.tradeValue. A failure is logged and the level stays 0.
                try {
                    level = in.readInt();
                    in.readInt();
                    in.readInt();
                    offer.id = in.readInt();
                    World.getInstance().tradeValue = in.readInt();
                } catch (Exception e) {
                    Tiles.getInstance().log(e.getMessage());
                }
                offer.level = level;
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    this.clearTransient();
                    World.getInstance().listData = new Vector(1);
                    World.getInstance().listData.addElement(offer);
                    MenuScreen.getInstance().savedRow = 0;
                    MenuScreen.getInstance().caption = ((TradeOffer)World.getInstance().listData.elementAt(0)).title;
                    task.type = 15;
                }
            } else if (action == 14) {
                // Action 14: a reward list, each entry with id, icon, name, quality colour, amount
                // and description. An empty list shows message 7. On acceptance, the list is
                // stored with task type 17.
                byte rewardCount = in.readByte();
                Vector rewardList = null;
                if (rewardCount > 0) {
                    rewardList = new Vector(rewardCount);
                    for (int i = 0; i < rewardCount; i++) {
                        Reward reward = new Reward();
                        reward.id = in.readInt();
                        reward.icon = in.readShort();
                        reward.name = in.readUTF();
                        byte quality = in.readByte();
                        reward.color = Config.qualityColors[quality];
                        reward.amount = in.readShort();
                        reward.description = in.readUTF();
                        rewardList.addElement(reward);
                    }
                } else {
                    ChatBox.getInstance().show(this.texts.get(7));
                }
                this.readBranches(in, task);
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    this.clearTransient();
                    if (rewardList != null) {
                        for (byte i = 0; i < rewardList.size(); i++) {
                            Controller.getInstance().requestIcon(((Reward)rewardList.elementAt(i)).icon, ScreenManager.getIconType());
                        }
                    }
                    World.getInstance().listData = rewardList;
                    task.type = 17;
                }
            } else if (action == 15) {
                // Action 15: fills the item details of the listed reward with a matching id, only
                // while the top task on the stack is type 17, then redraws the selected detail.
                // accepted is forced false.
                int rewardId = in.readInt();
                Reward newReward = this.readReward(in);
                if (Controller.getInstance().acceptTask(taskId, task.targetId) && ((Task)World.getInstance().taskStack.elementAt(World.getInstance().taskStack.size() - 1)).type == 17) {
                    this.clearTransient();
                    Reward existingReward = null;
                    for (byte i = 0; i < World.getInstance().listData.size(); i++) {
                        if (rewardId == ((Reward)World.getInstance().listData.elementAt(i)).id) {
                            existingReward = (Reward)World.getInstance().listData.elementAt(i);
                            break;
                        }
                    }
                    existingReward.itemIcons = newReward.itemIcons;
                    existingReward.itemNames = newReward.itemNames;
                    existingReward.itemAmounts = newReward.itemAmounts;
                    existingReward.itemColors = newReward.itemColors;
                    existingReward.itemCounts = newReward.itemCounts;
                    MenuScreen.getInstance().showDetail(MenuScreen.getInstance().getSelected());
                }
                accepted = false;
            } else if (action == 16) {
                // Action 16: items carrying a position and owner name, each followed by the type-1
                // detail layout. They are stored with task type 18.
                byte itemCount = in.readByte();
                Vector itemList = null;
                if (itemCount > 0) {
                    itemList = new Vector(1, 1);
                    for (byte i = 0; i < itemCount; i++) {
                        Item item = new Item();
                        item.position = in.readByte();
                        item.name = in.readUTF();
                        item.icon = in.readShort();
                        item.ownerName = in.readUTF();
                        this.readItemDetails(in, item, (byte)1);
                        itemList.addElement(item);
                    }
                }
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    this.clearTransient();
                    World.getInstance().listData = itemList;
                    task.type = 18;
                }
            } else if (action == 17) {
                // Action 17: friend entries. Online entries carry a type, level and mark flag and
                // get detailState 1. On acceptance, the visible count is clamped to the maximum:
                // upper 12 with maximum 10 gives 10.
                short friendCount = in.readShort();
                Hero.hero.friendCount = friendCount;
                short limit = in.readShort();
                byte upper = in.readByte();
                byte maximum = in.readByte();
                Hero.hero.friendLimit = limit;
                byte entryCount = in.readByte();
                Vector entries = new Vector(1, 1);
                for (byte i = 0; i < entryCount; i++) {
                    Entry entry = new Entry();
                    entry.id = in.readInt();
                    entry.name = in.readUTF();
                    entry.state = in.readByte();
                    entry.online = in.readByte() == 1;
                    if (entry.online) {
                        entry.setType(in.readByte());
                        entry.level = in.readShort();
                        entry.detailState = 1;
                        entry.marked = in.readByte() == 1;
                    }
                    entries.addElement(entry);
                }
                this.readBranches(in, task);
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    this.clearTransient();
                    if (upper > maximum) {
                        upper = maximum;
                    }
                    World.getInstance().listCount = upper;
                    World.getInstance().listMax = maximum;
                    World.getInstance().listData = entries;
                }
            } else if (action == 18) {
                // Action 18: tab captions, then slots. Each quality colour is stored in the slot's
                // cooldown field and selected starts at -1. They are stored with task type -12.
                byte tabCount = in.readByte();
                String[] tabs = new String[tabCount];
                for (byte i = 0; i < tabCount; i++) {
                    tabs[i] = in.readUTF();
                }
                short size = in.readShort();
                Vector slotList = null;
                if (size > 0) {
                    slotList = new Vector(1, 1);
                    for (short i = 0; i < size; i++) {
                        Slot slot = new Slot();
                        slot.id = in.readInt();
                        in.readShort();
                        slot.name = in.readUTF();
                        slot.ownerName = in.readUTF();
                        slot.icon = in.readShort();
                        byte quality = in.readByte();
                        slot.cooldown = Config.qualityColors[quality];
                        slot.rank = in.readByte();
                        slot.remaining = in.readInt();
                        slot.selected = -1;
                        slotList.addElement(slot);
                    }
                }
                this.readBranches(in, task);
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    this.clearTransient();
                    MenuScreen.getInstance().setTabs(tabs);
                    World.getInstance().listData = slotList;
                    task.type = -12;
                }
            } else if (action == 19) {
                // Action 19: options that each carry a detail text besides the name. They are
                // applied as type 11.
                task.text = in.readUTF();
                byte optionCount = in.readByte();
                String[] options = new String[optionCount];
                String[] details = new String[optionCount];
                Task[][] optionTasks = new Task[optionCount][];
                for (byte i = 0; i < optionCount; i++) {
                    options[i] = in.readUTF();
                    details[i] = in.readUTF();
                    byte subCount = in.readByte();
                    if (subCount > 0) {
                        optionTasks[i] = new Task[subCount];
                        for (byte k = 0; k < subCount; k++) {
                            Task sub = this.readTask(in, in.readByte(), null, false);
                            if (sub != null) {
                                optionTasks[i][k] = sub;
                            }
                        }
                    }
                }
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    task.type = 11;
                    task.options = options;
                    task.optionDetails = details;
                    task.optionTasks = optionTasks;
                }
            } else if (action == 20) {
                // Action 20 applies only to NPC type 2: title, text and option names with no
                // sub-task data. On acceptance the task gets type 14.
                if (task.npcType == 2) {
                    task.title = in.readUTF();
                    task.text = in.readUTF();
                    byte optionCount = in.readByte();
                    String[] options = new String[optionCount];
                    Task[][] optionTasks = new Task[optionCount][];
                    for (byte i = 0; i < optionCount; i++) {
                        options[i] = in.readUTF();
                        int subCount = 0;
                        if (subCount > 0) {
                            optionTasks[i] = new Task[subCount];
                            for (byte k = 0; k < subCount; k++) {
                                Task sub = this.readTask(in, in.readByte(), null, false);
                                if (sub != null) {
                                    optionTasks[i][k] = sub;
                                }
                            }
                        }
                    }
                    accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                    if (accepted) {
                        task.type = 14;
                        task.options = options;
                        task.optionTasks = optionTasks;
                    }
                }
            } else if (action == 22) {
                // Action 22 applies only to NPC type 3 and reads exactly one option. An empty
                // option text leaves options null on the type-22 task.
                if (task.npcType == 3) {
                    task.title = in.readUTF();
                    task.text = in.readUTF();
                    int optionCount = 1;
                    String[] options = new String[optionCount];
                    Task[][] optionTasks = new Task[optionCount][];
                    for (byte i = 0; i < optionCount; i++) {
                        options[i] = in.readUTF();
                        int subCount = 0;
                        if (subCount > 0) {
                            optionTasks[i] = new Task[subCount];
                            for (byte k = 0; k < subCount; k++) {
                                Task sub = this.readTask(in, in.readByte(), null, false);
                                if (sub != null) {
                                    optionTasks[i][k] = sub;
                                }
                            }
                        }
                    }
                    accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                    if (accepted) {
                        task.type = 22;
                        task.options = options[0].equals("") ? null : options;
                        task.optionTasks = optionTasks;
                    }
                }
            } else if (action == 21) {
                // Action 21: choice texts, each with a byte id, kept in parallel arrays on a
                // type-23 task.
                task.text = in.readUTF();
                byte choiceCount = in.readByte();
                byte[] choiceIds = new byte[choiceCount];
                String[] choices = new String[choiceCount];
                for (int i = 0; i < choiceCount; i++) {
                    choiceIds[i] = in.readByte();
                    choices[i] = in.readUTF();
                }
                accepted = Controller.getInstance().acceptTask(taskId, task.targetId);
                if (accepted) {
                    task.type = 23;
                    task.choices = choices;
                    task.choiceIds = choiceIds;
                }
            }

            // The task reaches the Controller only when a dialog exists, the branch left accepted
            // true, and a second acceptTask call also agrees.
            if (World.getInstance().dialog != null && accepted && Controller.getInstance().acceptTask(taskId, task.targetId)) {
                this.clearTransient();
                Controller.getInstance().add(task);
            }

            World.getInstance().taskUpdated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads a mode (10 for the bag, 56 for the extra table), then a presence byte. Presence 0 is
     * followed by a position and removes that item. Anything else is followed by a full equipment
     * record that replaces the item at its index.
     */
    public void readInventoryUpdate(DataInputStream in) throws IOException {
        byte mode = in.readByte();
        if (in.readByte() == 0) {
            byte position = in.readByte();
            if (mode == 10) {
                this.clearTransient();
                World.getInstance().bagItems.remove(new Integer(position));
                Controller.getInstance().refreshBag();
                if (Controller.getInstance().isOpen(10)) {
                    MenuScreen.getInstance().showItems(World.getInstance().bagItems, MenuScreen.getInstance().bagPage);
                }
            } else if (mode == 56) {
                this.clearTransient();
                if (Controller.getInstance().isOpen(10)) {
                    if (World.getInstance().extraItems != null) {
                        World.getInstance().extraItems.remove(new Integer(position));
                    }

                    MenuScreen.getInstance().showItems(World.getInstance().extraItems, World.getInstance().selection.getIndex());
                }
            }
        } else if (mode == 10) {
            Item item = this.readEquipment(in);
            this.clearTransient();
            World.getInstance().bagItems.remove(new Integer(item.index));
            if (Controller.getInstance().isOpen(10)) {
                Controller.getInstance().requestIcon(item.icon, ScreenManager.getIconType());
            }

            World.getInstance().bagItems.put(new Integer(item.index), item);
            Controller.getInstance().refreshBag();
            if (Controller.getInstance().isOpen(10) && MenuScreen.getInstance().tab == 0) {
                MenuScreen.getInstance().showItems(World.getInstance().bagItems, MenuScreen.getInstance().bagPage);
            }
        } else if (mode == 56) {
            Item item = this.readEquipment(in);
            // An extra item is stored only while the bag panel is open on tab 0. Otherwise the
            // record is still read, to keep the stream aligned, and then dropped.
            if (Controller.getInstance().isOpen(10) && MenuScreen.getInstance().tabBar.getIndex() == 0) {
                if (World.getInstance().extraItems == null) {
                    World.getInstance().extraItems = new Hashtable();
                }

                this.clearTransient();
                World.getInstance().extraItems.remove(new Integer(item.index));
                Controller.getInstance().requestIcon(item.icon, ScreenManager.getIconType());
                World.getInstance().extraItems.put(new Integer(item.index), item);
                MenuScreen.getInstance().showItems(World.getInstance().extraItems, World.getInstance().selection.getIndex());
            }
        }

    }

    /**
     * Reads one cast: caster position, effect settings and caster, then hits that share one
     * position and frame count, with speed fixed at 1. When targetMode is -1 and the hero's id is
     * among the hits, the hero targets the caster.
     */
    public void readSkillCast(DataInputStream in) throws IOException {
        short startX = in.readShort();
        short startY = in.readShort();
        byte effectLayer = in.readByte();
        byte speed = in.readByte();
        byte frames = in.readByte();
        byte targetType = in.readByte();
        int targetId = in.readInt();
        byte stance = in.readByte();
        boolean isLoop = in.readByte() == 1;
        byte hitCount = in.readByte();
        int heroHit = 0;
        int[][] hits = null;
        if (hitCount > 0) {
            short hitX = in.readShort();
            short hitY = in.readShort();
            int hitSpeed = 1;
            byte hitFrames = in.readByte();
            hits = new int[hitCount][6];

            for(byte i = 0; i < hitCount; ++i) {
                hits[i][0] = in.readByte();
                hits[i][1] = in.readInt();
                if (World.getInstance().targetMode == -1 && hits[i][1] == Hero.hero.id) {
                    heroHit = 1;
                }

                hits[i][2] = hitX;
                hits[i][3] = hitY;
                hits[i][4] = hitSpeed;
                hits[i][5] = hitFrames;
            }
        }

        Labels source = null;
        // Target type 2 looks up units and 3 looks up bubbles. Any other type leaves source null,
        // so only the hits are played.
        if (targetType == 2 && World.getInstance().units != null) {
            source = (Labels)World.getInstance().units.get(new Integer(targetId));
        } else if (targetType == 3 && World.getInstance().bubbles != null) {
            source = (Labels)World.getInstance().bubbles.get(new Integer(targetId));
        }

        if (source != null) {
            if (World.getInstance().targetMode == -1 && heroHit != 0) {
                Hero.hero.setTarget(source);
            }

            if (targetType == 2) {
                Slot slot = new Slot(startX, startY, (byte)0);
                slot.phase = 0;
                slot.step = 0;
                slot.speed = speed;
                slot.frames = frames;
                slot.effectLayer = effectLayer;
                slot.loop = isLoop;
                // A unit's cast animation plays only when the caster is not the hero and already
                // has a current skill. The new slot becomes current only if an animation was
                // returned.
                if (targetId != Hero.hero.id && ((Unit)source).currentSkill != null) {
                    Animation transition;
                    if (Config.sharedEffects) {
                        transition = Battle.getInstance().play(source, null, slot);
                    } else {
                        transition = ((Unit)source).playSkill(slot);
                    }

                    if (transition != null) {
                        ((Unit)source).currentSkill = slot;
                        ((Unit)source).setState((byte)4, stance == 0 ? ((Unit)source).stance : stance);
                    }
                }
            } else if (targetType == 3) {
                Slot slot = new Slot(startX, startY, (byte)0);
                slot.phase = 0;
                slot.step = 0;
                slot.speed = speed;
                slot.frames = frames;
                slot.effectLayer = effectLayer;
                slot.loop = isLoop;
                Animation transition;
                if (Config.sharedEffects) {
                    transition = Battle.getInstance().play(source, null, slot);
                } else {
                    transition = ((Bubble)source).playSkill(slot);
                }

                if (transition != null) {
                    ((Bubble)source).currentSkill = slot;
                    ((Bubble)source).setState((byte)4, stance == 0 ? ((Unit)source).stance : stance);
                }
            }
        }

        // Each hit plays a phase-1 animation on its target, passing the caster as source under
        // shared effects. The skill is applied only when an animation was returned, and targets
        // that are not found are skipped.
        if (hits != null) {
            for(int i = 0; i < hits.length; ++i) {
                if (hits[i][0] == 2 && World.getInstance().units != null) {
                    Labels target = (Labels)World.getInstance().units.get(new Integer(hits[i][1]));
                    if (target != null) {
                        Slot slot = new Slot((short)hits[i][2], (short)hits[i][3], (byte)1);
                        slot.speed = (byte)hits[i][4];
                        slot.frames = (byte)hits[i][5];
                        slot.phase = 1;
                        slot.step = 1;
                        slot.loop = false;
                        Animation animation;
                        if (Config.sharedEffects) {
                            animation = Battle.getInstance().play(target, source, slot);
                        } else {
                            animation = ((Unit)target).playSkill(slot);
                        }

                        if (animation != null) {
                            target.applySkill(slot, 1);
                        }
                    }
                } else if (hits[i][0] == 3 && World.getInstance().bubbles != null) {
                    Labels target = (Labels)World.getInstance().bubbles.get(new Integer(hits[i][1]));
                    if (target != null) {
                        Slot slot = new Slot((short)hits[i][2], (short)hits[i][3], (byte)1);
                        slot.speed = (byte)hits[i][4];
                        slot.frames = (byte)hits[i][5];
                        slot.phase = 1;
                        slot.step = 1;
                        slot.loop = false;
                        Animation animation;
                        if (Config.sharedEffects) {
                            animation = Battle.getInstance().play(target, source, slot);
                        } else {
                            animation = ((Bubble)target).playSkill(slot);
                        }

                        if (animation != null) {
                            target.applySkill(slot, 1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the first index whose element equals str, or -1 when there is none.
     */
    private int indexOf(String[] array, String str) {
        for(int i = 0; i < array.length; ++i) {
            if (array[i].equals(str)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Redraws the list on screen 35 from World.entries while a panel is active, releasing screen 5
     * first if an overlay exists.
     */
    public void checkBattle() {
        if (ChatBox.getInstance().activePanel != null && MenuScreen.getInstance().getScreenId() == 35) {
            if (ChatBox.getInstance().overlay != null) {
                ScreenManager.getInstance().release(5);
            }

            MenuScreen.getInstance().showList((byte)35, World.getInstance().entries);
        }

    }

    /**
     * Releases screens 5, 8 and 10, but only while an overlay exists. Readers call it before
     * replacing list or table data shown by those screens.
     */
    public void clearTransient() {
        if (ChatBox.getInstance().overlay != null) {
            ScreenManager.getInstance().release(5);
            ScreenManager.getInstance().release(8);
            ScreenManager.getInstance().release(10);
        }

    }

    /**
     * With an active panel in panel mode 1, closes the menu screen and drops the task stack and
     * menu.
     */
    public void refreshPanel() {
        if (ChatBox.getInstance().activePanel != null && World.getInstance().panelMode == 1) {
            this.clearTransient();
            ScreenManager.getInstance().release(MenuScreen.getInstance().screenId);
            World.getInstance().taskStack = null;
            World.getInstance().menu = null;
        }

    }

    /**
     * Drops the cached data, menu and extra items, and sets needsReload so that the data is
     * fetched again.
     */
    public void resetSession() {
        World.getInstance().cachedList = null;
        World.getInstance().cachedTable = null;
        World.getInstance().cachedObject = null;
        World.getInstance().needsReload = true;
        World.getInstance().menu = null;
        World.getInstance().extraItems = null;
    }

    /**
     * Recomputes the hero's permissions from scratch on each call. Effect 1 blocks skills, 2 and 3
     * block moving, attacking and skills, 4 blocks attacks, and 5 grants immunity; other codes
     * change nothing. Effects combine: [1, 4] leaves only movement allowed.
     */
    public void applyModes() {
        Hero.hero.canMove = true;
        Hero.hero.canAttack = true;
        Hero.hero.canUseSkill = true;
        Hero.hero.immune = false;
        if (Hero.hero.statusEffects == null) {
            return;
        }

        for(byte i = 0; i < Hero.hero.statusEffects.length; ++i) {
            switch(Hero.hero.statusEffects[i]) {
                case 1:
                    Hero.hero.canUseSkill = false;
                    break;
                case 2:
                case 3:
                    Hero.hero.canMove = false;
                    Hero.hero.canAttack = false;
                    Hero.hero.canUseSkill = false;
                    break;
                case 4:
                    Hero.hero.canAttack = false;
                    break;
                case 5:
                    Hero.hero.immune = true;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * ids and values are parallel arrays. Only the first slot with a matching id is updated, and
     * ids with no match are ignored. remaining is clamped to the new cooldown: 8000 with a
     * cooldown of 5000 becomes 5000.
     */
    public void updateSlots(int[] ids, int[] values) {
        for(int i = 0; i < ids.length; ++i) {
            for(int k = 0; k < World.getInstance().slots.size(); ++k) {
                Slot slot = (Slot)World.getInstance().slots.elementAt(k);
                if (ids[i] == slot.id) {
                    slot.cooldown = values[i];
                    if (slot.remaining > slot.cooldown) {
                        slot.remaining = slot.cooldown;
                    }
                    break;
                }
            }
        }

    }

    /**
     * Creates the new-items list on first use, requests the icon, appends the item and raises hint
     * 8.
     */
    public void addItem(Item item) {
        if (World.getInstance().newItems == null) {
            World.getInstance().newItems = new Vector(1, 1);
        }

        Controller.getInstance().requestIcon(item.icon, ScreenManager.getIconType());
        World.getInstance().newItems.addElement(item);
        Controller.getInstance().showHint((byte)8);
    }

    /**
     * Reads the attribute list, then strengthen, holes, durability, price and maker, then drops
     * two shorts. When the gem count is positive, exactly 12 gem bytes follow whatever the count:
     * a count of 3 still reads 12.
     */
    public void readItemDetails(DataInputStream in, Item item, byte type) throws IOException {
        this.readAttributes(in, item);
        item.strengthen = in.readByte();
        item.holes = in.readByte();
        item.durability = in.readShort();
        item.price = in.readInt();
        item.maker = in.readUTF();
        in.readShort();
        in.readShort();
        byte gemCount = in.readByte();
        item.gemCount = gemCount;
        if (gemCount > 0) {
            item.gems = new byte[12];

            for(int i = 0; i < 12; ++i) {
                item.gems[i] = in.readByte();
            }
        }

    }

    // Attributes come as (key, value) records ended by -1; keys below 80 carry a short, others a text
    public void readAttributes(DataInputStream in, Item item) throws IOException {
        // The first key is read before the arrays are allocated, so an item with no attributes
        // allocates nothing. Keys below 80, including negative keys other than -1, carry a short
        // value.
        byte key = in.readByte();
        byte[] types = null;
        short[] values = null;
        if (key != -1) {
            types = new byte[40];
            values = new short[40];
        }

        byte count = 0;
        for(; key != -1; key = in.readByte()) {
            if (key < 80) {
                short value = in.readShort();
                switch(key) {
                    case 1:
                        // The set id is the value minus 601 plus 10. Example: 603 becomes 12.
                        item.setId = (byte)(value - 601 + 10);
                        break;
                    case 2:
                        item.gender = (byte)value;
                        break;
                    case 3:
                        item.job = (byte)value;
                        break;
                    case 4:
                        item.requiredLevel = value;
                        break;
                    case 5:
                        item.quality = (byte)value;
                        item.color = Config.qualityColors[item.quality];
                        break;
                    case 6:
                        item.tradable = (byte)value;
                        break;
                    case 38:
                        item.maxDurability = value;
                        break;
                    default:
                        // Up to 40 generic attributes are kept. Further ones are read but dropped.
                        if (count < types.length) {
                            values[count] = value;
                            types[count] = key;
                            count++;
                        }
                        break;
                }
            } else {
                // Only keys 81 and 82 are kept, as suffix and prefix. Other text values are read
                // and discarded.
                String s = in.readUTF();
                switch(key) {
                    case 81:
                        item.suffix = s;
                        break;
                    case 82:
                        item.prefix = s;
                        break;
                    default:
                        break;
                }
            }
        }

        // The kept attributes are copied into arrays of exactly the kept count. With none kept,
        // attrTypes and attrValues keep their previous values.
        if (count != 0) {
            item.attrTypes = new byte[count];
            item.attrValues = new short[count];

            for(byte i = 0; i < count; ++i) {
                item.attrTypes[i] = types[i];
                item.attrValues[i] = values[i];
            }
        }

        // A trailing text always ends the list, even when no attributes were present.
        item.extraText = in.readUTF();
    }

    public void showMessage(String title, String message) {
        // Screen 11 is opened before the text is set. A null title uses the single-argument form.
        ScreenManager.getInstance().open(11);
        if (title == null) {
            MessageBox.getInstance().show(message);
        } else {
            MessageBox.getInstance().show(title, message);
        }

    }

    /**
     * Opens screen 6 and moves the loading bar to 80 percent.
     */
    public void showSaveMessage() {
        if (Config.mode == 1) {
            ScreenManager.getInstance().open(6);
        } else {
            ScreenManager.getInstance().open(6);
        }

        Loading.getInstance().setPercent(80);
    }

    public void showLoadMessage() {
        // Config.mode 1 releases screen 7, the current menu screen when a panel is active, and
        // screen 4. Any other mode releases only screen 1.
        if (Config.mode == 1) {
            ScreenManager.getInstance().release(7);
            if (ChatBox.getInstance().activePanel != null) {
                ScreenManager.getInstance().release(MenuScreen.getInstance().screenId);
            }

            ScreenManager.getInstance().release(4);
        } else {
            ScreenManager.getInstance().release(1);
        }

    }
}
