package ee.jalbenia.laomees.komplekteerimine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.jalbenia.laomees.BaseTest;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadFragment;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Komplekteerimine: dokumentide nimekiri, dokument, rea komplekteerimine, pakkeüksused ja kontrollid.
 */
public class KomplekteerimineTest extends NoppeAbi {

    @Test
    public void dokumendiKomplekteerimineJaLõpetamine() throws Exception {
        logiSisse();
        // Position 0 opens N1, which has two rows.
        avaDokument(0, 2);

        // teise dokumendi kaup ei ole sellel dokumendil
        skänni("4740000000300");
        // A barcode of an item from another document gives a toast that starts with the
        // missing-from-document text.
        oota(() -> toast() != null);
        assertTrue(toast().startsWith(activity().getString(R.string.teade_puudubDokumendilt)));

        // Scanning an item barcode opens its row, and avaRida waits until a batch is chosen.
        NoppeKaupFragment kaup = avaRida("4740000000100");
        kaup.noppeKaupView.editKogus.setText("12");
        // Scanning the address saves the pick with the typed 12 and returns to the document.
        skänni("A-01-01");
        oota(() -> kirje("noppimised", "reaid", "NR1") != null && praeguneFragment() instanceof NoppeDokumentFragment);

        kaup = avaRida("4740000000200");
        // The second row's quantity comes prefilled as 5, and the address scan saves it unchanged.
        assertEquals("5", kaup.noppeKaupView.editKogus.getText().toString());
        skänni("A-01-02");
        // The test also waits until the model reports the document can be finished, which the
        // enabled finish button below relies on.
        oota(() -> kirje("noppimised", "reaid", "NR2") != null && praeguneFragment() instanceof NoppeDokumentFragment
                && NoppeDokumentFragment.model.kasSaabDokumentiLõpetada(NoppeDokumentFragment.model.getDokument()));

        assertEquals(12, kirje("noppimised", "reaid", "NR1").getDouble("kogus"), 0.001);
        assertEquals("A-01-01", kirje("noppimised", "reaid", "NR1").getString("aadress"));
        assertEquals(5, kirje("noppimised", "reaid", "NR2").getDouble("kogus"), 0.001);
        // Stock record S1 stands at 36 after the picks.
        assertEquals(36, kirje("laoseis", "id", "S1").getDouble("kogus"), 0.001);

        // tagasi: dokumendi lõpetamise dialoog
        activity().onBackPressed();
        // Going back shows the document dialog, and the plain wait lets it attach before the tag
        // lookup.
        oota();
        NoppeDokumentFragment dokument = (NoppeDokumentFragment) praeguneFragment();
        NoppeDokumentDialog dialog = (NoppeDokumentDialog) dokument.getChildFragmentManager().findFragmentByTag(NoppeDokumentDialog.TAG);
        assertTrue(dialog.buttonValmis.isEnabled());
        dialog.editKommentaar.setText("Kõik olemas");
        dialog.buttonValmis.performClick();
        oota(() -> praeguneFragment() instanceof NoppeDokumendidFragment);

        JSONObject dok = kirje("noppedokumendid", "id", "N1");
        // The finished document has state 9 and the typed comment.
        assertEquals(9, dok.getInt("olek"));
        assertEquals("Kõik olemas", dok.getString("kommentaar"));
    }

    @Test
    public void noppimiseKustutamine() throws Exception {
        logiSisse();
        // Position 1 is a document with one row.
        NoppeDokumentFragment dokument = avaDokument(1, 1);

        // rea hoidmine kuvab noppimised
        NoppeRidaView ridaView = (NoppeRidaView) rida(dokument.noppeDokumentView.listKaubad, 0);
        // A long press on the row shows its picks in a nested list, which holds one pick.
        ridaView.performLongClick();
        oota(() -> ridaView.listNoppimised.getAdapter().getItemCount() == 1);
        rida(ridaView.listNoppimised, 0).findViewById(R.id.buttonKustuta).performClick();
        // Confirming deletes pick NP1.
        kinnita();
        oota(() -> kirje("noppimised", "id", "NP1") == null);

        // Removing the pick sets row NR3's picked amount back to 0 and stock S3 to 11.
        assertEquals(0, kirje("nopperead", "id", "NR3").getDouble("komplekteeritud"), 0.001);
        assertEquals(11, kirje("laoseis", "id", "S3").getDouble("kogus"), 0.001);
    }

    @Test
    public void mituMärgistatudDokumentiKoos() throws Exception {
        logiSisse();
        avaMenüüst(R.id.menuKomplekteerimine);
        NoppeDokumendidFragment dokumendid = (NoppeDokumendidFragment) praeguneFragment();
        RecyclerView list = dokumendid.noppeDokumendidView.listDokumendid;
        oota(() -> list.getAdapter().getItemCount() == 3);

        // otsing filtreerib nimekirja
        dokumendid.noppeDokumendidView.otsinguLahter.setText("kohvik");
        // Searching for kohvik leaves two of the three documents.
        oota(() -> list.getAdapter().getItemCount() == 2);
        rida(list, 0).performLongClick();
        // A wait between the two marks lets the first one finish.
        oota();
        rida(list, 1).performLongClick();
        // N3 getting ladu shows that the second mark is done.
        oota(() -> kirje("noppedokumendid", "id", "N3").has("ladu"));
        assertEquals(2, NoppeDokumendidViewModel.märgistatudDokumendid.size());
        assertTrue(kirje("noppedokumendid", "id", "N2").has("ladu"));
        // N1 was filtered out and stays unmarked.
        assertFalse(kirje("noppedokumendid", "id", "N1").has("ladu"));

        // Starting with two marked documents merges their rows into one model, three rows in all.
        dokumendid.noppeDokumendidView.buttonAlusta.performClick();
        oota(() -> praeguneFragment() instanceof NoppeDokumentFragment
                && NoppeDokumentFragment.model.read.size() == 3);
        assertTrue(NoppeDokumentFragment.model.kasMituDokumenti());
        assertEquals(3, ((NoppeDokumentFragment) praeguneFragment()).noppeDokumentView.listKaubad.getAdapter().getItemCount());
    }

    @Test
    public void töölaudAvabDokumendi() throws Exception {
        // With the user field komplekteerimine set to 2, the menu opens the workbench fragment
        // instead of the documents list.
        kasutajale("komplekteerimine", 2);
        logiSisse();
        avaMenüüst(R.id.menuKomplekteerimine);
        KomplekteerimineFragment töölaud = (KomplekteerimineFragment) praeguneFragment();
        oota(() -> töölaud.komplekteerimineView.buttonAlusta.isEnabled()
                && töölaud.komplekteerimineView.listDokumendid.getAdapter().getItemCount() == 3);
        assertTrue(töölaud.komplekteerimineView.textNoppeInfo.getText().toString().contains("noppedokumendid: 3"));

        // Start opens the first document, N1, with two rows.
        töölaud.komplekteerimineView.buttonAlusta.performClick();
        oota(() -> praeguneFragment() instanceof NoppeDokumentFragment
                && NoppeDokumentFragment.model.read.size() == 2);
        assertEquals("N1", NoppeDokumentFragment.model.getDokument().id);

        // tagasi: dokumendi ootele panek, siis töölauale
        activity().onBackPressed();
        oota();
        NoppeDokumentDialog dialog = (NoppeDokumentDialog) ((NoppeDokumentFragment) praeguneFragment())
                .getChildFragmentManager().findFragmentByTag(NoppeDokumentDialog.TAG);
        // Putting the document on hold leaves state 2 on N1 and returns to the workbench.
        dialog.buttonOotele.performClick();
        oota(() -> praeguneFragment() instanceof KomplekteerimineFragment);
        assertEquals(2, kirje("noppedokumendid", "id", "N1").getInt("olek"));
    }

    /** Opens the packing-unit dialog from the document's menu. */
    private NoppeAlusDialog avaPakkeüksused(NoppeDokumentFragment dokument) {
        // The menu item is clicked through the activity's shadow, and the wait lets the dialog
        // attach before the tag lookup.
        shadowOf(activity()).clickMenuItem(R.id.action_pakkeüksus);
        oota();
        return (NoppeAlusDialog) dokument.getChildFragmentManager().findFragmentByTag(NoppeAlusDialog.TAG);
    }

    @Test
    public void pakkeüksuseAlustamineJaLõpetamine() throws Exception {
        // Packing units are turned on for the user before login.
        kasutajale("noppepakkeüksus", true);
        logiSisse();
        NoppeDokumentFragment dokument = avaDokument(0, 2);

        NoppeAlusDialog alusDialog = avaPakkeüksused(dokument);
        oota(() -> alusDialog.listAlused.getAdapter().getItemCount() == 1);
        // Starting a unit asks for confirmation; after that the model's noppeAlus holds the new
        // unit, whose ID is kept for later checks.
        alusDialog.buttonAlusta.performClick();
        kinnita();
        oota(() -> NoppeDokumentFragment.model.noppeAlus != null);
        String uusPakkeüksus = NoppeDokumentFragment.model.noppeAlus.ID;
        assertNotNull(kirje("pakkeüksused", "id", uusPakkeüksus));
        assertEquals(activity().getString(R.string.teade_pakkeüksusAlustatud), toast());

        // komplekteeritu läheb pakkeüksusele
        NoppeKaupFragment kaup = avaRida("4740000000200");
        skänni("A-01-02");
        oota(() -> kirje("noppimised", "reaid", "NR2") != null && praeguneFragment() instanceof NoppeDokumentFragment);
        // The pick saved by the address scan carries the open unit's ID.
        assertEquals(uusPakkeüksus, kirje("noppimised", "reaid", "NR2").getString("pakkeüksus"));

        // pakkeüksuse sisu ja lõpetamine
        dokument = (NoppeDokumentFragment) praeguneFragment();
        NoppeAlusDialog alusDialog2 = avaPakkeüksused(dokument);
        // The list now shows the older unit and, at position 1, the new one.
        oota(() -> alusDialog2.listAlused.getAdapter().getItemCount() == 2);
        rida(alusDialog2.listAlused, 1).findViewById(R.id.buttonSisu).performClick();
        oota();
        // The content dialog is a child of the units dialog, so it is looked up in that dialog's
        // manager.
        NoppeAluseSisuDialog sisu = (NoppeAluseSisuDialog) alusDialog2.getChildFragmentManager().findFragmentByTag(NoppeAluseSisuDialog.TAG);
        oota(() -> sisu.listKaubad.getAdapter().getCount() == 1);
        // Dismissing the content dialog puts the units dialog back on top before Finish is
        // pressed.
        sisu.dismiss();
        oota();

        alusDialog2.buttonLõpeta.performClick();
        // Finishing clears noppeAlus, shows the finished toast and marks the unit closed.
        oota(() -> NoppeDokumentFragment.model.noppeAlus == null);
        assertEquals(activity().getString(R.string.teade_pakkeüksusLõpetatud), toast());
        assertTrue(kirje("pakkeüksused", "id", uusPakkeüksus).getBoolean("suletud"));
    }

    /** Estoveri pakkeüksuse lõpetamisel salvestub väljal olev joonkood nii, nagu see on kirjutatud. */
    @Test
    public void estoveriPakkeüksuseJoonkood() throws Exception {
        kasutajale("noppepakkeüksus", true);
        // The box-count setting adds the box-count field to the units dialog.
        seadistus("komplekteerimisel_pakkeüksuse_kastide_arv", true);
        logiSisse();
        // The owner value is set after login, directly on the static user settings.
        ee.jalbenia.laomees.Seaded.kasutaja.omanik = "estover";
        NoppeDokumentFragment dokument = avaDokument(0, 2);
        NoppeAlusDialog alusDialog = avaPakkeüksused(dokument);
        alusDialog.buttonAlusta.performClick();
        kinnita();
        oota(() -> NoppeDokumentFragment.model.noppeAlus != null);
        String uus = NoppeDokumentFragment.model.noppeAlus.ID;

        NoppeAlusDialog alusDialog2 = avaPakkeüksused(dokument);
        // A printer has to be selected before Finish becomes enabled.
        android.widget.Spinner printerid = alusDialog2.printeriValik.findViewById(R.id.spinner);
        oota(() -> printerid.getCount() > 0);
        printerid.setSelection(0);
        oota(() -> alusDialog2.buttonLõpeta.isEnabled());
        alusDialog2.editKastideArv.setText("0070");
        alusDialog2.buttonLõpeta.performClick();
        oota(() -> kirje("pakkeüksused", "id", uus).optBoolean("suletud"));
        assertEquals("0070", kirje("pakkeüksused", "id", uus).optString("joonkood"));
    }

    @Test
    public void kaaluTaaraJaMõõdud() throws Exception {
        logiSisse();
        NoppeDokumentFragment dokument = avaDokument(2, 2);

        NoppeKaupFragment kaup = avaRida("4740000000400");
        kaup.noppeKaupView.editKogus.setText("3");
        // The pick button opens the tare weight dialog under tag kaalutaara instead of saving at
        // once.
        kaup.noppeKaupView.buttonKomplekteeri.performClick();
        oota();
        TaaraKaaluDialog taara = (TaaraKaaluDialog) kaup.getChildFragmentManager().findFragmentByTag("kaalutaara");
        // One tare type is loaded.
        oota(() -> taara.taarad.size() == 1);
        // kaks kasti
        taara.getView().findViewById(R.id.buttonLisa).performClick();
        taara.getView().findViewById(R.id.buttonLisa).performClick();
        // Saving the tare opens the dimensions dialog, which is found by its class.
        taara.getView().findViewById(R.id.buttonSalvesta).performClick();
        oota();

        Muf5uf5dudDialog mõõdud = (Muf5uf5dudDialog) dialoog(kaup.getChildFragmentManager(), Muf5uf5dudDialog.class);
        mõõdud.editPikkus.setText("40");
        mõõdud.editLaius.setText("30");
        mõõdud.editKõrgus.setText("20");
        mõõdud.buttonSalvesta.performClick();
        oota(() -> kirje("noppimised", "reaid", "NR5") != null);

        JSONObject noppimine = kirje("noppimised", "reaid", "NR5");
        // The saved quantity is 2, not the typed 3, which matches the two boxes added in the tare
        // dialog.
        assertEquals(2, noppimine.getDouble("kogus"), 0.001);
        assertEquals(2, noppimine.getJSONArray("taarad").getJSONObject(0).getInt("kogus"));
        assertEquals(40, noppimine.getInt("pikkus"));
        assertEquals(20, noppimine.getInt("kõrgus"));
    }

    @Test
    public void reaKontrollid() throws Exception {
        logiSisse();
        avaDokument(0, 2);
        NoppeKaupFragment kaup = avaRida("4740000000100");

        // teine kaup
        skänni("4740000000200");
        // Each refused scan leaves a message, read with viimaneTeade, and saves nothing.
        assertEquals(activity().getString(R.string.teade_erinevKaup), viimaneTeade());
        // aadressil ei ole selle rea kaupa
        skänni("B-01-01");
        assertEquals(activity().getString(R.string.teade_aadressilPoleKaupa), viimaneTeade());

        // rohkem kui real vaja: küsitakse kinnitust, katkestamisel ei salvestata
        kaup.noppeKaupView.editKogus.setText("13");
        kaup.noppeKaupView.buttonKomplekteeri.performClick();
        // 13 is more than the row needs, while the first test saves 12 for this row without a
        // prompt.
        assertEquals(activity().getString(R.string.teade_kogusSuuremKogusest), viimaneTeade());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        oota();
        assertNull(kirje("noppimised", "reaid", "NR1"));

        // rohkem kui partii laoseis (KLEEPIJA_ants: 6): kinnitatakse, salvestatakse
        kaup.noppeKaupView.valiPartii(kaup.model.getAadressileVastavadPartiid("KLEEPIJA_ants", kaup.model.getNoppePartiid()).get(0));
        oota();
        // 8 is over that stock of 6, so the stock prompt appears instead.
        kaup.noppeKaupView.editKogus.setText("8");
        kaup.noppeKaupView.buttonKomplekteeri.performClick();
        assertEquals(activity().getString(R.string.teade_kogusSuuremLaoseisust), viimaneTeade());
        kinnita();
        // server keeldub: laos ei ole
        oota(() -> viimaneTeade() != null && viimaneTeade().contains("Laos ei ole"));
        assertNull(kirje("noppimised", "reaid", "NR1"));
    }

    @Test
    public void seerianumbrigaRidaJaPuuduvDokument() throws Exception {
        logiSisse();
        avaMenüüst(R.id.menuKomplekteerimine);
        oota(() -> ((NoppeDokumendidFragment) praeguneFragment()).noppeDokumendidView.listDokumendid.getAdapter().getItemCount() == 3);

        // dokumenti pole
        skänni("N9");
        // A code that matches no document gives the missing-document toast.
        oota(() -> toast() != null);
        assertEquals(activity().getString(R.string.teade_dokumentPuudub), toast());

        // dokumendi avamine skänniga
        skänni("N3");
        oota(() -> praeguneFragment() instanceof NoppeDokumentFragment && NoppeDokumentFragment.model.read.size() == 2);
        NoppeKaupFragment kaup = avaRida("4740000000300");
        // This row needs a serial number, so picking without one shows the message and saves no
        // pick for NR6.
        kaup.noppeKaupView.buttonKomplekteeri.performClick();
        oota();
        assertEquals(activity().getString(R.string.teade_seeriaNrPuudub), viimaneTeade());
        assertNull(kirje("noppimised", "reaid", "NR6"));
    }

    /** Ühe dokumendi menüü "lisad" avab dokumendi lisainfo vormi (BusEvent 29), mis salvestatakse. */
    @Test
    public void dokumendiLisainfoSalvestatakse() {
        logiSisse();
        avaDokument(0, 2);
        Toolbar riba = activity().findViewById(R.id.toolbar);
        oota(() -> riba.getMenu().findItem(R.id.action_doklisad) != null && riba.getMenu().findItem(R.id.action_doklisad).isVisible());
        // The action is fired through the toolbar menu itself, once the item is visible.
        riba.getMenu().performIdentifierAction(R.id.action_doklisad, 0);
        oota(() -> praeguneFragment() instanceof DokLisadFragment && praeguneFragment().getView() != null);
        View vorm = praeguneFragment().getView();
        // The form builds its fields after opening, and this document's form has one.
        oota(() -> ((android.view.ViewGroup) vorm.findViewById(R.id.viewVäljad)).getChildCount() == 1);
        ((EditText) vorm.findViewById(R.id.editText)).setText("2");
        vorm.findViewById(R.id.buttonSalvesta).performClick();
        oota(() -> kirje("doklisavastused", "dokid", "N1") != null);
        // The typed 2 is saved in the answer's lisad object under the key Kaubaalusi.
        assertEquals(2, kirje("doklisavastused", "dokid", "N1").optJSONObject("lisad").optInt("Kaubaalusi"));
    }
}
