/*
 * Tests the consolidation screen by reading KoondamineFragment's fields directly. A new unit is
 * created and confirmed. A goods scan is then ignored, while scanning the existing unit PU1 moves
 * its picking row NP1 into the new unit. Finishing goes through the print dialog: it closes the
 * unit, records a tegevused entry with op "63" for printer PR1, and clears the active unit and its
 * label.
 */
package ee.jalbenia.laomees.koondamine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.komplekteerimine.NoppeAbi;
import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Pakkeüksuste koondamine: uus pakkeüksus, skännitud pakkeüksuse liitmine, lõpetamine ja print.
 */
public class KoondamineTest extends NoppeAbi {

    @Test
    public void uusPakkeüksusKoondatakseJaLõpetatakse() throws Exception {
        logiSisse();
        avaMenüüst(R.id.menuKoondamine);
        // The fragment is cast once, right after the menu opens, and kept; later waits poll its
        // aktiivnePakkeüksus field.
        KoondamineFragment koondamine = (KoondamineFragment) praeguneFragment();

        koondamine.koondamineView.buttonUus.performClick();
        kinnita();
        oota(() -> koondamine.aktiivnePakkeüksus != null);
        // The new unit's ID is both stored as a pakkeüksused record and shown as the screen's
        // label.
        String uus = koondamine.aktiivnePakkeüksus.ID;
        assertNotNull(kirje("pakkeüksused", "id", uus));
        assertEquals(uus, koondamine.koondamineView.textPakkeüksus.getText().toString());

        // kaup ei ole pakkeüksus: ei juhtu midagi
        skänni("4740000000100");
        // No wait precedes this count; the content list must still be empty right after the scan.
        assertEquals(0, koondamine.koondamineView.listSisu.getAdapter().getCount());

        // PU1 sisu liidetakse uude pakkeüksusesse
        skänni("PU1");
        ListView sisu = koondamine.koondamineView.listSisu;
        oota(() -> sisu.getAdapter().getCount() == 1);
        assertEquals(uus, kirje("noppimised", "id", "NP1").getString("pakkeüksus"));
        // kogusKomplekteeritud is a double, so it is compared with a 0.001 tolerance.
        assertEquals(1, ((NoppeDokumendiRida) sisu.getAdapter().getItem(0)).kogusKomplekteeritud, 0.001);

        // lõpetamine: printeri valik, siis salvestus ja print
        koondamine.koondamineView.buttonLõpeta.performClick();
        oota();
        // The print dialog is a child of the consolidation fragment, found by the tag
        // "printdialog".
        DialogFragment print = (DialogFragment) koondamine.getChildFragmentManager().findFragmentByTag("printdialog");
        View nupp = print.getView().findViewById(R.id.buttonPrint);
        ListView objektid = print.getView().findViewById(R.id.listPrintimisObjektid);
        oota(() -> objektid.getAdapter() != null && objektid.getAdapter().getCount() == 1);
        // Selecting the single print object enables the print button; its click saves, prints and
        // clears the active unit.
        objektid.performItemClick(null, 0, 0);
        oota(nupp::isEnabled);
        nupp.performClick();
        oota(() -> koondamine.aktiivnePakkeüksus == null);

        assertTrue(kirje("pakkeüksused", "id", uus).getBoolean("suletud"));
        JSONObject printimine = kirje("tegevused", "op", "63");
        assertEquals("PR1", printimine.getString("printer"));
        assertEquals("", koondamine.koondamineView.textPakkeüksus.getText().toString());
    }
}
