/*
 * Keeps a list of text filters, each of which can be selected, and tests merchant codes against
 * the selected ones. setFiltreeringud rebuilds the list from comma-separated strings while
 * carrying over which texts were selected, and kasSobibFiltriga then matches a code by substring
 * against only the selected filters.
 */
package ee.jalbenia.laomees.common;

import ee.jalbenia.laomees.data.Filter;

import java.util.ArrayList;

public class FiltriHaldur {

    /**
     * Public and also returned as is by getFiltrid, so changes to valitud made through either
     * reach kasSobibFiltriga.
     */
    public ArrayList<Filter> filtrid = new ArrayList<>();

    public FiltriHaldur() {
    }

    private ArrayList<Filter> getValitudFiltrid() {
        ArrayList<Filter> valitudFiltrid = new ArrayList<>();
        for (Filter filter: filtrid) {   // valitud filtrid
            if (filter.valitud) {
                valitudFiltrid.add(filter);
            }
        }
        return valitudFiltrid;
    }

    public boolean kasSobibFiltriga(String kaupmeesKood) {
        ArrayList<Filter> filtrid = getValitudFiltrid();
        // With nothing selected every code passes.
        if (filtrid.size() == 0) {
            return true;
        }
        for (Filter fil: filtrid) {   // sätestatud filtrid yle käia
            // Substring match: a selected filter "AB" accepts the code "XABY".
            if (kaupmeesKood.contains(fil.tekst)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Filter> getFiltrid() {
        return filtrid;
    }

    private boolean kasLeidubFilter(String filter, ArrayList<Filter> ff) {
        // kontrollib, kas filter asub filtrite nimekirjas
        for (Filter nf: ff) {
            if (filter.equals(nf.tekst)) {
                return true;
            }
        }
        return false;
    }

    public void setFiltreeringud(ArrayList<String> filtreeringud) {
        // Taken before clear so the selection survives the rebuild; read after clear it would
        // always be empty.
        ArrayList<Filter> vanadFiltrid = getValitudFiltrid();
        filtrid.clear();
        for (String str : filtreeringud) {
            String[] osad = str.split(",");
            for (String fil: osad) {
                String filtertekst = fil.trim();
                // Input "a, b,,a" yields filters a and b: blanks are skipped and the repeated a is
                // dropped.
                if (filtertekst.length() == 0)
                    continue;
                if (kasLeidubFilter(filtertekst, filtrid)) {
                    continue;
                }
                Filter filter = new Filter(filtertekst);
                // Selected again only if the exact trimmed text was selected before.
                filter.valitud = kasLeidubFilter(filtertekst, vanadFiltrid);
                filtrid.add(filter);
            }
        }
    }
}
