/*
 * Plays an on/off timing pattern as torch or screen light, optionally with a tone, on a background
 * thread, and reports progress to the page in the WebView. spielen parses and clamps the durations
 * and stops any earlier run through halten. It then prepares the screen overlay or torch and the
 * tone, and starts a thread that switches every channel through setzen at absolute deadlines.
 * Static fields are shared across runs: halt stops the loop, nr tags each run so melden drops
 * older reports, and lauf, ton and flaeche hold the current resources until aufraeumen releases
 * them in the thread's finally block.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.json.JSONArray;

/**
 * Morse-Signal-Sequenzer: spielt ein Muster (abwechselnd "an"/"aus" in Millisekunden, hier auf
 * [20..10000] geklemmt) wahlweise per Blitz (Taschenlampe) oder Bildschirmfläche ab, optional mit
 * Ton (Sinuston über AudioTrack). Genau eine Sequenz läuft gleichzeitig: vor jedem Start wird die
 * vorige per {@link #halten(MainActivity)} gestoppt.
 */
final class Morse {

    /**
     * Set by halten, by a tap on the overlay or by an interrupt; the loop checks it at least every
     * 50 ms.
     */
    private static volatile boolean halt = false;
    /**
     * Run counter, raised once per started thread; melden compares against it so only the newest
     * run reaches the page.
     */
    private static volatile int nr = 0;
    private static Thread lauf;
    private static AudioTrack ton;
    private static View flaeche;

    private Morse() {}

    /**
     * True only while a sequence thread exists and has not yet finished.
     */
    static boolean laeuft() {
        Thread l = lauf;
        return l != null && l.isAlive();
    }

    /** ID der Rückkamera mit Blitz (null = keine, z.B. reiner Emulator) */
    static String blitzId(Context kontext) {
        try {
            CameraManager cm = (CameraManager) kontext.getSystemService(Context.CAMERA_SERVICE);
            // Returns the first camera that has a flash and faces back or reports no facing; any
            // exception yields null.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Boolean blitz = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer seite = cc.get(CameraCharacteristics.LENS_FACING);
                if (Boolean.TRUE.equals(blitz) && (seite == null
                        || seite == CameraCharacteristics.LENS_FACING_BACK))
                    return id;
            }
        } catch (Exception ignoriert) {}
        return null;
    }

    /**
     * Startet das Signalmuster (ein laufendes wird vorher gestoppt). Gibt es keinen Blitz, meldet er
     * "keinBlitz" zurück und lässt nichts weiter anfassen (kein Bildschirmlicht-Fallback).
     */
    static void spielen(MainActivity akt, String dauerJson, String zeichenJson,
                        boolean blitz, boolean ton, boolean wiederholen) {
        halten(akt);
        long[] ms;
        int[] zei;
        try {
            JSONArray d = new JSONArray(dauerJson);
            int laenge = d.length();
            ms = new long[laenge];
            for (int i = 0; i < laenge; i++)
                ms[i] = Math.max(20, Math.min(10000, d.getLong(i)));
            JSONArray z = zeichenJson == null || zeichenJson.isEmpty()
                    ? new JSONArray() : new JSONArray(zeichenJson);
            zei = new int[laenge];
            for (int i = 0; i < laenge; i++)
                zei[i] = i < z.length() ? z.optInt(i, -1) : -1;
            // An empty pattern, like any parse error, returns silently after the earlier run was
            // already stopped.
            if (laenge == 0) return;
        } catch (Exception e) { return; }

        String blitzId = blitz ? blitzId(akt) : null;
        if (blitz && blitzId == null) {
            // Reported under the current nr rather than a new id, so it still passes the check in
            // melden.
            melden(akt, nr, "ende", "keinBlitz");
            return;
        }
        // Reset only after halten has waited for the old thread, which therefore saw the stop
        // flag.
        halt = false;
        int id = ++nr;
        // Posted to the UI thread, so the overlay may appear slightly later; setzen skips the
        // screen while flaeche is still null.
        akt.runOnUiThread(() -> {
            akt.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!blitz) schirmAuf(akt);
        });
        if (ton) tonAuf();

        lauf = new Thread(() -> {
            CameraManager cm = (CameraManager) akt.getSystemService(Context.CAMERA_SERVICE);
            // Deadlines are absolute, so sleep overshoot does not accumulate: the pattern [100,
            // 300] started at t=0 switches off at 100 and ends at 400.
            long ziel = SystemClock.uptimeMillis();
            try {
                do {
                    for (int i = 0; i < ms.length && !halt; i++) {
                        // Even indices are on phases and odd indices are off phases; only on
                        // phases report their character.
                        boolean an = i % 2 == 0;
                        setzen(akt, cm, blitzId, blitz, an);
                        if (an) melden(akt, id, "zeichen", String.valueOf(zei[i]));
                        ziel += ms[i];
                        while (!halt) {
                            long rest = ziel - SystemClock.uptimeMillis();
                            if (rest <= 0) break;
                            // Sleeping in slices of at most 50 ms keeps the reaction to halt short
                            // even for 10-second phases.
                            try { Thread.sleep(Math.min(rest, 50)); }
                            catch (InterruptedException unterbrochen) {
                                // Unterbrechung beendet den Lauf
                                halt = true;
                            }
                        }
                    }
                    // Between repetitions every channel goes dark, and 2000 ms are added to the
                    // running deadline.
                    if (wiederholen && !halt) {
                        setzen(akt, cm, blitzId, blitz, false);
                        ziel += 2000; // Pause zwischen den Wiederholungen
                        while (!halt) {
                            long rest = ziel - SystemClock.uptimeMillis();
                            if (rest <= 0) break;
                            try { Thread.sleep(Math.min(rest, 50)); }
                            catch (InterruptedException unterbrochen) {
                                // Unterbrechung beendet den Lauf
                                halt = true;
                            }
                        }
                    }
                } while (wiederholen && !halt);
            } finally {
                // Runs on normal end, on stop and on exceptions: channels off, resources freed,
                // then "halt" or "fertig" reported.
                setzen(akt, cm, blitzId, blitz, false);
                aufraeumen(akt);
                melden(akt, id, "ende", halt ? "halt" : "fertig");
            }
        }, "morse");
        lauf.start();
    }

    /** Stoppt das laufende Signal (idempotent, mit kurzer Wartezeit auf das Thread-Ende). */
    static void halten(MainActivity akt) {
        // Blocks the caller for up to 600 ms, then interrupts and waits up to another 600 ms.
        halt = true;
        Thread l = lauf;
        if (l != null) {
            try {
                l.join(600);
                if (l.isAlive()) { l.interrupt(); l.join(600); }
            } catch (InterruptedException ignoriert) {}
        }
        // Cleared even if the thread is still alive after both waits.
        lauf = null;
    }

    /**
     * Schaltet die Kanäle an oder aus: Blitz oder Bildschirmfläche, dazu der Ton (per Lautstärke).
     */
    private static void setzen(MainActivity akt, CameraManager cm, String blitzId, boolean blitz,
                               boolean an) {
        if (blitz && blitzId != null) {
            try { cm.setTorchMode(blitzId, an); } catch (Exception ignoriert) {}
        } else {
            View f = flaeche;
            // The view is captured first, because aufraeumen may null the field before the posted
            // change runs.
            if (f != null) akt.runOnUiThread(() -> f.setBackgroundColor(an ? Color.WHITE : Color.BLACK));
        }
        AudioTrack t = ton;
        if (t != null) {
            // The tone loops without pause, so on/off is expressed only through volume.
            try { t.setVolume(an ? 1f : 0f); } catch (Exception ignoriert) {}
        }
    }

    /** Deckt den Inhalt mit einer schwarzen/weißen Bildschirmfläche in voller Helligkeit ab. */
    private static void schirmAuf(MainActivity akt) {
        View neu = new View(akt);
        neu.setBackgroundColor(Color.BLACK);
        // A tap ends the run; the thread then notices halt and aufraeumen removes this view.
        neu.setOnClickListener(touch -> halt = true); // Tippen irgendwo stoppt das Blinken
        akt.wurzel.addView(neu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        akt.sperre.obenHalten();
        flaeche = neu;
        WindowManager.LayoutParams lp = akt.getWindow().getAttributes();
        // Full window brightness stays until aufraeumen restores BRIGHTNESS_OVERRIDE_NONE.
        lp.screenBrightness = 1f;
        akt.getWindow().setAttributes(lp);
        akt.rotlicht = true;
        akt.nachtAnwenden();
    }

    /** Startet ein durchgehendes Sinussignal - synchron mit den Blink-Kanälen gesteuert (Lautstärke an/aus). */
    private static void tonAuf() {
        try {
            int rate = 48000;
            // 4800 samples at 48000 Hz give 100 ms; 48000 / 16 = 3000 Hz, and 4800 / 16 = 300
            // whole periods, so the loop point is seamless.
            int laenge = rate / 10; // 100 ms Puffer, Sinus mit 16 Samples pro Periode (3 kHz)
            short[] daten = new short[laenge];
            for (int i = 0; i < laenge; i++)
                daten[i] = (short) (30000 * Math.sin(2 * Math.PI * i / 16));
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(laenge * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            t.write(daten, 0, laenge);
            // A loop count of -1 repeats the buffer until stop.
            t.setLoopPoints(0, laenge, -1);
            // Starts muted; setzen raises the volume only during on phases.
            t.setVolume(0f);
            t.play();
            ton = t;
        } catch (Exception e) {
            ton = null; // Ton optional - Blinken reicht
        }
    }

    private static void aufraeumen(MainActivity akt) {
        AudioTrack t = ton;
        // The field is cleared before stopping, so later setzen calls find no track.
        ton = null;
        if (t != null) {
            try { t.stop(); t.release(); } catch (Exception ignoriert) {}
        }
        View f = flaeche;
        flaeche = null;
        akt.runOnUiThread(() -> {
            // Keep-screen-on is removed only when neither akt.sperre.an nor akt.seiteWach is set.
            if (!akt.sperre.an && !akt.seiteWach) {
                akt.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (f != null) {
                akt.wurzel.removeView(f);
                WindowManager.LayoutParams lp = akt.getWindow().getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                akt.getWindow().setAttributes(lp);
                akt.rotlicht = false;
                akt.nachtAnwenden();
            }
        });
    }

    private static void melden(MainActivity akt, int id, String art, String wert) {
        akt.runOnUiThread(() -> {
            // Reports from superseded runs are dropped, as are all reports while no WebView
            // exists.
            if (akt.web == null || id != nr) return; // alter Lauf → nichts mehr melden
            // art and wert are placed inside single-quoted JavaScript strings; here they are fixed
            // words or integers.
            akt.web.evaluateJavascript(
                    "window.gyaoMorse&&gyaoMorse('" + art + "','" + wert + "')", null);
        });
    }
}
