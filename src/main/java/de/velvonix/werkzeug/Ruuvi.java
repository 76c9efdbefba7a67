/*
 * Listens for RuuviTag Bluetooth LE advertisements, decodes their manufacturer data and keeps the
 * sensors the user saved with latest reading and thinned history. One shared scan is driven by a
 * static list of holder IDs: hoeren starts it for the first holder and stops it after the last,
 * and suchen restarts it so the scan mode follows whether "suche" is held. Each result runs from
 * the scan callback through lesen into the map of heard devices and, for saved sensors, through
 * merken into SharedPreferences. The static state is guarded by the class monitor, shared by the
 * synchronized static methods and the explicit blocks.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RuuviTag-Sensoren über Bluetooth LE: Empfang, Entschlüsseln der Herstellerdaten und
 * gespeicherte Sensoren samt Verlauf.
 *
 * <p>Gehört wird, solange jemand es will (siehe {@link #hoeren}); "suche" steht für die
 * laufende Suche nach neuen Sensoren.
 *
 * <p>Datenform je Sensor (Schlüssel = MAC; SharedPreferences „ruuvi", JSON):
 * name, seit (Zeit des Hinzufügens), letzt: {t, c, rh, hpa, mv} und ver:
 * Verlauf der letzten Woche als [t, c, rh, hpa]-Punkte, höchstens alle 5 min einer.
 *
 * <p>Herstellerdaten-Formate 5 (RAWv2) und 3 (RAWv1) entpackt lesen().
 */
final class Ruuvi {
    static final int HERSTELLER = 0x0499; // Bluetooth-Herstellerkennung von Ruuvi
    private static final long ABSTAND = 5 * 60 * 1000L; // Verlaufs-Takt
    private static final long HALTEN = 7 * 24 * 3_600_000L; // Verlauf eine Woche halten

    private static BluetoothLeScanner scanner; // != null ⇒ Empfang läuft
    /**
     * Kept because stopScan needs the same callback object that started the scan.
     */
    private static ScanCallback rueck;
    static volatile Runnable neu; // wird bei neuen Messwerten gerufen (gedrosselt)
    /**
     * Time of the last neu call, for the 2-second throttle in empfangen.
     */
    private static long neuZuletzt;
    private static final Map<String, JSONObject> gehoert = new HashMap<>(); // zuletzt Gehörtes je Adresse
    private static final List<String> halter = new ArrayList<>(); // wer zuhören will; "suche" = Suche läuft

    private Ruuvi() {}

    /**
     * Holds the "sensoren" JSON string and the "aufzeichnen" flag.
     */
    static SharedPreferences ablage(Context k) { return k.getSharedPreferences("ruuvi", Context.MODE_PRIVATE); }

    // ── Rechte und Adapter ─────────────────────────────────────────────────────────

    static String[] rechte() {
        // From API level 31 scanning also needs BLUETOOTH_SCAN besides fine location.
        return Build.VERSION.SDK_INT >= 31
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    static boolean darf(Context k) {
        for (String r : rechte()) if (k.checkSelfPermission(r) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    static BluetoothAdapter adapter(Context k) {
        BluetoothManager m = (BluetoothManager) k.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    static boolean btAn(Context k) {
        BluetoothAdapter a = adapter(k);
        // isEnabled may throw SecurityException; that counts as off.
        try { return a != null && a.isEnabled(); } catch (SecurityException e) { return false; }
    }

    // ── Entschlüsselung (Formate RAWv2 = 0x05, RAWv1 = 0x03) ───────────────────────

    static JSONObject lesen(byte[] d) {
        if (d == null || d.length < 1) return null;
        try {
            JSONObject o = new JSONObject();
            int format = d[0] & 0xFF;
            if (format == 0x05 && d.length >= 24) {
                // Big-endian; the short cast makes temperature signed, in 0.005 °C steps: 0x1388 =
                // 5000 gives 25.0 °C.
                int t = (short) (((d[1] & 0xFF) << 8) | (d[2] & 0xFF)); // 0x8000 = Temp fehlt
                int rh = ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);          // 0xFFFF = fehlt
                int hpa = ((d[5] & 0xFF) << 8) | (d[6] & 0xFF);         // 0xFFFF = fehlt
                // Only the upper 11 bits of this word are used; z + 1600 goes to mv, so 1400 gives
                // 3000, and 0x7FF means missing.
                int m = ((d[13] & 0xFF) << 8) | (d[14] & 0xFF);
                if (t == (short) 0x8000) return null; // ohne Temperatur keine Messung
                o.put("c", runde(t * 0.005, 2));
                // Humidity steps are 0.0025: raw 20000 gives 50.0.
                if (rh != 0xFFFF) o.put("rh", runde(rh * 0.0025, 1));
                // Pressure is pascals minus 50000: raw 51325 gives 101325 Pa, 1013.25 hPa, rounded
                // to 1013.3.
                if (hpa != 0xFFFF) o.put("hpa", runde((50000 + hpa) / 100.0, 1));
                int z = m >> 5;
                if (z != 0x7FF) o.put("mv", z + 1600);
                o.put("seq", ((d[16] & 0xFF) << 8) | (d[17] & 0xFF));
                return o;
            }
            if (format == 0x03 && d.length >= 14) {
                // Format 3 has whole degrees in the low seven bits of byte 2, the sign in its top
                // bit and hundredths in byte 3: 0x85 and 50 give −5.50 °C. Humidity counts half
                // units; bytes 12–13 go into mv unscaled.
                double t = (d[2] & 0x7F) + (d[3] & 0xFF) / 100.0;
                if ((d[2] & 0x80) != 0) t = -t;
                o.put("c", runde(t, 2));
                o.put("rh", runde((d[1] & 0xFF) * 0.5, 1));
                o.put("hpa", runde((50000 + (((d[4] & 0xFF) << 8) | (d[5] & 0xFF))) / 100.0, 1));
                o.put("mv", ((d[12] & 0xFF) << 8) | (d[13] & 0xFF));
                return o;
            }
        } catch (Exception e) { /* kaputte Daten: schweigen, nicht abstürzen */ }
        return null;
    }

    /**
     * runde(1013.25, 1): 10132.5 rounds to 10133, giving 1013.3.
     */
    static double runde(double x, int n) { double f = Math.pow(10, n); return Math.round(x * f) / f; }

    // ── hören lassen ───────────────────────────────────────────────────────────────

    static synchronized void hoeren(Context k, String halterId, boolean an) {
        // A holder ID is held once; removing an unknown ID changes nothing.
        if (an) { if (!halter.contains(halterId)) halter.add(halterId); }
        else halter.remove(halterId);
        // If starten returns without a scan, scanner stays null and the next call with holders
        // tries again. The callback captures the application context instead of k.
        if (!halter.isEmpty() && scanner == null) starten(k.getApplicationContext());
        else if (halter.isEmpty() && scanner != null) stoppen();
    }

    static synchronized boolean hoertZu() { return scanner != null; }

    private static void starten(Context app) {
        if (!darf(app) || !btAn(app)) return;
        BluetoothAdapter a = adapter(app);
        BluetoothLeScanner s = a == null ? null : a.getBluetoothLeScanner();
        if (s == null) return;
        rueck = new ScanCallback() {
            @Override public void onScanResult(int art, ScanResult res) { empfangen(app, res); }
            @Override public void onBatchScanResults(List<ScanResult> liste) {
                for (ScanResult res : liste) empfangen(app, res);
            }
        };
        // nur Herstellerdaten von Ruuvi; beim Suchen mit hohem Takt, sonst sparsam
        ScanFilter filter = new ScanFilter.Builder()
            .setManufacturerData(HERSTELLER, new byte[0]).build();
        // The mode is fixed for this scan, hence the restart in suchen.
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(halter.contains("suche")
                ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
            .build();
        // A failing startScan leaves both fields null, so no scan counts as running.
        try {
            s.startScan(Collections.singletonList(filter), settings, rueck);
            scanner = s;
        } catch (Exception e) { scanner = null; rueck = null; }
    }

    private static void stoppen() {
        try {
            if (scanner != null && rueck != null) scanner.stopScan(rueck);
        } catch (Exception e) { /* BT im Moment des Abschaltens: egal */ }
        // Cleared even when stopScan throws, so the next start begins fresh.
        scanner = null; rueck = null;
    }

    /** Suche an/aus: beim Einschalten wird die Liste des Gehörten geleert; der Scan startet neu. */
    static synchronized void suchen(Context k, boolean an) {
        // Clearing first lets the found list show only devices heard since the search began.
        if (an) gehoert.clear();
        stoppen();
        if (an) { if (!halter.contains("suche")) halter.add("suche"); }
        else halter.remove("suche");
        // Switched off with no other holders, the scan stays stopped.
        if (!halter.isEmpty()) starten(k.getApplicationContext());
    }

    private static void empfangen(Context k, ScanResult res) {
        ScanRecord rec = res.getScanRecord();
        if (rec == null) return;
        JSONObject w = lesen(rec.getManufacturerSpecificData(HERSTELLER));
        if (w == null) return; // keine oder kaputte Ruuvi-Daten
        String adr = res.getDevice().getAddress();
        long jetzt = System.currentTimeMillis();
        try {
            w.put("t", jetzt);
            w.put("rssi", res.getRssi());
            // This lock is the monitor of the synchronized static methods, so json and dazu never
            // see the map mid-change.
            synchronized (Ruuvi.class) { gehoert.put(adr, w); }
            // An exception in put or merken is swallowed here; neu may still run below.
            merken(k, adr, w, jetzt); // gespeicherte Sensoren mitschreiben
        } catch (Exception e) { /* Messung verwerfen */ }
        Runnable n = neu;
        if (n != null && jetzt - neuZuletzt > 2000) { neuZuletzt = jetzt; n.run(); } // höchstens alle 2 s
    }

    // ── gespeicherte Sensoren ──────────────────────────────────────────────────────

    static synchronized JSONObject sensoren(Context k) {
        // Each call parses a fresh object, so changes reach storage only through sichern; missing
        // or unreadable data gives an empty object.
        try { return new JSONObject(ablage(k).getString("sensoren", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static synchronized void sichern(Context k, JSONObject alle) {
        // apply writes in the background; reads from the same preferences already see the new
        // value.
        ablage(k).edit().putString("sensoren", alle.toString()).apply();
    }

    /** Messung als letzten Stand und in den Verlauf legen (den Verlauf höchstens alle ABSTAND ms). */
    private static synchronized void merken(Context k, String adr, JSONObject w, long jetzt) throws Exception {
        JSONObject alle = sensoren(k);
        JSONObject s = alle.optJSONObject(adr);
        if (s == null) return; // nicht gespeicherter Sensor
        JSONObject z = new JSONObject();
        z.put("t", jetzt);
        z.put("c", w.get("c"));
        if (w.has("rh")) z.put("rh", w.get("rh"));
        if (w.has("hpa")) z.put("hpa", w.get("hpa"));
        if (w.has("mv")) z.put("mv", w.get("mv"));
        s.put("letzt", z);
        JSONArray ver = s.optJSONArray("ver");
        if (ver == null) ver = new JSONArray();
        // With the last point at 10:00, a reading at 10:03 only replaces letzt, one at 10:05
        // appends. An empty history counts from 0, so its first reading always appends.
        long letzter = ver.length() > 0 ? ver.getJSONArray(ver.length() - 1).getLong(0) : 0;
        if (jetzt - letzter >= ABSTAND) { // Älteres als eine Woche aufräumen, Punkt anfügen
            JSONArray neu = new JSONArray();
            // Points older than a week are pruned only when a new point is appended.
            for (int i = 0; i < ver.length(); i++)
                if (jetzt - ver.getJSONArray(i).getLong(0) <= HALTEN) neu.put(ver.get(i));
            JSONArray punkt = new JSONArray();
            punkt.put(jetzt); punkt.put(w.get("c"));
            // Missing humidity or pressure becomes JSON null, keeping four slots per point.
            punkt.put(w.has("rh") ? w.get("rh") : JSONObject.NULL);
            punkt.put(w.has("hpa") ? w.get("hpa") : JSONObject.NULL);
            neu.put(punkt);
            s.put("ver", neu);
        }
        sichern(k, alle);
        // laufender Dienst zeigt den neuen Stand
        if (RuuviDienst.laeuft) RuuviDienst.anzeigen(k, s);
    }

    // ── Sensoren verwalten ─────────────────────────────────────────────────────────

    static synchronized void dazu(Context k, String adr, String name) {
        try {
            JSONObject alle = sensoren(k);
            JSONObject s = alle.optJSONObject(adr);
            // A new sensor gets an empty history and its add time; a known one keeps both and only
            // gets the name.
            if (s == null) {
                s = new JSONObject();
                s.put("ver", new JSONArray());
                s.put("seit", System.currentTimeMillis());
            }
            // A blank name falls back to the last five MAC characters without the colon:
            // AA:BB:CC:DD:EE:FF gives RuuviTag EEFF.
            s.put("name", name != null && !name.trim().isEmpty() ? name.trim()
                : "RuuviTag " + adr.substring(Math.max(0, adr.length() - 5)).replace(":", ""));
            JSONObject gerade = gehoert.get(adr); // zuletzt Gehörtes gleich übernehmen
            alle.put(adr, s);
            // Saving before merken matters: merken rereads the stored sensors and skips addresses
            // not yet stored.
            sichern(k, alle);
            if (gerade != null) merken(k, adr, gerade, gerade.optLong("t", System.currentTimeMillis()));
        } catch (Exception e) { /* egal */ }
    }

    static synchronized void weg(Context k, String adr) {
        JSONObject alle = sensoren(k);
        alle.remove(adr);
        sichern(k, alle);
        // With no sensor left, RuuviDienst.anhalten is called.
        if (alle.length() == 0) RuuviDienst.anhalten(k);
    }

    /** Verlauf vergessen, Name bleibt. */
    static synchronized void verlaufWeg(Context k, String adr) {
        try {
            JSONObject alle = sensoren(k);
            JSONObject s = alle.optJSONObject(adr);
            if (s == null) return;
            // Name, seit and letzt stay.
            s.put("ver", new JSONArray());
            sichern(k, alle);
        } catch (Exception e) { /* egal */ }
    }

    /**
     * False when never set.
     */
    static boolean aufzeichnen(Context k) { return ablage(k).getBoolean("aufzeichnen", false); }

    // ── Zustand als JSON ───────────────────────────────────────────────────────────

    static String json(Context k) {
        // On any exception a fixed fallback reports no permission and empty lists.
        try {
            JSONObject o = new JSONObject();
            o.put("darf", darf(k));
            o.put("bt", btAn(k));
            o.put("hoert", hoertZu());
            // Recording is reported only while the flag is set and RuuviDienst.laeuft is true.
            o.put("aufzeichnen", aufzeichnen(k) && RuuviDienst.laeuft);
            JSONObject alle = sensoren(k);
            JSONArray gepaart = new JSONArray();
            JSONArray nebenan = new JSONArray();
            for (Iterator<String> it = alle.keys(); it.hasNext(); ) {
                String adr = it.next();
                JSONObject s = alle.getJSONObject(adr);
                // mac goes into the freshly parsed copy and is not stored.
                s.put("mac", adr);
                gepaart.put(s);
            }
            synchronized (Ruuvi.class) {
                for (Map.Entry<String, JSONObject> e : gehoert.entrySet()) {
                    if (alle.has(e.getKey())) continue; // gespeichert: steht schon oben
                    // Kopie, damit das Gehörte unverändert bleibt
                    JSONObject kopie = new JSONObject(e.getValue().toString());
                    kopie.put("mac", e.getKey());
                    nebenan.put(kopie);
                }
            }
            o.put("sensoren", gepaart);
            o.put("gefunden", nebenan);
            return o.toString();
        } catch (Exception e) { return "{\"darf\":false,\"sensoren\":[],\"gefunden\":[]}"; }
    }
}
