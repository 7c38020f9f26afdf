/*
 * Tests photos of received goods. pildista signs in, opens incoming delivery SS1, scans an item
 * and presses the camera button, then acts as the camera by writing a 40x30 JPEG into the file
 * named by EXTRA_OUTPUT and returning RESULT_OK. The first test waits for the uploaded photo in
 * the fotod records and follows the photo list into PiltActivity. The second puts a null entry
 * into fotod first, so the upload is refused and the message "ftp" is shown. The CAMERA permission
 * is granted before every test.
 */
package ee.jalbenia.laomees.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.MainActivity;
import ee.jalbenia.laomees.PiltActivity;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupFragment;

/**
 * Vastuvõetava kauba foto - FotodView kaameranupp, kaamera vastus (ACTION_IMAGE_CAPTURE faili),
 * foto saadetakse (admin op 2, siis op 76) ja avaneb PiltActivitys; admin-serveri keeldumine.
 */
public class FotodTest extends DokumendiTestAbi {

    @Before
    public void kaameraLubatud() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Avab sissetuleku SS1 kauba rea ja pildistab: kaamera kirjutab JPEG-i ja vastab RESULT_OK. */
    private View pildista() throws Exception {
        logiSisseKui("proovitehas", "vello");
        avaMenüüst(R.id.menuVastuvõtmine);
        skänni("SS1");
        oota(() -> praeguneFragment() instanceof SissetulekFragment && praeguneFragment().getView().isShown());
        // The extra oota drains pending work so the delivery screen has settled before the item is
        // scanned.
        oota();
        skänni("4740000000100");
        oota(() -> praeguneFragment() instanceof SissetulekuKaupFragment);
        View kaup = praeguneFragment().getView();
        puuduta((View) kaup.findViewById(R.id.fotodView), R.id.buttonKaamera);

        ShadowActivity.IntentForResult kaamera = shadowOf(activity()).getNextStartedActivityForResult();
        assertNotNull(kaamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.intent.getAction());
        assertEquals(MainActivity.KAAMERA, kaamera.requestCode);
        Uri väljund = kaamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes into the external cache directory under the last segment of the output
        // URI, the place the app named for the camera.
        File fail = new File(activity().getExternalCacheDir(), väljund.getLastPathSegment());
        // Any readable JPEG will do; its content is not checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", fail);
        // The result intent carries no data, so the app must take the picture from the file it
        // named itself.
        shadowOf(activity()).receiveResult(kaamera.intent, Activity.RESULT_OK, null);
        oota();
        return kaup;
    }

    @Test
    public void fotoSaadetakseJaAvanebSuurelt() throws Exception {
        pildista();
        // The record is complete only once it has a kaup field, so the wait also covers the second
        // step of the upload.
        oota(() -> !LaoStandIn.records("fotod").isEmpty() && LaoStandIn.records("fotod").get(0).has("kaup"));
        JSONObject foto = LaoStandIn.records("fotod").get(0);
        // The file name starts with the user name vello followed by an underscore.
        assertTrue(foto.optString("failinimi").startsWith("vello_"));
        assertTrue(foto.optString("pilt").length() > 0);
        assertEquals("K100", foto.optString("kaup"));
        assertEquals("C2", foto.optString("tarnija"));
        assertEquals(activity().getString(R.string.salvestatud), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // fotode nimekiri avaneb, foto puudutus avab PiltActivity
        android.widget.ListView list = null;
        // Looks through all shown dialogs for the one holding listFotod; list stays null if none
        // is showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.listFotod) != null) list = d.findViewById(R.id.listFotod);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter and its image clicked, since no layout pass
        // has created the ListView's children.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageFoto).performClick();
        Intent pilt = shadowOf(activity()).getNextStartedActivity();
        assertEquals(PiltActivity.class.getName(), pilt.getComponent().getClassName());
        // The pilt extra is a file: URI that ends with the uploaded file name.
        assertTrue(pilt.getStringExtra("pilt").startsWith("file:") && pilt.getStringExtra("pilt").endsWith(foto.optString("failinimi")));
    }

    @Test
    public void adminServeriKeeldumineNäidatakse() throws Exception {
        // admin-serveri fotode hoidla on rikkis: selle kirje lugemine ebaõnnestub ja op 2 vastab koodiga 2
        LaoStandIn.records("fotod").add(null);
        pildista();
        oota(() -> "ftp".equals(viimaneTeade()));
        // A size of 1 means only the null entry remains, so no photo record was added.
        assertEquals(1, LaoStandIn.records("fotod").size());
    }
}
