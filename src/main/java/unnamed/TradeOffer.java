package unnamed;

import java.util.Hashtable;

/**
 * A quest offer: what it gives and what it asks for.
 */
public class TradeOffer {

    public int id;
    public byte kind;
    public short icon;
    public String title;
    public String description;
    public int gold;
    public int exp;
    public int level;
    public Hashtable rewards;
    public Hashtable requirements;
    public Hashtable bonus;
}
