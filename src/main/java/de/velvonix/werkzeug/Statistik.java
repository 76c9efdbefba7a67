/*
 * Counts tool uses in the preferences file "statistik" as one JSON object mapping name to count,
 * and uploads it at most once per calendar day while the "statistik" setting is "an". Counting,
 * clearing, the start of an upload and the subtraction after it all lock the class, so uses
 * counted while a request is in flight are kept and cleared counts stay cleared. The day, week
 * and month of the last successful upload are stored next to the counts.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Zählt lokal, wie oft welche Werkzeuge genutzt werden, und sendet die Zähler nach Einwilligung
 * höchstens einmal am Tag.
 */
final class Statistik {
  private static final String ZIEL = "https://sammelstelle.example/statistik";
  /**
   * Blocks a second upload thread while one is running; the thread clears it in its finally block.
   */
  private static volatile boolean laeuft;

  private static SharedPreferences statistikPrefs(Context context) {
    return context.getSharedPreferences("statistik", Context.MODE_PRIVATE);
  }

  /** Gezählt und gesendet wird nur, wenn die Statistik eingeschaltet ist. */
  static boolean an(Context context) {
    // A missing setting reads as empty, so statistics are off until the value is "an".
    return "an".equals(Einstellungen.p(context).getString("statistik", ""));
  }

  /** Zählt ein Werkzeug hoch. Der Name wird auf einfache Zeichen beschränkt. */
  static synchronized void zaehlen(Context context, String name) {
    if (name == null || name.isEmpty() || !an(context)) return;
    // Example: "Karte Öffnen!" becomes "karteffnen"; names empty after filtering or longer than 40
    // characters are not counted.
    String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9:_-]", "");
    if (n.isEmpty() || n.length() > 40) return;
    SharedPreferences zw = statistikPrefs(context);
    try {
      JSONObject z = new JSONObject(zw.getString("zaehler", "{}"));
      // Höchstens 60 verschiedene Namen
      if (z.length() >= 60 && !z.has(n)) return;
      z.put(n, z.optInt(n, 0) + 1);
      zw.edit().putString("zaehler", z.toString()).apply();
    } catch (Exception ignoriert) {
    }
  }

  /** Löscht die gesammelten Zähler. */
  static synchronized void vergessen(Context context) {
    statistikPrefs(context).edit().remove("zaehler").apply();
  }

  /** Sendet höchstens einmal am Tag in einem eigenen Thread. */
  static synchronized void senden(Context context) {
    Context app = context.getApplicationContext();
    if (!an(app) || laeuft) return;
    Date datum = new Date();
    String heute = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(datum);
    // Week-year pattern with German week rules, so the year in the label fits the week number
    // around New Year.
    String woche = new SimpleDateFormat("YYYY-'W'ww", Locale.GERMANY).format(datum);
    String monat = heute.substring(0, 7);
    SharedPreferences zw = statistikPrefs(app);
    // gesendet is written only after a 200 response, so a failed upload is retried on the next
    // call the same day.
    if (heute.equals(zw.getString("gesendet", ""))) return;
    laeuft = true;
    new Thread(
            () -> {
              try {
                // Nach dem Senden wird nur das abgezogen, was tatsächlich verschickt wurde.
                String gesendet = zw.getString("zaehler", "{}");
                JSONObject paket =
                    new JSONObject()
                        .put("version", MainActivity.version)
                        .put("woche", !woche.equals(zw.getString("woche", "")))
                        .put("monat", !monat.equals(zw.getString("monat", "")))
                        .put("werkzeuge", new JSONObject(gesendet));
                HttpURLConnection c = (HttpURLConnection) new URL(ZIEL).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Origin", "https://www.webseite.example");
                try (OutputStream aus = c.getOutputStream()) {
                  aus.write(paket.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                c.disconnect();
                if (status == 200) {
                  synchronized (Statistik.class) {
                    // Example: 5 uses of "karte" were sent, and meanwhile the count reached 7; 2
                    // remain, while a name left at zero is removed.
                    JSONObject rest = new JSONObject(zw.getString("zaehler", "{}"));
                    JSONObject abgeschickt = new JSONObject(gesendet);
                    Iterator<String> schluessel = abgeschickt.keys();
                    while (schluessel.hasNext()) {
                      String k = schluessel.next();
                      int neu = rest.optInt(k, 0) - abgeschickt.optInt(k, 0);
                      if (neu > 0) rest.put(k, neu);
                      else rest.remove(k);
                    }
                    zw.edit()
                        .putString("zaehler", rest.toString())
                        .putString("gesendet", heute)
                        .putString("woche", woche)
                        .putString("monat", monat)
                        .apply();
                  }
                }
              } catch (Exception ignoriert) {
                // Fehler bleiben still; die Zähler bleiben für den nächsten Versuch erhalten.
              } finally {
                laeuft = false;
              }
            })
        .start();
  }
}
