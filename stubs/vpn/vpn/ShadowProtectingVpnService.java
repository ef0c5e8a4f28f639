// Stand-in for VpnService.protect(DatagramSocket) under Robolectric: there is no tunnel device for
// a socket to bypass, so every socket is let through as it is.
package vpn;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Unlike Android, never marks the socket to bypass the tunnel, and always answers true.
        return true;
    }
}
