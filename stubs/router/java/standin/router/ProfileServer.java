package standin.router;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for what a profile download reaches through the phone's cellular network (see Cellular),
 * outside code that is not built here: the server that hands out eSIM profiles, and the name server
 * of that network. Both listen on 127.0.0.1, the server on a TCP port and the name server on the UDP
 * port of the same number. The server talks lines: "INFO id" is answered by "PROFILE
 * name;ICCID;provider" for the profile of that matching id, "DOWNLOAD id" by "PACKAGE
 * name;ICCID;provider", after which the id is used up; otherwise "ERROR text". Its profiles are
 * read from a data file (profile-server.txt says how it is written). The name server answers a
 * query for an address (type A) with 127.0.0.1 when this machine's resolver gives that address for
 * the name, and with no answer (no such name) otherwise.
 */
public final class ProfileServer {
    public static final String DEFAULT_DATA = "stubs/router/profile-server.txt";

    /** The profiles by matching id: name, ICCID, provider. */
    private final Map<String, String[]> profiles = new HashMap<>();
    private final Set<String> used = new HashSet<>();
    private ServerSocket server;
    private DatagramSocket names;
    private volatile boolean running;

    public static ProfileServer load(Path file) throws IOException {
        ProfileServer profileServer = new ProfileServer();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";", -1);
            if (fields.length != 4) {
                throw new IOException(file + ": not MATCHING-ID;NAME;ICCID;PROVIDER: " + line);
            }
            profileServer.profiles.put(fields[0], new String[]{fields[1], fields[2], fields[3]});
        }
        return profileServer;
    }

    /** Binds the TCP port (0: any free one) and the UDP port of the same number on 127.0.0.1; returns the port. */
    public int start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket();
        server.bind(new InetSocketAddress(loopback, port));
        names = new DatagramSocket(new InetSocketAddress(loopback, server.getLocalPort()));
        running = true;
        Thread accept = new Thread(this::acceptClients, "profile-server");
        accept.setDaemon(true);
        accept.start();
        Thread dns = new Thread(this::answerNames, "profile-server-dns");
        dns.setDaemon(true);
        dns.start();
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        names.close();
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void acceptClients() {
        while (running) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "profile-server-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.write((answer(line.trim()) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized String answer(String line) {
        String[] words = line.split(" ", 2);
        String id = words.length > 1 ? words[1] : "";
        String[] profile = profiles.get(id);
        if (!words[0].equals("INFO") && !words[0].equals("DOWNLOAD")) {
            return "ERROR unknown request " + words[0];
        }
        if (profile == null) {
            return "ERROR no profile for activation code " + id;
        }
        if (used.contains(id)) {
            return "ERROR activation code " + id + " already used";
        }
        if (words[0].equals("INFO")) {
            return "PROFILE " + String.join(";", profile);
        }
        used.add(id);
        return "PACKAGE " + String.join(";", profile);
    }

    private void answerNames() {
        byte[] buffer = new byte[512];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                names.receive(packet);
                byte[] reply = nameReply(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
                if (reply != null) {
                    names.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** The reply to one query (DNS wire format), or null when it is none. */
    private static byte[] nameReply(ByteBuffer query) {
        try {
            short id = query.getShort();
            query.position(12);
            StringBuilder name = new StringBuilder();
            for (int length = query.get() & 0xFF; length > 0; length = query.get() & 0xFF) {
                byte[] label = new byte[length];
                query.get(label);
                name.append(name.length() > 0 ? "." : "").append(new String(label, StandardCharsets.US_ASCII));
            }
            int type = query.getShort();
            query.getShort();
            int questionEnd = query.position();
            boolean found = type == 1 && isThisMachine(name.toString());
            ByteBuffer reply = ByteBuffer.allocate(questionEnd + 16);
            reply.putShort(id);
            // a response to a recursive query, recursion available; rcode 3 when there is no such name
            reply.putShort((short) (found ? 0x8180 : 0x8183));
            reply.putShort((short) 1).putShort((short) (found ? 1 : 0)).putShort((short) 0).putShort((short) 0);
            reply.put(query.array(), query.arrayOffset() + 12, questionEnd - 12);
            if (found) {
                // the name by a pointer to the question's, type A, class IN, 60 s, 4 bytes: 127.0.0.1
                reply.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                        .put(new byte[]{127, 0, 0, 1});
            }
            byte[] bytes = new byte[reply.position()];
            reply.flip();
            reply.get(bytes);
            return bytes;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isThisMachine(String name) {
        try {
            for (InetAddress address : InetAddress.getAllByName(name)) {
                if (address.getHostAddress().equals("127.0.0.1")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no such name
        }
        return false;
    }
}
