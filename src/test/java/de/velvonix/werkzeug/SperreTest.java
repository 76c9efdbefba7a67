/*
 * Tests the screen lock overlay. Tapping the lock button turns the lock on, keeps the screen awake
 * and adds a cover that swallows touches and the back key. Holding the cover's ring for two
 * seconds removes the cover again.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SperreTest {

    /**
     * True while the window has FLAG_KEEP_SCREEN_ON set.
     */
    static boolean wach(MainActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Sends one touch of the given action at (5, 5), stamped with the current uptime, so hold
     * timing runs from now.
     */
    static void beruehren(View v, int art) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, art, 5, 5, 0));
    }

    @Test
    public void schlossSperrtUndHaltenEntsperrt() {
        MainActivity a = MainActivityTest.starten(null);
        View schloss = null;
        // The lock button is the second child of the last LinearLayout directly under wurzel.
        for (int i = 0; i < a.wurzel.getChildCount(); i++)
            if (a.wurzel.getChildAt(i) instanceof LinearLayout) schloss = ((ViewGroup) a.wurzel.getChildAt(i)).getChildAt(1);
        int vorher = a.wurzel.getChildCount();
        schloss.performClick();
        assertTrue(a.sperre.an);
        assertTrue(wach(a));
        // The cover is appended as the new last child, at the old child count.
        ViewGroup decke = (ViewGroup) a.wurzel.getChildAt(vorher);
        assertEquals(vorher + 1, a.wurzel.getChildCount());
        // Die Decke schluckt alles, zurück bleibt auf der Seite.
        assertTrue(decke.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0)));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        View ring = decke.getChildAt(0);
        // Zwei Sekunden gehalten: entsperrt, die Decke ist weg und der Schirm darf wieder aus.
        beruehren(ring, MotionEvent.ACTION_DOWN);
        // Advances the main looper 2200 ms with no lift event, which is past the two-second hold.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        assertFalse(a.sperre.an);
        assertEquals(vorher, a.wurzel.getChildCount());
        assertFalse(wach(a));
    }
}
