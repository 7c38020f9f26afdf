/*
 * Tests the shopping cart: starting one for a customer, adding goods from the catalogue and by
 * scan, removing one, finishing, cancelling an open cart, saving cart extra info, reloading
 * placements after a pause, and recreating with the group dialog open. OstumeesFragment is found
 * by the tag "ostukorv". Its tabs and dialogs are found by leiaDialoog, which searches the cart's
 * child fragments, their children, then the activity's fragments. alustaKorv starts a new cart and
 * avaAvatudKorv opens the first listed one; lisaKaup fills the goods screen and returns to the
 * cart.
 */
package ee.jalbenia.laomees.ostumees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeAbi;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Ostukorv: korvi alustamine, kataloog, kauba lisamine, korvi sisu ja lõpetamine. */
public class OstukorvTest extends KasutajaTegevused {

    private OstumeesFragment ostumees() {
        // Returns null until the cart screen is added, so callers wait for it and its view.
        return (OstumeesFragment) activity().getSupportFragmentManager().findFragmentByTag("ostukorv");
    }

    /** Menüüst "Ostukorv": avatud korvide valikust suletakse, alustatakse uus korv kliendile. */
    private void alustaKorv() {
        logiSisse();
        avaMenüüst(R.id.menuOstukorv);
        // Menu "Ostukorv" first shows a chooser of open carts; dismissing it leads to the new-cart
        // form.
        oota(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // One entry in the kind spinner shows the kinds have loaded.
        oota(() -> ((Spinner) vaade(R.id.spinnerLiigid)).getCount() == 1);
        AutoCompleteTextView klient = vaade(R.id.autoTarnija);
        klient.setText("Kohvik");
        oota(() -> klient.getAdapter() != null && klient.getAdapter().getCount() == 1);
        // The single match is chosen by calling the item listener with position 0; the start
        // button is enabled only after a customer is chosen.
        klient.getOnItemClickListener().onItemClick(null, null, 0, 0);
        oota(() -> vaade(R.id.buttonAlusta).isEnabled());
        vaade(R.id.buttonAlusta).performClick();
        oota(() -> ostumees() != null && ostumees().getView() != null);
    }

    /** Kauba ekraanil valitakse paigutus (aadress ja partii), sisestatakse kogus ja salvestatakse. */
    private void lisaKaup(String kogus) {
        oota(() -> praeguneFragment() instanceof OstukorviKaupFragment);
        Spinner paigutused = vaade(R.id.spinnerPaigutused);
        // Position 1 is picked; the assertions for the catalogue item show it gives lot P1 at
        // A-01-01.
        oota(() -> paigutused.getCount() >= 2);
        paigutused.setSelection(1);
        oota();
        ((EditText) vaade(R.id.editKogus)).setText(kogus);
        // Save is pressed only once it is enabled for the entered quantity.
        oota(() -> vaade(R.id.buttonSalvesta).isEnabled());
        vaade(R.id.buttonSalvesta).performClick();
        oota(() -> praeguneFragment() instanceof OstumeesFragment);
    }

    /** The view of the cart screen's tab fragment of that class. */
    private android.view.View tab(Class<?> klass) {
        // Waits for the fragment and its view, since a tab fragment can exist before its view is
        // created.
        oota(() -> leiaDialoog(klass) != null && ((androidx.fragment.app.Fragment) leiaDialoog(klass)).getView() != null);
        return ((androidx.fragment.app.Fragment) leiaDialoog(klass)).getView();
    }

    /** Opens the catalogue tab and its goods-group dialog. */
    private KaubagrupidDialog avaKaubagrupid() {
        ((TabLayout) vaade(R.id.tabLayout)).getTabAt(1).select();
        tab(KataloogFragment.class).findViewById(R.id.buttonGrupp).performClick();
        oota();
        return (KaubagrupidDialog) leiaDialoog(KaubagrupidDialog.class);
    }

    /** Picks the only goods group and waits for its three items in the catalogue. */
    private RecyclerView kataloogGrupist() {
        android.widget.ListView list = avaKaubagrupid().getView().findViewById(R.id.listGrupid);
        oota(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A row view built by the adapter is passed as the clicked view for position 0, the only
        // group.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        oota();
        return oodaRidu(tab(KataloogFragment.class).findViewById(R.id.cardList), 3);
    }

    private RecyclerView korviSisu(int n) {
        return oodaRidu(tab(OstukorviSisuFragment.class).findViewById(R.id.cardList), n);
    }

    @Test
    public void korvAlustatakseKaubadLisatakseÜksEemaldatakseJaKorvLõpetatakse() {
        alustaKorv();
        // The new cart is at index 1, after the open cart OK1; it carries customer C3 and kind
        // "1".
        JSONObject korv = LaoStandIn.records("ostukorvid").get(1);
        assertEquals("C3", korv.optString("klient"));
        assertEquals("1", korv.optString("liik"));

        // kataloogist grupi järgi
        RecyclerView kataloog = kataloogGrupist();
        rida(kataloog, 0).findViewById(R.id.buttonLisa).performClick();
        lisaKaup("2");

        // skänniga
        skänni("4740000000300");
        lisaKaup("3");
        oota(() -> LaoStandIn.records("ostukorvikaubad").size() == 2);
        // The catalogue item was added first: K100, lot P1, address A-01-01, quantity 2, linked
        // through ostukorv to the cart's id.
        JSONObject piim = LaoStandIn.records("ostukorvikaubad").get(0);
        assertEquals("K100", piim.optString("kaupid"));
        assertEquals("P1", piim.optString("partiiid"));
        assertEquals("A-01-01", piim.optString("aadress"));
        assertEquals(2, piim.optDouble("kogus"), 0);
        assertEquals(korv.optString("id"), piim.optString("ostukorv"));

        // korvi sisu: üks kaup eemaldatakse pika vajutusega
        RecyclerView sisu = korviSisu(2);
        // Long-pressing row 1 and confirming removes one item, leaving a single cart item.
        rida(sisu, 1).performLongClick();
        jah();
        oota(() -> LaoStandIn.records("ostukorvikaubad").size() == 1);
        korviSisu(1);

        tab(OstukorviSisuFragment.class).findViewById(R.id.buttonLõpeta).performClick();
        // Finishing first asks for confirmation; the wait polls the same korv object, so the save
        // has to change that record object itself.
        assertEquals(activity().getString(R.string.teade_lõpetamiseKinnitus), viimaneTeade());
        jah();
        oota(() -> "lõpetatud".equals(korv.optString("olek")));
    }

    @Test
    public void tundmatuKaupTeatatakseJaAvatudKorvTühistatakse() {
        avaAvatudKorv();

        skänni("0000000000000");
        // An unknown code shows teade_tundmatuKaup and leaves the cart screen open.
        assertEquals(activity().getString(R.string.teade_tundmatuKaup), viimaneTeade());
        assertTrue(praeguneFragment() instanceof OstumeesFragment);

        tab(OstukorviSisuFragment.class).findViewById(R.id.buttonTühista).performClick();
        jah();
        // Cancelling with confirmation sets OK1's olek to "tühistatud".
        oota(() -> "tühistatud".equals(kirje("ostukorvid", "OK1").optString("olek")));
    }

    /** Menüüst "Ostukorv": avatud korvide valikust võetakse esimene (OK1). */
    private void avaAvatudKorv() {
        logiSisse();
        avaMenüüst(R.id.menuOstukorv);
        // The chooser may be a framework or an AppCompat AlertDialog, so both types are accepted
        // and the list is taken from whichever it is.
        oota(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog || ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog valik = ShadowDialog.getLatestDialog();
        android.widget.ListView korvid = valik instanceof android.app.AlertDialog ? ((android.app.AlertDialog) valik).getListView() : ((androidx.appcompat.app.AlertDialog) valik).getListView();
        // Clicking position 0 opens OK1, the first listed open cart.
        korvid.performItemClick(korvid.getAdapter().getView(0, null, korvid), 0, 0);
        oota(() -> ostumees() != null && ostumees().getView() != null);
    }

    /** Korvi lisainfo nupp avab korvi lisainfo vormi (BusEvent 29), mis salvestatakse. */
    @Test
    public void korviLisainfoSalvestatakse() {
        avaAvatudKorv();
        android.view.View nupp = tab(OstukorviSisuFragment.class).findViewById(R.id.buttonDokLisad);
        oota(() -> nupp.getVisibility() == android.view.View.VISIBLE);
        nupp.performClick();
        // The form has a single field here, so vaade finds its one editText; the answer is saved
        // under "Tarneaeg".
        oota(() -> praeguneFragment() instanceof DokLisadFragment && ((android.view.ViewGroup) vaade(R.id.viewVäljad)).getChildCount() == 1);
        ((EditText) vaade(R.id.editText)).setText("reedeks");
        vaade(R.id.buttonSalvesta).performClick();
        oota(() -> NoppeAbi.kirje("doklisavastused", "dokid", "OK1") != null);
        assertEquals("reedeks", NoppeAbi.kirje("doklisavastused", "dokid", "OK1").optJSONObject("lisad").optString("Tarneaeg"));
    }

    /** Kauba ekraani paigutused, mille vastus saabus peatatud ekraanile, küsitakse naastes uuesti. */
    @Test
    public void peatatudKaubaEkraanLaadibUuesti() {
        alustaKorv();
        RecyclerView kataloog = kataloogGrupist();
        peataVastusteAjal(() -> {
            rida(kataloog, 0).findViewById(R.id.buttonLisa).performClick();
            oota(() -> praeguneFragment() instanceof OstukorviKaupFragment);
        });
        Spinner paigutused = vaade(R.id.spinnerPaigutused);
        // Two or more placements show they were requested again after the paused screen came back.
        oota(() -> paigutused.getCount() >= 2);
    }

    /** Avatud kaubagruppide dialoogiga aktiivsus luuakse pööramisel uuesti. */
    @Test
    public void kaubagruppideDialoogPöördel() {
        alustaKorv();
        avaKaubagrupid();
        controller.recreate();
        oota();
        // After recreation the activity is not finishing and no goods-group dialog is found.
        assertTrue(!activity().isFinishing() && leiaDialoog(KaubagrupidDialog.class) == null);
    }

    /**
     * Returns the first instance of klass found in the cart's child fragments, their own children,
     * then the activity's fragments; the cart levels are skipped while ostumees() is null, and
     * null means none was found.
     */
    private Object leiaDialoog(Class<?> klass) {
        if (ostumees() != null)
            for (androidx.fragment.app.Fragment f : ostumees().getChildFragmentManager().getFragments()) {
                if (klass.isInstance(f)) return f;
                for (androidx.fragment.app.Fragment d : f.getChildFragmentManager().getFragments())
                    if (klass.isInstance(d)) return d;
            }
        for (androidx.fragment.app.Fragment f : activity().getSupportFragmentManager().getFragments())
            if (klass.isInstance(f)) return f;
        return null;
    }
}
