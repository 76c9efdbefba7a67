/*
 * Draws the home-screen widget from data that is already stored: the forecast kept by Vorhersage,
 * the pressure history kept by Luftdruck and a battery summary from Akku. The system callbacks and
 * the static aktualisieren, which the background job calls, all lead to zeichnen. For each widget
 * id it builds new views, sets the tap intent, fills the weather, pressure and battery parts and
 * pushes the result. The pressure part removes jumps from the stored history, can shift it to sea
 * level, and compares the newest value with one from about three hours earlier to name a trend.
 */
package de.velvonix.werkzeug;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Das Widget: Wetter, Luftdruck mit Trend und Akku. Antippen öffnet die APP. */
public final class GYAOWidget extends AppWidgetProvider {

    /**
     * Maps the forecast's symbol codes to German words; a code not listed here shows an empty
     * word.
     */
    private static final Map<String, String> WORT = new HashMap<>();
    static {
        WORT.put("clear-day", "sonnig");            WORT.put("clear-night", "klar");
        WORT.put("partly-cloudy-day", "leicht bewölkt"); WORT.put("partly-cloudy-night", "leicht bewölkt");
        WORT.put("cloudy", "bedeckt");              WORT.put("fog", "Nebel");
        WORT.put("wind", "windig");                 WORT.put("rain", "Regen");
        WORT.put("sleet", "Schneeregen");           WORT.put("snow", "Schnee");
        WORT.put("hail", "Hagel");                  WORT.put("thunderstorm", "Gewitter");
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) zeichnen(context, manager, id);
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                                    int id, Bundle optionen) {
        zeichnen(context, manager, id);
    }

    /** Zeichnet alle Widgets dieser Art neu; ohne Widgets geschieht nichts. */
    static void aktualisieren(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager == null) return;
            // Looks up every id of this provider, so one call redraws every placed copy.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, GYAOWidget.class));
            if (ids == null) return;
            for (int id : ids) zeichnen(context, manager, id);
        } catch (Exception ignored) {}   // ein Zeichenfehler darf die Arbeit nicht stören
    }

    private static void zeichnen(Context context, AppWidgetManager manager, int id) {
        try {
            // The views are built from scratch on each call, so every part must be set each time.
            RemoteViews karte = new RemoteViews(context.getPackageName(), R.layout.widget);
            Intent zielIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A fixed request code 11 with FLAG_UPDATE_CURRENT gives every copy the same
            // PendingIntent, which opens MainActivity in a new task.
            karte.setOnClickPendingIntent(R.id.w_wurzel,
                PendingIntent.getActivity(context, 11, zielIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            wetter(context, karte);
            druck(context, karte);
            // Schmale Widgets zeigen keinen Akku.
            Bundle maße = manager.getAppWidgetOptions(id);
            // A missing options bundle or width gives 0, which does not count as narrow, so the
            // battery stays visible when the size is unknown.
            int breite = maße == null ? 0
                : maße.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            // Minimum widths from 1 to 179 dp hide the battery: 110 hides it, 250 shows it.
            boolean klein = breite > 0 && breite < 180;
            karte.setViewVisibility(R.id.w_akku, klein ? View.GONE : View.VISIBLE);
            if (!klein) akku(context, karte);
            // Any exception before this line skips the push, so the widget keeps what it last
            // showed.
            manager.updateAppWidget(id, karte);
        } catch (Exception ignored) {
        }
    }

    /** Temperatur und Wetterwort aus der abgelegten Vorhersage; ist sie älter als ein Tag, steht ihr Alter dabei. */
    private static void wetter(Context context, RemoteViews karte) {
        // These defaults remain if the stored JSON cannot be read; a store without daten or jetzt
        // shows noch kein Wetter.
        String grad = "–", wort = "Wetter", stand = null;
        try {
            SharedPreferences ablage = Vorhersage.ablage(context);
            JSONObject vorhersage = new JSONObject(ablage.getString("json", "{}"));
            JSONObject daten = vorhersage.optJSONObject("daten");
            JSONObject jetzt = daten == null ? null : daten.optJSONObject("jetzt");
            if (jetzt != null) {
                // A missing or null grad keeps the dash; otherwise it is rounded, e.g. 17.6
                // becomes 18°.
                if (jetzt.has("grad") && !jetzt.isNull("grad"))
                    grad = Math.round(jetzt.getDouble("grad")) + "°";
                String sn = WORT.get(jetzt.optString("symbol", ""));
                wort = sn != null ? sn : "";
                // A missing zeit counts as 0, which makes the age huge, so a forecast without a
                // timestamp is shown as outdated.
                long alter = System.currentTimeMillis() - vorhersage.optLong("zeit", 0);
                if (alter > 86400000)                                     // älter als ein Tag
                    stand = "Wetter: Stand " + alter(alter);
            } else wort = "noch kein Wetter";
        } catch (Exception ignored) {}
        karte.setTextViewText(R.id.w_grad, grad);
        karte.setTextViewText(R.id.w_wort, wort);
        karte.setTextViewText(R.id.w_stand, stand != null ? stand : "");
        // The stand line is shown only when the forecast is more than a day old.
        karte.setViewVisibility(R.id.w_stand, stand == null ? View.GONE : View.VISIBLE);
    }

    /** Das Alter in Stunden, z. B. "vor 7 Std.", ab 48 Stunden in Tagen. */
    static String alter(long millis) {
        // Rounds to whole hours, e.g. 25.4 h gives vor 25 Std.; from 48 h on, days are rounded,
        // e.g. 60 h / 24 = 2.5, which rounds to vor 3 Tagen.
        long h = Math.round(millis / 3600000.0);
        return h < 48 ? "vor " + h + " Std." : "vor " + Math.round(h / 24.0) + " Tagen";
    }

    private static void druck(Context context, RemoteViews karte) {
        // Without a pressure sensor the whole part is hidden and nothing is computed.
        if (!Luftdruck.hatSensor(context)) { karte.setViewVisibility(R.id.w_druck, View.GONE); return; }
        karte.setViewVisibility(R.id.w_druck, View.VISIBLE);
        String hpa = "–", trend = "misst …";
        try {
            // Each entry is an array of time, hPa, an optional flag and an optional altitude; an
            // entry without a flag counts as -1 and so stays valid for the trend.
            JSONArray verlauf = new JSONArray(Luftdruck.ablage(context).getString("verlauf", "[]"));
            int n = verlauf.length();
            if (n > 0) {
                long[] zeit = new long[n];
                double[] wert = new double[n];
                boolean[] gueltig = new boolean[n];
                double letzter = 0; int vorigerQ = -1; long vorigeZeit = 0;
                // verschiebung collects the removed jumps; hoehenKorr holds the sea-level offset
                // and stays NaN when no entry qualifies.
                double verschiebung = 0, hoehenKorr = Double.NaN;
                for (int i = 0; i < n; i++) {
                    JSONArray e = verlauf.getJSONArray(i);
                    long zt = e.getLong(0); double p = e.getDouble(1);
                    int q = e.length() > 2 ? e.optInt(2, -1) : -1;
                    if (i > 0) {
                        double dp = p - letzter;
                        // The interval has a floor of 0.05 h (3 minutes), so samples taken almost
                        // together do not divide by nearly zero.
                        double dh = Math.max((zt - vorigeZeit) / 3600000.0, 0.05);
                        // Sprünge an einem Messwert mit Kennung 0 oder zu schnelle Änderungen gelten
                        // nicht als Wetter und werden für alle folgenden Werte herausgerechnet.
                        boolean reinigung = q == 0 || vorigerQ == 0;
                        // A step of more than 0.4 hPa next to a flag-0 sample, or a rate above 2.5
                        // hPa/h over less than 3 h, is taken out: +1.2 hPa in 0.2 h is 6 hPa/h, so
                        // verschiebung drops by 1.2 and the later curve stays level.
                        if ((reinigung && Math.abs(dp) > 0.4)
                            || (Math.abs(dp) / dh > 2.5 && dh < 3))
                            verschiebung -= dp;
                    }
                    // The shift also applies to this sample, while letzter keeps the raw value, so
                    // the next step is measured on raw data; flag-0 samples are left out of the
                    // trend.
                    wert[i] = p + verschiebung; zeit[i] = zt; letzter = p; gueltig[i] = q != 0;
                    vorigeZeit = zt; vorigerQ = q;
                    // Mit Höhenangabe: Umrechnung auf Meereshöhe (barometrische Höhenformel).
                    if (e.length() > 3 && !e.isNull(3) && q != 0)
                        hoehenKorr = Math.pow(1 - e.getDouble(3) * 0.0065 / 288.15, -5.255) * p - wert[i];
                }
                // hoehenKorr is the sea-level pressure minus the shifted value of the last entry
                // with an altitude and a non-zero flag. Adding it to every sample moves the level
                // but leaves the trend unchanged.
                if (!Double.isNaN(hoehenKorr)) for (int i = 0; i < n; i++) wert[i] += hoehenKorr;
                // Whole hPa in German formatting, e.g. 1013.6 shows as 1014 hPa.
                hpa = String.format(Locale.GERMANY, "%.0f hPa", wert[n - 1]);
                // Trend: der letzte gültige Wert gegen den gültigen Wert, der drei Stunden davor
                // am nächsten liegt — höchstens 45 Minuten daneben.
                int neuester = -1;
                // neuester becomes the newest sample that is valid for the trend.
                for (int i = n - 1; i >= 0; i--) if (gueltig[i]) { neuester = i; break; }
                int vorher = -1;
                if (neuester >= 0) {
                    // The target time is three hours before neuester; the loop picks the valid
                    // sample closest to it.
                    long abstand = Long.MAX_VALUE, ziel = zeit[neuester] - 3L * 3600000L;
                    for (int i = 0; i < n; i++) {
                        if (!gueltig[i]) continue;
                        long d = Math.abs(zeit[i] - ziel);
                        if (d < abstand) { abstand = d; vorher = i; }
                    }
                    // A match 45 minutes or more away is dropped, so a valid history shorter than
                    // about 2 h 15 min gives no trend.
                    if (abstand >= 45L * 60_000L) vorher = -1;
                }
                if (neuester >= 0 && vorher >= 0 && vorher != neuester) {
                    double dp = wert[neuester] - wert[vorher];
                    // Thresholds for the three-hour change: −3.4 hPa gives Wetter schlägt um with
                    // ↘, −1.5 gives fällt with ↘, +0.5 gives gleichbleibend with →, and +1 gives
                    // steigt with ↗.
                    trend = dp <= -3 ? "Wetter schlägt um" : dp <= -1 ? "fällt" : dp >= 1 ? "steigt" : "gleichbleibend";
                    hpa += dp <= -1 ? " ↘" : dp >= 1 ? " ↗" : " →";
                } else trend = "Luftdruck";
            }
        } catch (Exception ignored) {}
        karte.setTextViewText(R.id.w_hpa, hpa);
        karte.setTextViewText(R.id.w_trend, trend);
        // Only the warning text gets the highlight colour; every other trend uses the normal one.
        karte.setTextColor(R.id.w_trend, "Wetter schlägt um".equals(trend) ? 0xffe2b765 : 0xffd9cdb8);
    }

    private static void akku(Context context, RemoteViews karte) {
        // Die Kurzfassung "Prozent · Reichweite" wird auf die beiden Felder verteilt.
        String kurz = Akku.kurz(context);
        // sep > 0 needs text before the separator; otherwise the whole summary goes into the
        // percent field and the second field reads Akku.
        int sep = kurz.indexOf(" · ");
        if (sep > 0) {
            karte.setTextViewText(R.id.w_prozent, kurz.substring(0, sep));
            // sep + 3 skips the space, the dot and the space of the separator.
            karte.setTextViewText(R.id.w_reicht, kurz.substring(sep + 3));
        } else { karte.setTextViewText(R.id.w_prozent, kurz); karte.setTextViewText(R.id.w_reicht, "Akku"); }
    }
}
