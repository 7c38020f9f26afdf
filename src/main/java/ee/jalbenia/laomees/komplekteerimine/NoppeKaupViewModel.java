/*
 * Holds the picking state for one document line: the line itself, its unit list, its candidate
 * lots and the last scanned barcode. From these it works out the default lot, unit and quantity,
 * and whether a pick may be saved. setJoonkood records the scanned lot IDs, and setRida copies the
 * recognised item from joonkood, so the barcode has to be set before the row for that copy to
 * happen. The getters filter noppePartiid by the barcode's type-8 objects, and
 * kasSaabKomplekteerida combines separate item, address and lot checks. The lists are replaced
 * through synchronized setters that clear and refill the same instances.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.text.Spanned;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.Laomees;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppePartii;

import java.util.ArrayList;
import java.util.Date;

/* VIEWMODEL
Kaupa tuvastamisel on 2 tingimust:
    õige kauba kood joonkoodis
    valitud partii kaubaID = millegi kauba koodiga
 */
public class NoppeKaupViewModel {
    public String dokID = "", reaID = "";
    public String kliendikood = "";
    public NoppeDokumendiRida rida = null;
    public Spanned dokNimetus;
    public LaoObjekt seeriaNr = null;
    public String kommentaar = "";

    /**
     * The same list instance is kept for the object's lifetime: setKaubaÜhikud clears and refills
     * it, so a list returned by getKaubaÜhikud reflects later updates.
     */
    private ArrayList<Kaubaudchik> kaubaÜhikud = new ArrayList<>();

    /**
     * Full lot list; getNoppePartiid may return either this list itself or a filtered copy of it.
     */
    private ArrayList<NoppePartii> noppePartiid = new ArrayList<>();
    public boolean etiketileLugemine = false;
    public boolean lukustatud = false;
    /**
     * Compared with rida.kaubaID in kasKaupTuvastatud; the empty string means no item is
     * recognised yet.
     */
    public String tuvastatudKaup = "";                      // tuvastatud kauba ID
    /**
     * Compared with a lot's address in kasAadressTuvastatud; setTuvastatudAadress marks the lots
     * instead and does not write this field.
     */
    public String tuvastatudAadress = "";
    /**
     * Replaced only when a new barcode carries type-8 objects, so IDs from an earlier scan stay in
     * place otherwise.
     */
    public ArrayList<String> skännitudPartiid = new ArrayList<>();
    /**
     * Must be non-null before kasÜletarne or kasÜletabLaoseisu is called, because both dereference
     * it without a check.
     */
    NoppePartii salvestatavNoppePartii = null;
    public boolean ületarneKinnitatud = false;
    public boolean laomiinusKinnitatud = false;
    public Joonkood joonkood = null;

    boolean esmaneKuvamine = true;

    /**
     * Seaded.kasutaja is null-checked here, so the model starts unlocked when no user is set.
     */
    public NoppeKaupViewModel() {
        if (Seaded.kasutaja != null && Seaded.kasutaja.kasKaarli()) lukustatud = true;
    }

    public void setRida(NoppeDokumendiRida rida) {
        this.rida = rida;

        // otsime ja salvestame joonkoodilt kauba ID ja seeria numbri
        if (joonkood != null && rida != null && (joonkood.kasSamaKaup(null, rida.kaubaID) || !Seaded.kasutaja.kasDTL()
                || Seaded.kasutaja.kasMobec())) tuvastatudKaup = rida.kaubaID;
        // The serial number is taken from the barcode's type-11 object only for rows that need
        // one; otherwise the previous seeriaNr is kept.
        if (joonkood != null && rida != null && rida.kasSeeriaNrVajalik()) {
            seeriaNr = joonkood.getLaoObjekt(11);
        }
        // The comment is reset for each new row.
        kommentaar = "";
    }

    /**
     * Gives the row's own unit with factor 1 as the only choice when no units were supplied; this
     * needs rida to be non-null.
     */
    private void koostaVaikimisÜhik() {
        if (kaubaÜhikud.isEmpty()) {
            Kaubaudchik vaikimisÜhik = new Kaubaudchik(rida.ühik, 1, "");
            kaubaÜhikud.add(vaikimisÜhik);
        }
    }

    /**
     * Divides by suurÜhikKordaja only when the global large-unit setting is on; e.g. kogusVaja 24
     * with factor 6 shows 4. A zero factor leaves the base quantity unchanged.
     */
    public double getKogusTellitud() { // ühikute jagamine arvutusi otseselt ei mõjuta. Ühikutes tuleb olla vaid kasutajale ekraani kuvamiseks
        double kogusTellitud;
        if (rida == null) return 0.0;
        kogusTellitud = rida.kogusVaja;
        if (Seaded.suurÜhik && rida.suurÜhikKordaja != 0) kogusTellitud = kogusTellitud / rida.suurÜhikKordaja;
        return kogusTellitud;
    }

    /**
     * Uses the same conversion as getKogusTellitud, so the ordered and picked figures are always
     * shown in the same unit.
     */
    public double getKogusKomplekteeritud() {
        double kogusKomplekteeritud;
        if (rida == null) return 0.0;
        kogusKomplekteeritud = rida.kogusKomplekteeritud;
        if (Seaded.suurÜhik && rida.suurÜhikKordaja != 0) kogusKomplekteeritud = kogusKomplekteeritud / rida.suurÜhikKordaja;
        return kogusKomplekteeritud;
    }

    /**
     * The label follows the same condition as the two quantity getters, so it matches the numbers
     * they return.
     */
    public String getKuvaÜhik() {
        if (rida == null) return "";
        if (!Seaded.suurÜhik || rida.suurÜhikKordaja == 0) return rida.ühik;
        return rida.suurÜhik;
    }

    public synchronized  void setKaubaÜhikud(ArrayList<Kaubaudchik> kaubaÜhikud) {
        this.kaubaÜhikud.clear();
        if (kaubaÜhikud != null) this.kaubaÜhikud.addAll(kaubaÜhikud);
        // The fallback unit is added only when rida is already set, so setRida should come first
        // for this to apply.
        if (Seaded.kasutaja.kasPlaatdetail() && rida != null) koostaVaikimisÜhik();
    }

    public ArrayList<Kaubaudchik> getKaubaÜhikud() { return kaubaÜhikud; }

    public synchronized void setNoppePartiid(ArrayList<NoppePartii> noppePartiid) {
        this.noppePartiid.clear();
        if (noppePartiid != null) this.noppePartiid.addAll(noppePartiid);
    }

    public ArrayList<NoppePartii> getNoppePartiid() {
        return getNoppePartiid(false);
    }

    /**
     * When the barcode has type-8 objects and koik is false, the result is a new list of lots
     * whose partiiID equals one of those IDs, kept in noppePartiid order. Otherwise the internal
     * list itself is returned, so changing the result changes this model's state.
     */
    public synchronized ArrayList<NoppePartii> getNoppePartiid(boolean koik) {  // skännitud partii peale jäävad alles ainult skännitud partiid
        if (!koik && joonkood != null && joonkood.getLaoObjektid(8).size() > 0) {
            ArrayList<NoppePartii> list = new ArrayList<>();
            for (NoppePartii np: noppePartiid) {
                for (LaoObjekt lo: joonkood.getLaoObjektid(8)) {
                    if (np.partiiID.equals(lo.ID)) list.add(np);
                }
            }
            return list;
        }
        return noppePartiid;
    }

    public boolean kasÜletarne(NoppePartii skännitudPartii) {
        boolean ületarne = false;
        // The net quantity is the entered amount minus tare. It is divided by the lot's
        // kaubakodrdaja only when that factor is positive; e.g. 12 − 2 tare with factor 5 gives 2,
        // which is passed to rida.kasÜletarne.
        double kogus = salvestatavNoppePartii.kogus - salvestatavNoppePartii.getTaaraKaal();
        if (skännitudPartii != null && skännitudPartii.kaubakodrdaja != null &&
                skännitudPartii.kaubakodrdaja > 0) {
            kogus = kogus / skännitudPartii.kaubakodrdaja;
        }

        ületarne = rida.kasÜletarne(kogus);
        // Rows marked as tare never count as an overdelivery.
        ületarne &= !rida.taara;

        return ületarne;
    }

    public boolean kasÜletabLaoseisu(NoppePartii skännitudPartii) {
        // Compares the net quantity directly with the lot's stock, e.g. 10 − 1 > 8 is true.
        // skännitudPartii must be non-null, and tare rows always yield false.
        boolean ületabLaoseisu = salvestatavNoppePartii.kogus - salvestatavNoppePartii.getTaaraKaal()
                                > skännitudPartii.kogus;
        ületabLaoseisu &= !rida.taara;
        return ületabLaoseisu;
    }

    public double getVaikimisiKogus(NoppePartii vaikimisiPartii, Kaubaudchik vaikimisiÜhik) { // tuleb arvutada kauba põhiühikus
        double vaikimisiKogus = 0;
        NoppePartii noppePartii = vaikimisiPartii;

        // Under this user flag, a nonzero quantity from the barcode query is returned as it is,
        // skipping the unit, factor and correction steps below.
        if (Seaded.kasutaja.kasBambona() && joonkood != null && joonkood.päringuVäärtused.kogus != 0) {
            vaikimisiKogus = joonkood.päringuVäärtused.kogus;
            return vaikimisiKogus;
        }

        LaoObjekt skännitudAlus = null;
        if (joonkood != null) skännitudAlus = joonkood.getLaoObjekt(3);
        // The scanned pallet's quantity caps the remaining need when the admin setting is on, and
        // this branch takes precedence over the lot branch. Example: need 20, picked 8, pallet 5
        // gives 5 base units, which is then divided by the unit factor.
        if (Seaded.admin.komplekteerimiselSkännitudAluseKogus && skännitudAlus != null &&
                skännitudAlus.alus != null && skännitudAlus.alus.kogus != 0) {
            vaikimisiKogus = Math.min(rida.kogusVaja - rida.kogusKomplekteeritud, skännitudAlus.alus.kogus);
            if (vaikimisiÜhik != null && vaikimisiÜhik.kogus != 0) vaikimisiKogus = vaikimisiKogus / vaikimisiÜhik.kogus;
        }
        else if (noppePartii != null && vaikimisiÜhik != null && (!vaikimisiÜhik.kasKaaluÜhik() || Seaded.kasutaja.kasFrank())) {
            vaikimisiKogus = Math.min(rida.kogusVaja - rida.kogusKomplekteeritud, noppePartii.kogus);
            if (vaikimisiÜhik.kogus != 0) vaikimisiKogus = vaikimisiKogus / vaikimisiÜhik.kogus;
        }

        // komplekteerimine põhiühikus
        if (noppePartii != null && noppePartii.kaubakodrdaja != null) vaikimisiKogus = vaikimisiKogus * noppePartii.kaubakodrdaja;

        // peale komplekteerimise arvutamist viime läbi vajadusel ühikute korrigeerimise
        vaikimisiKogus = Util.ühikugaKorrigeeritudKogus(vaikimisiKogus, vaikimisiÜhik);

        return vaikimisiKogus;
    }

    /**
     * Any match from step 1 returns at once; otherwise the result is null when no barcode date
     * exists.
     */
    public NoppePartii getVaikimisiPartii() {

        // 1. eelistame skännitud alusele või skännitud partiile vastavat partiid
        NoppePartii vaikimisiPartii = getSkännitudAluseleVastavPartii();
        if (vaikimisiPartii == null) vaikimisiPartii = getSkännitudPartiileVastavPartii();
        if (vaikimisiPartii != null) return vaikimisiPartii;

        // 2. muidu otsime partii, mille parim enne kuupäev vastab joonkoodi kuupäevale
        if (joonkood == null || joonkood.getKpv() == null) return null;
        // Only the calendar day is compared, lots with an unparseable best-before date are
        // skipped, and the first match in getNoppePartiid order wins.
        for (NoppePartii partii : getNoppePartiid()) {
            Date aegumiseKpv = Util.parseKpv(partii.parimEnne);
            if (aegumiseKpv == null) continue;
            if (Util.getDateOnlyMillis(aegumiseKpv) == Util.getDateOnlyMillis(joonkood.getKpv())) {
                vaikimisiPartii = partii;
                break;
            }
        }
        return vaikimisiPartii;
    }

    public NoppePartii getSkännitudAluseleVastavPartii() {
        //  KUI ALUS ON SKÄNNITUD, SIIS VAIKIMISIKS ON AINULT SELLE ALUSE PARTII
        if (joonkood == null) return null;
        LaoObjekt skännitudAlus = joonkood.getLaoObjekt(3);
        Alus skännitudAluse = skännitudAlus != null ? skännitudAlus.alus : null;
        // The lots are narrowed by pallet ID, then by the pallet's lot ID, then by its address.
        // Each filter is applied only if it leaves at least one lot, so a filter with no match is
        // skipped instead of emptying the list.
        if (skännitudAluse != null) {
            ArrayList<NoppePartii> partiid = getNoppePartiid();
            boolean aluseKontroll = false;
            ArrayList<NoppePartii> aluseleVastavadPartiid = getAluseleVastavadPartiid(skännitudAluse.ID, partiid);
            if (aluseleVastavadPartiid.size() > 0) {
                aluseKontroll = true;
                partiid = aluseleVastavadPartiid;
            }
            ArrayList<NoppePartii> partiileVastavadPartiid = getPartiileVastavadPartiid(skännitudAluse.partiiID, partiid);
            if (partiileVastavadPartiid.size() > 0) {
                aluseKontroll = true;
                partiid = partiileVastavadPartiid;
            }

            ArrayList<NoppePartii> aadressileVastavadPartiid = getAadressileVastavadPartiid(skännitudAluse.aadress, partiid);
            if (aadressileVastavadPartiid.size() > 0) {
                aluseKontroll = true;
                partiid = aadressileVastavadPartiid;
            }
            // The first remaining lot is returned only if at least one filter matched; without any
            // match the result is null even when lots exist.
            if (aluseKontroll && partiid.size() > 0) {
                return partiid.get(0);
            }
        }
        return null;
    }

    private NoppePartii getSkännitudPartiileVastavPartii() {
        if (joonkood == null) return null;
        // Only the barcode's first type-8 object is checked, and the search runs over the already
        // filtered list.
        LaoObjekt skännitudPartii = joonkood.getLaoObjekt(8);
        if (skännitudPartii != null) {
            ArrayList<NoppePartii> partiid = getNoppePartiid();
            for (NoppePartii partii : partiid) {
                if (partii.partiiID.equals(skännitudPartii.ID)) return partii;
            }
        }
        return null;
    }

    public ArrayList<NoppePartii> getAluseleVastavadPartiid(String aluseNr, ArrayList<NoppePartii> partiid) {
        ArrayList<NoppePartii> aluseleVastavadPartiid = new ArrayList<>();
        for(NoppePartii partii: partiid) {
            // partii.alus must be non-null for every lot, since equals is called on it.
            if (partii.alus.equals(aluseNr)) aluseleVastavadPartiid.add(partii);
        }
        return aluseleVastavadPartiid;
    }

    private ArrayList<NoppePartii> getPartiileVastavadPartiid(String partiiNr, ArrayList<NoppePartii> partiid) {
        ArrayList<NoppePartii> partiileVastavadPartiid = new ArrayList<>();
        for(NoppePartii partii: partiid) {
            if (partii.partiiID.equals(partiiNr)) partiileVastavadPartiid.add(partii);
        }
        return partiileVastavadPartiid;
    }

    public ArrayList<NoppePartii> getAadressileVastavadPartiid(String aadress, ArrayList<NoppePartii> partiid) {
        ArrayList<NoppePartii> aadressileVastavadPartiid = new ArrayList<>();
        for(NoppePartii partii: partiid) {
            if (Aadress.equals(partii.aadress, aadress)) aadressileVastavadPartiid.add(partii);
        }
        return aadressileVastavadPartiid;
    }

    public boolean kasAadressTuvastatud(NoppePartii partii) {
        // A null lot always counts as not recognised.
        return (partii != null && Aadress.equals(partii.aadress, tuvastatudAadress));
    }


    public boolean kasutajaEndaTuvastus(Joonkood joonkood) {
        // Both rida and joonkood must be non-null here.
        return rida.kaubaTuvastusNõutud && joonkood.kasKasutajaEndaKood();
    }

    /**
     * Remaining need in the chosen unit, times the lot factor; e.g. need 10, picked 4, unit 2
     * gives 3, and factor 4 gives 12. Without rida the result is 0.
     */
    public double getKogusVeelVaja(NoppePartii partii, Kaubaudchik vaikimisÜhik) {
        double kogusVeelVaja = 0;

        if (rida != null) {
            kogusVeelVaja = (rida.kogusVaja - rida.kogusKomplekteeritud);
            if (vaikimisÜhik != null && vaikimisÜhik.kogus != 0) {
                kogusVeelVaja = kogusVeelVaja / vaikimisÜhik.kogus;
            }
        }
        if (partii != null && partii.kaubakodrdaja != null) kogusVeelVaja = kogusVeelVaja * partii.kaubakodrdaja;

        return kogusVeelVaja;
    }

    public boolean kasKaupTuvastatud() {
        return rida != null && rida.kaubaID.equals(tuvastatudKaup);
    }

    public synchronized void setTuvastatudAadress(String aadress) {
        // Marks the whole unfiltered list; the adapter highlights the address of each lot whose
        // flag is set.
        for(NoppePartii partii: noppePartiid) {
            partii.tuvastatud = Aadress.equals(partii.aadress, aadress);
        }
    }

    public boolean kasSaabKomplekteerida(NoppePartii salvestatavNoppePartii, LaoObjekt skännitudEtikett) {
        // kauba kood, aadress, partii
        boolean okKomplekteerida = false;

        boolean okKaubaNr = false, okAadress = false;
        // The item passes when the lot's item equals the recognised item, or when the row requires
        // no item recognition; a null rida or lot leaves every check false.
        if (rida != null && salvestatavNoppePartii != null
                && (salvestatavNoppePartii.kaubaID.equals(tuvastatudKaup) || !rida.kaubaTuvastusNõutud)) okKaubaNr = true;

        boolean valikutAadressi = false;
        if (rida != null && salvestatavNoppePartii != null) {
            // The address check also requires the item check to pass.
            if (kasAadressTuvastatud(salvestatavNoppePartii) || !kasAadressiTuvastusVajalik(salvestatavNoppePartii)) valikutAadressi = true;
            if (okKaubaNr && valikutAadressi) okAadress = true;
        }

        boolean okPartii = true;
        // The lot check applies only to rows requiring lot recognition; it then needs a passed
        // item check and the lot's ID among the scanned lot IDs.
        if (rida != null && salvestatavNoppePartii != null && rida.partiiTuvastusNõutud) {
            if (okKaubaNr && kasSkännitudPartii(salvestatavNoppePartii.partiiID)) okPartii = true;
            else okPartii = false;
        }

        okKomplekteerida = okKaubaNr & okAadress & okPartii;

        // Under this user flag, reading onto a label additionally requires a scanned label object.
        if (Seaded.kasutaja.kasEstover() && etiketileLugemine) {
            // etiketile lugemisel peab etikett olema skännitud
            if (okKomplekteerida && skännitudEtikett != null) okKomplekteerida = true;
            else { okKomplekteerida = false; }
        }

        return okKomplekteerida;
    }

    private boolean kasAadressiTuvastusVajalik(NoppePartii salvestatavPartii) {
        boolean aadressoidudTuvastusNeeded = false;
        // A lot's own non-null setting overrides the row's address-recognition setting.
        if (salvestatavPartii != null && salvestatavPartii.aadressiTuvastusNõutud != null) {
            aadressoidudTuvastusNeeded = salvestatavPartii.aadressiTuvastusNõutud;
        } else aadressoidudTuvastusNeeded = rida.aadressiTuvastusNõutud;

        return aadressoidudTuvastusNeeded;
    }

    public boolean kasSamaKaup(Joonkood kood) {
        if (rida == null) return false;
        boolean samaKaup = false;
        // kood must be non-null. Any type-1 object matching the row's item, or its group item when
        // koondKaubaID is non-empty, counts as the same item.
        for (LaoObjekt lo: kood.getLaoObjektid(1)) {
            samaKaup |= lo.ID.equals(rida.kaubaID);
            if (rida.koondKaubaID.length() > 0) samaKaup |= lo.ID.equals(rida.koondKaubaID);
        }

        // võrdleme kaubakoodi rea joonkoodiga täispikkuses ja ilma kahe esimese märgita
        if (kood.getKaubakood() != null && kood.getKaubakood().length() > 3 && rida.joonkood != null &&
                rida.joonkood.length() > 3)
            samaKaup |= (kood.getKaubakood().equals(rida.joonkood) | kood.getKaubakood().substring(2).equals(rida.joonkood.substring(2)));

        return samaKaup;
    }

    public void tuvastaKaup(Joonkood joonkood, NoppePartii partii) {
        // joonkoodilt leitud kaup peab vastama partii kaubale
        if (joonkood.getLaoObjekt(1) != null) tuvastatudKaup = "";

        if (partii != null) {
            for (LaoObjekt laoObjekt : joonkood.getLaoObjektid(1)) {
                if (laoObjekt.ID.equals(partii.kaubaID)) {
                    tuvastatudKaup = laoObjekt.ID;
                    return;
                }
            }
        }
        // Falls back to recognising the row's item when the barcode is the user's own code and the
        // row requires item recognition; rida must be non-null.
        if (kasutajaEndaTuvastus(joonkood)) tuvastatudKaup = rida.kaubaID;
    }

    public synchronized Kaubaudchik getVaikimisiÜhik() {
        Kaubaudchik vaikimisÜhik = null;
        if (joonkood != null) {
            for (Kaubaudchik klassUhik : kaubaÜhikud) {
                // kaaluga joonkoodi puhul kaaluühik, muidu joonkoodile vastav ühik
                if (joonkood.getKaal() > 0 && klassUhik.kasKaaluÜhik() || klassUhik.joonkood.equals(joonkood.getKaubakood())) {
                    vaikimisÜhik = klassUhik;
                    break;
                }
            }
        }
        if (vaikimisÜhik == null) {
            for (Kaubaudchik klassUhik : kaubaÜhikud) {
                // Otherwise the unit with factor 1 is used.
                if (klassUhik.kogus == 1) {
                    vaikimisÜhik = klassUhik;
                    break;
                }
            }
        }

        // suurühiku kuvamisel eelistame rea suurühikule vastavat ühikut
        if (rida.kasKuvaSuurÜhik()) {
            for (Kaubaudchik klassUhik : kaubaÜhikud) {
                if (klassUhik.kogus == rida.suurÜhikKordaja && klassUhik.Nimetus.equalsIgnoreCase(rida.suurÜhik)) {
                    vaikimisÜhik = klassUhik;
                    break;
                }
            }
        }

        return vaikimisÜhik;
    }

    public Kaubaudchik getVäikeÜhik() {
        Kaubaudchik väikeÜhik = null;
        // Ties keep the first unit found, and an empty list gives null.
        for (Kaubaudchik kaubaÜhik : kaubaÜhikud) {
            if (väikeÜhik == null || kaubaÜhik.kogus < väikeÜhik.kogus) väikeÜhik = kaubaÜhik;
        }
        return väikeÜhik;
    }

    public String getSkännitudAlus() {
        if (joonkood != null && joonkood.getLaoObjekt(3)!= null) {
            return joonkood.getLaoObjekt(3).ID;
        }
        return null;
    }


    public boolean kasTaaraKaalugaÜhik() {
        return Laomees.kasTaaraKaalugaÜhik(kaubaÜhikud);
    }

    private boolean kasSkännitudPartii(String partiiID) {
        boolean skännitudPartii = false;
        for (String id : skännitudPartiid) {
            if (id.equals(partiiID)) {
                skännitudPartii = true;
                break;
            }
        }
        return skännitudPartii;
    }

    public void setJoonkood(Joonkood joonkood) {
        this.joonkood = joonkood;
        // A null barcode clears only joonkood; the scanned lot IDs are kept.
        if (joonkood == null) return;
        ArrayList<LaoObjekt> skännitudPartiid = joonkood.getLaoObjektid(8);
        // A barcode without type-8 objects keeps the lot IDs from the earlier scan.
        if (skännitudPartiid.size() > 0) {
            this.skännitudPartiid.clear();
            for (LaoObjekt laoObjekt: skännitudPartiid) {
                this.skännitudPartiid.add(laoObjekt.ID);
            }
        }
    }

    public boolean kasLukustatav() {
        // Never lockable under either of the first two user flags; otherwise lockable under the
        // third flag, or when the selected unit is a weight unit.
        return (!Seaded.kasutaja.kasEstover() && !Seaded.kasutaja.kasBambona()) &&
                (Seaded.kasutaja.kasFrank() || (valitudÜhik != null && valitudÜhik.kasKaaluÜhik()));
    }

    /**
     * Read here only by kasLukustatav; when it is null, that check depends on the user flag alone.
     */
    Kaubaudchik valitudÜhik;


}
