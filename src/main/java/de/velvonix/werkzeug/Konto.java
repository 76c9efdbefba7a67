/*
 * Stores a single "kunde" flag in the "konto" preferences; angemeldet reads it, defaulting to
 * false, and setzen writes it with apply.
 */
package de.velvonix.werkzeug;

import android.content.Context;

/**
 * Merkt, ob auf diesem Gerät ein Kundenkonto angemeldet ist.
 */
final class Konto {

    private Konto() {
    }

    static boolean angemeldet(Context context) {
        return context.getSharedPreferences("konto", Context.MODE_PRIVATE).getBoolean("kunde", false);
    }

    static void setzen(Context context, boolean angemeldet) {
        context.getSharedPreferences("konto", Context.MODE_PRIVATE).edit().putBoolean("kunde", angemeldet).apply();
    }
}
