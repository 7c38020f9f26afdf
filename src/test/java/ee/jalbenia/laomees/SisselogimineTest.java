/*
 * Signs in through the LoginDialog against LaoStandIn. With the right password, Seaded holds the
 * user and admin, the drawer shows the receiving and consolidation items, and a fragment tagged
 * "tööaeg" is added. With a wrong password, the unknown-user message appears and the dialog stays
 * open.
 */
package ee.jalbenia.laomees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class SisselogimineTest extends BaseTest {

    @Test
    public void sisselogimineNäitabKasutajaMenüüd() {
        logiSisse();

        assertEquals("ants", Seaded.kasutaja.id);
        assertNotNull(Seaded.admin);
        Menu menüü = ((NavigationView) activity().findViewById(R.id.navigationView)).getMenu();
        assertTrue(menüü.findItem(R.id.menuVastuvõtmine).isVisible());
        assertTrue(menüü.findItem(R.id.menuKoondamine).isVisible());
        assertNotNull(activity().getSupportFragmentManager().findFragmentByTag("tööaeg"));
    }

    @Test
    public void valeParoolJätabDialoogiAlles() {
        käivita();
        sisesta(OMANIK, KASUTAJA, "vale");
        String oodatud = activity().getString(R.string.teade_tundmatuKasutaja);
        // The test waits on the message text because the login dialog stays open in both the
        // failing and the succeeding case.
        oota(() -> oodatud.equals(viimaneTeade()));

        assertFalse(Seaded.kasSisseLogitud());
        assertNotNull(activity().getSupportFragmentManager().findFragmentByTag("login "));
    }
}
