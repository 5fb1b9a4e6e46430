/*
 * Loads packaged resources by path and returns null instead of throwing when one is missing or
 * unreadable; neither method uses its kind argument.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The client's packaged images and animation data; null for what is missing.
 */
public class Resources {

    public static Image getImage(int kind, String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getData(int kind, String path) {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // Copies in 512-byte chunks until read reports no more bytes, so a resource of any
            // size ends up in one array.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
