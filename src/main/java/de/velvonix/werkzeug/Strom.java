/*
 * Reads battery and network state from system services and combines it with the settings "sparen"
 * and "nurWlan" into decisions. SpurDienst uses sparen to choose its GPS interval, and nurWlanOk
 * tells callers whether loading is allowed now. json bundles all values for the page.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import org.json.JSONObject;

/**
 * Akku- und Netzstand des Geräts. Entscheidet, ob Strom gespart wird und ob ohne WLAN geladen werden
 * darf.
 */
final class Strom {
  private Strom() {}

  /** Ladestand in Prozent; -1, wenn er nicht bekannt ist. */
  static int prozent(Context context) {
    BatteryManager b = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    // Returns -1 when the battery service is unavailable.
    return b == null ? -1 : b.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
  }

  static boolean laedt(Context context) {
    // With a null receiver this returns the last sticky battery broadcast without registering
    // anything.
    Intent akku =
        context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int status = akku == null ? -1 : akku.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    return status == BatteryManager.BATTERY_STATUS_CHARGING
        || status == BatteryManager.BATTERY_STATUS_FULL;
  }

  /** Geschätzte Akkukapazität in mAh, auf 50 gerundet; 0, wenn sie sich nicht schätzen lässt. */
  static int mah(Context context) {
    BatteryManager b = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    if (b == null) return 0;
    int uAh = b.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
    int prozent = prozent(context);
    if (uAh <= 0 || prozent < 10) return 0; // Bei zu wenig Ladung wird die Hochrechnung ungenau
    // Example: 1234567 µAh at 43 % gives 1234.567 / 0.43 ≈ 2871 mAh, rounded to 2850.
    long gesamt = Math.round((uAh / 1000.0) / (prozent / 100.0));
    if (gesamt <= 500 || gesamt >= 20000) return 0; // Unplausible Werte
    return (int) (Math.round(gesamt / 50.0) * 50);
  }

  /**
   * Ob Strom gespart wird: "an" und "aus" gelten fest, sonst wird unter 25 % gespart, solange das
   * Gerät nicht lädt.
   */
  static boolean sparen(Context context) {
    String st = Einstellungen.p(context).getString("sparen", "auto");
    if ("an".equals(st)) return true;
    if ("aus".equals(st)) return false;
    int p = prozent(context);
    // p >= 0 keeps an unknown level from ever counting as low.
    return p >= 0 && p < 25 && !laedt(context);
  }

  static boolean wlan(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    Network netz = cm.getActiveNetwork();
    NetworkCapabilities caps = netz == null ? null : cm.getNetworkCapabilities(netz);
    // Any unmetered network counts as WLAN, whatever its transport.
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
  }

  /** Ob jetzt geladen werden darf: immer, außer "nurWlan" ist an (Standard) und kein WLAN da. */
  static boolean nurWlanOk(Context context) {
    // A missing setting counts as "an", so without WLAN loading is refused by default.
    if (!"an".equals(Einstellungen.p(context).getString("nurWlan", "an"))) return true;
    return wlan(context);
  }

  /** Akku- und Netzstand als JSON für die Seite; bei Fehlern ein leeres Objekt. */
  static String json(Context context) {
    try {
      return new JSONObject()
          .put("prozent", prozent(context))
          .put("laedt", laedt(context))
          .put("mah", mah(context))
          .put("sparen", sparen(context))
          .put("wlan", wlan(context))
          .toString();
    } catch (Exception e) {
      return "{}";
    }
  }
}
