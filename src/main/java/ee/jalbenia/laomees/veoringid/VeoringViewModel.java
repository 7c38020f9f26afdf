/*
 * Holds what one VeoringView shows: the current veoring, its documents and an optional joonkood
 * filter. setSaadetised stamps each incoming document with veoringID, so veoringID must be
 * assigned first. getFiltreeritudSaadetised builds the list the view draws, and the two kas checks
 * drive the header buttons.
 */
package ee.jalbenia.laomees.veoringid;

import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Veoring;

import java.util.ArrayList;

public class VeoringViewModel {
    public Veoring veoring;
    public Joonkood joonkoodFilter;
    public ArrayList<Dokument> saadetised = new ArrayList<>();
    /**
     * The list object is cleared and refilled, not replaced; null leaves it empty, and the
     * incoming Dokument objects themselves are changed.
     */
    public void setSaadetised(ArrayList<Dokument> saadetised) {
        this.saadetised.clear();
        if(saadetised != null) for(Dokument laomeesSaadetis : saadetised) {
            laomeesSaadetis.veoring = veoringID;
            this.saadetised.add(laomeesSaadetis);
        }
    }

    /**
     * Tagastab filtreeritud loendi, mis sisaldab kõiki tellimusi peale nende, mis
     * ei sisalda filtrile vastavat joonkoodi ega skännitud filtrile vastavat objekti
     */
    public ArrayList<Dokument> getFiltreeritudSaadetised() {
        ArrayList<Dokument> result = new ArrayList<>();
        for(Dokument saadetis : saadetised) {
            // A document is kept with no filter, when its own joonkood matches the filter text, or
            // when its id is among the filter's LaoObjekt ids.
            if(joonkoodFilter == null || saadetis.kasSisaldabJoonkoodi(joonkoodFilter.tekst) || kasVastabFiltrile(saadetis))
                result.add(saadetis);
        }
        return result;
    }

    private boolean kasVastabFiltrile(Dokument saadetis) {
        for(LaoObjekt objekt: joonkoodFilter.getLaoObjektid(7))
            if(objekt.ID.equals(saadetis.id)) return true;
        return false;
    }

    public String veoringID;

    /**
     * Null and empty saabus both count as not arrived, and the same holds for väljus below.
     */
    public boolean kasVeoringSaabunud() {
        return veoring != null && veoring.saabus != null && veoring.saabus.length() > 0;
    }

    public boolean kasVeoringVäljunud() {
        return veoring != null && veoring.väljus != null && veoring.väljus.length() > 0;
    }
}
