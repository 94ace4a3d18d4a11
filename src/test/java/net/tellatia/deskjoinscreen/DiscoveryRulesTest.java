/*
 * Checks that the app resolves discovered services one at a time, in the order they were found,
 * and that a failed resolve hands over to the next service in line. The test drives Robolectric's
 * shadow NsdManager directly: it takes the browse listener the app registered, calls its callbacks
 * by hand, then checks the screen and the app log.
 */
package net.tellatia.deskjoinscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

/** Resolution order through Robolectric's own NsdManager listeners. */
public class DiscoveryRulesTest extends AppTestBase {
    /**
     * Builds an unresolved record that carries only a name and the app's service type, as a browse
     * callback would deliver it.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_deskjoinscreen._tcp.");
        return info;
    }

    @Test
    public void failedResolveMovesOnToTheNext() throws Exception {
        allowAndListen();
        ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
        await(() -> !nsd.getDiscoveryListeners("_deskjoinscreen._tcp.").isEmpty());
        NsdManager.DiscoveryListener browser = nsd.getDiscoveryListeners("_deskjoinscreen._tcp.").get(0);
        NsdServiceInfo broken = service("Broken");
        NsdServiceInfo desk = service("Desk");
        browser.onServiceFound(broken);
        browser.onServiceFound(desk);
        // Only the first service found is being resolved; the second waits with no resolve
        // listener yet.
        assertEquals(1, nsd.getResolveListeners(broken).size());
        assertNull(nsd.getResolveListeners(desk));
        // Failing the first resolve is what starts the resolve for the second service.
        nsd.getResolveListeners(broken).get(0).onResolveFailed(broken, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(1, nsd.getResolveListeners(desk).size());
        NsdServiceInfo resolved = service("Desk");
        // The loopback IPv6 host is logged in its expanded, bracketed form together with the port.
        resolved.setHost(InetAddress.getByName("::1"));
        resolved.setPort(5000);
        resolved.setAttribute("os", "2");
        resolved.setAttribute("id", "d1");
        nsd.getResolveListeners(desk).get(0).onServiceResolved(resolved);
        await(() -> shows("1 computer available") && shows("Windows"));
        assertTrue(logged("endpoint=[0:0:0:0:0:0:0:1]:5000"));
    }
}
