package ee.jalbenia.laomees.inventeerimine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.controls.KaubaudchikuValik;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Inventuur, esimene koopia (admin.inventuur2 väljas). */
public class InventeerimineTest extends KasutajaTegevused {

    /** The last chosen unit is kept in a static field: a test starts without one. */
    @Before
    public void ühikuValikTühjaks() {
        InventuuriKaupModel.valitudÜhik = null;
    }

    /** Avab menüüst dokumendi I2 (ülesanne) ja ootab selle ridu. */
    private RecyclerView avaDokument() {
        logiSisse();
        avaMenüüst(R.id.menuInventuur);
        // Position 1 is the second document row; later asserts on dokid "I2" and on record I2
        // depend on it being that document.
        klõpsaReal(vaade(R.id.listDokumendid), 1);
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);
        // The returned list is clicked by position in the tests, so its rows must be bound before
        // anything touches them.
        return oodaRidu(vaade(R.id.listKaubad), 2);
    }

    @Test
    public void ridaLoetakseLugemineKustutatakseJaInventuurLõpetatakse() {
        RecyclerView read = avaDokument();

        // rida avatakse, kogus sisestatakse ja salvestatakse
        rida(read, 0).findViewById(R.id.viewRoot).performClick();
        // The test waits for both the item fragment and its save button, since the fragment can be
        // current before its view is found.
        oota(() -> praeguneFragment() instanceof InventuuriKaupFragment && vaade(R.id.buttonSalvesta) != null);
        oota(() -> tekst(R.id.textNimetus).equals("Sool 1kg"));
        // Typing is allowed only after the quantity field is enabled and the unit picker has a
        // chosen unit; the save button waited on below enables only after that.
        oota(() -> ((EditText) vaade(R.id.editKogus)).isEnabled() && ((KaubaudchikuValik) vaade(R.id.ühikuValik)).getValitudÜhik() != null);
        ((EditText) vaade(R.id.editKogus)).setText("7");
        oota(() -> vaade(R.id.buttonSalvesta).isEnabled());
        vaade(R.id.buttonSalvesta).performClick();
        oota(() -> LaoStandIn.records("inventuurilugemised").size() == 1);
        JSONObject lugemine = LaoStandIn.records("inventuurilugemised").get(0);
        // Row 0 of the document is inventory row IR3, so the reading is stored against that row id
        // with the typed 7.
        assertEquals("IR3", lugemine.optString("reaid"));
        assertEquals(7, lugemine.optDouble("kogus"), 0);
        oota(() -> tekst(R.id.textKogusLoetud).equals("7"));

        // tagasi dokumendile, mis näitab loetud kauba ridu; lugemised pika vajutusega, üks kustutatakse
        activity().onBackPressed();
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);
        // Back on the document, the goods list is filtered to the item just read, so it drops from
        // two rows to one.
        RecyclerView filtreeritud = oodaRidu(vaade(R.id.listKaubad), 1);
        // This wait pins the count at exactly one.
        oota(() -> filtreeritud.getAdapter().getItemCount() == 1);
        read = filtreeritud;
        // A long press expands the row's nested readings list, which is then taken from the same
        // row view.
        rida(read, 0).findViewById(R.id.viewRoot).performLongClick();
        RecyclerView lugemised = rida(read, 0).findViewById(R.id.listLugemised);
        // A plain wait lets the nested list bind before its rows are searched.
        oota();
        rida(oodaRidu(lugemised, 1), 0).findViewById(R.id.buttonKustuta).performClick();
        jah();
        oota(() -> LaoStandIn.records("inventuurilugemised").isEmpty());
        // Deleting the only reading brings the read quantity of row IR3 back to 0.
        assertEquals(0, kirje("inventuuriread", "IR3").optDouble("loetud"), 0);

        // lõpetamine tagasi nupust
        activity().onBackPressed();
        // Back on the document asks about finishing; here the negative button is the one that sets
        // the document state to lõpetatud.
        vastaDialoogile(DialogInterface.BUTTON_NEGATIVE);
        oota(() -> "lõpetatud".equals(kirje("inventuurid", "I2").optString("olek")));
        // After finishing, the app returns to the documents list.
        oota(() -> praeguneFragment() instanceof InventuuriDokumendidFragment);
    }

    @Test
    public void kiirinventuurSalvestabSkännitudKaubaJaUusRidaLisatakse() {
        avaDokument();

        // In quick inventory a scan saves a reading at once with quantity 1, without opening the
        // item screen.
        valiMenüüst(R.id.action_kiire_inventuur);
        skänni("4740000000300");
        oota(() -> LaoStandIn.records("inventuurilugemised").size() == 1);
        JSONObject lugemine = LaoStandIn.records("inventuurilugemised").get(0);
        assertEquals("IR3", lugemine.optString("reaid"));
        assertEquals(1, lugemine.optDouble("kogus"), 0);
        // The scanned item matches row IR3, and the info text shows that row's address B-01-01.
        assertTrue(tekst(R.id.textInfo).contains("B-01-01"));

        // skännitud kaup on filtriks, sellele lisatakse uus partiiga rida
        valiMenüüst(R.id.action_lisa);
        // The dialog is found by its tag in the current fragment's child manager, so the lookup
        // depends on that tag string.
        UusInventuuriRidaDialog dialog = (UusInventuuriRidaDialog) praeguneFragment().getChildFragmentManager().findFragmentByTag("uusinventuuririda");
        ((EditText) dialog.getView().findViewById(R.id.editPartii)).setText("L2499");
        dialog.getView().findViewById(R.id.buttonLisa).performClick();
        // The store held four rows, so after the add there are five and the new one is the last,
        // at index 4.
        oota(() -> LaoStandIn.records("inventuuriread").size() == 5);
        JSONObject uus = LaoStandIn.records("inventuuriread").get(4);
        assertEquals("I2", uus.optString("dokid"));
        assertEquals("K300", uus.optString("kaupid"));
        assertEquals("L2499", uus.optString("partiiinfo"));
        // The goods list, still filtered to the scanned item, now shows two rows: the existing one
        // and the new batch row.
        oodaRidu(vaade(R.id.listKaubad), 2);
    }

    @Test
    public void pinRežiimisTeatabErinevastKaubast() {
        RecyclerView read = avaDokument();
        rida(read, 0).findViewById(R.id.viewRoot).performClick();
        oota(() -> praeguneFragment() instanceof InventuuriKaupFragment && tekst(R.id.textNimetus).equals("Sool 1kg"));

        ((EditText) vaade(R.id.editKogus)).setText("2");
        // The pin control wraps a nested button, and the click goes to that inner view.
        vaade(R.id.buttonPin).findViewById(R.id.button).performClick();
        // With pin on, scanning a different item only shows the different-item toast: the typed 2
        // stays and no reading is saved.
        skänni("4740000000100");
        assertEquals(activity().getString(R.string.teade_erinevKaup), ShadowToast.getTextOfLatestToast());
        assertEquals("2", tekst(R.id.editKogus));
        assertTrue(LaoStandIn.records("inventuurilugemised").isEmpty());
    }
}
