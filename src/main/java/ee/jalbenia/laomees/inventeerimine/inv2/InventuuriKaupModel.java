/*
 * Holds the state of one inventory entry: the parameters it was opened with, the loaded item,
 * batch, units and pallet, and the weight or count read from barcodes. uusJoonkoodiSkänn folds
 * each scan into that state, and the view reads it back when it fills its fields.
 * kasSaabInventeerida reports whether both the item and its batch are loaded.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Partii;

import java.util.ArrayList;

public class InventuuriKaupModel {

    public String paramKaubaID;
    public String paramPartiiID;
    public String paramAadress;
    public String dokID;

    public Joonkood paramJoonkood;

    public ArrayList<Kaubaudchik> kaubaÜhikud;
    public Kaup  kaup;
    public Partii  partii;
    public LaoObjekt alusObjekt;

    public Double skännitudKaal;
    public Integer skännitudKogus;

    /**
     * Being static, it is shared by every model instance; the view writes it on save and reads it
     * in kuvaÜhikud to preselect that unit for the next item.
     */
    static Kaubaudchik valitudÜhik; // viimati valitud ühik jääb meelde järgmiseks kuvamiseks

    public void uusJoonkoodiSkänn(Joonkood joonkood) {
        if(joonkood != null) {
            // kauba triibikoodiskann??
            LaoObjekt k = joonkood.getLaoObjekt(1);
            // A scanned weight or count is taken only when the object of kind 1 on the barcode has
            // the same ID as paramKaubaID, so a label from another item is ignored.
            if( k != null
               && k.ID.compareTo(paramKaubaID) == 0) {
                // Only positive values overwrite, so a barcode without a weight keeps the weight
                // from an earlier scan.
                if(joonkood.getKaal() > 0) {
                    skännitudKaal = joonkood.getKaal();
                }
                if(joonkood.getKogus() > 0) {
                    skännitudKogus = joonkood.getKogus();
                }
            }
            // alus?
            if(joonkood.getLaoObjekt(3) != null) {
                alusObjekt = joonkood.getLaoObjekt(3);
            }
        }
    }

    /**
     * Depends only on the logged-in user's setting, not on the item.
     */
    public boolean kasKordajaKuva() {
        return Seaded.kasutaja.kasBambona();
    }

    public boolean kasSaabInventeerida() {
        return kaup != null && partii != null;
    }
}
