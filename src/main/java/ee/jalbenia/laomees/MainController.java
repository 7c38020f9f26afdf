/*
 * Starts server requests that check a placement, send it to sorting or load incoming goods, and
 * copies picked photos into the app cache. Each request kind keeps its own LaomeesServer field. A
 * new call detaches the listener from the previous instance before getting a fresh one from
 * baseActivity, so only the latest request of that kind reports back; onStop detaches all three.
 * Results go to the MainControllerListener when one is set, and errors go to
 * baseActivity.exception. start and onStop also start and stop a TegevusTeavitused instance.
 */
package ee.jalbenia.laomees;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import ee.jalbenia.laomees.common.TegevusTeavitused;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.Sissetulek;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MainController {
    public interface MainControllerListener {
        void paigutuseKontroll(Paigutus paigutus, ArrayList<Alus> alusedList, double kaal);

        void sissetulek(Sissetulek sissetulek);
    }

    BaseActivity baseActivity;
    LaomeesServer kontrollServer;
    MainControllerListener listener;
    LaomeesServer sorteerimiseleServer;
    LaomeesServer sissetulekServer;
    TegevusTeavitused tegevusTeavitused;

    public MainController(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        tegevusTeavitused = new TegevusTeavitused();
    }

    public void setListener(MainControllerListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (tegevusTeavitused != null)
            tegevusTeavitused.start();
    }

    public void onStop() {
        if (kontrollServer != null)
            kontrollServer.setListener(null);

        if (sorteerimiseleServer != null)
            sorteerimiseleServer.setListener(null);

        if (sissetulekServer != null)
            sissetulekServer.setListener(null);

        if (tegevusTeavitused != null)
            tegevusTeavitused.stop();
    }

    /**
     * Null input is ignored. The reply is cast to ServeriVastus, and its andmed is read as a list
     * of Alus. The listener is called only when the returned kogus is non-zero and at least one
     * Alus came back, with kogus passed as the weight.
     */
    public void paigutuseKontrollAsync(Paigutus paigutus) {
        if (paigutus == null) return;

        // Detaching first drops any late reply from the previous check, so it cannot reach the
        // listener.
        if (kontrollServer != null)
            kontrollServer.setListener(null);

        kontrollServer = baseActivity.getUusLaomeesServer();

        kontrollServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object o) {
                ServeriVastus vastus = (ServeriVastus) o;
                ArrayList<Alus> alused = (ArrayList<Alus>) vastus.andmed;

                if (vastus.väärtused.kogus != 0 && alused.size() > 0 && listener != null) {
                    listener.paigutuseKontroll(paigutus, alused, vastus.väärtused.kogus);
                }
            }

            @Override
            public void onError(Exception ex) {
                baseActivity.exception((Exception) ex);
            }
        });

        kontrollServer.paigutuseKontroll(paigutus.partiiID, paigutus.aadress);
    }

    /**
     * Null input is ignored. On success a toast shows the quantity, formatted by
     * Util.numberKogusFormat. That quantity is taken from the caller's Paigutus, not from the
     * reply.
     */
    public void sorteerimiseleSaatmineAsync(Paigutus paigutus) {
        if (paigutus == null) return;

        if (sorteerimiseleServer != null)
            sorteerimiseleServer.setListener(null);

        sorteerimiseleServer = baseActivity.getUusLaomeesServer();

        sorteerimiseleServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object o) {

                baseActivity.toast(baseActivity.getString(R.string.teade_sorteerimiseleSaadetud) + " " + Util.numberKogusFormat.format(paigutus.kogus));
            }

            @Override
            public void onError(Exception ex) {
                baseActivity.exception((Exception) ex);
            }
        });

        sorteerimiseleServer.saadaSorteerimisele(paigutus);
    }


    /**
     * The code goes straight to getSissetulek. A null reply is ignored, and only a non-null
     * Sissetulek reaches the listener.
     */
    public void kuvaSissetulekAsync(String jäljekood) {

        if (sissetulekServer != null)
            sissetulekServer.setListener(null);

        sissetulekServer = baseActivity.getUusLaomeesServer();

        sissetulekServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object o) {
                Sissetulek sissetulek = (Sissetulek) o;

                if (sissetulek != null && listener != null)
                    listener.sissetulek(sissetulek);
            }

            @Override
            public void onError(Exception ex) {
                baseActivity.exception((Exception) ex);
            }
        });

        sissetulekServer.getSissetulek(jäljekood);
    }

    /**
     * Copies each Uri into a cache file named after its display name and resizes it to the user's
     * fotoSuurus if set. It returns a Foto with a thumbnail for each non-empty file. A failure on
     * one Uri is logged and that Uri is skipped, so the list may be shorter than the input, or
     * empty.
     */
    public ArrayList<Foto> getFotod(ArrayList<Uri> fotod) {
        ArrayList<Foto> failid = new ArrayList<>();

        for (Uri uri : fotod) {
            try {
                String failinimi = getFileName(uri);
                File cacheDir = baseActivity.getCacheDir();
                File targetFile = new File(cacheDir.getAbsolutePath() + File.separator + failinimi);
                // The canonical path must stay inside the cache directory; a name like ../x
                // resolves outside it and is rejected with an IOException.
                if (!targetFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator))
                    throw new IOException("Vigane failinimi: " + failinimi);
                try (InputStream fcContent = baseActivity.getContentResolver().openInputStream(uri);
                     OutputStream fcOutputStream = new FileOutputStream(targetFile, false)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fcContent.read(buffer)) != -1)
                        fcOutputStream.write(buffer, 0, length);

                    fcOutputStream.flush();
                }

                // Resizing happens only when fotoSuurus is positive; zero or less keeps the copied
                // image as it is.
                if (Seaded.kasutaja.fotoSuurus > 0)
                    Util.muudaPildiSuurust(targetFile, Seaded.kasutaja.fotoSuurus);

                if (targetFile.exists() && targetFile.length() > 0) {
                    Foto foto = new Foto();
                    foto.fail = targetFile;
                    foto.väikeBitmap = Util.getBitmap(targetFile, 400);
                    failid.add(foto);
                }
            } catch (Exception ex) {
                Util.log(ex.getMessage());
            }
        }

        return failid;
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = baseActivity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The cursor is closed in finally so it is released even if reading the column
                // throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

}
