package ee.jalbenia.laomees.vastuvuf5tmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Vastuvõtmise kontrollid: vale kaup, seerianumber, kasutusel alusekood, tundmatu kaup, töötaja tuvastus. */
public class VastuvõtuReeglidTest extends DokumendiTestAbi {

    /**
     * Returns only after the fragment is SissetulekFragment and its view is shown, so callers can
     * scan straight away.
     */
    private void avaSissetulek(String omanik, String kasutaja) {
        logiSisseKui(omanik, kasutaja);
        avaMenüüst(R.id.menuVastuvõtmine);
        skänni("SS1");
        oota(() -> praeguneFragment() instanceof SissetulekFragment && praeguneFragment().getView().isShown());
        oota();
    }

    /**
     * Scans an item code and returns the item fragment's root view, which a test can keep to check
     * later that the same screen is still current.
     */
    private View avaKaup(String joonkood) {
        skänni(joonkood);
        oota(() -> praeguneFragment() instanceof SissetulekuKaupFragment);
        return praeguneFragment().getView();
    }

    @Test
    public void kinnitatudKaubaleSobibAinultSamaKaup() {
        avaSissetulek("proovitehas", "vello");
        View kaup = avaKaup("4740000000100");
        ((ViewGroup) kaup.findViewById(R.id.buttonPin)).getChildAt(0).performClick();
        skänni("4740000000300");
        oota(() -> activity().getString(R.string.teade_erinevKaup).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(praeguneFragment().getView() == kaup);
    }

    @Test
    public void seerianumbrigaKaupaEiSalvestataIlmaNumbrita() {
        avaSissetulek("proovitehas", "vello");
        View kaup = avaKaup("4740000000600");
        ((EditText) kaup.findViewById(R.id.editKogus)).setText("1");
        puuduta(kaup, R.id.buttonSalvesta);
        assertEquals(activity().getString(R.string.teade_seeriaNrPuudub), viimaneTeade());
        assertEquals(2, LaoStandIn.records("sissetulekuread").size());
    }

    @Test
    public void kasutuselAlusekoodKüsibKinnitust() {
        avaSissetulek("kaupmees", "kaupo");
        View kaup = avaKaup("4740000000300");
        ((EditText) kaup.findViewById(R.id.editKogus)).setText("3");
        puuduta(kaup, R.id.buttonSalvesta);
        // Saving opens SalvestamiseDialog, where AL0001 is scanned. That gives an in-use warning,
        // and confirming it still stores the row with AL0001 as its alusekood.
        ootaDialoogi(SalvestamiseDialog.TAG);
        skänni("AL0001");
        String teade = activity().getString(R.string.teade_aluseKoodKasutusel);
        oota(() -> viimaneTeade() != null && viimaneTeade().startsWith(teade));
        kinnita();
        oota(() -> LaoStandIn.records("sissetulekuread").size() == 3);
        assertEquals("AL0001", LaoStandIn.records("sissetulekuread").get(2).optString("alusekood"));
    }

    @Test
    public void tundmatuKaupVõetakseArvele() {
        avaSissetulek("mobec", "mobe");
        // An unknown code leads to a question about putting the item on record. Once confirmed,
        // the new row holds Seaded.tundmatuKaubaKood as kaupid and the scanned code as alusekood.
        skänni("9999000011112");
        String küsimus = activity().getString(R.string.teade_tundmatuKaupArvele);
        oota(() -> viimaneTeade() != null && viimaneTeade().startsWith(küsimus));
        kinnita();
        oota(() -> LaoStandIn.records("sissetulekuread").size() == 3);
        JSONObject rida = LaoStandIn.records("sissetulekuread").get(2);
        assertEquals(Seaded.tundmatuKaubaKood, rida.optString("kaupid"));
        assertEquals("9999000011112", rida.optString("alusekood"));
    }

    @Test
    public void lõpetamineOotabTöötajaKaarti() {
        avaSissetulek("kaupmees", "kaupo");
        activity().onBackPressed();
        puuduta(ootaDialoogi("väljumine").getView(), R.id.buttonValmis);
        // After back press and the exit dialog's finish button, the latest dialog asks for user
        // identification, and its positive button starts disabled.
        AlertDialog kinnitus = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(viimaneTeade().contains(activity().getString(R.string.kasutajaTuvastus)));
        assertFalse(kinnitus.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The dialog must stay open after KAART0001. After KAART0006 the flow returns to
        // SissetulekuAlustamineFragment, and the first receipt's olek becomes 1.
        skänni("KAART0001");
        assertTrue(kinnitus.isShowing());
        skänni("KAART0006");
        oota(() -> praeguneFragment() instanceof SissetulekuAlustamineFragment);
        assertEquals(1, LaoStandIn.records("sissetulekud").get(0).optInt("olek"));
    }
}
