/*
 * Sends notifications for a clear starry night, possible aurora and upcoming ISS passes. planen
 * keeps a unique 30-minute periodic worker queued while the clear-night or aurora setting is on,
 * and it re-arms the ISS alarm in both cases. Each worker run first checks connectivity. It then
 * evaluates the clear night, loads the aurora document only when online, and re-arms the ISS
 * alarm. ISS passes arrive as JSON through paesseSetzen. issPlanen arms one alarm for the earliest
 * pass not yet reported and stores its start as issPlan, which issMelden later uses to find that
 * pass. The keys klarTag, polarJetzt, polarVor and issGemeldet in the "himmel" preferences limit
 * how often each kind of notification is sent.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Himmel: Polarlicht, klare Sternennacht und ISS-Überflüge als Meldungen. */
final class Himmel {

    /**
     * Notification channel id; NAME serves both as the preferences file name and as the unique
     * work name.
     */
    static final String KANAL = "himmel";
    static final String NAME = "himmel";
    /**
     * Fixed request code, so issAusloeser always rebuilds the same PendingIntent and
     * AlarmManager.cancel can find the previous alarm.
     */
    static final int CODE_ISS = 51;
    static final long STUNDE = 3600_000L;
    static final long MIN = 60_000L;

    private Himmel() {
    }

    static SharedPreferences p(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Ohne Eintrag gilt die Einstellung als "an". */
    static boolean an(Context context, String key) {
        // Reads from the Einstellungen preferences, not from p. Any stored value other than "an"
        // counts as off.
        return "an".equals(Einstellungen.p(context).getString(key, "an"));
    }

    public static final class Arbeit extends Worker {
        public Arbeit(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }
        @Override
        public ListenableWorker.Result doWork() {
            Context kontext = getApplicationContext();
            boolean online = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) kontext.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network net = cm != null ? cm.getActiveNetwork() : null;
                NetworkCapabilities cap = net != null ? cm.getNetworkCapabilities(net) : null;
                // Stays false unless the active network reports internet capability; any exception
                // also leaves it false.
                online = cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } catch (Exception ignored) {
            }
            try {
                // Runs even offline, because klarPruefen can still use a stored forecast that is
                // less than 8 hours old.
                klarPruefen(kontext, online);
            } catch (Exception ignored) {
            }
            if (online) {
                try {
                    polarPruefen(kontext);
                } catch (Exception ignored) {
                }
            }
            try {
                // Re-arming on every run restores the ISS alarm at least once per period if it was
                // lost.
                issPlanen(kontext);
            } catch (Exception ignored) {
            }
            return Result.success();
        }
    }

    /**
     * Plant die periodische Arbeit, solange klare Nacht oder Polarlicht an ist,
     * und danach den ISS-Wecker.
     */
    static void planen(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        boolean erlaubt = an(context, "himmelKlar") || an(context, "himmelPolar");
        if (!erlaubt) {
            // The periodic work is cancelled only when both the clear-night and aurora settings
            // are off; the ISS alarm has its own setting.
            wm.cancelUniqueWork(NAME);
        } else {
            PeriodicWorkRequest anfrage = new PeriodicWorkRequest.Builder(
                    Arbeit.class, 30, TimeUnit.MINUTES)
                    .build();
            // KEEP leaves an existing schedule untouched, so repeated calls do not reset the
            // 30-minute rhythm.
            wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, anfrage);
        }
        issPlanen(context);
    }

    /** Kp-Schwelle aus der Breite: bei 54° Kp 5, je 2° mehr Breite eins weniger, begrenzt auf 1 bis 9. */
    static double polarSchwelle(double breite) {
        // Worked examples: at latitude 54 the threshold is 5; at 60 it is 5 − 3 = 2; at 48 it is
        // 8; at 70 it is −3, clamped to 1. Math.abs makes southern latitudes behave like northern
        // ones.
        return Math.max(1, Math.min(9, Math.round(5 + (54 - Math.abs(breite)) / 2.0)));
    }

    // ---------------- ISS ----------------

    /** Speichert die übergebenen Überflüge und plant den ISS-Wecker neu. */
    static void paesseSetzen(Context context, String json) {
        try {
            // Parsing first validates the input. Invalid JSON returns early and leaves both the
            // stored passes and the alarm as they were. issZeit records when the list was stored.
            JSONArray passe = new JSONArray(json);
            p(context).edit().putString("iss", passe.toString())
                    .putLong("issZeit", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {
            return;
        }
        issPlanen(context);
    }

    /** Der nächste künftige Überflug mit Meldewunsch, der noch nicht gemeldet wurde. */
    static JSONObject issNaechster(Context context) {
        long jetzt = System.currentTimeMillis();
        long gemeldet = p(context).getLong("issGemeldet", 0);
        try {
            JSONArray passe = new JSONArray(p(context).getString("iss", "[]"));
            JSONObject beste = null;
            for (int i = 0; i < passe.length(); i++) {
                JSONObject pass = passe.getJSONObject(i);
                long start = pass.optLong("t");
                // A pass qualifies only if it requests a notification, starts more than one minute
                // from now, and starts after the last reported pass. Among qualifying passes, the
                // earliest start wins. The method returns null if none qualifies or the stored
                // JSON fails to parse.
                if (!pass.optBoolean("melden") || start <= jetzt + MIN || start <= gemeldet) continue;
                if (beste == null || start < beste.optLong("t")) beste = pass;
            }
            return beste;
        } catch (Exception e) {
            return null;
        }
    }

    static PendingIntent issAusloeser(Context context) {
        Intent intent = new Intent(context, WeckerEmpfang.class).setAction("himmel-iss");
        return PendingIntent.getBroadcast(context, CODE_ISS, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void issPlanen(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent ausloeser = issAusloeser(context);
        // Cancelling first ensures that a disabled setting or a missing pass leaves no stale alarm
        // behind.
        am.cancel(ausloeser);
        if (!an(context, "himmelIss")) return;
        JSONObject pass = issNaechster(context);
        if (pass == null) return;
        // A pass at 20:30 gives an alarm at 20:20. If planning happens at 20:25, the alarm is set
        // five seconds ahead instead of in the past.
        long ziel = Math.max(System.currentTimeMillis() + 5000, pass.optLong("t") - 10 * MIN);
        p(context).edit().putLong("issPlan", pass.optLong("t")).apply();
        try {
            // An exact alarm is used only when Wecker.exaktDarf allows it; otherwise an inexact
            // alarm may fire later. A SecurityException leaves no alarm set.
            if (Wecker.exaktDarf(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ziel, ausloeser);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ziel, ausloeser);
        } catch (SecurityException ignored) {
        }
    }

    /** 10 Minuten vor dem Überflug: Meldung zum geplanten Überflug, danach den nächsten planen. */
    static void issMelden(Context context) {
        long beginn = p(context).getLong("issPlan", 0);
        long jetzt = System.currentTimeMillis();
        try {
            JSONArray passe = new JSONArray(p(context).getString("iss", "[]"));
            for (int i = 0; i < passe.length(); i++) {
                JSONObject pass = passe.getJSONObject(i);
                // Only the pass whose start equals issPlan is reported, and only if that start is
                // at most one minute in the past.
                if (pass.optLong("t") != beginn || beginn < jetzt - MIN) continue;
                if (!an(context, "himmelIss")) break;
                // An alarm at 20:20 for a 20:30 pass gives 10 minutes. The value never drops below
                // 1.
                long minuten = Math.max(1, Math.round((beginn - jetzt) / (double) MIN));
                String text = "Ab " + Wecker.uhr(beginn) + " im " + richtung(pass.optDouble("a0"))
                        + ", bis " + Math.round(pass.optDouble("h")) + "° hoch im "
                        + richtung(pass.optDouble("am")) + ", verschwindet "
                        + Wecker.uhr(pass.optLong("e")) + " im " + richtung(pass.optDouble("a1"))
                        + ". Ein heller Punkt, der ohne Blinken über den Himmel zieht.";
                melden(context, 61, "ISS in " + minuten + " Minuten", text);
                break;
            }
        } catch (Exception ignored) {
        }
        // issPlan is marked as reported even when nothing was shown, because the setting was off,
        // the pass was missing or it was stale. Since issNaechster skips starts up to issGemeldet,
        // the next call to issPlanen moves on to a later pass.
        p(context).edit().putLong("issGemeldet", beginn).apply();
        issPlanen(context);
    }

    static String richtung(double grad) {
        String[] namen = {"Norden", "Nordosten", "Osten", "Südosten", "Süden", "Südwesten", "Westen", "Nordwesten"};
        // The modulo steps bring any angle into 0–360, and each compass name covers 45°. Examples:
        // 100° gives 2.2, rounded to 2, which is east. 350° gives 7.8, rounded to 8, which wraps
        // to 0 for north. −30° becomes 330°, giving 7 for northwest.
        int segment = (int) Math.round(((grad % 360) + 360) % 360 / 45.0) % 8;
        return namen[segment];
    }

    // ---------------- Klare Nacht ----------------

    static String tag(long zeit) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(zeit);
        // The local calendar date serves as the once-per-day marker stored in klarTag.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Die ersten zusammenhängenden Zeitpunkte (auf die halbe Stunde gerastert) der
     * nächsten 24 Stunden, an denen die Sonne unter dem Schwellwert steht.
     */
    static List<Long> nacht(double breite, double laenge, long jetzt, double schwelle) {
        List<Long> dunkel = new ArrayList<>();
        // The start is rounded down to a half-hour boundary, so the first sample can lie up to 29
        // minutes in the past.
        long anfang = jetzt / (30 * MIN) * (30 * MIN);
        boolean begonnen = false;
        for (long t = anfang; t < jetzt + 24 * STUNDE; t += 30 * MIN) {
            boolean da = Sonne.hoehe(breite, laenge, t) < schwelle;
            // Only the first continuous dark stretch is collected: the loop stops at the first
            // bright sample after darkness began. The result is empty if the sun never drops below
            // the threshold within 24 hours.
            if (!da && begonnen) break;
            if (da) {
                dunkel.add(t);
                begonnen = true;
            }
        }
        return dunkel;
    }

    static Double wolkenUm(JSONArray stunden, long zeit) {
        long bestAbw = Long.MAX_VALUE;
        Double wert = null;
        for (int i = 0; stunden != null && i < stunden.length(); i++) {
            JSONObject h = stunden.optJSONObject(i);
            if (h == null || !h.has("wolken") || h.isNull("wolken")) continue;
            long abw = Math.abs(h.optLong("t") - zeit);
            if (abw < bestAbw) {
                bestAbw = abw;
                wert = h.optDouble("wolken");
            }
        }
        // The nearest hourly entry with a non-null cloud value counts only if it lies within 90
        // minutes of the time. Otherwise, or when stunden is null or empty, the result is null.
        return bestAbw <= 90 * MIN ? wert : null;
    }

    /** Abends einmal je Tag: holt bei Bedarf eine neue Vorhersage und meldet eine klare Nacht. */
    static void klarPruefen(Context context, boolean online) {
        if (!an(context, "himmelKlar")) return;
        double[] ort = Einstellungen.ort(context);
        if (ort == null) return;
        long jetzt = System.currentTimeMillis();
        String datum = tag(jetzt);
        SharedPreferences prefs = p(context);
        // Once klarTag holds today's date, today's decision is final. Every early return below
        // that does not set klarTag lets a later run try again.
        if (datum.equals(prefs.getString("klarTag", ""))) return;

        Calendar uhr = Calendar.getInstance();
        uhr.setTimeInMillis(jetzt);
        int stunde = uhr.get(Calendar.HOUR_OF_DAY);
        if (stunde < 17) return;                                   // erst ab 17 Uhr planen
        if (stunde >= 23) {                                        // Tag aufgegeben, fragt morgen wieder
            prefs.edit().putString("klarTag", datum).apply();
            return;
        }
        // The −12° sun threshold is tried first. −8° is the fallback for short summer nights in
        // which the sun never sinks that far.
        List<Long> dunkel = nacht(ort[0], ort[1], jetzt, -12.0);
        if (dunkel.isEmpty()) dunkel = nacht(ort[0], ort[1], jetzt, -8.0);
        if (dunkel.isEmpty()) {                                    // helle Nacht
            prefs.edit().putString("klarTag", datum).apply();
            return;
        }
        // Frühestens ab 18 Uhr und eine Stunde vor Einbruch der Nacht.
        Calendar fenster0 = (Calendar) uhr.clone();
        fenster0.set(Calendar.HOUR_OF_DAY, 18);
        fenster0.set(Calendar.MINUTE, 0);
        fenster0.set(Calendar.SECOND, 0);
        // If darkness begins at 21:30, the check waits until 20:30; if it begins at 18:30, the
        // 18:00 floor applies. Returning here does not set klarTag, so a later run retries.
        if (jetzt < Math.max(fenster0.getTimeInMillis(), dunkel.get(0) - STUNDE)) return;

        // A forecast older than 3 hours is refreshed when online. The timestamp is read again
        // afterwards, and a forecast more than 8 hours old ends the day's attempt.
        if (online && jetzt - Vorhersage.ablage(context).getLong("zeit", 0) > 3 * STUNDE) {
            Empfang.holen(context);
        }
        if (jetzt - Vorhersage.ablage(context).getLong("zeit", 0) > 8 * STUNDE) {
            prefs.edit().putString("klarTag", datum).apply();
            return;                                                // keine verwertbare Vorhersage mehr
        }
        JSONArray stunden = null;
        try {
            JSONObject cache = new JSONObject(Vorhersage.ablage(context).getString("json", "{}"));
            // Expects daten.stunden to be an array of entries, each with a time t and a cloud
            // cover percentage wolken.
            stunden = cache.getJSONObject("daten").optJSONArray("stunden");
        } catch (Exception ignored) {
        }
        if (stunden == null) {
            prefs.edit().putString("klarTag", datum).apply();
            return;
        }

        // Mond und Güte je Rasterpunkt, damit die Auswahl Mondschein berücksichtigt.
        int n = dunkel.size();
        // The moon's illuminated fraction is taken once, at the middle dark sample, and applied to
        // every sample.
        double anteil = Mond.anteil(dunkel.get(n / 2));
        double[] guete = new double[n];
        Double[] wolken = new Double[n];
        boolean mondAktiv = false;
        for (int i = 0; i < n; i++) {
            long t = dunkel.get(i);
            double mondH = Mond.hoehe(ort[0], ort[1], t);
            if (mondH > 0) mondAktiv = true;
            // Between −2° and 0° the elevation is clamped to 0, which gives a brightness of 0 but
            // still a disturbance of 0.55 times the fraction. The brightness reaches 1 at 30°
            // elevation, since sin 30° × 2 = 1.
            double helligkeit = mondH > -2 ? Math.min(1.0, Math.sin(Math.toRadians(Math.max(0, mondH))) * 2.0) : 0;
            double stoerung = mondH > -2 ? anteil * (0.55 + 0.45 * helligkeit) : 0;
            Double w = wolkenUm(stunden, t);
            wolken[i] = w;
            if (w == null) {                                       // Vorhersage hat Lücken: nicht raten
                prefs.edit().putString("klarTag", datum).apply();
                return;
            }
            // Example: 20 % cloud with no moon gives 0.8^1.3 ≈ 0.75. A full moon high in the sky
            // multiplies the score by 0.2.
            guete[i] = Math.pow(1 - w / 100.0, 1.3) * (1 - 0.8 * stoerung);
        }
        // Bestes zwei-Rasterpunkte-Fenster, an Grenzen kein Wert außerhalb der Nacht.
        double top = 0;
        int topIndex = 0;
        for (int i = 0; i < n; i++) {
            double guete0 = guete[i];
            // Each sample is averaged with the next one, and the last sample is paired with
            // itself. The strict comparison keeps the earliest of equal windows.
            double guete1 = i + 1 < n ? guete[i + 1] : guete[i];
            if ((guete0 + guete1) / 2.0 > top) {
                top = (guete0 + guete1) / 2.0;
                topIndex = i;
            }
        }
        prefs.edit().putString("klarTag", datum).apply();          // von nun an höchstens ein Versuch
        // Without moonlight, a score of 0.60 corresponds to roughly 32 % cloud cover at most.
        if (top < 0.60) return;

        // The window grows from the best sample as long as its neighbours stay at or above grenze.
        // Example: top 0.9 gives max(0.72, 0.78) = 0.78.
        double grenze = Math.max(top * 0.80, top - 0.12);
        int von = topIndex;
        while (von > 0 && guete[von - 1] >= grenze) von--;
        int bis = topIndex;
        while (bis < n - 1 && guete[bis + 1] >= grenze) bis++;
        double mittelWolken = 0;
        // No entry is null here, because a missing cloud value returned earlier.
        for (int i = von; i <= bis; i++) mittelWolken += wolken[i];
        mittelWolken /= (bis - von + 1);

        String wolkentext = mittelWolken < 25 ? "kaum Wolken" : "nur wenige Wolken";
        int mondProzent = (int) Math.round(anteil * 100);
        String mondtext = (!mondAktiv || mondProzent < 8) ? "kein Mond" : "Mond " + mondProzent + " %";
        Calendar anfangUhr = Calendar.getInstance();
        anfangUhr.setTimeInMillis(dunkel.get(von));
        Calendar endeUhr = Calendar.getInstance();
        // The end is the last dark sample plus its half hour. Only full hours are printed, so a
        // start at 21:30 shows as 21.
        endeUhr.setTimeInMillis(dunkel.get(bis) + 30 * MIN);
        String text = "Heute Nacht siehst du die Sterne gut, am besten "
                + anfangUhr.get(Calendar.HOUR_OF_DAY) + "–" + endeUhr.get(Calendar.HOUR_OF_DAY)
                + " Uhr. " + wolkentext + ", " + mondtext + ".";
        melden(context, 62, "Klare Nacht", text);
    }

    // ---------------- Polarlicht ----------------

    /** Meldet Polarlicht jetzt (höchstens alle 12 Stunden) oder als Vorhersage für die kommende Nacht. */
    static void polarPruefen(Context context) {
        if (!an(context, "himmelPolar")) return;
        double[] ort = Einstellungen.ort(context);
        if (ort == null) return;
        JSONObject doc;
        try {
            Map<String, String> kopf = new HashMap<>();
            // The document is loaded through Zwischenspeicher with an Origin header. Anything
            // other than HTTP 200, or any Throwable, ends the check silently.
            kopf.put("Origin", "https://www.werkzeug.example");
            Zwischenspeicher.Eintrag e = new Zwischenspeicher(context)
                    .laden("https://wetter.werkzeug.example/himmel/polarlicht.json", kopf);
            if (e == null || e.code != 200) return;
            doc = new JSONObject(e.text());
        } catch (Throwable t) {
            return;
        }
        long jetzt = System.currentTimeMillis();
        double schwelle = polarSchwelle(ort[0]);
        SharedPreferences prefs = p(context);

        JSONObject now = doc.optJSONObject("jetzt");
        // A "now" alert needs all of these: Kp within 0.34 of the threshold (so 4.67 counts for
        // 5), an observation less than 3 hours old, the sun below −10°, and no "now" alert in the
        // last 12 hours.
        if (now != null && now.optDouble("kp", 0) >= schwelle - 0.34
                && jetzt - now.optLong("t") < 3 * STUNDE && Sonne.hoehe(ort[0], ort[1], jetzt) < -10
                && jetzt - prefs.getLong("polarJetzt", 0) > 12 * STUNDE) {
            prefs.edit().putLong("polarJetzt", jetzt).apply();
            melden(context, 63, "Polarlicht möglich – jetzt",
                    "Kp " + kp(now.optDouble("kp")) + ", bei dir reicht ab Kp " + (int) schwelle
                            + ". Schau tief über den Nordhorizont, weg vom Licht. "
                            + "Die Handykamera sieht es oft besser als das Auge.");
            // After a "now" alert, the forecast alert is skipped for this run.
            return;
        }

        // Vorhersage-Meldung für die kommende Nacht, höchstens alle 20 Stunden.
        Calendar uhr = Calendar.getInstance();
        uhr.setTimeInMillis(jetzt);
        int stunde = uhr.get(Calendar.HOUR_OF_DAY);
        // Forecast alerts are sent only between 14:00 and 22:59.
        if (stunde < 14 || stunde >= 23) return;
        if (jetzt - prefs.getLong("polarVor", 0) < 20 * STUNDE) return;
        if (jetzt - prefs.getLong("polarJetzt", 0) < 12 * STUNDE) return;

        List<Long> dunkel = nacht(ort[0], ort[1], jetzt, -10.0);
        if (dunkel.isEmpty()) return;
        long ende = dunkel.get(dunkel.size() - 1) + 30 * MIN;
        JSONArray stunden = doc.optJSONArray("stunden");
        double hoechste = 0;
        long wann = 0;
        // Each entry is a [start, Kp] pair for a 3-hour block. Only blocks that overlap the night
        // count, and the highest value wins, with the earliest kept on ties. Example: for a night
        // from 22:00 to 05:00, a block starting at 21:00 overlaps, and wann becomes 22:00.
        for (int i = 0; stunden != null && i < stunden.length(); i++) {
            JSONArray drei = stunden.optJSONArray(i);
            if (drei == null) continue;
            long start = drei.optLong(0);
            double wert = drei.optDouble(1, 0.0);
            if (start + 3 * STUNDE <= dunkel.get(0) || start >= ende || wert <= hoechste) continue;
            hoechste = wert;
            wann = Math.max(start, dunkel.get(0));
        }
        if (hoechste < schwelle - 0.34) return;
        prefs.edit().putLong("polarVor", jetzt).apply();
        String text = "Vorhersage Kp " + kp(hoechste) + " ab etwa " + Wecker.uhr(wann)
                + ", bei dir reicht ab Kp " + (int) schwelle + ". Vorhersagen sind unsicher – "
                + "klare Sicht nach Norden hilft.";
        melden(context, 64, "Heute Nacht vielleicht Polarlicht", text);
    }

    static String kp(double wert) {
        // Rounds to one decimal and uses a decimal comma, dropping ".0". Examples: 4.67 becomes
        // "4,7" and 5.0 becomes "5".
        return String.valueOf(Math.round(wert * 10) / 10.0).replace(".0", "").replace('.', ',');
    }

    /** Ohne Benachrichtigungsrecht keine Meldung. */
    static void melden(Context context, int code, String titel, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // From API 33 on, a missing POST_NOTIFICATIONS permission drops the notification silently.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // The channel is created on first use.
        if (nm.getNotificationChannel(KANAL) == null) {
            nm.createNotificationChannel(new NotificationChannel(KANAL, "Himmel", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent tippen = new Intent(context, MainActivity.class).putExtra("himmel", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification code gets its own activity PendingIntent request code.
        PendingIntent oeffnen = PendingIntent.getActivity(context, code + 70, tippen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(context, KANAL)
                .setSmallIcon(R.drawable.benachrichtigung)
                .setContentTitle(titel)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(oeffnen)
                .setAutoCancel(true)
                .build();
        // Using the code as the notification id makes a newer notification of the same kind
        // replace the older one.
        nm.notify(code, n);
    }

    /** Gespeicherte Überflüge, Abruf- und Planzeit als JSON für die Ansicht. */
    static String json(Context context) {
        try {
            SharedPreferences p = p(context);
            // A parse failure of the stored passes yields "{}".
            return new JSONObject()
                    .put("iss", new JSONArray(p.getString("iss", "[]")))
                    .put("issZeit", p.getLong("issZeit", 0))
                    .put("issPlan", p.getLong("issPlan", 0))
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
