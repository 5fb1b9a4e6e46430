/*
 * Routes packet 2048 to PacketProcessor.readTaskUpdate and ignores other ids. The id is returned
 * in every case, including when reading throws, and that exception is only printed.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * NPC dialogs, shops, mail and friends (readTaskUpdate).
 */
public class PacketHandler3 {

    public short handlePacket(DataInputStream stream, short packetId) {
        try {
            switch (packetId) {
            case 2048:
                PacketProcessor.getInstance().readTaskUpdate(stream);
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
