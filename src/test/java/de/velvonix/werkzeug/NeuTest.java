/*
 * Tests the tracking of what is new: which pages still count as new after an update, and how page
 * names are derived from URLs. A fresh install counts everything as seen. An update time later
 * than the install time opens the new items until neuGesehen is called for the page.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeuTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void frischInstalliertIstAllesGesehen() {
        assertEquals("[]", MainActivityTest.bruecke(MainActivityTest.starten(null)).neu());
    }

    @Test
    public void nachUpdateBleibtNeuesOffenBisDieSeiteGesehenIst() throws Exception {
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The update time is set one day after the first install, so the app treats this start as
        // following an update.
        pi.lastUpdateTime = pi.firstInstallTime + 86_400_000L;
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        assertTrue(b.neuOffen("gruppe"));
        int vorher = new JSONArray(b.neu()).length();
        // Neu.seite turns the URL into the page name; here the "/en" language prefix is expected
        // to be dropped, giving "gruppe".
        b.neuGesehen(Neu.seite(Werkzeuge.SHOP + "/en/pages/gruppe"));
        assertFalse(b.neuOffen("gruppe"));
        assertEquals(vorher - 1, new JSONArray(b.neu()).length());
        // A page can map to a different name, and a page under the asset host is named by its
        // folder. A foreign host yields an empty name.
        assertEquals("navigation", Neu.seite(Werkzeuge.SHOP + "/pages/zurueck-zum-start"));
        assertEquals("ausruestung", Neu.seite("https://appassets.androidplatform.net/ausruestung/index.html"));
        assertEquals("", Neu.seite("https://fremd.example/x"));
    }
}
