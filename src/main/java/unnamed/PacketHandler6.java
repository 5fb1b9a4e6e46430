/*
 * Routes packet 6660 to PacketProcessor.readItemAmount; any other id, and any exception (which is
 * printed), still just returns the id.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Item amounts in the open panels.
 */
public class PacketHandler6 {

    public short handlePacket(DataInputStream stream, short packetId) {
        try {
            switch (packetId) {
            case 6660:
                PacketProcessor.getInstance().readItemAmount(stream);
                return packetId;
            default:
                return packetId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return packetId;
        }
    }
}
