/*
 * Routes packets 7188 and 7191 to PacketProcessor's readSlot and readHiddenSlot, and ignores any
 * other id.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * The hero's skills.
 */
public class PacketHandler4 {

    public short handlePacket(DataInputStream stream, short packetId) {
        try {
            switch (packetId) {
            case 7188:
                PacketProcessor.getInstance().readSlot(stream);
                return packetId;
            case 7191:
                PacketProcessor.getInstance().readHiddenSlot(stream);
                return packetId;
            default:
                return packetId;
            }
        } catch (Exception e) {
            // A read failure is printed, not rethrown, and the id is still returned, the same
            // result as on success.
            e.printStackTrace();
            return packetId;
        }
    }
}
