/*
 * Fills in and saves document extra-info forms. A production document opened from the list and an
 * incoming delivery opened by scan each reach DokLisadFragment through buttonDokLisad; its rows in
 * viewVäljad are filled according to their kind, and saving must add exactly one doklisavastused
 * record in LaoStandIn. The second test opens the form again and checks that the saved check box
 * and number are shown. Frames are paused in that test, so avaSissetulekuLisad draws them itself
 * through joonista inside each wait.
 */
package ee.jalbenia.laomees.common.dokumendilisad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.tootmine.TootmisdokumentFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekFragment;

public class DokLisadTest extends DokumendiTestAbi {

    /** Tootmisdokumendi lisainfo vorm (op 105) vastatakse ja salvestatakse (op 106). */
    @Test
    public void tootmisdokumendiLisainfoSalvestatakse() {
        logiSisseKui("proovitehas", "vello");
        avaMenüüst(R.id.menuTootmine);
        puuduta((RecyclerView) praeguneFragment().getView().findViewById(R.id.listRead), 0);
        oota(() -> praeguneFragment() instanceof TootmisdokumentFragment);
        puuduta(praeguneFragment().getView(), R.id.buttonDokLisad);
        oota(() -> praeguneFragment() instanceof DokLisadFragment);
        View vorm = praeguneFragment().getView();
        ViewGroup väljad = vorm.findViewById(R.id.viewVäljad);
        // Waits for both rows and a shown form, otherwise the loop below could miss rows not added
        // yet.
        oota(() -> väljad.getChildCount() == 2 && vorm.isShown());

        for (int i = 0; i < väljad.getChildCount(); i++) {
            EditText väli = väljad.getChildAt(i).findViewById(R.id.editText);
            // The text is chosen by input type: numeric fields get "12" and others "Öövahetus", so
            // the order of the fields does not matter.
            väli.setText(väli.getInputType() == android.text.InputType.TYPE_CLASS_NUMBER ? "12" : "Öövahetus");
        }
        puuduta(vorm, R.id.buttonSalvesta);
        oota(() -> LaoStandIn.records("doklisavastused").size() == 1);

        JSONObject vastus = LaoStandIn.records("doklisavastused").get(0);
        assertEquals("TD1", vastus.optString("dokid"));
        String tekst = vastus.toString();
        // Only checks that both values appear somewhere in the saved JSON, not under which key.
        org.junit.Assert.assertTrue(tekst, tekst.contains("Öövahetus") && tekst.contains("12"));
    }

    /**
     * Opens the delivery's extra info; used both before saving and when reopening. joonista runs
     * on every poll because the calling test has paused the choreographer, and without drawn
     * frames isShown and the row count are not brought up to date.
     */
    private View avaSissetulekuLisad() {
        oota(() -> {
            joonista();
            return praeguneFragment() instanceof SissetulekFragment && praeguneFragment().getView().findViewById(R.id.buttonDokLisad).isShown();
        });
        puuduta(praeguneFragment().getView(), R.id.buttonDokLisad);
        oota(() -> {
            joonista();
            // Three rows are expected: a number, a check box and a choice.
            return praeguneFragment() instanceof DokLisadFragment && ((ViewGroup) praeguneFragment().getView().findViewById(R.id.viewVäljad)).getChildCount() == 3;
        });
        return praeguneFragment().getView();
    }

    /**
     * Sissetuleku lisainfo vorm (arv, linnuke, valik) salvestatakse ja uuesti avades on vastused
     * ees. Linnukese rea tühi TextInputLayout paigutub igas kaadris uuesti, seepärast kaadrid peatatud.
     */
    @Test
    public void sissetulekuLisainfoSalvestatakseJaNäidatakseUuesti() {
        logiSisseKui("proovitehas", "vello");
        avaMenüüst(R.id.menuVastuvõtmine);
        skänni("SS1");
        ShadowChoreographer.setPaused(true);
        View vorm = avaSissetulekuLisad();
        ViewGroup väljad = vorm.findViewById(R.id.viewVäljad);
        for (int i = 0; i < väljad.getChildCount(); i++) {
            View rida = väljad.getChildAt(i);
            // Each row shows one kind of input, so visibility decides how the row is filled.
            if (rida.findViewById(R.id.checkBox).getVisibility() == View.VISIBLE) rida.findViewById(R.id.checkBox).performClick();
            if (rida.findViewById(R.id.editText).getVisibility() == View.VISIBLE) ((EditText) rida.findViewById(R.id.editText)).setText("4");
            // Choice position 1 is the value that is later read back as "halb".
            if (rida.findViewById(R.id.viewList).getVisibility() == View.VISIBLE) ((Spinner) rida.findViewById(R.id.list)).setSelection(1);
        }
        // One frame is drawn so the entered values are laid out before saving.
        joonista();
        puuduta(vorm, R.id.buttonSalvesta);
        oota(() -> LaoStandIn.records("doklisavastused").size() == 1);
        // The answers are kept in the lisad object, keyed by the field label.
        JSONObject lisad = LaoStandIn.records("doklisavastused").get(0).optJSONObject("lisad");
        assertEquals("SS1", LaoStandIn.records("doklisavastused").get(0).optString("dokid"));
        assertEquals(4, lisad.optInt("Temperatuur"));
        assertTrue(lisad.optBoolean("Pakend korras"));
        assertEquals("halb", lisad.optString("Hinnang"));

        View uuesti = avaSissetulekuLisad();
        ViewGroup read = uuesti.findViewById(R.id.viewVäljad);
        boolean linnuke = false, arv = false;
        for (int i = 0; i < read.getChildCount(); i++) {
            CheckBox c = read.getChildAt(i).findViewById(R.id.checkBox);
            EditText e = read.getChildAt(i).findViewById(R.id.editText);
            // Both flags start false and are ORed over all rows, so any single row can set either
            // one.
            linnuke |= c.getVisibility() == View.VISIBLE && c.isChecked();
            arv |= e.getVisibility() == View.VISIBLE && "4".equals(e.getText().toString());
        }
        assertTrue(linnuke && arv);
    }
}
