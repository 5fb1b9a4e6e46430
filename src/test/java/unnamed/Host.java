package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Before;

/**
 * Starts the game once, the way MicroEmulator's headless host does, connected to a loopback
 * socket of the tests; each test starts from fresh shared objects and feeds batches to
 * PacketProcessor.enqueue.
 */
public abstract class Host {

    /** The server side of the game's connection. */
    static Socket server;
    /** The session's chosen and remembered server as the start leaves them. */
    static short startServerId, startLastServerId;

    interface Fields {
        void write(DataOutputStream out) throws IOException;
    }

    static {
        try {
            ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            System.setProperty("java.awt.headless", "true");
            System.setProperty("server.port", "" + listener.getLocalPort());
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.Game"});
            startServerId = Session.serverId;
            startLastServerId = Session.lastServerId;
            listener.setSoTimeout(20000);
            server = listener.accept();
            listener.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void freshState() throws Exception {
        for (Class c : new Class[]{World.class, GameMap.class, Controller.class, Battle.class, ChatBox.class,
                CharacterScreen.class, MenuScreen.class, Sprites.class, Input.class}) {
            set(c, "instance", null);
        }
        set(ScreenManager.class, "instance", ScreenManager.class.getDeclaredConstructor().newInstance());
        MessageBox.close();
        set(Loading.class, "instance", null);
        Hero.hero = null;
        Config.mode = 0;
    }

    static void set(Class c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** One message: its id, then the fields. */
    static byte[] msg(int id, Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        fields.write(out);
        return bytes.toByteArray();
    }

    /** A batch in the layout processNext reads: byte, int version, byte count, then size and message each. */
    static byte[] batch(byte[]... messages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(7);
        out.writeByte(messages.length);
        for (byte[] message : messages) {
            out.writeShort(message.length);
            out.write(message);
        }
        return bytes.toByteArray();
    }

    /** Feeds the messages as one batch, waits until it is handled and fails on anything printed to stderr. */
    static void feed(byte[]... messages) throws Exception {
        String printed = feedBatch(batch(messages));
        if (!printed.isEmpty()) {
            throw new AssertionError("printed: " + printed);
        }
    }

    /** Feeds a batch and returns what was printed to stderr meanwhile. */
    static String feedBatch(byte[] batch) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            PacketProcessor.getInstance().enqueue(batch);
            waitIdle();
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }

    static void waitIdle() throws Exception {
        PacketProcessor processor = PacketProcessor.getInstance();
        Field queue = PacketProcessor.class.getDeclaredField("queue");
        Field busy = PacketProcessor.class.getDeclaredField("busy");
        queue.setAccessible(true);
        busy.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
        } while ((!((Vector)queue.get(processor)).isEmpty() || busy.getBoolean(processor)) && System.currentTimeMillis() < end);
    }
}
