/*
 * Causes two kinds of failure and waits for each to appear among the vealogid records. The first
 * is a connection error from a search, whose log must carry the user and the owner. The second is
 * an uncaught exception thrown in a background thread.
 */
package ee.jalbenia.laomees.usecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.PõhiaknaTest;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Viga, mis pole äriviga, saadetakse haldusserverisse (VEA_LOG) - nii ekraanil näidatud kui
 * LaomeesApplication-i püüdmata viga.
 */
public class VigadeLogimineTest extends PõhiaknaTest {

    @Test
    public void vigaSaadetakseHaldurile() throws Exception {
        logiSisse();
        avaOtsing();

        // laoserver ei vasta: ühenduse viga näidatakse ja saadetakse
        Seaded.loginProfiil.server = "http://127.0.0.1:1/";
        View vaade = praeguneFragment().getView();
        ((EditText) vaade.findViewById(R.id.editOtsing)).setText("Piim");
        vaade.findViewById(R.id.buttonOtsi).performClick();
        oota(() -> LaoStandIn.records("vealogid").size() == 1);
        JSONObject vealog = LaoStandIn.records("vealogid").get(0);
        assertEquals("ants", vealog.optString("kasutaja"));
        assertEquals("prooviladu", vealog.optString("omanik"));
        assertTrue(viimaneTeade() != null);

        // püüdmata viga taustalõimes
        Thread lõim = new Thread(() -> {
            throw new IllegalStateException("katki");
        });
        lõim.start();
        // join ensures the thread has thrown before the wait begins.
        lõim.join();
        // The logged text starts with käsitlemata, a CR LF pair, then the exception message.
        oota(() -> LaoStandIn.records("vealogid").stream().anyMatch(v -> v.optString("viga").startsWith("käsitlemata:\r\nkatki")));
    }
}
