/*
 * Tests edit warehouse-object fields on the edit screen and read the saved values back from the
 * laoobjektiväljad records. sisesta waits until the edit fragment has built its field rows, then
 * types into the row whose hint equals the label. väärtus finds a saved value by object id and
 * label. One test opens the editor from a search result's edit button, changes the name and ticks
 * a checkbox. The other opens it from the receiving screen's add menu item to create a new item.
 */
package ee.jalbenia.laomees.otsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupFragment;

/**
 * Laoobjekti väljad (op 64) muudetakse ja salvestatakse (op 65, loetakse tagasi op 43) - otsingu
 * tulemuse muutmise nupust ja vastuvõtu "lisa" valikust (uus kaup).
 */
public class LaoObjektEditTest extends OtsinguAbi {

    /** Waits for the edit screen's fields and types a value into the field with that label. */
    void sisesta(String silt, String väärtus) {
        // Rows are added after the fragment's view exists, so both the fragment type and a
        // non-empty field container must hold; joonista runs on each poll.
        oota(() -> {
            joonista();
            return praeguneFragment() instanceof LaoObjektEditFragment
                && ((ViewGroup) praeguneFragment().getView().findViewById(R.id.viewVäljad)).getChildCount() > 0;
        });
        ViewGroup väljad = praeguneFragment().getView().findViewById(R.id.viewVäljad);
        for (int i = 0; i < väljad.getChildCount(); i++) {
            // Each row must contain a viewText layout. The hint is compared in its string form,
            // and every matching row receives the value.
            TextInputLayout väli = väljad.getChildAt(i).findViewById(R.id.viewText);
            if (silt.equals(String.valueOf(väli.getHint()))) ((EditText) väljad.getChildAt(i).findViewById(R.id.editText)).setText(väärtus);
        }
    }

    /**
     * Returns the first matching record's väärtus, or null when no record matches both the object
     * id and the label.
     */
    String väärtus(String objektiID, String silt) {
        for (JSONObject r : LaoStandIn.records("laoobjektiväljad"))
            if (objektiID.equals(r.optString("objektiid")) && silt.equals(r.optString("label"))) return r.optString("väärtus");
        return null;
    }

    @Test
    public void otsingustMuutmine() {
        logiSisse();
        avaOtsing();
        skänni("4740000000100");
        oota(() -> read().getAdapter().getItemCount() > 0);
        // linnukese rea tühi TextInputLayout paigutub igas kaadris uuesti: kaadrid peatatud
        ShadowChoreographer.setPaused(true);
        vajuta(0, R.id.buttonEdit);

        // The trailing space is typed deliberately; the saved name is expected without it.
        sisesta("Nimetus", "Piim 1l lahja ");
        ViewGroup väljad = praeguneFragment().getView().findViewById(R.id.viewVäljad);
        // The third row is expected to be the checkbox row labelled Külmkaup.
        CheckBox külmkaup = väljad.getChildAt(2).findViewById(R.id.checkBox);
        assertEquals("Külmkaup", külmkaup.getText().toString());
        külmkaup.performClick();
        praeguneFragment().getView().findViewById(R.id.buttonSalvesta).performClick();
        oota(() -> {
            joonista();
            return praeguneFragment() instanceof OtsingFragment;
        });
        assertEquals("Piim 1l lahja", väärtus("K100", "Nimetus"));
        assertEquals("K100", väärtus("K100", "Kaubakood"));
        // A ticked checkbox is saved as "1".
        assertEquals("1", väärtus("K100", "Külmkaup"));
    }

    @Test
    public void vastuvõtustUusKaup() {
        logiSisse();
        avaOtsing();
        skänni("SS1");
        oota(() -> praeguneFragment() instanceof SissetulekFragment);
        assertTrue(shadowOf(activity()).clickMenuItem(R.id.action_lisa));
        sisesta("Kaubakood", "K400");
        sisesta("Nimetus", "Suhkur 1kg");
        praeguneFragment().getView().findViewById(R.id.buttonSalvesta).performClick();
        // tagasi loetud uus kaup (op 43) avab vastuvõtu rea
        oota(() -> praeguneFragment() instanceof SissetulekuKaupFragment);
        // The new item is stored under object id 1001.
        assertEquals("K400", väärtus("1001", "Kaubakood"));
        assertEquals("Suhkur 1kg", väärtus("1001", "Nimetus"));
        assertEquals("", väärtus("", "Nimetus"));
    }
}
