package standin.router;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The router stand-in (stubs/router): a small working replacement for the router that this app
 * manages, a device that is not built here. It listens on a TCP port of 127.0.0.1 given at start,
 * and on the UDP port of the same number for the UDP/MAC link (MacLink). It checks logins against
 * the users of its data, and keeps the router's objects per path in memory, seeded from a plain
 * data file (RouterData); Session says which requests it answers. startDiscovery adds the answer
 * to neighbour discovery on a UDP port of its own (Discovery).
 *
 * Started by hand (README): {@code RouterStandIn PORT [DATA-FILE [DISCOVERY-PORT]]}, the file by
 * default stubs/router/router-data.txt, the discovery port 5678; tests start it in-process on
 * free ports.
 */
public final class RouterStandIn {
    /** How a session's replies and pushed changes reach its client. */
    interface Wire {
        void send(byte[] message);
    }

    public static final String DEFAULT_DATA = "stubs/router/router-data.txt";
    public static final int DEFAULT_DISCOVERY_PORT = 5678;

    final RouterData data;
    private ServerSocket server;
    private MacLink link;
    private Discovery discovery;
    private final List<Socket> clients = new ArrayList<>();
    private volatile boolean running;
    private volatile boolean stopped;

    public RouterStandIn(RouterData data) {
        this.data = data;
    }

    /** Binds the TCP port (0: any free one) and the UDP port of the same number, both on 127.0.0.1; returns the port. */
    public int start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket();
        server.bind(new InetSocketAddress(loopback, port));
        int bound = server.getLocalPort();
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, bound));
        link = new MacLink(udp, data.mac, this);
        running = true;
        Thread accept = new Thread(this::acceptClients, "router-tcp");
        accept.setDaemon(true);
        accept.start();
        Thread mac = new Thread(link, "router-udp");
        mac.setDaemon(true);
        mac.start();
        return bound;
    }

    /** Answers discovery probes on this UDP port of 127.0.0.1 (0: any free one); returns the port. */
    public int startDiscovery(int port) throws IOException {
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        discovery = new Discovery(udp, data);
        Thread thread = new Thread(discovery, "router-discovery");
        thread.setDaemon(true);
        thread.start();
        return udp.getLocalPort();
    }

    public void stop() {
        stopped = true;
        if (discovery != null) {
            discovery.stop();
        }
        dropLinks();
    }

    /** Reboots: every link drops, and after downMillis it listens on the same port again (unless stopped meanwhile). */
    void reboot(long downMillis) {
        int port = server.getLocalPort();
        dropLinks();
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(downMillis);
                if (!stopped) {
                    start(port);
                }
            } catch (InterruptedException | IOException e) {
                // stays down
            }
        }, "router-reboot");
        thread.setDaemon(true);
        thread.start();
    }

    private void dropLinks() {
        running = false;
        link.stop();
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            clients.clear();
        }
    }

    private void acceptClients() {
        while (running) {
            try {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread thread = new Thread(() -> serve(client), "router-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Session session;
        try {
            OutputStream out = client.getOutputStream();
            session = new Session(this, message -> {
                synchronized (out) {
                    try {
                        out.write(Chunks.frame(message));
                        out.flush();
                    } catch (IOException e) {
                        // the client is gone; its reader ends the session
                    }
                }
            });
        } catch (IOException e) {
            return;
        }
        Chunks.Reader reader = new Chunks.Reader(session::onMessage);
        byte[] buffer = new byte[4096];
        try {
            InputStream in = client.getInputStream();
            int count;
            while ((count = in.read(buffer)) > 0) {
                reader.feed(buffer, 0, count);
            }
        } catch (IOException e) {
            // connection ended
        }
        session.close();
        synchronized (clients) {
            clients.remove(client);
        }
        try {
            client.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: RouterStandIn PORT [DATA-FILE [DISCOVERY-PORT]]");
            System.exit(2);
        }
        RouterData data = RouterData.load(Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        RouterStandIn router = new RouterStandIn(data);
        int port = router.start(Integer.parseInt(args[0]));
        int discoveryPort = router.startDiscovery(args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_DISCOVERY_PORT);
        System.out.println("router stand-in on 127.0.0.1:" + port + " (TCP, and UDP for the MAC link " + data.macText
                + "), discovery on UDP " + discoveryPort);
        Object forever = new Object();
        synchronized (forever) {
            try {
                forever.wait();
            } catch (InterruptedException e) {
                // exit
            }
        }
    }
}
