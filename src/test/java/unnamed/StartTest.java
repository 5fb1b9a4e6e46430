/*
 * Runs the game against the Host's server socket. The first test writes a length-prefixed batch
 * holding message 751 and polls for up to five seconds until World.loginTitle becomes "start",
 * since the batch is handled asynchronously. The second test sends a command and reads its bytes
 * back on the server side.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class StartTest extends Host {

    @Test
    public void theGameStartsAndAppliesWhatTheServerSends() throws Exception {
        assertNotNull(Game.getInstance());
        assertSame(Display.getInstance(), Boot.screen);
        assertTrue(Session.online);
        byte[] b = batch(msg(751, o -> {
            o.writeInt(1);
            o.writeUTF("start");
            o.writeUTF("b");
            o.writeUTF("n");
        }));
        DataOutputStream out = new DataOutputStream(server.getOutputStream());
        out.writeInt(b.length);
        out.write(b);
        out.flush();
        long end = System.currentTimeMillis() + 5000;
        while (!"start".equals(World.loginTitle) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("start", World.loginTitle);
    }

    @Test
    public void commandsReachTheServer() throws Exception {
        DataInputStream in = new DataInputStream(server.getInputStream());
        // Skipping the bytes already waiting discards earlier traffic, and the five-second timeout
        // keeps the reads from blocking forever; the command is expected as the int 5, the byte
        // -91 and the int 5.
        in.skip(in.available());
        server.setSoTimeout(5000);
        Controller.getInstance().sendCommand((byte)-91, 5);
        assertEquals(5, in.readInt());
        assertEquals(-91, in.readByte());
        assertEquals(5, in.readInt());
    }
}
