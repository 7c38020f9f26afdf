/*
 * Logs in as user eero of owner estover, opens production document row 1 and uses its lisad button
 * to reach the control list. That list must hold only this document's single control. Answering
 * its one checkbox row stores "true" in P2KR1, and leaving with confirmation sets P2TD1 to
 * "lõpetatud".
 */
package ee.jalbenia.laomees.kontroll;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.tootmine.TootmisdokumentFragment;

/** Tootmise kvaliteedikontroll: omaniku estover tootmisdokumendi lisade nupp avab dokumendi kontrolli (BusEvent 51, sektsioon 9). */
public class KvaliteediKontrollTest extends KasutajaTegevused {

    @Test
    public void tootmisdokumendiKontrollVastatakseJaLõpetatakse() {
        käivita();
        sisesta("estover", "eero", PAROOL);
        // Waits for both the login flag and a shown fragment before the menu is used.
        oota(() -> Seaded.kasSisseLogitud() && praeguneFragment() != null);
        avaMenüüst(R.id.menuTootmine);
        klõpsaReal(oodaRidu(vaade(R.id.listRead), 2), 1);
        oota(() -> praeguneFragment() instanceof TootmisdokumentFragment);
        // The lisad button is clicked only once it is visible on the loaded document.
        oota(() -> vaade(R.id.buttonDokLisad).getVisibility() == android.view.View.VISIBLE);
        vaade(R.id.buttonDokLisad).performClick();
        oota(() -> praeguneFragment() instanceof KontrollFragment);

        // ainult selle tootmisdokumendi kontroll
        RecyclerView dokumendid = oodaRidu(vaade(R.id.listDokumendid), 1);
        assertEquals(1, dokumendid.getAdapter().getItemCount());
        klõpsaReal(dokumendid, 0);
        oota(() -> praeguneFragment() instanceof KontrollDokumentFragment);
        RecyclerView read = oodaRidu(vaade(R.id.listRead), 1);
        rida(read, 0).findViewById(R.id.checkVäärtus).performClick();
        oota(() -> "true".equals(kirje("kontrollread", "P2KR1").optString("väärtus")));

        activity().onBackPressed();
        jah();
        oota(() -> "lõpetatud".equals(kirje("kontrolldokumendid", "P2TD1").optString("olek")));
    }
}
