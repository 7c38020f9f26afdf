/*
 * Robolectric tests drive the basket screen through finishing a basket. The first test turns on a
 * payment-method setting in the admin record, picks the first basket from the chooser dialog and
 * confirms finishing. It then checks that saving stays disabled until card payment is chosen, and
 * that basket OK1 is stored as finished with that method. The second test sets the first user's
 * ostumees field to 2 and scans items into the basket, checking that no ostukorvid record appears
 * until finishing adds exactly one. The private helpers find the basket fragment by tag and its
 * content child, so they only work after the menu has opened the basket.
 */
package ee.jalbenia.laomees.ostumees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Ostukorvi lõpetamine: makseviisi dialoog (admin ostukorv_makseliik) ja offline-režiim (ostumees 2, op 17). */
public class OstukorviLõpetamineTest extends KasutajaTegevused {

    /**
     * Returns null until the menu has added a fragment under the "ostukorv" tag, and leiaSisu
     * depends on that fragment existing.
     */
    private OstumeesFragment ostumees() {
        return (OstumeesFragment) activity().getSupportFragmentManager().findFragmentByTag("ostukorv");
    }

    private OstukorviSisuFragment korv() {
        // The checks run left to right, so leiaSisu is only reached once the parent exists. The
        // view check guarantees that callers have a view to search with findViewById.
        oota(() -> ostumees() != null && leiaSisu() != null && leiaSisu().getView() != null);
        return leiaSisu();
    }

    private OstukorviSisuFragment leiaSisu() {
        // Scans the child fragments instead of using a tag. Returns the first content fragment, or
        // null while none is attached.
        for (Fragment f : ostumees().getChildFragmentManager().getFragments())
            if (f instanceof OstukorviSisuFragment) return (OstukorviSisuFragment) f;
        return null;
    }

    @Test
    public void makseviisValitakseEnneLõpetamist() throws Exception {
        LaoStandIn.records("admin").get(0).getJSONObject("seadistused").put("ostukorv_makseliik", true);
        logiSisse();
        avaMenüüst(R.id.menuOstukorv);
        oota(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog valik = ShadowDialog.getLatestDialog();
        // The chooser may be a platform or an AppCompat AlertDialog, so the list is taken from
        // whichever type it is. Clicking position 0 picks the first basket.
        ListView korvid = valik instanceof android.app.AlertDialog ? ((android.app.AlertDialog) valik).getListView() : ((androidx.appcompat.app.AlertDialog) valik).getListView();
        korvid.performItemClick(korvid.getAdapter().getView(0, null, korvid), 0, 0);

        korv().getView().findViewById(R.id.buttonLõpeta).performClick();
        // Finishing asks for confirmation first. Once jah answers it, the payment dialog is added
        // as a child of the content fragment rather than the activity.
        assertEquals(activity().getString(R.string.teade_lõpetamiseKinnitus), viimaneTeade());
        jah();
        oota(() -> korv().getChildFragmentManager().findFragmentByTag(OstukorviMaksmineDialog.TAG) != null);
        OstukorviMaksmineDialog maksmine = (OstukorviMaksmineDialog) korv().getChildFragmentManager().findFragmentByTag(OstukorviMaksmineDialog.TAG);
        oota(() -> maksmine.getView() != null);
        // makseviisita salvestada ei saa
        assertFalse(maksmine.getView().findViewById(R.id.buttonSalvesta).isEnabled());
        ((RadioButton) maksmine.getView().findViewById(R.id.radioKaardiga)).setChecked(true);
        maksmine.getView().findViewById(R.id.buttonSalvesta).performClick();
        // The test expects record OK1 to become finished and to carry makseliik 4 after the card
        // radio button was checked.
        oota(() -> "lõpetatud".equals(kirje("ostukorvid", "OK1").optString("olek")));
        assertEquals(4, kirje("ostukorvid", "OK1").optInt("makseliik"));
    }

    /** Skännitud kaup lisatakse valitud aadressiga. */
    private void lisaOffline(String joonkood, String kogus) {
        // Scanning opens the item screen; the first address is selected and the quantity typed
        // before saving. Saving returns to the basket screen, so callers can chain several items.
        skänni(joonkood);
        oota(() -> praeguneFragment() instanceof OstukorviKaupFragment);
        Spinner aadressid = vaade(R.id.spinnerAadressid);
        oota(() -> aadressid.getCount() >= 1);
        aadressid.setSelection(0);
        oota();
        ((EditText) vaade(R.id.editKogus)).setText(kogus);
        vaade(R.id.buttonSalvesta).performClick();
        oota(() -> praeguneFragment() instanceof OstumeesFragment);
    }

    @Test
    public void offlineKorvSaadetakseLõpetamiselTervikuna() throws Exception {
        // Setting ostumees to 2 on the first user selects the mode under test, in which scanned
        // items stay in the basket model instead of being sent.
        LaoStandIn.records("kasutajad").get(0).put("ostumees", 2);
        // Counted before login, because the finished basket is expected to be appended at index
        // enne.
        int enne = LaoStandIn.records("ostukorvid").size();
        logiSisse();
        avaMenüüst(R.id.menuOstukorv);
        oota(() -> ostumees() != null && ostumees().getView() != null);

        skänni("0000000000000");
        assertEquals(activity().getString(R.string.teade_tundmatuKaup), viimaneTeade());
        lisaOffline("4740000000100", "2");
        lisaOffline("4740000000300", "3");
        // Both items are held in the basket model while the record count is still unchanged.
        assertEquals(2, korv().ostukorv.ostukorviKaubad.size());
        assertEquals(enne, LaoStandIn.records("ostukorvid").size());

        korv().getView().findViewById(R.id.buttonLõpeta).performClick();
        jah();
        oota(() -> LaoStandIn.records("ostukorvid").size() == enne + 1);
        JSONObject saadetud = LaoStandIn.records("ostukorvid").get(enne);
        assertEquals("lõpetatud", saadetud.optString("olek"));
        // The second item's code must appear somewhere in the sent JSON; the record text serves as
        // the failure message.
        assertTrue(saadetud.toString(), saadetud.toString().contains("K300"));
    }
}
