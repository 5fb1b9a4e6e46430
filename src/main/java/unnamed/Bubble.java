/*
 * Monster on the map that extends Unit with grade, level, elite and boss flags and display text;
 * each of the three setters only stores its argument, with no redraw.
 */
package unnamed;

/**
 * A monster on the map.
 */
public class Bubble extends Unit {

    public short grade;
    public byte kind;
    public byte level;
    public byte count;
    public byte tone;
    public boolean active;
    public boolean elite;
    public boolean boss;
    public boolean marked;
    public String text;
    public String speech;

    public void setCount(byte count) {
        this.count = count;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void showSpeech(String speech) {
        this.speech = speech;
    }
}
