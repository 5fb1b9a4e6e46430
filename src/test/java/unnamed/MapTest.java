/*
 * Feeds hand-built server messages for map entry, world contents, obstacles, map objects and NPCs,
 * spawn points, exits and ground items, then checks the singletons they fill, such as GameMap,
 * World and Controller. The helpers sprite, map, building and enter write payloads through
 * DataOutputStream in the exact field order and widths each reader expects, so changing a reader's
 * layout means changing the matching helper here. enter chains four messages so a test can start
 * from a map that has been entered; ModeTest reuses it too. State lives in static singletons, so
 * each test sets the screen, hero or map fields it relies on before feeding.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MapTest extends Host {

    /**
     * Writes one sprite record: a short id followed by the fixed values 2, 3, 4 and 5 in short,
     * byte, short and byte widths, seven bytes in all.
     */
    static void sprite(DataOutputStream o, int id) throws IOException {
        o.writeShort(id); o.writeShort(2); o.writeByte(3); o.writeShort(4); o.writeByte(5);
    }

    /**
     * Builds message 1029 for the given map id; mapIsReadAndEntered checks the fields read from
     * it, so each written value below pairs with one of its assertions.
     */
    static byte[] map(int id) throws IOException {
        return msg(1029, o -> {
            o.writeShort(id); o.writeByte(1); o.writeShort(2); o.writeShort(0);
            // The 9 is expected to reach World's timer as its seconds and "Town" to become the map
            // label.
            o.writeByte(2); o.writeByte(9); o.writeUTF("Town");
            // cols, rows, flag, skipped, startX, startY
            o.write(new byte[]{4, 3, 1, 0, 2, 1});
            // A count of 1 followed by the bytes 7 and 8; the test expects layerIds[0] to be 7.
            o.writeShort(1); o.write(new byte[]{7, 8});
            // One teleport with the short 40 and mask "tp", read back as teleports[0][2] and
            // teleportMasks[0].
            o.writeByte(1); o.write(new byte[]{1, 2, 3}); o.writeShort(40); o.writeUTF("tp"); o.writeByte(6);
            // One obstacle cell of four bytes; obstacleCells[0][3] is expected to be its last
            // byte, 2.
            o.writeByte(1); o.write(new byte[]{1, 1, 2, 2});
            o.writeByte(1); o.write(new byte[]{0, 0}); o.writeUTF("x");
            o.writeByte(1); o.write(new byte[]{3, 4});
            o.writeShort(1); o.write(new byte[]{2, 3});
            // "Area" is expected as areaName and, on the next line, "hi" as texts[0].
            o.writeShort(11); o.writeUTF("Area"); o.writeByte(1);
            o.writeByte(1); o.writeUTF("hi");
        });
    }

    /** As in a run: enter game (10753), the hero (6657), the map with this id (1029) and an empty world (10754). */
    static void enter(int mapId) throws Exception {
        // The world message carries eight zero bytes, the same empty world that
        // worldOutsideTheMapModeGoesToLogin feeds.
        feed(msg(10753, o -> {}), msg(6657, o -> CombatTest.hero(o, false)), map(mapId), msg(10754, o -> o.write(new byte[8])));
    }

    @Test
    public void mapIsReadAndEntered() throws Exception {
        // Screen 6, a hero at cell (4, 5), the session flag and mode 0 are set before the map is
        // read; the viewX of 4, loading at 100 and Config.mode of 1 asserted below are checked
        // against this state.
        ScreenManager.getInstance().setScreen((byte)6);
        new Hero().setCell(4, 5);
        Session.flag = true;
        Session.mode = 0;
        feed(map(30));
        GameMap m = GameMap.getInstance();
        assertEquals(30, m.currentMapId);
        assertEquals(1002, m.level);
        assertEquals("Town", m.label);
        assertEquals(4, m.cols);
        assertEquals(3, m.rows);
        assertEquals(2, m.startX);
        assertEquals(7, m.layerIds[0]);
        assertEquals("tp", m.teleportMasks[0]);
        assertEquals(40, m.teleports[0][2]);
        assertEquals(2, m.obstacleCells[0][3]);
        assertEquals(5, m.pathPoints[0][1]);
        assertEquals(-1, m.costs[2][3]);
        assertEquals("Area", m.areaName);
        assertEquals("hi", m.texts[0]);
        assertEquals(9, World.getInstance().timer.seconds);
        assertEquals(4, m.viewX);
        assertEquals(100, Loading.getInstance().percent);
        assertEquals(1, Config.mode);
    }

    /**
     * Writes a list of one building with id 70; its cell bytes 6 and 7 are expected in
     * GameMap.cells[2] reversed as {7, 6}, and the flag byte 3 is expected to set both marked and
     * animated.
     */
    static void building(DataOutputStream o) throws IOException {
        o.writeShort(1);
        o.writeInt(70); o.writeUTF("Shop"); o.writeUTF("Bob"); o.writeByte(2); o.writeUTF("d");
        o.writeByte(0); o.writeByte(1);
        // cellX, cellY, shadow, flag
        o.write(new byte[]{6, 7, 0, 3}); o.writeShort(8); o.writeShort(9);
    }

    @Test
    public void worldIsReadAndHeroPlaced() throws Exception {
        ScreenManager.getInstance().setScreen((byte)6);
        // Config.mode 1 and a hero with id 1 and team 1 are set, and a stray unit 99 is added so
        // the test can see it removed: afterwards only the hero is expected in units, at x 3 taken
        // from startX.
        Config.mode = 1;
        Hero h = new Hero();
        h.id = 1;
        h.team = 1;
        World.getInstance().units.put(99, new Unit());
        GameMap.getInstance().startX = 3;
        GameMap.getInstance().cells = new byte[2][2];
        feed(msg(10754, o -> {
            o.writeShort(0); o.writeByte(0);
            building(o);
            o.writeByte(0); o.writeShort(1);
            // One bubble with id 80 named "Orc"; from the bytes and ints that follow, the test
            // expects hostile, boss and elite set and maxHp 20, the second int written.
            o.writeInt(80); o.writeUTF("Orc"); o.writeShort(5);
            o.write(new byte[]{2, 0, 1, 2, 1, 1});
            o.writeInt(10); o.writeInt(20); o.writeInt(0); o.writeInt(0);
            // cell x, y, stance, shadow
            o.write(new byte[]{4, 5, 1, 0}); o.writeShort(0); o.writeShort(0); o.writeByte(0);
        }));
        World w = World.getInstance();
        Building b = (Building)w.buildings.get(70);
        assertFalse(b.friendly);
        assertTrue(b.marked && b.animated);
        assertArrayEquals(new byte[]{7, 6}, GameMap.getInstance().cells[2]);
        Bubble m = (Bubble)w.bubbles.get(80);
        assertTrue(m.hostile && m.boss && m.elite);
        assertEquals(20, m.maxHp);
        assertEquals(3, m.state);
        assertEquals(1, w.units.size());
        assertSame(h, w.units.get(1));
        assertEquals(3, h.x);
        assertEquals(5, h.state);
        assertEquals(1, Config.pendingFlags & 1);
        assertEquals(1, SceneLoader.getInstance().scene);
    }

    /**
     * Config.mode isn't set to 1 here, unlike in worldIsReadAndHeroPlaced; with that, the same
     * kind of world message is expected to keep unit 99, leave the hero unregistered, stop loading
     * at 50 and keep scene 0.
     */
    @Test
    public void worldOutsideTheMapModeGoesToLogin() throws Exception {
        ScreenManager.getInstance().setScreen((byte)6);
        new Hero().id = 1;
        World.getInstance().units.put(99, new Unit());
        feed(msg(10754, o -> o.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0})));
        assertTrue(World.getInstance().units.containsKey(99));
        assertFalse(World.getInstance().units.containsKey(1));
        assertEquals(50, Loading.getInstance().percent);
        assertEquals(0, SceneLoader.getInstance().scene);
    }

    @Test
    public void obstaclesTakeTheFlagOfTheirCell() throws Exception {
        GameMap m = GameMap.getInstance();
        m.rows = 2;
        m.cols = 3;
        // With 2 rows and 3 columns, the eight-byte block at the end holds 9 in its fifth byte;
        // the first obstacle is expected to take 9 as its flag, the second 0, and no image is
        // expected to be added.
        feed(msg(10769, o -> {
            o.writeByte(1); o.writeShort(5);
            o.writeShort(2);
            o.writeShort(4); o.writeShort(0x105); o.writeShort(4);
            o.writeShort(6); o.writeShort(0); o.writeShort(6);
            o.writeShort(8); o.write(new byte[]{0, 0, 0, 0, 9, 0, 7, 7});
        }));
        Obstacle a = (Obstacle)m.obstacles.elementAt(0);
        assertEquals(5, a.dir);
        assertEquals(9, a.flag);
        assertEquals(0, ((Obstacle)m.obstacles.elementAt(1)).flag);
        assertTrue(m.images.isEmpty());
    }

    @Test
    public void refreshOnlyForTheCurrentMap() throws Exception {
        enter(5);
        // Two refreshes, for map 5, which enter made current, and for map 6; updateFlags is
        // expected to be 9 from the first, not 3 from the later one.
        feed(msg(10770, o -> { o.writeShort(5); o.writeShort(9); }), msg(10770, o -> { o.writeShort(6); o.writeShort(3); }));
        assertEquals(9, GameMap.getInstance().updateFlags);
    }

    @Test
    public void mapObjectsAndNpcs() throws Exception {
        // cells is 1 by 2 with rows set to 2; after the message, cells[1] is expected to hold the
        // building's reversed cell {7, 6} and flags to have length 2.
        GameMap.getInstance().cells = new byte[1][2];
        GameMap.getInstance().rows = 2;
        feed(msg(10765, o -> {
            o.writeByte(1); sprite(o, 1);
            o.writeByte(1); o.writeInt(70); o.write(new byte[]{6, 7}); o.writeUTF("Well");
            // Three NPC lists follow, each in its own record layout, and the test expects the NPCs
            // with ids 1, 2 and 3 to get kinds 2, 0 and 1.
            o.writeByte(1); o.writeInt(1); o.write(new byte[]{2, 3}); o.writeUTF("Ann");
            o.writeByte(1); sprite(o, 1);
            o.writeByte(1); o.writeInt(2); o.writeUTF("Bo"); o.writeUTF("t"); o.writeUTF("d"); o.write(new byte[]{4, 5}); o.writeShort(6);
            // Three sprite records are written in all, with ids 1, 1 and 9, and the test expects
            // two of them to be stored.
            o.writeByte(1); sprite(o, 9);
            o.writeByte(1); o.writeInt(3); o.writeUTF("Cy"); o.write(new byte[]{4, 5}); o.writeShort(6);
        }));
        assertEquals("Well", ((Building)World.getInstance().buildings.get(70)).label);
        assertArrayEquals(new byte[]{7, 6}, GameMap.getInstance().cells[1]);
        assertEquals(2, GameMap.getInstance().flags.length);
        java.util.Hashtable n = World.getInstance().npcs;
        assertEquals(2, ((Npc)n.get(1)).kind);
        assertEquals(0, ((Npc)n.get(2)).kind);
        assertEquals(1, ((Npc)n.get(3)).kind);
        assertEquals(2, Sprites.getInstance().sprites.size());
        assertEquals(1, ((short[])Sprites.getInstance().sprites.elementAt(0))[1]);
        assertEquals("alt", Tiles.getInstance().tileset);
    }

    @Test
    public void noSpritesMeansNoBuildingCount() throws Exception {
        // A first byte of -1 where the sprite count goes; afterwards no building is expected and
        // npcs stays null.
        feed(msg(10765, o -> o.write(new byte[]{-1, 0, 0, 0})));
        assertTrue(World.getInstance().buildings.isEmpty());
        assertNull(World.getInstance().npcs);
    }

    @Test
    public void mapInfo() throws Exception {
        feed(msg(7577, o -> {
            o.writeByte(1); o.writeInt(11); o.writeByte(1); o.writeInt(12); o.writeByte(1); o.writeInt(13); o.writeUTF("Hill");
        }));
        World w = World.getInstance();
        assertEquals(11, w.ids[0]);
        assertEquals(13, w.counts[0]);
        assertEquals("Hill", w.mapName);
        assertTrue(w.loading);
        // A second 7577 message with only the byte 2 runs out of data; feedBatch's printed output
        // is expected to report EOF, and loading is expected to be cleared.
        assertTrue(feedBatch(batch(msg(7577, o -> o.writeByte(2)))).contains("EOF"));
        assertFalse(w.loading);
    }

    @Test
    public void spawnPointsSelectTheCurrentMap() throws Exception {
        enter(7);
        World.getInstance().needMapRefresh = true;
        feed(msg(10775, o -> {
            o.writeByte(1); o.writeUTF("Land"); o.writeByte(2);
            o.writeShort(1); o.writeShort(2); o.writeShort(3); o.writeShort(4);
            o.writeByte(2);
            // Writes two spawn points, ids 3 and 7 as id steps by 4, each at (10, 20) with name
            // "s" plus id and size (5, 6); only id 7 matches the entered map and is expected to
            // become selectedSpawnId.
            for (int id = 3; id < 8; id += 4) {
                o.writeShort(10); o.writeShort(20); o.writeShort(id); o.writeUTF("s" + id); o.writeShort(5); o.writeShort(6);
            }
        }));
        GameMap m = GameMap.getInstance();
        assertTrue(m.mapLoaded);
        assertEquals("s7", m.spawnNames[1]);
        assertEquals(20, m.spawnPos[1][1]);
        assertEquals(6, m.spawnSize[0][1]);
        assertEquals(4, m.originY);
        assertEquals(7, Controller.getInstance().selectedSpawnId);
        assertEquals(1, Controller.getInstance().menuState);
        assertFalse(World.getInstance().needMapRefresh);
        Controller.getInstance().menuOpen = true;
        // A first byte of 0 takes another path: the name "Zed" is expected in the ChatBox and the
        // open menu is expected to close.
        feed(msg(10775, o -> { o.writeByte(0); o.writeUTF("Zed"); }));
        assertEquals("Zed", ChatBox.getInstance().name);
        assertFalse(Controller.getInstance().menuOpen);
    }

    @Test
    public void onlyTheSelectedSpawnNameIsStored() throws Exception {
        Controller c = Controller.getInstance();
        c.selectedSpawnId = 4;
        c.menuState = 1;
        Input.getInstance().type = -90;
        // Two 10776 messages for spawns 4 and 5; only the one matching selectedSpawnId 4, with
        // menuState 1 and input type -90 set, is expected to set the player name and input text.
        feed(msg(10776, o -> { o.writeShort(4); o.writeUTF("Ann"); }), msg(10776, o -> { o.writeShort(5); o.writeUTF("Bob"); }));
        assertEquals("Ann", Config.playerName);
        assertEquals("Ann", Input.getInstance().text);
    }

    @Test
    public void spawnMenuOfTheSelectedSpawnPoint() throws Exception {
        Controller.getInstance().selectedSpawnId = 4;
        feed(msg(10777, o -> {
            o.writeShort(4); o.writeShort(1); o.writeInt(8); o.writeUTF("G"); o.writeUTF("N"); o.writeByte(0); o.writeShort(12); o.writeShort(34);
        }));
        World w = World.getInstance();
        // The label is expected to join the second string "N", text 28, the first string "G", text
        // 29 and the two shorts as "(12,34)".
        assertEquals("N" + Game.texts.get(28) + "G" + Game.texts.get(29) + "(12,34)", w.menuLabels.elementAt(0));
        assertEquals(8, w.menuIds.elementAt(0));
        // A message for spawn 5 doesn't match the selected 4 and is expected to leave menuLabels
        // empty, so the earlier entry is cleared.
        feed(msg(10777, o -> { o.writeShort(5); o.writeShort(1); }));
        assertTrue(w.menuLabels.isEmpty());
    }

    @Test
    public void exits() throws Exception {
        feed(msg(10784, o -> {
            o.writeByte(0); o.writeUTF("Cave"); o.writeShort(1); o.writeShort(2); o.writeShort(3); o.writeShort(4);
            o.writeByte(2);
            // Two exits, each a byte 9, the name "e" plus i and the point (10 + i, 20);
            // exits[1][0] is expected to be 11.
            for (int i = 0; i < 2; i++) {
                o.writeByte(9); o.writeUTF("e" + i); o.writeShort(10 + i); o.writeShort(20);
            }
        }));
        GameMap m = GameMap.getInstance();
        assertTrue(m.exitsLoaded);
        assertEquals("Cave", m.exitMap);
        assertEquals(2, m.entryY);
        assertEquals(4, m.exitY);
        assertEquals(2, m.exitIds[1]);
        assertEquals("e1", m.exitNames[1]);
        assertEquals(11, m.exits[1][0]);
    }

    @Test
    public void groundItemsByIndex() throws Exception {
        feed(msg(10773, o -> {
            o.writeShort(0); o.writeByte(2);
            for (int i = 0; i < 2; i++) {
                o.writeShort(5 + i); o.writeShort(6); o.write(new byte[]{1, 2, 3, 4});
            }
        }));
        // Items are expected under their position in the list, so key 1 is the second item, whose
        // x is the second short 6 and whose flag is its last byte, 4.
        Item item = (Item)World.getInstance().objects.get(1);
        assertEquals(2, World.getInstance().count);
        assertEquals(6, item.x);
        assertEquals(3, item.layout[2]);
        assertEquals(4, item.flag);
    }
}
