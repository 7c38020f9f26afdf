/*
 * Checks the work-time screen: a card scan adds one tööajad record for the signed-in user, and the
 * screen text then shows the card code. While an answer is still on screen, further scans are
 * dropped. Advancing the main looper's clock by 3 seconds lets the next scan through.
 */
package ee.jalbenia.laomees.tuf6uf6aeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import ee.jalbenia.laomees.KasutajaTegevused;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Tööaeg: kaardi skänn salvestab aja, ekraan näitab serveri vastust. */
public class TööaegTest extends KasutajaTegevused {

    @Test
    public void kaardiSkännSalvestabAjaJaVastusKuvatakse() {
        logiSisse();
        avaMenüüst(R.id.menuTööaeg);
        assertTrue(praeguneFragment() instanceof Tuf6uf6aegFragment);
        // The count taken before scanning gives the new record's index, enne.
        int enne = LaoStandIn.records("tööajad").size();

        skänni("KAART0002");
        oota(() -> tekst(R.id.textTööaeg).contains("KAART0002"));
        assertEquals(enne + 1, LaoStandIn.records("tööajad").size());
        assertEquals("ants", LaoStandIn.records("tööajad").get(enne).optString("kasutaja"));
    }

    @Test
    public void avaekraanVõtabJärgmiseKaardiAlles3SekundiPärast() {
        logiSisse(); // kasutajal on tööaeg: esimene ekraan
        assertTrue(praeguneFragment() instanceof Tuf6uf6aegFragment);
        int enne = LaoStandIn.records("tööajad").size();

        skänni("KAART0002");
        oota(() -> tekst(R.id.textTööaeg).contains("KAART0002"));
        skänni("KAART0003"); // vastus on veel ekraanil: skänn jäetakse kõrvale
        // Only the first scan has been stored.
        assertEquals(enne + 1, LaoStandIn.records("tööajad").size());

        // Advancing the main looper's clock by 3 seconds runs what is scheduled in that span
        // without real waiting, after which the screen takes scans again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        oota();
        skänni("KAART0003");
        oota(() -> tekst(R.id.textTööaeg).contains("KAART0003"));
        assertEquals(enne + 2, LaoStandIn.records("tööajad").size());
    }
}
