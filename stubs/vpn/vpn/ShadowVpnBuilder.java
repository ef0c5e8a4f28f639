// Stand-in for Android's VPN device under Robolectric, which has none: keeps what the service asks
// of VpnService.Builder where a test can read it, and establish() hands back a file that stands in
// for the tunnel device. Packets placed in the file are what the app reads; what the app writes
// lands after them.
package vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<Integer> families = new CopyOnWriteArrayList<>();
    public static final List<String> disallowed = new CopyOnWriteArrayList<>();
    public static volatile String session;
    public static volatile File device;
    /** The user took the VPN consent back: establish() answers null, as Android's does then. */
    public static volatile boolean revoked;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Neither the address nor the prefix length is checked here, while Android throws
        // IllegalArgumentException for a bad one.
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        families.add(family);
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // Any name is kept, unlike Android, which throws NameNotFoundException for a package that
        // is not installed.
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (revoked) return null;
        device = File.createTempFile("tun", ".dev");
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        families.clear();
        disallowed.clear();
        session = null;
        device = null;
        revoked = false;
    }
}
