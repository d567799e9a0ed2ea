// Robolectric stand-in for the device's per-uid traffic counters, which Robolectric reports as
// unsupported: a test sets them with setUidBytes.
package app.proxy;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {
    private static final Map<Integer, long[]> uidBytes = new HashMap<>();

    /**
     * Values set here stay fixed until set again, whereas the device's counters grow with traffic.
     */
    public static synchronized void setUidBytes(int uid, long tx, long rx) {
        uidBytes.put(uid, new long[] {tx, rx});
    }

    @Implementation
    protected static synchronized long getUidTxBytes(int uid) {
        return uidBytes.getOrDefault(uid, new long[] {TrafficStats.UNSUPPORTED, 0})[0];
    }

    @Implementation
    protected static synchronized long getUidRxBytes(int uid) {
        return uidBytes.getOrDefault(uid, new long[] {0, TrafficStats.UNSUPPORTED})[1];
    }

    public static synchronized void reset() {
        uidBytes.clear();
    }
}
