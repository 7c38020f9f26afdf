/*
 * Client for the warehouse server's single JSON endpoint. Most request methods build a JSONObject
 * of fields and pass it to getJSON with an integer operation code. They then hand the reply text
 * to parseServeriVastus together with the code that picks the row parser. getJSON wraps the fields
 * in an envelope from initPäringJSON, which carries user, profile, device and section values read
 * from the shared Seaded and Olekud state, logs the request through LogidViewModel, and posts it
 * as a multipart field named json over one lazily built OkHttpClient shared by all instances.
 * Replies are a bare JSON array or an object with kood, tekst, veanr, väärtus and andmed;
 * parseList routes the andmed list to a typed parser that reads keys case-insensitively, defaults
 * missing values and drops rows it cannot read. Each request blocks the calling thread until the
 * server answers or the read timeout ends it.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.text.format.DateFormat;

import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.DokLisaVue4li;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kasutaja;
import ee.jalbenia.laomees.data.Kaubagrupp;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.Klient;
import ee.jalbenia.laomees.data.KontrollRida;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaoObjektiVue4li;
import ee.jalbenia.laomees.data.Liik;
import ee.jalbenia.laomees.data.Log;
import ee.jalbenia.laomees.data.Muf5uf5t;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.NoppePartii;
import ee.jalbenia.laomees.data.Noppimine;
import ee.jalbenia.laomees.data.OstuPuf5hjus;
import ee.jalbenia.laomees.data.Ostukorv;
import ee.jalbenia.laomees.data.OstukorviKaup;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Paigutuskorraldus;
import ee.jalbenia.laomees.data.Partii;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.data.Probleem;
import ee.jalbenia.laomees.data.ServeriKontroll;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.Sissetulek;
import ee.jalbenia.laomees.data.SissetulekuRida;
import ee.jalbenia.laomees.data.Taara;
import ee.jalbenia.laomees.data.TootmisDokument;
import ee.jalbenia.laomees.data.TootmisRida;
import ee.jalbenia.laomees.data.Veoring;
import ee.jalbenia.laomees.log.LogidViewModel;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Veebiserver {
	/**
	 * Holds the application context rather than the one passed in, so this object does not keep a
	 * shorter-lived component reachable. It stays null when the constructor gets null, and parse
	 * failures then rethrow the original exception instead of the localized format message.
	 */
	Context context = null;
	
	/**
	 * Operation codes sent as op in every request envelope; the same value also selects the row
	 * parser in parseList. The number, not the constant's position, is what the server receives,
	 * so changing or reusing a value changes which server action runs and which parser reads the
	 * reply.
	 */
	public static final int PAIGUTUSED = 1;
	private static final int SALVESTA_PAIGUTUS = 2;
	private static final int JOONKOOD = 3;
	public static final int NOPPEDOKUMENDID = 4;
	private static final int NOPPEDOKUMENDIREAD = 5;
	private static final int NOPPEPARTIID = 6;
	private static final int KOMPLEKTEERI = 7;
	private static final int KASUTAJA = 8;
	private static final int KAUBAÜHIKUD = 9;
	private static final int INVENTUURI_DOKUMENDID = 10;
	private static final int INVENTUURI_DOKUMENDIREAD = 11;
	private static final int SALVESTA_INVENTEERIMINE = 12;
	private static final int SALVESTA_NOPPEDOKUMENT = 13;
	private static final int KAUBAGRUPID = 14;
	private static final int KATALOOGIKAUBAD = 15;
	private static final int LAOAADRESSID = 16;
	private static final int SALVESTA_OSTUKORV = 17;
	private static final int UUS_INVENTUURIRIDA = 18;
	private static final int SALVESTA_PAKKEÜKSUS = 19;
	private static final int TRÜKI_DOKUMENDID = 20;
	public static final int TARNIJAD = 21;
	private static final int SALVESTA_SISSETULEK = 22;
	private static final int SALVESTA_SISSETULEKURIDA = 23;
	public static final int SISSETULEKU_READ = 24;
	public static final int SISSETULEKUD = 25;
	public static final int ALUSDOKUMENDID = 26;
	/**
	 * Declared out of numeric order between 26 and 27; only the value 29 matters on the wire and
	 * in parseList.
	 */
	public static final int ALUSDOKUMENDI_READ = 29;
	public static final int NOPPEPROBLEEMID = 27;
	public static final int PAIGUTUSKORRALDUSED = 28;
	public static final int ALUSTAB_NOPPIMIST = 30;
	public static final int INSTALLIKAS = 31;
	private static final int SALVESTA_LAOSEIS = 32;
	private static final int PRINT_NOPPEDOKUMENT = 33;
	public static final int NOPPIMISED = 34;
	public static final int KUSTUTA_NOPPIMINE = 35;
	public static final int KUSTUTA_SISSETULEKURIDA = 36;
	public static final int KAALUTAARA = 37;
	public static final int PARTIID = 38;
	public static final int VEORINGID = 39;
	public static final int KASUTAJAD = 40;
	private static final int SALVESTA_VEORING = 41;
	private static final int LAOOBJEKTI_TEGEVUS = 42;
	private static final int OTSI = 43;
	private static final int VEORINGI_TELLIMUSED = 44;
	private static final int SALVESTA_VEORINGI_TELLIMUS = 45;
	private static final int VEORINGIDE_ÜHENDAMINE = 46;
	private static final int LOGOUT = 47;
	private static final int VEORINGI_POOLITAMINE = 48;
	private static final int SALVESTA_OSTUKORVI_KAUP = 49;
	private static final int OSTUKORVIKAUBAD = 50;
	private static final int KUSTUTA_OSTUKORVI_KAUP = 51;
	private static final int TÜHISTA_OSTUKORV = 52;
	private static final int LÕPETA_OSTUKORV = 53;
	private static final int TOOTMISLIIGID = 54;
	private static final int TOOTMISDOKUMENDID = 55;
	private static final int TOOTMISREAD = 56;
	private static final int SALVESTA_TOOTMISRIDA = 57;
	private static final int SALVESTA_TOOTMINE = 58;
	private static final int INVENTUURI_LUGEMISED = 59;
	public static final int KUSTUTA_INVENTUURI_LUGEMINE = 60;
	private static final int PRINTIMIS_OBJEKTID = 61;
	private static final int PRINTERID = 62;
	private static final int PRINT = 63;
	private static final int LAOOBJEKTI_VÄLJAD = 64;
	private static final int SALVESTA_LAOOBJEKTI_VÄLJAD = 65;
	private static final int NOPPEDOKUMENDI_ALUSED = 66;
	private static final int NOPPEDOKUMENDI_ALUSE_SISU = 67;
	private static final int OSTUKORVID = 68;
	private static final int OSTUKORVI_LIIGID = 69;
	private static final int OSTUKORVI_ALUSTAMINE = 70;
	private static final int OSTUKORVI_PARTIID = 71;
	private static final int OSTU_PÕHJUSED = 72;
	private static final int LOG = 73;
	private static final int MÕÕDUD = 74;
	private static final int PAIGUTUS_TEAVITUS = 75;
	private static final int SALVESTA_PILT = 76;
	private static final int KUSTUTA_TOOTMISRIDA = 77;
	private static final int VALI_PAIGUTUSKORRALDUS = 78;
	private static final int SALVESTA_KLEEPIMINE = 79;
	private static final int SISSETULEK_ARVELE = 80;
	private static final int SALVESTA_ALUSEKOOD = 81;
	private static final int TÜHISTA_ALUSEKOOD = 82;
	private static final int NOPPEINFO = 83;
	private static final int VASTUVÕTU_PROBLEEMID = 84;
	private static final int ASENDUSKAUBAD = 85;
	private static final int PAIGUTUS_KONTORLL = 86;
	private static final int SALVESTA_ALUSELAOSEIS = 87;
	private static final int SORTEERIMISELE_SAATMINE = 88;
	private static final int KOONDAMINE = 89;
	private static final int SEOTUD_TAARA = 90;
	private static final int SALVESTA_SEOTUD_TAARA = 91;
	private static final int AUTOJUHID = 92;
	private static final int SALVESTA_VARIANTKAUP = 93;
	private static final int KONTROLL_DOKUMENDID = 94;
	private static final int KONTROLL_DOKUMENDI_READ = 95;
	private static final int SALVESTA_KONTROLL_RIDA = 96;
	private static final int KONTROLL_PROBLEEMID = 97;
	private static final int LÕPETA_KONTROLL_DOKUMENT = 98;
	private static final int TEE_KONTROLL = 99;
	private static final int LÕPETA_ETIKETTIMINE = 100;
	private static final int KAUBAD = 101;
	private static final int TÖÖLAUD = 102;
	private static final int NOPPEKÄSUD = 103;
	private static final int SALVESTA_NOPPEKÄSUD = 104;
	private static final int DOK_LISAD = 105;
	private static final int SALVESTA_DOK_LISAD = 106;
	private static final int VASTUVÕTU_AADRESSID = 107;
	private static final int MUUDA_SISSETULEKURIDA = 108;
	private static final int LÕPETA_INVENTUUR = 109;
	private static final int AADRESSI_ALUSTE_VALIK = 110;
	private static final int TÖÖAEG = 111;
	private static final int INVENTUURI_DOKUMENDIREAD_2 = 112;
	private static final int SALVESTA_INVENTUURI_KAUP = 113;
	private static final int PARTIID_2 = 114;
	private static final int SALVESTA_PARTII = 115;
	private static final int INVENTUURI_LUGEMISED_2 = 116;
	
	/**
	 * Negative so it cannot clash with the positive operation codes. Under this code
	 * parseServeriVastus reads an andmed object as a server capability description through
	 * parseServeriKontroll instead of looking for a list inside it.
	 */
	private static final int SERVERI_KONTROLL = -1;
	
	/**
	 * Static, so every Veebiserver instance shares one client and one connection pool. It is
	 * created on first use by getHttpClient and read directly by tühjendaConnectionPool.
	 */
	static OkHttpClient okHttpClient;
	
	/**
	 * Lazy construction on the first request; later calls return the same instance.
	 */
	private static OkHttpClient getHttpClient() {
		if (okHttpClient == null) {
			// The read timeout of 20 seconds bounds how long execute waits between response bytes;
			// the pool keeps at most 5 idle connections, each closed after 20 idle seconds.
			okHttpClient = new OkHttpClient.Builder()
					.readTimeout(20, TimeUnit.SECONDS)
					.connectionPool(new ConnectionPool(5, 20, TimeUnit.SECONDS))
					.build();
		}
		return okHttpClient;
	}
	
	/**
	 * A null argument is accepted and leaves context null, which only changes how parse errors are
	 * reported.
	 */
	public Veebiserver(Context serv) {
		if (serv != null) this.context = serv.getApplicationContext();
	}
	
	/**
	 * Builds the endpoint from the login profile's server address, adding a slash only when the
	 * last character is not one. For example both "host/app" and "host/app/" become
	 * "host/app/laomees.php". Seaded.loginProfiil is read with no null check, so a profile must be
	 * in place before any request.
	 */
	private String getURL() throws Exception {
		String URL = Seaded.loginProfiil.server;
		if (URL.charAt(URL.length()-1) != '/') URL = URL + "/";
		URL = URL + "laomees.php";

		// URL test
		new URL(URL);

		return URL;
	}

	/**
	 * Creates the envelope shared by all requests: op holds the operation code and aeg the device
	 * clock in milliseconds. User id and owner are added only when Seaded.kasutaja is set, so a
	 * login request goes out without them. The warehouse is added only when the user's ladu is
	 * non-empty, and the language only when a keel setting exists.
	 */
	private JSONObject initPäringJSON(int päring) throws JSONException {
		JSONObject jsonReturnData = new JSONObject();
		jsonReturnData.put("op", päring);
		jsonReturnData.put("aeg", System.currentTimeMillis());
		if (Seaded.kasutaja != null) jsonReturnData.put("kasutaja", Seaded.kasutaja.id);
		if (Seaded.kasutaja != null) jsonReturnData.put("omanik", Seaded.kasutaja.omanik);
		if (Seaded.loginProfiil != null) jsonReturnData.put("profiil", Seaded.loginProfiil.omanik);
		jsonReturnData.put("versioon", "565");
		// Device identity as model, brand, manufacturer and product from android.os.Build, joined
		// with colons.
		jsonReturnData.put("model", android.os.Build.MODEL + ":" + android.os.Build.BRAND + ":" + android.os.Build.MANUFACTURER + ":" + android.os.Build.PRODUCT);
		if (Seaded.getSeadistus("keel") != null) jsonReturnData.put("keel", Seaded.getSeadistus("keel"));
		if (Seaded.kasutaja != null && Seaded.kasutaja.ladu.length() > 0) jsonReturnData.put("ladu", Seaded.kasutaja.ladu);
		return jsonReturnData;
	}
	
	/**
	 * Sends one request and returns the raw reply body. The caller's fields go under andmed in the
	 * envelope, a log entry is created before sending and completed afterwards, and the body is
	 * posted as a form field. On a read timeout the connection pool is emptied before the
	 * exception is rethrown. Other failures propagate unchanged.
	 */
	private String getJSON(int päring, JSONObject data) throws Exception {
		JSONObject jsonReturnData = null;
		Log log = null;
		String response = null;
		try {
			jsonReturnData = initPäringJSON(päring);
			// Writes the current section into the caller's own data object, so the object is
			// changed by this call and a reused object carries the section of its latest send.
			data.put("sektsioon", Olekud.sektsioon);
			jsonReturnData.put("andmed", data);

			// parooli logisse ei kirjutata
			JSONObject logiJSON = jsonReturnData;
			if (data.has("parool")) {
				// The toString-and-reparse round trip makes an independent deep copy. Masking the
				// password in logiJSON then leaves jsonReturnData untouched, and that object is
				// the one sent; masking the original would send the mask to the server.
				logiJSON = new JSONObject(jsonReturnData.toString());
				logiJSON.getJSONObject("andmed").put("parool", "***");
			}

			// The Pue4ring built from the code supplies the name stored with the log entry.
			ServeriKontroll.Pue4ring enum_päring = new ServeriKontroll.Pue4ring(päring);
			log = new Log(getURL(), enum_päring.nimi, logiJSON);
			
			// The entry is added before the network call, so a request that later fails or times
			// out still appears in the log.
			LogidViewModel.lisaLog(log);
			
			// The whole envelope travels as the text of a single multipart form field named json.
			MultipartBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("json", jsonReturnData.toString())
					.build();
			
			Request request = new Request.Builder()
					.url(getURL())
					.post(requestBody)
					.build();
			
			// try-with-resources closes the response and frees its connection for the pool. The
			// whole body is read as text, and the HTTP status is not checked here, so an error
			// page goes to the parser like any other reply.
			try (Response responseServer = getHttpClient().newCall(request).execute()) {
				response = responseServer.body().string();
			}
		} catch (SocketTimeoutException e) {
			tühjendaConnectionPool();
			throw(e);
		} finally {
			// Runs on success and failure alike; response is still null when the request or body
			// read threw, and that null is what the log entry receives.
			if (log != null) log.setLõpp(response);
		}

		return response;
	}
	
	/**
	 * Closes every idle pooled connection. Any exception is swallowed, including a
	 * NullPointerException if the client was never built, because this runs only while a timeout
	 * is already being rethrown.
	 */
	private void tühjendaConnectionPool() {
		try {
			okHttpClient.connectionPool().evictAll();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Uses code 0, which matches no branch in parseList, so a list in the reply is not converted
	 * and andmed stays null. Save and action calls use this form when they need only kood, tekst,
	 * veaNr, väärtus and väärtused.
	 */
	private ServeriVastus parseServeriVastus(String result) throws Exception {
		return parseServeriVastus(result, 0);
	}

	/**
	 * Turns reply text into a ServeriVastus. The older bare-array form is tried first. Otherwise
	 * the object supplies kood, tekst, veanr and väärtus, and andmed is read as an array or as an
	 * object wrapping a list and a väärtused block. The login code bypasses all of this through
	 * parseKasutaja. Any failure is replaced by the localized format-error message when a context
	 * exists.
	 */
	private ServeriVastus parseServeriVastus(String result, int päring) throws Exception {
		try {
			// A reply starting with "[" is returned from here and never reaches the object branch.
			ServeriVastus vana = parseVanaSüsteemiga(result, päring);
			if (vana != null) return vana;

			// Parsed here even for the login code; a reply that is not a JSON object fails at this
			// point with the format error.
			JSONObject json = new JSONObject(result);

			// Login replies are re-parsed from the text by parseKasutaja, which ignores kood and
			// tekst from the server and sets its own.
			if (päring == KASUTAJA) return parseKasutaja(result);

			ServeriVastus res = new ServeriVastus();
			res.kood = getInt(json, "kood");
			res.tekst = getString(json, "tekst");
			res.veaNr = getInt(json, "veanr");
			// Stored as whatever JSON type the server sent, such as a number, string, array or
			// object, so callers must check its type.
			if (json.has("väärtus")) res.väärtus = json.get("väärtus"); 

			// andmed may be an array or an object; optJSONArray and optJSONObject return null for
			// the wrong type, so only one of the two paths below yields data.
			if (json.has("andmed")) {
				JSONArray jsonList = json.optJSONArray("andmed");
				if (jsonList == null) {
					JSONObject jsonListObj = json.optJSONObject("andmed");
					if (jsonListObj != null) {
						// For the server check the andmed object is the payload itself, and
						// jsonList stays null, so no list parsing follows.
						if (päring == SERVERI_KONTROLL) {
							res.andmed = parseServeriKontroll(jsonListObj);
						} else {
							// The object form nests the rows under list; when list is absent
							// jsonList stays null and andmed is left unset.
							jsonList = jsonListObj.optJSONArray("list");
							JSONObject väärtusJson = jsonListObj.optJSONObject("väärtused");
							// Missing keys fall back to opt defaults: an empty string for the text
							// fields and NaN for kogus.
							if (väärtusJson != null) {
								res.väärtused.id = väärtusJson.optString("id");
								res.väärtused.reaID = väärtusJson.optString("reaid");
								res.väärtused.kogus = väärtusJson.optDouble("kogus");
								res.väärtused.info = väärtusJson.optString("info");
								res.väärtused.dokID = väärtusJson.optString("dokid");
							}
						}
					}
				}

				// A list counts even when it is empty; an empty array leads to an empty result
				// from the row parser rather than null.
				if (jsonList != null) {
					// For the placement notice the raw andmed value is kept. When andmed was an
					// object holding a list, the whole object is stored, not just the list.
					if (päring == PAIGUTUS_TEAVITUS) {
						res.andmed = json.get("andmed");
					} else {
						res.andmed = parseList(päring, jsonList);
					}
				}
			}

			return res;
		} catch (Exception e) {
			if (context != null) {
				throw new Exception(context.getString(R.string.viga_andmeformaat));
			} else {
				throw e;
			}
		} 
	}

	/**
	 * Reads the bare-array reply form as success, with kood 1, empty text and the rows converted
	 * by parseList for the given code. It returns null when the text does not start with "[" or
	 * cannot be parsed, and the caller then tries the object form. Exceptions are swallowed, so a
	 * broken array surfaces as the object parse failure instead.
	 */
	private ServeriVastus parseVanaSüsteemiga(String result, int päring){
		try {
			if (result.startsWith("[")) {
				ServeriVastus r = new ServeriVastus(1, "");
				r.andmed = parseList(päring, new JSONArray(result));
				return r;
			}
		} catch(Exception e){
		}
		return null;
	}

	/**
	 * Case-insensitive key lookup that returns the key as it is spelled in the object, so the real
	 * key can be passed to JSONObject getters. For example asking for "kaupid" finds "KaupID". The
	 * scan is linear and stops at the first match in key-iteration order; null means no key
	 * matched.
	 */
	public static String getKey(JSONObject json, String key) { //case insensitive
	    Iterator<String> iter = json.keys();
	    while (iter.hasNext()) {
	        String key1 = iter.next();
	        if (key1.equalsIgnoreCase(key)) {
				return key1;
			}
	    }
		return null;
	}

	/**
	 * Same case-insensitive scan as getKey but yields only presence. Callers use it where a key
	 * holding JSON null must still count as present.
	 */
	private boolean hasKey(JSONObject json, String key) {
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key1 = iter.next();
			if (key1.equalsIgnoreCase(key)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the trimmed value for a key matched regardless of case. A missing key and a JSON
	 * null both give an empty string rather than null, so parsers can call length() on results
	 * safely. Non-string values are converted to text by JSONObject.getString, so 42 comes back as
	 * "42".
	 */
	private String getString(JSONObject jobj, String key) throws JSONException {
		String k = getKey(jobj, key);
		if (k != null &&  jobj.isNull(k) == false) {
			return jobj.getString(k).trim();
		} else {
			return "";
		}
	}

	/**
	 * Reads an integer for a key matched regardless of case. Only an Integer value is read as a
	 * number; a Boolean gives 1 for true and 0 for false. A missing key, JSON null or any other
	 * value type, such as a Double or a string, gives 0.
	 */
	private int getInt(JSONObject jobj, String key) throws JSONException {
		String k = getKey(jobj, key);
		if (k != null &&  jobj.isNull(k) == false) {
			Object o = jobj.get(k);
			if (o instanceof Integer) {
				return jobj.getInt(k);
			} else {
				if (o instanceof Boolean) {
					// k is already the exact key, so getBool finds it again on its own scan.
					return getBool(jobj, k)?1:0;
				}
			}
		}
		return 0;
	}

	/**
	 * Reads a flag for a key matched regardless of case. JSONObject.getBoolean is tried first,
	 * then getInt, where any value above zero counts as true. For example true or 1 give true,
	 * while 0, -1, a missing key, JSON null or text that is neither give false. No exception
	 * escapes.
	 */
	public static boolean getBool(JSONObject jobj, String key) {
		String k = getKey(jobj, key);
		if (k != null &&  jobj.isNull(k) == false) {
			try {
				return jobj.getBoolean(k);
			} catch (Exception e) {
				try {
					return jobj.getInt(k) > 0;
				} catch (Exception e2) {
					return false;
				}
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns 0 for a missing key or JSON null. A value that cannot be read as a number throws
	 * JSONException, and the row parsers then drop the whole row.
	 */
	private double getDouble(JSONObject jobj, String key) throws JSONException {
		String k = getKey(jobj, key);
		if (k != null &&  jobj.isNull(k) == false) {
			return jobj.getDouble(k);
		} else {
			return 0;
		}
	}

	/**
	 * Same lookup as getDouble, but absence gives null instead of 0, so callers can tell a missing
	 * bound from a real zero.
	 */
	private Double getDoubleNull(JSONObject jobj, String key) throws JSONException {
		String k = getKey(jobj, key);
		if (k != null &&  jobj.isNull(k) == false) {
			return jobj.getDouble(k);
		} else {
			return null;
		}
	}

	/**
	 * Chooses the row parser for an operation code and returns its list as Object; callers cast
	 * andmed to the matching element type. Several codes share one parser, for example both taara
	 * codes or the four codes read as LaoObjekt lists. A code with no branch, including 0 and most
	 * save codes, returns null.
	 */
	private Object parseList(int päring, JSONArray jsonList) throws Exception{
		Object res = null;

		// The save reply for an incoming document is read as a list of incoming documents, the
		// same as the listing.
		if (päring == SALVESTA_SISSETULEK || päring == SISSETULEKUD) {
			res = parseSissetulekud(jsonList);
		} else if (päring == NOPPEPROBLEEMID || päring == VASTUVÕTU_PROBLEEMID || päring == KONTROLL_PROBLEEMID) {
			res = parseProbleemid(jsonList);
		} else if (päring == PAIGUTUSKORRALDUSED) {
			res = parsePaigutuskorraldused(jsonList);
		} else if (päring == TARNIJAD) {
			res = parseTarnijad(jsonList);
		} else if (päring == ALUSDOKUMENDID) {
			res = parseAlusdokumendid(jsonList);
		} else if (päring == SISSETULEKU_READ) {
			res = parseSissetulekuRead(jsonList);
		} else if (päring == ALUSDOKUMENDI_READ) {
			res = parseAlusdokumendiRead(jsonList);
		} else if (päring == NOPPEDOKUMENDID) {
			res = parseNoppeDokumendid(jsonList);
		} else if (päring == NOPPEDOKUMENDIREAD) {
			res = parseNoppeDokumendiRead(jsonList);
		} else if (päring == NOPPIMISED) {
			res = parseNoppimised(jsonList);
		} else if (päring == KAALUTAARA || päring == SEOTUD_TAARA) {
			res = parseKaaluTaara(jsonList);
		} else if (päring == PAIGUTUSED) {
			res = parsePaigutused(jsonList);
		} else if (päring == PARTIID || päring == PARTIID_2) {
			res = parsePartiid(jsonList);
		} else if (päring == VEORINGID) {
			res = parseVeoringid(jsonList);
		} else if (päring == KASUTAJAD || päring == AUTOJUHID) {
			res = parseKasutajad(jsonList);
		} else if (päring == JOONKOOD || päring == OTSI || päring == PRINTERID || päring == VASTUVÕTU_AADRESSID) {
			res = parseLaoObjektid(jsonList);
		} else if (päring == VEORINGI_TELLIMUSED) {
			res = parseVeoringiSaadetised(jsonList);
		} else if (päring == OSTUKORVIKAUBAD) {
			res = parseOstukorviKaubad(jsonList);
		} else if (päring == TOOTMISLIIGID) {
			res = parseTootmisLiigid(jsonList);
		} else if (päring == TOOTMISDOKUMENDID) {
			res = parseTootmised(jsonList);
		} else if (päring == TOOTMISREAD) {
			res = parseTootmisRead(jsonList);
		} else if (päring == INVENTUURI_LUGEMISED) {
			res = parseInventuuriLugemised(jsonList);
		} else if (päring == LAOOBJEKTI_VÄLJAD) {
			res = parseLaoObjektiVäljad(jsonList);
		} else if (päring == NOPPEDOKUMENDI_ALUSED) {
			res = parseNoppeDokumendiAlused(jsonList);
		} else if (päring == NOPPEDOKUMENDI_ALUSE_SISU) {
			res = parseNoppeDokumendiAluseSisu(jsonList);
		} else if (päring == PRINTIMIS_OBJEKTID) {
			res = parsePrintimisObjektid(jsonList);
		} else if (päring == NOPPEPARTIID) {
			res = parseNoppePartiid(jsonList);
		} else if (päring == OSTUKORVID) {
			res = parseOstukorvid(jsonList);
		} else if (päring == OSTUKORVI_LIIGID) {
			res = parseOstukorviLiigid(jsonList);
		} else if (päring == OSTU_PÕHJUSED) {
			res = parseOstuPõhjused(jsonList);
		} else if (päring == MÕÕDUD) {
			res = parseMõõdud(jsonList);
		} else if (päring == INVENTUURI_DOKUMENDIREAD) {
			res = parseInventuuriRead(jsonList);
		} else if (päring == INVENTUURI_DOKUMENDIREAD_2) {
			res = parseInventuuriRead_2(jsonList);
		} else if (päring == ASENDUSKAUBAD) {
			res = parseAsenduskaubad(jsonList);
		} else if (päring == PAIGUTUS_KONTORLL || päring == AADRESSI_ALUSTE_VALIK) {
			res = parseAlused(jsonList);
		} else if (päring == KONTROLL_DOKUMENDID) {
			res = parseKontrollDokumendid(jsonList);
		} else if (päring == KONTROLL_DOKUMENDI_READ) {
			res = parseKontrollDokumendiRead(jsonList);
		} else if (päring == KAUBAD) {
			res = parseKaubad(jsonList);
		} else if (päring == NOPPEKÄSUD) {
			res = parseNoppekäsud(jsonList);
		} else if (päring == DOK_LISAD) {
			res = parseDokLisad(jsonList);
		} else if (päring == INVENTUURI_DOKUMENDID) {
			res = parseInventuuriDokumendid(jsonList);
		} else if (päring == KATALOOGIKAUBAD) {
			res = parseKataloogiKaubad(jsonList);
		} else if (päring == KAUBAGRUPID) {
			res = parseKaubaGrupid(jsonList);
		} else if (päring == INVENTUURI_LUGEMISED_2) {
			res = parseInventuuriLugemised2(jsonList);
		} else if (päring == KAUBAÜHIKUD) {
			res = parseKaubaÜhikud(jsonList);
		}

		return res;
	}
	
	/**
	 * Each filter is sent only when non-null and non-empty, so leaving any argument empty widens
	 * the placement query instead of filtering on an empty value.
	 */
	public ServeriVastus getPaigutused(String kaubaID, String aadress, String partiiID, String alus, String joonkood, String partiinr) throws Exception {
		JSONObject data = new JSONObject();
		
		if (kaubaID != null && kaubaID.length() > 0) data.put("kaup", kaubaID);
		if (aadress != null && aadress.length() > 0) data.put("aadress", aadress);
		if (partiiID != null && partiiID.length() > 0) data.put("partii", partiiID);
		if (alus != null && alus.length() > 0) data.put("alus", alus);
		if (joonkood != null && joonkood.length() > 0) data.put("joonkood", joonkood);
		if (partiinr != null && partiinr.length() > 0) data.put("partiinr", partiinr);
		
		return parseServeriVastus(getJSON(PAIGUTUSED, data), PAIGUTUSED);
	}
	
	/**
	 * Converts placement rows into Paigutus objects, with every field defaulting through getString
	 * and getDouble. Errors are handled at two levels, a pattern repeated by the list parsers
	 * below.
	 */
	private ArrayList<Paigutus> parsePaigutused(JSONArray jsonList) throws Exception {
		ArrayList<Paigutus> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				// A row that fails to read, for example because it is not an object or holds a
				// non-numeric kogus, is skipped without notice, and the remaining rows are still
				// returned.
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Paigutus p = new Paigutus();
					p.partiiID = getString(jobject, "partiiid");
					p.kaubaID = getString(jobject, "kaupid");
					p.kogus = getDouble(jobject, "kogus");
					p.partiiInfo = getString(jobject, "partiiinfo");
					p.kirjeldus = getString(jobject, "kirjeldus");
					p.joonkood = getString(jobject, "joonkood");
					p.aegumisKpv = getString(jobject, "aegumiskpv");
					p.aadress = getString(jobject, "aadress");
					p.värv = getString(jobject, "värv");
					p.pakkeüksus = getString(jobject, "pakkeüksus");
					
					res.add(p);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Reached only by failures outside the per-row handler, and reported like other parse
			// errors: the localized message with a context, or the original exception without one.
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Delegates with no printer, so no print fields are added to the request.
	 */
	public ServeriVastus salvestaPaigutus(Paigutus paigutus) throws Exception {
		return salvestaPaigutus(paigutus, null);
	}
	
	/**
	 * Sends a move or save of a placement. The target address goes out under both uusaadress and
	 * sihtaadress. Pallet id and new pallet code are added only when set, print fields only with a
	 * printer, and the placement order only when non-empty. The reply goes through the
	 * one-argument parser, so no list is built.
	 */
	public ServeriVastus salvestaPaigutus(Paigutus paigutus, PrintInfo printer) throws Exception {
		JSONObject data = new JSONObject();
		data.put("partii", paigutus.partiiID);
		data.put("aadress", paigutus.aadress);
		data.put("uusaadress", paigutus.sihtAadress);
		data.put("sihtaadress", paigutus.sihtAadress);
		data.put("kogus", paigutus.kogus);
		data.put("pakkeüksus", paigutus.pakkeüksus);
		data.put("kaup", paigutus.kaubaID);
		if (paigutus.aadressiAlus != null) data.put("alus", paigutus.aadressiAlus.ID);
		if (paigutus.uusAlusekood != null) data.put("alusekood", paigutus.uusAlusekood);

		if (printer != null) {
			data.put("printobjekt", printer.objektID);
			data.put("printer", printer.printerID);
		}
		
		if (paigutus.paigutuskorraldusID != null && paigutus.paigutuskorraldusID.length() > 0) data.put("paigutuskorraldus", paigutus.paigutuskorraldusID);

		return parseServeriVastus(getJSON(SALVESTA_PAIGUTUS, data));
	}
	
	/**
	 * Adds the current document id from Olekud when one is set. The reply is parsed as a LaoObjekt
	 * list.
	 */
	public ServeriVastus otsiJoonkoodi(String joonkood) throws Exception {
		JSONObject data = new JSONObject();
		data.put("joonkood", joonkood);
		if (Olekud.dokID != null) data.put("dokid", Olekud.dokID);

		return parseServeriVastus(getJSON(JOONKOOD, data), JOONKOOD);
	}
	
	/**
	 * Builds LaoObjekt entries from the id, info and liik fields, where a missing liik gives 0.
	 * Only a liik of 3 reads a nested alus object and only a liik of 1 reads a nested kaup object.
	 * optJSONObject yields null for a non-object value, and the nested field is then left unset.
	 */
	private ArrayList<LaoObjekt> parseLaoObjektid(JSONArray jsonList) throws Exception {
		ArrayList<LaoObjekt> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					LaoObjekt laoObjekt = new LaoObjekt(getInt(jobject, "liik"));
					laoObjekt.ID = getString(jobject, "id");
					laoObjekt.info = getString(jobject, "info");

					if (laoObjekt.liik == 3) {
						if (hasKey(jobject, "alus")) {
							JSONObject aluseJSON = jobject.optJSONObject(getKey(jobject, "alus"));
							if (aluseJSON != null) {
								Alus a = new Alus();
								a.ID = getString(aluseJSON, "id");
								a.partiiID = getString(aluseJSON, "partiiid");
								a.aadress = getString(aluseJSON, "aadress");
								a.kogus = getDouble(aluseJSON, "kogus");
								a.partiiInfo = getString(aluseJSON, "partiiinfo");
								laoObjekt.alus = a;
							}
						}
					}

					if (laoObjekt.liik == 1) {
						if (hasKey(jobject, "kaup")) {
							JSONObject kaupJSON = jobject.optJSONObject(getKey(jobject, "kaup"));
							if (kaupJSON != null) {
								laoObjekt.kaup = new Kaup();
								laoObjekt.kaup.id = getString(kaupJSON, "id");
								laoObjekt.kaup.partiiarvestus = getInt(kaupJSON, "partiiarvestus");
								laoObjekt.kaup.kleebistatav = getInt(kaupJSON, "kleebistatav");
								laoObjekt.kaup.variantkaup = getInt(kaupJSON, "variantkaup");
							}
						}
					}

					res.add(laoObjekt);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * olek and ladu are always added. dokID is added only when non-null, which narrows the list to
	 * one document.
	 */
	public ServeriVastus getNoppeDokumendid(int olek, String ladu, String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("olek", olek);
		data.put("ladu", ladu);
		if (dokID != null) data.put("dokid", dokID);
		
		return parseServeriVastus(getJSON(NOPPEDOKUMENDID, data), NOPPEDOKUMENDID);
	}
	
	/**
	 * jrk comes from getInt, so a missing or non-integer order number reads as 0.
	 */
	private ArrayList<NoppeDokument> parseNoppeDokumendid(JSONArray jsonList) throws Exception {
		ArrayList<NoppeDokument> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					NoppeDokument r = new NoppeDokument();
					r.id = getString(jobject, "id");
					r.kliendikood = getString(jobject, "kliendikood");
					r.klient = getString(jobject, "klient");
					r.dokumendiInfo = getString(jobject, "dokinfo");
					r.lisainfo = getString(jobject, "lisainfo");
					r.olek = getInt(jobject, "olek");
					r.olekuInfo = getString(jobject, "olekuinfo");
					r.värv = getString(jobject, "värv");
					r.kommentaar= getString(jobject, "kommentaar");
					r.htmlInfo = getString(jobject, "htmlinfo");
					r.filtreering = getString(jobject, "filtreering");
					r.jrk = getInt(jobject, "jrk");
					
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Takes the warehouse from the logged-in user with no null check, so a user must be logged in.
	 */
	public ServeriVastus getNoppeDokumendiRead(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("ladu", Seaded.kasutaja.ladu);
		return parseServeriVastus(getJSON(NOPPEDOKUMENDIREAD, data), NOPPEDOKUMENDIREAD);
	}
	
	/**
	 * Reads pick-document rows, including quantities, identification flags, units and multipliers.
	 */
	private ArrayList<NoppeDokumendiRida> parseNoppeDokumendiRead(JSONArray jsonList) throws Exception {
		ArrayList<NoppeDokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					NoppeDokumendiRida r = new NoppeDokumendiRida();
					r.id = getString(jobject, "id");
					r.kaubaID = getString(jobject, "kaupid");
					r.nimetus = getString(jobject, "nimetus");
					r.joonkood = getString(jobject, "joonkood");
					r.partiiInfo = getString(jobject, "partiiinfo");
					// Presence is tested, not value, so a partii key holding JSON null still
					// replaces partiiinfo, here with an empty string.
					if (hasKey(jobject, "partii")) r.partiiInfo = getString(jobject, "partii");
					r.partiiID = getString(jobject, "partiiid");
					r.aadress = getString(jobject, "aadress");
					r.alus = getString(jobject, "alus");
					r.kogusVaja = getDouble(jobject, "kogusvaja");
					r.kogusKomplekteeritud = getDouble(jobject, "komplekteeritud");
					r.taara = getBool(jobject, "ringlustaara");
					r.kaubaTuvastusNõutud =getBool(jobject, "kaubatuvastus");
					r.aadressiTuvastusNõutud = getBool(jobject, "aadressituvastus");
					r.partiiTuvastusNõutud = getBool(jobject, "partiituvastus");
					r.ladu = getString(jobject, "ladu");
					r.värv = getString(jobject, "värv");
					r.probleem = getString(jobject, "probleem");
					// A problem code of "0" is normalised to an empty string, so callers can test
					// for an empty string to mean no problem.
					if (r.probleem.equals("0")) r.probleem = "";
					r.asendatav = getBool(jobject, "asendatav");
					
					r.ühik = getString(jobject, "ühik");
					r.kogusMin = getDouble(jobject, "kogusmin");
					r.kogusMax = getDouble(jobject, "kogusmax");
					r.suurÜhik = getString(jobject, "suurühik");
					r.suurÜhikKordaja = getDouble(jobject, "suurühikkordaja");
					r.koondKaubaID = getString(jobject, "koondkaupid");
					r.jrk = getInt(jobject, "jrk");
					r.filtreering = getString(jobject, "filtreering");

					r.kogusLukus = getBool(jobject, "koguslukus");
				
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * asendus is always sent as a boolean, and the scanned code only when non-empty.
	 */
	public ServeriVastus getNoppePartiid(String dokReaID, boolean asendusAadress, String skänn) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokreaid", dokReaID);
		data.put("asendus", asendusAadress);
		if (skänn != null && skänn.length() > 0) data.put("skänn", skänn);

		return parseServeriVastus(getJSON(NOPPEPARTIID, data), NOPPEPARTIID);
	}
	
	/**
	 * Reads candidate lots for a pick line. kogus comes from hetkeseis.
	 */
	public ArrayList<NoppePartii> parseNoppePartiid(JSONArray jsonList) throws Exception {
		ArrayList<NoppePartii> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					NoppePartii p = new NoppePartii();
					p.partiiID = getString(jobject, "partiiid");
					p.partiiInfo = getString(jobject, "partiiinfo");
					p.aadress = getString(jobject, "aadress");
					// An empty aadress falls back to laoaadress, so replies that use either name
					// fill the same field.
					if (p.aadress.length() == 0) p.aadress = getString(jobject, "laoaadress");
					p.parimEnne = getString(jobject, "parimenne");
					p.kogus = getDouble(jobject, "hetkeseis");
					p.sobivus = getInt(jobject, "sobivus");
					p.värv = getString(jobject, "värv");
					p.kaubaID = getString(jobject, "kaupid");
					// These two fields are overwritten only when their keys exist, so
					// NoppePartii's own defaults remain otherwise.
					if (hasKey(jobject, "aadressituvastus")) p.aadressiTuvastusNõutud = getBool(jobject, "aadressituvastus");
					if (hasKey(jobject, "kaubakordaja")) p.kaubakodrdaja = getDouble(jobject, "kaubakordaja");
					p.alus = getString(jobject, "alus");
					
					res.add(p);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Records a pick. kogus is the lot quantity minus whatever getTaaraKaal returns: for a
	 * quantity of 12.5 and a tare result of 0.5, the server gets 12.0. The optional fields are
	 * sent only when non-null, and the string ones only when non-empty or not blank.
	 */
	public ServeriVastus komplekteeri(NoppePartii partii, String probleem, String pakkeüksus, String printer, String kommentaar) throws Exception {
		JSONObject data = new JSONObject();
		data.put("reaid", partii.noppeReaID);
		data.put("partii", partii.partiiID);
		data.put("aadress", partii.aadress);
		data.put("kogus", partii.kogus-partii.getTaaraKaal());
		if (probleem != null) data.put("probleem", probleem);
		if (pakkeüksus != null && pakkeüksus.trim().length() > 0) data.put("pakkeüksus", pakkeüksus);
		if (printer != null && printer.trim().length() > 0) data.put("printer", printer);
		if (partii.seeriaNr != null && partii.seeriaNr.length() > 0) data.put("seerianr", partii.seeriaNr);
		if (partii.alus != null && partii.alus.length() > 0) data.put("alus", partii.alus);
		if (kommentaar != null && kommentaar.length() > 0) data.put("kommentaar", kommentaar);
		data.put("vajabkleebistamist", partii.vajabKleebistamist);
		
		// Each weighed tare goes as id, count and weight; the array is added only when the list
		// has at least one entry.
		if (partii.kaaluTaarad != null && partii.kaaluTaarad.size() > 0) {
			JSONArray jsonList = new JSONArray();
			for (Taara taara : partii.kaaluTaarad) {
				JSONObject jobject = new JSONObject();
				jobject.put("id", taara.id);
				jobject.put("kogus", taara.kogus);
				jobject.put("kaal", taara.kaal);
				jsonList.put(jobject);
			}
			data.put("taarad", jsonList);
		}

		// The three dimension fields share one gate: all three are added only when pikkus is set.
		if (partii.pikkus != null) data.put("pikkus", partii.pikkus);
		if (partii.pikkus != null) data.put("laius", partii.laius);
		if (partii.pikkus != null) data.put("kõrgus", partii.kõrgus);

		return parseServeriVastus(getJSON(KOMPLEKTEERI, data));
	}

	/**
	 * Logs in with name, password and barcode; getJSON masks the password in the log copy only.
	 * The reply text is rewritten before parsing so that arrays sent as quoted strings become real
	 * arrays. For example "laod":"[\"A\"]" becomes "laod":["A"] once the escaped quotes are
	 * restored and the quotes around the brackets are dropped. The replacements apply to the whole
	 * text, including any string value that holds those character pairs.
	 */
	public ServeriVastus getKasutaja(String kasutaja, String parool, String joonkood) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kasutaja", kasutaja);
		data.put("parool", parool);
		data.put("joonkood", joonkood);

		String response = getJSON(KASUTAJA, data);
		response = response.replace("\\\"", "\"");
		response = response.replace("\"[", "[");
		response = response.replace("]\"", "]");

		return parseServeriVastus(response, KASUTAJA);
	}

	/**
	 * Builds the user profile from the login reply. An empty kasutajakood makes the result null,
	 * but the reply still has kood 1 and tekst "login", so a null andmed is how a failed login is
	 * seen. Permission flags go through getBool, and ostumees and komplekteerimine through getInt
	 * as levels.
	 */
	private ServeriVastus parseKasutaja(String response) throws Exception {
		JSONObject jsonData = new JSONObject(response);

		Kasutaja tulemus = new Kasutaja(getString(jsonData, "kasutajakood"));
		if (tulemus.id.length() == 0) tulemus = null;

		if (tulemus != null) {
			tulemus.sissetulekualusekood = getBool(jsonData, "sissetulekualusekood");
			tulemus.noppePakkeüksus = getBool(jsonData, "noppepakkeüksus");
			tulemus.praakmaha = getBool(jsonData, "praakmaha");
			tulemus.praakKogus = getBool(jsonData, "praakkogus");
			tulemus.automaatneNoppePrint = getBool(jsonData, "automaatnenoppeprint");
			tulemus.inventuuriAadressiTuvastus = getBool(jsonData, "inventuuriaadressituvastus");

			tulemus.ostumees = getInt(jsonData, "ostumees");
			tulemus.omanik = getString(jsonData, "omanik");
			tulemus.veoringid = getBool(jsonData, "veoringid");
			tulemus.tootmine = getBool(jsonData, "tootmine");
			tulemus.vastuvõtmine = getBool(jsonData, "vastuvõtmine");
			tulemus.komplekteerimine = getInt(jsonData, "komplekteerimine");
			tulemus.inventuur = getBool(jsonData, "inventuur");
			tulemus.paigutamine = getBool(jsonData, "paigutamine");
			tulemus.kaubaMuutmine = getBool(jsonData, "kaubamuutmine");
			tulemus.kontroll = getBool(jsonData, "kontroll");
			tulemus.laoseis = getBool(jsonData, "laoseis");
			tulemus.tööaeg = getBool(jsonData, "tööaeg");

			// The warehouse list is created whenever the key exists, even when its value is not an
			// array. A read error stops the loop but keeps the names read so far.
			if (hasKey(jsonData, "laod")) {
				JSONArray jsonList = jsonData.optJSONArray(getKey(jsonData, "laod"));
				tulemus.laod = new ArrayList<>();
				if (jsonList != null) {
					try {
						for (int i = 0; i < jsonList.length(); i++) {
							tulemus.laod.add(jsonList.getString(i));
						}
					} catch (Exception e) {
					}
				}
			}
			
			tulemus.fotoSuurus = getInt(jsonData, "fotosuurus");
			tulemus.puhkeaeg = getInt(jsonData, "puhkeaeg");
			tulemus.ftp = getString(jsonData, "ftp");
			
			// Each labelling entry adds its id and description to tulemus.etikettimised. A read
			// error stops the loop, and the entries read before it remain.
			if (hasKey(jsonData, "etikettimised")) {
				JSONArray jsonList = jsonData.optJSONArray(getKey(jsonData, "etikettimised"));
				if (jsonList != null) {
					try {
						for (int i = 0; i < jsonList.length(); i++) {
							JSONObject jobject = jsonList.getJSONObject(i);
							if (jobject == null) continue;

							tulemus.etikettimised.put(getString(jobject, "id"), getString(jobject, "kirjeldus"));
						}
					} catch (Exception e) {
					}
				}
			}
			
			tulemus.omanikladu = getString(jsonData, "omanikladu");
		}
		
		ServeriVastus res = new ServeriVastus();
		res.kood = 1;
		res.tekst = "login";
		res.andmed = tulemus;
		
		return res;
	}
	
	/**
	 * dokID and reaID are optional and left out when null.
	 */
	public ServeriVastus getKaubaÜhikud(String kaubaID, String dokID, String reaID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaupid", kaubaID);
		if (dokID != null) data.put("dokid", dokID);
		if (reaID != null) data.put("reaid", reaID);

		return parseServeriVastus(getJSON(KAUBAÜHIKUD, data), KAUBAÜHIKUD);
	}
	
	/**
	 * Reads unit rows. kogus is assigned only when the key exists, so Kaubaudchik's default stays
	 * when the server omits it.
	 */
	public ArrayList<Kaubaudchik> parseKaubaÜhikud(JSONArray jsonList) throws Exception {
		ArrayList<Kaubaudchik> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Kaubaudchik k = new Kaubaudchik();
					k.Nimetus = getString(jobject, "nimetus");
					if (hasKey(jobject, "kogus")) k.kogus = getDouble(jobject, "kogus");
					k.joonkood = getString(jobject, "joonkood");
					
					res.add(k);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Sends no fields of its own; the envelope alone supplies user and warehouse.
	 */
	public ServeriVastus getInventuuriDokumendid() throws Exception {
		return parseServeriVastus(getJSON(INVENTUURI_DOKUMENDID, new JSONObject()), INVENTUURI_DOKUMENDID);
	}
	
	/**
	 * Unlike the other list parsers this one declares no exception and has no outer handler. Rows
	 * that fail are skipped, and the rest are returned.
	 */
	public ArrayList<InventuuriDokument> parseInventuuriDokumendid(JSONArray jsonList) {
		ArrayList<InventuuriDokument> res = new ArrayList<>();
		for (int i = 0; i < jsonList.length(); i++) {
			try {
				JSONObject jobject = jsonList.getJSONObject(i);
				if (jobject == null) continue;

				InventuuriDokument d = new InventuuriDokument();
				d.id = getString(jobject, "id");
				d.nimetus = getString(jobject, "nimetus");
				d.kommentaar = getString(jobject, "kommentaar");
				d.task = getBool(jobject, "task");
				res.add(d);
			} catch (Exception e) {
			}
		}
		
		return res;
	}
	
	/**
	 * Turns scanned matches into filters by their liik values 1, 2, 1012, 1013 and 8. For liik 8
	 * the value comes from joonkood rather than ID, and the date is formatted as year-month-day. A
	 * later match of the same liik overwrites an earlier one. reaid is put even when null, and
	 * JSONObject.put with a null value leaves the key out.
	 */
	public ServeriVastus getInventuuriDokumendiRead(String dokID, String otsing, ArrayList<LaoObjekt> sobitused, String reaID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		if (otsing != null && otsing.length() > 0) data.put("otsing", otsing);
		if (sobitused != null) {
			for (LaoObjekt sobitus : sobitused) {
				if (sobitus.liik == 1) data.put("kaup", sobitus.ID);
				if (sobitus.liik == 2) data.put("aadress", sobitus.ID);
				if (sobitus.liik == 1012 && sobitus.kpv != null) data.put("kpv", DateFormat.format("yyyy-MM-dd", sobitus.kpv));
				if (sobitus.liik == 1013) data.put("joonkood", sobitus.ID);
				if (sobitus.liik == 8) data.put("partiinr", sobitus.joonkood);
			}
		}
		data.put("reaid", reaID);
		return parseServeriVastus(getJSON(INVENTUURI_DOKUMENDIREAD, data), INVENTUURI_DOKUMENDIREAD);
	}
	
	/**
	 * kogusvaja is assigned only when present, so a missing target keeps the field's default
	 * instead of becoming 0.
	 */
	private ArrayList<InventuuriDokumendiRida> parseInventuuriRead(JSONArray jsonList) throws Exception {
		ArrayList<InventuuriDokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					InventuuriDokumendiRida d = new InventuuriDokumendiRida();
					d.id = getString(jobject, "id");
					d.kaubaID = getString(jobject, "kaupid");
					d.nimetus = getString(jobject, "nimetus");
					d.joonkood = getString(jobject, "joonkood");
					d.aadress = getString(jobject, "aadress");
					d.parimEnne = getString(jobject, "parimenne");
					d.partiiInfo = getString(jobject, "partiiinfo");
					if (hasKey(jobject, "kogusvaja")) d.kogusVaja = getDouble(jobject, "kogusvaja");
					d.kogusLoetud = getDouble(jobject, "loetud");
					d.koondrida = getBool(jobject, "koondrida");
					d.värv = getString(jobject, "värv");
					
					res.add(d);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}

	/**
	 * Same filter building as getInventuuriDokumendiRead, but under a different operation code, so
	 * the reply is read by parseInventuuriRead_2.
	 */
	public ServeriVastus getInventuuriDokumendiRead_2(String dokID, String otsing, ArrayList<LaoObjekt> sobitused, String reaID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		if (otsing != null && otsing.length() > 0) data.put("otsing", otsing);
		if (sobitused != null) {
			for (LaoObjekt sobitus : sobitused) {
				if (sobitus.liik == 1) data.put("kaup", sobitus.ID);
				if (sobitus.liik == 2) data.put("aadress", sobitus.ID);
				if (sobitus.liik == 1012 && sobitus.kpv != null) data.put("kpv", DateFormat.format("yyyy-MM-dd", sobitus.kpv));
				if (sobitus.liik == 1013) data.put("joonkood", sobitus.ID);
				if (sobitus.liik == 8) data.put("partiinr", sobitus.joonkood);
			}
		}
		data.put("reaid", reaID);
		return parseServeriVastus(getJSON(INVENTUURI_DOKUMENDIREAD_2, data), INVENTUURI_DOKUMENDIREAD_2);
	}

	/**
	 * This row form has no id. The address comes from laoaadress and the name from kirjeldus,
	 * while partiiid fills partiiID.
	 */
	private ArrayList<InventuuriDokumendiRida> parseInventuuriRead_2(JSONArray jsonList) throws Exception {
		ArrayList<InventuuriDokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					InventuuriDokumendiRida d = new InventuuriDokumendiRida();
					d.kaubaID = getString(jobject, "kaupid");
					d.partiiID = getString(jobject, "partiiid");
					d.aadress = getString(jobject, "laoaadress");
					d.nimetus = getString(jobject, "kirjeldus");
					d.värv = getString(jobject, "värv");

					res.add(d);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	/**
	 * Sends the counted quantity for one existing count row, identified by its id.
	 */
	public ServeriVastus salvestaInventeerimine(InventuuriDokumendiRida rida) throws Exception {
		JSONObject data = new JSONObject();

		data.put("reaid", rida.id);
		data.put("aadress", rida.aadress);
		data.put("alusekood", rida.alusekood);
		data.put("kogus", rida.kogusLoetud);

		return parseServeriVastus(getJSON(SALVESTA_INVENTEERIMINE, data));
	}

	/**
	 * Sends the pick document's state, label counts and printer. The comment goes out in its
	 * structured getKommentaarJson form when either of the two user checks on Seaded.kasutaja
	 * holds, and as plain text otherwise.
	 */
	public ServeriVastus salvestaNoppeDokument(NoppeDokument dok) throws Exception {
		JSONObject data = new JSONObject();

		data.put("dokid", dok.id);
		data.put("olek", dok.olek);
		data.put("alusekleeps", dok.aluseKleeps);
		data.put("kastidekleepsud", dok.kastideKleepsud);
		data.put("printer", dok.printer);
		if (Seaded.kasutaja.kasFruit() || Seaded.kasutaja.kasSalome()) {
			data.put("kommentaar", dok.getKommentaarJson());
		} else {
			data.put("kommentaar", dok.kommentaar);
		}
		return parseServeriVastus(getJSON(SALVESTA_NOPPEDOKUMENT, data));
	}
	
	/**
	 * Adds a document id only when one is given, so groups can be requested with or without a
	 * document.
	 */
	public ServeriVastus getKaubagrupid(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		if (dokID != null && dokID.length() > 0) {
			data.put("dokid", dokID);
		}

		return parseServeriVastus(getJSON(KAUBAGRUPID, data), KAUBAGRUPID);
	}
	
	/**
	 * An empty parent group is replaced by the group itself, so a top-level group appears as its
	 * own parent. Rows with an empty group name are dropped.
	 */
	private ArrayList<Kaubagrupp> parseKaubaGrupid(JSONArray jsonList) throws Exception {
		ArrayList<Kaubagrupp> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Kaubagrupp grupp = new Kaubagrupp(getString(jobject, "grupp"), getString(jobject, "ülemgrupp"));
					if (grupp.ülemGrupp.length() == 0) grupp.ülemGrupp = grupp.grupp;
					if (grupp.grupp.length() > 0)
						res.add(grupp);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Each filter is sent only when non-empty. The cart's id is read whenever a cart is passed, so
	 * a cart must carry a non-null id.
	 */
	public ServeriVastus getKataloogiKaubad(String joonkood, String grupp, String otsing, Ostukorv ostukorv) throws Exception {
		JSONObject data = new JSONObject();
		if (grupp != null && grupp.length() > 0) data.put("grupp", grupp);
		if (joonkood != null && joonkood.length() > 0) data.put("joonkood", joonkood);
		if (otsing != null && otsing.length() > 0) data.put("otsing", otsing);
		if (ostukorv != null && ostukorv.id.length() > 0) data.put("dokid", ostukorv.id);
		
		return parseServeriVastus(getJSON(KATALOOGIKAUBAD, data), KATALOOGIKAUBAD);
	}
	
	/**
	 * Reads catalogue items with stock, price, default quantity and the põhjuseValik flag.
	 */
	private ArrayList<Kaup> parseKataloogiKaubad(JSONArray jsonList) throws Exception {
		ArrayList<Kaup> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Kaup p = new Kaup();
					p.id = getString(jobject, "id");
					p.nimetus = getString(jobject, "nimetus");
					p.joonkood = getString(jobject, "joonkood");
					p.hetkeseis = getDouble(jobject, "hetkeseis");
					p.hind = getDouble(jobject, "hind");
					p.põhjuseValik = getBool(jobject, "põhjusevalik");
					p.vaikimisiKogus = getDouble(jobject, "vaikimisikogus");

					res.add(p);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}
	
	/**
	 * Bypasses parseServeriVastus and expects a bare JSON array as the whole reply. An object
	 * reply makes the JSONArray constructor throw, which is reported as the format error. Each row
	 * gives one Aadress.
	 */
	public ArrayList<Aadress> getKaubaAadressid(String kaubaID) throws Exception {
		JSONObject data = new JSONObject();
		if (kaubaID != null && kaubaID.length() > 0) data.put("kaupid", kaubaID);
		
		String response = getJSON(LAOAADRESSID, data);
		
		ArrayList<Aadress> res = new ArrayList<>();
		
		try {
			JSONArray jsonList = new JSONArray(response);
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					res.add(new Aadress(getString(jobject, "aadress")));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Sends every cart line as item id, address and quantity. An empty cart sends an empty read
	 * array. klient is added only when the cart has a client.
	 */
	public ServeriVastus saadaOstukorv(Ostukorv ostukorv) throws Exception {
		JSONObject data = new JSONObject();
		JSONArray jsonList = new JSONArray();
		for (OstukorviKaup rida : ostukorv.ostukorviKaubad) {
			JSONObject jobject = new JSONObject();
			jobject.put("kaupid", rida.kaup.id);
			jobject.put("aadress", rida.aadress);
			jobject.put("kogus", rida.kogus);
			jsonList.put(jobject);
		}
		data.put("read", jsonList);
		data.put("lisainfo", ostukorv.lisainfo);
		data.put("makseliik", ostukorv.makseliik);
		if (ostukorv.klient != null) data.put("klient", ostukorv.klient.id);

		return parseServeriVastus(getJSON(SALVESTA_OSTUKORV, data));
	}
	
	/**
	 * praak is always sent, the date only when set, and partiinr only when non-null.
	 */
	public ServeriVastus lisaUusInventuuriRida(String dokID, InventuuriDokumendiRida rida, boolean praak) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("kaupid", rida.kaubaID);
		if (rida.parimEnneDate != null) data.put("kpv", DateFormat.format("yyyy-MM-dd", rida.parimEnneDate));
		data.put("praak", praak);
		if (rida.partiiInfo != null) data.put("partiinr", rida.partiiInfo);
		return parseServeriVastus(getJSON(UUS_INVENTUURIRIDA, data));
	}
	
	/**
	 * A null document id is sent as an empty string, so the dokid key is always present; a null
	 * value would remove it from the JSON object. The pallet's id, barcode and address are each
	 * sent only when non-empty and must be non-null when a pallet is passed.
	 */
	public ServeriVastus pakkeüksus(String dokID, boolean uus, Alus aadressiAlus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID == null ? "" : dokID);
		data.put("uus", uus);
		if (aadressiAlus != null) {
			if (aadressiAlus.ID.length() > 0) data.put("id", aadressiAlus.ID);
			if (aadressiAlus.joonkood.length() > 0) data.put("joonkood", aadressiAlus.joonkood);
			if (aadressiAlus.aadress.length() > 0) data.put("aadress", aadressiAlus.aadress);
		}
		
		return parseServeriVastus(getJSON(SALVESTA_PAKKEÜKSUS, data));
	}
	
	/**
	 * The printer id goes out under the key id.
	 */
	public ServeriVastus trükiDokumendid(String printer) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", printer);
		
		return parseServeriVastus(getJSON(TRÜKI_DOKUMENDID, data));
	}
	
	/**
	 * The search text is sent only when non-null and non-empty.
	 */
	public ServeriVastus getKliendid(int liik, String otsing) throws Exception {
		JSONObject data = new JSONObject();
		data.put("liik", liik);
		if (otsing != null && !otsing.isEmpty()) data.put("otsing", otsing);
		
		return parseServeriVastus(getJSON(TARNIJAD, data), TARNIJAD);
	}
	
	/**
	 * Each row becomes a Klient with id and name; missing values give empty strings.
	 */
	private ArrayList<Klient> parseTarnijad(JSONArray jsonList) throws Exception {
		ArrayList<Klient> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					res.add(new Klient(getString(jobject, "id"), getString(jobject, "nimetus")));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * An empty document id leaves dokid out, and an empty alusdokID leaves alusdok out. The reply
	 * is parsed with the save code, so andmed holds a list of incoming documents when the server
	 * returns rows.
	 */
	public ServeriVastus salvestaSissetulek(Sissetulek dok) throws Exception {
		JSONObject data = new JSONObject();

		if (dok.id.length() > 0) data.put("dokid", dok.id);
		data.put("liik", dok.liik);
		data.put("tarnija", dok.tarnija);
		data.put("nimetus", dok.nimetus);
		data.put("olek", dok.olek);			
		data.put("kommentaar", dok.lõpetamiseKommentaar);
		if (dok.alusdokID.length() > 0) data.put("alusdok", dok.alusdokID);
		data.put("omanikladu", dok.omanikladu);
		
		return parseServeriVastus(getJSON(SALVESTA_SISSETULEK, data), SALVESTA_SISSETULEK);
	}
	
	/**
	 * Saves a receiving line. The amount is net of tare.
	 */
	public ServeriVastus salvestaSissetulekuRida(SissetulekuRida rida, int liik) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", rida.dokID);
		data.put("kaupid", rida.kaubaID);
		data.put("alusreaid", rida.dokReaID);
		double kogus = rida.kogus - rida.getTaaraKaal();
		// For liik 1 a return line turns a positive amount negative. For example 10 with 1 of tare
		// gives 9, which is sent as -9.
		if (liik == 1 && rida.kasTagastus && kogus > 0) kogus = 0-kogus;
		// When the whole amount is reject, kogus goes out as 0 and praak receives the computed
		// amount. Otherwise praak takes the line's own praak value.
		data.put("kogus", rida.praakKogus ? 0.0 : kogus);
		data.put("kastikordaja", rida.kastiKordaja);
		data.put("praak", rida.praakKogus ? kogus : rida.praak);
		data.put("maha", rida.maha);
		if (rida.parimEnneDate !=null) data.put("kpv", DateFormat.format("yyyy-MM-dd", rida.parimEnneDate));
		String lisainfo = rida.lisainfo;
		// The structured getLisainfoJson form is used when the admin setting
		// sissetulekuReaPartiiNr is on, and the plain lisainfo text otherwise.
		data.put("lisainfo", Seaded.admin.sissetulekuReaPartiiNr ? rida.getLisainfoJson() : lisainfo);
		data.put("aadress", rida.aadress);
		data.put("joonkood", rida.joonkood);
		// For example alusekood P1 with mõõt 3 is sent as P1|3, while a mõõt of 0 or less sends P1
		// alone.
		if (rida.mõõt > 0)
			data.put("alusekood", rida.alusekood+"|"+rida.mõõt); // mõõt saadetakse alusekoodi lõpus
		else
			data.put("alusekood", rida.alusekood);
		data.put("liik", liik);

		// tagastusPartiiID and skänn are read with length() and no null check, so both must be
		// non-null.
		if (rida.tagastusPartiiID.length() > 0) data.put("partii", rida.tagastusPartiiID);
		
		data.put("fotod", rida.fotodStr());
		data.put("probleem", rida.probleemID);
		if (rida.skänn.length() > 0) data.put("skänn", rida.skänn);
		if (rida.seeriaNr != null && rida.seeriaNr.length() > 0) data.put("seerianr", rida.seeriaNr);
		if (rida.taara != null && rida.taara.length() > 0) data.put("taara", rida.taara);
		data.put("vajabkleebistamist", rida.vajabKleebistamist);
		data.put("partiinr", rida.partiiInfo);

		// Weighed tares go as id, count and weight, and only when the list is non-empty.
		if (rida.kaaluTaarad != null && rida.kaaluTaarad.size() > 0) {
			JSONArray jsonList = new JSONArray();
			for (Taara taara : rida.kaaluTaarad) {
				JSONObject jobject = new JSONObject();
				jobject.put("id", taara.id);
				jobject.put("kogus", taara.kogus);
				jobject.put("kaal", taara.kaal);
				jsonList.put(jobject);
			}
			data.put("taarad", jsonList);
		}
		
		return parseServeriVastus(getJSON(SALVESTA_SISSETULEKURIDA, data));
	}
	
	/**
	 * The search text is always put; a null value is left out by JSONObject.put.
	 */
	public ServeriVastus getSissetulekuRead(String dokID, int liik, String otsing) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("liik", liik);
		data.put("otsing", otsing);
		
		return parseServeriVastus(getJSON(SISSETULEKU_READ, data), SISSETULEKU_READ);
	}
	
	/**
	 * Reads receiving lines with their quantities, reject and write-off amounts, and pallet codes.
	 */
	public ArrayList<SissetulekuRida> parseSissetulekuRead(JSONArray jsonList) throws Exception {
		ArrayList<SissetulekuRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					SissetulekuRida r = new SissetulekuRida();
					r.id = getString(jobject, "id");
					r.kaubaID = getString(jobject, "kaupid");
					r.nimetus = getString(jobject, "nimetus");
					r.parimEnne = getString(jobject, "parimenne");
					r.partiiInfo = getString(jobject, "partiiinfo");
					r.kogus = getDouble(jobject, "kogus");
					r.lisainfo = getString(jobject, "lisainfo");
					r.värv = getString(jobject, "värv");
					r.praak = getDouble(jobject, "praak");
					r.maha = getDouble(jobject, "maha");
					r.partiiArvestus = getInt(jobject, "partiiarvestus");
					r.kleebistatav = getInt(jobject,"kleebistatav");
					r.dokReaID = getString(jobject, "dokreaid");
					// A base row id of "0" is normalised to an empty string, meaning the line is
					// not tied to a source row.
					if (r.dokReaID.equals("0")) r.dokReaID = ""; 
					r.alusekood = getString(jobject, "alusekood");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The user's warehouse is sent only when non-empty. Seaded.kasutaja itself is read without a
	 * null check.
	 */
	public ServeriVastus getSissetulekud(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		if (Seaded.kasutaja.ladu != null && Seaded.kasutaja.ladu.length() > 0) data.put("ladu", Seaded.kasutaja.ladu); 
		if (dokID != null && dokID.length() > 0) data.put("dokid", dokID);
		
		return parseServeriVastus(getJSON(SISSETULEKUD, data), SISSETULEKUD);
	}
	
	/**
	 * Reads incoming documents with supplier, author, date, owner warehouse and colour.
	 */
	public ArrayList<Sissetulek> parseSissetulekud(JSONArray jsonList) throws Exception {
		ArrayList<Sissetulek> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Sissetulek d = new Sissetulek();
					d.id = getString(jobject, "id");
					d.nimetus = getString(jobject, "nimetus");
					d.liik = getInt(jobject, "liik");
					d.tarnija = getString(jobject, "tarnija");
					d.tarnijaNimetus = getString(jobject, "tarnijanimetus");
					d.sisestaja = getString(jobject, "sisestaja");
					d.kpv = getString(jobject, "kuupäev");
					// Falls back to kpv when kuupäev is missing, so either field name fills the
					// date.
					if (d.kpv.length() == 0) d.kpv = getString(jobject, "kpv");
					d.alusdokID = getString(jobject, "alusdokid");
					d.värv = getString(jobject, "värv");
					d.lisainfo = getString(jobject, "lisainfo");
					d.omanikladu = getString(jobject, "omanikladu");
					res.add(d);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The supplier is sent as klient only when non-empty; the document kind and, when set, the
	 * user's warehouse are sent as well.
	 */
	public ServeriVastus getAlusdokumendid(String tarnijaID, int alusdokliik) throws Exception {
		JSONObject data = new JSONObject();
		if (tarnijaID != null && tarnijaID.length() > 0) data.put("klient", tarnijaID);
		data.put("liik", alusdokliik);
		if (Seaded.kasutaja.ladu != null && Seaded.kasutaja.ladu.length() > 0) data.put("ladu", Seaded.kasutaja.ladu);
		
		return parseServeriVastus(getJSON(ALUSDOKUMENDID, data), ALUSDOKUMENDID);
	}
	
	/**
	 * korragaArvele comes through getBool, so true, 1 or any positive number set it.
	 */
	private ArrayList<Dokument> parseAlusdokumendid(JSONArray jsonList) throws Exception {
		ArrayList<Dokument> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Dokument r = new Dokument();
					r.id = getString(jobject, "id");
					r.kliendikood = getString(jobject, "kliendikood");
					r.kliendinimi = getString(jobject, "kliendinimi");
					r.lubatudKpv = getString(jobject, "lubatudkpv");
					r.dokInfo = getString(jobject, "dokinfo");
					r.korragaArvele = getBool(jobject, "korragaarvele");
					r.omanikladu = getString(jobject, "omanikladu");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * kustkaup is read with length() and must be non-null; it is sent as klient only when
	 * non-empty.
	 */
	public ServeriVastus getAlusdokumendiRead(String dokID, int dokumendiLiik, String kustkaup, String otsing) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("liik", dokumendiLiik);
		if (kustkaup.length() > 0) data.put("klient", kustkaup);
		data.put("otsing", otsing);
		
		return parseServeriVastus(getJSON(ALUSDOKUMENDI_READ, data), ALUSDOKUMENDI_READ);
	}
	
	
	/**
	 * Reads source-document rows with their quantities, counted amount, the large unit and its
	 * multiplier.
	 */
	public ArrayList<DokumendiRida> parseAlusdokumendiRead(JSONArray jsonList) throws Exception {
		ArrayList<DokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					DokumendiRida r = new DokumendiRida();
					r.id = getString(jobject, "id");
					r.kaubaID= getString(jobject, "kaupid");
					r.nimetus= getString(jobject, "nimetus");
					r.partii= getString(jobject, "partii");
					r.parimEnne= getString(jobject, "parimenne");
					r.kogus= getDouble(jobject, "kogus");
					r.värv = getString(jobject, "värv");
					r.partiiArvestus = getInt(jobject, "partiiarvestus");
					r.htmlInfo = getString(jobject, "htmlinfo");
					r.loetudkogus = getDouble(jobject, "loetudkogus");
					r.kleebistatav = getInt(jobject,"kleebistatav");
					r.suurÜhik = getString(jobject, "suurühik");
					r.suurÜhikKordaja = getDouble(jobject, "suurühikkordaja");
					r.filtreering = getString(jobject, "filtreering");
					
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * No request fields; the reply is read by parseProbleemid.
	 */
	public ServeriVastus getNoppeprobleemid() throws Exception {
		return parseServeriVastus(getJSON(NOPPEPROBLEEMID, new JSONObject()), NOPPEPROBLEEMID);
	}
	
	/**
	 * Shared by the pick, receiving and control problem lists; each row keeps only id and
	 * description.
	 */
	private ArrayList<Probleem> parseProbleemid(JSONArray jsonList) throws Exception {
		ArrayList<Probleem> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Probleem r = new Probleem();
					r.id = getString(jobject, "id");
					r.kirjeldus = getString(jobject, "kirjeldus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * No request fields; the envelope supplies user and warehouse.
	 */
	public ServeriVastus getPaigutuskorraldused() throws Exception {
		return parseServeriVastus(getJSON(PAIGUTUSKORRALDUSED, new JSONObject()), PAIGUTUSKORRALDUSED);
	}
	
	/**
	 * Reads placement orders with item, source and target addresses, pallet id, the assigned
	 * laomees and background text.
	 */
	private ArrayList<Paigutuskorraldus> parsePaigutuskorraldused(JSONArray jsonList) throws Exception {
		ArrayList<Paigutuskorraldus> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Paigutuskorraldus r = new Paigutuskorraldus();
					r.id = getString(jobject, "id");
					r.kaubaID = getString(jobject, "kaupid");
					r.kirjeldus = getString(jobject, "kirjeldus");
					r.algaadress = getString(jobject, "algaadress");
					r.sihtaadress = getString(jobject, "sihtaadress");
					r.kogus = getDouble(jobject, "kogus");
					r.lisainfo = getString(jobject, "lisainfo");
					r.värv = getString(jobject, "värv");
					r.aluseID = getString(jobject, "aluseid");
					r.filtreering = getString(jobject, "filtreering");
					r.laomees = getString(jobject, "laomees");
					r.taustatekst = getString(jobject, "taustatekst");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The warehouse comes from the logged-in user. This code has no branch in parseList, so andmed
	 * is not filled from a list.
	 */
	public ServeriVastus noppimiseAlustamine(String noppeID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", noppeID);
		data.put("ladu", Seaded.kasutaja.ladu);

		return parseServeriVastus(getJSON(ALUSTAB_NOPPIMIST, data), ALUSTAB_NOPPIMIST);
	}
	
	/**
	 * The target lot is sent only when non-empty. The expiry text is parsed through Util.parseKpv
	 * and re-sent as year-month-day, and it is left out when that parse yields null. The survey
	 * note goes under lisainfo only when non-empty.
	 */
	public ServeriVastus salvestaLaoseis(Paigutus paigutus, String partiiUuringus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("partii", paigutus.partiiID);
		data.put("aadress", paigutus.aadress);
		data.put("kogus", paigutus.kogus);
		if (paigutus.sihtPartiiID.length() > 0) data.put("sihtpartii", paigutus.sihtPartiiID);
		if (paigutus.aegumisKpv.length() > 0) {
			Date aegumiskpv = Util.parseKpv(paigutus.aegumisKpv);
			if (aegumiskpv != null) data.put("aegumiskpv", DateFormat.format("yyyy-MM-dd", aegumiskpv));
		}
		if (partiiUuringus != null && partiiUuringus.length() > 0) data.put("lisainfo", partiiUuringus);

		return parseServeriVastus(getJSON(SALVESTA_LAOSEIS, data));
	}
	
	/**
	 * The reply is neither parsed nor returned, so only transport errors reach the caller; a
	 * refusal by the server goes unseen.
	 */
	public void printNoppedokument(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		
		getJSON(PRINT_NOPPEDOKUMENT, data);
	}
	
	public ServeriVastus getNoppimised(String reaID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("reaid", reaID);

		return parseServeriVastus(getJSON(NOPPIMISED, data), NOPPIMISED);
	}
	
	/**
	 * Reads the picks recorded for a line with address, lot and amount.
	 */
	public ArrayList<Noppimine> parseNoppimised(JSONArray jsonList) throws Exception {
		ArrayList<Noppimine> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Noppimine r = new Noppimine();
					r.id = getString(jobject, "id");
					r.reaID = getString(jobject, "reaid");
					r.aadress = getString(jobject, "aadress");
					r.partii = getString(jobject, "partii");
					r.kogus = getDouble(jobject, "kogus");
					
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The pick id is sent under reaid. The code has no parser branch, so only the status fields
	 * come back.
	 */
	public ServeriVastus kustutaNoppimine(String id) throws Exception {
		JSONObject data = new JSONObject();
		data.put("reaid", id);

		return parseServeriVastus(getJSON(KUSTUTA_NOPPIMINE, data), KUSTUTA_NOPPIMINE);
	}
	
	public ServeriVastus kustutaSissetulekuRida(String id, int dokLiik) throws Exception {
		JSONObject data = new JSONObject();
		data.put("reaid", id);
		data.put("liik", dokLiik);

		return parseServeriVastus(getJSON(KUSTUTA_SISSETULEKURIDA, data), KUSTUTA_SISSETULEKURIDA);
	}
	
	/**
	 * alusekood is added only when alus is non-null; the other fields are always put.
	 */
	public ServeriVastus getKaaluTaara(String kaubaID, double kogus, String dokID, String alus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", kaubaID);
		data.put("kogus", kogus);
		data.put("dokid", dokID);
		if (alus != null) data.put("alusekood", alus);

		return parseServeriVastus(getJSON(KAALUTAARA, data), KAALUTAARA);
	}
	
	/**
	 * Shared by the weighed-tare and linked-tare lists. kogus is read through getInt, so only
	 * integer or boolean values are kept, and others read as 0.
	 */
	public ArrayList<Taara> parseKaaluTaara(JSONArray jsonList) throws Exception {
		ArrayList<Taara> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Taara r = new Taara(getString(jobject, "id"), getString(jobject, "nimetus"));
					r.kaal = getDouble(jobject, "kaal");
					r.kogus = getInt(jobject, "kogus");
					r.värv = getString(jobject, "värv");
					
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The client is sent only when non-empty and the expiry date only when set, formatted as
	 * year-month-day.
	 */
	public ServeriVastus getPartiid(String kaubaID, String klientID, Date aegumisKpv) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", kaubaID);
		if (klientID != null && klientID.length() > 0) data.put("klient", klientID);
		if (aegumisKpv != null) data.put("aegumiskpv", DateFormat.format("yyyy-MM-dd", aegumisKpv));
		
		return parseServeriVastus(getJSON(PARTIID, data), PARTIID);
	}

	/**
	 * Adds optional id and search filters to the getPartiid request and sends under another code;
	 * parseList reads both replies with parsePartiid.
	 */
	public ServeriVastus getPartiid2(String kaubaID, String klientID, Date aegumisKpv, String id, String otsing) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", kaubaID);
		if (klientID != null && klientID.length() > 0) data.put("klient", klientID);
		if (aegumisKpv != null) data.put("aegumiskpv", DateFormat.format("yyyy-MM-dd", aegumisKpv));
		if (id != null && id.length() > 0) data.put("id", id);
		if (otsing != null && otsing.length() > 0) data.put("otsing", otsing);

		return parseServeriVastus(getJSON(PARTIID_2, data), PARTIID_2);
	}
	
	/**
	 * Rows without an id are dropped. The best-before text comes from aegumiskpv.
	 */
	public ArrayList<Partii> parsePartiid(JSONArray jsonList) throws Exception {
		ArrayList<Partii> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Partii r = new Partii();
					r.id = getString(jobject, "id");
					r.info = getString(jobject, "info");
					r.parimEnne = getString(jobject, "aegumiskpv");
					r.värv = getString(jobject, "värv");
					if (r.id.length() > 0) res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus getVeoringid() throws Exception {
		return parseServeriVastus(getJSON(VEORINGID, new JSONObject()), VEORINGID);
	}
	
	/**
	 * Reads delivery rounds with driver, departure, arrival, route and colour.
	 */
	public ArrayList<Veoring> parseVeoringid(JSONArray jsonList) throws Exception {
		ArrayList<Veoring> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Veoring r = new Veoring();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					r.autojuht = getString(jobject, "autojuht");
					r.väljus = getString(jobject, "väljus");
					r.saabus = getString(jobject, "saabus");
					r.värv = getString(jobject, "värv");
					r.lisainfo = getString(jobject, "lisainfo");
					r.rada = getString(jobject, "rada");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The same round id is sent under both id and veoring.
	 */
	public ServeriVastus getVeoringiSaadetised(String id, int faas) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("veoring", id);
		data.put("faas", faas);
		return parseServeriVastus(getJSON(VEORINGI_TELLIMUSED, data), VEORINGI_TELLIMUSED);
	}
	
	/**
	 * olek becomes true only when the server's value is exactly 1. The document name comes from
	 * nimetus and the info from lisainfo.
	 */
	public ArrayList<Dokument> parseVeoringiSaadetised(JSONArray jsonList) throws Exception {
		ArrayList<Dokument> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Dokument r = new Dokument();
					r.id = getString(jobject, "id");
					r.dokNr = getString(jobject, "doknr");
					r.kliendinimi = getString(jobject, "nimetus");
					r.dokInfo = getString(jobject, "lisainfo");
					r.olek = getInt(jobject, "olek") == 1;
					r.joonkoodid = getString(jobject, "joonkoodid");
					r.värv = getString(jobject, "värv");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus getKasutajad() throws Exception {
		return parseServeriVastus(getJSON(KASUTAJAD, new JSONObject()), KASUTAJAD);
	}
	
	/**
	 * Shared by the user and driver lists. Rows without an id are dropped.
	 */
	public ArrayList<Kasutaja> parseKasutajad(JSONArray jsonList) throws Exception {
		ArrayList<Kasutaja> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Kasutaja r = new Kasutaja(getString(jobject, "id"));
					r.nimi = getString(jobject, "nimi");
					r.kasAutojuht = getBool(jobject, "autojuht");
					if (r.id.length() > 0) res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * id is always put; the other fields are sent only when non-empty, so an empty field leaves
	 * the server value unchanged in the request rather than clearing it.
	 */
	public ServeriVastus salvestaVeoring(Veoring v) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", v.id);
		if (v.autojuht != null && v.autojuht.length() > 0) data.put("autojuht", v.autojuht);
		if (v.väljus != null && v.väljus.length() > 0) data.put("väljus", v.väljus); 
		if (v.saabus != null && v.saabus.length() > 0) data.put("saabus", v.saabus);
		if (v.nimetus != null && v.nimetus.length() > 0) data.put("nimetus", v.nimetus);
		if (v.rada != null && v.rada.length() > 0) data.put("rada", v.rada);
		return parseServeriVastus(getJSON(SALVESTA_VEORING, data), SALVESTA_VEORING);
	}
	
	/**
	 * Sends the object's id and liik together with the action code.
	 */
	public ServeriVastus laoObjektiTegevus(LaoObjekt laoobjekt, int tegevus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", laoobjekt.ID);
		data.put("liik", laoobjekt.liik);
		data.put("tegevus", tegevus);
		return parseServeriVastus(getJSON(LAOOBJEKTI_TEGEVUS, data), LAOOBJEKTI_TEGEVUS);
	}
	
	/**
	 * The reply is read as a LaoObjekt list, the same as a barcode lookup.
	 */
	public ServeriVastus otsiTeksti(String otsing) throws Exception {
		JSONObject data = new JSONObject();
		data.put("otsing", otsing);
		return parseServeriVastus(getJSON(OTSI, data), OTSI);
	}

	/**
	 * The boolean state is sent as 1 or 0, the mirror of how parseVeoringiSaadetised reads it.
	 */
	public ServeriVastus salvestaVeoringiSaadetis(Dokument d, int faas) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", d.id);
		data.put("veoring", d.veoring);
		data.put("olek", d.olek ? 1 : 0);
		data.put("faas", faas);
		data.put("kastidearv", d.kastideArv);
		data.put("alustearv", d.alusteArv);
		return parseServeriVastus(getJSON(SALVESTA_VEORINGI_TELLIMUS, data), SALVESTA_VEORINGI_TELLIMUS);
	}
	
	/**
	 * The round ids travel as one string, so joining them into that string is up to the caller.
	 */
	public ServeriVastus veoringideÜhendamine(String veoringid) throws Exception {
		JSONObject data = new JSONObject();
		data.put("veoringid", veoringid);
		return parseServeriVastus(getJSON(VEORINGIDE_ÜHENDAMINE, data), VEORINGIDE_ÜHENDAMINE);
	}
	
	public ServeriVastus logout() throws Exception {
		return parseServeriVastus(getJSON(LOGOUT, new JSONObject()), LOGOUT);
	}
	
	public ServeriVastus veoringiPoolitamine(String veoring) throws Exception {
		JSONObject data = new JSONObject();
		data.put("veoring", veoring);
		return parseServeriVastus(getJSON(VEORINGI_POOLITAMINE, data), VEORINGI_POOLITAMINE);
	}
	
	/**
	 * The barcode goes through getOtsinguKood, and the price is sent only when positive, so a zero
	 * price is left out.
	 */
	public ServeriVastus salvestaOstukorivKaup(OstukorviKaup kaup, Joonkood joonkood) throws Exception {
		JSONObject data = new JSONObject();
		data.put("ostukorv", kaup.ostukorviID);
		data.put("kaup", kaup.kaup.id);
		data.put("partii", kaup.partiiID);
		data.put("aadress", kaup.aadress);
		data.put("kogus", kaup.kogus);
		data.put("põhjus", kaup.ostuPõhjuseID);
		if (joonkood != null) data.put("joonkood", joonkood.getOtsinguKood());
		if (kaup.hind > 0) data.put("hind", kaup.hind);
		return parseServeriVastus(getJSON(SALVESTA_OSTUKORVI_KAUP, data), SALVESTA_OSTUKORVI_KAUP);
	}
	
	public ServeriVastus getOstukorviKaubad(String ostukorviID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", ostukorviID);
		return parseServeriVastus(getJSON(OSTUKORVIKAUBAD, data), OSTUKORVIKAUBAD);
	}
	
	/**
	 * Item id, name, barcode and price are read from the flat row into a new nested Kaup.
	 */
	private ArrayList<OstukorviKaup> parseOstukorviKaubad(JSONArray jsonList) throws Exception {
		ArrayList<OstukorviKaup> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					OstukorviKaup r = new OstukorviKaup();
					r.id = getString(jobject, "id");
					r.aadress = getString(jobject, "aadress");
					r.kogus = getDouble(jobject, "kogus");
					r.lisainfo = getString(jobject, "lisainfo");
					
					r.kaup = new Kaup();
					r.kaup.id = getString(jobject, "kaupid");
					r.kaup.nimetus = getString(jobject, "nimetus");
					r.kaup.joonkood = getString(jobject, "joonkood");
					r.kaup.hind = getDouble(jobject, "hind");
					
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus kustutaOstukorivKaup(OstukorviKaup kaup) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", kaup.id);
		return parseServeriVastus(getJSON(KUSTUTA_OSTUKORVI_KAUP, data), KUSTUTA_OSTUKORVI_KAUP);
	}
	
	public ServeriVastus tühistaOstukorv(String ostukorviID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", ostukorviID);
		return parseServeriVastus(getJSON(TÜHISTA_OSTUKORV, data), TÜHISTA_OSTUKORV);
	}
	
	/**
	 * The cart's lisainfo and payment kind are sent along with its id.
	 */
	public ServeriVastus lõpetaOstukorv(Ostukorv ostukorv) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", ostukorv.id);
		data.put("lisainfo", ostukorv.lisainfo);
		data.put("makseliik", ostukorv.makseliik);
		return parseServeriVastus(getJSON(LÕPETA_OSTUKORV, data), LÕPETA_OSTUKORV);
	}
	
	public ServeriVastus getTootmisLiigid() throws Exception {
		return parseServeriVastus(getJSON(TOOTMISLIIGID, new JSONObject()), TOOTMISLIIGID);
	}
	
	/**
	 * Reads production kinds as id and name.
	 */
	private ArrayList<Liik> parseTootmisLiigid(JSONArray jsonList) throws Exception {
		ArrayList<Liik> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Liik r = new Liik();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The kind filter is added only when non-null.
	 */
	public ServeriVastus getTootmisdokumendid(String liik) throws Exception {
		JSONObject data = new JSONObject();
		if (liik != null) data.put("liik", liik);
		return parseServeriVastus(getJSON(TOOTMISDOKUMENDID, data), TOOTMISDOKUMENDID);
	}
	
	public ArrayList<TootmisDokument> parseTootmised(JSONArray jsonList) throws Exception {
		ArrayList<TootmisDokument> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					TootmisDokument r = new TootmisDokument();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					r.klient = getString(jobject, "klient");
					r.kliendiNimetus = getString(jobject, "kliendinimetus");
					r.sisestaja = getString(jobject, "sisestaja");
					r.kpv = getString(jobject, "kpv");
					r.värv = getString(jobject, "värv");
					
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus getTootmisRead(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		return parseServeriVastus(getJSON(TOOTMISREAD, data), TOOTMISREAD);
	}
	
	/**
	 * The document quantity comes from kogus and the counted amount from kogusloetud. liik is
	 * assigned only when present, so its default stays otherwise.
	 */
	public ArrayList<TootmisRida> parseTootmisRead(JSONArray jsonList) throws Exception {
		ArrayList<TootmisRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					TootmisRida r = new TootmisRida();
					r.id = getString(jobject, "id");
					r.kaubaID = getString(jobject, "kaupid");
					r.nimetus = getString(jobject, "nimetus");
					r.parimEnne = getString(jobject, "parimenne");
					r.partiiInfo = getString(jobject, "partiiinfo");
					r.dokumendiKogus = getDouble(jobject, "kogus");
					r.loetudKogus = getDouble(jobject, "kogusloetud");
					r.lisainfo = getString(jobject, "lisainfo");
					r.värv = getString(jobject, "värv");
					r.praak = getDouble(jobject, "praak");
					r.maha = getDouble(jobject, "maha");
					if (hasKey(jobject, "liik")) r.liik = getInt(jobject, "liik");
					r.asendatav = getBool(jobject, "asendatav");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Saves a production line. With no tare weight the counted amount is sent as is. With one,
	 * kogus is net and brutokaal keeps the gross, so 25 with tare 2 sends 23 and 25.
	 */
	public ServeriVastus salvestaTootmisRida(TootmisRida r) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", r.dokID);
		data.put("kaupid", r.kaubaID);
		if (r.taaraKaal == null) data.put("kogus", r.loetudKogus);
		else {
			data.put("kogus", r.loetudKogus - r.taaraKaal);
			data.put("brutokaal", r.loetudKogus);
		}
		data.put("praak", r.praak);
		data.put("maha", r.maha);
		if (r.parimEnneDate != null) data.put("kpv", DateFormat.format("yyyy-MM-dd", r.parimEnneDate));
		data.put("lisainfo", r.lisainfo);
		data.put("aadress", r.aadress);
		data.put("partii", r.partiiID);
		data.put("joonkood", r.joonkood);
		data.put("alusekood", r.alusekood);
		data.put("fotod", r.fotodStr());
		if (r.seeriaNr != null && r.seeriaNr.length() > 0) data.put("seerianr", r.seeriaNr);
		
		// Unlike the receiving and pick saves, each tare here goes as id and count only, without
		// weight.
		if (r.kaaluTaarad != null && r.kaaluTaarad.size() > 0) {
			JSONArray jsonList = new JSONArray();
			for (Taara taara : r.kaaluTaarad) {
				JSONObject jobject = new JSONObject();
				jobject.put("id", taara.id);
				jobject.put("kogus", taara.kogus);
				jsonList.put(jobject);
			}
			data.put("taarad", jsonList);
		}
		
		return parseServeriVastus(getJSON(SALVESTA_TOOTMISRIDA, data));
	}
	
	public ServeriVastus salvestaTootmisDokument(TootmisDokument d) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", d.id);
		data.put("olek", d.olek);
		return parseServeriVastus(getJSON(SALVESTA_TOOTMINE, data), SALVESTA_TOOTMINE);
	}
	
	public ServeriVastus getInventuuriLugemised(String id) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", id);
		return parseServeriVastus(getJSON(INVENTUURI_LUGEMISED, data), INVENTUURI_LUGEMISED);
	}
	
	/**
	 * Reads count entries as id, address and amount into DokumendiRida.
	 */
	public ArrayList<DokumendiRida> parseInventuuriLugemised(JSONArray jsonList) throws Exception {
		ArrayList<DokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					DokumendiRida r = new DokumendiRida();
					r.id = getString(jobject, "id");
					r.aadress = getString(jobject, "aadress");
					r.kogus = getDouble(jobject, "kogus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus kustutaInventuuriLugemine(String id) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", id);
		return parseServeriVastus(getJSON(KUSTUTA_INVENTUURI_LUGEMINE, data), KUSTUTA_INVENTUURI_LUGEMINE);
	}
	
	/**
	 * The item goes into the request fields under andmed, so in the envelope it sits at
	 * andmed.andmed.
	 */
	public ServeriVastus getPrintimisObjektid(String kaup) throws Exception {
		JSONObject data = new JSONObject();
		if (kaup != null) data.put("andmed", kaup);
		return parseServeriVastus(getJSON(PRINTIMIS_OBJEKTID, data), PRINTIMIS_OBJEKTID);
	}
	
	/**
	 * The id becomes objektID, the info the display name, and mitu goes through getBool.
	 */
	public ArrayList<PrintInfo> parsePrintimisObjektid(JSONArray jsonList) throws Exception {
		ArrayList<PrintInfo> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					PrintInfo r = new PrintInfo();
					r.objektID = getString(jobject, "id");
					r.nimetus = getString(jobject, "info");
					r.kasMitu = getBool(jobject, "mitu");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The printer list is read as LaoObjekt entries through parseLaoObjektid.
	 */
	public ServeriVastus getPrinterid() throws Exception {
		return parseServeriVastus(getJSON(PRINTERID, new JSONObject()), PRINTERID);
	}
	
	/**
	 * dokid and reaid are added only when non-null and kogus only when positive. The other fields
	 * are put directly, and any of them that is null is left out.
	 */
	public ServeriVastus printDokument(PrintInfo printer) throws Exception {
		JSONObject data = new JSONObject();
		if (printer.dokID != null) data.put("dokid", printer.dokID);
		if (printer.reaID != null) data.put("reaid", printer.reaID);
		data.put("objekt", printer.objektID);
		data.put("printer", printer.printerID);
		data.put("andmed", printer.andmed);
		if (printer.kogus > 0) data.put("kogus", printer.kogus);
		data.put("partii", printer.partii);
		data.put("aadress", printer.aadress);
		return parseServeriVastus(getJSON(PRINT, data), PRINT);
	}
	
	public ServeriVastus getLaoObjektiVäljad(String id, int liik) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("liik", liik);
		return parseServeriVastus(getJSON(LAOOBJEKTI_VÄLJAD, data), LAOOBJEKTI_VÄLJAD);
	}
	
	/**
	 * Reads editable field descriptors with label, current value and value kind.
	 */
	public ArrayList<LaoObjektiVue4li> parseLaoObjektiVäljad(JSONArray jsonList) throws Exception {
		ArrayList<LaoObjektiVue4li> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					LaoObjektiVue4li r = new LaoObjektiVue4li();
					r.laoObjektiID = getString(jobject, "objektiid");
					r.liik = getInt(jobject, "liik");
					r.label = getString(jobject, "label");
					r.väärtus = getString(jobject, "väärtus");
					r.väärtuseLiik = getInt(jobject, "väärtuseliik");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Sends the edited fields as one array. The field labelled Kaubakood, compared without case,
	 * is moved to the front first, and this reorders the caller's own list. väärtuseLiik is not
	 * sent.
	 */
	public ServeriVastus salvestaLaoObjektiVäljad(ArrayList<LaoObjektiVue4li> väljad) throws Exception {
		JSONObject data = new JSONObject();
		JSONArray jsonList = new JSONArray();
		
		for (LaoObjektiVue4li v : väljad) { // kaubakoodi väli tõstetakse esimeseks
			if (v.label.equalsIgnoreCase("Kaubakood")) {
				väljad.remove(v);
				väljad.add(0, v);
				// Leaving the loop right after changing the list avoids the
				// ConcurrentModificationException that the next iteration of the for-each would
				// throw.
				break;
			}
		}
		
		for (LaoObjektiVue4li v : väljad) {
			JSONObject jobject = new JSONObject();
			jobject.put("objektiid", v.laoObjektiID);
			jobject.put("liik", v.liik);
			jobject.put("label", v.label);
			jobject.put("väärtus", v.väärtus);
			jsonList.put(jobject);
		}
		
		data.put("read", jsonList);
		return parseServeriVastus(getJSON(SALVESTA_LAOOBJEKTI_VÄLJAD, data));
	}
	
	/**
	 * The document id is optional and left out when null.
	 */
	public ServeriVastus getNoppeDokumendiAlused(String noppeDokId) throws Exception {
		JSONObject data = new JSONObject();
		if (noppeDokId != null) data.put("dokid", noppeDokId);
		return parseServeriVastus(getJSON(NOPPEDOKUMENDI_ALUSED, data), NOPPEDOKUMENDI_ALUSED);
	}
	
	/**
	 * Reads the pick document's pallets with id, info, barcode and address.
	 */
	public ArrayList<Alus> parseNoppeDokumendiAlused(JSONArray jsonList) throws Exception {
		ArrayList<Alus> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Alus r = new Alus();
					r.ID = getString(jobject, "id");
					r.info = getString(jobject, "info");
					r.joonkood = getString(jobject, "joonkood");
					r.aadress = getString(jobject, "aadress");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus getNoppeDokumendiAluseSisu(String alusID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", alusID);
		return parseServeriVastus(getJSON(NOPPEDOKUMENDI_ALUSE_SISU, data), NOPPEDOKUMENDI_ALUSE_SISU);
	}
	
	/**
	 * Pallet contents reuse NoppeDokumendiRida: kogus fills kogusKomplekteeritud and sscc fills
	 * joonkood.
	 */
	public ArrayList<NoppeDokumendiRida> parseNoppeDokumendiAluseSisu(JSONArray jsonList) throws Exception {
		ArrayList<NoppeDokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					NoppeDokumendiRida r = new NoppeDokumendiRida();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					r.kogusKomplekteeritud = getDouble(jobject, "kogus");
					r.taara = getBool(jobject, "ringlustaara");
					r.joonkood = getString(jobject, "sscc");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus getOstukorvid() throws Exception {
		return parseServeriVastus(getJSON(OSTUKORVID, new JSONObject()), OSTUKORVID);
	}
	
	/**
	 * Reads open carts as id, description and sum.
	 */
	public ArrayList<Ostukorv> parseOstukorvid(JSONArray jsonList) throws Exception {
		ArrayList<Ostukorv> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Ostukorv r = new Ostukorv();
					r.id = getString(jobject, "id");
					r.kirjeldus = getString(jobject, "kirjeldus");
					r.summa = getDouble(jobject, "summa");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	public ServeriVastus getOstukorviLiigid() throws Exception {
		return parseServeriVastus(getJSON(OSTUKORVI_LIIGID, new JSONObject()), OSTUKORVI_LIIGID);
	}
	
	/**
	 * The name is taken from kirjeldus and falls back to nimetus when that is empty; the client
	 * and warehouse selection flags come through getBool.
	 */
	private ArrayList<Liik> parseOstukorviLiigid(JSONArray jsonList) throws Exception {
		ArrayList<Liik> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Liik r = new Liik();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "kirjeldus");
					if (r.nimetus.length() == 0) r.nimetus = getString(jobject, "nimetus");
					r.kliendiValik = getBool(jobject, "kliendivalik");
					r.laoValik = getBool(jobject, "laovalik");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * Kind, client and owner warehouse are each sent only when set on the cart.
	 */
	public ServeriVastus ostukorviAlustamine(Ostukorv ostukorv) throws Exception {
		JSONObject data = new JSONObject();
		if (ostukorv.liik != null) data.put("liik", ostukorv.liik.id);
		if (ostukorv.klient != null) data.put("klient", ostukorv.klient.id);
		if (ostukorv.omanikladu != null) data.put("omanikladu", ostukorv.omanikladu);
		
		return parseServeriVastus(getJSON(OSTUKORVI_ALUSTAMINE, data), OSTUKORVI_ALUSTAMINE);
	}
	

	/**
	 * Sent under the cart-lot code but parsed with the placements code, so andmed holds Paigutus
	 * rows.
	 */
	public ServeriVastus getOstukorviPartiid(String id, String ostukorv) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", id);
		data.put("dokid", ostukorv);
		
		return parseServeriVastus(getJSON(OSTUKORVI_PARTIID, data), PAIGUTUSED);
	}
	
	public ServeriVastus getOstuPõhjused() throws Exception {
		return parseServeriVastus(getJSON(OSTU_PÕHJUSED, new JSONObject()), OSTU_PÕHJUSED);
	}
	
	/**
	 * Reads purchase reasons as id and description.
	 */
	private ArrayList<OstuPuf5hjus> parseOstuPõhjused(JSONArray jsonList) throws Exception {
		ArrayList<OstuPuf5hjus> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					OstuPuf5hjus r = new OstuPuf5hjus();
					r.id = getString(jobject, "id");
					r.kirjeldus = getString(jobject, "kirjeldus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The reply is parsed only so that a malformed answer raises an exception; the result is
	 * discarded.
	 */
	public void log(String tekst) throws Exception {
		JSONObject data = new JSONObject();
		data.put("log", tekst);
		
		parseServeriVastus(getJSON(LOG, data), LOG);
	}
	
	public ServeriVastus getMõõdud(String kaup, double kogus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", kaup);
		data.put("kogus", kogus);
		
		return parseServeriVastus(getJSON(MÕÕDUD, data), MÕÕDUD);
	}
	
	/**
	 * The id is read with getInt, so only an integer or boolean id is kept; the default flag comes
	 * through getBool.
	 */
	private ArrayList<Muf5uf5t> parseMõõdud(JSONArray jsonList) throws Exception {
		ArrayList<Muf5uf5t> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Muf5uf5t r = new Muf5uf5t();
					r.id = getInt(jobject, "id");
					r.kirjeldus = getString(jobject, "kirjeldus");
					r.vaikimisi = getBool(jobject, "vaikimisi");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}
	
	/**
	 * The reply's andmed is kept as raw JSON under this code, so the caller reads it directly.
	 */
	public ServeriVastus getTeavitus(String kaubaID, String aadress) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", kaubaID);
		data.put("aadress", aadress);
		
		return parseServeriVastus(getJSON(PAIGUTUS_TEAVITUS, data), PAIGUTUS_TEAVITUS);
	}
	
	/**
	 * Only the file name from foto.fail is sent, not its content, and fail must be non-null. The
	 * other references are added only when non-null.
	 */
	public ServeriVastus salvestaPilt(Foto foto) throws Exception {
		JSONObject data = new JSONObject();
		if (foto.kaup != null) data.put("kaup", foto.kaup);
		if (foto.tarnija != null) data.put("tarnija", foto.tarnija);
		if (foto.klient != null) data.put("klient", foto.klient);
		if (foto.reaID != null) data.put("reaid", foto.reaID);
		data.put("failinimi", foto.fail.getName());
		if (foto.ostukorv != null) data.put("ostukorv", foto.ostukorv);
		if (foto.dokID != null) data.put("dokid", foto.dokID);
		
		return parseServeriVastus(getJSON(SALVESTA_PILT, data), SALVESTA_PILT);
	}

	public ServeriVastus kustutaTootmisRida(String id, int dokLiik) throws Exception {
		JSONObject data = new JSONObject();
		data.put("reaid", id);
		data.put("liik", dokLiik);

		return parseServeriVastus(getJSON(KUSTUTA_TOOTMISRIDA, data), KUSTUTA_TOOTMISRIDA);
	}

	/**
	 * vali is true when the order's laomees differs from the current user's id. An order already
	 * held by this user therefore sends false. laomees must be non-null.
	 */
	public ServeriVastus valiPaigutuKorraldus(Paigutuskorraldus korraldus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", korraldus.id);
		data.put("vali", !korraldus.laomees.equals(Seaded.kasutaja.id));
		
		return parseServeriVastus(getJSON(VALI_PAIGUTUSKORRALDUS, data), VALI_PAIGUTUSKORRALDUS);
	}

	/**
	 * The box multiplier is sent only when non-zero. Weighed tares go as id, count and weight, and
	 * only when the list is non-empty.
	 */
	public ServeriVastus salvestaKleepimine(String partiiID, double kogus, double kastikordaja, String joonkood, String mõõt, String taara, ArrayList<Taara> kaaluTaarad, boolean mahakandmine, String aadress) throws Exception {
		JSONObject data = new JSONObject();
		data.put("partii", partiiID);
		data.put("kogus", kogus);
		if (kastikordaja != 0) data.put("kastikordaja", kastikordaja);
		data.put("mahakandmine", mahakandmine);
		data.put("aadress", aadress);
		data.put("joonkood", joonkood);
		data.put("mõõt", mõõt);
		data.put("taara", taara);

		if (kaaluTaarad != null && kaaluTaarad.size() > 0) {
			JSONArray jsonList = new JSONArray();
			for (Taara taara1 : kaaluTaarad) {
				JSONObject jobject = new JSONObject();
				jobject.put("id", taara1.id);
				jobject.put("kogus", taara1.kogus);
				jobject.put("kaal", taara1.kaal);
				jsonList.put(jobject);
			}
			data.put("taarad", jsonList);
		}

		return parseServeriVastus(getJSON(SALVESTA_KLEEPIMINE, data));
	}

	public ServeriVastus sissetulekuDokumentArvele(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);

		return parseServeriVastus(getJSON(SISSETULEK_ARVELE, data));
	}

	public ServeriVastus salvestaUusAlusekood(String partiiID, String aadress, double kogus, String alusekood) throws Exception {
		JSONObject data = new JSONObject();
		data.put("partii", partiiID);
		data.put("aadress", aadress);
		data.put("kogus", kogus);
		data.put("alusekood", alusekood);

		return parseServeriVastus(getJSON(SALVESTA_ALUSEKOOD, data));
	}

	public ServeriVastus tühistaAlusekood(String alusekood) throws Exception {
		JSONObject data = new JSONObject();
		data.put("alusekood", alusekood);

		return parseServeriVastus(getJSON(TÜHISTA_ALUSEKOOD, data));
	}

	/**
	 * Parsed without a code, so no list is built and only the status fields and väärtus come back.
	 */
	public ServeriVastus getNoppeInfo() throws Exception {
		return parseServeriVastus(getJSON(NOPPEINFO, new JSONObject()));
	}

	public ServeriVastus getVastuvõtuProbleemid() throws Exception {
		return parseServeriVastus(getJSON(VASTUVÕTU_PROBLEEMID, new JSONObject()), VASTUVÕTU_PROBLEEMID);
	}

	public ServeriVastus getAsendusKaubad(String kaupID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", kaupID);

		return parseServeriVastus(getJSON(ASENDUSKAUBAD, data), ASENDUSKAUBAD);
	}

	/**
	 * Each replacement item becomes a LaoObjekt with liik fixed at 1, its id and the description
	 * as info; the nested kaup is not filled.
	 */
	private ArrayList<LaoObjekt> parseAsenduskaubad(JSONArray jsonList) throws Exception {
		ArrayList<LaoObjekt> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					LaoObjekt r = new LaoObjekt(1);
					r.ID = getString(jobject, "id");
					r.info = getString(jobject, "kirjeldus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}
		
		return res;
	}

	/**
	 * Parsed as a pallet list, the same as the address pallet choice.
	 */
	public ServeriVastus paigutusKontroll(String partiiID, String aadress) throws Exception {
		JSONObject data = new JSONObject();
		data.put("partii", partiiID);
		data.put("aadress", aadress);

		return parseServeriVastus(getJSON(PAIGUTUS_KONTORLL, data), PAIGUTUS_KONTORLL);
	}

	/**
	 * Reads pallets with amount, info and a vajabkleepimist value taken through getInt.
	 */
	private ArrayList<Alus> parseAlused(JSONArray jsonList) throws Exception {
		ArrayList<Alus> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Alus r = new Alus();
					r.ID = getString(jobject, "id");
					r.kogus = getDouble(jobject, "kogus");
					r.vajabKleebistamist = getInt(jobject, "vajabkleepimist");
					r.info = getString(jobject, "info");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	public ServeriVastus salvestaAluseLaoseis(String alus, double kogus, boolean kleebistatav) throws Exception {
		JSONObject data = new JSONObject();
		data.put("alus", alus);
		data.put("kogus", kogus);
		data.put("vajabkleebistamist", kleebistatav);

		return parseServeriVastus(getJSON(SALVESTA_ALUSELAOSEIS, data));
	}

	/**
	 * The placement's pakkeüksus is sent under the key alus.
	 */
	public ServeriVastus saadaSorteerimisele(Paigutus paigutus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", paigutus.kaubaID);
		data.put("partii", paigutus.partiiID);
		data.put("aadress", paigutus.aadress);
		data.put("alus", paigutus.pakkeüksus);
		data.put("kogus", paigutus.kogus);

		return parseServeriVastus(getJSON(SORTEERIMISELE_SAATMINE, data));
	}

	public ServeriVastus koondaPakkeüksus(String alus, String koondalus) throws Exception {
		JSONObject data = new JSONObject();
		data.put("pakkeüksus", alus);
		data.put("koondpakkeüksus", koondalus);

		return parseServeriVastus(getJSON(KOONDAMINE, data));
	}

	/**
	 * Linked tare is read by the same parser as weighed tare.
	 */
	public ServeriVastus getSeotudTaara(String dokID, String liik) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("dokliik", liik);

		return parseServeriVastus(getJSON(SEOTUD_TAARA, data), SEOTUD_TAARA);
	}

	/**
	 * The tare's id is sent as reaid.
	 */
	public ServeriVastus salvestaSeotudTaara(Taara taara) throws Exception {
		JSONObject data = new JSONObject();
		data.put("reaid", taara.id);
		data.put("kogus", taara.kogus);

		return parseServeriVastus(getJSON(SALVESTA_SEOTUD_TAARA, data));
	}

	/**
	 * Drivers are read as Kasutaja entries by parseKasutajad.
	 */
	public ServeriVastus getAutojuhid(String veoringID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("veoring", veoringID);

		return parseServeriVastus(getJSON(AUTOJUHID, data), AUTOJUHID);
	}

	public ServeriVastus salvestaVariantKaup(String joonkood, String variant1, String variant2) throws Exception {
		JSONObject data = new JSONObject();
		data.put("joonkood", joonkood);
		data.put("variant1", variant1);
		data.put("variant2", variant2);

		return parseServeriVastus(getJSON(SALVESTA_VARIANTKAUP, data));
	}

	/**
	 * Kind and document id are sent only when liik is above zero; with 0 the request goes out
	 * without filters.
	 */
	public ServeriVastus getKontrollDokumendid(int liik, String dokID) throws Exception {
		JSONObject data = new JSONObject();
		if (liik > 0) {
			data.put("liik", liik);
			data.put("dokid", dokID);
		}

		return parseServeriVastus(getJSON(KONTROLL_DOKUMENDID, data), KONTROLL_DOKUMENDID);
	}

	/**
	 * Reads control documents with description, info, kind and filter text.
	 */
	private ArrayList<Dokument> parseKontrollDokumendid(JSONArray jsonList) throws Exception {
		ArrayList<Dokument> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Dokument r = new Dokument();
					r.id = getString(jobject, "id");
					r.kirjeldus = getString(jobject, "kirjeldus");
					r.dokInfo = getString(jobject, "lisainfo");
					r.liik = getString(jobject, "liik");
					r.filtreering = getString(jobject, "filtreering");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	public ServeriVastus getKontrollDokumendiRead(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);

		return parseServeriVastus(getJSON(KONTROLL_DOKUMENDI_READ, data), KONTROLL_DOKUMENDI_READ);
	}

	/**
	 * olek is true when staatus is above zero, and the row type comes from tüüp. The bounds come
	 * from getDoubleNull, so a missing minimum or maximum stays null instead of becoming 0.
	 */
	private ArrayList<KontrollRida> parseKontrollDokumendiRead(JSONArray jsonList) throws Exception {
		ArrayList<KontrollRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					KontrollRida k = new KontrollRida();
					k.id = getString(jobject, "id");
					k.kaubaID = getString(jobject, "kaupid");
					k.kirjeldus = getString(jobject, "kirjeldus");
					k.joonkood = getString(jobject, "joonkood");
					k.kogusVaja = getDouble(jobject, "vajakogus");
					k.kogus = getDouble(jobject, "kogus");
					k.olek = getInt(jobject, "staatus") > 0;
					k.probleem = getString(jobject, "probleem");
					k.praak = getDouble(jobject, "praak");
					k.liik = getInt(jobject, "tüüp");
					k.väärtus = getString(jobject, "väärtus");
					k.min = getDoubleNull(jobject, "väärtusmin");
					k.max = getDoubleNull(jobject, "väärtusmax");
					res.add(k);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	/**
	 * Sends the row's state, problem, reject amount and measured value.
	 */
	public ServeriVastus salvestaKontrollDokumendiRida(KontrollRida d) throws Exception {
		JSONObject data = new JSONObject();

		data.put("id", d.id);
		data.put("olek", d.olek);
		data.put("probleem", d.probleem);
		data.put("praak", d.praak);
		data.put("väärtus", d.väärtus);

		return parseServeriVastus(getJSON(SALVESTA_KONTROLL_RIDA, data));
	}

	public ServeriVastus getKontrollProbleemid(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);

		return parseServeriVastus(getJSON(KONTROLL_PROBLEEMID, data), KONTROLL_PROBLEEMID);
	}

	public ServeriVastus lõpetaKontrollDokument(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);

		return parseServeriVastus(getJSON(LÕPETA_KONTROLL_DOKUMENT, data));
	}

	public ServeriVastus teeKontrollDokument(String code) throws Exception {
		JSONObject data = new JSONObject();
		data.put("joonkood", code);

		return parseServeriVastus(getJSON(TEE_KONTROLL, data));
	}

	public ServeriVastus etikettimiseLõpetamine(String aadress) throws Exception {
		JSONObject data = new JSONObject();
		data.put("aadress", aadress);

		return parseServeriVastus(getJSON(LÕPETA_ETIKETTIMINE, data));
	}

	/**
	 * Id and search text are each added only when non-null.
	 */
	public ServeriVastus getKaubad(String kaubaID, String otsing) throws Exception {
		JSONObject data = new JSONObject();
		if (kaubaID != null) data.put("id", kaubaID);
		if (otsing != null) data.put("otsing", otsing);

		return parseServeriVastus(getJSON(KAUBAD, data), KAUBAD);
	}

	/**
	 * Reads items with unit, pallet flag, lot tracking and barcode.
	 */
	private ArrayList<Kaup> parseKaubad(JSONArray jsonList) throws Exception {
		ArrayList<Kaup> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Kaup r = new Kaup();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					r.ühik = getString(jobject, "ühik");
					r.aluseKaup = getBool(jobject, "alusekaup");
					r.partiiarvestus = getInt(jobject, "partiiarvestus");
					r.joonkood = getString(jobject, "joonkood");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	public ServeriVastus getTöölaud() throws Exception {
		return parseServeriVastus(getJSON(TÖÖLAUD, new JSONObject()));
	}

	/**
	 * The line's item and document ids select the related pick orders.
	 */
	public ServeriVastus getNoppekäsud(SissetulekuRida rida) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaup", rida.kaubaID);
		data.put("dokid", rida.dokID);

		return parseServeriVastus(getJSON(NOPPEKÄSUD, data), NOPPEKÄSUD);
	}

	/**
	 * kogus fills kogusVaja here, while salvestaNoppekäsud sends kogusKomplekteeritud back under
	 * the same key.
	 */
	private ArrayList<NoppeDokumendiRida> parseNoppekäsud(JSONArray jsonList) throws Exception {
		ArrayList<NoppeDokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					NoppeDokumendiRida r = new NoppeDokumendiRida();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					r.kogusVaja = getDouble(jobject, "kogus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	/**
	 * The read array is added only when the list is non-empty, so an empty list sends a request
	 * without it.
	 */
	public ServeriVastus salvestaNoppekäsud(ArrayList<NoppeDokumendiRida> list) throws Exception {
		JSONObject data = new JSONObject();

		if (list.size() > 0) {
			JSONArray jsonList = new JSONArray();
			for (NoppeDokumendiRida nrida : list) {
				JSONObject jobject = new JSONObject();

				jobject.put("id", nrida.id);
				jobject.put("kogus", nrida.kogusKomplekteeritud);
				jsonList.put(jobject);
			}
			data.put("read", jsonList);
		}

		return parseServeriVastus(getJSON(SALVESTA_NOPPEKÄSUD, data), SALVESTA_NOPPEKÄSUD);
	}

	public ServeriVastus getDokLisad(String dokID, boolean vastused) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("vastused", vastused);	

		return parseServeriVastus(getJSON(DOK_LISAD, data), DOK_LISAD);
	}

	/**
	 * Every key of every row becomes its own entry named after the key. The value is tried as an
	 * int, then a boolean, then as text. Text with a semicolon is split into options: "a;;b" gives
	 * three options, one empty, and a trailing empty part, as in "a;", is dropped by String.split.
	 * Any other text becomes vastusTekst.
	 */
	private ArrayList<DokLisaVue4li> parseDokLisad(JSONArray jsonList) throws Exception {
		ArrayList<DokLisaVue4li> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					Iterator<String> iter = jobject.keys();
					while (iter.hasNext()) {
						DokLisaVue4li v = new DokLisaVue4li();
						v.nimetus = iter.next();
						try {
							v.vastusInt = jobject.getInt(v.nimetus);
						} catch (Exception e) {
							try {
								v.vastusBool = jobject.getBoolean(v.nimetus);
							} catch (Exception ee) { //juhul kui miski on tekst siis getInt ja getBool fail, siis võiks võtta getString
								String vastus = jobject.getString(v.nimetus);
								if (vastus.contains(";")) {
									v.vastusValik = new ArrayList<>();
									Collections.addAll(v.vastusValik, vastus.split(";"));
								} else v.vastusTekst = vastus;
							}
						}
						res.add(v);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}

	/**
	 * Each answer's value is picked in the order int, boolean, text. An answer with all three null
	 * is left out. Multiple-choice options are not sent.
	 */
	public ServeriVastus salvestaDokLisad(DokLisadModel dlm) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dlm.dokID);

		JSONObject jobject = new JSONObject();
		for (DokLisaVue4li v : dlm.vastused) {
			Object value = null;
			if (v.vastusInt != null) value = v.vastusInt;
			else if (v.vastusBool != null) value = v.vastusBool;
			else value = v.vastusTekst;
			if (value != null) jobject.put(v.nimetus, value);
		}
		data.put("lisad", jobject);

		return parseServeriVastus(getJSON(SALVESTA_DOK_LISAD, data), SALVESTA_DOK_LISAD);
	}

	public ServeriVastus getVastuvõtuAadressid(String dokID, String kaubaID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		data.put("kaup", kaubaID);

		return parseServeriVastus(getJSON(VASTUVÕTU_AADRESSID, data), VASTUVÕTU_AADRESSID);
	}

	public ServeriVastus getServeriKontroll() throws Exception {
		return parseServeriVastus(getJSON(SERVERI_KONTROLL, new JSONObject()), SERVERI_KONTROLL);
	}

	/**
	 * Collects the server's supported operation codes from päringud and its functions from
	 * funktsioonid. An entry that cannot be read is skipped on its own, and the rest are kept.
	 * Functions with an empty name are ignored; jsonp and kasutusel come through getBool.
	 */
	private ServeriKontroll parseServeriKontroll(JSONObject jobject) {
		ServeriKontroll res = new ServeriKontroll();
		JSONArray jsonList = jobject.optJSONArray("päringud");
		if (jsonList != null) {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					res.lisaPäring(new ServeriKontroll.Pue4ring(jsonList.getInt(i)));
				} catch (Exception e) {
				}
			}
		}
		jsonList = jobject.optJSONArray("funktsioonid");
		if (jsonList != null) {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject funktsioon = jsonList.optJSONObject(i);
					String nimi = getString(funktsioon, "nimi");
					if (nimi != null && nimi.length() > 0)
						res.lisaFunktsioon(new ServeriKontroll.Funktsioon(nimi, getBool(funktsioon, "jsonp"), getBool(funktsioon, "kasutusel")));
				} catch (Exception e) {
				}
			}
		}

		return res;
	}

	/**
	 * partiiInfo is read with length() and must be non-null; the date is added only when set.
	 */
	public ServeriVastus muudaSissetulekuRida(SissetulekuRida sissetulekuRida) throws Exception {
		JSONObject data = new JSONObject();
		data.put("id", sissetulekuRida.id);
		data.put("kogus", sissetulekuRida.kogus);
		if (sissetulekuRida.parimEnneDate != null) data.put("kpv", DateFormat.format("yyyy-MM-dd", sissetulekuRida.parimEnneDate));
		data.put("alusekood", sissetulekuRida.alusekood);
		if (sissetulekuRida.partiiInfo.length() > 0) data.put("partiinr", sissetulekuRida.partiiInfo);

		return parseServeriVastus(getJSON(MUUDA_SISSETULEKURIDA, data));
	}

	public ServeriVastus lõpetaInventuur(String dokID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);

		return parseServeriVastus(getJSON(LÕPETA_INVENTUUR, data));
	}

	/**
	 * The reply is read as Alus rows by parseAlused.
	 */
	public ServeriVastus getAadressiAlusteValik(String aadress, String kaubaID, String partiiID) throws Exception {
		JSONObject data = new JSONObject();
		data.put("aadress", aadress);
		data.put("kaup", kaubaID);
		data.put("partii", partiiID);

		return parseServeriVastus(getJSON(AADRESSI_ALUSTE_VALIK, data), AADRESSI_ALUSTE_VALIK);
	}

	/**
	 * The barcode is optional and left out when null.
	 */
	public ServeriVastus getTööaeg(String joonkood) throws Exception {
		JSONObject data = new JSONObject();
		if (joonkood != null) data.put("joonkood", joonkood);

		return parseServeriVastus(getJSON(TÖÖAEG, data), TÖÖAEG);
	}

	/**
	 * Sends one counted item with lot, address and pallet code under its document.
	 */
	public ServeriVastus salvestaInventuuriKaup(InventuuriDokumendiRida rida) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", rida.dokID);
		data.put("kaupid", rida.kaubaID);
		data.put("partii", rida.partiiID);
		data.put("aadress", rida.aadress);
		data.put("alusekood", rida.alusekood);
		data.put("kogus", rida.kogusLoetud);

		return parseServeriVastus(getJSON(SALVESTA_INVENTUURI_KAUP, data));
	}

	/**
	 * Expiry date and lot number are each sent only when non-null; the date is formatted as
	 * year-month-day.
	 */
	public ServeriVastus salvestaPartii(String kaupID, String number, Date expire) throws Exception {
		JSONObject data = new JSONObject();
		data.put("kaupid", kaupID);
		if (expire != null) data.put("kpv", DateFormat.format("yyyy-MM-dd", expire));
		if (number != null) data.put("partiinr", number);

		return parseServeriVastus(getJSON(SALVESTA_PARTII, data));
	}

	/**
	 * Lot and address filters are each added only when non-null.
	 */
	public ServeriVastus getInventuuriDokumendiLugemised(String dokID, String partii, String aadress) throws Exception {
		JSONObject data = new JSONObject();
		data.put("dokid", dokID);
		if (partii != null) data.put("partii", partii);
		if (aadress != null) data.put("aadress", aadress);

		return parseServeriVastus(getJSON(INVENTUURI_LUGEMISED_2, data), INVENTUURI_LUGEMISED_2);
	}

	/**
	 * Reads count entries as InventuuriDokumendiRida with id, name and the counted amount in
	 * kogusLoetud.
	 */
	public ArrayList<InventuuriDokumendiRida> parseInventuuriLugemised2(JSONArray jsonList) throws Exception {
		ArrayList<InventuuriDokumendiRida> res = new ArrayList<>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					JSONObject jobject = jsonList.getJSONObject(i);
					if (jobject == null) continue;

					InventuuriDokumendiRida r = new InventuuriDokumendiRida();
					r.id = getString(jobject, "id");
					r.nimetus = getString(jobject, "nimetus");
					r.kogusLoetud = getDouble(jobject, "kogus");
					res.add(r);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			throw context != null ? new Exception(context.getString(R.string.viga_andmeformaat)) : e;
		}

		return res;
	}
}
