/*
 * Reads a UTF-8 text resource once into a list of lines and returns line i by index, or an empty
 * string for an index out of range. A missing resource leaves the table empty, so every get then
 * returns an empty string.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** The game's texts, one per line of a UTF-8 resource. */
public class TextTable {
    private Vector lines = new Vector();

    public TextTable(String resource) {
        InputStream in = getClass().getResourceAsStream(resource);
        if (in == null) {
            Game.print("missing text resource " + resource);
            return;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char)c);
                }
            }
            // A last line without a closing newline is kept unless it is empty.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String get(int i) {
        if (i < 0 || i >= lines.size()) {
            return "";
        }
        return (String)lines.elementAt(i);
    }
}
