/*
 * Holds the document, its reading rows and the active filters; filterParam only seeds filters
 * through newInstance. setRead refills the same list object, so the adapter bound to it keeps
 * pointing at current data.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

/**
 * inventuuri dokumendi lugemiste haldamiseks
 */
public class InventuuriLugemisedModel {
    public InventuuriDokument dokument;

    public ArrayList<InventuuriDokumendiRida> read = new ArrayList<>();
    public ArrayList<LaoObjekt> filtrid = new ArrayList<>();
    public InventuuriDokumendiRida filterParam;

    /**
     * uue andmemassiivi laadimine
     */
    public void setRead(ArrayList<InventuuriDokumendiRida> read) {
        this.read.clear();
        // A null argument leaves the list empty.
        if(read != null) { this.read.addAll(read); }
    }
}
