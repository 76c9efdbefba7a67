package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AuffrischenTest {

    final Application app = RuntimeEnvironment.getApplication();

    long zeit(Zwischenspeicher zs, String url) {
        for (String[] e : zs.eintraege()) if (e[0].equals(url)) return Long.parseLong(e[1]);
        return -1;
    }

    @Test
    public void wochenjobHoltAlteKartenkachelnNeu() throws Exception {
        dienste.Dienste.starten();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wlan = ShadowNetworkCapabilities.newInstance();
        shadowOf(wlan).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wlan).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wlan);
        Zwischenspeicher zs = new Zwischenspeicher(app);
        String kachel = Werkzeuge.SHOP + "/karte/t/3/4/2.png";
        assertEquals(200, zs.laden(kachel, null).code);
        long alt = System.currentTimeMillis() - 40L * 86400000L;
        File[] meta = new File(app.getFilesDir(), "vorrat").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : meta) {
            JSONObject m = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Files.write(f.toPath(), m.put("zeit", alt).toString().getBytes(StandardCharsets.UTF_8));
        }
        MainActivityTest.starten(null);
        for (int i = 0; i < 200 && zeit(zs, kachel) == alt; i++) Thread.sleep(50);
        assertTrue(zeit(zs, kachel) > alt);
    }
}
