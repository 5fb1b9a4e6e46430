/*
 * Stand-in for the game server, not the real one: it listens on
 * 127.0.0.1:PORT, sends every client that connects the given batch files
 * in order, each framed as an int length (big-endian,
 * DataOutputStream.writeInt) followed by the file's bytes, then prints in
 * hex every byte the client sends, until the client closes.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GameServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: java stubs/GameServer.java PORT FILE...");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        InetAddress address = InetAddress.getByName("127.0.0.1");
        ServerSocket server = new ServerSocket(port, 50, address);
        System.out.println("listening on 127.0.0.1:" + port);
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, args)).start();
        }
    }

    private static void serve(Socket client, String[] args) {
        try (Socket socket = client) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            for (int i = 1; i < args.length; i++) {
                byte[] data = Files.readAllBytes(Paths.get(args[i]));
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                StringBuilder line = new StringBuilder("client:");
                for (int i = 0; i < count; i++) {
                    line.append(String.format(" %02x", buffer[i]));
                }
                System.out.println(line);
                System.out.flush();
            }
            System.out.println("client closed");
            System.out.flush();
        } catch (IOException e) {
            System.out.println("error: " + e.getMessage());
            System.out.flush();
        }
    }
}
