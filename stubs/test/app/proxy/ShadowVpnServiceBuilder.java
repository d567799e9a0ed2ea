// Robolectric stand-in for the device's VPN interface: VpnService.Builder's String forms go to
// its InetAddress forms (Android's numeric parse is absent from the JDK), and establish() gives
// a temporary file as the interface, or nothing while establishFails is set.
package app.proxy;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static boolean establishFails;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // InetAddress.getByName also resolves host names, where the platform's String form accepts
        // only numeric addresses.
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Only this flag gives null here; the platform also returns null when the app is not
        // prepared or its VPN was revoked.
        if (establishFails) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public static void reset() {
        establishFails = false;
    }
}
