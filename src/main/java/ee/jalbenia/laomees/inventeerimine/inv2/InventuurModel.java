/*
 * Holds the screen state for one inventory document: the document, its loaded rows, the active
 * filter list, the search text and two quick-inventory flags. Filters are LaoObjekt entries told
 * apart by liik, and a kind-1012 entry is kept as a default member that setDokument (when the list
 * is empty) and setFilter put back. getUusRida turns the filters into a prefilled new row, and the
 * lookup methods search the in-memory rows by kaubaID or address.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class InventuurModel {

    public InventuuriDokument dokument;

    public ArrayList<InventuuriDokumendiRida> read = new ArrayList<>();
    public ArrayList<LaoObjekt> filtrid = new ArrayList<>();
    public String otsing = "";

    public boolean kiirInventuurSees = false;
    public boolean kiirInventuurNähtav = false;

    public void setDokument(InventuuriDokument dokument) {
        this.dokument = dokument;
        // The kind-1012 filter is added only when the list is empty, so calling this again keeps
        // filters that are already set.
        if (filtrid.isEmpty())
            LaoObjektiFiltriAbi.lisa(new LaoObjekt(1012), filtrid);
    }

    public void reset() {
        dokument = null;
        read.clear();
        filtrid.clear();
        otsing = "";
    }

    /**
     * Later filters of the same kind overwrite earlier ones. A kind-1012 filter with null kpv
     * leaves parimEnneDate as the new row's default. Example: filters [1012 with kpv null, 1 with
     * ID "A"] give a row with kaubaID "A" and parimEnneDate untouched.
     */
    public InventuuriDokumendiRida getUusRida() {
        InventuuriDokumendiRida uusRida = new InventuuriDokumendiRida();
        for (LaoObjekt filter : filtrid) {
            if (filter.liik == 1) {
                uusRida.kaubaID = filter.ID;
            }
            if (filter.liik == 1012) {
                if (filter.kpv != null)
                    uusRida.parimEnneDate = filter.kpv;
            }
            if (filter.liik == 8) {
                uusRida.partiiInfo = filter.joonkood;
            }
        }
        return uusRida;
    }

    /**
     * The previous kind-1012 object, and any kpv it held, is discarded along with every other
     * filter. A null argument leaves only the fresh kind-1012 entry.
     */
    public void setFilter(LaoObjekt filter) {
        filtrid.clear();
        LaoObjektiFiltriAbi.lisa(new LaoObjekt(1012), filtrid);
        if (filter != null)
            LaoObjektiFiltriAbi.lisa(filter, filtrid);
    }

    public ArrayList<InventuuriDokumendiRida> getKaubaRead(String kaubaID) {
        ArrayList<InventuuriDokumendiRida> loetud = new ArrayList<>();
        for (InventuuriDokumendiRida r : read)
            if (r.kaubaID.equalsIgnoreCase(kaubaID))
                loetud.add(r);
        return loetud;
    }

    /**
     * Null or empty addresses return an empty list without scanning. Matching uses Aadress.equals,
     * not plain string equality.
     */
    public ArrayList<InventuuriDokumendiRida> getAadressiRead(String aadress) {
        ArrayList<InventuuriDokumendiRida> loetud = new ArrayList<>();
        if (aadress == null || aadress.length() == 0)
            return loetud;
        for (InventuuriDokumendiRida r : read)
            if (Aadress.equals(aadress, r.aadress))
                loetud.add(r);
        return loetud;
    }

    public void setRead(ArrayList<InventuuriDokumendiRida> read) {
        this.read.clear();
        if (read != null)
            this.read.addAll(read);
    }

    /**
     * Returns false when there is no kind-1 filter or kaup is null. Otherwise the IDs are compared
     * without regard to case.
     */
    public boolean kasFiltriKaup(LaoObjekt kaup) {
        LaoObjekt filterKaup = LaoObjektiFiltriAbi.getFilter(1, filtrid);
        return filterKaup != null && kaup != null && filterKaup.ID.equalsIgnoreCase(kaup.ID);
    }
}
