/*
 * Tests printing from a delivery round and from a scanned print object. avaVeoringiPrint opens
 * PrintDialog through the action_print item and waits for one print object and two printers; each
 * print adds an op 63 action to tegevused, which prindid filters out. The chosen printer is stored
 * in LocalData under "printer" plus the object name and selected again when the dialog reopens.
 * The last used printer also sits in a static field of Olekud, which unustaPrinter clears after
 * each test. Scanning PR1 opens Skue4nnPrintDialog, where a quantity of 0 keeps the print button
 * disabled.
 */
package ee.jalbenia.laomees.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.veoringid.VeoringFragment;

/**
 * Veoringi protokolli print (PrintDialog: op 61, op 62, op 63, printer jäetakse objekti kaupa meelde)
 * ja skännitud printimisobjekt (liik 15) Skue4nnPrintDialogis.
 */
public class PrintimineTest extends DokumendiTestAbi {

    /** The printer last used stays in Olekud's static field; later tests must start without it. */
    @After
    public void unustaPrinter() throws Exception {
        // The field is reached by its name through reflection, so renaming it in Olekud breaks
        // this method only at run time.
        java.lang.reflect.Field viimati = ee.jalbenia.laomees.Olekud.class.getDeclaredField("viimatiKasutatudPrinterID");
        viimati.setAccessible(true);
        viimati.set(null, null);
    }

    private List<JSONObject> prindid() {
        // Only op 63 actions count as prints; the other operations the dialog logs are ignored.
        return LaoStandIn.records("tegevused").stream().filter(t -> "63".equals(t.optString("op"))).collect(Collectors.toList());
    }

    private DialogFragment avaVeoringiPrint() {
        shadowOf(activity()).clickMenuItem(R.id.action_print);
        oota();
        DialogFragment d = ootaDialoogi(PrintDialog.TAG);
        ListView objektid = d.getView().findViewById(R.id.listPrintimisObjektid);
        // The object list and printer spinner fill asynchronously, so the test waits for one
        // object and two printers before choosing anything.
        oota(() -> objektid.getAdapter() != null && objektid.getAdapter().getCount() == 1
                && ((Spinner) d.getView().findViewById(R.id.spinner)).getCount() == 2);
        return d;
    }

    @Test
    public void veoringiProtokollPrinditaksePrinterJäetakseMeeldeJaSkännitudObjektPrinditakse() throws Exception {
        logiSisse();
        avaMenüüst(R.id.menuVeoringid);
        puuduta((RecyclerView) praeguneFragment().getView().findViewById(R.id.listVeoringid), 0);
        oota(() -> praeguneFragment() instanceof VeoringFragment);

        DialogFragment d = avaVeoringiPrint();
        View v = d.getView();
        ListView objektid = v.findViewById(R.id.listPrintimisObjektid);
        // ainus objekt on valitud; teine printer
        assertEquals(0, objektid.getCheckedItemPosition());
        vali(v.findViewById(R.id.spinner), 1);
        assertTrue(v.findViewById(R.id.buttonPrint).isEnabled());
        assertEquals(View.GONE, v.findViewById(R.id.viewMitu).getVisibility());
        v.findViewById(R.id.buttonPrint).performClick();
        oota(() -> prindid().size() == 1);
        JSONObject print = prindid().get(0);
        assertEquals("V1", print.optString("dokid"));
        assertEquals("ALUSEKLEEPS", print.optString("objekt"));
        assertEquals("PR2", print.optString("printer"));
        oota(() -> dialoog(PrintDialog.TAG) == null);
        // The key joins "printer" with the object name ALUSEKLEEPS, and its value is the printer
        // used, PR2.
        assertEquals("PR2", new LocalData(RuntimeEnvironment.getApplication()).getSeadistus("printerALUSEKLEEPS"));

        // uuesti avades valib objekt meelde jäetud printeri
        d = avaVeoringiPrint();
        objektid = d.getView().findViewById(R.id.listPrintimisObjektid);
        Spinner printerid = d.getView().findViewById(R.id.spinner);
        // Position 1 is PR2, remembered from the first print.
        assertEquals(1, printerid.getSelectedItemPosition());
        vali(printerid, 0);
        // Clicking the object again selects its remembered printer, replacing the manual choice of
        // position 0.
        objektid.performItemClick(objektid.getAdapter().getView(0, null, objektid), 0, 0);
        oota();
        assertEquals(1, printerid.getSelectedItemPosition());
        d.dismiss();
        oota();

        // skännitud printer (liik 15): kogus 0 ei prindi, 2 prindib
        skänni("PR1");
        DialogFragment s = ootaDialoogi(Skue4nnPrintDialog.TAG);
        EditText kogus = s.getView().findViewById(R.id.editKogus);
        kogus.setText("0");
        assertFalse(s.getView().findViewById(R.id.buttonPrint).isEnabled());
        kogus.setText("2");
        s.getView().findViewById(R.id.buttonPrint).performClick();
        // The second op 63 record is the scanned print, with object PR1 and quantity 2.
        oota(() -> prindid().size() == 2);
        assertEquals("PR1", prindid().get(1).optString("objekt"));
        assertEquals(2, prindid().get(1).optInt("kogus"));
        oota(() -> dialoog(Skue4nnPrintDialog.TAG) == null);
    }
}
