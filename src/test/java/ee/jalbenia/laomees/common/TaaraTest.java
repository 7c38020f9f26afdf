/*
 * Tests the returnable packaging screen. A scan opens a packing unit in consolidation or a
 * delivery round, the action_pakkeüksus menu item opens TaaraFragment, and the plus and minus
 * buttons on its rows change the kogus of seotudtaarad records in LaoStandIn. The expected counts
 * rely on the records prepared for PU1 and V1.
 */
package ee.jalbenia.laomees.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.komplekteerimine.NoppeAbi;
import ee.jalbenia.laomees.koondamine.KoondamineFragment;

/**
 * Ringlustaara: koondamisel aktiivse pakkeüksuse ja veoringi taara, kogused + ja - nuppudega.
 */
public class TaaraTest extends NoppeAbi {

    @Test
    public void pakkeüksuseTaaraKogusedMuudetakse() throws Exception {
        logiSisse();
        avaMenüüst(R.id.menuKoondamine);
        skänni("PU1");
        oota(() -> ((KoondamineFragment) praeguneFragment()).getView() != null);

        shadowOf(activity()).clickMenuItem(R.id.action_pakkeüksus);
        oota(() -> praeguneFragment() instanceof TaaraFragment);
        TaaraFragment taara = (TaaraFragment) praeguneFragment();
        RecyclerView list = taara.taaraView.listTaara;
        // The adapter is set asynchronously, so the test waits for both packaging rows before
        // touching them.
        oota(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // plastkaste üks juurde, alus ära
        rida(list, 0).findViewById(R.id.buttonPluss).performClick();
        // One press on row 0 raises ST2 by one to 3.
        oota(() -> kirje("seotudtaarad", "id", "ST2").optInt("kogus") == 3);
        rida(list, 1).findViewById(R.id.buttonMiinus).performClick();
        oota(() -> kirje("seotudtaarad", "id", "ST3").optInt("kogus") == 0);
        // null alla ei minda
        rida(list, 1).findViewById(R.id.buttonMiinus).performClick();
        oota();
        assertEquals(0, kirje("seotudtaarad", "id", "ST3").getInt("kogus"));
        // ST1 keeping 4 shows that the buttons change only the record of their own row.
        assertEquals(4, kirje("seotudtaarad", "id", "ST1").getInt("kogus"));
    }

    @Test
    public void veoringiTaara() throws Exception {
        logiSisse();
        // veoringi skänn avab veoringi
        avaMenüüst(R.id.menuVeoringid);
        skänni("V1");
        // The menu click is repeated on each poll, with the main looper idled so the fragment
        // change runs, until TaaraFragment is the current fragment.
        oota(() -> {
            shadowOf(activity()).clickMenuItem(R.id.action_pakkeüksus);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return praeguneFragment() instanceof TaaraFragment;
        });
        RecyclerView list = ((TaaraFragment) praeguneFragment()).taaraView.listTaara;
        oota(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        rida(list, 0).findViewById(R.id.buttonPluss).performClick();
        // For V1 the only row is ST1, which goes up to 5; ST2 staying at 2 shows the other records
        // are left alone.
        oota(() -> kirje("seotudtaarad", "id", "ST1").optInt("kogus") == 5);
        assertEquals(2, kirje("seotudtaarad", "id", "ST2").getInt("kogus"));
    }
}
