/*
 * Tests cover the labelling screen opened from the menu. A pallet scan opens a quantity dialog,
 * which sisestaKogus fills, and the grabbed quantity moves to the user's labelling address.
 * Selecting a placement row fills the editor, saving writes a kleepimised record, and finishing is
 * confirmed and logged as an activity. Other tests cover write-off, which takes its quantity from
 * the placement and needs confirmation. The last test produces a new item from the selected batch
 * and prints it, for another owner and user whose data are added before login. tegevus finds
 * logged activities by their op value.
 */
package ee.jalbenia.laomees.paigutamine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

public class EtikettimineTest extends TööTest {

    /** Types the quantity into the open quantity dialog and saves it. */
    void sisestaKogus(String kogus) {
        // Relies on the quantity dialog being the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(kogus);
        dialog.findViewById(R.id.buttonSalvesta).performClick();
        oota();
    }

    /** Alus haaratakse etiketeerimise aadressile, kleebitud kogus salvestatakse mõõdu ja taaraga, etiketeerimine lõpetatakse. */
    @Test
    public void etiketeerimineHaaramisestLõpetamiseni() {
        logiSisse();
        avaMenüüst(R.id.menuEtikettimine);
        EtikettimineFragment etiketid = (EtikettimineFragment) praeguneFragment();
        EtikettimineView vaade = etiketid.etikettimineView;
        // One placement is listed before any scan.
        oota(() -> vaade.listPaigutused.getAdapter().getItemCount() == 1);   // K100 6 tk

        skänni("4740000000100");   // pole alus
        // An item code is not a pallet, so the unknown-code toast is expected.
        assertEquals(activity().getString(R.string.teade_tundmatuKood), ShadowToast.getTextOfLatestToast());

        skänni("AL0001");
        oota(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
        sisestaKogus("12");
        oota(() -> vaade.listPaigutused.getAdapter().getItemCount() == 2);
        // Grabbing 12 from the pallet's address leaves 48 - 12 = 36 there, and the labelling
        // address goes from 6 to 18. That is why a second placement row appears.
        assertEquals(18, laoseis("K100", "KLEEPIJA_ants"), 0.001);
        assertEquals(36, laoseis("K100", "A-01-01"), 0.001);

        puuduta(vaade.listPaigutused, 0);
        // Selecting the row loads the size and tare lists; sizes have one entry more than the
        // mõõdud records, and tare has two entries.
        oota(() -> vaade.listMõõdud.getCount() == LaoStandIn.records("mõõdud").size() + 1 && vaade.listTaara.getCount() == 2);
        // The finish button stays hidden until a label has been saved.
        assertEquals(View.GONE, vaade.buttonValmis.getVisibility());
        vaade.editKogus.setText("5");
        vaade.editJoonkood.setText("ETK0001");
        vaade.listTaara.setSelection(1);   // KAST
        // Quantity and barcode are both filled, so saving is enabled.
        assertTrue(vaade.buttonSalvesta.isEnabled());
        vaade.buttonSalvesta.performClick();
        oota(() -> !LaoStandIn.records("kleepimised").isEmpty());
        JSONObject kleepimine = LaoStandIn.records("kleepimised").get(0);
        assertEquals("P1", kleepimine.optString("partii"));
        assertEquals(5, kleepimine.optDouble("kogus"), 0.001);
        assertEquals("ETK0001", kleepimine.optString("joonkood"));
        assertEquals("1", kleepimine.optString("mõõt"));
        assertEquals("KAST", kleepimine.optString("taara"));
        // The label is booked on the labelling address, not on the pallet's original address.
        assertEquals("KLEEPIJA_ants", kleepimine.optString("aadress"));

        oota(() -> vaade.buttonValmis.getVisibility() == View.VISIBLE);
        vaade.buttonValmis.performClick();
        assertEquals(activity().getString(R.string.teade_etikettimiseMahakandmine), viimaneTeade());
        kinnita();
        // Confirming the finish logs an activity with op 100 on the labelling address.
        oota(() -> tegevus("100") != null);
        assertEquals("KLEEPIJA_ants", tegevus("100").optString("aadress"));
    }

    /** Mahakandmine: kogus täidetakse paigutusest, salvestamine küsib kinnitust ja võtab laoseisu maha. */
    @Test
    public void mahakandmineKüsibKinnitust() {
        logiSisse();
        avaMenüüst(R.id.menuEtikettimine);
        EtikettimineView vaade = ((EtikettimineFragment) praeguneFragment()).etikettimineView;
        puuduta(vaade.listPaigutused, 0);

        vaade.checkKannaMaha.performClick();
        // Ticking write-off copies the placement's whole quantity, 6, into the field.
        assertEquals("6", vaade.editKogus.getText().toString());
        assertFalse(vaade.buttonSalvesta.isEnabled());   // joonkood puudub
        vaade.editJoonkood.setText("ETK0002");
        vaade.buttonSalvesta.performClick();
        // Saving only asks first; stock stays at 6 until kinnita.
        assertEquals(activity().getString(R.string.kannaMaha) + "?", viimaneTeade());
        assertEquals(6, laoseis("K100", "KLEEPIJA_ants"), 0.001);

        kinnita();
        oota(() -> !LaoStandIn.records("kleepimised").isEmpty());
        assertTrue(LaoStandIn.records("kleepimised").get(0).optBoolean("mahakandmine"));
        // After confirmation, the record is flagged as a write-off and 6 - 6 = 0 remains.
        assertEquals(0, laoseis("K100", "KLEEPIJA_ants"), 0.001);
    }

    /** Poolitamine (Bambona): valitud paigutuse partiist toodetakse uus kaup (op 2 aadressideta) koos prindiga. */
    @Test
    public void uusKaupToodetakseValitudPartiist() throws Exception {
        // Gives this user a labelling address prefix; the stock record added below uses that
        // prefix followed by the user id.
        for (JSONObject k : LaoStandIn.records("kasutajad"))
            if ("bert".equals(k.optString("id"))) k.put("etikettimised", new JSONArray().put(new JSONObject().put("id", "KLEEPIJA_").put("kirjeldus", "Etikettimine")));
        // partii P9 on ainult tema etiketeerimise aadressil
        LaoStandIn.records("partiid").add(new JSONObject().put("id", "P9").put("kaupid", "K100").put("partiinr", "L2409").put("info", "L2409"));
        LaoStandIn.records("laoseis").add(new JSONObject().put("id", "S90").put("kaupid", "K100").put("partiiid", "P9").put("aadress", "KLEEPIJA_bert").put("pakkeüksus", "").put("kogus", 6));
        logiSisse("bambona", "bert");
        avaMenüüst(R.id.menuEtikettimine);
        EtikettimineFragment etiketid = (EtikettimineFragment) praeguneFragment();
        EtikettimineView vaade = etiketid.etikettimineView;
        puuduta(vaade.listPaigutused, 0);

        Toolbar riba = activity().findViewById(R.id.toolbar);
        // The split action becomes visible in the toolbar after a row is selected, and it is
        // invoked through the menu.
        oota(() -> riba.getMenu().findItem(R.id.action_poolitamine) != null && riba.getMenu().findItem(R.id.action_poolitamine).isVisible());
        riba.getMenu().performIdentifierAction(R.id.action_poolitamine, 0);
        oota(() -> etiketid.getChildFragmentManager().findFragmentByTag("kaubaotsing") != null);
        View otsing = etiketid.getChildFragmentManager().findFragmentByTag("kaubaotsing").getView();
        ((EditText) otsing.findViewById(R.id.editOtsing)).setText("Kohv");
        // Touches the first match for the Kohv query and enters 4 units to produce.
        puuduta(otsing, 0);
        ((EditText) otsing.findViewById(R.id.editKogus)).setText("4");
        otsing.findViewById(R.id.buttonSalvesta).performClick();

        oota(() -> etiketid.getChildFragmentManager().findFragmentByTag("printdialog") != null
                && etiketid.getChildFragmentManager().findFragmentByTag("printdialog").getView() != null);
        View print = etiketid.getChildFragmentManager().findFragmentByTag("printdialog").getView();
        ListView objektid = print.findViewById(R.id.listPrintimisObjektid);
        Spinner printerid = print.findViewById(R.id.spinner);
        // Two printers are expected. The first print object is checked and the second printer
        // chosen before print becomes enabled.
        oota(() -> printerid.getCount() == 2);
        objektid.performItemClick(objektid.getAdapter().getView(0, null, objektid), 0, 0);
        printerid.setSelection(1);
        oota(() -> print.findViewById(R.id.buttonPrint).isEnabled());
        print.findViewById(R.id.buttonPrint).performClick();

        // The produced item appears as a second placement, with 4 units of K400 on the labelling
        // address.
        oota(() -> vaade.listPaigutused.getAdapter().getItemCount() == 2);
        assertEquals(4, laoseis("K400", "KLEEPIJA_bert"), 0.001);
        // The op 2 activity records batch P9, the chosen print object and printer PR2.
        JSONObject toodetud = tegevus("2");
        assertEquals("P9", toodetud.optString("partii"));
        assertEquals("k_etikett", toodetud.optString("printobjekt"));
        assertEquals("PR2", toodetud.optString("printer"));
    }

    /**
     * Returns the first logged activity whose op matches, or null.
     */
    static JSONObject tegevus(String op) {
        List<JSONObject> tegevused = LaoStandIn.records("tegevused");
        for (JSONObject t : tegevused) if (op.equals(t.optString("op"))) return t;
        return null;
    }
}
