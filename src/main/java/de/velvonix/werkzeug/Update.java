/*
 * Self-update flow whose state lives in the "update" preferences. pruefen reads the version file
 * on a background thread, stores build number, size, version name and notes, and sets a state
 * string. laden streams the APK into a PackageInstaller session and commits it with a broadcast to
 * Antwort, which records the outcome. The states written are still, pruefe, neu, aktuell, laedt
 * and fehler, and json turns them into a snapshot for display; laden itself compares no versions,
 * so it is meant to follow a check that left neu.
 */
package de.velvonix.werkzeug;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Selbst-Update: prüft die Versionsdatei auf dem Server, lädt die neue APK
 * und übergibt sie dem PackageInstaller.
 */
final class Update {

    static final String QUELLE = "https://app-server.example/app/";

    private Update() {}

    /**
     * Single access point to the preferences shared by every method here and by Antwort; mode 0 is
     * private mode.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("update", 0);
    }

    /** Eigener Versionscode, 0 wenn nicht lesbar. */
    static int eigene(Context c) {
        try{
        // The long version code is narrowed to int before it is compared with lauf.
        return (int) c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    /**
     * A null message is stored as an empty string, so json always reads a string.
     */
    static void setze(Context c, String zustand, String meldung) {
        p(c).edit().putString("zustand", zustand)
                .putString("meldung", meldung==null ? "" : meldung).apply();
    }

    /**
     * Update-Zustand als JSON. Ein gemeldetes "neu" wird zu "aktuell", sobald
     * die installierte Version den Stand des Servers erreicht hat.
     */
    static String json(Context c) {
        SharedPreferences prefs = p(c);
        JSONObject o = new JSONObject();
        try {
            int lauf = prefs.getInt("lauf", 0);
            String zustand = prefs.getString("zustand", "still");
            // lauf is the build number last seen on the server; once the installed build has
            // caught up, a stored neu reads as aktuell, while lauf 0 leaves the state as stored.
            o.put("zustand", lauf > 0 && lauf <= eigene(c) && zustand.equals("neu")
                    ? "aktuell" : zustand);
            o.put("version", prefs.getString("version", ""));
            o.put("text", prefs.getString("text", ""));
            o.put("groesse", prefs.getLong("groesse", 0));
            o.put("meldung", prefs.getString("meldung", ""));
            o.put("geprueft", prefs.getLong("geprueft", 0));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * Fragt den Server nach der neuesten Version. Im Hintergrund werden
     * "aktuell" und Fehler nicht angezeigt.
     */
    static void pruefen(Context c, boolean hintergrund) {
        Context app = c.getApplicationContext();
        // A background check leaves the visible state alone until its result is written.
        if (!hintergrund) setze(app, "pruefe", null);
        new Thread(() -> {
            try {
                // The timestamp parameter and setUseCaches(false) make each check request the file
                // anew instead of reusing a cached copy.
                String s = QUELLE + "version.json?t=" + System.currentTimeMillis();
                HttpURLConnection con = (HttpURLConnection) new URL(s).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setUseCaches(false);
                // Any status other than 200 goes to the catch block like a network failure.
                if (con.getResponseCode() != 200)
                    throw new IllegalStateException("HTTP " + con.getResponseCode());
                String text;
                try (InputStream in = con.getInputStream()) {
                    text = new String(Zwischenspeicher.lesenAlles(in), StandardCharsets.UTF_8);
                }
                JSONObject j = new JSONObject(text);
                int lauf = j.optInt("lauf", 0);
                long groesse = j.optLong("groesse", 0);
                // Without a size in the file and with a newer build available, the size is fetched
                // by a HEAD request, which yields 0 on failure.
                if (groesse <= 0 && lauf > eigene(app)) groesse = apkGroesse();
                p(app).edit().putInt("lauf", lauf).putLong("groesse", groesse)
                        .putString("version", j.optString("version"))
                        .putString("text", j.optString("neu", ""))
                        .putLong("geprueft", System.currentTimeMillis()).apply();
                // A foreground check writes aktuell when nothing is newer, while a background
                // check writes still; neu is written in both modes.
                setze(app, lauf > eigene(app) ? "neu" : hintergrund ? "still" : "aktuell", null);
            } catch (Exception e) {
                Log.w("GYAO", "Update pruefen: " + e);
                // In background mode a failure writes still, which replaces any earlier state,
                // including neu.
                setze(app, hintergrund ? "still" : "fehler",
                        "Keine Verbindung – versuch es mit Netz noch einmal.");
            }
        }).start();
    }

    /** Größe der APK per HEAD-Anfrage, 0 wenn unbekannt. */
    private static long apkGroesse() {
        long groesse = 0;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(QUELLE + "gyao-werkzeug.apk")
                    .openConnection();
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            // The length is -1 without a Content-Length header and is clamped to 0, which callers
            // read as unknown.
            long laenge = con.getContentLengthLong();
            con.disconnect();
            groesse = Math.max(0, laenge);
        } catch (Exception ignored) {}
        return groesse;
    }

    /** Lädt die APK in eine Installer-Session; das Ergebnis kommt bei {@link Antwort} an. */
    static void laden(Context c) {
        Context app = c.getApplicationContext();
        setze(app, "laedt", null);
        new Thread(() -> {
            int sessionId = -1;
            PackageInstaller.Session session = null;
            try {
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(app.getPackageName());
                // The session id also serves as the request code of the PendingIntent, so each
                // session gets its own broadcast intent.
                sessionId = installer.createSession(params);
                session = installer.openSession(sessionId);
                HttpURLConnection con = (HttpURLConnection) new URL(
                        QUELLE + "gyao-werkzeug.apk?t=" + System.currentTimeMillis()).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(30000);
                if (con.getResponseCode() != 200)
                    throw new IllegalStateException("HTTP " + con.getResponseCode());
                try (InputStream in = con.getInputStream();
                     OutputStream out = session.openWrite("app.apk", 0, -1)) {
                    byte[] puffer = new byte[65536];
                    // Copies in 64 KiB chunks until read stops returning bytes.
                    int n;
                    while ((n = in.read(puffer)) > 0) out.write(puffer, 0, n);
                    // fsync runs before the stream closes, so the written bytes are persisted
                    // before commit.
                    session.fsync(out);
                }
                Intent antwort = new Intent(app, Antwort.class);
                PendingIntent ziel = PendingIntent.getBroadcast(app, sessionId, antwort,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The outcome arrives later as a broadcast to Antwort; until then the state stays
                // laedt.
                session.commit(ziel.getIntentSender());
                session.close();
            } catch (Exception e) {
                Log.w("GYAO", "Update laden: " + e);
                // The session is abandoned on failure only if it was opened, so a partly written
                // APK is not committed.
                if (session != null) session.abandon();
                setze(app, "fehler", "Laden ging nicht – versuch es mit Netz noch einmal.");
            }
        }).start();
    }

    /** Empfängt das Ergebnis der Installation. */
    public static class Antwort extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // A missing status is treated as a failure.
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // When the system needs the user's confirmation it sends an activity intent, which is
            // started in a new task because a receiver has no activity of its own.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Der Nutzer muss die Installation bestätigen
                Intent frag = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (frag != null) {
                    frag.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        c.startActivity(frag);
                    } catch (Exception e) {
                        Log.w("GYAO", "Installer: " + e);
                    }
                }
                // The state returns to neu while the user decides; the installer's next broadcast
                // overwrites it.
                setze(c, "neu", null);
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                setze(c, "still", null);
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                // A cancelled installation also returns the state to neu.
                setze(c, "neu", null);
            } else {
                // Other statuses store fehler with the installer's message, and a missing message
                // shows as null in the text.
                setze(c, "fehler", "Installieren ging nicht ("
                        + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) + ").");
            }
        }
    }

}
