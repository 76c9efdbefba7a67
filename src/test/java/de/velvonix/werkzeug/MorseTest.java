/*
 * Tests the Morse signal on the screen light: an overlay is added to the activity's root view with
 * red light on, and both are removed when the sequence ends. The test polls the last JavaScript
 * the activity evaluated until the end message arrives. It then checks that without a camera the
 * flash variant ends at once with "keinBlitz".
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MorseTest {

    /**
     * String.valueOf turns a missing script into "null", so the contains check cannot fail on
     * null.
     */
    static String letztes(MainActivity a) { return String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript()); }

    @Test
    public void schirmlichtBlinktBisZumEndeUndRaeumtAuf() throws Exception {
        MainActivity a = MainActivityTest.starten(null);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(a);
        int vorher = a.wurzel.getChildCount();
        b.morse("[100,100,100]", "[7,-1,8]", false, false, false);
        ShadowLooper.idleMainLooper();
        assertTrue(a.wurzel.getChildCount() > vorher);
        assertTrue(a.rotlicht);
        // The loop runs at most 200 times, advancing the looper by 20 ms with a short real sleep,
        // so timed steps and any background thread can make progress. If the end message never
        // comes, the loop exits and the next assertion fails.
        for (int i = 0; i < 200 && !letztes(a).contains("'ende'"); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertEquals("window.gyaoMorse&&gyaoMorse('ende','fertig')", letztes(a));
        assertEquals(vorher, a.wurzel.getChildCount());
        assertFalse(a.rotlicht);
        assertFalse(Morse.laeuft());
        // Ohne Kamera gibt es keinen Blitz.
        b.morse("[100]", "", true, false, false);
        ShadowLooper.idleMainLooper();
        assertEquals("window.gyaoMorse&&gyaoMorse('ende','keinBlitz')", letztes(a));
    }
}
