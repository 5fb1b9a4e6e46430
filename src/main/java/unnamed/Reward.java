package unnamed;

/**
 * A reward on offer, with the items it holds.
 */
public class Reward {

    public int id;
    public short icon;
    public String name;
    public String description;
    public int color;
    public short amount;
    public short[] itemIcons;
    public String[] itemNames;
    public short[] itemAmounts;
    public int[] itemColors;
    public short[] itemCounts;
}
