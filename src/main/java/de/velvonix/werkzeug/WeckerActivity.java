/*
 * Shows a full-screen alarm screen over the lock screen while WeckerDienst runs, and mirrors the
 * service's static state (laeuft, klingelt, zeit, daemmerStart) every half second. onCreate builds
 * the layout in code, fills the title and weather lines once through texteSetzen, and starts the
 * tick loop. Each tick, malen repaints the background, text colour, screen brightness and buttons,
 * and the screen finishes once the service reports it is no longer running. The two buttons send
 * an "aus" or "schlummern" action back to the service and then finish. The service can also close
 * the screen through schliessen, which reaches the open instance through a weak reference.
 */
package de.velvonix.werkzeug;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONObject;

public class WeckerActivity extends Activity {
  /**
   * Points at the newest instance, set in onCreate, so the service can close it without keeping a
   * finished activity alive.
   */
  private static WeakReference<WeckerActivity> offen = new WeakReference<>(null);

  /**
   * The service may call this from any thread, so finish is posted to the UI thread; it does
   * nothing when no instance is registered or the instance has been collected.
   */
  static void schliessen() {
    WeckerActivity activity = offen.get();
    if (activity != null) {
      activity.runOnUiThread(activity::finish);
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());

  private FrameLayout grund;
  private TextView uhr;
  private TextView worauf;
  private TextView wetter;
  private TextView hinweis;
  private TextView schlummer;
  private TextView aus;

  /**
   * Runs every 500 ms on the main looper and stops by not reposting itself; onDestroy also removes
   * it in case the activity ends first.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!WeckerDienst.laeuft) {
        finish();
        return;
      }
      malen();
      handler.postDelayed(this, 500);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered before anything else so that schliessen can find this screen as soon as it
    // exists.
    offen = new WeakReference<>(this);
    // Both the newer API calls and the window flags are set, so the screen appears over the
    // keyguard and switches the display on.
    setShowWhenLocked(true);
    setTurnScreenOn(true);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);

    grund = new FrameLayout(this);
    grund.setBackgroundColor(Color.BLACK);

    LinearLayout spalte = new LinearLayout(this);
    spalte.setOrientation(LinearLayout.VERTICAL);
    spalte.setGravity(Gravity.CENTER_HORIZONTAL);
    spalte.setPadding(dp(28), dp(90), dp(28), dp(40));

    uhr = text(78, true);
    worauf = text(16, false);
    wetter = text(16, false);
    hinweis = text(14, false);
    hinweis.setAlpha(0.7f);

    spalte.addView(uhr);
    spalte.addView(abstand(8));
    spalte.addView(worauf);
    spalte.addView(abstand(18));
    spalte.addView(wetter);
    spalte.addView(abstand(10));
    spalte.addView(hinweis);
    // A weighted zero-height spacer takes the remaining height and pushes the two buttons to the
    // bottom.
    spalte.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

    schlummer = knopf("Schlummern 10 Min.", false);
    aus = knopf("Aus", true);
    spalte.addView(schlummer);
    spalte.addView(abstand(12));
    spalte.addView(aus);
    // -1, -1 is MATCH_PARENT in both directions.
    grund.addView(spalte, new FrameLayout.LayoutParams(-1, -1));

    setContentView(grund);
    schlummer.setOnClickListener(v -> senden("schlummern"));
    aus.setOnClickListener(v -> senden("aus"));

    // Title and weather are set once here; only the clock, colours and buttons change on each
    // tick.
    texteSetzen();
    handler.post(tick);
  }

  /**
   * The command travels as the intent action; a failure to start the service is ignored, and the
   * screen closes either way.
   */
  private void senden(String befehl) {
    try {
      startService(new Intent(this, WeckerDienst.class).setAction(befehl));
    } catch (Exception ignored) {
    }
    finish();
  }

  /**
   * hell runs from 0 to 1 between daemmerStart and the wake time, e.g. daemmerStart 06:00, zeit
   * 06:30 and now 06:15 give 900000 / 1800000 = 0.5. While ringing, or with no dawn phase
   * (daemmerStart 0), it stays at 1.
   */
  private void malen() {
    long jetzt = System.currentTimeMillis();
    float hell = 1f;
    if (!WeckerDienst.klingelt && WeckerDienst.daemmerStart != 0) {
      // At least 1 ms, so an empty interval cannot divide by zero.
      long dauer = Math.max(1, WeckerDienst.zeit - WeckerDienst.daemmerStart);
      hell = Math.max(0f, Math.min(1f, (float) (jetzt - WeckerDienst.daemmerStart) / dauer));
    }
    // Himmel: Nacht → tiefer Morgen → Sonnenaufgang.
    int farbe;
    // Two linear segments, each with its share rescaled to 0..1: below 0.5 night blends into deep
    // morning, above it deep morning blends into sunrise.
    if (hell < 0.5f) {
      farbe = mischen(0xFF05060A, 0xFF3A1C10, hell * 2);
    } else {
      farbe = mischen(0xFF3A1C10, 0xFFE6B77A, (hell - 0.5f) * 2);
    }
    grund.setBackgroundColor(farbe);
    // Above 0.75 the sky is light enough that the text switches to dark.
    int schrift = hell > 0.75f ? 0xFF2A1D12 : 0xFFEFECEC;
    uhr.setTextColor(schrift);
    worauf.setTextColor(schrift);
    wetter.setTextColor(schrift);
    hinweis.setTextColor(schrift);

    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
    // Window brightness follows hell but never drops below 0.02, so the display never goes fully
    // dark.
    lp.screenBrightness = Math.max(0.02f, hell);
    getWindow().setAttributes(lp);

    uhr.setText(Wecker.uhr(jetzt));
    boolean klingelt = WeckerDienst.klingelt;
    // Snoozing is offered only while ringing; before that the single button ends the alarm early.
    schlummer.setVisibility(klingelt ? View.VISIBLE : View.GONE);
    aus.setText(klingelt ? "Aus" : "Schon wach – Wecker aus");
    hinweis.setText(klingelt ? "" : "Um " + Wecker.uhr(WeckerDienst.zeit) + " klingelt es.");
  }

  /**
   * Blends each RGB channel linearly and forces alpha to opaque, e.g. channel 0x05 towards 0x3A at
   * 0.5 gives round(5 + 53 * 0.5) = 32. A target of 0 returns the start colour unchanged.
   */
  private static int mischen(int von, int nach, float anteil) {
    if (nach == 0) return von;
    int r = ((von >> 16) & 0xFF), g = ((von >> 8) & 0xFF), b = (von & 0xFF);
    int r2 = ((nach >> 16) & 0xFF), g2 = ((nach >> 8) & 0xFF), b2 = (nach & 0xFF);
    r = Math.round(r + (r2 - r) * anteil);
    g = Math.round(g + (g2 - g) * anteil);
    b = Math.round(b + (b2 - b) * anteil);
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  private void texteSetzen() {
    JSONObject config = Wecker.finden(this, WeckerDienst.id);
    StringBuilder zeile = new StringBuilder(Wecker.titel(config));
    // For alarms whose "art" is not "zeit", the offset to the sun event is appended: versatz -15
    // reads "15 Min. vor" plus the event word, while versatz 0 shows only the word.
    if (config != null && !config.optString("art").equals("zeit")) {
      int versatz = config.optInt("versatz", 0);
      String bezug = Wecker.bezugWort(config.optString("bezug", "aufgang"));
      String bezugText = versatz == 0
        ? bezug
        : Math.abs(versatz) + " Min. " + (versatz < 0 ? "vor " : "nach ") + bezug;
      zeile.append(" · ").append(bezugText);
      // Midnight of the wake day in local time is passed to sonneAm; the sun time is shown only
      // when the result is positive.
      Calendar tag = Calendar.getInstance();
      tag.setTimeInMillis(WeckerDienst.zeit);
      tag.set(Calendar.HOUR_OF_DAY, 0);
      tag.set(Calendar.MINUTE, 0);
      tag.set(Calendar.SECOND, 0);
      tag.set(Calendar.MILLISECOND, 0);
      long sonne = Wecker.sonneAm(this, config, tag.getTimeInMillis());
      if (sonne > 0) zeile.append(" (").append(Wecker.uhr(sonne)).append(")");
    }
    worauf.setText(zeile);
    wetter.setText(wetterText());
  }

  /**
   * Picks the stored forecast hour nearest to now and builds up to three lines: temperature and
   * condition, then wind with gusts only from 30 upward and the rain chance, then a staleness
   * note. Any parse error yields an empty string.
   */
  private String wetterText() {
    try {
      android.content.SharedPreferences ablage = Vorhersage.ablage(this);
      JSONObject gesamt = new JSONObject(ablage.getString("json", "{}"));
      JSONObject daten = gesamt.optJSONObject("daten");
      JSONObject stunde = WeckerDienst.stunde(daten, System.currentTimeMillis());
      if (stunde == null) return "";
      StringBuilder text = new StringBuilder();
      if (!stunde.isNull("grad")) {
        text.append(Math.round(stunde.optDouble("grad"))).append(" °C");
      }
      String symbol = wort(stunde.optString("symbol"));
      if (!symbol.isEmpty()) text.append(" · ").append(symbol);
      if (!stunde.isNull("wind")) {
        text.append("\nWind ").append(Math.round(stunde.optDouble("wind"))).append(" km/h");
      }
      if (!stunde.isNull("boeen") && stunde.optDouble("boeen") >= 30) {
        text.append(", Böen ").append(Math.round(stunde.optDouble("boeen")));
      }
      if (!stunde.isNull("chance")) {
        text.append(" · Regen ").append(Math.round(stunde.optDouble("chance"))).append(" %");
      }
      // A stored forecast without "zeit" counts as time 0, so the note about an old forecast
      // appears.
      if (System.currentTimeMillis() - gesamt.optLong("zeit", 0) > 24 * 60 * 60 * 1000) {
        text.append("\n(Vorhersage älter als ein Tag)");
      }
      return text.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Unknown or empty symbols map to "", which wetterText then leaves out.
   */
  private static String wort(String symbol) {
    switch (symbol) {
      case "clear-day": return "sonnig";
      case "clear-night": return "klar";
      case "partly-cloudy-day":
      case "partly-cloudy-night": return "leicht bewölkt";
      case "cloudy": return "bedeckt";
      case "rain": return "Regen";
      case "thunderstorm": return "Gewitter";
      case "snow": return "Schnee";
      case "sleet": return "Schneeregen";
      case "fog": return "Nebel";
      case "wind": return "windig";
      case "hail": return "Hagel";
      default: return "";
    }
  }

  /**
   * super is not called, so Back does not finish the activity.
   */
  @Override public void onBackPressed() {
    // Bewusst nichts — nur die Knöpfe lassen ihn verstummen.
  }

  @Override protected void onDestroy() {
    handler.removeCallbacks(tick);
    super.onDestroy();
  }

  /**
   * zart selects the light sans-serif face; every view starts light grey, and malen recolours the
   * text lines later.
   */
  private TextView text(int sp, boolean zart) {
    TextView view = new TextView(this);
    view.setTextSize(sp);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(0xFFEFECEC);
    if (zart) {
      view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
    return view;
  }

  /**
   * kraeftig gives a filled accent button with dark text, otherwise a translucent one with a light
   * outline; width matches the parent and height wraps the content.
   */
  private TextView knopf(String wort, boolean kraeftig) {
    TextView view = text(17, false);
    view.setText(wort);
    view.setPadding(dp(20), dp(16), dp(20), dp(16));
    GradientDrawable form = new GradientDrawable();
    form.setCornerRadius(dp(28));
    form.setColor(kraeftig ? 0xFFE2B765 : 0x33000000);
    form.setStroke(dp(1), kraeftig ? 0xFFE2B765 : 0x66EFECEC);
    view.setBackground(form);
    if (kraeftig) view.setTextColor(0xFF221E1A);
    view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    return view;
  }

  private View abstand(int hoehe) {
    View view = new View(this);
    view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(hoehe)));
    return view;
  }

  /**
   * Converts dp to pixels by the display density, rounded to the nearest pixel.
   */
  private int dp(int wert) {
    return Math.round(wert * getResources().getDisplayMetrics().density);
  }
}
