/*
 * Holds the incoming-goods line being entered for a production document and answers which inputs
 * the screen should offer for it. setDokument must come before uusSissetulekuRida. That method
 * reads the document id, builds a fresh SissetulekuRida from the chosen stock object and an
 * optional scanned barcode, and keeps the object in kaupObjekt. The kas* checks read that line
 * and, for some, the settings in Seaded, so those that need a line return false until one exists.
 */
package ee.jalbenia.laomees.tootmine;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.SissetulekuRida;
import ee.jalbenia.laomees.data.Taara;
import ee.jalbenia.laomees.data.TootmisDokument;

import java.util.ArrayList;
import java.util.Date;

public class SissetulekuKaupViewModel {
    public LaoObjekt kaupObjekt;
    TootmisDokument dokument = null;
    public SissetulekuRida sissetulekuRida = null;
    public ArrayList<Kaubaudchik> kaubaÜhikud = null;
    public ArrayList<Taara> taara = new ArrayList<>();

    public SissetulekuRida viimaneKaupDate = null;

    /**
     * True only when a best-before date is set and its Util.getDateOnlyMillis value is strictly
     * below today's, so a date equal to today's value is not past.
     */
    public boolean kasParimEnneMöödas() {
        return sissetulekuRida != null &&
                sissetulekuRida.parimEnneDate != null &&
                Util.getDateOnlyMillis(sissetulekuRida.parimEnneDate) < Util.getDateOnlyMillis(new Date());
    }

    public Date getParimEnne() {
        if (sissetulekuRida != null && sissetulekuRida.parimEnneDate != null) {
            return sissetulekuRida.parimEnneDate;
        }
        return null;
    }

    /**
     * Creates and stores an empty list on first call, so units added by callers are the same list
     * getPõhiühik later searches.
     */
    public ArrayList<Kaubaudchik> getÜhikud() {
        if (kaubaÜhikud == null) {
            kaubaÜhikud = new ArrayList<>();
        }
        return kaubaÜhikud;
    }

    public void setÜhikud(ArrayList<Kaubaudchik> kaubaÜhikud) {
        this.kaubaÜhikud = kaubaÜhikud;
    }

    public boolean kasPartiiArvestus() {
        return sissetulekuRida != null && sissetulekuRida.partiiArvestus > 0;
    }

    public void setDokument(TootmisDokument dokument) {
        this.dokument = dokument;
    }

    public boolean kasParimEnneValik() {
        return sissetulekuRida != null &&
                sissetulekuRida.partiiArvestus > 0 &&
                !Seaded.kasutaja.kasKodupaber();
    }

    public boolean kasPartiiNrSisestus() {
        return sissetulekuRida != null &&
                sissetulekuRida.partiiArvestus > 0 &&
                Seaded.admin.sissetulekuReaPartiiNr;
    }

    /**
     * Unlike kasPartiiNrSisestus, batch tracking or the admin setting alone is enough here.
     */
    public boolean kasLisainfoSisestus() {
        return sissetulekuRida != null &&
                (sissetulekuRida.partiiArvestus > 0 ||
                Seaded.admin.sissetulekuReaPartiiNr);
    }

    /**
     * Starts from the user's praakmaha setting; when kasSvensky() holds, a document with liik 1
     * turns it off, so kasPraakSisestus and kasMahaSisestus both report false for such documents.
     */
    private boolean kasPraakMahaSisestatav() {
        boolean praakmaha = Seaded.kasutaja.praakmaha;

        if (Seaded.kasutaja.kasSvensky()) {
            if (dokument != null && dokument.liik == 1) {
                praakmaha = false;
            }
        }

        return praakmaha;
    }

    /**
     * Throws if setDokument has not been called, since dokument.id is read directly. Barcode
     * weight replaces the quantity only when positive, and a barcode date becomes the best-before
     * date.
     */
    public void uusSissetulekuRida(LaoObjekt objekt, Joonkood joonkood) {
        kaupObjekt = objekt;
        sissetulekuRida = new SissetulekuRida();
        sissetulekuRida.dokID = dokument.id;
        sissetulekuRida.kaubaID = objekt.ID;
        sissetulekuRida.nimetus = objekt.ID;

        if (joonkood != null) {
            // andmed joonkoodist

            if (joonkood.getKaal() > 0) {
                sissetulekuRida.kogus = joonkood.getKaal();
            }

            if (joonkood.getKpv() != null) {
                sissetulekuRida.parimEnneDate = joonkood.getKpv();
            }
        }

        if (objekt.kaup != null) {
            sissetulekuRida.partiiArvestus = objekt.kaup.partiiarvestus;
            sissetulekuRida.kleebistatav = objekt.kaup.kleebistatav;
        }

        // Runs after nimetus and kaupObjekt are set, because kasSeeriaNrVajalik reads both; the
        // barcode's serial number is kept only when that check asks for one.
        LaoObjekt seeriaNr = joonkood != null ? joonkood.getLaoObjekt(11) : null;
        if (seeriaNr != null && kasSeeriaNrVajalik()) {
            sissetulekuRida.seeriaNr = seeriaNr.ID;
        }
    }

    /**
     * A serial number is needed when the "[SN]" marker appears in the line name or in the stock
     * object's info text.
     */
    public boolean kasSeeriaNrVajalik() {
        if (sissetulekuRida != null) {
            if (sissetulekuRida.nimetus.contains("[SN]") ||
                    (kaupObjekt != null && kaupObjekt.info.contains("[SN]"))) {
                return true;
            }
        }
        return false;
    }

    public boolean kasPraakSisestus() {
        return kasPraakMahaSisestatav();
    }

    /**
     * Needs a document with liik 2 on top of the shared rule, while kasPraakSisestus applies the
     * shared rule alone.
     */
    public boolean kasMahaSisestus() {
        return dokument != null && dokument.liik == 2 && kasPraakMahaSisestatav();
    }

    /**
     * Linear search of the loaded containers for one whose id equals the current line's goods id.
     */
    public boolean kasRinglusTaara() {
        // kas selline taara on olemas
        boolean kas = false;

        if (sissetulekuRida != null && sissetulekuRida.kaubaID != null) {
            for (Taara taara : taara) {
                if (taara.id.equals(sissetulekuRida.kaubaID)) {
                    kas = true;
                    break;
                }
            }
        }

        return kas;
    }

    /**
     * Clears and refills the existing list rather than replacing it, keeping only goods id and
     * name from each document line.
     */
    public void setTaara(ArrayList<DokumendiRida> taarasRead) {
        taara.clear();
        for (DokumendiRida rida : taarasRead) {
            taara.add(new Taara(rida.kaubaID, rida.nimetus));
        }
    }

    /**
     * True when any object the scan yields from getLaoObjektid(1) has the current line's goods id.
     */
    public boolean kasSamaKaup(Joonkood joonkood) {
        // võrdle joonkoodi kaup eelmise sisestusega
        if (sissetulekuRida != null && joonkood != null) {
            for (LaoObjekt laoObjekt : joonkood.getLaoObjektid(1)) {
                if (laoObjekt.ID.equals(sissetulekuRida.kaubaID)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first unit in list order whose kogus is exactly 1, or null when no list was set
     * or no unit matches.
     */
    public Kaubaudchik getPõhiühik() {
        if (kaubaÜhikud == null) {
            return null;
        }

        // ühik, mille kogus on 1
        for (Kaubaudchik järg : kaubaÜhikud) {
            if (järg.kogus == 1) {
                return järg;
            }
        }

        return null;
    }
}
