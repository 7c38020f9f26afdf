/*
 * Drives the control-document screens through the shared user-action helpers and checks each
 * outcome in the LaoStandIn records. avaDokument logs in, opens the first control document and
 * waits for its five rows. Those rows are KR1 to KR5 at positions 0 to 4, and the answering and
 * filtering tests act on them. Answers are checked by polling the stored record until it changes,
 * not by reading the view right away. The filter test turns filtering on from the menu, and the
 * @After hook sets the static Seaded.kontrollSkännFiltreerib back to false so it cannot carry into
 * later tests.
 */
package ee.jalbenia.laomees.kontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeAbi;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Kontroll: kontrolldokumendid ja nende read. */
public class KontrollTest extends KasutajaTegevused {

    /**
     * The flag is static and outlives the activity, so it is reset after every test, whether or
     * not the test used it.
     */
    @After
    public void filterVälja() {
        Seaded.kontrollSkännFiltreerib = false;
    }

    /**
     * Returns the row list that oodaRidu yields once five rows are shown, so callers can address
     * rows 0 to 4 directly.
     */
    private RecyclerView avaDokument() {
        logiSisse();
        avaMenüüst(R.id.menuKontroll);
        klõpsaReal(vaade(R.id.listDokumendid), 0);
        oota(() -> praeguneFragment() instanceof KontrollDokumentFragment);
        return oodaRidu(vaade(R.id.listRead), 5);
    }

    @Test
    public void readVastatakseJaDokumentLõpetatakse() {
        RecyclerView read = avaDokument();

        // Row 0 takes a number, row 1 text and row 2 a checkbox; each is checked through its KR
        // record rather than the screen.
        klõpsaReal(read, 0); // arv
        sisestaTekst("4");
        oota(() -> "4".equals(kirje("kontrollread", "KR1").optString("väärtus")));
        klõpsaReal(vaade(R.id.listRead), 1); // tekst
        sisestaTekst("Kõik korras");
        oota(() -> "Kõik korras".equals(kirje("kontrollread", "KR2").optString("väärtus")));
        // The yes/no row is answered by clicking its checkbox, which stores the string "true" in
        // KR3.
        rida(vaade(R.id.listRead), 2).findViewById(R.id.checkVäärtus).performClick(); // jah/ei
        oota(() -> "true".equals(kirje("kontrollread", "KR3").optString("väärtus")));

        // skännitud kaubaga rida märgitakse tehtuks, teisele reale valitakse probleem
        skänni("4740000000100");
        oota(() -> kirje("kontrollread", "KR4").optBoolean("staatus"));
        rida(vaade(R.id.listRead), 4).findViewById(R.id.buttonProbleem).performClick();
        // Popup item 0 is stored as problem "1" on KR5 and shown on row 4's chip as "Puudus", as
        // the next two waits show.
        valiHüpikmenüüst(0);
        oota(() -> "1".equals(kirje("kontrollread", "KR5").optString("probleem")));
        oota(() -> ((TextView) rida(vaade(R.id.listRead), 4).findViewById(R.id.chipProbleem)).getText().toString().equals("Puudus"));
        // The number entered first is still shown on row 0 after the later scans and popup
        // actions.
        assertEquals("4", ((TextView) rida(vaade(R.id.listRead), 0).findViewById(R.id.textVäärtus)).getText().toString());

        // Going back asks for confirmation; answering yes sets KD1's olek to "lõpetatud" and
        // returns to KontrollFragment.
        activity().onBackPressed();
        jah();
        oota(() -> "lõpetatud".equals(kirje("kontrolldokumendid", "KD1").optString("olek")));
        oota(() -> praeguneFragment() instanceof KontrollFragment);
    }

    @Test
    public void skännFiltreeribRidu() {
        avaDokument();
        // With filtering chosen, a scan narrows the list to the matching row and does not mark it
        // done. One row remains, "Jahu 2kg", and KR5's staatus stays false.
        valiMenüüst(R.id.action_kontroll_filtreerimine);
        skänni("4740000000200");
        oota(() -> ((RecyclerView) vaade(R.id.listRead)).getAdapter().getItemCount() == 1);
        assertEquals("Jahu 2kg", ((TextView) rida(vaade(R.id.listRead), 0).findViewById(R.id.textKirjeldus)).getText().toString());
        assertTrue(!kirje("kontrollread", "KR5").optBoolean("staatus"));
    }

    @Test
    public void skännNimekirjasTeebDokumendiJaAvabSelle() {
        logiSisse();
        avaMenüüst(R.id.menuKontroll);
        oodaRidu(vaade(R.id.listDokumendid), 2);
        // A scan on the document list itself creates a control document with that code as joonkood
        // and olek "avatud", then opens it. The newest record is the last in the list.
        skänni("AUTO-123");
        oota(() -> praeguneFragment() instanceof KontrollDokumentFragment);
        JSONObject uus = LaoStandIn.records("kontrolldokumendid").get(LaoStandIn.records("kontrolldokumendid").size() - 1);
        assertEquals("AUTO-123", uus.optString("joonkood"));
        assertEquals("avatud", uus.optString("olek"));
    }

    /** Nimekirja LISAD-dokument avab dokumendi lisainfo vormi (BusEvent 29), mis salvestatakse. */
    @Test
    public void lisadeDokumentAvabLisainfoVormi() {
        logiSisse();
        avaMenüüst(R.id.menuKontroll);
        // Row 1 of the list is KD2, which opens DokLisadFragment with two fields instead of the
        // row screen.
        klõpsaReal(oodaRidu(vaade(R.id.listDokumendid), 2), 1);
        oota(() -> praeguneFragment() instanceof DokLisadFragment && ((ViewGroup) vaade(R.id.viewVäljad)).getChildCount() == 2);
        ViewGroup väljad = vaade(R.id.viewVäljad);
        for (int i = 0; i < väljad.getChildCount(); i++) {
            EditText väli = väljad.getChildAt(i).findViewById(R.id.editText);
            // Numeric fields get "3" and the others "PL-77"; the assertions show these land under
            // "Kastide arv" and "Plommi number".
            väli.setText(väli.getInputType() == InputType.TYPE_CLASS_NUMBER ? "3" : "PL-77");
        }
        vaade(R.id.buttonSalvesta).performClick();
        // Answers are saved in doklisavastused keyed by dokid, so this wait lasts until the KD2
        // save has arrived.
        oota(() -> NoppeAbi.kirje("doklisavastused", "dokid", "KD2") != null);
        JSONObject lisad = NoppeAbi.kirje("doklisavastused", "dokid", "KD2").optJSONObject("lisad");
        assertEquals("PL-77", lisad.optString("Plommi number"));
        assertEquals(3, lisad.optInt("Kastide arv"));
    }
}
