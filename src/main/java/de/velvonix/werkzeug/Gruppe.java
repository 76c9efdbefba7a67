/*
 * Keeps the state of one location-sharing group in a private preferences file and talks to a
 * JSON-over-POST service to found, join, refresh, admit, leave and upload positions. Names, the
 * group name and positions are AES-GCM encrypted with the group key before sending and decrypted
 * again in standLesen. Most actions run on a background thread via imHintergrund, write their
 * outcome into preferences (member list, error text, busy flag) and then run the neu callback so
 * the interface can reread json. Service replies go through antwort, which can wipe all state via
 * vergessen.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Standort-Gruppen auf der Karte
 * <p>
 * Namen und Standorte gehen mit AES-GCM verschlüsselt an den Dienst.
 * Den Schlüssel kennt nur, wer den Einladungslink hat.
 */
final class Gruppe
{
	/** Wohin die Aufrufe gehen */
	static final String ZIEL = "https://dienst.example/gruppe";

	/** Anfang des Einladungslinks; dahinter stehen Kennung und Schlüssel der Gruppe */
	static final String LINK = "https://dienst.example/g#";

	/** Der Kanal, über den Anfragen und Zulassungen ankommen */
	static final String KANAL = "gruppe_frage";

	/**
	 * One generator serves ids, tokens, keys and every GCM nonce.
	 */
	private static final SecureRandom ZUFALL = new SecureRandom();

	/** Kennung der Gruppe, ein Punkt, dann der Schlüssel */
	private static final Pattern CODE = Pattern.compile(
		"([A-Za-z0-9_-]{22})\\.([A-Za-z0-9_-]{43})");

	/** Wird aufgerufen, wenn sich der Stand geändert hat */
	static volatile Runnable neu;

	static SharedPreferences p(Context c)
	{
		// Keys used here are gid, key, mid, tok, adm, gname, wartet, teilen, fehler, laeuft,
		// stand, zuletzt, gesendet and gemeldet.
		return c.getSharedPreferences("gruppe", Context.MODE_PRIVATE);
	}

	/**
	 * @return ob man gerade in einer Gruppe ist
	 */
	static boolean drin(Context c)
	{
		// Membership is derived only from a non-empty stored gid.
		return !p(c).getString("gid", "").isEmpty();
	}

	/**
	 * @return ob man die Gruppe gegründet hat
	 */
	static boolean admin(Context c)
	{
		return !p(c).getString("adm", "").isEmpty();
	}

	/** Ob der eigene Standort gerade geteilt werden soll */
	static boolean teilen(Context c)
	{
		// Sharing defaults to on until teilenSetzen turns it off.
		return p(c).getBoolean("teilen", true);
	}

	/** Ob die App den genauen Standort lesen darf */
	static boolean darf(Context c)
	{
		return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED;
	}

	private static void melden()
	{
		Runnable gemerkt = neu;
		if (gemerkt != null) gemerkt.run();
	}

	/** Base64 für Adressen, ohne Umbruch und Auffüllung */
	static String b64(byte[] bytes)
	{
		// Without padding, 16 bytes give 22 characters and 32 bytes give 43, the lengths the CODE
		// pattern expects.
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	static byte[] unb64(String in)
	{
		return Base64.decode(in, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * @param bytes Anzahl zufälliger Bytes
	 * @return die Bytes als Base64
	 */
	static String zufall(int bytes)
	{
		byte[] b = new byte[bytes];
		ZUFALL.nextBytes(b);
		return b64(b);
	}

	/** Verschlüsselt; vorn steht die Nonce */
	static String zu(byte[] schluessel, String klartext) throws Exception
	{
		// A fresh 12-byte nonce per message is prefixed to the output, giving nonce, then
		// ciphertext, then the 16-byte tag that doFinal appends.
		byte[] nonce = new byte[12];
		ZUFALL.nextBytes(nonce);
		Cipher u = Cipher.getInstance("AES/GCM/NoPadding");
		u.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(schluessel, "AES"),
			new GCMParameterSpec(128, nonce));
		byte[] geheim = u.doFinal(klartext.getBytes(StandardCharsets.UTF_8));
		byte[] paket = new byte[nonce.length + geheim.length];
		System.arraycopy(nonce, 0, paket, 0, nonce.length);
		System.arraycopy(geheim, 0, paket, nonce.length, geheim.length);
		return b64(paket);
	}

	/**
	 * Entschlüsseln
	 * @return der Klartext, null, wenn es nicht ging
	 */
	static String auf(byte[] schluessel, String in)
	{
		try
		{
			byte[] paket = unb64(in);
			// 29 bytes is the 12-byte nonce, the 16-byte tag and at least one byte of ciphertext;
			// anything shorter is refused.
			if (paket.length < 29) return null;
			Cipher u = Cipher.getInstance("AES/GCM/NoPadding");
			u.init(Cipher.DECRYPT_MODE, new SecretKeySpec(schluessel, "AES"),
				new GCMParameterSpec(128, paket, 0, 12));
			// doFinal checks the tag, so a wrong key or altered data throws and ends up as null in
			// the catch.
			return new String(u.doFinal(paket, 12, paket.length - 12),
				StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Der Schlüssel der Gruppe */
	private static byte[] key(Context c)
	{
		return unb64(p(c).getString("key", ""));
	}

	/**
	 * Findet Kennung und Schlüssel in einem Code oder Link
	 * @return beide, oder null
	 */
	static String[] code(String eingabe)
	{
		if (eingabe == null) return null;
		// find rather than matches lets the code sit anywhere in the input, for example after the
		// # of the full link.
		Matcher m = CODE.matcher(eingabe.trim());
		return m.find() ? new String[]{ m.group(1), m.group(2) } : null;
	}

	/** Der Einladungslink */
	static String link(Context c)
	{
		SharedPreferences s = p(c);
		// Gives the same gid.key form that CODE parses back in code.
		return LINK + s.getString("gid", "") + "." + s.getString("key", "");
	}

	/**
	 * @return der eigene Spitzname oder ein Ersatz
	 */
	static String meinName(Context c)
	{
		String n = Einstellungen.p(c).getString("spitzname", "").trim();
		return n.isEmpty() ? "Ohne Namen" : n;
	}

	/** Der Stand für die Oberfläche */
	static String json(Context c)
	{
		SharedPreferences s = p(c);
		try
		{
			// Fields outside the group are always present, and group fields are added only while
			// drin holds; any JSON failure yields "{}".
			JSONObject o = new JSONObject()
				.put("drin", drin(c))
				.put("darf", darf(c))
				.put("ich", Einstellungen.p(c).getString("spitzname", ""));
			String fehler = s.getString("fehler", "");
			if (!fehler.isEmpty()) o.put("fehler", fehler);
			if (s.getBoolean("laeuft", false)) o.put("laeuft", true);
			if (!drin(c)) return o.toString();

			o.put("name", s.getString("gname", ""))
				.put("admin", admin(c))
				.put("wartet", s.getBoolean("wartet", false))
				.put("teilen", teilen(c))
				.put("link", link(c))
				.put("zuletzt", s.getLong("zuletzt", 0))
				.put("gesendet", s.getLong("gesendet", 0))
				.put("mid", s.getString("mid", ""))
				.put("mitglieder", new org.json.JSONArray(s.getString("stand", "[]")));
			return o.toString();
		}
		catch (Exception e)
		{
			return "{}";
		}
	}

	/**
	 * Schickt den Auftrag an den Dienst
	 * @return die Antwort, mit dem HTTP-Status unter "_code"
	 */
	private static JSONObject senden(JSONObject auftrag) throws Exception
	{
		// Network or I/O failures propagate as exceptions, while HTTP error statuses are returned
		// as data under "_code".
		HttpURLConnection c = (HttpURLConnection)
			new URL(ZIEL).openConnection();
		c.setRequestMethod("POST");
		c.setConnectTimeout(10000);
		c.setReadTimeout(15000);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("Origin", "https://www.app.example");
		try (OutputStream aus = c.getOutputStream())
		{
			aus.write(auftrag.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		// Statuses from 400 up are read from the error stream, which may be null, in which case
		// the body counts as "{}".
		InputStream rueck = code >= 400 ? c.getErrorStream() : c.getInputStream();
		String text = rueck == null ? "{}"
			: new String(Zwischenspeicher.lesenAlles(rueck), StandardCharsets.UTF_8);
		c.disconnect();

		JSONObject r;
		try
		{
			// A body that isn't JSON becomes an empty object so callers can still read "_code".
			r = new JSONObject(text);
		}
		catch (Exception e)
		{
			r = new JSONObject();
		}
		return r.put("_code", code);
	}

	/** Auftrag mit den eigenen Zugangsdaten */
	private static JSONObject zugang(Context c, String was) throws Exception
	{
		SharedPreferences s = p(c);
		JSONObject o = new JSONObject()
			.put("was", was)
			.put("gid", s.getString("gid", ""))
			.put("mid", s.getString("mid", ""))
			.put("tok", s.getString("tok", ""));
		// The admin secret is only attached for the founder.
		if (admin(c)) o.put("adm", s.getString("adm", ""));
		return o;
	}

	/** Läuft in einem eigenen Faden; solange ist "laeuft" gesetzt */
	private static void imHintergrund(Context c, Runnable was)
	{
		Context a = c.getApplicationContext();
		// The busy flag is set before the thread starts and cleared in finally, so the interface
		// sees the end even if the task throws.
		p(a).edit().putBoolean("laeuft", true).apply();
		melden();
		new Thread(() ->
		{
			try
			{
				was.run();
			}
			finally
			{
				p(a).edit().putBoolean("laeuft", false).apply();
				melden();
			}
		}).start();
	}

	/** "" = kein Fehler */
	private static void fehler(Context c, String text)
	{
		p(c).edit().putString("fehler", text).apply();
	}

	/**
	 * Vergisst alles über die Gruppe, auch den Schlüssel
	 * @param grund was danach als Fehler angezeigt wird
	 */
	static void vergessen(Context c, String grund)
	{
		// clear removes everything including the key before the reason is written back as the only
		// remaining entry.
		p(c).edit().clear().putString("fehler", grund == null ? "" : grund).apply();
		GruppeDienst.wecken(c);

		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// NR_FRAGE is the single id used for both join requests and the admission notice.
		if (nm != null) nm.cancel(GruppeDienst.NR_FRAGE);
	}

	/** Gruppe anlegen */
	static void gruenden(Context c, String name)
	{
		Context a = c.getApplicationContext();
		name = name == null ? "" : name.trim();
		// Names must be 1 to 40 characters after trimming; other input is dropped silently, as is
		// founding while already in a group.
		if (name.isEmpty() || name.length() > 40) return;
		if (drin(a)) return;

		String gname = name;
		imHintergrund(a, () ->
		{
			try
			{
				// 16 bytes of gid give the 22 characters CODE expects, and 32 bytes of key make an
				// AES-256 key; 12 bytes of mid give the 16 characters zulassen checks for.
				String gid = zufall(16);
				String key = zufall(32);
				String mid = zufall(12);
				String tok = zufall(32);
				String adm = zufall(32);
				byte[] k = unb64(key);

				JSONObject r = senden(new JSONObject()
					.put("was", "gruenden").put("gid", gid).put("mid", mid)
					.put("tok", tok).put("adm", adm)
					.put("gn", zu(k, gname)).put("n", zu(k, meinName(a))));

				if (r.getInt("_code") != 200)
				{
					fehler(a, "Das hat nicht geklappt (" + r.optString("fehler",
						"" + r.getInt("_code")) + "). Versuch es gleich noch einmal.");
					return;
				}
				// Credentials are stored only after a 200, and clear first removes leftovers such
				// as gemeldet or an old stand.
				p(a).edit().clear()
					.putString("gid", gid).putString("key", key).putString("mid", mid)
					.putString("tok", tok).putString("adm", adm).putString("gname", gname)
					.putBoolean("wartet", false).putBoolean("teilen", true).apply();
				// Must come after the edit above, because standLesen reads the key from
				// preferences.
				standLesen(a, r);
				GruppeDienst.wecken(a);
			}
			catch (IOException e)
			{
				fehler(a, "Kein Netz. Zum Gründen braucht es einmal Netz.");
			}
			catch (Exception e)
			{
				fehler(a, "Das hat nicht geklappt (" + e.getMessage() + ").");
			}
		});
	}

	/**
	 * Beitreten
	 * @param link der Einladungslink oder nur der Code daraus
	 */
	static void beitreten(Context c, String link)
	{
		Context a = c.getApplicationContext();
		String[] z = code(link);
		// Parse errors and the already-a-member cases are handled on the calling thread without
		// setting the busy flag.
		if (z == null)
		{
			fehler(a, "Diesen Link kann ich nicht lesen. Lass ihn dir bitte noch einmal schicken.");
			melden();
			return;
		}
		if (drin(a))
		{
			// Rejoining the same group only clears the error.
			if (z[0].equals(p(a).getString("gid", "")))
			{
				fehler(a, "");
				melden();
			}
			else
			{
				fehler(a, "Du bist schon in einer Gruppe. Verlass sie erst, dann kannst du der neuen beitreten.");
				melden();
			}
			return;
		}

		imHintergrund(a, () ->
		{
			try
			{
				String mid = zufall(12);
				String tok = zufall(32);
				byte[] k = unb64(z[1]);

				JSONObject r = senden(new JSONObject()
					.put("was", "beitreten").put("gid", z[0]).put("mid", mid)
					.put("tok", tok).put("n", zu(k, meinName(a))));

				int code = r.getInt("_code");
				if (code == 404)
				{
					fehler(a, "Diese Gruppe gibt es nicht (mehr).");
					return;
				}
				if (code == 409)
				{
					fehler(a, "Die Gruppe ist voll (höchstens 30).");
					return;
				}
				if (code != 200)
				{
					fehler(a, "Das hat nicht geklappt (" + r.optString("fehler",
						"" + code) + ").");
					return;
				}

				// Decrypting the group name checks that the link's key fits the group; on failure
				// nothing is stored.
				String gname = auf(k, r.optString("gn", ""));
				if (gname == null)
				{
					fehler(a, "Der Link passt nicht zur Gruppe. Lass ihn dir bitte noch einmal schicken.");
					return;
				}
				p(a).edit().clear()
					.putString("gid", z[0]).putString("key", z[1]).putString("mid", mid)
					.putString("tok", tok).putString("gname", gname)
					.putBoolean("wartet", r.optBoolean("wartet", true))
					.putBoolean("teilen", true).apply();
				GruppeDienst.wecken(a);
			}
			catch (IOException e)
			{
				fehler(a, "Kein Netz. Zum Beitreten braucht es einmal Netz.");
			}
			catch (Exception e)
			{
				fehler(a, "Das hat nicht geklappt (" + e.getMessage() + ").");
			}
		});
	}

	/** Holt den Stand der Gruppe in einem eigenen Faden */
	static void auffrischen(Context c)
	{
		Context a = c.getApplicationContext();
		if (!drin(a)) return;
		// Unlike imHintergrund this leaves the busy flag alone, and melden runs whether or not the
		// request succeeded.
		new Thread(() ->
		{
			try
			{
				antwort(a, senden(zugang(a, "stand")));
			}
			catch (Exception e)
			{ /* ohne Netz bleibt der alte Stand */ }
			melden();
		}).start();
	}

	/**
	 * Schickt den eigenen Standort verschlüsselt an die Gruppe
	 * @param loc der Standort
	 */
	static void ortSenden(Context c, Location loc)
	{
		// Does network I/O on the calling thread, which Android forbids on the main thread.
		if (!drin(c)) return;
		try
		{
			JSONObject pos = new JSONObject()
				.put("a", Math.round(loc.getLatitude() * 1e6) / 1e6)
				.put("o", Math.round(loc.getLongitude() * 1e6) / 1e6)
				.put("g", Math.round(loc.hasAccuracy() ? loc.getAccuracy() : 0))
				.put("t", loc.getTime());

			JSONObject r = senden(zugang(c, "ort").put("d", zu(key(c), pos.toString())));
			// The last-sent time is only updated once the position was accepted while not waiting
			// for admission.
			if (r.getInt("_code") == 200 && !r.optBoolean("wartet", false))
			{
				p(c).edit().putLong("gesendet", System.currentTimeMillis()).apply();
			}
			antwort(c, r);
		}
		catch (Exception e)
		{
			// ohne Netz wird es beim nächsten Mal wieder versucht
		}
		melden();
	}

	/**
	 * Wertet eine Antwort des Dienstes aus
	 * <p>
	 * 410: man ist nicht mehr Mitglied; 404 mit "keine-gruppe": die Gruppe
	 * gibt es nicht mehr. Andere Fehler werden übergangen.
	 */
	private static void antwort(Context c, JSONObject r) throws Exception
	{
		int code = r.getInt("_code");
		if (code == 410)
		{
			// The founder gets no message; a waiting member learns they were not admitted, anyone
			// else that they were removed.
			vergessen(c, admin(c) ? ""
				: p(c).getBoolean("wartet", false)
				? "Der Gründer hat dich nicht zugelassen."
				: "Du bist nicht mehr in der Gruppe.");
			return;
		}
		if (code == 404 && "keine-gruppe".equals(r.optString("fehler")))
		{
			vergessen(c, "Die Gruppe wurde aufgelöst.");
			return;
		}
		// Other failures keep the stored state unchanged.
		if (code != 200) return;

		// While waiting the service sends no member list, so only the waiting flag and time are
		// stored.
		if (r.optBoolean("wartet", false))
		{
			p(c).edit().putBoolean("wartet", true)
				.putLong("zuletzt", System.currentTimeMillis()).apply();
			return;
		}

		// Read before standLesen, which resets "wartet" to false; true here means the member was
		// just admitted.
		boolean warWartend = p(c).getBoolean("wartet", false);
		standLesen(c, r);
		if (warWartend) zugelassenMelden(c);
	}

	/** Entschlüsselt Namen und Standorte der Mitglieder und meldet neue Beitrittsanfragen */
	private static void standLesen(Context c, JSONObject r) throws Exception
	{
		byte[] k = key(c);
		org.json.JSONArray mitglieder = r.optJSONArray("mitglieder");
		org.json.JSONArray stand = new org.json.JSONArray();
		Set<String> wartend = new HashSet<>();
		String wartende = "";
		boolean neuWartend = false;

		if (mitglieder != null) for (int i = 0; i < mitglieder.length(); i++)
		{
			JSONObject m = mitglieder.getJSONObject(i);
			JSONObject eintrag = new JSONObject();

			// Namen werden auf 30 Zeichen gekürzt, unlesbare als "?" gezeigt
			String n = auf(k, m.optString("n", ""));
			eintrag.put("m", m.optString("m"))
				.put("name", n == null ? "?" : n.length() > 30 ? n.substring(0, 30) : n);
			if (m.optBoolean("ich")) eintrag.put("ich", true);
			if (m.optBoolean("w"))
			{
				eintrag.put("w", true);
				wartend.add(m.optString("m"));
				// Holds the name of the last waiting member seen; it is only shown when exactly
				// one member waits.
				wartende = eintrag.optString("name");
			}

			// Members without a readable position get no lat, lon, g or t; the shown time comes
			// from the service's "t" field, not the encrypted one.
			String d = m.has("d") ? auf(k, m.optString("d")) : null;
			if (d != null)
			{
				JSONObject p = new JSONObject(d);
				eintrag.put("lat", p.optDouble("a")).put("lon", p.optDouble("o"))
					.put("g", p.optInt("g")).put("t", m.optLong("t"));
			}
			stand.put(eintrag);
		}

		// All updates, including the new gemeldet set below, go out in one apply.
		SharedPreferences.Editor e = p(c).edit()
			.putString("stand", stand.toString())
			.putLong("zuletzt", System.currentTimeMillis())
			.putBoolean("wartet", false)
			.putString("fehler", "");

		// Gemeldet wird nur, wenn jemand wartet, der noch nicht gemeldet wurde
		Set<String> bekannt = new HashSet<>(
			p(c).getStringSet("gemeldet", new HashSet<>()));
		for (String m : wartend) if (!bekannt.contains(m)) neuWartend = true;
		// Storing the current waiting set means someone who stopped waiting and asks again later
		// is reported again.
		e.putStringSet("gemeldet", wartend).apply();

		NotificationManager nm = (NotificationManager)
			c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return;
		// Example: gemeldet {A} and waiting {A, B} notifies "2 Leute"; waiting {A} alone leaves
		// any existing notice as it is; nobody waiting removes it.
		if (wartend.isEmpty()) nm.cancel(GruppeDienst.NR_FRAGE);
		else if (neuWartend) nm.notify(GruppeDienst.NR_FRAGE, frage(c,
			"Gruppe \u201e" + p(c).getString("gname", "") + "\u201c",
			(wartend.size() == 1
				? "\u201e" + wartende + "\u201c m\u00f6chte in deine Gruppe."
				: wartend.size() + " Leute m\u00f6chten in deine Gruppe.")
			+ " Tippe, um zuzulassen."));
	}

	/** Meldet, dass man in die Gruppe zugelassen wurde */
	private static void zugelassenMelden(Context c)
	{
		NotificationManager nm = (NotificationManager)
			c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) nm.notify(GruppeDienst.NR_FRAGE, frage(c,
			"Du bist drin", "Du bist jetzt in der Gruppe \u201e"
				+ p(c).getString("gname", "") + "\u201c."));
	}

	/** Baut eine Mitteilung im Kanal der Gruppe, die die App öffnet */
	private static Notification frage(Context c, String titel, String text)
	{
		NotificationManager nm = (NotificationManager)
			c.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created on first use.
		if (nm != null && nm.getNotificationChannel(KANAL) == null)
		{
			NotificationChannel k = new NotificationChannel(KANAL, "Gruppe: Beitritt",
				NotificationManager.IMPORTANCE_HIGH);
			k.setDescription("Meldet sich, wenn jemand in deine Gruppe möchte oder du zugelassen wurdest.");
			nm.createNotificationChannel(k);
		}

		Intent ziel = new Intent(c, MainActivity.class)
			.setAction("gruppe").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification.Builder b = new Notification.Builder(c, KANAL);
		return b.setSmallIcon(R.drawable.benachrichtigung).setContentTitle(titel)
			.setContentText(text)
			.setStyle(new Notification.BigTextStyle().bigText(text))
			.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(c,
				21, ziel,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
	}

	/**
	 * Lässt ein wartendes Mitglied zu oder lehnt es ab; nur für den Gründer
	 */
	static void zulassen(Context c, String ziel, boolean annehmen)
	{
		Context a = c.getApplicationContext();
		// The target must look like a mid: 16 URL-safe characters, the length zufall(12) gives.
		if (!admin(a) || ziel == null
			|| !ziel.matches("[A-Za-z0-9_-]{16}")) return;
		imHintergrund(a, () ->
		{
			try
			{
				SharedPreferences s = p(a);
				JSONObject r = senden(new JSONObject()
					.put("was", annehmen ? "zulassen" : "ablehnen")
					.put("gid", s.getString("gid", "")).put("adm", s.getString("adm", ""))
					.put("ziel", ziel));
				if (r.getInt("_code") == 200)
				{
					// Refreshes in the same background thread, so the busy flag stays on until the
					// new member list is stored.
					auffrischenJetzt(a);
				}
				else if (r.getInt("_code") == 404
					&& "keine-gruppe".equals(r.optString("fehler")))
				{
					vergessen(a, "Die Gruppe wurde aufgelöst.");
				}
				else fehler(a, "Das hat nicht geklappt. Hast du Netz?");
			}
			catch (Exception e)
			{
				fehler(a, "Kein Netz. Versuch es gleich noch einmal.");
			}
		});
	}

	/**
	 * Synchronous form of auffrischen without melden; zulassen's imHintergrund wrapper runs melden
	 * afterwards.
	 */
	private static void auffrischenJetzt(Context c)
	{
		try
		{
			antwort(c, senden(zugang(c, "stand")));
		}
		catch (Exception e)
		{ /* ohne Netz bleibt der alte Stand */ }
	}

	/** Verlässt die Gruppe; der Gründer löst sie dabei auf */
	static void verlassen(Context c)
	{
		Context a = c.getApplicationContext();
		if (!drin(a)) return;
		boolean admin = admin(a);

		// Den Auftrag packen, solange die Zugangsdaten noch da sind
		JSONObject auftrag;
		try
		{
			SharedPreferences s = p(a);
			// The founder dissolves the group with the admin secret, while others leave with their
			// own credentials.
			auftrag = admin
				? new JSONObject().put("was", "aufloesen")
					.put("gid", s.getString("gid", ""))
					.put("adm", s.getString("adm", ""))
				: zugang(a, "verlassen");
		}
		catch (Exception e)
		{
			return;
		}
		// Local state is cleared at once, whatever the service later replies.
		vergessen(a, "");
		melden();

		new Thread(() ->
		{
			// Bis zu drei Versuche, dazwischen 20 Sekunden Pause
			for (int i = 0; i < 3; i++) try
			{
				senden(auftrag);
				return;
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(20000);
				}
				catch (InterruptedException e2)
				{
					return;
				}
			}
		}).start();
	}

	/** Schaltet das Teilen des eigenen Standorts an oder aus */
	static void teilenSetzen(Context c, boolean an)
	{
		p(c).edit().putBoolean("teilen", an).apply();
		// Wakes the service so it picks up the new setting.
		GruppeDienst.wecken(c);
		melden();
	}

	static void fehlerWeg(Context c)
	{
		fehler(c, "");
	}

	/**
	 * Erzeugt den QR-Code des Einladungslinks
	 * @return das Bild als data-URL, "" ohne Gruppe oder bei Fehlern
	 */
	static String qr(Context c)
	{
		if (!drin(c)) return "";
		try
		{
			Map<EncodeHintType, Object> hinweise = new EnumMap<>(EncodeHintType.class);
			hinweise.put(EncodeHintType.MARGIN, 2);
			hinweise.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			// Width and height 0 make the library return the smallest matrix, one cell per module
			// including the 2-module margin.
			BitMatrix m = new QRCodeWriter()
				.encode(link(c), BarcodeFormat.QR_CODE, 0, 0, hinweise);

			int spalten = m.getWidth();
			int zeilen = m.getHeight();
			// Integer scaling keeps modules sharp, e.g. 37 cells give 600 / 37 = 16 pixels each,
			// so 592 pixels wide.
			int punkte = Math.max(1, 600 / spalten);
			int breit = spalten * punkte, hoch = zeilen * punkte;
			Bitmap bild = Bitmap.createBitmap(breit, hoch, Bitmap.Config.ARGB_8888);
			int[] farben = new int[breit * hoch];
			for (int y = 0; y < hoch; y++)
				for (int x = 0; x < breit; x++)
					farben[y * breit + x] = m.get(x / punkte, y / punkte)
						? Color.BLACK : Color.WHITE;
			bild.setPixels(farben, 0, breit, 0, 0, breit, hoch);

			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			bild.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The data URL uses standard Base64, not the URL-safe form used for the service.
			return "data:image/png;base64," + Base64.encodeToString(
				out.toByteArray(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * @return der Text einer Einladung mit Link
	 */
	static String einladungsText(Context c)
	{
		// A fixed German locale keeps the formatting independent of the device setting.
		return String.format(java.util.Locale.GERMANY,
			"Komm in meine Gruppe „%s“ in der App Werkzeugkasten"
				+ " – dann sehen wir uns gegenseitig auf der Karte: %s",
			p(c).getString("gname", ""), link(c));
	}
}
