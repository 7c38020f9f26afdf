/*
 * Works production documents opened from the menu. avaDokument opens the first document and waits
 * for its two rows, a consumption row and an output row. The first test books both rows, deletes
 * the output row and finishes the document, checking the tootmisread, laoseis and
 * tootmisdokumendid records after each step. The second recreates the activity on each row screen.
 * Every step waits for the fragment or dialog it leads to before going on.
 */
package ee.jalbenia.laomees.tootmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.vastuvuf5tmine.SalvestamiseDialog;

public class TootmineTest extends DokumendiTestAbi {

    /** Opens the first production document from the menu and waits for its two rows. */
    private RecyclerView avaDokument() {
        avaMenüüst(R.id.menuTootmine);
        // listRead holds the production documents; its row 0 opens the first one.
        RecyclerView dokumendid = praeguneFragment().getView().findViewById(R.id.listRead);
        puuduta(dokumendid, 0);
        oota(() -> praeguneFragment() instanceof TootmisdokumentFragment);
        RecyclerView read = praeguneFragment().getView().findViewById(R.id.listKaubad);
        // Both rows must be bound before callers tap or scan, so a count of 2 is awaited.
        oota(() -> read.getAdapter().getItemCount() == 2);
        return read;
    }

    /** Tootmisdokumendis kulu- ja toodangurida kirjendatakse, rida kustutatakse, dokument lõpetatakse. */
    @Test
    public void tootmisdokumentKirjendatakseJaLõpetatakse() {
        logiSisseKui("proovitehas", "vello");
        avaDokument();

        // kulu: jahu laost, kogus trükitakse
        skänni("4740000000200");
        // Scanning the consumed item opens the picking row screen, whose batch spinner fills later
        // and must have entries before the quantity is booked.
        oota(() -> praeguneFragment() instanceof NoppeKaupFragment);
        View kulu = praeguneFragment().getView();
        oota(() -> ((android.widget.Spinner) kulu.findViewById(R.id.spinnerNoppePartiid)).getCount() > 0);
        ((EditText) kulu.findViewById(R.id.editKogus)).setText("2");
        puuduta(kulu, R.id.buttonKomplekteeri);
        oota(() -> praeguneFragment() instanceof TootmisdokumentFragment);
        // The first production row records 2 as read, and the second stock record then reads 18.
        JSONObject jahu = LaoStandIn.records("tootmisread").get(0);
        assertEquals(2, jahu.optDouble("kogusloetud"), 0);
        assertEquals(18, LaoStandIn.records("laoseis").get(1).optDouble("kogus"), 0);

        // toodang: sool aadressile, alusekood skännitakse
        RecyclerView read2 = praeguneFragment().getView().findViewById(R.id.listKaubad);
        // Row 1 is the output row; it opens the incoming-item screen, and the pallet code scanned
        // in the save dialog completes the booking.
        puuduta(read2, 1);
        oota(() -> praeguneFragment() instanceof SissetulekuKaupFragment);
        View toodang = praeguneFragment().getView();
        ((EditText) toodang.findViewById(R.id.editKogus)).setText("4");
        ((EditText) toodang.findViewById(R.id.editAadress)).setText("B-01-01");
        puuduta(toodang, R.id.buttonSalvesta);
        ootaDialoogi(SalvestamiseDialog.TAG);
        skänni("AL0200");
        oota(() -> praeguneFragment() instanceof TootmisdokumentFragment);
        assertEquals(4, LaoStandIn.records("tootmisread").get(1).optDouble("kogusloetud"), 0);

        // rida kustutatakse pika vajutusega
        RecyclerView read3 = praeguneFragment().getView().findViewById(R.id.listKaubad);
        // getChildCount counts laid-out row views, so both must be on screen before getChildAt(1)
        // is long-pressed.
        oota(() -> read3.getChildCount() == 2);
        read3.getChildAt(1).performLongClick();
        kinnita();
        // Confirming the deletion leaves a single production row.
        oota(() -> LaoStandIn.records("tootmisread").size() == 1);

        // lõpetamine
        activity().onBackPressed();
        kinnita();
        kinnita();
        oota(() -> praeguneFragment() instanceof TootmineFragment);
        assertEquals("1", LaoStandIn.records("tootmisdokumendid").get(0).optString("olek"));
    }

    /** Kulu- ja toodangurea ekraan luuakse pööramisel uuesti ilma reata; aken jätkab avalehega. */
    @Test
    public void reaEkraanidPöördel() {
        logiSisseKui("proovitehas", "vello");
        // Row 0 opens the consumption screen and row 1 the output screen; the document is reopened
        // from the menu on each pass.
        for (int rida = 0; rida < 2; rida++) {
            puuduta(avaDokument(), rida);
            oota(() -> praeguneFragment() instanceof NoppeKaupFragment || praeguneFragment() instanceof SissetulekuKaupFragment);
            // recreate destroys and rebuilds the activity, as on rotation; the check is only that
            // the activity is not finishing.
            controller.recreate();
            oota();
            assertFalse(activity().isFinishing());
        }
    }
}
