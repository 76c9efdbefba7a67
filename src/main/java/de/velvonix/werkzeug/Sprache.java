/*
 * Speaks text through one shared TextToSpeech engine, created on the first sprechen call. Until
 * the engine reports ready, only the latest request is kept in wartet, and init plays it. init
 * either resets everything on failure and reports false to the page, or sets bereit and installs a
 * listener that reports each end of speech. All shared state is guarded by the Sprache.class lock.
 */
package de.velvonix.werkzeug;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.Locale;

/**
 * Sprachausgabe über die {@link TextToSpeech}-Engine des Systems. Das Ende einer Ausgabe
 * wird an die Seite im WebView zurückgemeldet.
 */
final class Sprache {

    private static TextToSpeech tts;
    /**
     * Set only after a successful init; sprechen and schweigen check it before using the engine.
     */
    private static boolean bereit;
    /** Ein Sprachbefehl, der ankam, ehe {@link #tts} bereit war: {Text, Sprache, Tempo}. */
    private static String[] wartet;
    /** Die Seite des letzten Sprachbefehls; an sie geht das Ende, auch nach einem Neuaufbau. */
    private static volatile MainActivity seite;

    private Sprache() {}

    /** Spricht {@code text} in der Sprache {@code lang} (BCP-47) mit {@code speed} (1 = normal). */
    static synchronized void sprechen(MainActivity activity, String text, String lang, float speed) {
        // Null or blank text is ignored, and nothing is reported back to the page.
        if (text == null || text.trim().isEmpty()) return;
        seite = activity;
        final String sprache = lang == null ? "de-DE" : lang;
        // The speed is carried as a string so it fits into the same String[] as text and language.
        final String tempo = String.valueOf(speed);
        if (tts == null) {
            wartet = new String[] { text, sprache, tempo };
            // Der Befehl bleibt gemerkt, bis die Engine bereit ist
            tts = new TextToSpeech(activity.getApplicationContext(), status ->
                    Sprache.init(activity, status));
            return;
        }
        // While the engine is still starting, a newer request replaces the pending one.
        if (!bereit) { wartet = new String[] { text, sprache, tempo }; return; }
        los(text, sprache, tempo);
    }

    private static void init(MainActivity activity, int status) {
        synchronized (Sprache.class) {
            if (status != TextToSpeech.SUCCESS) {
                // Clearing tts makes the next sprechen call try to create a fresh engine; the failed
                // one is shut down first.
                if (tts != null) tts.shutdown();
                tts = null;
                wartet = null;
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Auf diesem Handy ist keine Sprachausgabe eingerichtet (Einstellungen → Bedienungshilfen → Text-in-Sprache).",
                        Toast.LENGTH_LONG).show());
                // Reports false so the page does not keep waiting for an end that never comes.
                ende(activity, false);
                return;
            }
            bereit = true;
            // Meldet das Ende der Ausgabe an die Seite zurück
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                @Override public void onDone(String id) { ende(seite, true); }
                @Override public void onError(String id) { ende(seite, false); }
            });
            if (wartet != null) {
                String[] befehl = wartet;
                wartet = null;
                los(befehl[0], befehl[1], befehl[2]);
            }
        }
    }

    private static void los(String text, String lang, String speed) {
        Locale l = Locale.forLanguageTag(lang);
        int r = tts.setLanguage(l);
        // If the requested voice is missing, the device's default locale is used instead of
        // staying silent.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Stimme für diese Sprache nicht verfügbar – mit der System-Standardstimme sprechen
            tts.setLanguage(Locale.getDefault());
        }
        float tempo = 1f;
        // An unparseable speed falls back to 1, and the rate is clamped to 0.5–2, so "3.0" becomes
        // 2 and "0.2" becomes 0.5.
        try { tempo = Float.parseFloat(speed); } catch (Exception ignored) { }
        tts.setSpeechRate(Math.max(0.5f, Math.min(2f, tempo)));
        // QUEUE_FLUSH drops whatever is still being spoken, and the utterance id lets the progress
        // listener receive onDone or onError.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gyao");
    }

    /** Verwirft einen wartenden Sprachbefehl und hält die laufende Ausgabe an. */
    static synchronized void schweigen() {
        wartet = null;
        // stop is skipped while the engine is still starting; clearing wartet is then enough to
        // keep it silent.
        if (tts != null && bereit) tts.stop();
    }

    private static void ende(MainActivity activity, boolean ok) {
        activity.runOnUiThread(() -> {
            if (activity.web != null)
                activity.web.evaluateJavascript("window.__gyaoSprachEnde&&__gyaoSprachEnde(" + ok + ")", null);
        });
    }
}
