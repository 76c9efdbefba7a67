/*
 * Foreground service that runs one alarm at a time and publishes its state in static fields that
 * WeckerActivity polls. A start intent with an "id" extra loads the alarm config, may begin a dawn
 * phase, takes a partial wake lock, optionally checks for rain on a background thread, and then
 * schedules klingeln for the wake time. Intents with the action "aus" or "schlummern" come from
 * the notification or the screen, and they record the alarm as done or postponed. Ringing
 * vibrates, or plays the alarm tone with rising volume, and gives up after ten minutes through
 * verpasst. Each of these end paths runs ende, which stops the sound, resets the shared state,
 * releases the wake lock and closes the screen. The static helpers regnet, stunde, holen and
 * online read the forecast from the network or from the stored copy.
 */
package de.velvonix.werkzeug;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeckerDienst extends Service {
  /**
   * Ten minutes in ms, the ringing limit; snoozing uses Wecker.SCHLUMMER.
   */
  private static final long KLINGEL_HOECHSTENS = 10 * 60 * 1000;
  /**
   * Shared with WeckerActivity; volatile so readers on other threads see the latest writes.
   */
  static volatile boolean laeuft = false;
  static volatile boolean klingelt = false;
  /**
   * zeit is the wake time in ms; daemmerStart 0 means no dawn phase, and id "" means no active
   * alarm.
   */
  static volatile long zeit = 0;
  static volatile long daemmerStart = 0;
  static volatile String id = "";

  /**
   * Length of the volume ramp: 90 seconds from the start volume to full.
   */
  private static final long ANSTIEG = 90 * 1000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer ton;
  private Vibrator vib;
  private JSONObject config;
  private long klingelBeginn;
  private PowerManager.WakeLock wach;

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Actions are handled before the id check, so "aus" and "schlummern" work without extras; a null
   * intent or a missing id stops the service.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String aktion = intent == null ? null : intent.getAction();
    if ("aus".equals(aktion)) {
      aus();
      return START_NOT_STICKY;
    }
    if ("schlummern".equals(aktion)) {
      schlummern();
      return START_NOT_STICKY;
    }
    if (intent == null || !intent.hasExtra("id")) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Ein neuer Wecker ersetzt den laufenden.
    tonAus();
    // Drops any pending klingeln, verpasst or volume step of the previous alarm.
    handler.removeCallbacksAndMessages(null);
    id = intent.getStringExtra("id");
    // Without a "zeit" extra the alarm rings now.
    zeit = intent.getLongExtra("zeit", System.currentTimeMillis());
    config = Wecker.finden(this, id);
    if (config == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    laeuft = true;
    klingelt = false;
    long jetzt = System.currentTimeMillis();
    // A dawn phase starts only when the wake time is more than 30 s away, e.g. an alarm 20 minutes
    // ahead sets daemmerStart to now, and the screen brightens over those 20 minutes.
    daemmerStart = zeit - jetzt <= 30 * 1000 ? 0 : jetzt;
    // Entered before any waiting, so the service is in the foreground from the start.
    vordergrund();
    // Gerät wach halten, solange der Wecker läuft.
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    if (power != null) {
      // The lock of an alarm this one replaces is released first.
      if (wach != null && wach.isHeld()) wach.release();
      wach = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gyao:wecker");
      // The timeout releases the lock by itself if ende is never reached; ende releases it
      // earlier.
      wach.acquire(22 * 60 * 1000L);
    }

    // Regen prüfen, außer der Wecker wurde für diese Zeit schon wegen Regen verschoben.
    boolean regenPruefen = config.optBoolean("regen", false)
      && Wecker.p(this).getLong("regenAuf", 0) != zeit;
    // regenAuf holds the time the alarm was last moved to because of rain; matching it skips a
    // second postponement of the already moved alarm.
    if (!regenPruefen) {
      weiter();
      return START_NOT_STICKY;
    }
    // The network call runs off the main thread, and the result is posted back so that weiter or
    // regenSpaeter change state on the main looper like every other step. It is dropped when this
    // alarm has ended or another one has started meanwhile.
    final JSONObject fuer = config;
    new Thread(() -> {
      boolean nass = regnet(this, zeit);
      handler.post(() -> {
        if (!laeuft || config != fuer) return;
        if (nass) regenSpaeter();
        else weiter();
      });
    }).start();
    return START_NOT_STICKY;
  }

  /**
   * The screen opens at once for the dawn display; a wait of 1 s or less rings immediately instead
   * of scheduling.
   */
  private void weiter() {
    oeffneBildschirm();
    // Klingeln zur eigentlichen Weckzeit.
    long warten = zeit - System.currentTimeMillis();
    if (warten > 1000) handler.postDelayed(this::klingeln, warten);
    else klingeln();
  }

  private void klingeln() {
    klingelt = true;
    klingelBeginn = System.currentTimeMillis();
    vordergrund();
    oeffneBildschirm();
    // Mit Vibration bleibt der Ton aus.
    boolean vibrationAn = config != null && config.optBoolean("vib", false);
    vibrieren();
    if (!vibrationAn) tonAn();

    // Stellt ihn niemand ab, hört er nach zehn Minuten auf.
    handler.postDelayed(this::verpasst, KLINGEL_HOECHSTENS);
  }

  private void tonAn() {
    // Alarmton, sonst der Klingelton.
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
    Uri quelle = alarm != null ? alarm : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (quelle == null) {
      quelle = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }
    try {
      ton = new MediaPlayer();
      ton.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      ton.setDataSource(this, quelle);
      ton.setLooping(true);
      // sanft: steigt neunzig Sekunden lang an.
      final float anfang = config == null || config.optBoolean("sanft", true) ? 0.03f : 1.0f;
      ton.setVolume(anfang, anfang);
      ton.prepare();
      ton.start();
      // Each second the volume becomes the start plus elapsed time over 90 s, capped at 1, e.g. 45
      // s in gives 0.03 + 0.5 = 0.53. Reposting stops at 1, or as soon as tonAus has cleared ton.
      handler.post(new Runnable() {
        @Override public void run() {
          if (ton == null) return;
          float jetzt = Math.min(1f, anfang
            + (System.currentTimeMillis() - klingelBeginn) / (float) ANSTIEG);
          try {
            ton.setVolume(jetzt, jetzt);
          } catch (Exception ignored) {
          }
          if (jetzt < 1f) handler.postDelayed(this, 1000);
        }
      });
    } catch (Exception e) {
      tonAus();
    }
  }

  private void vibrieren() {
    if (Build.VERSION.SDK_INT >= 31) {
      VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
      vib = manager == null ? null : manager.getDefaultVibrator();
    } else {
      vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }
    if (vib == null || !vib.hasVibrator()) return;
    AudioAttributes attr = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .build();
    // Alternating timings starting with an off phase: 0 ms wait, 500 on, 900 off, 500 on, 900 off,
    // repeating from index 1.
    vib.vibrate(
      VibrationEffect.createWaveform(new long[]{0, 500, 900, 500, 900}, 1),
      attr);
  }

  /**
   * Can be called repeatedly, since both fields are nulled after use; a failing stop is ignored so
   * release still happens.
   */
  private void tonAus() {
    if (ton != null) {
      try {
        ton.stop();
      } catch (Exception ignored) {
      }
      ton.release();
      ton = null;
    }
    if (vib != null) {
      vib.cancel();
      vib = null;
    }
  }

  private void aus() {
    // Records the alarm as done for its time only while an alarm is active.
    if (!id.isEmpty()) Wecker.erledigt(this, id, zeit);
    ende();
  }

  private void schlummern() {
    // Reschedules the alarm for ten minutes from now and announces the new time in notification 7.
    if (!id.isEmpty()) Wecker.spaeter(this, id, System.currentTimeMillis() + Wecker.SCHLUMMER);
    WeckerEmpfang.melden(this, 7, "erinnerung", "Schlummern",
      "Ich wecke dich wieder um " + Wecker.uhr(System.currentTimeMillis() + Wecker.SCHLUMMER) + ".", false);
    ende();
  }

  private void verpasst() {
    // After ten unattended minutes the user gets notification 8, and the alarm then ends through
    // aus, so it counts as done.
    WeckerEmpfang.melden(this, 8, "erinnerung",
      "Wecker um " + Wecker.uhr(zeit),
      "Niemand hat ihn abgestellt – nach 10 Minuten habe ich aufgehört.", false);
    aus();
  }

  /** Bei Regen: der Wecker klingelt eine halbe Stunde später. */
  private void regenSpaeter() {
    // e.g. zeit 06:30 gives 07:00; storing it in regenAuf lets the start at 07:00 skip the rain
    // check.
    long neu = zeit + Wecker.REGEN_SPAETER;
    Wecker.p(this).edit().putLong("regenAuf", neu).apply();
    Wecker.spaeter(this, id, neu);
    WeckerEmpfang.melden(this, 7, "erinnerung", "Es regnet – ich wecke dich später",
      "Regen um " + Wecker.uhr(zeit) + ". Neuer Wecker: " + Wecker.uhr(neu) + ".", false);
    ende();
  }

  private void ende() {
    // Sound and handler are cleared before the state reset, so no queued klingeln or volume step
    // runs afterwards; leaving the foreground removes the ongoing notification.
    tonAus();
    handler.removeCallbacksAndMessages(null);
    laeuft = false;
    klingelt = false;
    id = "";
    daemmerStart = 0;
    if (wach != null && wach.isHeld()) wach.release();
    WeckerActivity.schliessen();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public void onDestroy() {
    tonAus();
    handler.removeCallbacksAndMessages(null);
    // Only laeuft is reset here, which is enough for the screen's tick to finish it; without its
    // config a late rain check result of this instance is dropped.
    laeuft = false;
    config = null;
    super.onDestroy();
  }

  private PendingIntent aktion(String wort, int anfrage) {
    // Each action gets its own request code.
    int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    return PendingIntent.getService(this, anfrage,
      new Intent(this, WeckerDienst.class).setAction(wort), flag);
  }

  private PendingIntent bildschirm() {
    int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    // The same PendingIntent serves as tap target and full-screen intent.
    return PendingIntent.getActivity(this, 50,
      new Intent(this, WeckerActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
      flag);
  }

  private void vordergrund() {
    // Rebuilt on each state change under notification id 9: before ringing it shows the dawn text
    // and only "Aus", while ringing it adds snoozing. If starting the foreground fails, the media
    // playback type is tried, and after that the notification is only posted.
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    WeckerEmpfang.kanaele(nm);
    String betreff = Wecker.titel(config) + " · " + Wecker.uhr(zeit);
    String text = klingelt ? "Aufstehen." : "Es wird gleich hell – um " + Wecker.uhr(zeit) + " klingelt es.";
    Notification.Builder b = new Notification.Builder(this, "wecker");
    b.setSmallIcon(R.drawable.benachrichtigung)
      .setContentTitle(betreff)
      .setContentText(text)
      .setCategory(Notification.CATEGORY_ALARM)
      .setOngoing(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(bildschirm())
      .setFullScreenIntent(bildschirm(), true)
      .addAction(new Notification.Action.Builder(null, "Aus", aktion("aus", 51)).build());
    if (klingelt) {
      b.addAction(new Notification.Action.Builder(null, "Schlummern 10 Min.",
        aktion("schlummern", 52)).build());
    }
    Notification note = b.build();
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(9, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
      } else {
        startForeground(9, note);
      }
    } catch (Exception e) {
      try {
        startForeground(9, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } catch (Exception e2) {
        nm.notify(9, note);
      }
    }
  }

  private void oeffneBildschirm() {
    // Launch errors are ignored; the full-screen notification remains as a way to reach the
    // screen.
    try {
      startActivity(new Intent(this, WeckerActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception ignored) {
    }
  }

  /**
   * Regnet es zur Weckzeit? Holt die Vorhersage neu, wenn Ort und Netz da sind,
   * sonst nimmt sie die gespeicherte.
   */
  static boolean regnet(Context context, long zeitpunkt) {
    // Fresh data is fetched only with a stored location and a network; when that yields nothing,
    // the stored copy is used. Rain means at least 0.3 in amount, a chance of 60 or more, or a
    // rain, thunderstorm or sleet symbol, and no matching hour means no rain.
    double[] ort = Einstellungen.ort(context);
    JSONObject daten = ort == null || !online(context) ? null : holen(ort[0], ort[1]);
    if (daten == null) {
      try {
        android.content.SharedPreferences ablage = Vorhersage.ablage(context);
        daten = new JSONObject(ablage.getString("json", "{}")).optJSONObject("daten");
      } catch (Exception ignored) {
      }
    }
    JSONObject stunde = stunde(daten, zeitpunkt);
    if (stunde == null) return false;
    double regen = stunde.optDouble("regen", 0);
    double chance = stunde.optDouble("chance", 0);
    String symbol = stunde.optString("symbol", "");
    return regen >= 0.3 || chance >= 60
      || symbol.equals("rain") || symbol.equals("thunderstorm") || symbol.equals("sleet");
  }

  /** Die Vorhersagestunde, die dem Zeitpunkt am naechsten liegt, höchstens anderthalb Stunden entfernt. */
  static JSONObject stunde(JSONObject daten, long zeitpunkt) {
    if (daten == null) return null;
    JSONArray stunden = daten.optJSONArray("stunden");
    if (stunden == null) return null;
    JSONObject nah = null;
    long abstand = 90 * 60 * 1000;
    for (int i = 0; i < stunden.length(); i++) {
      JSONObject zeile = stunden.optJSONObject(i);
      if (zeile == null) continue;
      long d = Math.abs(zeile.optLong("t") - zeitpunkt);
      // <= lets later entries win ties, e.g. hours at 06:00 and 07:00 with zeitpunkt 06:30 are
      // both 30 minutes away and 07:00 is returned; entries outside 90 minutes are never chosen.
      if (d <= abstand) {
        nah = zeile;
        abstand = d;
      }
    }
    return nah;
  }

  /** Lädt die Vorhersage für den Ort; null, wenn das nicht klappt. */
  private static JSONObject holen(double lat, double lon) {
    JSONObject daten = null;
    try {
      // Coordinates are rounded to two decimals with a fixed locale, so the decimal point is
      // always a dot.
      String url = String.format(Locale.ROOT, "%s?lat=%.2f&lon=%.2f",
        "https://wetter.example/vorhersage.json", lat, lon);
      HttpURLConnection verbindung = (HttpURLConnection) new URL(url).openConnection();
      verbindung.setConnectTimeout(4000);
      verbindung.setReadTimeout(6000);
      verbindung.setRequestProperty("Origin", "https://www.app.example");
      // Only status 200 is parsed; timeouts and any other error leave daten null.
      if (verbindung.getResponseCode() == 200) {
        try (InputStream eingang = verbindung.getInputStream()) {
          daten = new JSONObject(new String(Zwischenspeicher.lesenAlles(eingang),
            StandardCharsets.UTF_8));
        }
      }
      verbindung.disconnect();
    } catch (Exception ignored) {
    }
    return daten;
  }

  /** Gibt es ein aktives Netz mit Internet? */
  static boolean online(Context context) {
    ConnectivityManager cm =
      (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    // Checks only that the active network claims internet capability, not that it is reachable.
    NetworkCapabilities netz = cm.getNetworkCapabilities(cm.getActiveNetwork());
    return netz != null && netz.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }
}
