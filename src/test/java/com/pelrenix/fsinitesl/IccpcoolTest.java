/*
 * Unit tests of Iccpcool's two pools: nodes, as event socket clients, and sa addresses. Each test
 * gets a fresh pool, and clients are unconnected objects compared by identity. Only the last test
 * touches the network, and it expects failure.
 */
package com.pelrenix.fsinitesl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.util.List;

import org.freeswitch.esl.client.inbound.Client;
import org.junit.Test;

public class IccpcoolTest {

    private final Iccpcool iccpcool = new Iccpcool();
    private final Client a = new Client();
    private final Client b = new Client();
    private final Client c = new Client();

    @Test
    public void clusterPicksNodesRoundRobinAndWraps() {
        iccpcool.addIccpCluster("sn1", a);
        iccpcool.addIccpCluster("sn2", b);
        iccpcool.addIccpCluster("sn3", c);
        assertSame(a, iccpcool.getCluster());
        assertSame(b, iccpcool.getCluster());
        assertSame(c, iccpcool.getCluster());
        assertSame(a, iccpcool.getCluster());
        assertSame(b, iccpcool.getCluster());
    }

    @Test
    public void nodeWithoutClientIsDroppedAndPickStartsAgain() {
        // The null node is dropped when the pick reaches it, and picking restarts at the first
        // node. So a, a, c follow, and two nodes remain.
        iccpcool.addIccpCluster("sn1", a);
        iccpcool.addIccpCluster("broken", null);
        iccpcool.addIccpCluster("sn3", c);
        assertSame(a, iccpcool.getCluster());
        assertSame(a, iccpcool.getCluster());
        assertSame(c, iccpcool.getCluster());
        assertEquals(2, ((List) iccpcool.checkCluster().get("sncluster")).size());
    }

    @Test
    public void emptyPoolsGiveNull() {
        assertNull(iccpcool.getCluster());
        assertNull(iccpcool.getsa());
    }

    @Test
    public void remoClusterRemovesOnlyAnExistingNode() {
        iccpcool.addIccpCluster("sn1", a);
        iccpcool.addIccpCluster("sn2", b);
        // Index 5 is out of range and fails; removing index 0 leaves b as the only node.
        assertEquals("fail", iccpcool.remoCluster(5).get("result"));
        assertEquals("success", iccpcool.remoCluster(0).get("result"));
        assertSame(b, iccpcool.getCluster());
        assertSame(b, iccpcool.getCluster());
    }

    @Test
    public void saPoolPicksRoundRobinAndRemoves() {
        iccpcool.addsa("127.0.0.1");
        iccpcool.addsa("127.0.0.2");
        assertEquals("127.0.0.1", iccpcool.getsa());
        assertEquals("127.0.0.2", iccpcool.getsa());
        assertEquals("127.0.0.1", iccpcool.getsa());
        assertEquals("fail", iccpcool.remosa(7).get("result"));
        assertEquals("success", iccpcool.remosa(0).get("result"));
        assertEquals("127.0.0.2", iccpcool.getsa());
    }

    @Test
    public void inBandToClosedPortGivesNull() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertNull(IccpInit.inBand("127.0.0.1", port, "ClueCon", "sn1"));
    }
}
