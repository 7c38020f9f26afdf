package ee.jalbenia.laomees.inventeerimine.inv2;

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
import ee.jalbenia.laomees.common.PartiiSalvestusDialog;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Inventuur, teine koopia (admin.inventuur2 sees). */
public class Inventeerimine2Test extends KasutajaTegevused {

    /** The last chosen unit is kept in a static field: a test starts without one. */
    @Before
    public void ühikuValikTühjaks() {
        InventuuriKaupModel.valitudÜhik = null;
    }

    /** Lülitab omaniku seadistuse inventuur2 sisse, logib sisse ja avab dokumendi I2. */
    private RecyclerView avaDokument() throws Exception {
        // The setting is written into the first admin record before logiSisse, so the session
        // starts with it on.
        LaoStandIn.records("admin").get(0).getJSONObject("seadistused").put("inventuur2", true);
        logiSisse();
        avaMenüüst(R.id.menuInventuur);
        klõpsaReal(vaade(R.id.listDokumendid), 1);
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);
        return oodaRidu(vaade(R.id.listKaubad), 2);
    }

    /** Sisestab kauba ekraanil koguse ja salvestab. */
    private void loe(String kogus) {
        // A non-empty name means the item screen has bound its row.
        oota(() -> praeguneFragment() instanceof InventuuriKaupFragment && tekst(R.id.textNimetus).length() > 0);
        // the units load on their own: saving without a chosen unit does nothing
        oota(() -> ((KaubaudchikuValik) vaade(R.id.ühikuValik)).getValitudÜhik() != null);
        ((EditText) vaade(R.id.editKogus)).setText(kogus);
        // Save enables only once the quantity is typed and a unit is chosen.
        oota(() -> vaade(R.id.buttonSalvesta).isEnabled());
        vaade(R.id.buttonSalvesta).performClick();
    }

    @Test
    public void ridaLoetakseLugemineKustutatakseJaInventuurLõpetatakse() throws Exception {
        RecyclerView read = avaDokument();

        klõpsaReal(read, 0);
        loe("7");
        oota(() -> LaoStandIn.records("inventuurilugemised").size() == 1);
        JSONObject lugemine = LaoStandIn.records("inventuurilugemised").get(0);
        // Unlike the screens without this setting, where a reading carries only the row id reaid,
        // here the reading stores the document, item, batch and address itself.
        assertEquals("I2", lugemine.optString("dokid"));
        assertEquals("K300", lugemine.optString("kaupid"));
        assertEquals("P3", lugemine.optString("partiiid"));
        assertEquals("B-01-01", lugemine.optString("aadress"));
        assertEquals(7, lugemine.optDouble("kogus"), 0);

        // lugemiste ekraan rea pika vajutusega, lugemine kustutatakse
        activity().onBackPressed();
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);
        // In this mode the list still shows both rows, and a long press opens a separate readings
        // fragment instead of expanding the row.
        rida(oodaRidu(vaade(R.id.listKaubad), 2), 0).performLongClick();
        oota(() -> praeguneFragment() instanceof InventuuriLugemisedFragement);
        RecyclerView lugemised = oodaRidu(vaade(R.id.listLugemised), 1);
        assertTrue(((android.widget.TextView) rida(lugemised, 0).findViewById(R.id.textKogus)).getText().toString().contains("7"));
        rida(lugemised, 0).findViewById(R.id.buttonKustuta).performClick();
        jah();
        oota(() -> LaoStandIn.records("inventuurilugemised").isEmpty());
        // The readings screen list must also be empty after the delete, not just the store.
        oota(() -> ((RecyclerView) vaade(R.id.listLugemised)).getAdapter().getItemCount() == 0);

        // tagasi dokumendile ja lõpetamine
        activity().onBackPressed();
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);
        // The first back leaves the readings screen; this second back, on the document, asks about
        // finishing.
        activity().onBackPressed();
        vastaDialoogile(DialogInterface.BUTTON_NEGATIVE);
        oota(() -> "lõpetatud".equals(kirje("inventuurid", "I2").optString("olek")));
    }

    @Test
    public void dokumendistPuuduvKaupLoetakseValitudJaUuePartiiga() throws Exception {
        // Batch P9 for item K200 is added before opening, so the batch picker lists it.
        LaoStandIn.records("partiid").add(new JSONObject().put("id", "P9").put("kaupid", "K200")
                .put("partiinr", "L2404").put("aegumiskpv", "2027-09-30").put("info", "L2404 2027-09-30"));
        avaDokument();

        // K200 ei ole dokumendis: partii valitakse nimekirjast
        skänni("4740000000200");
        // Scanning an item that no document row has opens the batch picker under tag partiivalik.
        PartiiValikDialog valik = (PartiiValikDialog) praeguneFragment().getChildFragmentManager().findFragmentByTag("partiivalik");
        // Position 1 is the added P9, as the assert on partiiid shows.
        klõpsaReal(valik.getView().findViewById(R.id.listPartiid), 1);
        oota(() -> praeguneFragment() instanceof InventuuriKaupFragment && tekst(R.id.textNimetus).length() > 0);
        ((EditText) vaade(R.id.editKogus)).setText("3");
        skänni("A-01-02"); // skännitud aadress salvestab
        oota(() -> LaoStandIn.records("inventuurilugemised").size() == 1);
        assertEquals("P9", LaoStandIn.records("inventuurilugemised").get(0).optString("partiiid"));

        // uus partii lisatakse valiku dialoogist
        activity().onBackPressed();
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);
        // The add action opens the picker again for the same item K200, now listing two batches.
        valiMenüüst(R.id.action_lisa);
        valik = (PartiiValikDialog) praeguneFragment().getChildFragmentManager().findFragmentByTag("partiivalik");
        oodaRidu(valik.getView().findViewById(R.id.listPartiid), 2);
        valik.getView().findViewById(R.id.buttonUus).performClick();
        // Waits for the new-batch dialog to attach before it is found by tag.
        oota();
        PartiiSalvestusDialog uus = (PartiiSalvestusDialog) praeguneFragment().getChildFragmentManager().findFragmentByTag("partiisalvestus");
        ((EditText) uus.getView().findViewById(R.id.editPartii)).setText("L2405");
        // Saving the batch goes straight to the item screen for it.
        uus.getView().findViewById(R.id.buttonSalvesta).performClick();
        oota(() -> praeguneFragment() instanceof InventuuriKaupFragment && tekst(R.id.textNimetus).length() > 0);
        ((EditText) vaade(R.id.editAadress)).setText("A-01-02");
        loe("4");
        oota(() -> LaoStandIn.records("inventuurilugemised").size() == 2);
        // The new batch is the last record; its generated id must be the one the second reading
        // uses.
        JSONObject partii = LaoStandIn.records("partiid").get(LaoStandIn.records("partiid").size() - 1);
        assertEquals("L2405", partii.optString("partiinr"));
        assertEquals("K200", partii.optString("kaupid"));
        assertEquals(partii.optString("id"), LaoStandIn.records("inventuurilugemised").get(1).optString("partiiid"));
    }

    @Test
    public void tundmatuKaupJaPartiiSulgevadEkraaniJaPinTeatabErinevastKaubast() throws Exception {
        // Rows IR8 and IR9 are added to I2 with item K999 and batch P999, which the app then
        // reports as unknown.
        LaoStandIn.records("inventuuriread").add(new JSONObject().put("id", "IR8").put("dokid", "I2").put("kaupid", "K999")
                .put("partiiid", "P1").put("laoaadress", "A-01-02").put("kirjeldus", "Kustutatud kaup"));
        LaoStandIn.records("inventuuriread").add(new JSONObject().put("id", "IR9").put("dokid", "I2").put("kaupid", "K100")
                .put("partiiid", "P999").put("laoaadress", "A-01-02"));
        RecyclerView read = avaDokument();
        // Two added rows bring the list to four.
        oodaRidu(read, 4);

        // Position 2 is IR8; opening it shows the unknown-item toast with the id appended and
        // stays on the document.
        klõpsaReal(read, 2);
        String tundmatuKaup = activity().getString(R.string.teade_tundmatuKaup) + " K999";
        oota(() -> ShadowToast.showedToast(tundmatuKaup));
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);

        // The goods list is looked up again after returning, and position 3 is IR9 with the
        // unknown batch.
        klõpsaReal(oodaRidu(vaade(R.id.listKaubad), 4), 3);
        String tundmatuPartii = activity().getString(R.string.teade_tundmatuPartii) + " P999";
        oota(() -> ShadowToast.showedToast(tundmatuPartii));
        oota(() -> praeguneFragment() instanceof InventuuriDokumentFragment);

        klõpsaReal(oodaRidu(vaade(R.id.listKaubad), 4), 0);
        oota(() -> praeguneFragment() instanceof InventuuriKaupFragment && tekst(R.id.textNimetus).length() > 0);
        ((EditText) vaade(R.id.editKogus)).setText("2");
        // The pin button's inner view gets the click, and then a scan of another item is refused
        // without changing the typed 2 or saving.
        vaade(R.id.buttonPin).findViewById(R.id.button).performClick();
        skänni("4740000000100");
        assertEquals(activity().getString(R.string.teade_erinevKaup), ShadowToast.getTextOfLatestToast());
        assertEquals("2", tekst(R.id.editKogus));
        assertTrue(LaoStandIn.records("inventuurilugemised").isEmpty());
    }
}
