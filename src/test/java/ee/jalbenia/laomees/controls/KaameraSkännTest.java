/*
 * Tests the camera scanner. With the kaameraskänner setting at 1, both the action_skänn menu item
 * and the floating button shown by Skue4nnButtonService start the zxing SCAN activity, and
 * vastaSkännile answers that request as the scanner app would. A cancelled scan leaves the search
 * field empty, while a returned code fills textJoonkood and the search results. Overlays are
 * allowed so that MainActivity starts the button service.
 */
package ee.jalbenia.laomees.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.PõhiaknaTest;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.otsing.OtsingFragment;

/**
 * Kaameraskänner (seade kaameraskänner = 1) - valik action_skänn ja ujuv skännimisnupp alustavad
 * zxing-i skännimist; tulemus läheb tavalisse skännimise teele.
 */
public class KaameraSkännTest extends PõhiaknaTest {

    /** The zxing scan that the activity started, answered as the scanner app answers it. */
    private void vastaSkännile(int tulemus, String kood) {
        // Takes the next activity started for a result, so each call uses up exactly one scan
        // request and must follow the action that started it.
        ShadowActivity.IntentForResult skänn = shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", skänn.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, skänn.requestCode);
        Intent vastus = null;
        // A null code gives no result intent at all, which is how a cancelled scan is answered.
        if (kood != null) {
            vastus = new Intent();
            vastus.putExtra("SCAN_RESULT", kood);
            vastus.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        }
        shadowOf(activity()).receiveResult(skänn.intent, tulemus, vastus);
        oota();
    }

    @Test
    public void kaameraSkännJaUjuvNuppViivadSkännimiseni() throws Exception {
        // The setting is saved before sign-in, so it is already in place when the main window is
        // set up.
        new LocalData(RuntimeEnvironment.getApplication()).salvestaSeadistus("kaameraskänner", "1");
        // Allows drawing over other apps, which the floating scan button needs.
        ShadowSettings.setCanDrawOverlays(true);
        logiSisse();
        OtsingFragment otsing = avaOtsing();
        TextView joonkood = otsing.getView().findViewById(R.id.textJoonkood);
        RecyclerView read = otsing.getView().findViewById(R.id.cardList);

        // valik action_skänn; katkestatud skänn ei too midagi
        shadowOf(activity()).clickMenuItem(R.id.action_skänn);
        oota();
        vastaSkännile(Activity.RESULT_CANCELED, null);
        assertEquals("", joonkood.getText().toString());

        shadowOf(activity()).clickMenuItem(R.id.action_skänn);
        oota();
        vastaSkännile(Activity.RESULT_OK, "4740000000100");
        oota(() -> "4740000000100".equals(joonkood.getText().toString()) && read.getAdapter().getItemCount() > 0);
        joonista();
        // joonista lays out the list so row 0 has a view holder; barcode 4740000000100 must give
        // the item K100.
        assertEquals("K100", ((TextView) read.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textKood)).getText().toString());

        // ujuv nupp: MainActivity käivitas teenuse, selle nupu puudutus alustab sama skännimise
        Intent teenus = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Skue4nnButtonService.class.getName(), teenus.getComponent().getClassName());
        ServiceController<Skue4nnButtonService> nupuTeenus = Robolectric.buildService(Skue4nnButtonService.class, teenus).create();
        WindowManager wm = (WindowManager) nupuTeenus.get().getSystemService(android.content.Context.WINDOW_SERVICE);
        View nupp = null;
        // The button is found among the views the service added to the window manager; nupp stays
        // null if none has buttonScan.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v.findViewById(R.id.buttonScan) != null) nupp = v.findViewById(R.id.buttonScan);
        nupp.performClick();
        oota();
        vastaSkännile(Activity.RESULT_OK, "4740000000300");
        oota(() -> "4740000000300".equals(joonkood.getText().toString()));
        nupuTeenus.destroy();
        // After the service is destroyed no scan request is left unanswered, so the floating
        // button started exactly one scan.
        assertNull(shadowOf(activity()).getNextStartedActivityForResult());
    }
}
