/*
 * Holds the state of one goods-receipt screen: the receipt header, the rows read so far, the
 * base-document rows, the comparison rows, the search text, the comparison choice and a filter
 * manager. It answers quantity questions by summing rows that match a goods ID and optionally a
 * best-before value. uuenda swaps in freshly loaded row lists and rebuilds the filters, and
 * getVõrdlusID turns the spinner choice into the comparison ID.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.FiltriHaldur;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.data.Sissetulek;
import ee.jalbenia.laomees.data.SissetulekuRida;
import ee.jalbenia.laomees.kliendieri.Bambona;

import java.util.ArrayList;

public class SissetulekViewModel {

    public ArrayList<SissetulekuRida> sissetulekuRead = new ArrayList<>();
    public ArrayList<DokumendiRida> alusdokumendiRead = new ArrayList<>();
    public ArrayList<DokumendiRida> võrdlusRead = new ArrayList<>();
    public FiltriHaldur filtriHaldur = new FiltriHaldur();
    public String otsing = "";
    /**
     * Spinner position from the view; 0 means the receipt alone and 1 to 4 match the NÄITA_*
     * constants.
     */
    public int võrdlusValik = 0;
    public boolean suuresÜhikuskuva = false;
    public Sissetulek sissetulek;
    public String dokID;
    ArrayList<Foto> fotod = new ArrayList<>();
    /**
     * One-shot flag consumed by kasValidaVaikimisiAlusdokument.
     */
    boolean dokumendiAvamine = true;

    /**
     * Public because the view compares spinner positions against it; the other choices are used
     * only inside this class.
     */
    public static final int NÄITA_ALUSDOKUMENT = 1;
    private static final int NÄITA_RINGLUSTAARA = 2;
    private static final int NÄITA_TARNIJAKAUBAD = 3;
    private static final int NÄITA_KÕIKKAUUBAD = 4;


    public SissetulekViewModel() {

    }

    /**
     * Requires sissetulek to be set. The row gets quantity 1, and alusekood is the scanned code's
     * search code, or "" without a barcode.
     */
    public SissetulekuRida koostaTundmatuKaubaRida(Joonkood joonkood) {
        SissetulekuRida rida = new SissetulekuRida();
        rida.dokID = sissetulek.id;
        rida.kaubaID = Seaded.tundmatuKaubaKood;
        rida.alusekood = joonkood != null ? joonkood.getOtsinguKood() : "";
        rida.kogus = 1d;
        return rida;
    }


    public String getTarnija() {
        return sissetulek != null ? sissetulek.tarnija : null;
    }

    public String getTarnijaNimetus() {
        return sissetulek != null ? sissetulek.tarnijaNimetus : "";
    }

    public String getNimetus() {
        return sissetulek != null ? sissetulek.nimetus : "";
    }

    public int getLiik() { return sissetulek != null ? sissetulek.liik : 0; }

    public String getAlusdokID() {
        return sissetulek != null ? sissetulek.alusdokID : "";
    }

    /**
     * Only the first call can return true: it does so when nothing has been read yet and the
     * receipt names a base document. For example, 0 rows and alusdokID "X" gives true, and every
     * later call gives false.
     */
    public boolean kasValidaVaikimisiAlusdokument() {
        if (dokumendiAvamine) {
            dokumendiAvamine = false;
            return sissetulekuRead.size() == 0 && sissetulek.alusdokID.length() > 0;
        }
        return false;
    }

    /**
     * Takes the other model's list objects themselves, so both models share them. Header, search
     * text and comparison choice are kept as they were.
     */
    public void uuenda(SissetulekViewModel sissetulekViewModel) {
        sissetulekuRead = sissetulekViewModel.sissetulekuRead;
        alusdokumendiRead = sissetulekViewModel.alusdokumendiRead;
        võrdlusRead = sissetulekViewModel.võrdlusRead;
        koostaFiltrid();
    }

    public boolean kasVõrdlusridadegaKuva() {
        return võrdlusValik > 0;
    }


    /**
     * With no base-document rows there is never a warning. Otherwise a comparison row uses its own
     * document quantities, while a plain row compares sums over all best-before values. Missing
     * quantities warn, as does a mismatch beyond a relative tolerance: base 10 and read
     * 10.0000000001 differ by 1e-10, which is under the limit of 1e-8, so there is no warning. For
     * a base of 0.5 the limit stays at 1e-9 because of max(1, |alus|).
     */
    public boolean kasKoguseHoiatus(SissetulekuRidadeNimekiri.Rida rida) {
        if (alusdokumendiRead == null || alusdokumendiRead.size() == 0)
            return false;
        Double alus = null;
        Double loetud = null;
        if (rida.kasVõrdlusReaKuva()) {
            DokumendiRida dr = rida.getDokRida();
            if (dr != null) {
                alus = dr.kogus;
                loetud = dr.loetudkogus;
            }
        }
        else {
            alus = getKogusAlusdokumendil(rida.getKaubaID(), "");
            loetud = getKogusSissetulekul(rida.getKaubaID(), "");
        }
        // hoiatus, kui kumbki kogus puudub või need ei klapi
        boolean koginenapi = alus == null || loetud == null || Math.abs(loetud - alus) > 1e-9 * Math.max(1d, Math.abs(alus));
        return koginenapi;
    }

    /**
     * Returns null rather than 0 when no row matches, so callers can tell a product that is absent
     * from one whose quantity is zero. An empty parimEnne matches every date: rows (X,"b1",3) and
     * (X,"b2",2) give 5 for "", 3 for "b1", and null for another goods ID.
     */
    public Double getKogusAlusdokumendil(String kaubaID, String parimEnne) {
        Double kogus = null;
        if (alusdokumendiRead == null)
            return null;
        for (DokumendiRida reaAlus : alusdokumendiRead) {
            if (reaAlus.kaubaID.equals(kaubaID) && (reaAlus.parimEnne.equals(parimEnne) || parimEnne.length() == 0)) {
                if (kogus == null)
                    kogus = 0d;
                kogus += reaAlus.kogus;
            }
        }
        return kogus;
    }

    /**
     * Same rule as getKogusAlusdokumendil, applied to the rows read on this receipt.
     */
    public Double getKogusSissetulekul(String kaubaID, String parimEnne) {
        Double kogus = null;
        if (sissetulekuRead == null)
            return null;
        for (SissetulekuRida reaLoetud : sissetulekuRead) {
            if (reaLoetud.kaubaID.equals(kaubaID) && (reaLoetud.parimEnne.equals(parimEnne) || parimEnne.length() == 0)) {
                if (kogus == null)
                    kogus = 0d;
                kogus += reaLoetud.kogus;
            }
        }
        return kogus;
    }

    /**
     * Keeps only this product's base rows that carry a best-before or batch value and pass the
     * active filters.
     */
    public ArrayList<DokumendiRida> getAlusdokumendiKaubaReadMillelPartii(String kaubaID) {
        ArrayList<DokumendiRida> kaubaAlusread = new ArrayList<>();
        if (alusdokumendiRead != null) {
            for (DokumendiRida reaAlus : alusdokumendiRead) {
                if (reaAlus.kaubaID.equals(kaubaID) && (reaAlus.parimEnne.length() > 0 || reaAlus.partii.length() > 0) && filtriHaldur.kasSobibFiltriga(reaAlus.filtreering)) {
                    kaubaAlusread.add(reaAlus);
                }
            }
        }
        return kaubaAlusread;
    }

    /**
     * All of this product's base rows that pass the active filters, whatever their batch data.
     */
    public ArrayList<DokumendiRida> getAlusdokumendiKaubaRead(String kaubaID) {
        ArrayList<DokumendiRida> kaubaAlusread = new ArrayList<>();
        if (alusdokumendiRead != null) {
            for (DokumendiRida reaAlus : alusdokumendiRead) {
                if (reaAlus.kaubaID.equals(kaubaID) && filtriHaldur.kasSobibFiltriga(reaAlus.filtreering)) {
                    kaubaAlusread.add(reaAlus);
                }
            }
        }
        return kaubaAlusread;
    }



    /**
     * Only for the base-document comparison (choice 1), this sums the recorded read quantities and
     * skips rows where that value is null. Otherwise, or when no row contributed, it falls back to
     * summing the receipt's own rows.
     */
    public Double getLoetudKogus(String kaubaID, String parimEnne) {
        Double kogus = null;
        if (võrdlusValik == 1 && alusdokumendiRead != null) {
            for (DokumendiRida reaAlus : alusdokumendiRead) {
                if (reaAlus.kaubaID.equals(kaubaID) && (reaAlus.parimEnne.equals(parimEnne) || parimEnne.length() == 0)
                        && reaAlus.loetudkogus != null) {
                    if (kogus == null)
                        kogus = 0d;
                    kogus += reaAlus.loetudkogus;
                }
            }
        }
        return kogus != null ? kogus : getKogusSissetulekul(kaubaID, parimEnne);
    }

    /**
     * User identification is needed only for a merchant user on a receipt that has a base
     * document.
     */
    public boolean kasLõpetamiselKasutajaTuvastusVajalik() {
        return Seaded.kasutaja.kasKaupmees() && sissetulek.alusdokID.length() > 0;
    }

    /**
     * Choices map 4 to "-3", 3 to "-2", 2 to "-1", 1 to the base document ID, and 0 or anything
     * else to "".
     */
    public String getVõrdlusID() {
        if (võrdlusValik == NÄITA_KÕIKKAUUBAD)
            return "-3";
        if (võrdlusValik == NÄITA_TARNIJAKAUBAD)
            return "-2";
        if (võrdlusValik == NÄITA_RINGLUSTAARA)
            return "-1";
        if (võrdlusValik == NÄITA_ALUSDOKUMENT)
            return getAlusdokID();
        return "";
    }


    /**
     * Returns null for every user that is not a Bambona user.
     */
    public ArrayList<PrintInfo> getKaubaPrintObjektid(Context context) {
        if (Seaded.kasutaja.kasBambona())
            return Bambona.getSissetulekuKaubaPrintObjektid(context);
        return null;
    }

    /**
     * One filter value per base row, in row order and with duplicates kept; FiltriHaldur receives
     * the raw list.
     */
    private void koostaFiltrid() {
        ArrayList<String> filters = new ArrayList<>();
        for (DokumendiRida dr: alusdokumendiRead) {
            filters.add(dr.filtreering);
        }
        filtriHaldur.setFiltreeringud(filters);
    }
}
