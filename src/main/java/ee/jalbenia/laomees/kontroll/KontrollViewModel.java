/*
 * Keeps the documents for the check screen and picks the visible ones through a FiltriHaldur,
 * whose filter set is rebuilt from the documents whenever they are replaced.
 */
package ee.jalbenia.laomees.kontroll;

import ee.jalbenia.laomees.common.FiltriHaldur;
import ee.jalbenia.laomees.data.Dokument;

import java.util.ArrayList;

public class KontrollViewModel {
    public ArrayList<Dokument> dokumendid;

    FiltriHaldur filtriHaldur;
    public String paramDokID;
    public int paramSektsioon;

    public KontrollViewModel() {
        dokumendid = new ArrayList<>();
        filtriHaldur = new FiltriHaldur();
    }

    /**
     * Copies the entries into the model's own list rather than keeping the caller's list; null
     * just empties it. Filters are rebuilt after each call.
     */
    public void setDokumendid(ArrayList<Dokument> dokumendid) {
        this.dokumendid.clear();
        if (dokumendid != null) {
            this.dokumendid.addAll(dokumendid);
        }

        koostaFiltrid();
    }

    private void koostaFiltrid() {
        ArrayList<String> lstFiltreeringud = new ArrayList<>();
        // One filtreering per document in list order, duplicates included.
        for (Dokument itmdok : dokumendid) {
            lstFiltreeringud.add(itmdok.filtreering);
        }


        filtriHaldur.setFiltreeringud(lstFiltreeringud);
    }

    /**
     * Returns a new list in the stored order; with no documents it is empty.
     */
    public ArrayList<Dokument> getFiltreeritudDokumendid() {
        ArrayList<Dokument> lstDokumendidFiltr = new ArrayList<>();
        for (Dokument itm : dokumendid) {
            if (filtriHaldur.kasSobibFiltriga(itm.filtreering)) {
                lstDokumendidFiltr.add(itm);
            }
        }
        return lstDokumendidFiltr;
    }
}
