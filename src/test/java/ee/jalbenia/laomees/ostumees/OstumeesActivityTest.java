/*
 * Tests start OstumeesActivity on its own instead of through the main window. logiPoodi sets the
 * first user's ostumees field to 2, fills the login dialog and waits until the basket screen fills
 * the fragment container. Scans arrive as broadcasts carrying a BARCODE extra, and ekraan reads
 * whatever fragment currently fills the container, so each step checks which screen is showing.
 * The tests cover an unknown code, adding a scanned item to the basket, recreating the activity on
 * the item screen and pressing Back on the basket screen. Each test ends the activity through its
 * controller.
 */
package ee.jalbenia.laomees.ostumees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.LoginDialog;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Poe oma käivitus OstumeesActivity: sisselogimine, ostukorvi ekraan, skänn avab kauba ja kaup jõuab korvi. */
public class OstumeesActivityTest extends KasutajaTegevused {

    /**
     * Reassigned after recreate, because the controller then holds a new activity instance.
     */
    private OstumeesActivity pood;

    private Fragment ekraan() {
        return pood.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void skänniPoes(String kood) {
        // The scan is delivered as this broadcast action, with the code in the BARCODE extra.
        Intent intent = new Intent("com.barcode.sendBroadcast");
        intent.putExtra("BARCODE", kood);
        pood.sendBroadcast(intent);
        oota();
    }

    private ActivityController<OstumeesActivity> logiPoodi() throws Exception {
        LaoStandIn.records("kasutajad").get(0).put("ostumees", 2);
        ActivityController<OstumeesActivity> c = Robolectric.buildActivity(OstumeesActivity.class).setup();
        pood = c.get();
        oota();
        // The login dialog's tag ends with a space, so looking it up without the space would
        // return null.
        LoginDialog login = (LoginDialog) pood.getSupportFragmentManager().findFragmentByTag("login ");
        View v = login.getView();
        ((EditText) v.findViewById(R.id.editOmanik)).setText(OMANIK);
        ((EditText) v.findViewById(R.id.editKasutaja)).setText(KASUTAJA);
        ((EditText) v.findViewById(R.id.editParool)).setText(PAROOL);
        v.findViewById(R.id.buttonSisse).performClick();
        // Login state, the basket fragment in the container and its created view must all hold
        // before the test goes on.
        oota(() -> Seaded.kasSisseLogitud() && ekraan() instanceof OstumeesFragment && ekraan().getView() != null);
        return c;
    }

    @Test
    public void poesLogitakseSisseJaSkännitudKaupAvatakseJaLisatakseKorvi() throws Exception {
        ActivityController<OstumeesActivity> c = logiPoodi();

        skänniPoes("0000000000000");
        assertEquals(pood.getString(R.string.teade_tundmatuKaup), viimaneTeade());
        // An unknown code leaves the basket screen in place.
        assertTrue(ekraan() instanceof OstumeesFragment);

        skänniPoes("4740000000300");
        oota(() -> ekraan() instanceof OstukorviKaupFragment && ekraan().getView() != null);
        assertEquals("Sool 1kg", ((TextView) ekraan().getView().findViewById(R.id.textNimetus)).getText().toString());
        Spinner aadressid = ekraan().getView().findViewById(R.id.spinnerAadressid);
        // The address spinner must have loaded at least one entry before saving.
        oota(() -> aadressid.getCount() >= 1);
        ((EditText) ekraan().getView().findViewById(R.id.editKogus)).setText("3");
        ekraan().getView().findViewById(R.id.buttonSalvesta).performClick();
        oota(() -> ekraan() instanceof OstumeesFragment && ekraan().getView() != null);

        OstumeesFragment ostumees = (OstumeesFragment) ekraan();
        // One save adds exactly one entry to the model's list.
        assertEquals(1, ostumees.ostukorv.ostukorviKaubad.size());
        // The list adapter fills later, so the condition looks for the content child fragment
        // whose list shows exactly one row. It returns false, and keeps waiting, while no such
        // fragment has a view.
        oota(() -> {
            for (Fragment f : ostumees.getChildFragmentManager().getFragments())
                if (f instanceof OstukorviSisuFragment && f.getView() != null) {
                    RecyclerView list = f.getView().findViewById(R.id.cardList);
                    return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
                }
            return false;
        });
        // Runs the activity through pause, stop and destroy before the test ends.
        c.pause().stop().destroy();
    }

    /** Kauba ekraan luuakse pööramisel uuesti ilma mudelita ja naaseb korvi; Back korvis küsib väljumist. */
    @Test
    public void pööreKaubaEkraanilJaBackKorvis() throws Exception {
        ActivityController<OstumeesActivity> c = logiPoodi();
        skänniPoes("4740000000300");
        oota(() -> ekraan() instanceof OstukorviKaupFragment && ekraan().getView() != null);
        // recreate replaces the activity, so pood is refreshed. The item screen has no model after
        // recreation and comes back as the basket screen.
        c.recreate();
        pood = c.get();
        oota();
        assertTrue(ekraan() instanceof OstumeesFragment);

        pood.onBackPressed();
        oota();
        assertTrue(ekraan() instanceof OstumeesFragment);
        // Back on the basket screen keeps the screen and shows the exit question as the latest
        // message.
        assertEquals(pood.getString(R.string.kasVäljuda), viimaneTeade());
        c.pause().stop().destroy();
    }
}
