/*
 * Stores outgoing multipart form submissions as JSON files in the app's "schlange" folder and
 * delivers them in the background with WorkManager. rein checks that a submission targets https on
 * ZIEL_HOST, stamps it, writes it under a time-sortable name and calls planen. planen enqueues one
 * unique job that waits for a network. Arbeit.doWork passes each file to senden, oldest first;
 * senden rebuilds the form body from the "felder" array and posts it. A file is deleted after any
 * final answer and kept for a retry after 429, 5xx or an exception. json reports how many files
 * are waiting.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.util.Base64;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datei-Warteschlange für Sendungen: jede Sendung liegt als Datei im App-Ordner,
 * WorkManager stellt sie zu und wiederholt fehlgeschlagene Versuche.
 */
final class Schlange {

    /** Höchstlänge einer Sendung in Zeichen (12 MiB). */
    private static final int GRENZE = 12 * 1024 * 1024;
    /**
     * rein accepts only submissions whose adresse has exactly this host and the https scheme.
     */
    static final String ZIEL_HOST = "wetter.werkzeug.example";

    private Schlange() {}

    static File ordner(Context c) {
        File d = new File(c.getFilesDir(), "schlange");
        // The result of mkdirs is ignored; it is false when the folder already exists, which is
        // the normal case.
        d.mkdirs();
        return d;
    }

    /** Legt eine Sendung ab. Gibt ihre Kennung zurück, leer bei Ablehnung. */
    static String rein(Context c, String json) {
        try {
            // The limit counts UTF-16 chars of the string, not bytes: at most 12 582 912. A null
            // or longer submission yields the empty id.
            if (json == null || json.length() > GRENZE) return "";
            JSONObject o = new JSONObject(json);
            // Invalid JSON, a missing adresse or an unparsable URL throws here and also ends in
            // the empty id through the catch below.
            URL url = new URL(o.getString("adresse"));
            if (!"https".equals(url.getProtocol()) || !ZIEL_HOST.equals(url.getHost())) return "";
            o.put("zeit", System.currentTimeMillis());
            // Names of the form millis, dash, 8 hex chars sort by time in doWork as long as the
            // millisecond count keeps the same number of digits; the UUID part keeps apart
            // submissions made in the same millisecond.
            String kennung = System.currentTimeMillis() + "-"
                    + UUID.randomUUID().toString().substring(0, 8);
            try (OutputStream out = new FileOutputStream(new File(ordner(c), kennung + ".json"))) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            planen(c);
            return kennung;
        } catch (Exception e) { return ""; }
    }

    /** Zustellung einplanen; ein schon eingeplanter Auftrag bleibt bestehen. */
    static void planen(Context c) {
        Constraints auflagen = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Backoff starts at one minute and grows exponentially each time doWork returns retry.
        OneTimeWorkRequest arbeit = new OneTimeWorkRequest.Builder(Arbeit.class)
                .setConstraints(auflagen)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();
        // APPEND_OR_REPLACE runs the new job after an unfinished one, so a file stored after a
        // running job listed the folder is still delivered; each run handles every .json file it
        // finds in the folder.
        WorkManager.getInstance(c).enqueueUniqueWork("schlange", ExistingWorkPolicy.APPEND_OR_REPLACE, arbeit);
    }

    static String json(Context c) {
        File[] da = ordner(c).listFiles((d, n) -> n.endsWith(".json"));
        // A folder that cannot be listed counts as zero waiting.
        try { return new JSONObject().put("wartet", da == null ? 0 : da.length).toString(); }
        catch (Exception e) { return "{}"; }
    }

    /** true, wenn die Sendung zugestellt (oder abgewiesen) ist und von der Platte darf. */
    static boolean senden(File datei) throws Exception {
        JSONObject job;
        try (FileInputStream in = new FileInputStream(datei)) {
            job = new JSONObject(new String(Zwischenspeicher.lesenAlles(in), StandardCharsets.UTF_8));
        }

        // A random boundary per send makes a clash with field contents unlikely.
        String grenze = "----werkzeug" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream koerper = new ByteArrayOutputStream();
        JSONArray felder = job.optJSONArray("felder");
        for (int i = 0; felder != null && i < felder.length(); i++) {
            JSONObject f = felder.getJSONObject(i);
            // Quotes, CR and LF are stripped from names so they cannot close the quoted header
            // value or start a new header line; the content type only loses CR and LF.
            String name = f.getString("name").replaceAll("[\"\\r\\n]", "");
            koerper.write(("--" + grenze + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (f.has("b64")) {
                String dateiname = f.optString("datei", "datei").replaceAll("[\"\\r\\n]", "");
                String art = f.optString("typ", "application/octet-stream").replaceAll("[\\r\\n]", "");
                koerper.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                        + dateiname + "\"\r\nContent-Type: " + art + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // File fields carry base64 text in the JSON; decoding here puts the raw bytes into
                // the body.
                koerper.write(Base64.decode(f.getString("b64"), Base64.DEFAULT));
            } else {
                koerper.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                koerper.write(f.optString("wert", "").getBytes(StandardCharsets.UTF_8));
            }
            koerper.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The boundary followed by "--" closes the multipart body.
        koerper.write(("--" + grenze + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection con = (HttpURLConnection) new URL(job.getString("adresse")).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(20_000);
        con.setReadTimeout(60_000);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + grenze);
        con.setRequestProperty("Origin", "https://www.werkzeug.example");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("X-GYAO-Spaeter", "1");
        byte[] daten = koerper.toByteArray();
        // Fixed-length streaming sends the precomputed body with a Content-Length header instead
        // of chunking.
        con.setFixedLengthStreamingMode(daten.length);
        try (OutputStream aus = con.getOutputStream()) { aus.write(daten); }
        // Exceptions from connecting, writing or reading the status propagate to doWork, which
        // keeps the file for a retry.
        int code = con.getResponseCode();
        con.disconnect();
        // nur 429 und 5xx werden wiederholt, alles andere gilt als erledigt
        if (code == 429 || code >= 500) return false;
        // Any other status, including 4xx other than 429, removes the file so it is not sent
        // again.
        datei.delete();
        return true;
    }

    public static final class Arbeit extends Worker {
        public Arbeit(Context c, WorkerParameters p) { super(c, p); }

        @Override public Result doWork() {
            File[] da = ordner(getApplicationContext()).listFiles((d, n) -> n.endsWith(".json"));
            if (da == null || da.length == 0) return Result.success();
            Arrays.sort(da); // älteste zuerst
            boolean noetig = false;
            // Each file is first tried and then dropped if older than 30 days (30L * 86 400 000 =
            // 2 592 000 000 ms, beyond the int range, hence the long literal), so a stale file
            // still gets one last attempt.
            for (File d : da) {
                // A failing file does not stop the loop; it only marks the run for a retry.
                try { if (!Schlange.senden(d)) noetig = true; }
                catch (Exception e) { noetig = true; }
                // Einträge älter als 30 Tage werden verworfen
                if (d.exists() && System.currentTimeMillis() - d.lastModified() > 30L * 86_400_000L)
                    d.delete();
            }
            // One file that needs a retry makes WorkManager rerun the whole job after backoff;
            // files already delivered are gone by then.
            return noetig ? Result.retry() : Result.success();
        }
    }
}
