/*
 * Static helpers for a list of warehouse-object filters in which lisa keeps one filter per liik,
 * treating liik 1 and 1013 as the same slot. getFiltrid builds such a list from a scanned barcode,
 * lisa adds or replaces one entry, and getFilter looks one up.
 */
package ee.jalbenia.laomees.common;

import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class LaoObjektiFiltriAbi {

    public static void lisa(LaoObjekt lo, ArrayList<LaoObjekt> filtrid) {
        // kontrollid enda eest, et filter oleks lisatud ainult ühe korra
        for (LaoObjekt f: filtrid) {
            boolean rentnikLabelFilter =
                (lo.liik == 1 && f.liik == 1013)
                || (lo.liik == 1013 && f.liik == 1);
            // Only the first matching filter is removed; the break also ends the loop before the
            // list changes under the iterator.
            if (f.liik == lo.liik || rentnikLabelFilter) {
                filtrid.remove(f);
                break;
            }
        }
        filtrid.add(lo);
    }

    public static LaoObjekt getFilter(int liik, ArrayList<LaoObjekt> filtrid) {
        for (LaoObjekt lo: filtrid) {
            // Exact liik only: asking for 1 does not return a 1013 filter.
            if (lo.liik == liik) {
                return lo;
            }
        }
        return null;
    }

    public static ArrayList<LaoObjekt> getFiltrid(Joonkood joonkood) {
        ArrayList<LaoObjekt> filtrid = new ArrayList<>();
        // Several liik 1 objects plus a known search code give one 1013 filter built from that
        // code in their place.
        if (joonkood.getLaoObjektid(1).size() > 1 && joonkood.getOtsinguKood() != null) {
            // mitu liigi 1 objekti, kuid otsingukood on teada
            LaoObjekt filterRentnik = new LaoObjekt(1013, joonkood.getOtsinguKood());
            filterRentnik.joonkood = joonkood.getOtsinguKood();
            filtrid.add(filterRentnik);
        } else if (joonkood.getLaoObjekt(1) != null) {
            filtrid.add(joonkood.getLaoObjekt(1));
        }
        // Liik 2 is left out whenever liik 3 is present.
        if (joonkood.getLaoObjekt(2) != null
                && joonkood.getLaoObjekt(3) == null) {
            filtrid.add(joonkood.getLaoObjekt(2));
        }
        if (joonkood.getLaoObjekt(3) != null) {
            filtrid.add(joonkood.getLaoObjekt(3));
        }
        if (joonkood.partiiNr != null && joonkood.partiiNr.length() > 0) {
            LaoObjekt partiiFilter = new LaoObjekt(8);  // partii nr
            partiiFilter.joonkood = joonkood.partiiNr;
            filtrid.add(partiiFilter);
        }
        return filtrid;
    }

}
