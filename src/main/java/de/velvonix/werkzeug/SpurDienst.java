/*
 * Records a walk with a foreground GPS service. Static helpers called from the rest of the app
 * write the start point, target and a laeuft flag into the preferences named "spur", then send
 * intents. onStartCommand reads those entries to decide whether to continue, start afresh or stop.
 * Each fix is logged raw to spur-roh.txt and passed to the smoother; accepted points at least
 * three metres apart go to spur.txt and are checked against start and target. A point that is
 * reached or ended by hand moves into ende_* or zende_*, and the service stops once neither start
 * nor target is left; json and messung read everything back for the page.
 */
package de.velvonix.werkzeug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vordergrunddienst, der per GPS den Weg aufzeichnet und vermerkt, wenn Startpunkt oder Ziel
 * erreicht sind. Solange er läuft, zeigt eine Meldung die Entfernung zum Ziel oder zum Start.
 */
public class SpurDienst extends Service implements LocationListener {

  /** Mindestabstand in Metern zwischen zwei gespeicherten Punkten, auch Schritt der Glättung. */
  private static final float SCHRITT = 3;

  /**
   * Notification id used by startForeground, by the periodic distance updates and by the cancel in
   * beenden, so all three replace or remove the same notification.
   */
  private static final int NR = 7;
  /**
   * Channel id; meldung creates the channel the first time it is missing.
   */
  static final String KANAL = "spur";

  /**
   * Receives every fix; only when its neu returns true are lat and lon read from it, and it is
   * reset together with letzterLat when a new start begins a fresh track.
   */
  private final Glaetten glatt = new Glaetten(SCHRITT);
  private LocationManager lm;
  /**
   * 999 is a sentinel meaning no point written yet; onLocationChanged only measures the spacing
   * when letzterLat is below 900.
   */
  private double letzterLat = 999, letzterLon;
  /**
   * letzteMeldung throttles notification updates; letzteRoh is the time of the previous raw fix
   * and gives the gap column of the raw file.
   */
  private long letzteMeldung, letzteRoh;
  /**
   * zumZiel, bezugLat and bezugLon are filled by zielSetzen: they hold the target when one is set,
   * otherwise the start point, and zumZiel tells which.
   */
  private boolean zumZiel;
  private double bezugLat, bezugLon;

  @Override
  public int onStartCommand(Intent absicht, int flags, int startId) {
    SharedPreferences stand = stand(this);
    // The "beenden" action comes from the notification's button; beenden records both points as
    // left and clears them before the service removes itself.
    if (absicht != null && "beenden".equals(absicht.getAction())) {
      beenden(this);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    // The stored start is a float, so the comparison below allows 0.00001 degrees (about a metre)
    // instead of testing for equality.
    if (absicht != null && "start".equals(absicht.getAction())) {
      double lat = absicht.getDoubleExtra("lat", 0), lon = absicht.getDoubleExtra("lon", 0);
      // Derselbe Startpunkt setzt die laufende Spur fort, ein anderer beginnt eine neue.
      if (Math.abs(stand.getFloat("lat", 999) - lat) < 0.00001
          && Math.abs(stand.getFloat("lon", 999) - lon) < 0.00001) {
        zielSetzen(stand);
      } else {
        // A new start deletes both files and resets the sentinel and the smoother, so nothing of
        // the old track is compared with or merged into the new one; weg and the old end point are
        // cleared with it.
        neuAnfangen(this);
        letzterLat = 999;
        glatt.zuruecksetzen();
        stand
            .edit()
            .putFloat("lat", (float) lat)
            .putFloat("lon", (float) lon)
            .remove("weg")
            .remove("ende_lat")
            .remove("ende_lon")
            .remove("ende_art")
            .apply();
        zielSetzen(stand);
      }
    } else if (!stand.getBoolean("laeuft", false)) {
      stopSelf();
      return START_NOT_STICKY;
    } else {
      zielSetzen(stand);
    }
    // Every path that keeps recording sets laeuft, which the branch above and the static helpers
    // read as the sign that recording is active.
    stand.edit().putBoolean("laeuft", true).apply();
    try {
      startForeground(NR, meldung("Zeichnet deinen Weg auf"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } catch (Exception e) {
      // Android verweigert den Vordergrunddienst – dann darf die Aufzeichnung nicht auf "läuft"
      // stehen bleiben.
      stand.edit().putBoolean("laeuft", false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Updates are requested once per service instance; later start commands only refresh the
    // reference point. The interval is 5 s when Strom.sparen asks to save power, otherwise 1 s,
    // with no minimum distance, because spacing is enforced in onLocationChanged.
    if (lm == null) {
      lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      try {
        boolean spar = Strom.sparen(this);
        lm.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, spar ? 5000 : 1000, 0, this, Looper.getMainLooper());
      } catch (SecurityException | IllegalArgumentException e) {
        // Ohne Standortrecht oder GPS gibt es keine Updates
        lm = null;
      }
    }
    // After the process is killed the system restarts the service with a null intent, which then
    // passes through the laeuft check.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Stops the updates registered in onStartCommand; lm is cleared so that a later instance
    // registers again.
    if (lm != null) lm.removeUpdates(this);
    lm = null;
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location ort) {
    long jetzt = System.currentTimeMillis();
    // -1 marks a fix without accuracy; messung skips negative values and ankommen clamps them to
    // 0. A raw line holds the time, the accuracy in whole metres and the milliseconds since the
    // previous fix, 0 for the first: fixes at 10000 and 12500 ms give a gap of 2500.
    float genau = ort.hasAccuracy() ? ort.getAccuracy() : -1;
    // Die Messung vor dem Glätten ruht für die spätere Auswertung in einer eigenen Datei
    anhaengen(
        roh(this),
        String.format(
            Locale.ROOT, "%d,%.0f,%d\n", jetzt, genau, letzteRoh != 0 ? jetzt - letzteRoh : 0));
    letzteRoh = jetzt;
    // If the smoother reports no new point, the fix ends here, after it has already been logged
    // raw.
    if (!glatt.neu(ort)) return;
    double lat = glatt.lat(), lon = glatt.lon();
    // Es wird nur geschrieben, was sich weit genug vom letzten Punkt entfernt hat
    if (letzterLat < 900) {
      float[] d = new float[1];
      Location.distanceBetween(letzterLat, letzterLon, lat, lon, d);
      // Points closer than SCHRITT, 3 m, to the last written one are dropped.
      if (d[0] < SCHRITT) return;
    }
    letzterLat = lat;
    letzterLon = lon;
    // A track line holds time, latitude and longitude with six decimals, and accuracy; json reads
    // only columns 1 and 2.
    anhaengen(datei(this), String.format(Locale.ROOT, "%d,%.6f,%.6f,%.0f\n", jetzt, lat, lon, genau));
    // Ist alles erreicht, endet der Dienst hier.
    if (ankommen(lat, lon, genau)) return;
    // Höchstens alle fünfzehn Sekunden eine neue Entfernungsmeldung
    if (jetzt - letzteMeldung > 15000) {
      // Rereading the reference here picks up a target set or removed while recording, and the
      // switch to the start point once the target has been reached.
      letzteMeldung = jetzt;
      zielSetzen(stand(this));
      float[] d = new float[1];
      Location.distanceBetween(lat, lon, bezugLat, bezugLon, d);
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // The update reuses id NR, so it replaces the foreground notification instead of adding a
      // second one.
      if (nm != null)
        nm.notify(
            NR, meldung(weit(d[0]) + (zumZiel ? " Entfernung zum Ziel" : " Entfernung zum Startpunkt")));
    }
  }

  /**
   * Prüft, ob Ziel oder Startpunkt erreicht sind, und vermerkt das. Zum Startpunkt zählt die Rückkehr
   * erst, nachdem man sich weit genug entfernt hatte.
   *
   * @return ob der Dienst damit fertig ist
   */
  private boolean ankommen(double lat, double lon, float genau) {
    // Shared radius for target and start: the reported accuracy, but never less than 20 m.
    SharedPreferences stand = stand(this);
    // Mindestens 20 Meter, sonst die gemeldete Genauigkeit.
    float radius = Math.max(20, Math.max(genau, 0));
    float[] d = new float[1];
    boolean fertig = false;
    // One editor gathers the changes of both checks and is applied once below.
    SharedPreferences.Editor e = stand.edit();
    // A reached target is copied to zende_* with kind "da" and a timestamp, then removed so later
    // fixes no longer check it.
    if (stand.contains("ziel_lat")) {
      float zl = stand.getFloat("ziel_lat", 0), zn = stand.getFloat("ziel_lon", 0);
      Location.distanceBetween(lat, lon, zl, zn, d);
      if (d[0] <= radius) {
        fertig = true;
        e.putFloat("zende_lat", zl)
            .putFloat("zende_lon", zn)
            .putString("zende_art", "da")
            .putLong("zende_zeit", System.currentTimeMillis())
            .remove("ziel_lat")
            .remove("ziel_lon");
      }
    }
    if (stand.contains("lat")) {
      float sl = stand.getFloat("lat", 0), sn = stand.getFloat("lon", 0);
      Location.distanceBetween(lat, lon, sl, sn, d);
      // Erst weit genug weg, dann zählt die Rückkehr in den Radius als Ankunft.
      boolean weg = stand.getBoolean("weg", false);
      // Example: accuracy 35 gives radius 35 and needs more than 70 m to count as away; without
      // accuracy the radius is 20 and away means more than 50 m.
      float entfernung = Math.max(50, radius * 2);
      // The else-if keeps a single fix from both setting weg and counting as the return.
      if (!weg && d[0] > entfernung) {
        e.putBoolean("weg", true);
      } else if (weg && d[0] <= radius) {
        fertig = true;
        // On return the start moves to ende_* and lat, lon and weg are removed, which also ends
        // the start check for later fixes.
        e.putFloat("ende_lat", sl)
            .putFloat("ende_lon", sn)
            .putString("ende_art", "da")
            .putLong("ende_zeit", System.currentTimeMillis())
            .remove("lat")
            .remove("lon")
            .remove("weg");
      }
    }
    e.apply();
    // apply updates the in-memory preferences at once, so contains already sees the removals made
    // above.
    if (!fertig) return false;
    // Die Aufzeichnung endet erst, wenn weder Start noch Ziel offen ist.
    if (!stand.contains("lat") && !stand.contains("ziel_lat")) {
      stand.edit().putBoolean("laeuft", false).apply();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return true;
    }
    // Resetting the throttle makes the next accepted point send a notification at once, now
    // measured to the point still open.
    letzteMeldung = 0;
    return false;
  }

  /**
   * Appends one line in UTF-8; a failed write is swallowed and loses only that line.
   */
  private static void anhaengen(File datei, String zeile) {
    try (FileOutputStream aus = new FileOutputStream(datei, true)) {
      aus.write(zeile.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignoriert) {
    }
  }

  @Override
  public IBinder onBind(Intent absicht) {
    return null;
  }

  @Override
  public void onStatusChanged(String anbieter, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String anbieter) {}

  @Override
  public void onProviderDisabled(String anbieter) {}

  /**
   * Same preferences for the service instance and every static helper, which is how they exchange
   * state.
   */
  static SharedPreferences stand(Context context) {
    return context.getSharedPreferences("spur", MODE_PRIVATE);
  }

  /**
   * With neither target nor start stored, both coordinates fall back to 0.
   */
  private void zielSetzen(SharedPreferences stand) {
    // Entfernungen beziehen sich aufs Ziel, falls eines gesetzt ist, sonst auf den Startpunkt.
    zumZiel = stand.contains("ziel_lat");
    String prefix = zumZiel ? "ziel_" : "";
    bezugLat = stand.getFloat(prefix + "lat", 0);
    bezugLon = stand.getFloat(prefix + "lon", 0);
  }

  static File datei(Context context) {
    return new File(context.getFilesDir(), "spur.txt");
  }

  static File roh(Context context) {
    return new File(context.getFilesDir(), "spur-roh.txt");
  }

  /**
   * Called for a new start, and by ziel when recording was not already running.
   */
  private static void neuAnfangen(Context context) {
    // Neuer Weg, neue Spur.
    datei(context).delete();
    roh(context).delete();
  }

  /** Startet die Aufzeichnung ab dem Startpunkt. Ohne Standortrecht passiert nichts. */
  static void starten(Context context, double lat, double lon) {
    if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return;
    // startForegroundService obliges the service to call startForeground soon, which
    // onStartCommand does before requesting location updates.
    context.startForegroundService(
        new Intent(context, SpurDienst.class)
            .setAction("start")
            .putExtra("lat", lat)
            .putExtra("lon", lon));
  }

  /**
   * Setzt ein Ziel und startet bei Bedarf die Aufzeichnung; ein Breitengrad über 900 entfernt das
   * Ziel.
   */
  static void ziel(Context context, double lat, double lon) {
    SharedPreferences stand = stand(context);
    // A latitude above 900 is the sentinel for removing the target.
    if (lat > 900) {
      // Ohne Startpunkt gibt es dann nichts mehr aufzuzeichnen.
      stand.edit().remove("ziel_lat").remove("ziel_lon").apply();
      if (!stand.contains("lat")) anhalten(context);
      else if (stand.getBoolean("laeuft", false)) {
        // "weiter" makes a running service reread its reference point, which is now the start.
        context.startForegroundService(new Intent(context, SpurDienst.class).setAction("weiter"));
      }
      return;
    }
    if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return;
    SharedPreferences.Editor e =
        stand.edit()
            .putFloat("ziel_lat", (float) lat)
            .putFloat("ziel_lon", (float) lon)
            .remove("zende_lat")
            .remove("zende_lon")
            .remove("zende_art");
    // When not yet recording, old files are deleted and laeuft is set here, so the "weiter" intent
    // passes the check in onStartCommand.
    if (!stand.getBoolean("laeuft", false)) {
      neuAnfangen(context);
      e.putBoolean("laeuft", true);
    }
    e.apply();
    context.startForegroundService(new Intent(context, SpurDienst.class).setAction("weiter"));
  }

  /**
   * Clears only the flag and stops the service; start, target and files stay stored.
   */
  static void anhalten(Context context) {
    stand(context).edit().putBoolean("laeuft", false).apply();
    context.stopService(new Intent(context, SpurDienst.class));
  }

  /** Entfernt den Startpunkt und hält die Aufzeichnung an. */
  static void startWeg(Context context) {
    // Unlike ohneStart, this stops recording even when a target is still set.
    stand(context).edit().remove("lat").remove("lon").remove("weg").apply();
    anhalten(context);
  }

  /** Entfernt den Startpunkt; ohne Ziel endet auch die Aufzeichnung. */
  static void ohneStart(Context context) {
    SharedPreferences stand = stand(context);
    if (!stand.contains("lat")) return;
    stand.edit().remove("lat").remove("lon").remove("weg").apply();
    if (!stand.contains("ziel_lat")) anhalten(context);
  }

  /** Vermerkt, dass man sich vom Startpunkt schon entfernt hat. */
  static void warWeg(Context context) {
    SharedPreferences stand = stand(context);
    if (!stand.contains("lat")) return;
    stand.edit().putBoolean("weg", true).apply();
  }

  /**
   * Beendet die Aufzeichnung, vermerkt Startpunkt und Ziel als verlassen und entfernt die Meldung.
   */
  static void beenden(Context context) {
    // Kind "weg" marks a point left by hand, as opposed to "da" written by ankommen on arrival.
    SharedPreferences stand = stand(context);
    SharedPreferences.Editor e = stand.edit();
    if (stand.contains("lat")) {
      e.putFloat("ende_lat", stand.getFloat("lat", 0))
          .putFloat("ende_lon", stand.getFloat("lon", 0))
          .putString("ende_art", "weg")
          .putLong("ende_zeit", System.currentTimeMillis());
    }
    if (stand.contains("ziel_lat")) {
      e.putFloat("zende_lat", stand.getFloat("ziel_lat", 0))
          .putFloat("zende_lon", stand.getFloat("ziel_lon", 0))
          .putString("zende_art", "weg")
          .putLong("zende_zeit", System.currentTimeMillis());
    }
    e.remove("lat").remove("lon").remove("weg").remove("ziel_lat").remove("ziel_lon")
        .putBoolean("laeuft", false).apply();
    context.stopService(new Intent(context, SpurDienst.class));
    NotificationManager nm =
        (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    // The notification is cancelled by its id, even when the service is no longer running.
    if (nm != null) nm.cancel(NR);
  }

  private Notification meldung(String text) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null && nm.getNotificationChannel(KANAL) == null) {
      NotificationChannel k =
          new NotificationChannel(KANAL, "Navigation", NotificationManager.IMPORTANCE_LOW);
      k.setDescription("Läuft, solange dein Weg aufgezeichnet wird.");
      nm.createNotificationChannel(k);
    }
    // Tapping opens MainActivity on the navigation page; the "Beenden" button sends the "beenden"
    // action back to onStartCommand.
    PendingIntent auf =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class)
                .putExtra("seite", "/pages/navigation")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent aus =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, SpurDienst.class).setAction("beenden"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b =
        new Notification.Builder(this, KANAL)
            .setSmallIcon(R.drawable.benachrichtigung)
            .setContentTitle("Navigation")
            .setContentText(text)
            .setOngoing(true)
            // Die Entfernung wird regelmäßig aktualisiert, ohne jedes Mal zu tönen.
            .setOnlyAlertOnce(true)
            .setContentIntent(auf)
            .addAction(new Notification.Action.Builder(null, "Beenden", aus).build());
    // From API 31 this shows the foreground notification right away instead of letting the system
    // defer it.
    if (Build.VERSION.SDK_INT >= 31)
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    return b.build();
  }

  /**
   * Stand für die Seite als JSON: Startpunkt, Ziel, Endpunkte, die aufgezeichnete Spur und die
   * Auswertung der Rohmessungen.
   */
  static String json(Context context) {
    SharedPreferences stand = stand(context);
    try {
      JSONObject o = new JSONObject();
      o.put("laeuft", stand.getBoolean("laeuft", false));
      if (stand.contains("lat")) {
        o.put("lat", stand.getFloat("lat", 0)).put("lon", stand.getFloat("lon", 0));
      }
      if (stand.contains("ziel_lat")) {
        o.put("zielLat", stand.getFloat("ziel_lat", 0)).put("zielLon", stand.getFloat("ziel_lon", 0));
      }
      if (stand.contains("ende_art")) {
        o.put(
            "ende",
            new JSONObject()
                .put("lat", stand.getFloat("ende_lat", 0))
                .put("lon", stand.getFloat("ende_lon", 0))
                .put("art", stand.getString("ende_art", ""))
                .put("zeit", stand.getLong("ende_zeit", 0)));
      }
      if (stand.contains("zende_art")) {
        o.put(
            "zende",
            new JSONObject()
                .put("lat", stand.getFloat("zende_lat", 0))
                .put("lon", stand.getFloat("zende_lon", 0))
                .put("art", stand.getString("zende_art", ""))
                .put("zeit", stand.getLong("zende_zeit", 0)));
      }
      // Lines with fewer than three fields, such as the empty piece after the final newline, are
      // skipped.
      List<double[]> spur = new ArrayList<>();
      File f = datei(context);
      if (f.exists()) {
        String[] z =
            new String(Zwischenspeicher.lesenAlles(new FileInputStream(f)), StandardCharsets.UTF_8)
                .split("\n");
        for (String s : z) {
          String[] t = s.split(",");
          // Zeilen: Zeit, Breite, Länge, Genauigkeit
          if (t.length < 3) continue;
          spur.add(new double[] {Double.parseDouble(t[1]), Double.parseDouble(t[2])});
        }
      }
      // Für die Karte wird die Spur auf rund 400 Punkte ausgedünnt; der letzte Punkt bleibt immer.
      JSONArray p = new JSONArray();
      int max = 400, n = spur.size();
      // Example: 1000 points give sprung 3 and indices 0 to 999, which already include the last
      // point; 1001 points also give sprung 3, so index 1000 is appended separately.
      int sprung = Math.max(1, (int) Math.ceil(n / (double) max));
      for (int i = 0; i < n; i += sprung)
        p.put(new JSONArray().put(spur.get(i)[0]).put(spur.get(i)[1]));
      if (n > 0 && (n - 1) % sprung != 0)
        p.put(new JSONArray().put(spur.get(n - 1)[0]).put(spur.get(n - 1)[1]));
      o.put("punkte", p);
      o.put("messung", messung(context));
      return o.toString();
    } catch (Exception e) {
      // Any failure while building, including an unreadable line, yields a stopped state with no
      // points.
      return "{\"laeuft\":false,\"punkte\":[]}";
    }
  }

  /**
   * Zusammenfassung der Rohmessungen: Anzahl, Dauer, mittlere und schlechteste Genauigkeit sowie
   * die längste Lücke und die Zahl der Lücken über zehn Sekunden.
   */
  static JSONObject messung(Context context) {
    // Returns an empty object when the raw file is missing or reading fails; a failure partway
    // leaves the fields put so far.
    JSONObject o = new JSONObject();
    try {
      File f = roh(context);
      if (!f.exists()) return o;
      String[] z =
          new String(Zwischenspeicher.lesenAlles(new FileInputStream(f)), StandardCharsets.UTF_8)
              .split("\n");
      long erst = 0, letzt = 0, luecke = 0;
      double genauSumme = 0, genauSchlecht = 0;
      int n = 0, genau = 0, grosseLuecken = 0;
      for (String s : z) {
        String[] t = s.split(",");
        // Only lines with exactly three fields count, which skips the empty piece after the last
        // newline.
        if (t.length != 3) continue;
        long ms = Long.parseLong(t[0]), sprung = Long.parseLong(t[2]);
        double g = Double.parseDouble(t[1]);
        // The first line's time is the start of the duration; later lines only move letzt.
        if (erst == 0) erst = ms;
        letzt = ms;
        n++;
        if (g >= 0) {
          genau++;
          genauSumme += g;
          // genauSchlecht keeps the largest accuracy value, i.e. the worst fix, which is reported
          // as "schlecht".
          genauSchlecht = Math.max(genauSchlecht, g);
        }
        luecke = Math.max(luecke, sprung);
        if (sprung > 10_000) grosseLuecken++;
      }
      // Durations and gaps are stored in milliseconds and reported in whole seconds.
      o.put("n", n).put("dauer", Math.round((letzt - erst) / 1000.0));
      if (genau > 0) o.put("genau", Math.round(genauSumme / genau)).put("schlecht", Math.round(genauSchlecht));
      o.put("luecke", Math.round(luecke / 1000.0)).put("luecken", grosseLuecken);
    } catch (Exception ignoriert) {
    }
    return o;
  }

  /**
   * Meter lesbar: unter einem Kilometer auf fünf Meter gerundet, darunter zehn Kilometer mit zwei,
   * sonst mit einer Nachkommastelle.
   */
  static String weit(float meter) {
    // Example: 437 m gives 437 / 5 = 87.4, rounded to 87, so "435 m"; 1234 m gives "1,23 km" with
    // the German decimal comma.
    if (meter < 1000) return (Math.round(meter / 5) * 5) + " m";
    return String.format(Locale.GERMANY, meter < 10000 ? "%.2f km" : "%.1f km", meter / 1000);
  }
}
