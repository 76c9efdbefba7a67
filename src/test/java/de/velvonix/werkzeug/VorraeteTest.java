/*
 * Robolectric tests for the supplies list with expiry dates. Data saved through the page bridge,
 * or written straight into Vorraete.p, leads to a single notification under Vorraete.NR for
 * entries close to expiry. The first test follows the whole path: from the bridge call, through
 * the notification, to the tap that reopens MainActivity on the start page's vorraete anchor. It
 * then reads the list back through the bridge method that the page itself names. The second test
 * checks the window of days, the skipping of bad entries, the wait for the notification
 * permission, and that an entry is reported only once.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class VorraeteTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Gives the date n days from today as yyyy-MM-dd, the form the stored entries use; a negative
     * n gives a past date, so -2 is an item that expired two days ago.
     */
    static String inTagen(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(c.getTime());
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, because the notification is
     * posted from background work; returns null if it never appears.
     */
    static Notification warten(ShadowNotificationManager m, int nr) throws InterruptedException {
        for (int i = 0; i < 100 && m.getNotification(nr) == null; i++) Thread.sleep(50);
        return m.getNotification(nr);
    }

    ShadowNotificationManager meldungen() {
        // The permission is granted before the manager is handed out, because the second test
        // shows that pruefen posts nothing without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void listeAusDerSeiteWirdVomJobGemeldetUndOeffnetVorraete() throws Exception {
        ShadowNotificationManager m = meldungen();
        MainActivity a = MainActivityTest.starten(null);
        // Milch expires tomorrow and Reis in 30 days, so only Milch falls inside the warning
        // window, which gives the singular title and the text "morgen".
        MainActivityTest.bruecke(a).vorraete("{\"warnen\":true,\"liste\":[{\"n\":\"Milch\",\"bis\":\""
                + inTagen(1) + "\"},{\"n\":\"Reis\",\"bis\":\"" + inTagen(30) + "\"}]}");
        Notification n = warten(m, Vorraete.NR);
        assertNotNull(n);
        assertEquals("Vorrat läuft bald ab", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Milch (morgen). Jetzt verbrauchen und neu kaufen.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent, so the target class and the extras of a tap
        // can be checked without performing it.
        Intent tipp = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tipp.getComponent().getClassName());
        assertTrue(tipp.getBooleanExtra("vorraete", false));
        // The tap opens the start page's Vorräte section, and the bridge call it reads gives the list.
        MainActivity b = MainActivityTest.starten(tipp);
        assertEquals(Werkzeuge.START + "#vorraete", shadowOf(b.web).getLastLoadedUrl());
        String seite = new String(ctx.getAssets().open("start/index.html").readAllBytes(), StandardCharsets.UTF_8);
        // The section's data-quelle attribute names the bridge method the page calls; reading it
        // from the asset ties the test to the real page instead of a fixed method name.
        Matcher q = Pattern.compile("<section id=\"vorraete\">.*?data-quelle=\"(\\w+)\"").matcher(seite);
        assertTrue(q.find());
        MainActivity.GYAOApp bruecke = MainActivityTest.bruecke(b);
        // Invoked by reflection with no arguments on a freshly started activity, so the JSON it
        // returns must come from what the earlier vorraete call stored.
        JSONObject gezeigt = new JSONObject((String) bruecke.getClass().getMethod(q.group(1)).invoke(bruecke));
        assertTrue(gezeigt.getBoolean("warnen"));
        JSONArray liste = gezeigt.getJSONArray("liste");
        assertEquals(2, liste.length());
        assertEquals("Milch", liste.getJSONObject(0).getString("n"));
        assertEquals(inTagen(30), liste.getJSONObject(1).getString("bis"));
    }

    @Test
    public void pruefenMeldetNurNeuesImFensterUndUeberspringtFalsches() throws Exception {
        // Seven entries: expired two days ago, today, in 5 days, in 15 days, a date without zero
        // padding, an empty name and a bare number. Only the first three are reported, so 5 days
        // lies inside the window and 15 lies outside it.
        Vorraete.p(ctx).edit().putBoolean("warnen", true).putString("liste", "[{\"n\":\"Brot\",\"bis\":\""
                + inTagen(-2) + "\"},{\"n\":\"Käse\",\"bis\":\"" + inTagen(0) + "\"},{\"n\":\"Reis\",\"bis\":\""
                + inTagen(5) + "\"},{\"n\":\"Mehl\",\"bis\":\"" + inTagen(15) + "\"},{\"n\":\"Öl\",\"bis\":\"2027-1-1\"},"
                + "{\"n\":\"\",\"bis\":\"" + inTagen(1) + "\"},7]").commit();
        // Without the notification permission nothing is shown, and the entries wait for it.
        Vorraete.pruefen(ctx);
        // The permission is granted only after the first pruefen, so that run must leave the
        // entries unreported for this second run to pick them up.
        ShadowNotificationManager m = meldungen();
        Vorraete.pruefen(ctx);
        Notification n = m.getNotification(Vorraete.NR);
        assertEquals("3 Vorräte laufen bald ab", n.extras.getString(Notification.EXTRA_TITLE));
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Brot (abgelaufen)") && text.contains("Käse (heute)")
                && text.contains("Reis (in 5 Tagen)"));
        // Schon gemeldet: der nächste Lauf meldet nichts mehr.
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll empties the shadow's list, so the null below means pruefen posted nothing new,
        // not that the old notification was left in place.
        Vorraete.pruefen(ctx);
        assertNull(m.getNotification(Vorraete.NR));
        // Ohne Warnung stoppt merken den Job und pruefen meldet nichts.
        Vorraete.merken(ctx, "{\"warnen\":false,\"liste\":[{\"n\":\"Tee\",\"bis\":\"" + inTagen(1) + "\"}]}");
        Vorraete.pruefen(ctx);
        assertNull(m.getNotification(Vorraete.NR));
    }
}
