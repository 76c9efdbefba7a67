/*
 * Tests the feedback form queue, the daily statistics upload and the encrypted live location link
 * through the page bridge, against the in-process services in Dienste. Each test starts the
 * activity through MainActivityTest and calls bridge methods. Delivery happens on other threads,
 * so each test then polls the shared Dienste collections. The Before hook runs
 * MainActivityTest.netz before every test.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import dienste.Dienste;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feedback queue, statistics upload and live link against the local services (stubs/dienste). */
@RunWith(RobolectricTestRunner.class)
public class SendungenTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void netz() {
        MainActivityTest.netz(app);
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about ten seconds. It returns silently on timeout,
     * which is why each wait is followed by its own assertion.
     */
    static void warten(java.util.function.BooleanSupplier bis) throws Exception {
        for (int i = 0; i < 200 && !bis.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void schlangeStelltFormularZuUndLeertSich() throws Exception {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // Dienste.EINGANG keeps entries from earlier tests, so the size is taken first and the new
        // form is read at index vorher.
        int vorher = Dienste.EINGANG.size();
        String kennung = b.schlange("{\"adresse\":\"https://wetter.werkzeug.example/rueckmeldung\",\"felder\":["
                + "{\"name\":\"text\",\"wert\":\"Grüße\"},"
                + "{\"name\":\"bild\",\"datei\":\"a.png\",\"typ\":\"image/png\",\"b64\":\"AAECAw==\"}]}");
        assertFalse(kennung.isEmpty());
        warten(() -> Dienste.EINGANG.size() > vorher);
        Map<String, String> f = Dienste.EINGANG.get(vorher);
        assertEquals("/rueckmeldung", f.get("_pfad"));
        assertEquals("Grüße", f.get("text"));
        // A file field reaches the service as its name and byte count rather than its contents.
        assertEquals("a.png (4 B)", f.get("bild"));
        warten(() -> b.schlangeListe().contains("\"wartet\":0"));
        assertEquals(0, new JSONObject(b.schlangeListe()).getInt("wartet"));
        // A form stored while the delivery job is sending the one before is delivered after it.
        String form = "{\"adresse\":\"https://wetter.werkzeug.example/rueckmeldung\",\"felder\":[]}";
        int bisher = Dienste.EINGANG.size();
        // Holding the EINGANG lock blocks the thread named "dienste" while it records the first
        // form. The second form is queued only once that thread shows as BLOCKED, so it is stored
        // while the first is still in flight.
        synchronized (Dienste.EINGANG) {
            b.schlange(form);
            warten(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("dienste") && t.getState() == Thread.State.BLOCKED));
            b.schlange(form);
        }
        // Both forms must arrive: the one queued during the send must be neither lost nor merged.
        warten(() -> Dienste.EINGANG.size() == bisher + 2);
        assertEquals(bisher + 2, Dienste.EINGANG.size());
        // Only https on the feedback host is queued.
        assertEquals("", b.schlange("{\"adresse\":\"http://wetter.werkzeug.example/x\"}"));
        assertEquals("", b.schlange("{\"adresse\":\"https://www.shop.example/x\"}"));
    }

    @Test
    public void statistikSendetZaehlerEinmalAmTag() throws Exception {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // This count is made before statistics are switched on. Of the three calls, only the two
        // after enabling add to "karte", and "Karte!" must land under "karte"; the total therefore
        // rises by exactly 2.
        b.statistikZaehlen("karte");
        Einstellungen.p(app).edit().putString("statistik", "an").commit();
        b.statistikZaehlen("Karte!");
        b.statistikZaehlen("karte");
        int vorher = Dienste.SUMMEN.getOrDefault("karte", 0);
        // Starting the activity again triggers the upload. Afterwards the stored counters are
        // reset to "{}" and "gesendet" is filled.
        MainActivityTest.starten(null);
        warten(() -> Dienste.SUMMEN.getOrDefault("karte", 0) > vorher);
        assertEquals(vorher + 2, (int) Dienste.SUMMEN.get("karte"));
        warten(() -> !app.getSharedPreferences("statistik", 0).getString("gesendet", "").isEmpty());
        assertEquals("{}", app.getSharedPreferences("statistik", 0).getString("zaehler", ""));
        b.statistikZaehlen("karte");
        int pakete = Dienste.PAKETE.size();
        // A second Statistik.senden on the same day sends no new package despite the fresh count.
        Statistik.senden(app);
        Thread.sleep(300);
        assertEquals(pakete, Dienste.PAKETE.size());
    }

    @Test
    public void liveTeiltVerschluesselteOrteGedrosseltUndEndet() throws Exception {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // On a slow network the answer comes after the 20 s wait: no link, and no share starts later.
        Dienste.LANGSAM = 11_000;
        assertEquals("", b.liveStarten());
        Dienste.LANGSAM = 0;
        Thread.sleep(4000);
        assertFalse(Live.aktiv(app));
        String link = b.liveStarten();
        assertTrue(link.startsWith(Live.LINK));
        String id = Live.p(app).getString("id", "");
        assertTrue(Dienste.LIVE.containsKey(id));
        Location ort = new Location("gps");
        ort.setLatitude(52.5);
        ort.setLongitude(13.4);
        Live.ort(app, ort);
        warten(() -> Dienste.LIVE.get(id).optJSONArray("punkte").length() > 0);
        String daten = Dienste.LIVE.get(id).getJSONArray("punkte").getString(0);
        // The stored point must not contain the plain latitude. It decrypts only with the key kept
        // in the "key" preference.
        assertFalse(daten.contains("52.5"));
        byte[] key = Gruppe.unb64(Live.p(app).getString("key", ""));
        assertEquals(52.5, new JSONObject(Gruppe.auf(key, daten)).getDouble("lat"), 1e-9);
        // Within a minute of the last point nothing is sent.
        Live.ort(app, ort);
        Thread.sleep(300);
        assertEquals(1, Dienste.LIVE.get(id).getJSONArray("punkte").length());
        // Ending clears the local link at once, but the server entry goes away later, hence the
        // wait.
        b.liveBeenden();
        assertEquals("", Live.link(app));
        warten(() -> !Dienste.LIVE.containsKey(id));
        assertFalse(Dienste.LIVE.containsKey(id));
    }
}
