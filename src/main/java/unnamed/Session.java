/*
 * Holds one shared socket connection, its output stream and the stored account settings in static
 * fields. connect closes any previous link and then starts a reader thread that reads
 * length-prefixed batches and hands each to the listener's enqueue; send writes the same framing.
 * online is cleared by close, by a failed send and by the current reader failing. Settings live in
 * one record of the "settings" record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;

/** The connection to the server and the stored account and server. */
public class Session implements Runnable {
    static String accountName = "";
    static String password = "";
    static boolean remember;
    static short serverId = -1;
    static short lastServerId = -1;
    static PacketProcessor listener;
    static byte mode;
    static byte state;
    static boolean flag = true;
    static boolean online;
    static boolean redirected;
    static boolean noticeMode;
    static boolean hasWeapon, hasArmor, hasShield, hasBoots;
    static boolean allowChat = true;

    private static StreamConnection connection;
    private static DataOutputStream output;

    /** The reader of one connection. */
    private StreamConnection readerConnection;
    private DataInputStream input;
    private PacketProcessor target;

    private Session(StreamConnection connection, DataInputStream input, PacketProcessor target) {
        this.readerConnection = connection;
        this.input = input;
        this.target = target;
    }

    static void setRedirected(boolean redirected) {
        Session.redirected = redirected;
    }

    static void connect(String address, String port, PacketProcessor listener) {
        // Closing first drops the previous link; if its reader then fails, run sees that its
        // connection is no longer current and leaves online alone.
        close();
        try {
            StreamConnection opened = (StreamConnection)Connector.open("socket://" + address + ":" + port);
            DataInputStream in = opened.openDataInputStream();
            // The shared connection, output and online flag are set under the class lock that send
            // and close also hold, so neither of them sees a half-set link.
            synchronized (Session.class) {
                connection = opened;
                output = opened.openDataOutputStream();
                online = true;
            }
            new Thread(new Session(opened, in, listener)).start();
        } catch (IOException e) {
            Game.print("cannot connect to " + address + ":" + port + ": " + e);
        }
    }

    /** Reads batches, each an int length then that many bytes, and hands each to the listener. */
    public void run() {
        try {
            while (true) {
                // Each batch starts with an int length, the same framing send writes; that length
                // sizes the array, which readFully then fills completely.
                byte[] batch = new byte[input.readInt()];
                input.readFully(batch);
                target.enqueue(batch);
            }
        } catch (IOException e) {
            synchronized (Session.class) {
                // Only the reader of the current connection marks the session offline; a reader
                // left over from a replaced connection exits quietly.
                if (connection == readerConnection) {
                    Game.print("connection lost: " + e);
                    online = false;
                }
            }
        }
    }

    static synchronized void send(byte[] data) {
        // While offline, data is dropped without any error.
        if (!online) {
            return;
        }
        try {
            output.writeInt(data.length);
            output.write(data);
            output.flush();
        } catch (IOException e) {
            Game.print("send failed: " + e);
            // A failed write marks the session offline, so later sends are dropped until connect
            // succeeds again.
            online = false;
        }
    }

    static synchronized void close() {
        online = false;
        try {
            if (output != null) {
                output.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nulling both fields lets a second close or a later connect skip closing them again.
        output = null;
        connection = null;
    }

    static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", false);
            // Only record 1 is read, and its fields come in the order saveSettings writes them.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                accountName = in.readUTF();
                password = in.readUTF();
                remember = in.readBoolean();
                serverId = in.readShort();
                lastServerId = in.readShort();
            }
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // nothing stored yet
        } catch (Exception e) {
            Game.print("cannot load settings: " + e);
        }
    }

    static void setAccount(String name, String password, boolean remember) {
        accountName = name;
        Session.password = password;
        Session.remember = remember;
        saveSettings();
    }

    static void selectServer(short id) {
        serverId = id;
        lastServerId = id;
        saveSettings();
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(accountName);
            // The password is written only when remember is set; otherwise an empty string keeps
            // the record layout the same.
            out.writeUTF(remember ? password : "");
            out.writeBoolean(remember);
            out.writeShort(serverId);
            out.writeShort(lastServerId);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The store keeps one record: it is added on the first save and overwritten as record
            // 1 afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Game.print("cannot save settings: " + e);
        }
    }
}
