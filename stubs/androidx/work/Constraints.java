/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

public final class Constraints {
    private final NetworkType netz;
    private final boolean akkuNichtNiedrig;

    private Constraints(NetworkType netz, boolean akkuNichtNiedrig) {
        this.netz = netz;
        this.akkuNichtNiedrig = akkuNichtNiedrig;
    }

    static final Constraints KEINE = new Constraints(null, false);

    /** Whether the device meets these constraints now. */
    boolean erfuellt(Context c) {
        if (netz != null) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
            // For CONNECTED this stub needs only NET_CAPABILITY_INTERNET; WorkManager on API 26
            // and later also needs the network to be validated.
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
            if (netz == NetworkType.UNMETERED
                    && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false;
        }
        if (akkuNichtNiedrig) {
            Intent akku = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (akku != null && akku.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false)) return false;
        }
        return true;
    }

    public static final class Builder {
        private NetworkType netz;
        private boolean akkuNichtNiedrig;

        public Builder setRequiredNetworkType(NetworkType typ) { netz = typ; return this; }

        public Builder setRequiresBatteryNotLow(boolean ja) { akkuNichtNiedrig = ja; return this; }

        public Constraints build() { return new Constraints(netz, akkuNichtNiedrig); }
    }
}
