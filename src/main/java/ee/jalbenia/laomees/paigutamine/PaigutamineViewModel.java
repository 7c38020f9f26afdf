/*
 * Holds the put-away screen's state, namely the filter list, the active placement order, the last
 * scan, a scanned pallet and whether orders are enabled, and turns the filters into query strings.
 * Filters are added through LaoObjektiFiltriAbi.lisa, and the first filter of a given kind answers
 * getFilterStr.
 */
package ee.jalbenia.laomees.paigutamine;

import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Paigutuskorraldus;

import java.util.ArrayList;

public class PaigutamineViewModel {
    ArrayList<LaoObjekt> filtrid=new ArrayList<>();
    LaoObjekt alusObjekt;
    public Joonkood joonkood=null;
    Paigutuskorraldus aktiivnePaigutuskorraldus;
    boolean korraldusteKasutamine =true;

    public boolean kasKorraldusteKuva(){
        // Order view only when no filters are set and orders are enabled.
        return filtrid.size()==0 && korraldusteKasutamine;
    }

    public void setPaigutusKorraldus(Paigutuskorraldus targetPaigutuskorraldus) {
        aktiivnePaigutuskorraldus = targetPaigutuskorraldus;
        filtrid.clear();
        // An order replaces all filters with a kind-1 filter for its kaubaID, plus a kind-2 filter
        // for algaadress when that is non-empty.
        LaoObjektiFiltriAbi.lisa(new LaoObjekt(1, aktiivnePaigutuskorraldus.kaubaID),filtrid);
        if (aktiivnePaigutuskorraldus.algaadress.length()>0) {
            LaoObjektiFiltriAbi.lisa(new LaoObjekt(2, aktiivnePaigutuskorraldus.algaadress),filtrid);
        }
    }

    public void setFilter(LaoObjekt filter) {
        // A null filter keeps the current filters.
        if (filter != null) {
            filtrid.clear();
            LaoObjektiFiltriAbi.lisa(filter,filtrid);
        }
    }

    public void lisaFiltrid(ArrayList<LaoObjekt> loObjektid) {

        for (LaoObjekt laoObjekt:loObjektid){
            LaoObjektiFiltriAbi.lisa(laoObjekt,filtrid);
            // A kind-3 object that carries an alus is remembered for getAlusePaigutused after the
            // next load.
            if (laoObjekt.liik==3 && laoObjekt.alus!=null){
                alusObjekt = laoObjekt;
            }
        }
        // Expects joonkood to be set first, as onSkänn does; a scan with a date adds a kind-1012
        // date filter.
        if (joonkood.getKpv() != null) {
            LaoObjekt kpvObjekt = new LaoObjekt(1012);
            kpvObjekt.kpv = joonkood.getKpv();
            LaoObjektiFiltriAbi.lisa(kpvObjekt,filtrid);
        }
    }

    public ArrayList<Paigutus> getAlusePaigutused(ArrayList<Paigutus> paigutused) {
        ArrayList<Paigutus> found = new ArrayList<>();
        if (alusObjekt != null && alusObjekt.alus != null) {
            for (Paigutus paigutus : paigutused) {
                // A match needs the batch ID, ignoring case, and an equal address; without a
                // pallet the list is empty.
                if (paigutus.partiiID.equalsIgnoreCase(alusObjekt.alus.partiiID)
                        && Aadress.equals(paigutus.aadress, alusObjekt.alus.aadress)) {
                    found.add(paigutus);
                }
            }
        }
        return found;
    }

    public String getFilterStr(int liik) {
        for (LaoObjekt laoObjekt : filtrid) {
            if (laoObjekt.liik == liik) {
                return laoObjekt.ID;
            }
        }
        return "";
    }

    public String getPartiiNrFilter() {
        for (LaoObjekt laoObjekt : filtrid) {
            if (laoObjekt.liik == 8) {
                return laoObjekt.joonkood;
            }
        }
        return "";
    }
}
