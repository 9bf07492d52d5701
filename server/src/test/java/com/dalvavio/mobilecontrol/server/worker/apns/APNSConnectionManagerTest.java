/*
 * Places a mocked SSLSocket in APNSConnectionManager's socket cache under customer 7. The socket
 * reports itself connected but throws when asked for its output stream. Pushing one byte over it
 * must pass the IOException to the caller, close the socket and leave the cache empty.
 */
package com.dalvavio.mobilecontrol.server.worker.apns;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.apns.SSLSocketWithTimestamp;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

/** A push over a cached APNS connection that the remote side has dropped. */
public class APNSConnectionManagerTest {

    @Test
    public void aSocketThatFailsToWriteIsClosedAndNotReused() throws Exception {
        SSLSocket broken = mock(SSLSocket.class);
        // Reporting the socket as connected makes it look reusable, so the failure comes only from
        // the write path.
        when(broken.isConnected()).thenReturn(true);
        when(broken.getOutputStream()).thenThrow(new IOException("connection reset"));
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        APNSConnectionManager manager = new APNSConnectionManager();
        // The cache is keyed by customer id. A fresh map holds only the broken entry, so an empty
        // map afterwards shows that this entry was removed.
        manager.sockets = new HashMap<>();
        manager.sockets.put(7L, new SSLSocketWithTimestamp(broken));

        try {
            manager.handleSocket(customer, new byte[] {1});
            fail("the write error must reach the caller");
        } catch (IOException expected) {
            // the send is reported as failed
        }

        // The entry for customer 7 is gone, so the broken socket is not handed out again.
        assertTrue(manager.sockets.isEmpty());
        verify(broken).close();
    }
}
