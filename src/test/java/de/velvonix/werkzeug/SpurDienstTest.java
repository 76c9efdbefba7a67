/*
 * Records a track through SpurDienst. The bridge starts the service only with fine location
 * permission, and the service runs in the foreground. Fixes that leave the start and come back end
 * the recording, store why it ended and write the track file. The service is built from the intent
 * the bridge sent, and fixes are passed to onLocationChanged directly.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SpurDienstTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a GPS fix with 5 m accuracy whose elapsed realtime is the given minute, so fixes can
     * be spaced in time.
     */
    static Location ort(double lat, double lon, int minute) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setElapsedRealtimeNanos(minute * 60_000_000_000L);
        return l;
    }

    @Test
    public void wegVomStartUndZurueckBeendetDieAufzeichnung() {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        b.spurStarten(52.5, 13.4);
        // Ohne Standortrecht geschieht nichts.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        b.spurStarten(52.5, 13.4);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start", start.getAction());

        ServiceController<SpurDienst> k = Robolectric.buildService(SpurDienst.class, start).create();
        k.startCommand(0, 1);
        SpurDienst d = k.get();
        assertNotNull(shadowOf(d).getLastForegroundNotification());
        SharedPreferences stand = SpurDienst.stand(app);
        assertTrue(stand.getBoolean("laeuft", false));

        d.onLocationChanged(ort(52.5, 13.4, 1));
        // 0.0018° of latitude is about 200 m north, which must count as away from the start
        // ("weg").
        d.onLocationChanged(ort(52.5018, 13.4, 3));
        assertTrue(stand.getBoolean("weg", false));
        // After two fixes back at the start, at minutes 6 and 8, the recording ends with "da" and
        // the service stops itself.
        d.onLocationChanged(ort(52.5, 13.4, 6));
        d.onLocationChanged(ort(52.5, 13.4, 8));
        assertEquals("da", stand.getString("ende_art", ""));
        assertFalse(stand.getBoolean("laeuft", true));
        assertTrue(shadowOf(d).isStoppedBySelf());
        assertTrue(SpurDienst.datei(app).length() > 0);
    }
}
