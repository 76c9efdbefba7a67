/*
 * Smooths successive location fixes with a scalar Kalman filter that moves latitude and longitude
 * toward each fix but keeps one variance for both. Call neu for each fix and read lat and lon once
 * it has returned true. Between fixes the variance grows by the elapsed seconds times tempo
 * squared, and each fix is weighted by variance divided by variance plus its squared accuracy.
 */
package de.velvonix.werkzeug;

import android.location.Location;

/**
 * Ein kleiner Filter, der einen zappeligen Standort beruhigt
 * <p>
 * Der Filter ist ein eindimensionales Kalman-Filter, der Standort wird
 * also unabhängig in Breiten- und Längengrad geglättet. Übernommen wird
 * nur eine brauchbare Genauigkeit; ein schlechter Wert lässt den
 * bisherigen Stand stehen.
 */
final class Glaetten
{
	/**
	 * Lagewerte, deren Genauigkeit schlechter ist als das (in Metern),
	 * werden verworfen.
	 */
	static final float UNSINN = 100f;

	/** Angenommene Geschwindigkeit, mit der die Unsicherheit je Sekunde wächst */
	private final float tempo;

	/** Geglätteter Standort in Grad */
	private double ost;
	private double nord;

	/** Geschätzte Unsicherheit im Quadrat; negativ, solange noch kein Wert übernommen wurde */
	private double varianz = -1;

	/** Millisekunden des zuletzt übernommenen Werts */
	private long zeit;

	/**
	 * @param tempo angenommene Geschwindigkeit, mit der die Unsicherheit je Sekunde wächst
	 */
	Glaetten(float tempo)
	{
		this.tempo = tempo;
	}

	/** Der Filter beginnt beim nächsten Wert von vorn. */
	void zuruecksetzen()
	{
		varianz = -1;
	}

	/**
	 * Anwenden
	 * @param ortung der neue Lagewert
	 * @return ob der Wert übernommen wurde
	 */
	boolean neu(Location ortung)
	{
		// Accuracy is clamped to at least 3 m so a claimed perfect fix can't take the whole
		// weight, and 30 m is assumed when the fix reports none.
		float genauigkeit = ortung.hasAccuracy()
			? Math.max(ortung.getAccuracy(), 3f) : 30f;
		if (genauigkeit > UNSINN) return false;

		long jetzt = ortung.getElapsedRealtimeNanos() / 1_000_000;
		// Elapsed realtime is zero when the fix doesn't carry it, so wall-clock milliseconds are
		// used instead.
		if (jetzt <= 0) jetzt = System.currentTimeMillis();

		if (varianz < 0)
		{
			ost = ortung.getLongitude();
			nord = ortung.getLatitude();
			varianz = genauigkeit * genauigkeit;
			zeit = jetzt;
			return true;
		}

		long vergangen = jetzt - zeit;
		if (vergangen > 0)
		{
			// Example: 2000 ms at tempo 3 adds 2 * 3 * 3 = 18 to the variance.
			varianz += vergangen / 1000.0 * tempo * tempo;
			zeit = jetzt;
		}
		// Example: variance 100 and accuracy 10 give 100 / 200 = 0.5, so the estimate moves
		// halfway to the new fix and the variance halves to 50.
		double gewicht = varianz / (varianz + genauigkeit * genauigkeit);
		ost += gewicht * (ortung.getLongitude() - ost);
		nord += gewicht * (ortung.getLatitude() - nord);
		varianz *= 1 - gewicht;
		return true;
	}

	/** Geglätteter Standort */
	double lat()
	{
		return nord;
	}

	double lon()
	{
		return ost;
	}
}
