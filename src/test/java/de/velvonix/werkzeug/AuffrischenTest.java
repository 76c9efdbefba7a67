package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        MainActivityTest.netz(app, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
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
        SendungenTest.warten(() -> zeit(zs, kachel) != alt);
        assertTrue(zeit(zs, kachel) > alt);
    }
}
