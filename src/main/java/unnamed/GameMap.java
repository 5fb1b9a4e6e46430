/*
 * Lazily created singleton describing the current map: grid size, walking cost per cell, layers,
 * teleports, obstacles, spawn and exit tables, and the view centre. reset drops the image and map
 * arrays before a new map is read. setGrid allocates costs, so it must run before setBlocked,
 * including after every reset. isEnemySide reads Hero.hero, so a hero must exist when it is called
 * on a map whose type is not 0.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The map the hero stands on.
 */
public class GameMap {

    private static GameMap instance;

    public short currentMapId;
    public byte layer;
    public short level;
    public short tileId;
    public Image image;
    public String label;
    public String areaName;
    public short areaId;
    public byte flag;
    public byte mapType;
    public String[] texts;
    public int rows;
    public int cols;
    public short startX;
    public short startY;
    public short originX;
    public short originY;
    public int viewX;
    public int viewY;
    public short updateFlags;

    public byte[] layerIds;
    public byte[] layerFlags;
    public short[][] teleports;
    public String[] teleportMasks;
    public byte[] teleportMin;
    public byte[] teleportMax;
    public byte[][] obstacleCells;
    public byte[][] pathPoints;
    public short[][] costs;
    /** Building cells, a row {y, x} each (see ScreenManager.reserve). */
    public byte[][] cells;
    public byte[][] flags;
    public Vector obstacles;
    public Hashtable images;

    public String mapName;
    public boolean mapLoaded;
    public short[][] spawnPos;
    public short[][] spawnSize;
    public short[] spawnIds;
    public String[] spawnNames;

    public String exitMap;
    public short entryX;
    public short entryY;
    public short exitX;
    public short exitY;
    public short[][] exits;
    public short[] exitIds;
    public String[] exitNames;
    public boolean exitsLoaded;

    public static GameMap getInstance() {
        if (instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    /** Forgets the previous map before a new one is read. */
    public void reset() {
        // Only the image and these arrays are dropped; the spawn, exit and teleport mask tables
        // and obstacles keep their values until they are overwritten.
        this.image = null;
        this.layerIds = null;
        this.layerFlags = null;
        this.teleports = null;
        this.obstacleCells = null;
        this.pathPoints = null;
        this.costs = null;
        this.cells = null;
        this.flags = null;
        this.texts = null;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setGrid(byte cols, byte rows) {
        this.cols = cols;
        this.rows = rows;
        // The array is rows first, as costs[row][col], with 0 in every fresh cell; the byte
        // arguments are signed, so a size above 127 arrives negative and the allocation throws.
        this.costs = new short[rows][cols];
    }

    public void setLayerIds(byte[] ids) {
        this.layerIds = ids;
    }

    public void setLayerFlags(byte[] flags) {
        this.layerFlags = flags;
    }

    public void setTeleports(short[][] places, String[] masks, byte[] min, byte[] max) {
        this.teleports = places;
        this.teleportMasks = masks;
        this.teleportMin = min;
        this.teleportMax = max;
    }

    public void setObstacles(byte[][] obstacles) {
        this.obstacleCells = obstacles;
    }

    public void setPathPoints(byte[][] points) {
        this.pathPoints = points;
    }

    /** Sets a cell's walking cost; -1 blocks it. */
    public void setBlocked(short col, short row, short cost) {
        // Indexed row then column; a col or row outside the size given to setGrid throws
        // ArrayIndexOutOfBoundsException.
        this.costs[row][col] = cost;
    }

    public void setAreaName(short id, String name) {
        this.areaId = id;
        this.areaName = name;
    }

    public void centerOn(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }

    /** Reloads the parts of the map named by the flags. */
    public void load(short flags) {
        // Replaces any earlier flags rather than adding to them, then requests a redraw.
        this.updateFlags = flags;
        ScreenManager.getInstance().refresh();
    }

    /** On a map where fighting is allowed (type other than 0), every other team is an enemy. */
    public boolean isEnemySide(byte team) {
        // Example: mapType 2, hero team 1 and team 3 give true; with mapType 0 the result is false
        // and Hero.hero is never read.
        return this.mapType != 0 && team != Hero.hero.team;
    }
}
