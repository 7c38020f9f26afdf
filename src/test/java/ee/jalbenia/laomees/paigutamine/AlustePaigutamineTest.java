package ee.jalbenia.laomees.paigutamine;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

public class AlustePaigutamineTest extends TööTest {

    static JSONObject korraldus(String id) {
        for (JSONObject r : LaoStandIn.records("paigutuskorraldused")) if (id.equals(r.optString("id"))) return r;
        return null;
    }

    /** Korraldus võetakse, selle alus haaratakse enda aadressile ja paigutatakse korralduse sihtaadressile. */
    @Test
    public void korralduseAlusHaaratakseJaPaigutatakse() {
        logiSisse();
        avaMenüüst(R.id.menuPaigutamineAlused);
        AlustePaigutamineFragment alused = (AlustePaigutamineFragment) praeguneFragment();
        oota(() -> alused.alustePaigutamineView.viewKorraldused.getVisibility() == View.VISIBLE);

        puuduta(alused.korraldusteNimekiri.getRootView(), 0);
        oota(() -> "ants".equals(korraldus("PK1").optString("laomees")) && alused.model.kasOnEndaKorraldusi());

        skänni("AL0001");   // alus, mis pole enda korralduses
        oota(() -> "pole enda korraldus".equals(viimaneTeade()));
        assertEquals(48, laoseis("K100", "A-01-01"), 0.001);

        skänni("AL0002");
        oota(() -> alused.alustePaigutamineView.viewTõstuk.getVisibility() == View.VISIBLE);
        assertEquals(10, laoseis("K300", "LAOMEES_ants"), 0.001);
        assertEquals("A-01-02", alused.alustePaigutamineView.textSihtaadress.getText().toString());

        skänni("A-01-02");
        oota(() -> laoseis("K300", "A-01-02") == 10);
        assertEquals(0, laoseis("K300", "LAOMEES_ants"), 0.001);
    }

    /** Teise laomehe korraldus võetakse endale alles kinnituse järel. */
    @Test
    public void teiseLaomeheKorraldusKüsibKinnitust() {
        logiSisse();
        avaMenüüst(R.id.menuPaigutamineAlused);
        AlustePaigutamineFragment alused = (AlustePaigutamineFragment) praeguneFragment();
        puuduta(alused.korraldusteNimekiri.getRootView(), 1);
        oota(() -> "teine laomees".equals(viimaneTeade()));
        assertEquals("juku", korraldus("PK2").optString("laomees"));

        kinnita();
        oota(() -> "ants".equals(korraldus("PK2").optString("laomees")));
    }

    /** Korralduse pikk vajutus (Mobec): menüüst aluse koodi tühistamine kinnituse järel (op 82). */
    @Test
    public void alusekoodiTühistamine() {
        logiSisse("mobec", "mati");
        avaMenüüst(R.id.menuPaigutamineAlused);
        AlustePaigutamineFragment alused = (AlustePaigutamineFragment) praeguneFragment();
        RecyclerView read = leiaList(alused.korraldusteNimekiri.getRootView());
        oota(() -> read.findViewHolderForAdapterPosition(0) != null);
        read.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        oota();

        PaigutuskorraldusDialog dialog = (PaigutuskorraldusDialog) alused.getChildFragmentManager().findFragmentByTag("paigutuskorraldusdialog");
        dialog.getView().findViewById(R.id.buttonMenüü).performClick();
        valiHüpikmenüüst(0);
        assertEquals(activity().getString(R.string.alusekoodiTühistamine), viimaneTeade());
        kinnita();
        oota(() -> "".equals(alus("S3")));
    }

    static String alus(String laoseisuID) {
        for (JSONObject r : LaoStandIn.records("laoseis")) if (laoseisuID.equals(r.optString("id"))) return r.optString("pakkeüksus");
        return null;
    }
}
