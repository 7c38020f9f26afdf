/*
 * Talks to the admin endpoint over HTTP. Each request is a JSON object posted as the single
 * multipart form field "json", and the reply is either read as a string and parsed into Admin or
 * ServeriVastus objects, or streamed into a file. The synchronous methods throw on any failure.
 * The Async variants run them on bgPoster and hand the outcome to the listener through uiPoster,
 * so they need the two-argument constructor. Most requests start from initPäringJSON, and one
 * lazily created static OkHttpClient is shared by every AdminServer instance.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.os.Build;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.data.Admin;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Log;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.log.LogidViewModel;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminServer {
    /**
     * Values written into the "op" field of a request.
     */
    private static final int ADMIN = 1;
    private static final int SALVESTA_PILT = 2;
    private static final int VEA_LOG = 3;
    private static final int VERSIOONIUUENDUS = 4;

    static OkHttpClient okHttpClient;
    /**
     * A system property of this name, when set, replaces the built-in endpoint.
     */
    static String url = System.getProperty("laomees.adminUrl", "https://web.haldur.example/laomees/admin/admin.php");

    public interface AdminServerListener {
        public void onResult(Object result);
        public void onError(Exception e);
    }

    BackgroundThreadPoster bgPoster;
    UiThreadPoster uiPoster;

    /**
     * Builds the client on first use and returns that same instance for every later request.
     */
    private static OkHttpClient getHttpClient() {
        if (okHttpClient == null)
            okHttpClient = new OkHttpClient();
        return okHttpClient;
    }

    public AdminServer() {
    }
    public AdminServer(BackgroundThreadPoster bgPoster, UiThreadPoster uiPoster) {
        this.bgPoster = bgPoster;
        this.uiPoster = uiPoster;
    }

    AdminServerListener listener;

    public void setListener(AdminServerListener listener) {
        this.listener = listener;
    }

    /**
     * Hops to the UI thread and reads the listener only when the task runs, so the listener set at
     * that moment receives the result; with no listener the result is dropped.
     */
    private void onResult(Object result) {
        uiPoster.post(() -> {
            AdminServerListener listener = this.listener;
            if (listener!= null)
                listener.onResult(result);
        });
    }
    private void onError(Exception e) {
        uiPoster.post(() -> {
            AdminServerListener listener = this.listener;
            if (listener!= null)
                listener.onError(e);
        });
    }

    /**
     * Fields common to most requests: op code, a fixed version string, Build model, brand,
     * manufacturer and product joined with colons, plus the device id and Android info from Util.
     */
    private JSONObject initPäringJSON(int op) throws JSONException {
        JSONObject päring = new JSONObject();
        päring.put("op", op);
        päring.put("versioon", "565");
        päring.put("model", Build.MODEL + ":" + Build.BRAND + ":" + Build.MANUFACTURER + ":" + Build.PRODUCT);
        päring.put("seadmeid", Util.getSeadmeID());
        päring.put("android", Util.getAndroid());
        return päring;
    }

    /**
     * Returns the whole response body as text without looking at the HTTP status, so callers parse
     * whatever body came back; try-with-resources closes the Response.
     */
    private String getJSON(JSONObject json) throws Exception {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", json.toString())
                .build();

        Request request = new Request.Builder()
                .url(getAdmindUrl())
                .post(body)
                .build();

        try (Response response = getHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Sends the same request as getJSON but streams the body into file in 1024-byte chunks. Any
     * existing file is deleted first so no bytes from an older download remain; the passed File is
     * returned.
     */
    private File getFile(JSONObject json, File file) throws Exception {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", json.toString())
                .build();

        Request request = new Request.Builder()
                .url(getAdmindUrl())
                .post(body)
                .build();

        if (file.exists())
            file.delete();

        try (Response response = getHttpClient().newCall(request).execute();
             FileOutputStream fos = new FileOutputStream(file)) {
            try (InputStream is = response.body().byteStream()) {
                byte[] buff = new byte[1024];
                int c;
                while (true) {
                    c = is.read(buff);
                    if (c == -1)
                        break;
                    fos.write(buff, 0, c);
                }
            }
        }
        return file;
    }


    /**
     * Above KITKAT_WATCH (API 20) the URL is used as is; on API 20 and lower every "https" in it
     * is replaced, so the request goes over plain http.
     */
    private String getAdmindUrl() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            return url;
        return url.replace("https", "http");
    }

    /**
     * Returns null when the reply has no "andmed" object; otherwise an Admin carrying kood and
     * whichever of versioon, minversioon, server and seadistused are present. "kasutaja" is sent
     * only while a login profile exists.
     */
    public Admin getAdmin(String kood) throws Exception {
        JSONObject päring = initPäringJSON(ADMIN);
        päring.put("omanik", kood);
        if (Seaded.loginProfiil != null)
            päring.put("kasutaja", Seaded.loginProfiil.kasutaja);

        String sAdmin = getJSON(päring);
        JSONObject jsonAdmin = new JSONObject(sAdmin);
        Admin admin = null;
        if (jsonAdmin.has("andmed")) {
            jsonAdmin = (JSONObject) jsonAdmin.get("andmed");
            admin = new Admin();
            admin.kood = kood;
            if (jsonAdmin.has("versioon"))
                admin.versioon = jsonAdmin.getString("versioon");
            if (jsonAdmin.has("minversioon"))
                admin.minversioon = jsonAdmin.getInt("minversioon");
            if (jsonAdmin.has("server"))
                admin.server = jsonAdmin.getString("server");
            if (jsonAdmin.has("seadistused"))
                admin.parseSeadistused(jsonAdmin.getString("seadistused"));
        }
        return admin;
    }

    /**
     * The result, which may be a null Admin, or the exception reaches the listener on the UI
     * thread.
     */
    public void getAdminAsync(String kood) {
        bgPoster.post(()->{
            try {
                Admin admin = getAdmin(kood);
                onResult(admin);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Tries the op-based download first and falls back to getInstallikas_vana when it threw, gave
     * no file, or gave a file under 10000 bytes. A successful fallback clears the first error. If
     * the fallback also fails, the first error is reported; when the first attempt only produced a
     * short file, the fallback's own error is reported instead.
     */
    public void getInstallikasAsync(Context context, String versioon) {
        bgPoster.post(()->{
            File f = null;
            Exception ex = null;
            try {
                JSONObject päring = initPäringJSON(VERSIOONIUUENDUS);
                päring.put("versiooniuuendus", versioon);
                f = getFile(päring, Seaded.getInstallikaFile(context));
            } catch (Exception e) {
                ex = e;
            }
            try {
                if (ex != null || f==null || f.length() < 10000)
                    try {
                        f = getInstallikas_vana(context, versioon);
                        ex = null;
                    } catch (Exception e) {
                        if (ex == null)
                            ex = e;
                    }
                if (ex != null) {
                    onError(ex);
                    return;
                }

                onResult(f);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Plain GET of the URL that Seaded builds for this version, written to the same installer file
     * that getFile uses, overwriting it.
     */
    private File getInstallikas_vana(Context context, String versioon) throws Exception {
        String url = Seaded.getInstallikaUrl_vana(versioon);

        Request request = new Request.Builder()
                .url(url)
                .build();

        File f = Seaded.getInstallikaFile(context);
        if (f.exists())
            f.delete();

        try (Response response = getHttpClient().newCall(request).execute();
             FileOutputStream fos = new FileOutputStream(f)) {
            try (InputStream is = response.body().byteStream()) {
                byte[] buff = new byte[1024];
                int c;
                while (true) {
                    c = is.read(buff);
                    if (c == -1)
                        break;
                    fos.write(buff, 0, c);
                }
            }
        }
        return f;
    }

    /**
     * Skips initPäringJSON, so no device fields are sent: only the op, the login owner as
     * "profiil" when logged in, and the file name with its Base64 content.
     */
    public ServeriVastus salvestaFoto(Foto foto) throws Exception {
        JSONObject päring = new JSONObject();
        päring.put("op", SALVESTA_PILT);

        if (Seaded.loginProfiil!= null)
            päring.put("profiil", Seaded.loginProfiil.omanik);

        JSONObject andmed = new JSONObject();
        andmed.put("failinimi", foto.fail.getName());
        andmed.put("pilt", Util.getFileBase64(foto.fail));
        päring.put("andmed", andmed);

        return parseServeriVastus(getJSON(päring));
    }

    /**
     * "kood" is required, and getInt throws when it is missing; veaNr, tekst and väärtus are
     * optional and keep their defaults when absent. väärtus keeps whatever JSON type the reply
     * used.
     */
    private ServeriVastus parseServeriVastus(String json) throws Exception{
        JSONObject j = new JSONObject(json);
        ServeriVastus s = new ServeriVastus();
        s.kood = j.getInt("kood");
        if (j.has("veaNr"))
            s.veaNr = j.getInt("veaNr");
        if (j.has("tekst"))
            s.tekst = j.getString("tekst");
        if (j.has("väärtus"))
            s.väärtus = j.get("väärtus");
        return s;
    }

    public void saadaFotoAsync(Foto foto) {
        bgPoster.post(()-> {
                try {
                    ServeriVastus vastus = saadaFoto(foto);
                    onResult(vastus);
                } catch (Exception e) {
                    onError(e);
                }
        });
    };

    /**
     * Two steps, each of which must answer kood 1: the admin endpoint first, then
     * Veebiserver.salvestaPilt. A failure in the first step throws "ftp"; a failure in the second
     * throws the reply's tekst, or an empty message when there is no reply. foto.saadetud is set
     * only after both succeed.
     */
    public ServeriVastus saadaFoto(Foto foto) throws Exception {
        ServeriVastus vastus = salvestaFoto(foto);

        if (vastus == null || vastus.kood != 1)
            throw new Exception("ftp");

        vastus = new Veebiserver(null).salvestaPilt(foto);

        if (vastus== null || vastus.kood!= 1)
            throw new Exception(vastus!= null ? vastus.tekst: "");

        foto.saadetud= true;
        return vastus;
    }

    /**
     * The Log entry is added to LogidViewModel before sending, so the request is listed even if it
     * fails. On failure the entry is ended with null and the error rethrown; on success it is
     * ended with the raw reply.
     */
    public void veaLog(VigadeLogimine.VeaLog veaLog) throws Exception {
        Log log = null;
        String vastus;
        try {
            JSONObject päring = initPäringJSON(VEA_LOG);
            päring.put("omanik", veaLog.omanik);
            päring.put("kasutaja", veaLog.kasutaja);
            päring.put("sektsioon", veaLog.sektsioon);
            päring.put("viga", veaLog.viga);

            log = new Log(getAdmindUrl(), "haldur", päring);
            LogidViewModel.lisaLog(log);

            vastus = getJSON(päring);

        } catch (Throwable e) {
            // log stays null when the exception happened before it was created.
            if (log != null)
                log.setLõpp(null);
            throw e;
        }
        log.setLõpp(vastus);
    }

}
