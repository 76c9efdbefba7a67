/*
 * Keeps a list of alarm entries as a JSON array in private preferences and works out when each
 * fires next: at a clock time, or when the sun crosses an altitude threshold, then offset and
 * clamped. planen merges a pending snooze, the done markers and every entry's next time, cancels
 * both broadcast alarms and schedules the earliest wake alarm and the earliest evening reminder.
 * It also records that plan in the preferences. erledigt and spaeter update the markers and then
 * call planen, while json and vorschau only compute values for display.
 */
package de.velvonix.werkzeug;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Die Weck-Logik: Wecker nach Uhrzeit oder Sonnenstand und Erinnerungen am Abend.
 * Geplant wird immer nur der naechste Weckzeitpunkt und die naechste Abend-Erinnerung.
 */
final class Wecker {

    private Wecker() {}

    static final long SCHLUMMER = 10 * 60_000;   // zehn Minuten

    static final long DAEMMERN = 10 * 60_000;    // Vorlauf des sanften Weckens

    /**
     * Thirty minutes in milliseconds, 1,800,000.
     */
    static final long REGEN_SPAETER = 30 * 60_000;

    /**
     * Separate request codes keep the wake and evening PendingIntents distinct, so cancelling one
     * never removes the other.
     */
    static final int CODE_WECKER = 41;

    static final int CODE_ABEND = 42;

    static final String KANAL_ABEND = "erinnerung";

    /**
     * Also used as the name of the preferences file in p.
     */
    static final String KANAL = "wecker";

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences(KANAL, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable stored list yields an empty array instead of an exception. Each call
     * parses anew, so edits to the result persist only if written back.
     */
    static JSONArray liste(Context c) {
        try { return new JSONArray(p(c).getString("liste", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns the first entry whose id matches, or null. id must not be null, and the returned
     * object is a fresh copy from liste.
     */
    static JSONObject finden(Context c, String id) {
        JSONArray a = liste(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /**
     * Replaces the whole list, but only if every element parses as an object and there are at most
     * 20. Otherwise it returns false and stores nothing. It does not reschedule.
     */
    static boolean speichern(Context c, String liste) {
        try {
            JSONArray alt = new JSONArray(liste);
            JSONArray neu = new JSONArray();
            // Counted before filtering, so entries with an unknown art still count toward the
            // limit.
            if (alt.length() > 20) return false;
            for (int i = 0; i < alt.length(); i++) {
                JSONObject o = alt.getJSONObject(i);
                String art = o.optString("art");
                if (!art.equals("zeit") && !art.equals("sonne") && !art.equals("abend")) continue;
                if (o.optString("id").isEmpty()) o.put("id", "w" + System.nanoTime() + i);
                // The offset in minutes is clamped to plus or minus four hours, so 300 becomes 240
                // and -500 becomes -240.
                o.put("versatz", Math.max(-240, Math.min(240, o.optInt("versatz", 0))));
                neu.put(o);
            }
            p(c).edit().putString("liste", neu.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Switches off every entry with this id and rewrites the list even when none matched. Failures
     * are silently dropped.
     */
    static void eintragAus(Context c, String id) {
        try {
            JSONArray alt = liste(c);
            for (int i = 0; i < alt.length(); i++)
                if (id.equals(alt.getJSONObject(i).optString("id")))
                    alt.getJSONObject(i).put("an", false);
            p(c).edit().putString("liste", alt.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Target solar altitude in degrees for each reference. Any unknown value, including "aufgang"
     * and "unter", falls back to the horizon value.
     */
    static double grad(String bezug) {
        switch (bezug) {
            case "hell":  return -6;      // buergerliche Daemmerung
            case "licht": return -12;     // nautische Daemmerung
            case "gold":  return -4;      // goldene Stunde
            case "dunkel": return -6;     // buergerliche Daemmerung
            default:      return -0.833;  // Sonnenrand mit Refraktion
        }
    }

    /**
     * Only these two references look for the sun going down; "gold" is treated as a rising
     * crossing.
     */
    static boolean abends(String bezug) { return bezug.equals("unter") || bezug.equals("dunkel"); }

    /**
     * Scans 24 hours from tag in 144 ten-minute steps and watches the sign of altitude minus
     * threshold. A rising search returns the first upward crossing. An evening search keeps
     * overwriting and so returns the last downward crossing. It returns 0 when the sun never
     * crosses, as in polar day or night.
     */
    static long kreuzung(double lat, double lng, long tag, double h, boolean abend) {
        double vor = Sonne.hoehe(lat, lng, tag) - h;
        long schritt = 10 * 60_000;
        long gefunden = 0;
        for (long t = tag + schritt; t <= tag + 86_400_000L; t += schritt) {
            double jetzt = Sonne.hoehe(lat, lng, t) - h;
            boolean aufwaerts = vor < 0 && jetzt >= 0;
            boolean abwaerts = vor >= 0 && jetzt < 0;
            if (!abend && aufwaerts) return feiner(lat, lng, t - schritt, t, h);
            if (abend && abwaerts) gefunden = feiner(lat, lng, t - schritt, t, h);
            vor = jetzt;
        }
        return gefunden;
    }

    static long sonneAm(Context c, JSONObject e, long tag) {
        double[] ort = Einstellungen.ort(c);
        if (ort == null) return 0;
        String bezug = e.optString("bezug", "aufgang");
        return kreuzung(ort[0], ort[1], tag, grad(bezug), abends(bezug));
    }

    /**
     * Bisection between two times whose altitudes lie on opposite sides of h. Starting from
     * 600,000 ms, ten halvings bring the interval to about 586 ms, below the 1000 ms limit, so the
     * loop stops there.
     */
    private static long feiner(double lat, double lng, long a, long b, double h) {
        boolean obenA = Sonne.hoehe(lat, lng, a) >= h;
        for (int i = 0; i < 20 && b - a > 1000; i++) {
            long m = (a + b) / 2;
            if ((Sonne.hoehe(lat, lng, m) >= h) == obenA) a = m; else b = m;
        }
        return (a + b) / 2;
    }

    /**
     * Returns the trigger time on the given midnight, rounded down to the minute, or 0 if it can't
     * be computed. Example: a crossing at 6:47:31 with offset -15 gives 6:32:31, which becomes
     * 6:32:00, and an earliest time of "7:00" then raises it to 7:00.
     */
    static long amTag(Context c, JSONObject e, long tag) {
        long t;
        if (e.optString("art").equals("zeit")) {
            if (!gueltig(e.optString("zeit"))) return 0;
            t = uhrzeitAm(tag, e.optString("zeit"));
        } else {
            double[] ort = Einstellungen.ort(c);
            if (ort == null) return 0;
            String bezug = e.optString("bezug", "aufgang");
            long s = kreuzung(ort[0], ort[1], tag, grad(bezug), abends(bezug));
            if (s == 0) return 0;
            t = s + e.optInt("versatz", 0) * 60_000L;
            if (gueltig(e.optString("frueh")))
                t = Math.max(t, uhrzeitAm(tag, e.optString("frueh")));
            // The latest bound is applied last, so it wins when the earliest bound is later than
            // it.
            if (gueltig(e.optString("spaet")))
                t = Math.min(t, uhrzeitAm(tag, e.optString("spaet")));
        }
        return t - t % 60_000;
    }

    /**
     * Seconds and milliseconds come from tag, so callers pass a midnight to get a whole minute.
     */
    private static long uhrzeitAm(long tag, String hhmm) {
        String[] t = hhmm.split(":");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tag);
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0].trim()));
        cal.set(Calendar.MINUTE, Integer.parseInt(t[1].trim()));
        return cal.getTimeInMillis();
    }

    /**
     * Accepts one or two hour digits and exactly two minute digits, so "7:05" passes but "07:5"
     * does not.
     */
    private static boolean gueltig(String s) { return s != null && s.matches("\\d{1,2}:\\d{2}"); }

    /**
     * Local midnight in the default time zone.
     */
    private static long mitternacht(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the first time strictly after nach, or 0 when the entry is off or nothing matches
     * within today and the next eight days. If no weekday flag is set, every day qualifies.
     */
    static long naechstes(Context c, JSONObject e, long nach) {
        if (!e.optBoolean("an", true)) return 0;
        JSONArray t = e.optJSONArray("tage");
        boolean beliebig = true;
        if (t != null) for (int i = 0; i < t.length(); i++)
            if (t.optBoolean(i)) beliebig = false;
        long tag = mitternacht(nach);
        // Adding 25 hours before taking midnight lands on the next date even on 23- or 25-hour
        // days.
        for (int i = 0; i < 9; i++, tag = mitternacht(tag + 86_400_000L + 3_600_000L)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(tag);
            // Maps Calendar's Sunday=1 to Saturday=7 onto Monday=0: Monday 2 gives 0, Sunday 1
            // gives 6, Saturday 7 gives 5.
            int woche = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            if (!beliebig && (t == null || !t.optBoolean(woche))) continue;
            long zeit = amTag(c, e, tag);
            // A time already passed today, or a 0 from amTag, is skipped and the next day tried.
            if (zeit > nach) return zeit;
        }
        return 0;
    }

    /**
     * An explicit broadcast to WeckerEmpfang. An identical code and intent yield a matching
     * PendingIntent, which lets planen cancel the earlier one.
     */
    static PendingIntent ausloeser(Context c, int code, String was) {
        Intent i = new Intent(c, WeckerEmpfang.class).setAction(was);
        return PendingIntent.getBroadcast(c, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Exact alarms need no permission below API 31.
     */
    static boolean exaktDarf(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
    }

    /**
     * Synchronized so concurrent reschedules can't interleave their reads and writes of the plan
     * keys.
     */
    static synchronized void planen(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long jetzt = System.currentTimeMillis();
        SharedPreferences pref = p(c);
        JSONArray liste = liste(c);
        long start = pref.getLong("extraZeit", 0);
        String planI;
        long planZ;
        // A snooze counts only while it is in the future and its entry still exists. It then
        // starts as the candidate, and a regular entry replaces it only by starting earlier.
        if (start > jetzt && finden(c, pref.getString("extraId", "")) != null) {
            planI = pref.getString("extraId", "");
            planZ = start;
        } else {
            start = 0;
            planZ = 0;
            planI = null;
        }
        // Entries are asked for times after max(now, marker), so an alarm just dismissed is not
        // planned again for the same minute.
        long erledigt = pref.getLong("erledigt", 0);
        String warnI = null;
        long warnZ = 0;

        for (int i = 0; i < liste.length(); i++) {
            JSONObject e = liste.optJSONObject(i);
            if (e == null) continue;
            boolean warn = e.optString("art").equals("abend");
            long erl = warn ? pref.getLong("erledigtAbend", 0) : erledigt;
            long z = naechstes(c, e, Math.max(jetzt, erl));
            if (z == 0) continue;
            if (warn) {
                // The earliest evening reminder wins, and on a tie the first in the list is kept.
                if (warnZ == 0 || z < warnZ) { warnI = e.optString("id"); warnZ = z; }
                continue;
            }
            // sanftes Wecken beginnt vor der eigentlichen Weckzeit, aber nie in der Vergangenheit
            long sanft = e.optBoolean("sanft", true) ? z - DAEMMERN : z;
            // Example: wake time 6:30 and now 6:25, the gentle start 6:20 is past, so the alarm
            // starts at 6:30.
            if (sanft <= jetzt) sanft = z;
            // Candidates are compared by start time, while planZ keeps the actual wake time.
            if (planI == null || sanft < start) { planI = e.optString("id"); planZ = z; start = sanft; }
        }

        SharedPreferences.Editor e = pref.edit();
        PendingIntent wecker = ausloeser(c, CODE_WECKER, "wecker");
        PendingIntent warner = ausloeser(c, CODE_ABEND, "abend");
        // Both alarms are cancelled first so that a disabled or deleted entry leaves nothing
        // behind.
        am.cancel(wecker); am.cancel(warner);
        try {
            if (planI != null) {
                PendingIntent bild = PendingIntent.getActivity(c, 43,
                        new Intent(c, MainActivity.class).putExtra("wecker", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // setAlarmClock shows the activity intent, with extra "wecker", as the alarm's
                // display. Without exact permission an inexact idle-tolerant alarm is used.
                if (exaktDarf(c)) am.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(start, bild), wecker);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, wecker);
                e.putString("planId", planI).putLong("planZeit", planZ).putLong("planStart", start);
            } else e.remove("planId").remove("planZeit").remove("planStart");
            if (warnI != null) {
                if (exaktDarf(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, warnZ, warner);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, warnZ, warner);
                e.putString("abendId", warnI).putLong("abendZeit", warnZ);
            } else e.remove("abendId").remove("abendZeit");
        } catch (SecurityException ex) {
            // When a scheduling call throws, the keys it would have written are not updated, and
            // the evening part is skipped if the wake part failed.
            e.putString("fehler", "exakt");
        }
        e.apply();
    }

    /**
     * One-off entries, with no weekday set, are switched off after firing, except evening
     * reminders. The done marker is never set earlier than z, and planning follows immediately.
     */
    static void erledigt(Context c, String id, long z) {
        JSONObject e = finden(c, id);
        if (e != null) {
            JSONArray t = e.optJSONArray("tage");
            boolean beliebig = true;
            if (t != null) for (int i = 0; i < t.length(); i++)
                if (t.optBoolean(i)) beliebig = false;
            if (beliebig && !e.optString("art").equals("abend")) eintragAus(c, id);
        }
        p(c).edit().remove("extraZeit").remove("extraId")
            .putLong("erledigt", Math.max(z, System.currentTimeMillis())).apply();
        planen(c);
    }

    /**
     * Stores an absolute snooze time for the entry, and planen picks it up as long as it is in the
     * future.
     */
    static void spaeter(Context c, String id, long zeit) {
        p(c).edit().putString("extraId", id)
            .putLong("extraZeit", zeit).apply();
        planen(c);
    }

    /**
     * Builds the display state: each entry plus its next time and sun time, the current plan, any
     * snooze and permission flags. Any exception yields just an empty list.
     */
    static String json(Context c) {
        try {
            JSONObject o = new JSONObject();
            JSONArray liste = liste(c);
            JSONArray antwort = new JSONArray();
            long jetzt = System.currentTimeMillis();
            for (int i = 0; i < liste.length(); i++) {
                JSONObject e = new JSONObject(liste.getJSONObject(i).toString());
                long z = naechstes(c, e, jetzt);
                if (z > 0) e.put("naechstes", z);
                // Sonnenzeit am Tag des naechsten Termins, ohne Termin die von morgen
                if (!e.optString("art").equals("zeit")) {
                    // The sun time is taken on the day of the next occurrence, or tomorrow if
                    // there is none.
                    long morgen = mitternacht(z > 0 ? z : jetzt + 86_400_000L);
                    long s = sonneAm(c, e, morgen);
                    if (s > 0) e.put("sonne", s);
                }
                antwort.put(e);
            }
            o.put("liste", antwort);

            SharedPreferences pref = p(c);
            if (pref.contains("planZeit"))
                o.put("plan", new JSONObject()
                    .put("id", pref.getString("planId", ""))
                    .put("zeit", pref.getLong("planZeit", 0)));
            if (pref.getLong("extraZeit", 0) > jetzt)
                o.put("schlummer", pref.getLong("extraZeit", 0));
            o.put("ort", Einstellungen.ort(c) != null);
            o.put("exakt", exaktDarf(c));
            // 0 is the granted value for a permission check. Below API 33 notifications need no
            // grant.
            o.put("meldung", Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == 0);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The full-screen intent check exists only from API 34.
            o.put("vollbild", Build.VERSION.SDK_INT < 34
                || (nm != null && nm.canUseFullScreenIntent()));
            o.put("laeuft", WeckerDienst.laeuft);
            return o.toString();
        } catch (Exception e) {
            return "{\"liste\":[]}";
        }
    }

    /**
     * Previews one unsaved entry, forced on so it shows a time even if disabled. It stores nothing
     * and returns an empty object on bad input.
     */
    static String vorschau(Context c, String json) {
        try {
            JSONObject e = new JSONObject(json);
            e.put("an", true);
            long jetzt = System.currentTimeMillis();
            long z = naechstes(c, e, jetzt);
            JSONObject o = new JSONObject().put("naechstes", z);
            if (!e.optString("art").equals("zeit")) {
                long s = sonneAm(c, e, mitternacht(z > 0 ? z : jetzt + 86_400_000L));
                if (s > 0) o.put("sonne", s);
            }
            o.put("ort", Einstellungen.ort(c) != null);
            return o.toString();
        } catch (Exception x) { return "{}"; }
    }

    /**
     * 24-hour time without a leading zero on the hour, e.g. 6:05 or 14:30.
     */
    static String uhr(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return String.format(Locale.GERMANY, "%d:%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * A trimmed custom name wins. Otherwise evening reminders are named after their reference, and
     * null or anything else gets the generic title.
     */
    static String titel(JSONObject e) {
        if (e == null) return "Wecker";
        String n = e.optString("name", "").trim();
        if (!n.isEmpty()) return n;
        if (e.optString("art").equals("abend"))
            return e.optString("bezug").equals("dunkel") ? "Bald dunkel" : "Bald Sonnenuntergang";
        return "Wecker";
    }

    static String bezugWort(String bezug) {
        switch (bezug) {
            case "unter": return "Sonnenuntergang";
            case "hell": return "hell ohne Stirnlampe";
            case "gold": return "goldene Stunde";
            case "dunkel": return "dunkel";
            case "licht": return "erstes Licht";
            default: return "Sonnenaufgang";
        }
    }
}
