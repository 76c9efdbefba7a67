/*
 * Tests group location sharing, with the app on one side and the local group service playing the
 * other phone. Each test reaches the app through the JavaScript bridge. It drives the other member
 * directly with Dienste.gruppe requests whose names and positions are sealed with Gruppe.zu under
 * the group key. It then waits on shared preferences, notifications or the service's GRUPPEN map
 * until the app's background work has caught up. The flows cover founding, admitting a member,
 * joining before and after the group exists, leaving, and the location service sending its own
 * position.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import dienste.Dienste;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Group sharing against the local group service; the test plays the other phone. */
@RunWith(RobolectricTestRunner.class)
public class GruppeTest {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * A fixed 16-character member id for the simulated second phone. It is the same length as the
     * ids drawn with Gruppe.zufall(16).
     */
    static final String BEA = "Bea_Bea_Bea_Bea1";

    @Before
    public void geraet() {
        // Notification and fine-location permissions are needed for the group notices and for the
        // location service. netz provides the connected network that the background workers wait
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivityTest.netz(app);
        // The nickname "Ali" is what the member list is later expected to show for this phone.
        Einstellungen.p(app).edit().putString("spitzname", "Ali").commit();
    }

    /**
     * Waits until a notification with this id has been posted, then returns its body text. The
     * group tests use id 22 for both the join request and the welcome message.
     */
    String text(int id) throws Exception {
        SendungenTest.warten(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Refreshes the group state, then waits until at least one member position ("lat") shows up in
     * the JSON. The anzahl argument only matters when it is zero, which skips the wait.
     */
    JSONArray mitglieder(MainActivity.GYAOApp b, int anzahl) throws Exception {
        b.gruppeAuffrischen();
        SendungenTest.warten(() -> b.gruppe().contains("\"lat\"") || anzahl == 0);
        return new JSONObject(b.gruppe()).getJSONArray("mitglieder");
    }

    @Test
    public void gruenderLaesstZuSiehtOrteUndLoestAuf() throws Exception {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        b.gruppeGruenden("Wandergruppe");
        SendungenTest.warten(() -> shadowOf(app).peekNextStartedService() != null);
        // The group id and the base64-decoded key are read back from the app's preferences so the
        // test can act as a second member of the same group.
        String gid = Gruppe.p(app).getString("gid", "");
        byte[] key = Gruppe.unb64(Gruppe.p(app).getString("key", ""));
        assertTrue(b.gruppeEinladung().contains(Gruppe.link(app)));
        assertEquals(GruppeDienst.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Bea asks to join, with her display name sealed under the group key. The founder sees
        // this only after a refresh, as notification 22.
        Dienste.gruppe(new JSONObject().put("was", "beitreten").put("gid", gid).put("mid", BEA)
                .put("tok", "t").put("n", Gruppe.zu(key, "Bea")));
        b.gruppeAuffrischen();
        assertEquals("„Bea“ möchte in deine Gruppe. Tippe, um zuzulassen.", text(22));
        b.gruppeZulassen(BEA, true);
        // The default of true for "laeuft" keeps the wait going until that flag has actually been
        // written as false.
        SendungenTest.warten(() -> !Gruppe.p(app).getStringSet("gemeldet", java.util.Set.of("x")).contains(BEA)
                && !Gruppe.p(app).getBoolean("laeuft", true));
        // Bea posts her position sealed under the key, as a/o/g fields. The member list should
        // then show lat 52.1 for her, listed after the founder.
        Dienste.gruppe(new JSONObject().put("was", "ort").put("gid", gid).put("mid", BEA).put("tok", "t")
                .put("d", Gruppe.zu(key, "{\"a\":52.1,\"o\":13.2,\"g\":5}")));
        JSONArray m = mitglieder(b, 2);
        assertEquals("Ali", m.getJSONObject(0).getString("name"));
        assertEquals("Bea", m.getJSONObject(1).getString("name"));
        assertEquals(52.1, m.getJSONObject(1).getDouble("lat"), 1e-9);

        b.gruppeVerlassen();
        assertFalse(Gruppe.drin(app));
        // Leaving should also remove the group from the service. Afterwards, a status query for
        // Bea gets code 404.
        SendungenTest.warten(() -> !Dienste.GRUPPEN.containsKey(gid));
        assertEquals(404, Dienste.gruppe(new JSONObject().put("was", "stand").put("gid", gid)
                .put("mid", BEA).put("tok", "t")).getInt("_code"));
    }

    @Test
    public void beitretenWartetBisZurZulassung() throws Exception {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // A random group id and key, and an admin token adm for creating the group on the service
        // directly.
        String gid = Gruppe.zufall(16), key = Gruppe.zufall(32), adm = Gruppe.zufall(32);
        // Joining a group the service does not know should leave an error in the preferences,
        // which the bridge's group JSON reports.
        b.gruppeBeitreten(Gruppe.LINK + gid + "." + key);
        SendungenTest.warten(() -> !Gruppe.p(app).getString("fehler", "").isEmpty());
        assertEquals("Diese Gruppe gibt es nicht (mehr).", new JSONObject(b.gruppe()).getString("fehler"));

        // The group is created server-side with Bea as creator and the name "Kletterer" sealed
        // under the key, so the app can decrypt the name on joining.
        Dienste.gruppe(new JSONObject().put("was", "gruenden").put("gid", gid).put("mid", BEA).put("tok", "t")
                .put("adm", adm).put("gn", Gruppe.zu(Gruppe.unb64(key), "Kletterer")).put("n", "-"));
        // The link is embedded in surrounding text, so joining must pick it out of a whole
        // message.
        b.gruppeBeitreten("Komm mit: " + Gruppe.LINK + gid + "." + key);
        SendungenTest.warten(() -> Gruppe.drin(app));
        JSONObject g = new JSONObject(b.gruppe());
        assertEquals("Kletterer", g.getString("name"));
        assertTrue(g.getBoolean("wartet"));
        // Admitting uses the admin token and names the app's own member id as the target; until
        // then the group reports "wartet" as true.
        Dienste.gruppe(new JSONObject().put("was", "zulassen").put("gid", gid).put("adm", adm)
                .put("ziel", Gruppe.p(app).getString("mid", "")));
        b.gruppeAuffrischen();
        assertEquals("Du bist jetzt in der Gruppe „Kletterer“.", text(22));
        assertFalse(new JSONObject(b.gruppe()).getBoolean("wartet"));
    }

    @Test
    public void dienstSendetDenEigenenOrtVerschluesseltUndAusBeendetDasTeilen() throws Exception {
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        b.gruppeGruenden("Radler");
        SendungenTest.warten(() -> shadowOf(app).peekNextStartedService() != null);
        // The service start queued by founding is replayed into a ServiceController, so the
        // service runs with the same intent the app sent.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<GruppeDienst> d = Robolectric.buildService(GruppeDienst.class, start).create();
        d.startCommand(0, 1);
        Location ort = new Location(LocationManager.GPS_PROVIDER);
        ort.setLatitude(48.1);
        ort.setLongitude(11.5);
        ort.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ort);
        // The main looper is advanced by 15 seconds so the simulated GPS fix can be delivered and
        // a send can be triggered.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        String gid = Gruppe.p(app).getString("gid", ""), mid = Gruppe.p(app).getString("mid", "");
        SendungenTest.warten(() -> Gruppe.p(app).getLong("gesendet", 0) > 0);
        JSONObject ich = Dienste.GRUPPEN.get(gid).getJSONObject("mitglieder").getJSONObject(mid);
        // The position stored on the service is decrypted with the group key. Matching latitude
        // 48.1 shows the app sent it sealed, not in the clear.
        String klar = Gruppe.auf(Gruppe.unb64(Gruppe.p(app).getString("key", "")), ich.getString("d"));
        assertEquals(48.1, new JSONObject(klar).getDouble("a"), 1e-9);
        // An "aus" command to the running service should switch sharing off.
        d.withIntent(new Intent("aus")).startCommand(0, 2);
        assertFalse(Gruppe.teilen(app));
    }
}
