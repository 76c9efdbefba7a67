/*
 * Tests the in-app update flow against files written under target/app-server. updatePruefen finds
 * version.json and its APK, and updateLaden downloads the APK and hands it to the package
 * installer. Install results arrive as broadcasts to Update.Antwort, which move the state reported
 * by the bridge's update() JSON. A missing version file must show "fehler" for a check started
 * through the bridge, while Update.pruefen with true ends quietly in "still".
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder where the tests write the version.json and gyao-werkzeug.apk that the update check is
     * expected to find.
     */
    final File ordner = new File("target/app-server");

    /**
     * Polls for about ten seconds until "zustand" differs from the given state, then returns the
     * current JSON, which may still hold that state.
     */
    static JSONObject zustand(MainActivity.GYAOApp b, String nicht) throws Exception {
        for (int i = 0; i < 200 && new JSONObject(b.update()).getString("zustand").equals(nicht); i++) Thread.sleep(50);
        return new JSONObject(b.update());
    }

    @Test
    public void neueVersionWirdGefundenGeladenUndInstalliert() throws Exception {
        ordner.mkdirs();
        Files.write(new File(ordner, "version.json").toPath(),
                "{\"lauf\":99,\"version\":\"2.0\",\"neu\":\"Neue Karten\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ordner, "gyao-werkzeug.apk").toPath(), new byte[1234]);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // Starting the activity runs its own check; waiting until it has written "zustand" keeps
        // it from overwriting the manual check's result.
        SendungenTest.warten(() -> Update.p(app).contains("zustand"));
        b.updatePruefen();
        JSONObject z = zustand(b, "pruefe");
        assertEquals("neu", z.getString("zustand"));
        assertEquals("2.0", z.getString("version"));
        assertEquals("Neue Karten", z.getString("text"));
        // The size reported is the 1234-byte APK written above.
        assertEquals(1234, z.getLong("groesse"));

        b.updateLaden();
        // The download ends in the installer session's commit; Robolectric's installer answers at
        // once without a status, which Antwort takes as a failure.
        for (int i = 0; i < 200 && new JSONObject(b.update()).getString("zustand").equals("laedt"); i++) {
            Thread.sleep(50);
            // Idling lets the installer's answer reach Update.Antwort and end the "laedt" state.
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Installieren ging nicht (null).", new JSONObject(b.update()).getString("meldung"));
        Intent frage = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // An answer asking for user action returns the state to "neu" and starts the confirmation
        // activity carried in EXTRA_INTENT.
        app.sendBroadcast(new Intent(app, Update.Antwort.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, frage));
        ShadowLooper.idleMainLooper();
        assertEquals("neu", new JSONObject(b.update()).getString("zustand"));
        assertEquals(frage.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // A success answer returns the state to "still".
        app.sendBroadcast(new Intent(app, Update.Antwort.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        ShadowLooper.idleMainLooper();
        assertEquals("still", new JSONObject(b.update()).getString("zustand"));
    }

    @Test
    public void ohneVersionsdateiMeldetDieSucheEinenFehlerUndDerHintergrundSchweigt() throws Exception {
        new File(ordner, "version.json").delete();
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // The start's own background check ends first.
        SendungenTest.warten(() -> Update.p(app).contains("zustand"));
        b.updatePruefen();
        assertEquals("fehler", zustand(b, "pruefe").getString("zustand"));
        // Called with true, the same check ends in "still" rather than "fehler", even though the
        // file is missing.
        Update.pruefen(app, true);
        for (int i = 0; i < 200 && !new JSONObject(b.update()).getString("zustand").equals("still"); i++) Thread.sleep(50);
        assertEquals("still", new JSONObject(b.update()).getString("zustand"));
    }
}
