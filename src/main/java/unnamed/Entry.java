/*
 * Contact record that ChatBox.readContacts fills with id, name and online state; setType stores
 * its argument in category.
 */
package unnamed;

/**
 * A friend or contact.
 */
public class Entry {

    public int id;
    public String name;
    public boolean online;
    public byte state;
    public byte category;
    public byte side;
    public short level;
    public byte detailState;
    public boolean marked;
    public int sortKey;

    public void setType(byte type) {
        this.category = type;
    }
}
