/*
 * Holds the state of the basket-item screen: the basket, the item, any scanned code and the
 * OstukorviKaup being edited. It decides from the user settings in Seaded whether the screen is
 * offline and whether it takes a price.
 */
package ee.jalbenia.laomees.ostumees;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.Ostukorv;
import ee.jalbenia.laomees.data.OstukorviKaup;
import ee.jalbenia.laomees.data.Paigutus;

public class OstukorviKaupViewModel {
    public Ostukorv ostukorv;
    public Kaup kaup;
    public Joonkood joonkood;
    public OstukorviKaup ostukorviKaup;

    public OstukorviKaupViewModel(Ostukorv ostukorv, Kaup kaup, Joonkood joonkood) {
        this.ostukorv = ostukorv;
        this.kaup = kaup;
        this.joonkood = joonkood;
        this.ostukorviKaup = new OstukorviKaup();
        this.ostukorviKaup.kaup = kaup;
        // The quantity starts at the item's default when that is above 0, or 1 otherwise. Online,
        // a scanned weight above 0 wins over a scanned count; for example, weight 0.75 and count 2
        // give 0.75.
        ostukorviKaup.kogus = kaup.vaikimisiKogus > 0.0 ? kaup.vaikimisiKogus : 1.0;
        if (kaup != null && !kasOffline())
        {
            if (joonkood != null)
            {
                if (joonkood.getKaal() > 0)
                    ostukorviKaup.kogus = joonkood.getKaal();
                else if (joonkood.getKogus() > 0)
                    ostukorviKaup.kogus = joonkood.getKogus();
            }
        }

    }

    public boolean kasSaabSalvestada()
    {
        // Saving needs a nonzero quantity and, online, a non-empty lot id. For example, quantity 2
        // with no lot is refused online but allowed offline.
        return ostukorviKaup.kogus != 0 & ((ostukorviKaup.partiiID != null && ostukorviKaup.partiiID.length() > 0) || kasOffline());
    }

    public boolean kasOffline()
    {
        // ostumees == 2 means offline mode
        return (Seaded.kasutaja != null) && (Seaded.kasutaja.ostumees == 2);
    }

    public void setPaigutus(Paigutus paigutus)
    {
        ostukorviKaup.aadress = paigutus.aadress;
        ostukorviKaup.partiiID = paigutus.partiiID;
    }

    public boolean kasHinnaSisestus() {return Seaded.kasutaja.kasFifaa();}
}
