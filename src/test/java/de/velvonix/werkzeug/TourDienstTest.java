/*
 * Records tours through TourDienst from the bridge. Starting sends a "weiter" intent to the
 * service, and fixes from the shadow location manager are kept unless the tour is paused.
 * Waypoints are accepted only while recording. Ending saves a tour that TourDienst.laden returns
 * as JSON with points, distance, waypoints and climb, and photos are stored and read back through
 * their own bridge pair.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TourDienstTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Simulates a fix at the given latitude and a fixed longitude, stamped with the wall clock and
     * with an optional altitude. It then idles the main looper so the listener has run before the
     * test goes on.
     */
    static void fix(ShadowLocationManager lm, double lat, int minute, double... hoehe) {
        Location l = SpurDienstTest.ort(lat, 13.4, minute);
        l.setTime(System.currentTimeMillis());
        if (hoehe.length > 0) l.setAltitude(hoehe[0]);
        lm.simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aufnahmeVonDerSeiteSammeltPunkteUndWirdGespeichert() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // Before a tour starts, a waypoint is refused and ending returns an empty id.
        assertFalse(b.tourWegpunkt("Quelle", null, 52.5, 13.4, ""));
        assertEquals("", b.tourBeenden());
        assertTrue(b.tourStarten());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("weiter", start.getAction());
        Robolectric.buildService(TourDienst.class, start).create().startCommand(0, 1);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        fix(lm, 52.5, 1);
        fix(lm, 52.5009, 2);
        b.tourPause(true);
        fix(lm, 52.52, 3);     // paused: not recorded
        b.tourPause(false);
        fix(lm, 52.5018, 4);
        assertTrue(b.tourWegpunkt("Quelle", null, 52.501, 13.4, ""));
        String id = b.tourBeenden();
        assertFalse(id.isEmpty());
        assertFalse(TourDienst.stand(app).getBoolean("auf", true));

        JSONObject tour = new JSONObject(TourDienst.laden(app, id));
        JSONArray punkte = tour.getJSONArray("punkte");
        // Three points remain: 52.5, 52.5009 and 52.5018, without the paused fix.
        assertEquals(3, punkte.length());
        // The range fits one 0.0009° step of about 100 m, not both steps, which together come to
        // about 200 m.
        assertTrue(tour.toString(), tour.getLong("m") > 90 && tour.getLong("m") < 110);
        assertEquals("Quelle", tour.getJSONArray("wpt").getJSONObject(0).getString("name"));
        // A photo handed in as a data URL comes back unchanged.
        String bild = "data:image/jpeg;base64,/9j/4AAQSkZJRg==";
        // tourFotoSpeichern returns a reference that tourFoto turns back into the same data URL.
        assertEquals(bild, b.tourFoto(b.tourFotoSpeichern(bild)));
    }

    @Test
    public void hoehenVorDerPauseZaehlenDanachNichtMit() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        assertTrue(b.tourStarten());
        Robolectric.buildService(TourDienst.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Altitude rises 100 m only between the fix before the pause and the one after it. With
        // "hoch" at 0, that rise is not counted as climb.
        fix(lm, 52.5, 1, 500);
        fix(lm, 52.501, 2, 500);
        b.tourPause(true);
        b.tourPause(false);
        fix(lm, 52.502, 3, 600);
        fix(lm, 52.503, 4, 600);
        JSONObject tour = new JSONObject(TourDienst.laden(app, b.tourBeenden()));
        assertEquals(0, tour.getLong("hoch"));
    }
}
