/*
 * State for the placement screen: the grab-mode flag, a copy of the displayed orders and a copy of
 * the user's own placements. The setters replace the list contents in place, so the fields keep
 * the same list objects. The lookups scan the order list linearly and return the first match.
 */
package ee.jalbenia.laomees.paigutamine;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Paigutuskorraldus;

import java.util.ArrayList;

public class AlustePaigutamineModel {
    /**
     * Starts in grab mode until the fragment's display logic changes it.
     */
    boolean olekHaaramine = true;
    ArrayList<Paigutuskorraldus> kuvatudKorraldused = new ArrayList<>();
    ArrayList<Paigutus> endaPaigutused = new ArrayList<>();


    public void setKuvatudKorraldused(ArrayList<Paigutuskorraldus> korraldused) {
        this.kuvatudKorraldused.clear();
        this.kuvatudKorraldused.addAll(korraldused);
    }

    public void setEndaPaigutused(ArrayList<Paigutus> paigutused) {
        this.endaPaigutused.clear();
        this.endaPaigutused.addAll(paigutused);
    }

    public boolean kasOnEndaKorraldusi() {
        for(Paigutuskorraldus kor: kuvatudKorraldused) {
            // An order counts as the user's own when its laomees equals Seaded.kasutaja.id. A null
            // laomees never matches.
            if (Seaded.kasutaja.id.equals(kor.laomees)) return true;
        }
        return false;
    }

    public Paigutuskorraldus getEndaKorraldus(String pakkeüksus) {
        for(Paigutuskorraldus kor: kuvatudKorraldused) {
            // Returns the first order that is both the user's own and for this pallet, or null.
            if (Seaded.kasutaja.id.equals(kor.laomees) && kor.aluseID.equals(pakkeüksus)) return kor;
        }
        return null;
    }

    public Paigutuskorraldus getKorraldus(String pakkeüksus) {
        for(Paigutuskorraldus kor: kuvatudKorraldused) {
            if (kor.aluseID.equals(pakkeüksus)) return kor;
        }
        return null;
    }

    // sihtaadress on teada ainult siis, kui tõstukil on täpselt üks alus
    public String getSihtaadress() {
        // With zero, or with two or more, own placements the result is "". With one pallet whose
        // order is not in the displayed list it is also "".
        if (endaPaigutused.size() == 1) {
            Paigutuskorraldus korraldus = getKorraldus(endaPaigutused.get(0).pakkeüksus);
            return (korraldus != null) ? korraldus.sihtaadress : "";
        }
        return "";
    }
}
