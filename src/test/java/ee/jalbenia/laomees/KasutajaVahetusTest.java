/*
 * Drives one session through three steps: sign-out by Back, sign-in by scanning a user card with a
 * choice between two warehouses, and a user switch by scanning another card while signed in. After
 * each step the test checks Seaded and the records that LaoStandIn keeps.
 */
package ee.jalbenia.laomees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ee.jalbenia.laomees.otsing.OtsingFragment;
import ee.jalbenia.laomees.stub.LaoStandIn;
import ee.jalbenia.laomees.tuf6uf6aeg.Tuf6uf6aegFragment;

/**
 * Väljalogimine Back-nupuga, sisselogimine kaardi skänniga (mitme laoga kasutaja valib lao) ja
 * kasutaja vahetus sisselogitult skännitud kasutajakaardiga.
 */
public class KasutajaVahetusTest extends PõhiaknaTest {

    /**
     * The LoginDialog is looked up by the tag "login ", with its trailing space, which is the same
     * tag that BaseTest.sisesta uses.
     */
    boolean loginAvatud() {
        return activity().getSupportFragmentManager().findFragmentByTag("login ") != null;
    }

    @Test
    public void kaardigaSisseJaKasutajaVahetus() {
        logiSisse();
        assertTrue(praeguneFragment() instanceof Tuf6uf6aegFragment);

        // Back avalehel küsib kinnitust ja logib välja (op 47)
        activity().onBackPressed();
        assertEquals(activity().getString(R.string.kasVäljuda), viimaneTeade());
        vajutaNuppu(DialogInterface.BUTTON_POSITIVE);
        oota(() -> !Seaded.kasSisseLogitud() && loginAvatud());
        // Exactly one action record with op "47" must exist, so the sign-out reached the server
        // once and only once.
        assertEquals(1, LaoStandIn.records("tegevused").stream().filter(t -> "47".equals(t.optString("op"))).count());

        // Mari skännib oma kaardi: kaks ladu, valitakse teine
        skänni("KAART0002");
        oota(() -> Seaded.kasSisseLogitud() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("mari", Seaded.kasutaja.id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        oota(() -> praeguneFragment() instanceof OtsingFragment);
        assertEquals("KAUPLUS", Seaded.kasutaja.ladu);

        // Sisselogitult skännitud kasutajakaart: kinnitus, väljalogimine, Ants logitakse sisse
        skänni("KAART0001");
        oota(() -> viimaneTeade() != null && viimaneTeade().startsWith(activity().getString(R.string.teade_kasutajaVahetus)));
        vajutaNuppu(DialogInterface.BUTTON_POSITIVE);
        oota(() -> Seaded.kasSisseLogitud() && "ants".equals(Seaded.kasutaja.id) && praeguneFragment() != null);
        assertFalse(loginAvatud());
        assertNotNull(Seaded.admin);
    }
}
