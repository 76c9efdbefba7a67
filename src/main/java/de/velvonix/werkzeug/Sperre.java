/*
 * Locks the screen by laying a full-size FrameLayout over activity.wurzel that swallows every
 * touch, with a Ring placed where the pressed button sat. Holding the ring runs a
 * HALTEN-millisecond animation that fills its arc and, once full, calls entsperren, which removes
 * the overlay. The flag an keeps sperren and entsperren from running twice, and decke, ring and
 * hinweis exist only while locked, so zeigeHinweis and obenHalten do nothing otherwise. While
 * locked the window keeps the screen on; unlocking restores the earlier state unless
 * activity.seiteWach still needs it.
 */
package de.velvonix.werkzeug;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Bildschirmsperre: eine Decke über der Seite, die alle Berührungen schluckt.
 * Entsperren nur durch 2 Sekunden Halten auf das Schloss.
 */
final class Sperre {

    /** Haltedauer zum Entsperren in Millisekunden. */
    private static final long HALTEN = 2000L;

    private final MainActivity activity;
    /** Ob die Sperre gerade aktiv ist. */
    boolean an;
    /**
     * Whether FLAG_KEEP_SCREEN_ON was already set before locking; entsperren reads it so it does
     * not clear a flag it did not add.
     */
    private boolean warWach;

    /** Hält die Bildschirmsperre als Decke über der Seite. */
    private FrameLayout decke;
    /** Der Ring am Schloss. */
    private Ring ring;
    /** Der kleine Kasten unter dem Schloss, der sagt, was zu tun ist; blendet nach Ruhe aus. */
    private TextView hinweis;

    Sperre(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(52) gives round(143.0) = 143.
     */
    private int dp(float f) {
        return Math.round(f * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Sperrt an der Position des Knöpfchens: der Ring sitzt dort, wo das Schloss gestanden
     * hat. Alles andere im Rahmen wird geschluckt.
     */
    void sperren(View aufKnopf) {
        // A second call while locked returns at once, so no second overlay is stacked.
        if (an) return;
        an = true;
        // Bildschirm bleibt an; der vorherige Zustand wird gemerkt
        warWach = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        decke = new FrameLayout(activity);
        // The listener returns true for every event, so views under the overlay get nothing; only
        // ACTION_DOWN shows the hint, so a swipe flashes it once.
        decke.setClickable(true);
        decke.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) zeigeHinweis();
            return true; // alle Berührungen schlucken
        });

        // Position des Knöpfchens relativ zur Wurzel – der Rahmen deckt den ganzen Schirm
        int[] wurzel = new int[2], knopf = new int[2];
        activity.wurzel.getLocationInWindow(wurzel);
        aufKnopf.getLocationInWindow(knopf);
        // An unmeasured button has width 0, so the ring falls back to 52 dp square.
        int g = aufKnopf.getWidth() > 0 ? aufKnopf.getWidth() : dp(52);
        ring = new Ring(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(g, g, Gravity.TOP | Gravity.START);
        // Window coordinates are made relative to wurzel; the overlay is laid out inside wurzel's
        // left padding, so that padding is also subtracted, e.g. button x 300, root x 0, padding
        // 16 gives a margin of 284.
        lp.leftMargin = knopf[0] - wurzel[0] - activity.wurzel.getPaddingLeft();
        lp.topMargin = knopf[1] - wurzel[1];
        decke.addView(ring, lp);

        hinweis = new TextView(activity);
        hinweis.setText("Gesperrt – halte das Schloss " + (HALTEN / 1000) + " Sekunden gedrückt");
        hinweis.setTextColor(0xFFEFECEC);
        hinweis.setTextSize(14);
        hinweis.setGravity(Gravity.CENTER);
        hinweis.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable hg = new GradientDrawable();
        hg.setColor(0xEE221D18);
        hg.setCornerRadius(dp(22));
        hg.setStroke(dp(1), 0x40EFECEC);
        hinweis.setBackground(hg);
        hinweis.setAlpha(0f);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The hint starts 8 dp below the ring's bottom edge; the side margins keep a long text
        // away from the screen edges.
        hp.topMargin = lp.topMargin + g + dp(8);
        hp.leftMargin = hp.rightMargin = dp(16);
        decke.addView(hinweis, hp);

        // -1 is MATCH_PARENT in both directions, so the overlay covers all of wurzel.
        activity.wurzel.addView(decke, new FrameLayout.LayoutParams(-1, -1));
        activity.sperreGeaendert();
        zeigeHinweis();
    }

    /** Hebt die Sperre auf und entfernt die Decke. */
    void entsperren() {
        if (!an) return;
        an = false;
        if (decke != null) activity.wurzel.removeView(decke);
        decke = null;
        ring = null;
        hinweis = null;
        // The flag is cleared only if it was off before locking and activity.seiteWach does not
        // ask for it.
        if (!warWach && !activity.seiteWach) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception e) { /* Vibration ist ein Schmuck, kein Halt */ }
        activity.sperreGeaendert();
    }

    /** Holt die Decke wieder nach vorn. */
    void obenHalten() { if (decke != null) decke.bringToFront(); }

    /** Blendet den Hinweis an und nach Ruhe wieder aus. */
    void zeigeHinweis() {
        if (hinweis == null) return;
        // Cancelling the running fade lets each touch restart the wait: fully visible at once,
        // then 2.6 s later a 0.5 s fade, about 3.1 s in all.
        hinweis.animate().cancel();
        hinweis.setAlpha(1f);
        hinweis.animate().alpha(0f).setStartDelay(2600).setDuration(500).start();
    }

    /**
     * Der Ring um das Schloss – füllt sich beim Halten.
     */
    private final class Ring extends View {
        private final Paint bogen = new Paint(Paint.ANTI_ALIAS_FLAG), grund = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Drawable bild;
        /**
         * Hold progress from 0 to 1; it sets how much of the arc is drawn.
         */
        private float teil;
        private ValueAnimator lauf;

        Ring(Context c) {
            super(c);
            grund.setColor(0xCC221D18);
            bogen.setColor(0xFFE2B765);
            bogen.setStyle(Paint.Style.STROKE);
            bogen.setStrokeWidth(dp(3));
            bogen.setStrokeCap(Paint.Cap.ROUND);
            bild = c.getDrawable(R.drawable.kopf_schloss_zu);
            if (bild != null) bild.setTint(0xFFE2B765);
            setContentDescription("Gesperrt – 2 Sekunden halten zum Entsperren");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius leaves a 5 dp inset so the 3 dp round-capped stroke is not clipped at the
            // view's edge.
            float m = getWidth() / 2f, rand = getWidth() / 2f - dp(5);
            canvas.drawCircle(m, m, rand, grund);
            r.set(m - rand, m - rand, m + rand, m + rand);
            // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise 360 × teil, so teil
            // 0.5 draws a half circle.
            if (teil > 0) canvas.drawArc(r, -90, 360 * teil, false, bogen);
            if (bild != null) {
                int s = dp(24);
                // The icon is a 24 dp square centred on the ring.
                bild.setBounds((int) (m - s / 2f), (int) (m - s / 2f), (int) (m + s / 2f), (int) (m + s / 2f));
                bild.draw(canvas);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Any earlier animator is cancelled so two runs never feed teil at once.
                    if (lauf != null) lauf.cancel();
                    lauf = ValueAnimator.ofFloat(0, 1).setDuration(HALTEN);
                    lauf.addUpdateListener(a -> {
                        teil = (float) a.getAnimatedValue();
                        invalidate();
                        // Posting runs entsperren on a later pass of the message loop, outside the
                        // animator callback; the guard on an in entsperren keeps a repeated call
                        // harmless.
                        if (teil >= 1) post(Sperre.this::entsperren);
                    });
                    lauf.start();
                    if (hinweis != null) { hinweis.setText("Halten …"); zeigeHinweis(); }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing early cancels the animator before it reaches 1, so no unlock
                    // happens, and teil is reset so the ring empties.
                    if (lauf != null) lauf.cancel();
                    lauf = null;
                    teil = 0;
                    invalidate();
                    // The instruction text comes back only while still locked, since the hold text
                    // replaced it on ACTION_DOWN.
                    if (hinweis != null && an) {
                        hinweis.setText("Gesperrt – halte das Schloss " + (HALTEN / 1000) + " Sekunden gedrückt");
                        zeigeHinweis();
                    }
                    return true;
            }
            // Moves and other actions are also consumed, so the ring keeps the whole gesture.
            return true;
        }
    }
}
