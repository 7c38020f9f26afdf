package ee.jalbenia.laomees.veoringid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.TaaraFragment;
import ee.jalbenia.laomees.data.Veoring;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Veoringid: nimekiri, uus, ühendamine; veoring nimekirjast ja skänniga. */
public class VeoringidTest extends KasutajaTegevused {

    /**
     * Signs in, opens the route list and waits for its two rows, then returns the RecyclerView so
     * tests can click rows.
     */
    private RecyclerView avaNimekiri() {
        logiSisse();
        avaMenüüst(R.id.menuVeoringid);
        return oodaRidu(vaade(R.id.listVeoringid), 2);
    }

    /**
     * One flow through a route: adding one, storing departure and arrival, setting rada, marking a
     * shipment, opening the print dialog and splitting.
     */
    @Test
    public void veoringLisatakseSaadetisMärgitakseJaVeoringPoolitatakse() {
        avaNimekiri();
        valiMenüüst(R.id.action_lisa);
        sisestaTekst("Pärnu");
        // Adding Pärnu grows the list to 3 rows and appends the record at index 2 of veoringid.
        oodaRidu(vaade(R.id.listVeoringid), 3);
        assertEquals("Pärnu", LaoStandIn.records("veoringid").get(2).optString("nimetus"));

        klõpsaReal(vaade(R.id.listVeoringid), 0);
        oota(() -> praeguneFragment() instanceof VeoringFragment && tekst(R.id.textNimetus).equals("Tallinn hommik"));
        vaade(R.id.buttonVäljus).performClick();
        jah();
        // Each yes-confirmed button must store a non-empty time field. The arrival button is
        // clicked only once it becomes enabled.
        oota(() -> kirje("veoringid", "V1").optString("väljus").length() > 0);
        oota(() -> vaade(R.id.buttonSaabus).isEnabled());
        vaade(R.id.buttonSaabus).performClick();
        jah();
        oota(() -> kirje("veoringid", "V1").optString("saabus").length() > 0);
        vaade(R.id.buttonEditRada).performClick();
        sisestaTekst("R-7");
        oota(() -> "R-7".equals(kirje("veoringid", "V1").optString("rada")));
        oota(() -> tekst(R.id.textRada).equals("R-7"));

        // Clicking the first shipment's checkbox must set D1's olek to 1 on the server.
        rida(oodaRidu(vaade(R.id.listSaadetised), 1), 0).findViewById(R.id.checkOlek).performClick();
        oota(() -> kirje("saadetised", "D1").optInt("olek") == 1);

        valiMenüüst(R.id.action_print);
        // The print dialog is only checked to exist and is then dismissed before the next menu
        // choice.
        assertNotNull(praeguneFragment().getChildFragmentManager().findFragmentByTag("printdialog"));
        ((androidx.fragment.app.DialogFragment) praeguneFragment().getChildFragmentManager().findFragmentByTag("printdialog")).dismiss();
        oota();

        valiMenüüst(R.id.action_poolitamine);
        jah();
        oota(() -> praeguneFragment() instanceof VeoringidFragment);
        // Splitting adds one route to the three already stored, giving 4, and returns to the list.
        assertEquals(4, LaoStandIn.records("veoringid").size());
    }

    @Test
    public void veoringidÜhendatakse() {
        // Merges the two checked routes into one. D2 ends up on V1, so V1 is the route that is
        // kept.
        RecyclerView list = avaNimekiri();
        rida(list, 0).findViewById(R.id.check).performClick();
        rida(list, 1).findViewById(R.id.check).performClick();
        valiMenüüst(R.id.action_veoringide_ühendamine);
        jah();
        oota(() -> LaoStandIn.records("veoringid").size() == 1);
        assertEquals("V1", kirje("saadetised", "D2").optString("veoring"));
        oota(() -> ((RecyclerView) vaade(R.id.listVeoringid)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void skännitudVeoringAutojuhtFaasidJaTaara() throws Exception {
        // Turns on veoringi_faasid in the first admin record's settings before signing in.
        LaoStandIn.records("admin").get(0).getJSONObject("seadistused").put("veoringi_faasid", true);
        avaNimekiri();
        skänni("V2");
        oota(() -> praeguneFragment() instanceof VeoringFragment && tekst(R.id.textNimetus).equals("Tartu"));

        Spinner autojuhid = vaade(R.id.spinnerKasutajad);
        // Waits for two driver entries. Choosing index 1 must store ants as V2's autojuht.
        oota(() -> autojuhid.getCount() == 2);
        autojuhid.setSelection(1);
        oota(() -> "ants".equals(kirje("veoringid", "V2").optString("autojuht")));

        // laadimise faasis märgitud saadetis
        ((TabLayout) vaade(R.id.tabs)).getTabAt(1).select();
        oota();
        // The shipment marked under tab 1 must get olek 1 and faas Veoring.FAAS_LAADIMINE.
        rida(oodaRidu(vaade(R.id.listSaadetised), 1), 0).findViewById(R.id.checkOlek).performClick();
        oota(() -> kirje("saadetised", "D2").optInt("olek") == 1);
        assertEquals(Veoring.FAAS_LAADIMINE, kirje("saadetised", "D2").optInt("faas"));

        valiMenüüst(R.id.action_pakkeüksus);
        oota(() -> praeguneFragment() instanceof TaaraFragment);
    }
}
