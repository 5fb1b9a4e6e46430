package unnamed;

/**
 * A map obstacle; its cell is numbered row by row like the map's flag bytes.
 */
public class Obstacle {

    public short type;
    public byte dir;
    public short cell;
    public byte flag;

    public void setType(short type) {
        this.type = type;
    }

    public void setDir(byte dir) {
        this.dir = dir;
    }

    public void setCell(short cell) {
        this.cell = cell;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int getRow() {
        int cols = GameMap.getInstance().cols;
        return cols == 0 ? -1 : this.cell / cols;
    }

    public int getCol() {
        int cols = GameMap.getInstance().cols;
        return cols == 0 ? -1 : this.cell % cols;
    }
}
