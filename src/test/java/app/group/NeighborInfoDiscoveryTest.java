package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Paths;

import org.junit.Test;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** A discovery probe to the router stand-in (stubs/router) on 127.0.0.1, its reply read as DiscoveryService reads it. */
public class NeighborInfoDiscoveryTest {
    @Test
    public void probeReplyNamesTheRouter() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        router.start(0);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(new byte[4], 4, InetAddress.getByName("127.0.0.1"), router.startDiscovery(0)));
            byte[] buffer = new byte[160];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            NeighborInfo found = new NeighborInfo(reply);
            assertTrue(found.isValidDevice());
            assertEquals("stand-in", found.getIdentity());
            assertEquals("00:00:5E:00:53:01", found.getMacAddress());
            assertEquals("127.0.0.1", found.getHostAddress());
        } finally {
            router.stop();
        }
    }
}
