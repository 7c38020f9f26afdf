package ee.jalbenia.laomees.inventeerimine;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class InventuuriKaupModel {
    /**
     * This is static, so it is shared by all model instances.
     */
    static Kaubaudchik valitudÜhik;

    /**
     * Käivitamise parameetrid
     */
    public Joonkood paramJoonkood;
    public String dokID; // dokumendi ID
    public String reaID; // dokumendirea ID
    public String aadress; // Aadress, mille järgi valitakse kuvatav rida

    /**
     * Skännitud joonkoodist saadud väärtused
     */
    public Integer skännitudKogus;
    public Double skännitudKaal;
    public LaoObjekt alusObjekt;

    /**
     * Serveri vastused
     */
    public ArrayList<Kaubaudchik> kaubaÜhikud;
    public InventuuriDokumendiRida dokRida;

    public void uusJoonkoodiSkänn(Joonkood skänn) {
        // Before a row is loaded, a scan records nothing, not even the alus.
        if (dokRida == null || skänn == null)
            return;

        // kui skännitud kauba kood vastab inventeeritavale kaubale, siis salvestame skännitud koguse
        LaoObjekt kaup = skänn.getLaoObjekt(1);
        if (kaup != null && kaup.ID.compareTo(dokRida.kaubaID) == 0) {
            // Weight and count are stored independently. A scan without one keeps the earlier
            // value.
            if (skänn.getKaal() > 0)
                skännitudKaal = skänn.getKaal();
            if (skänn.getKogus() > 0)
                skännitudKogus = skänn.getKogus();
        }

        // aluse skänni korral jätame aluse meelde
        LaoObjekt lõige = skänn.getLaoObjekt(3);
        if (lõige != null)
            alusObjekt = skänn.getLaoObjekt(3);
    }

    /**
     * Arvutab inventuuriks puuduva koguse teisendatuna valitud ühikusse
     * @param vajalikÕhik Ühik, milles tagastakse kogus
     * @return puuduv kogus või null kui puudub
     */
    public Double getKogusVeelVaja(Kaubaudchik vajalikÕhik) {
        if (dokRida == null || dokRida.kogusVaja == null)
            return null;

        // Example: need 10, counted 4, unit kogus 2 gives 3. The result is negative when more was
        // counted than needed.
        double kogus = dokRida.kogusVaja - dokRida.kogusLoetud;
        // A missing unit or a zero factor leaves the result in base units.
        if (vajalikÕhik != null && vajalikÕhik.kogus != 0)
            kogus = kogus / vajalikÕhik.kogus;
        return kogus;
    }

    public void setDokRida(InventuuriDokumendiRida dokRida, Joonkood joonkood) {
        this.dokRida = dokRida;
        // Values from the launch barcode are applied again to each newly set row.
        uusJoonkoodiSkänn(joonkood);

    }

    /**
     * Kas kordajat kuvatakse
     * @return true, kui kordaja kuvatakse
     */
    public boolean kasKordajaKuva() {
        return Seaded.kasutaja.kasBambona();
    }
}
