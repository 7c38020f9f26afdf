/*
 * Checks that a photo taken for a control row is stored with that row's id. The test grants camera
 * permission, opens the first document and presses the camera button on row 3. It then takes the
 * started image-capture intent, writes a small JPEG to the file named by its output URI and
 * delivers RESULT_OK. Finally it waits for one new fotod record that carries reaid, because the
 * picture and its row data arrive as two separate saves into the same record.
 */
package ee.jalbenia.laomees.kontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Kontrolldokumendi rea foto: kaamera vastab failiga, foto saadetakse koos rea id-ga (SALVESTA_PILT, op 76). */
public class KontrolliFotoTest extends KasutajaTegevused {

    @Test
    public void realeTehtudFotoSaadetakse() throws Exception {
        // Robolectric's application starts without runtime permissions, so camera access is
        // granted before the button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The count taken before the test locates the new photo at index enne, however many
        // records already exist.
        int enne = LaoStandIn.records("fotod").size();
        logiSisse();
        avaMenüüst(R.id.menuKontroll);
        klõpsaReal(oodaRidu(vaade(R.id.listDokumendid), 1), 0);
        oota(() -> praeguneFragment() instanceof KontrollDokumentFragment);
        RecyclerView read = oodaRidu(vaade(R.id.listRead), 4);
        rida(read, 3).findViewById(R.id.buttonKaamera).performClick();
        oota();

        // Robolectric only records started activities, so the test takes the capture intent from
        // the shadow and plays the camera's part itself.
        Intent kaamera = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.getAction());
        Uri uri = kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output is simulated by writing the file the app asked for: the URI's last
        // path segment in the external cache dir. failinimi is later compared with this name.
        File fail = new File(activity().getExternalCacheDir(), uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(fail)) {
            // A 20 by 20 bitmap compressed as JPEG at quality 90 gives a real image file for the
            // app to read.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null because the image comes back through the output file, not
        // through the result intent.
        shadowOf(activity()).receiveResult(kaamera, Activity.RESULT_OK, null);

        // pilt (SALVESTA_PILT) ja seejärel tema andmed rea id-ga (op 76) samasse kirjesse
        oota(() -> LaoStandIn.records("fotod").size() == enne + 1 && LaoStandIn.records("fotod").get(enne).has("reaid"));
        JSONObject foto = LaoStandIn.records("fotod").get(enne);
        assertEquals(fail.getName(), foto.optString("failinimi"));
        // Row 3 of the list is KR4, so the photo must be tied to that row id.
        assertEquals("KR4", foto.optString("reaid"));
        assertTrue(foto.has("pilt"));
    }
}
