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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.jalbenia.laomees.BaseTest;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Shared steps of the picking tests: data tweaks, list rows, dialogs, opening a document and a row.
 */
public abstract class NoppeAbi extends BaseTest {

    /**
     * Subclass tests count on starting with an empty document model and no marked documents.
     */
    @Before
    public void noppeSeis() throws Exception {
        // noppedokumendi mudel ja märgistused on staatilised
        NoppeDokumentFragment.model.reset();
        NoppeDokumendidViewModel.märgistatudDokumendid.clear();
        // koguse kontroll on eraldi testis
        seadistus("paigutuse_koguse_kontroll", false);
    }

    /**
     * Writes into the settings object of the first admin record; tests call it before logiSisse.
     */
    public static void seadistus(String nimi, Object väärtus) throws Exception {
        LaoStandIn.records("admin").get(0).getJSONObject("seadistused").put(nimi, väärtus);
    }

    /**
     * Sets a field on the first user record.
     */
    public static void kasutajale(String nimi, Object väärtus) throws Exception {
        LaoStandIn.records("kasutajad").get(0).put(nimi, väärtus);
    }

    /** The row view at a position of a list on screen (laid out first when not yet). */
    public static View rida(RecyclerView list, int positsioon) {
        // A row that is not laid out has no view holder, so the list is measured at 1080 pixels
        // wide and up to 4000 tall and laid out, then asked again; if the position still has no
        // holder, the next line throws.
        if (list.findViewHolderForAdapterPosition(positsioon) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
        }
        return list.findViewHolderForAdapterPosition(positsioon).itemView;
    }

    public static JSONObject kirje(String kogum, String väli, String väärtus) {
        // Returns the first record whose field text equals the value, or null when none matches.
        for (JSONObject r : LaoStandIn.records(kogum)) if (väärtus.equals(r.optString(väli))) return r;
        return null;
    }

    /** Taps the confirming button of the newest AlertDialog. */
    protected void kinnita() {
        // The newest dialog is cast to AlertDialog, and the wait after the click lets its result
        // land.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        oota();
    }

    @Override
    protected void oota(java.util.function.BooleanSupplier t) {
        // After printing the state the AssertionError is rethrown, so the test still fails.
        try { super.oota(t); } catch (AssertionError e) {
            System.out.println("DBG frag=" + praeguneFragment() + " toast=" + toast() + " teade=" + viimaneTeade()
                    + " noppimised=" + LaoStandIn.records("noppimised"));
            throw e;
        }
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected NoppeDokumentFragment avaDokument(int positsioon, int ridu) {
        avaMenüüst(R.id.menuKomplekteerimine);
        NoppeDokumendidFragment dokumendid = (NoppeDokumendidFragment) praeguneFragment();
        RecyclerView list = dokumendid.noppeDokumendidView.listDokumendid;
        // The list must reach exactly three documents, and the clicked one must then load ridu
        // rows into the static model.
        oota(() -> list.getAdapter().getItemCount() == 3);
        rida(list, positsioon).performClick();
        oota(() -> praeguneFragment() instanceof NoppeDokumentFragment
                && NoppeDokumentFragment.model.read.size() == ridu);
        return (NoppeDokumentFragment) praeguneFragment();
    }

    protected NoppeKaupFragment avaRida(String kood) {
        skänni(kood);
        // Waits for the item screen and for a chosen batch, which picking needs.
        oota(() -> praeguneFragment() instanceof NoppeKaupFragment
                && ((NoppeKaupFragment) praeguneFragment()).noppeKaupView.getValitudPartii() != null);
        return (NoppeKaupFragment) praeguneFragment();
    }

    public static Fragment dialoog(FragmentManager fm, Class<?> klass) {
        // Returns the first fragment of that class in the manager, or null.
        for (Fragment f : fm.getFragments()) if (klass.isInstance(f)) return f;
        return null;
    }

    /** Picks the row of the scanned item: types the quantity (when given) and scans its address, which saves. */
    protected void komplekteeri(String kaubakood, String kogus, String aadress, String reaID) {
        NoppeKaupFragment kaup = avaRida(kaubakood);
        // When kogus is null the prefilled quantity stays, and the wait ends once a pick for reaID
        // exists.
        if (kogus != null) kaup.noppeKaupView.editKogus.setText(kogus);
        skänni(aadress);
        oota(() -> kirje("noppimised", "reaid", reaID) != null);
    }
}
