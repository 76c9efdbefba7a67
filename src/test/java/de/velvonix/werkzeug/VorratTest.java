/*
 * Checks the offline store: vorratLaden on the bridge loads every tool page, with its stylesheet
 * and image, into Zwischenspeicher, and the bridge's vorrat status then reports all pages done and
 * none failed.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VorratTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void vorratLaedtAlleSeitenMitStylesheetUndBildVorab() throws Exception {
        MainActivityTest.netz(app);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        long t0 = System.currentTimeMillis();
        b.vorratLaden();
        // Waits up to 20 seconds until loading has stopped and has saved a zeit no older than t0,
        // so a status left from an earlier run cannot pass.
        for (int i = 0; i < 400 && (Vorrat.laeuft || Vorrat.stand(app).getLong("zeit", 0) < t0); i++) Thread.sleep(50);
        JSONObject v = new JSONObject(b.vorrat());
        assertEquals(Werkzeuge.pfade().length, v.getInt("fertig"));
        assertEquals(0, v.getInt("fehler"));
        Zwischenspeicher zs = new Zwischenspeicher(app);
        assertTrue(zs.hat(Werkzeuge.seite(Werkzeuge.pfade()[0])));
        assertTrue(zs.hat("https://cdn.shopify.com/s/werkzeug.css"));
        assertTrue(zs.hat("https://cdn.shopify.com/s/logo.png"));
    }
}
