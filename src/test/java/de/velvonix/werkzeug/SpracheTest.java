/*
 * Tests text to speech through the bridge. Blank text is ignored, and of the sentences sent before
 * the engine is ready only the last is spoken on init. The end of speech is reported to the page's
 * JavaScript, and after a rebuild to the newest activity's WebView.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpracheTest {

    @Test
    public void wartenderSatzWirdNachDemStartGesprochenUndDasEndeGemeldet() {
        MainActivity a = MainActivityTest.starten(null);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(a);
        b.sprechen("   ", "de-DE", 1f);
        // A blank sentence must not even create the engine.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        b.sprechen("Erster Satz", "de-DE", 1f);
        b.sprechen("Links abbiegen", "de-DE", 5f);
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Nur der letzte wartende Satz kommt.
        assertEquals(1, t.getSpokenTextList().size());
        assertEquals("Links abbiegen", t.getLastSpokenText());
        // The end callback takes effect through the main looper, so the looper is idled before the
        // JavaScript is checked.
        t.getUtteranceProgressListener().onDone("gyao");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__gyaoSprachEnde&&__gyaoSprachEnde(true)", shadowOf(a.web).getLastEvaluatedJavascript());
        b.schweigen();
        assertTrue(t.isStopped());
        // After the page is rebuilt, the end of speech goes to the new one.
        MainActivity neu = MainActivityTest.starten(null);
        MainActivityTest.bruecke(neu).sprechen("Weiter geradeaus", "de-DE", 1f);
        // The first engine's listener fires again, and the report must land in neu.web, not in the
        // old activity.
        t.getUtteranceProgressListener().onDone("gyao");
        ShadowLooper.idleMainLooper();
        assertEquals("window.__gyaoSprachEnde&&__gyaoSprachEnde(true)", shadowOf(neu.web).getLastEvaluatedJavascript());
    }
}
