/*
 * Runs a picking with the quantity check setting on, which ends on the check screen listing the
 * picked item's pallets. It then corrects the single pallet's stock twice through its dialog.
 * avaAlus taps the first pallet row and returns the dialog found by its tag. Each correction is
 * checked in the laoseis record of pallet AL0001, and a count of 0 closes the check and returns to
 * the document.
 */
package ee.jalbenia.laomees.paigutamine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.komplekteerimine.NoppeAbi;
import ee.jalbenia.laomees.komplekteerimine.NoppeDokumentFragment;

/**
 * Koguse kontroll pärast komplekteerimist: aluste laoseisu parandamine.
 */
public class PaigutusKontrollTest extends NoppeAbi {

    /**
     * Taps pallet row 0 and looks the dialog up by the tag alusdialog in the fragment's child
     * manager; the result is null if no such dialog was added.
     */
    private AluseLaoseisDialog avaAlus(PaigutusKontrollFragment kontroll) {
        ListView list = kontroll.paigutusKontrollView.listAlused;
        list.performItemClick(null, 0, 0);
        oota();
        return (AluseLaoseisDialog) kontroll.getChildFragmentManager().findFragmentByTag("alusdialog");
    }

    @Test
    public void komplekteerimiseJärelAluseKoguseParandus() throws Exception {
        // The quantity check setting is switched on, so picking 12 ends on the check screen.
        seadistus("paigutuse_koguse_kontroll", true);
        logiSisse();
        avaDokument(0, 2);
        komplekteeri("4740000000100", "12", "A-01-01", "NR1");
        oota(() -> praeguneFragment() instanceof PaigutusKontrollFragment);
        PaigutusKontrollFragment kontroll = (PaigutusKontrollFragment) praeguneFragment();
        // 36 is expected on the single listed pallet after 12 are picked.
        assertEquals("36", kontroll.paigutusKontrollView.textKogus.getText().toString());
        assertEquals(1, kontroll.paigutusKontrollView.listAlused.getAdapter().getCount());

        // loetud 30; näpuviga keelab salvestamise
        AluseLaoseisDialog dialog = avaAlus(kontroll);
        assertEquals("36", dialog.editKogus.getText().toString());
        // A letter O in place of a zero makes the text unparsable as a number.
        dialog.editKogus.setText("3O");
        assertFalse(dialog.buttonSalvesta.isEnabled());
        dialog.editKogus.setText("30");
        dialog.checkKleebistamine.setChecked(true);
        // ekraan peatatakse enne salvestuse vastust: naastes laaditakse alused uuesti
        peataVastusteAjal(dialog.buttonSalvesta::performClick);
        // The reloaded pallet list shows the corrected 30.
        oota(() -> "30".equals(kontroll.paigutusKontrollView.textKogus.getText().toString()));

        JSONObject laoseis = kirje("laoseis", "pakkeüksus", "AL0001");
        assertEquals(30, laoseis.getDouble("kogus"), 0.001);
        // The ticked checkKleebistamine box is stored as vajabkleebistamist true.
        assertTrue(laoseis.getBoolean("vajabkleebistamist"));

        // alus on tühi: kontroll sulgub, tagasi dokumendile
        dialog = avaAlus(kontroll);
        dialog.editKogus.setText("0");
        dialog.buttonSalvesta.performClick();
        oota(() -> praeguneFragment() instanceof NoppeDokumentFragment);
        // The pallet's record is kept, now with quantity 0, rather than removed.
        assertEquals(0, kirje("laoseis", "pakkeüksus", "AL0001").getDouble("kogus"), 0.001);
    }
}
