package ee.jalbenia.laomees.common.dokumendilisad;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.DokumendiTestAbi;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.tootmine.TootmisdokumentFragment;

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
        oota(() -> väljad.getChildCount() == 2 && vorm.isShown());

        for (int i = 0; i < väljad.getChildCount(); i++) {
            EditText väli = väljad.getChildAt(i).findViewById(R.id.editText);
            väli.setText(väli.getInputType() == android.text.InputType.TYPE_CLASS_NUMBER ? "12" : "Öövahetus");
        }
        puuduta(vorm, R.id.buttonSalvesta);
        oota(() -> LaoStandIn.records("doklisavastused").size() == 1);

        JSONObject vastus = LaoStandIn.records("doklisavastused").get(0);
        assertEquals("TD1", vastus.optString("dokid"));
        String tekst = vastus.toString();
        org.junit.Assert.assertTrue(tekst, tekst.contains("Öövahetus") && tekst.contains("12"));
    }
}
