/*
 * One shared list of effects; removeEffect drops the first element equal to Integer(id), or
 * nothing if there is none.
 */
package unnamed;

import java.util.Vector;

/** The effects drawn over the map. */
public class Overlay {
    private static Overlay instance;
    public Vector effects = new Vector();

    public static Overlay getInstance() {
        if (instance == null) {
            instance = new Overlay();
        }
        return instance;
    }

    public void removeEffect(int id) {
        effects.removeElement(new Integer(id));
    }
}
