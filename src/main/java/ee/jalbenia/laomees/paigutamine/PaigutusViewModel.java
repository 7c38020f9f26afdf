/*
 * Holds the state of the placement form: the placement being made, its units, the entered quantity
 * in base units, an optional placement order, the scanned barcode, the pallet options and a
 * scanned pallet code. It also decides whether the pallet selection is acceptable, whether it is
 * mandatory, and whether a target address differs from the order.
 */
package ee.jalbenia.laomees.paigutamine;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Paigutuskorraldus;

import java.util.ArrayList;

public class PaigutusViewModel {
    public Paigutus paigutus;
    public ArrayList<Kaubaudchik> kaubaÜhikud;
    /**
     * Stored in base units; PaigutusView divides it by the size of the selected unit for display.
     */
    public double sisestusKogus = 0;
    public Paigutuskorraldus paigutuskorraldus;
    public Joonkood joonkood = null;
    public ArrayList<Alus> alusteValik = new ArrayList<>();
    public String alusekood = null;
    public boolean aluseKaup = false;
    public LaoObjekt aluseFilter;


    /**
     * The order's target address takes precedence over the placement's; with neither, the result
     * is "".
     */
    public String getSihtAadress() {
        String sihtAadress = "";
        if (this.paigutuskorraldus != null)
            sihtAadress = this.paigutuskorraldus.sihtaadress;
        else if (this.paigutus != null)
            sihtAadress = this.paigutus.sihtAadress;
        return sihtAadress;
    }


    /**
     * A null or empty input leaves the list empty, so selection is not mandatory. Otherwise a
     * blank Alus("") is inserted at index 0 of the caller's own list before it is copied, and that
     * blank entry fails kasAadressiAluseValikKorras.
     */
    public void setAlusteValik(ArrayList<Alus> alused) {

        alusteValik.clear();

        if (alused == null || alused.size() <= 0)
            return;

        alused.add(0, new Alus(""));
        alusteValik.addAll(alused);
    }


    /**
     * Accepts a pallet with a non-empty ID, a scanned pallet code, or any input at all when
     * selection is not mandatory.
     */
    public boolean kasAadressiAluseValikKorras(Alus alus) {
        return (alus != null && alus.ID.length() > 0) || alusekood != null || !kasAluseValikKohustuslik();
    }


    public boolean kasAluseValikKohustuslik() {
        return Seaded.kasutaja.kasMobec() && alusteValik.size() > 0;
    }


    public boolean kasAadressiAluseValik() {
        return (Seaded.kasutaja.kasMobec() || Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasStarkLogistics() || Seaded.kasutaja.kasKMA());
    }


    /**
     * True only when the order has a non-blank target address that Aadress.equals finds different
     * from the given one.
     */
    public boolean kasSihtAadressErinebKorraldusest(String sihtaadress) {
        return paigutuskorraldus != null && paigutuskorraldus.sihtaadress != null && paigutuskorraldus.sihtaadress.trim().length() > 0 &&
            !Aadress.equals(this.paigutuskorraldus.sihtaadress, sihtaadress);
    }


    /**
     * Only used for pallet-based goods. Takes the barcode of the barcode's level-3 object if there
     * is one; if the barcode resolved to no objects, the search code itself is used; otherwise the
     * result is null.
     */
    public String getAlusekoodJoonkoodist(Joonkood joonkood) {

        String alusekood = null;

        if (joonkood != null && aluseKaup) {
            if (joonkood.getLaoObjekt(3) != null)
                alusekood = joonkood.getLaoObjekt(3).joonkood;
            else if (joonkood.getLaoObjektid().size() == 0)
                alusekood = joonkood.getOtsinguKood();
        }

        return alusekood;
    }
}
