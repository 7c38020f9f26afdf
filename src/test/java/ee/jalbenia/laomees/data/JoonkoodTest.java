/*
 * Checks how Joonkood reads barcode text: GS1 strings with application identifiers, EAN-13 weight
 * codes, the "kaal:" form and a JSON form that is read only for one owner. Each test starts with
 * user ants of owner prooviladu in the static Seaded.kasutaja and clears it afterwards, since the
 * JSON form depends on the owner and a static user would otherwise carry over into other tests.
 */
package ee.jalbenia.laomees.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;

import ee.jalbenia.laomees.Seaded;

/**
 * Joonkoodi parsimine: GS1 rakendusidentifikaatorid, EAN-13 kaalukoodid, "kaal:" vorm ja
 * StarkLogisticsi samm.
 */
public class JoonkoodTest {
    /**
     * The ASCII group separator, which ends a variable-length field such as the batch after AI 10.
     */
    static final char FNC1 = 29;

    @Before
    public void kasutaja() {
        Seaded.kasutaja = new Kasutaja("ants");
        Seaded.kasutaja.omanik = "prooviladu";
    }

    @After
    public void tühjenda() {
        Seaded.kasutaja = null;
    }

    static String kpv(Joonkood j) {
        // Turns the parsed date into yyyy-MM-dd text so it can be compared as a string.
        return new SimpleDateFormat("yyyy-MM-dd").format(j.getKpv());
    }

    @Test
    public void gs1() {
        // GTIN, partii kuni FNC1-ni, aegumine, netokaal 3 komakohaga, kogus lõpuni
        Joonkood j = new Joonkood("0104740000000100" + "10L2401" + FNC1 + "17270331" + "3103001500" + "3712");
        assertTrue(j.kasEAN128());
        assertEquals("04740000000100", j.getKaubakood());
        assertEquals("L2401", j.partiiNr);
        assertEquals(1.5, j.getKaal(), 1e-9);
        assertEquals(12, j.getKogus());
        assertEquals("2027-03-31", kpv(j));

        // sisu GTIN ja SSCC; päev 00 on kuu viimane; brutokaal, kui netokaalu pole; muutuv kogus
        j = new Joonkood("00" + "347400000000000017" + "0204740000000200" + "15240200" + "3302002500" + "3007");
        assertEquals("04740000000200", j.getKaubakood());
        assertEquals("347400000000000017", j.SSCC);
        assertEquals("2024-02-29", kpv(j));
        assertEquals(25.0, j.getKaal(), 1e-9);
        assertEquals(7, j.getKogus());

        // liiga lühike AI: pole GS1, otsitakse teksti järgi
        j = new Joonkood("01474");
        assertFalse(j.kasEAN128());
        assertEquals("01474", j.getOtsinguKood());

        // enne sisselogimist (kasutajat pole) loetakse GS1 kood samamoodi
        Seaded.kasutaja = null;
        assertEquals("04740000000100", new Joonkood("0104740000000100" + "3712").getKaubakood());
    }

    @Test
    public void ean13Kaalukood() {
        // The 8-digit code 23123456 is followed by 1234 grams, that is 1.234 kg; the final 8 is
        // not part of the weight.
        Joonkood j = new Joonkood("2312345612348");
        assertEquals("23123456", j.getKaubakood());
        assertEquals(1.234, j.getKaal(), 1e-9);

        j = new Joonkood("2412345600505");
        assertEquals(0.5, j.getKaal(), 1e-9);

        // 27/28/29: seitsmekohaline kood, kaal grammides
        j = new Joonkood("2812345012508");
        assertEquals("2812345", j.getKaubakood());
        assertEquals(1.25, j.getKaal(), 1e-9);

        // tavaline EAN-13 jääb tekstiks
        j = new Joonkood("4740000000100");
        // A code starting with 47 is not read as a weight code, so its weight stays 0.
        assertFalse(j.kasEAN13);
        assertEquals("4740000000100", j.getKaubakood());
        assertEquals(0, j.getKaal(), 1e-9);
    }

    @Test
    public void omaKaal() {
        Joonkood j = new Joonkood("kaal:1500");
        assertTrue(j.kasOmaKaal());
        assertEquals(1.5, j.getKaal(), 1e-6);
        // grammid jagatakse double'ina: 1234 on täpselt 1.234, mitte 1.2339999...
        assertEquals(1.234, new Joonkood("kaal:1234").getKaal(), 1e-12);
        // Non-numeric grams give a weight of 0 instead of an error.
        assertEquals(0, new Joonkood("kaal:x").getKaal(), 1e-9);
    }

    @Test
    public void starkLogisticsiSamm() {
        String tekst = "{\"lot_no\":\"SL77\",\"quantity\":5}";
        Joonkood j = new Joonkood(tekst);
        // The owner is still prooviladu from the setup, so the JSON is left as plain text.
        assertNull(j.partiiNr);                       // teise omaniku kood jääb tekstiks

        Seaded.kasutaja.omanik = "starklog";
        j = new Joonkood(tekst);
        assertEquals("SL77", j.partiiNr);
        assertEquals(5, j.getKogus());

        // An empty lot_no leaves partiiNr null, and quantity 0 gives a count of 0.
        j = new Joonkood("{\"lot_no\":\"\",\"quantity\":0}");
        assertNull(j.partiiNr);
        assertEquals(0, j.getKogus());
    }
}
