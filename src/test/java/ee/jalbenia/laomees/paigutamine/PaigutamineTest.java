/*
 * Drives the placement screens under Robolectric: each test signs in, reaches placement from the
 * menu, the search or a list, then scans codes, types into fields and taps buttons. It checks the
 * outcome in LaoStandIn's records or in the screen state. The shared steps come from TööTest and
 * its base, and each UI action is followed by oota until the expected fragment, list row or
 * message is present, since the next step needs it. Stock is read back with laoseis, which sums an
 * item's quantity records at one address, so a move shows up as changed sums at the source and the
 * target.
 */
package ee.jalbenia.laomees.paigutamine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

public class PaigutamineTest extends TööTest {

    /**
     * Opens the first placement order, whose target is A-01-02, rejects a scan of another item,
     * then places 4 units of K300 there.
     */
    @Test
    public void korralduseKaupViiakseSihtaadressile() {
        logiSisse();
        avaMenüüst(R.id.menuPaigutamine);
        PaigutamineFragment paigutamine = (PaigutamineFragment) praeguneFragment();

        // getRootView makes puuduta search the whole window, so row 0 of the first RecyclerView
        // found there, here the order list, is tapped.
        puuduta(paigutamine.korraldusteNimekiri.getRootView(), 0);
        oota(() -> praeguneFragment() instanceof PaigutusFragment);
        PaigutusFragment paigutus = (PaigutusFragment) praeguneFragment();
        assertEquals("A-01-02", paigutus.paigutusView.editSihtaadress.getText().toString());

        // The order's item is K300, so scanning this other barcode is expected to change nothing
        // and only show the different-item message.
        skänni("4740000000100");   // teine kaup
        String erinevKaup = activity().getString(R.string.teade_erinevKaup);
        oota(() -> erinevKaup.equals(viimaneTeade()));

        // Scanning the target address confirms it; a typed quantity of 4 places only part of the
        // order, and the button must already be enabled.
        skänni("A-01-02");
        paigutus.paigutusView.editKogus.setText("4");
        Button paiguta = paigutus.paigutusView.buttonPaiguta;
        assertTrue(paiguta.isEnabled());
        paiguta.performClick();
        // A successful placement opens the quantity check screen, and back leaves it for the
        // placement list.
        oota(() -> praeguneFragment() instanceof PaigutusKontrollFragment);   // koguse kontroll
        activity().onBackPressed();
        oota(() -> praeguneFragment() instanceof PaigutamineFragment);

        // The 4 placed units are at the target while 6 remain at B-01-01.
        assertEquals(4, laoseis("K300", "A-01-02"), 0.001);
        assertEquals(6, laoseis("K300", "B-01-01"), 0.001);
        PaigutamineFragment tagasi = (PaigutamineFragment) praeguneFragment();
        // The visible orders chip shows the screen came back in the orders view.
        assertEquals(View.VISIBLE, tagasi.chipKorraldused.getVisibility());
    }

    /** Korralduse sihtaadressist erinev aadress küsib kinnitust; kinnitusel paigutatakse sinna. */
    @Test
    public void erinevSihtaadressKüsibKinnitust() {
        logiSisse();
        avaMenüüst(R.id.menuPaigutamine);
        puuduta(((PaigutamineFragment) praeguneFragment()).korraldusteNimekiri.getRootView(), 0);
        oota(() -> praeguneFragment() instanceof PaigutusFragment);
        PaigutusFragment paigutus = (PaigutusFragment) praeguneFragment();

        // A-01-01 differs from the order's target A-01-02, so the click only raises the question
        // and no stock moves yet.
        skänni("A-01-01");
        paigutus.paigutusView.buttonPaiguta.performClick();
        assertEquals(activity().getString(R.string.teade_erinevSihtAadress), viimaneTeade());
        assertEquals(0, laoseis("K300", "A-01-01"), 0.001);

        // Confirming places the whole order quantity, 10, because no quantity was typed.
        kinnita();
        oota(() -> laoseis("K300", "A-01-01") > 0);
        assertEquals(10, laoseis("K300", "A-01-01"), 0.001);
    }

    /** Otsingu tabamuse paigutus: kauba paigutused, aadressi skänn avab ainsa; tundmatule aadressile ei paigutata. */
    @Test
    public void otsingustKaubaPaigutusedJaTundmatuAadress() {
        logiSisse();
        shadowOf(activity()).clickMenuItem(R.id.action_otsing);
        oota();
        // In the search screen a scan looks the item up by barcode; the first hit's placement
        // button opens the placements of that item.
        skänni("4740000000100");
        View otsing = praeguneFragment().getView();
        RecyclerView tabamused = leiaList(otsing);
        oota(() -> tabamused.findViewHolderForAdapterPosition(0) != null);
        tabamused.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonKaubaPaigutus).performClick();
        oota(() -> praeguneFragment() instanceof PaigutamineFragment);

        PaigutamineFragment paigutamine = (PaigutamineFragment) praeguneFragment();
        RecyclerView read = leiaList(paigutamine.getView().findViewById(R.id.paigutusteNimekiri));
        oota(() -> read.getAdapter().getItemCount() == 2);   // A-01-01 ja KLEEPIJA_ants

        skänni("A-01-01");
        oota(() -> praeguneFragment() instanceof PaigutusFragment);
        PaigutusFragment paigutus = (PaigutusFragment) praeguneFragment();
        // The quantity field is prefilled with the 48 units held at A-01-01.
        assertEquals("48", paigutus.paigutusView.editKogus.getText().toString());

        // X-99-99 is an unknown address, so the placement is refused with the unknown-address
        // message and both sums stay as they were.
        paigutus.paigutusView.editSihtaadress.setText("X-99-99");
        paigutus.paigutusView.buttonPaiguta.performClick();
        String oodatud = activity().getString(R.string.teade_tundmatuAadress);
        oota(() -> oodatud.equals(viimaneTeade()));
        assertEquals(48, laoseis("K100", "A-01-01"), 0.001);
        assertEquals(0, laoseis("K100", "X-99-99"), 0.001);
    }

    /** Korralduste lüliti jäetakse kasutajale meelde: kinnine kiip viib paigutuste vaatesse ka järgmisel avamisel. */
    @Test
    public void korraldusteLülitiJäetakseMeelde() {
        logiSisse();
        avaMenüüst(R.id.menuPaigutamine);
        PaigutamineFragment paigutamine = (PaigutamineFragment) praeguneFragment();
        // Closing the chip switches the orders view off; the next steps check that this choice
        // survives leaving the screen and coming back.
        paigutamine.chipKorraldused.performCloseIconClick();
        oota();
        assertEquals(View.GONE, paigutamine.chipKorraldused.getVisibility());

        avaMenüüst(R.id.menuLaoseis);
        avaMenüüst(R.id.menuPaigutamine);
        paigutamine = (PaigutamineFragment) praeguneFragment();
        assertEquals(View.GONE, paigutamine.chipKorraldused.getVisibility());
        assertEquals(View.VISIBLE, paigutamine.getView().findViewById(R.id.viewPaigutused).getVisibility());

        // The options menu item turns the orders view back on and shows the chip again.
        shadowOf(activity()).clickMenuItem(R.id.action_paigutuskorraldused);
        oota();
        assertEquals(View.VISIBLE, paigutamine.chipKorraldused.getVisibility());
    }

    /** Bambona kasutaja rea menüüst "sorteerimisele": küsitud kogus saadetakse serverile (op 88). */
    @Test
    public void sorteerimiseleSaatmine() throws Exception {
        logiSisse("bambona", "bert");
        avaMenüüst(R.id.menuPaigutamine);
        PaigutamineFragment paigutamine = (PaigutamineFragment) praeguneFragment();
        // Closing the chip switches to the placements view, so the scan lists the item's
        // placements rather than orders.
        paigutamine.chipKorraldused.performCloseIconClick();
        skänni("4740000000100");
        RecyclerView read = leiaList(paigutamine.getView().findViewById(R.id.paigutusteNimekiri));
        oota(() -> read.findViewHolderForAdapterPosition(0) != null);

        read.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonMenüü).performClick();
        // Popup entry 0 opens a quantity dialog, where 5 is typed and saved.
        valiHüpikmenüüst(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("5");
        dialog.findViewById(R.id.buttonSalvesta).performClick();
        // The sent action is awaited among the tegevused records; its first record must carry op
        // "88", item K100 and the typed 5.
        oota(() -> !LaoStandIn.records("tegevused").isEmpty());
        JSONObject saadetud = LaoStandIn.records("tegevused").get(0);
        assertEquals("88", saadetud.optString("op"));
        assertEquals("K100", saadetud.optString("kaup"));
        assertEquals(5, saadetud.optDouble("kogus"), 0.001);
    }
}
