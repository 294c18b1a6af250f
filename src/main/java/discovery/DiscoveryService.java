/*
 * Finds devices by sending a short UDP probe and collecting the replies into the activity's
 * discovered list. registerNetworkCallback asks for a network, then calls start, which acquires
 * the multicast lock and opens a socket on port 5678, bound to the network when one is given.
 * start then builds the probe and launches a receive thread and a send thread. Both threads share
 * the socket and the running flag; stop clears the flag and closes the socket, which ends the
 * blocking receive with a SocketException. The receive thread parses each packet into a
 * NeighborInfo, merges repeats, and adds new valid devices before refreshing the UI.
 */
package discovery;

import app.network.NetworkRequester;
import app.group.NeighborInfo;

import android.net.Network;
import android.net.NetworkRequest;
import android.util.Log;

import com.garlevan.android.tikapp.MikroTikAplication;
import com.garlevan.android.tikapp.activities.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Neighbor discovery over UDP broadcast.
 * Sends short probes to 255.255.255.255 and parses NeighborInfo replies.
 */
public class DiscoveryService {
    static int discoveryPort = 5678;
    /** Where probes go, HOST:PORT; the system property app.discovery.target points them elsewhere. */
    static String probeTarget = System.getProperty("app.discovery.target", "255.255.255.255:" + discoveryPort);
    /**
     * The shorter interval applies while nothing has been found yet; activeIntervalMs takes over
     * once the list has entries.
     */
    static int idleIntervalMs = 2500;
    static int activeIntervalMs = 10000;
    private MulticastSocket socket;
    private Thread rxThread = null;
    private Thread txThread = null;
    private MainActivity activity;
    private DatagramPacket probePacket = null;
    /**
     * The flag is set only after the socket and probe are ready; both loops check it, and stop
     * clears it.
     */
    private boolean running = false;

    public DiscoveryService(MainActivity activity) {
        this.activity = activity;
    }

    public Thread createRxThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DiscoveryService.this.receiveLoop();
                } catch (SocketException ex) {
                    Log.d("Discover service", "Socket closed");
                } catch (Exception ex) {
                    Log.d("Discover service", "no longer listening for UDP broadcasts cause of error " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }, "DiscoverRx");
    }

    public Thread createTxThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each round sends a probe, prunes entries through removeStaleDiscovered, then
                    // waits 2.5 s while the list is empty or 10 s otherwise.
                    while (DiscoveryService.this.running && !DiscoveryService.this.socket.isClosed()) {
                        DiscoveryService.this.sendProbe();
                        DiscoveryService.this.activity.removeStaleDiscovered();
                        if (DiscoveryService.this.activity.getDiscoveredRouterboards().isEmpty()) {
                            Thread.sleep((long) DiscoveryService.idleIntervalMs);
                        } else {
                            Thread.sleep((long) DiscoveryService.activeIntervalMs);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d("Discover service", "Discover thread interupted");
                } catch (Exception ex) {
                    Log.d("Discover service", "no longer listening for UDP broadcasts cause of error " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }, "DiscoverTx");
    }

    private void start(Network network) {
        Log.d("Discover service", "Started on network: " + network);
        MikroTikAplication.Companion.getSelf().acquireMulticastLock();
        this.txThread = createTxThread();
        this.rxThread = createRxThread();
        try {
            this.socket = new MulticastSocket(discoveryPort);
            // A failure to bind is ignored, which leaves the socket on default routing.
            if (network != null) {
                try {
                    network.bindSocket(this.socket);
                } catch (SocketException ex) {
                }
            }
            this.socket.setBroadcast(true);
            // A 4-byte all-zero probe to the limited broadcast address (or to the property's target,
            // read at each start, as the property may change after this class is loaded).
            String target = System.getProperty("app.discovery.target", probeTarget);
            int colon = target.lastIndexOf(':');
            this.probePacket = new DatagramPacket(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0}, 4, InetAddress.getByName(target.substring(0, colon)), Integer.parseInt(target.substring(colon + 1)));
            // The threads start only after the socket and probe exist; a caught exception earlier
            // leaves running false and neither thread started.
            this.running = true;
            this.rxThread.start();
            this.txThread.start();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
    }

    private boolean mergeIntoExisting(NeighborInfo found) {
        // A repeat reply must match both host address and formatted MAC, ignoring case. It only
        // refreshes the existing entry's lastSeen; the new reply's other fields are dropped.
        for (NeighborInfo existing : (Vector<NeighborInfo>) this.activity.getDiscoveredRouterboards()) {
            if (existing.getHostAddress().equalsIgnoreCase(found.getHostAddress()) && existing.getMacAddress().equalsIgnoreCase(found.getMacAddress())) {
                existing.updateLastSeen(found);
                return true;
            }
        }
        return false;
    }

    public void receiveLoop() throws IOException {
        // One 160-byte buffer is reused for every packet, and longer replies are truncated to fit
        // it.
        byte[] byteBuff = new byte[160];
        while (this.running) {
            DatagramPacket p = new DatagramPacket(byteBuff, byteBuff.length);
            this.socket.receive(p);
            NeighborInfo remote = new NeighborInfo(p);
            // Only valid devices not already listed are added; the length test also rules out
            // packets no longer than the 4-byte probe.
            if (remote.isValidDevice() && !mergeIntoExisting(remote) && p.getLength() > 4) {
                Log.d("Discover service", "Found something on discovery port (" + p.getLength() + ")");
                this.activity.getDiscoveredRouterboards().add(remote);
                // Adding to the list and sorting run on this receive thread; only the refresh is
                // posted to the UI thread.
                this.activity.sortRouterboards();
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DiscoveryService.this.activity.refreshDiscovered();
                    }
                });
            }
        }
        MikroTikAplication.Companion.getSelf().releaseMulticastLock();
    }

    public void sendProbe() throws IOException {
        this.socket.send(this.probePacket);
    }

    public void registerNetworkCallback() {
        // Transport types 1 and 3 are Wi-Fi and Ethernet in NetworkCapabilities. If no such
        // network becomes available, onUnavailable starts discovery with an unbound socket.
        NetworkRequester.Companion.requestWithTimeout(this.activity.getApplicationContext(), new NetworkRequest.Builder().addTransportType(1).addTransportType(3).build(), new NetworkRequester.NetworkListener() {
            @Override
            public void onAvailable(Network network) {
                DiscoveryService.this.start(network);
            }

            @Override
            public void onUnavailable() {
                DiscoveryService.this.start(null);
            }
        }, 300L);
    }

    public void stop() {
        Log.d("Discover service", "Stopped");
        // Clearing running first lets the send loop stop at its next check, and closing the socket
        // unblocks the pending receive.
        this.running = false;
        if (this.socket != null) {
            this.socket.close();
        }
        MikroTikAplication.Companion.getSelf().releaseMulticastLock();
    }
}
