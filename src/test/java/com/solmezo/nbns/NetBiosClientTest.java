/*
 * Tests the NetBIOS name client, its address merging and its cache. One test resolves a name
 * through a context bound to a fixed local port and watches the names-changed listener report it.
 * It then sends that port a hand-built name release datagram, waits for the removal event, and
 * checks that the delivering thread ends after close. The others check that addresses of one name
 * with different types survive a merge, and that an expired cache entry is reported removed when
 * get finds it.
 */
package com.solmezo.nbns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solmezo.nbns.io.BufferWriter;
import com.solmezo.nbns.io.Cache;
import com.solmezo.nbns.io.OsDependencies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Names learned from the Samba of .ci/samba.sh (TPSMBTEST on 10.213.77.1) are reported to the
 * listeners, and dropped again when a name release request for them arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class NetBiosClientTest {
    /**
     * Fixed so that the release datagram, sent to loopback, reaches the context's socket.
     */
    private static final int LISTENER_PORT = 47137;

    @Test
    public void resolvedNameIsReportedAndDroppedWhenItsOwnerReleasesIt() throws Exception {
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "10.213.77.255");
        NetbiosContext context = new NetbiosContext.Builder().setLocalPort(LISTENER_PORT).build();
        List<String> events = new CopyOnWriteArrayList<>();
        // Holds the thread that delivers onNameRemoved, so it can be joined after close.
        Thread[] receiver = new Thread[1];
        context.getNetbiosClient().addNamesChangedListener(new NetBiosClient.NamesChangedListener() {
            public void onNameAdded(NetbiosName name, InetAddress address) { events.add("+" + name + " " + address.getHostAddress()); }
            public void onNameRemoved(NetbiosName name) { receiver[0] = Thread.currentThread(); events.add("-" + name); }
        });
        NetbiosName name = new NetbiosName("TPSMBTEST", NetbiosNameType.Workstation);
        try {
            assertEquals("10.213.77.1", context.getHostAddress("TPSMBTEST").getHostAddress());
            assertEquals("[+" + name + " 10.213.77.1]", events.toString());

            // Name release request (RFC 1002 4.2.9): one question and one record of the address.
            BufferWriter writer = new BufferWriter(100);
            writer.writeInt2(0x4242);
            // Header flags: 0x30 puts opcode 6 (release) in bits 3 to 6 with the response bit
            // clear, and 0x10 in the second byte is the broadcast flag; the counts that follow are
            // one question, no answer or authority records, and one additional record.
            writer.write((byte) 0x30);
            writer.write((byte) 0x10);
            writer.writeInt2(1);
            writer.writeInt2(0);
            writer.writeInt2(0);
            writer.writeInt2(1);
            name.write(context, writer);
            // Question type 0x20 (NB) and class 1 (IN).
            writer.writeInt2(0x20);
            writer.writeInt2(1);
            name.write(context, writer);
            writer.writeInt2(0x20);
            writer.writeInt2(1);
            // TTL 0, then RDLENGTH 6: two bytes of NB flags, 0 here, and the four bytes of the
            // IPv4 address written below.
            writer.writeInt4(0);
            writer.writeInt2(6);
            writer.writeInt2(0);
            for (byte b : InetAddress.getByName("10.213.77.1").getAddress()) writer.write(b);
            byte[] bytes = writer.getBytes();
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), LISTENER_PORT));
            }
            // Polls up to 100 times at 50 ms, about 5 s in all, for the second event.
            for (int i = 0; i < 100 && events.size() < 2; ++i) Thread.sleep(50);
            assertEquals("-" + name, events.get(events.size() - 1));
        } finally {
            context.close();
        }
        // The default worker pool ends with its context.
        receiver[0].join(5000);
        assertFalse(receiver[0].isAlive());
    }

    @Test
    public void namesOfOtherTypesStayApartWhenMerged() throws Exception {
        InetAddress address = InetAddress.getByName("10.213.77.1");
        NetbiosAddress workstation = new NetbiosAddress(new NetbiosName("TPSMBTEST", NetbiosNameType.Workstation), address, false, NetbiosNodeType.B_NODE, 0);
        NetbiosAddress fileServer = new NetbiosAddress(new NetbiosName("TPSMBTEST", NetbiosNameType.FileServer), address, false, NetbiosNodeType.B_NODE, 0);
        // The two entries share the name text and the address but differ in type, so the merge
        // keeps both and does not treat one as a duplicate.
        assertEquals(2, NetbiosAddress.mergeLists(new NetbiosAddress[]{workstation}, new NetbiosAddress[]{fileServer}).length);
    }

    @Test
    public void expiredNameFoundByGetIsReportedRemoved() {
        Cache<NetbiosName, String> cache = new Cache<>();
        List<String> events = new CopyOnWriteArrayList<>();
        cache.addObserver(new Cache.Observer<NetbiosName, String>() {
            public void onCacheEntryAdded(NetbiosName key, String item) { events.add("+" + key); }
            public void onCacheEntryRemoved(NetbiosName key) { events.add("-" + key); }
        });
        NetbiosName name = new NetbiosName("TPSMBTEST", NetbiosNameType.Workstation);
        // Stored with a time one millisecond before now, so the entry is already out of date when
        // get looks it up: get returns null, and the observer sees the add and then the removal.
        cache.put(name, "10.213.77.1", OsDependencies.currentTimeMillis() - 1);
        assertEquals(null, cache.get(name));
        assertEquals("[+" + name + ", -" + name + "]", events.toString());
    }
}
