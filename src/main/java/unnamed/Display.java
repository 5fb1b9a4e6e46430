/*
 * Lazily created canvas singleton that init registers as Boot.screen and as the current screen of
 * the Game MIDlet. The view, direction, flag and banner setters each store their values and
 * request a repaint. paint clears the canvas to black. It draws the message box title and text,
 * then the loading percent below them, then the last three chat lines stacked upward from the
 * bottom edge.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's canvas: draws the message box, the last chat lines and the loading percent. */
public class Display extends Canvas {
    private static Display instance;
    /** 1 character list, 2 notice, 3 game. */
    byte view;
    byte direction;
    int[] flags;
    byte bannerKind;
    short bannerId;
    byte bannerMapType;
    int bannerTime;

    public static Display getInstance() {
        if (instance == null) {
            instance = new Display();
        }
        return instance;
    }

    public void init() {
        Boot.screen = this;
        // Game.getInstance stays null until the MIDlet constructor has run, so the canvas is made
        // current only once a Game exists.
        if (Game.getInstance() != null) {
            javax.microedition.lcdui.Display.getDisplay(Game.getInstance()).setCurrent(this);
        }
    }

    public void onCharacterList() {
        view = 1;
        repaint();
    }

    public void onNotice() {
        view = 2;
        repaint();
    }

    public void onEnterGame() {
        view = 3;
        repaint();
    }

    public void setDirection(byte direction) {
        this.direction = direction;
        repaint();
    }

    public void setFlags(int weapon, int armor, int shield, int boots) {
        flags = new int[] {weapon, armor, shield, boots};
        repaint();
    }

    public void showBanner(byte kind, short id, byte mapType, int time) {
        bannerKind = kind;
        bannerId = id;
        bannerMapType = mapType;
        bannerTime = time;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        int lineHeight = g.getFont().getHeight();
        // y grows by one font height for each line drawn, so the next string sits below the
        // previous one.
        int y = 0;
        MessageBox box = MessageBox.getInstance();
        if (box != null) {
            if (box.title != null) {
                g.drawString(box.title, 0, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
            if (box.text != null) {
                g.drawString(box.text, 0, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
        Loading loading = Loading.getInstance();
        if (loading != null) {
            g.drawString(loading.percent + "%", 0, y, Graphics.TOP | Graphics.LEFT);
        }
        java.util.Vector lines = ChatBox.getInstance().lines;
        int bottom = getHeight();
        // Walks backward from the newest line and stops after three; with two lines only two are
        // drawn. bottom moves up before each draw, so the newest line sits against the bottom edge
        // and older ones stack above it.
        for (int i = lines.size() - 1; i >= 0 && i >= lines.size() - 3; i--) {
            bottom -= lineHeight;
            g.drawString((String)lines.elementAt(i), 0, bottom, Graphics.TOP | Graphics.LEFT);
        }
    }
}
