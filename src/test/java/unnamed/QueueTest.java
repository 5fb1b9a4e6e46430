/*
 * Checks that every message in a batch is handled in turn, and that a batch cut short is reported
 * with an EOFException while the messages before the cut still take effect.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest extends Host {

    @Test
    public void everyMessageOfABatchIsHandled() throws Exception {
        feed(msg(24082, o -> o.writeByte(3)), msg(1043, o -> o.writeUTF("typed")));
        assertEquals(3, Controller.getInstance().soundLevel);
        assertEquals("typed", Input.getInstance().text);
    }

    @Test
    public void aShortBatchIsCaughtAndPrinted() throws Exception {
        byte[] whole = batch(msg(24082, o -> o.writeByte(3)), msg(1043, o -> o.writeUTF("typed")));
        // Dropping the last three bytes cuts only the second message, so the sound level is still
        // expected to be 3 and the input text to stay null.
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length - 3);
        String printed = feedBatch(cut);
        assertTrue(printed, printed.contains("EOFException"));
        assertEquals(3, Controller.getInstance().soundLevel);
        assertNull(Input.getInstance().text);
    }
}
