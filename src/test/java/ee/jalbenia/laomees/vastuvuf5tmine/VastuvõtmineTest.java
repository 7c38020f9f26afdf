/*
 * Drives goods receiving: one test creates an incoming document from a base document, books two
 * items with their pallets, puts it on account and finishes it. The other test edits and deletes
 * rows of an existing incoming document. Each step scans codes or types into fields, then waits
 * for the next fragment or dialog. Results are checked in LaoStandIn's sissetulekud,
 * sissetulekuread, noppekäsud and laoseis records. read filters saved rows by document id,
 * valiDokument picks a base document, and valiMenüüst with leiaNimekiri taps a row's popup entry
 * by title.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.stub.LaoStandIn;

public class VastuvõtmineTest extends DokumendiTestAbi {

    /** Dokumendi vastuvõetud read, mille server salvestas. */
    private List<JSONObject> read(JSONObject dokument) {
        // Keeps the records' order and compares ids as strings; no match gives an empty list.
        List<JSONObject> read = new ArrayList<>();
        for (JSONObject r : LaoStandIn.records("sissetulekuread"))
            if (r.optString("dokid").equals(dokument.optString("id"))) read.add(r);
        return read;
    }

    /** Valib alusdokumendi spinneris dokumendi ID järgi. */
    private void valiDokument(Spinner spinner, String id) {
        // Waits for more than one entry, then selects each position whose Dokument id matches, so
        // the last match wins and no match selects nothing.
        oota(() -> spinner.getCount() > 1);
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Dokument) spinner.getItemAtPosition(i)).id.equals(id)) vali(spinner, i);
    }

    /** Uus sissetulek alusdokumendiga, kaks kaupa vastu võetud, arvele võetud ja lõpetatud. */
    @Test
    public void uusSissetulekVõetakseVastuJaLõpetatakse() {
        logiSisseKui("proovitehas", "vello");
        avaMenüüst(R.id.menuVastuvõtmine);
        View alustamine = praeguneFragment().getView();
        RecyclerView dokumendid = alustamine.findViewById(R.id.listViewSissetulekud);
        // One existing incoming document is listed before the new one is made.
        oota(() -> dokumendid.getAdapter().getItemCount() == 1);

        // uus sissetulek: nimetus skännitakse, vale kood otsingulahtris, alusdokumendist tuleb tarnija
        puuduta(alustamine, R.id.buttonSissetulek);
        View uus = ootaDialoogi("uussissetulek").getView();
        uus.findViewById(R.id.editNimetus).requestFocus();
        // A scan goes to the focused field, so with the name field focused the code becomes the
        // document name.
        skänni("ARVE-78");
        uus.findViewById(R.id.editOtsing).requestFocus();
        // With the search field focused, the unknown code raises the unknown-code message, which
        // is closed before going on.
        skänni("TUNDMATU-77");
        String tundmatu = activity().getString(R.string.teade_tundmatuKood);
        oota(() -> tundmatu.equals(viimaneTeade()));
        suleTeade();
        valiDokument(uus.findViewById(R.id.spinnerDokumendid), "T2");
        // Choosing base document T2 keeps the scanned name.
        assertEquals("ARVE-78", ((EditText) uus.findViewById(R.id.editNimetus)).getText().toString());
        puuduta(uus, R.id.buttonAlusta);
        oota(() -> praeguneFragment() instanceof SissetulekFragment && praeguneFragment().getView().isShown());
        // The new document is the second sissetulekud record and takes supplier C2 from T2.
        JSONObject uusDok = LaoStandIn.records("sissetulekud").get(1);
        assertEquals("C2", uusDok.optString("tarnija"));
        assertEquals("T2", uusDok.optString("alusdokid"));

        // alusdokumendi read
        RecyclerView read = praeguneFragment().getView().findViewById(R.id.listSissetulekuRead);
        oota(() -> read.getAdapter().getItemCount() == 2);

        // piim: partii silt, 2 kasti, aadress skännides, alus, mõõt ja taara, noppekäsk
        skänni("4740000000100");
        oota(() -> praeguneFragment() instanceof SissetulekuKaupFragment);
        View kaup = praeguneFragment().getView();
        skänni("1727033110L2501");
        assertEquals("L2501", ((EditText) kaup.findViewById(R.id.editLisainfo)).getText().toString());
        Spinner ühikud = kaup.findViewById(R.id.spinnerKaubaÜhikud);
        // Unit 1 turns the typed 2 into 24 on the saved row, that is 12 per unit.
        vali(ühikud, 1);
        ((EditText) kaup.findViewById(R.id.editKogus)).setText("2");
        skänni("A-01-02");
        assertEquals("A-01-02", ((EditText) kaup.findViewById(R.id.editAadress)).getText().toString());
        puuduta(kaup, R.id.buttonSalvesta);
        // Saving opens the pallet dialog, where measure 1 and packaging 1, saved as KAST, are
        // chosen before pallet AL0100 is scanned; the pick-order dialog follows.
        View alus = ootaDialoogi(SalvestamiseDialog.TAG).getView();
        vali(alus.findViewById(R.id.listMõõdud), 1);
        vali(alus.findViewById(R.id.listTaara), 1);
        skänni("AL0100");
        View käsud = ootaDialoogi(Noppekue4sudDialog.TAG).getView();
        RecyclerView käsuRead = käsud.findViewById(R.id.listNoppekäsud);
        // Tapping pick-order row 0 comes before typing 4 into it, and saving stores 4 in the first
        // noppekäsud record.
        puuduta(käsuRead, 0);
        ((EditText) käsuRead.getChildAt(0).findViewById(R.id.editKogus)).setText("4");
        puuduta(käsud, R.id.buttonSalvesta);
        oota(() -> praeguneFragment() instanceof SissetulekFragment);

        List<JSONObject> rida = read(uusDok);
        assertEquals(1, rida.size());
        assertEquals("K100", rida.get(0).optString("kaupid"));
        assertEquals(24, rida.get(0).optDouble("kogus"), 0);
        assertEquals("A-01-02", rida.get(0).optString("aadress"));
        assertEquals("AL0100|2", rida.get(0).optString("alusekood"));
        assertEquals("KAST", rida.get(0).optString("taara"));
        assertEquals("2027-03-31", rida.get(0).optString("parimenne"));
        assertEquals(4, LaoStandIn.records("noppekäsud").get(0).optDouble("kogus"), 0);

        // sool: kogus ja aadress trükitakse
        skänni("4740000000300");
        oota(() -> praeguneFragment() instanceof SissetulekuKaupFragment);
        View kaup2 = praeguneFragment().getView();
        ((EditText) kaup2.findViewById(R.id.editKogus)).setText("10");
        ((EditText) kaup2.findViewById(R.id.editAadress)).setText("B-01-01");
        puuduta(kaup2, R.id.buttonSalvesta);
        ootaDialoogi(SalvestamiseDialog.TAG);
        skänni("AL0101");
        oota(() -> praeguneFragment() instanceof SissetulekFragment);
        assertEquals(2, read(uusDok).size());
        oota(() -> read.getAdapter().getItemCount() == 2);

        // korraga arvele
        activity().invalidateOptionsMenu();
        oota(() -> shadowOf(activity()).getOptionsMenu().findItem(R.id.action_arvele).isVisible());
        shadowOf(activity()).clickMenuItem(R.id.action_arvele);
        kinnita();
        // Polls the record object fetched earlier, so the wait ends only once arvel is set on that
        // same object.
        oota(() -> uusDok.optBoolean("arvel"));

        // lõpetamine
        activity().onBackPressed();
        DialogFragment väljumine = ootaDialoogi("väljumine");
        puuduta(väljumine.getView(), R.id.buttonValmis);
        kinnita();
        oota(() -> praeguneFragment() instanceof SissetulekuAlustamineFragment);
        assertEquals(1, uusDok.optInt("olek"));
    }

    /** Puudutab rea menüünuppu ja hüpikmenüü nimekirjas pealkirjaga punkti. */
    private void valiMenüüst(View rida, int pealkiri) throws Exception {
        rida.findViewById(R.id.buttonMenüü).performClick();
        oota();
        // hüpikaken on akende halduri viimane juurvaade
        Object aknad = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field vaated = aknad.getClass().getDeclaredField("mViews");
        vaated.setAccessible(true);
        List<View> juured = (List<View>) vaated.get(aknad);
        // Searches the last root for its first ListView.
        ListView punktid = leiaNimekiri(juured.get(juured.size() - 1));
        // Compares each item's title with the requested string and clicks every match; if none
        // match, nothing is clicked.
        for (int i = 0; i < punktid.getAdapter().getCount(); i++)
            if (((MenuItem) punktid.getAdapter().getItem(i)).getTitle().toString().equals(activity().getString(pealkiri)))
                punktid.performItemClick(null, i, i);
        oota();
    }

    /**
     * Depth-first preorder search returning the first ListView, or null when there is none.
     */
    private ListView leiaNimekiri(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = leiaNimekiri(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Sissetulek avatakse skännides; vastuvõetud rida muudetakse ja teine kustutatakse. */
    @Test
    public void ridaMuudetakseJaKustutatakse() throws Exception {
        logiSisseKui("proovitehas", "vello");
        avaMenüüst(R.id.menuVastuvõtmine);
        // Scanning the document code SS1 opens that incoming document directly.
        skänni("SS1");
        oota(() -> praeguneFragment() instanceof SissetulekFragment && praeguneFragment().getView().isShown());
        RecyclerView read = praeguneFragment().getView().findViewById(R.id.listSissetulekuRead);
        // Both the adapter count and the laid-out child count must reach 2, because rows are then
        // taken with getChildAt.
        oota(() -> read.getAdapter().getItemCount() == 2 && read.getChildCount() == 2);

        valiMenüüst(read.getChildAt(0), R.string.muuda);
        oota(() -> praeguneFragment() instanceof SissetulekuKaupEditFragment);
        View muutmine = praeguneFragment().getView();
        ((EditText) muutmine.findViewById(R.id.editKogus)).setText("10");
        // The label scan sets the batch to L2599 and the best-before date to 2027-12-31.
        skänni("1727123110L2599");
        puuduta(muutmine, R.id.buttonSalvesta);
        oota(() -> praeguneFragment() instanceof SissetulekFragment);
        JSONObject sr1 = LaoStandIn.records("sissetulekuread").get(0);
        assertEquals(10, sr1.optDouble("kogus"), 0);
        assertEquals("L2599", sr1.optString("partiiinfo"));
        assertEquals("2027-12-31", sr1.optString("parimenne"));

        RecyclerView read2 = praeguneFragment().getView().findViewById(R.id.listSissetulekuRead);
        oota(() -> read2.getChildCount() == 2);
        // Row 1 is deleted through its menu and a confirmation.
        valiMenüüst(read2.getChildAt(1), R.string.kustuta);
        kinnita();
        oota(() -> LaoStandIn.records("sissetulekuread").size() == 1);
        oota(() -> read2.getAdapter().getItemCount() == 1);
        // After the deletion the third stock record reads 5.
        assertEquals(5, LaoStandIn.records("laoseis").get(2).optDouble("kogus"), 0);
    }
}
