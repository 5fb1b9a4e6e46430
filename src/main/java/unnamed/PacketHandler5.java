/*
 * Routes packet 11544 to PacketProcessor.readSkillCast and 11569 to readBattleResult, and skips
 * other ids.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Skill casts and battle results on the map.
 */
public class PacketHandler5 {

    public short handlePacket(DataInputStream stream, short packetId) {
        try {
            switch (packetId) {
            case 11544:
                PacketProcessor.getInstance().readSkillCast(stream);
                return packetId;
            case 11569:
                PacketProcessor.getInstance().readBattleResult(stream);
                return packetId;
            default:
                return packetId;
            }
        } catch (Exception e) {
            // A failing read is only printed, and the packet id comes back unchanged, as on every
            // other path.
            e.printStackTrace();
            return packetId;
        }
    }
}
