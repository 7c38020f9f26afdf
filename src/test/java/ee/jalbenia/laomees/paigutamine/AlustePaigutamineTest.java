/*
 * Tests cover the pallet-placement screen opened from the menu. They take an order, grab its
 * pallet onto the user's own address and place it at the target, and check that filter chips match
 * exact values. They also check that another worker's order needs confirmation, that a pallet code
 * can be cancelled from the long-press menu, and that the activity can be recreated with that
 * dialog open. korraldus, alus and the inherited laoseis read the records directly, so assertions
 * check what the screen wrote back.
 */
package ee.jalbenia.laomees.paigutamine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONObject;
import org.junit.Test;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

public class AlustePaigutamineTest extends TööTest {

    /**
     * Returns the first placement order with this id, or null.
     */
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

        // Touching the first order row assigns it to the logged-in user. The wait also requires
        // the model to report own orders before any scan.
        puuduta(alused.korraldusteNimekiri.getRootView(), 0);
        oota(() -> "ants".equals(korraldus("PK1").optString("laomees")) && alused.model.kasOnEndaKorraldusi());

        skänni("AL0001");   // alus, mis pole enda korralduses
        oota(() -> "pole enda korraldus".equals(viimaneTeade()));
        // A rejected scan leaves the stock at the pallet's address unchanged at 48.
        assertEquals(48, laoseis("K100", "A-01-01"), 0.001);

        skänni("AL0002");
        // Scanning a pallet from the user's own order moves its 10 units onto the user's address
        // and shows the order's target.
        oota(() -> alused.alustePaigutamineView.viewTõstuk.getVisibility() == View.VISIBLE);
        assertEquals(10, laoseis("K300", "LAOMEES_ants"), 0.001);
        assertEquals("A-01-02", alused.alustePaigutamineView.textSihtaadress.getText().toString());

        skänni("A-01-02");
        // Scanning the target address moves the 10 units on, leaving 0 on the user's address.
        oota(() -> laoseis("K300", "A-01-02") == 10);
        assertEquals(0, laoseis("K300", "LAOMEES_ants"), 0.001);
    }

    /** Kiip "A10" ei vali korraldust, mille filtreering on "A1"; "A1" saab oma kiibi ja kaob koos väärtusega. */
    @Test
    public void filtriKiipValibTäpseVäärtuse() throws Exception {
        // A10 begins with A1, so these values tell exact matching apart from prefix matching.
        korraldus("PK1").put("filtreering", "A10");
        korraldus("PK2").put("filtreering", "A1");
        logiSisse();
        avaMenüüst(R.id.menuPaigutamineAlused);
        PaigutuskorraldusteNimekiri nimekiri = ((AlustePaigutamineFragment) praeguneFragment()).korraldusteNimekiri;
        ChipGroup kiibid = nimekiri.viewDünaamilisedFiltreeringud;
        // There is one chip per distinct value, and each label adds its order count in
        // parentheses.
        oota(() -> kiibid.getChildCount() == 2);

        Chip a10 = (Chip) kiibid.getChildAt(0);
        assertEquals("A10 (1)", a10.getText().toString());
        a10.setChecked(true);
        // Checking A10 leaves only the order with that value in the adapter, not the A1 order.
        assertEquals(1, nimekiri.korraldusAdapter.getItemCount());

        // Clearing the first order's value and rebinding drops its chip, so only A1 is left.
        nimekiri.korraldused.get(0).filtreering = "";
        nimekiri.bindKorraldused(nimekiri.korraldused);
        assertEquals(1, kiibid.getChildCount());
        assertEquals("A1 (1)", ((Chip) kiibid.getChildAt(0)).getText().toString());
    }

    /** Teise laomehe korraldus võetakse endale alles kinnituse järel. */
    @Test
    public void teiseLaomeheKorraldusKüsibKinnitust() {
        logiSisse();
        avaMenüüst(R.id.menuPaigutamineAlused);
        AlustePaigutamineFragment alused = (AlustePaigutamineFragment) praeguneFragment();
        // Row 1 belongs to another worker. Touching it shows a message and leaves the order
        // unchanged until kinnita confirms.
        puuduta(alused.korraldusteNimekiri.getRootView(), 1);
        oota(() -> "teine laomees".equals(viimaneTeade()));
        assertEquals("juku", korraldus("PK2").optString("laomees"));

        kinnita();
        oota(() -> "ants".equals(korraldus("PK2").optString("laomees")));
    }

    /** Korralduse pikk vajutus (Mobec): menüüst aluse koodi tühistamine kinnituse järel (op 82). */
    @Test
    public void alusekoodiTühistamine() {
        PaigutuskorraldusDialog dialog = avaKorralduseDialoog();
        dialog.getView().findViewById(R.id.buttonMenüü).performClick();
        // The first popup item is the pallet-code cancel action, which asks for confirmation.
        valiHüpikmenüüst(0);
        assertEquals(activity().getString(R.string.alusekoodiTühistamine), viimaneTeade());
        kinnita();
        // After confirmation, the pallet field of stock record S3 becomes empty.
        oota(() -> "".equals(alus("S3")));
    }

    /** Avatud korralduse dialoogiga aktiivsus luuakse pööramisel uuesti (dialoog taastatakse argumentideta). */
    @Test
    public void korralduseDialoogPöördel() {
        avaKorralduseDialoog();
        // The controller rebuilds the activity while the dialog is shown; the only check is that
        // the activity is not finishing.
        controller.recreate();
        oota();
        assertFalse(activity().isFinishing());
    }

    private PaigutuskorraldusDialog avaKorralduseDialoog() {
        // Uses a different owner and user, for whom a long press on an order opens the dialog.
        logiSisse("mobec", "mati");
        avaMenüüst(R.id.menuPaigutamineAlused);
        AlustePaigutamineFragment alused = (AlustePaigutamineFragment) praeguneFragment();
        RecyclerView read = leiaList(alused.korraldusteNimekiri.getRootView());
        // A long click needs a laid-out row, so the first view holder must exist.
        oota(() -> read.findViewHolderForAdapterPosition(0) != null);
        read.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        oota();
        return (PaigutuskorraldusDialog) alused.getChildFragmentManager().findFragmentByTag("paigutuskorraldusdialog");
    }

    /**
     * Returns the pallet code of the stock record with this id, or null.
     */
    static String alus(String laoseisuID) {
        for (JSONObject r : LaoStandIn.records("laoseis")) if (laoseisuID.equals(r.optString("id"))) return r.optString("pakkeüksus");
        return null;
    }
}
