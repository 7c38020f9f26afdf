/*
 * Tests the stock screens through TööTest's helpers and checks outcomes in the laoseis records.
 * partiiLaoseis sums one lot's quantity at one address, and alusekood reads a goods item's pallet
 * code at an address. avaRida opens a list row and waits for the entry view and its units, reading
 * the view from the fragment's sisestusView field by reflection. The tests cover fixing a
 * quantity, adding goods at an address without them, moving stock to another lot, reloading units
 * after a pause, setting a pallet code, and opening stock entry from picking.
 */
package ee.jalbenia.laomees.laoseis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.paigutamine.TööTest;
import ee.jalbenia.laomees.stub.LaoStandIn;

public class LaoseisTest extends TööTest {

    /** The stand-in's stock of a lot at an address. */
    static double partiiLaoseis(String partii, String aadress) {
        double kogus = 0;
        for (JSONObject r : LaoStandIn.records("laoseis"))
            if (partii.equals(r.optString("partiiid")) && aadress.equals(r.optString("aadress"))) kogus += r.optDouble("kogus", 0);
        return kogus;
    }

    /**
     * The list is looked up again on every call because the current fragment changes between
     * screens.
     */
    RecyclerView read() {
        return leiaList(praeguneFragment().getView().findViewById(R.id.paigutusteNimekiri));
    }

    /** Opens row i of the stock list and waits for the entry screen with its units. */
    LaoseisuSisestusView avaRida(int i) {
        RecyclerView read = read();
        // Waits for enough items and for the holder at i, because findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        oota(() -> read.getAdapter().getItemCount() > i && read.findViewHolderForAdapterPosition(i) != null);
        read.findViewHolderForAdapterPosition(i).itemView.performClick();
        oota(() -> praeguneFragment() instanceof LaoseisuSisestusFragment);
        // sisestusView is read by reflection, so renaming that field in LaoseisuSisestusFragment
        // breaks these tests at run time, not at compile time.
        LaoseisuSisestusView sisestus = (LaoseisuSisestusView) getField(praeguneFragment(), "sisestusView");
        // A selected unit shows the units have loaded; the tests edit the quantity only after
        // that.
        oota(() -> sisestus.spinnerKaubaÜhikud.getSelectedItem() != null);
        return sisestus;
    }

    /**
     * Robolectric's ReflectionHelpers reads the named field even when it is private.
     */
    static Object getField(Object o, String nimi) {
        return org.robolectric.util.ReflectionHelpers.getField(o, nimi);
    }

    /** Laoseisu fikseerimine: kauba ja aadressi skänn, rea avamine, uus kogus (op 32). */
    @Test
    public void laoseisuFikseerimine() {
        logiSisse();
        avaMenüüst(R.id.menuLaoseis);
        // The goods scan leaves two rows, and the address scan then narrows them to one, so the
        // two scans act as combined filters.
        skänni("4740000000100");
        oota(() -> read().getAdapter().getItemCount() == 2);
        skänni("A-01-01");
        oota(() -> read().getAdapter().getItemCount() == 1);

        LaoseisuSisestusView sisestus = avaRida(0);
        // The entry starts at the current stock of 48; after 40 is saved, both the record and the
        // list row show 40.
        assertEquals("48", sisestus.editKogus.getText().toString());
        sisestus.editKogus.setText("neli");   // pole arv
        // A quantity that is not a number keeps the save button disabled.
        assertFalse(sisestus.getRootView().findViewById(R.id.buttonPaiguta).isEnabled());
        sisestus.editKogus.setText("40");
        sisestus.getRootView().findViewById(R.id.buttonPaiguta).performClick();
        oota(() -> praeguneFragment() instanceof LaoseisFragment);

        assertEquals(40, partiiLaoseis("P1", "A-01-01"), 0.001);
        oota(() -> read().findViewHolderForAdapterPosition(0) != null);
        assertEquals("40", ((TextView) read().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textKogus)).getText().toString());
    }

    /** Kaup ja aadress, kus seda pole: lisamine; partiita salvestamine keeldub, partiiga salvestab. */
    @Test
    public void lisamineKuiAadressilPoleKaupa() {
        logiSisse();
        avaMenüüst(R.id.menuLaoseis);
        skänni("4740000000200");
        skänni("B-01-01");
        // The add menu action is used only once kasSaabLisada reports true for the scanned goods
        // and address.
        oota(() -> ((LaoseisFragment) praeguneFragment()).kasSaabLisada());

        shadowOf(activity()).clickMenuItem(R.id.action_lisa);
        oota(() -> praeguneFragment() instanceof LaoseisuSisestusFragment);
        LaoseisuSisestusView sisestus = (LaoseisuSisestusView) getField(praeguneFragment(), "sisestusView");
        Spinner partiid = sisestus.partiiValik.findViewById(R.id.spinnerPartiid);
        oota(() -> partiid.getCount() == 2 && sisestus.spinnerKaubaÜhikud.getSelectedItem() != null);   // "puudub" ja P2
        sisestus.editKogus.setText("7");

        // Saving with spinner position 0, no lot, is refused with the R.string.partii message and
        // stays on screen; choosing position 1 (P2) then saves 7 at B-01-01.
        sisestus.getRootView().findViewById(R.id.buttonPaiguta).performClick();
        assertEquals(activity().getString(R.string.partii), viimaneTeade());
        partiid.setSelection(1);
        sisestus.getRootView().findViewById(R.id.buttonPaiguta).performClick();
        oota(() -> praeguneFragment() instanceof LaoseisFragment);
        assertEquals(7, partiiLaoseis("P2", "B-01-01"), 0.001);
    }

    /** Otsingu tabamuse laoseis; kanne teise partiisse (admin laoseisuKanne). */
    @Test
    public void otsingustLaoseisJaKanneTeisePartiisse() {
        logiSisse();
        // Search is opened from the activity menu, and the scan is entered into it.
        shadowOf(activity()).clickMenuItem(R.id.action_otsing);
        oota();
        skänni("4740000000500");
        RecyclerView tabamused = leiaList(praeguneFragment().getView());
        oota(() -> tabamused.findViewHolderForAdapterPosition(0) != null);
        // The first search hit's stock button opens LaoseisFragment for that goods item.
        tabamused.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonLaoseis).performClick();
        oota(() -> praeguneFragment() instanceof LaoseisFragment);

        LaoseisuSisestusView sisestus = avaRida(0);   // P6, 5 tk
        sisestus.getRootView().findViewById(R.id.buttonKanne).performClick();
        oota();
        // The move dialog is a child of the entry fragment with the tag "kanne"; its placement
        // spinner lists two entries, and position 1 is P7.
        LaoseisuKanneDialog kanne = (LaoseisuKanneDialog) praeguneFragment().getChildFragmentManager().findFragmentByTag("kanne");
        oota(() -> kanne.spinnerPaigutused.getCount() == 2);
        kanne.spinnerPaigutused.setSelection(1);   // P7
        kanne.buttonKanna.performClick();
        oota(() -> praeguneFragment() instanceof LaoseisFragment);

        // After the move, P6 at B-01-01 is 0 and P7 is 7, so the whole P6 quantity left its lot.
        assertEquals(0, partiiLaoseis("P6", "B-01-01"), 0.001);
        assertEquals(7, partiiLaoseis("P7", "B-01-01"), 0.001);
    }

    /** Ühikud, mille vastus saabus peatatud ekraanile, küsitakse ekraani naastes uuesti. */
    @Test
    public void peatatudSisestusLaadibÜhikudUuesti() {
        logiSisse();
        avaMenüüst(R.id.menuLaoseis);
        skänni("4740000000200");
        RecyclerView read = read();
        oota(() -> read.findViewHolderForAdapterPosition(0) != null);
        // peataVastusteAjal runs the block so the unit response reaches a paused screen; the wait
        // that follows checks the units are loaded again once the screen is back.
        peataVastusteAjal(() -> {
            read.findViewHolderForAdapterPosition(0).itemView.performClick();
            oota(() -> praeguneFragment() instanceof LaoseisuSisestusFragment);
        });
        LaoseisuSisestusView sisestus = (LaoseisuSisestusView) getField(praeguneFragment(), "sisestusView");
        oota(() -> sisestus.spinnerKaubaÜhikud.getSelectedItem() != null);
    }

    /** Uus alusekood (admin laoseisuAlusekood): tundmatu kood ei salvesta, aluse kood salvestab (op 81). */
    @Test
    public void uusAlusekood() {
        logiSisse();
        avaMenüüst(R.id.menuLaoseis);
        skänni("4740000000200");
        LaoseisuSisestusView sisestus = avaRida(0);   // A-01-02, 20 tk
        sisestus.getRootView().findViewById(R.id.buttonAlusekood).performClick();
        oota();
        Fragment dialog = praeguneFragment().getChildFragmentManager().findFragmentByTag("alusekood");
        View salvesta = dialog.getView().findViewById(R.id.buttonSalvesta);

        // Unknown code AL9999 keeps save disabled and leaves the record's pakkeüksus empty; AL0001
        // is saved and the dialog closes.
        skänni("AL9999");
        assertFalse(salvesta.isEnabled());
        // "" here means the record exists without a pallet code, because alusekood returns null
        // only when no record matches.
        assertEquals("", alusekood("K200", "A-01-02"));

        skänni("AL0001");
        oota(() -> "AL0001".equals(alusekood("K200", "A-01-02")));
        // Either state counts as closed, since the dismissal may still be in progress when the
        // code lands.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    /** Komplekteerimise partii rea "muuda laoseisu" nupp avab selle partii laoseisu sisestuse. */
    @Test
    public void noppePartiiLaoseisuMuutmine() {
        logiSisse();
        avaMenüüst(R.id.menuKomplekteerimine);
        RecyclerView dokumendid = leiaList(praeguneFragment().getView().findViewById(R.id.listDokumendid));
        oota(() -> dokumendid.findViewHolderForAdapterPosition(0) != null);
        dokumendid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The picking screens are matched by simple class name rather than by instanceof.
        oota(() -> praeguneFragment() != null && praeguneFragment().getClass().getSimpleName().equals("NoppeDokumentFragment"));
        RecyclerView read = leiaList(praeguneFragment().getView().findViewById(R.id.listKaubad));
        puuduta(read, 0);   // K100
        oota(() -> praeguneFragment().getClass().getSimpleName().equals("NoppeKaupFragment"));
        Spinner partiid = praeguneFragment().getView().findViewById(R.id.spinnerNoppePartiid);
        // The spinner's selected view and its button must both exist before the click.
        oota(() -> partiid.getSelectedView() != null && partiid.getSelectedView().findViewById(R.id.buttonMuudaLaoseis) != null);

        partiid.getSelectedView().findViewById(R.id.buttonMuudaLaoseis).performClick();
        oota(() -> praeguneFragment() instanceof LaoseisuSisestusFragment);
        LaoseisuSisestusView sisestus = (LaoseisuSisestusView) getField(praeguneFragment(), "sisestusView");
        oota(() -> sisestus.spinnerKaubaÜhikud.getSelectedItem() != null);
        sisestus.editKogus.setText("47");
        sisestus.getRootView().findViewById(R.id.buttonPaiguta).performClick();
        // Saving 47 from the picking path updates P1 at A-01-01, the lot and address the picking
        // row K100 uses.
        oota(() -> partiiLaoseis("P1", "A-01-01") == 47);
    }

    /**
     * Returns the first matching record's pakkeüksus; optString gives "" when that key is absent,
     * and null means no record for this goods and address.
     */
    static String alusekood(String kaup, String aadress) {
        for (JSONObject r : LaoStandIn.records("laoseis"))
            if (kaup.equals(r.optString("kaupid")) && aadress.equals(r.optString("aadress"))) return r.optString("pakkeüksus");
        return null;
    }
}
