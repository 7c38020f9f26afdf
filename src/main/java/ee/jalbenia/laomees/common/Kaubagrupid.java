/*
 * Holds a flat list of product groups, each naming its parent code, and derives one level of the
 * hierarchy at a time.
 */
package ee.jalbenia.laomees.common;

import ee.jalbenia.laomees.data.Kaubagrupp;

import java.util.ArrayList;

public class Kaubagrupid {

    ArrayList<Kaubagrupp> grupid = new ArrayList<>();

    public Kaubagrupid() {
    }

    public void set(ArrayList<Kaubagrupp> gruppiSisu) {
        // The given list is kept, not copied, so clear empties the caller's list too.
        grupid = gruppiSisu;
    }

    public ArrayList<Kaubagrupp> getAlamGrupid(Kaubagrupp ylemGrupp) {
        ArrayList<Kaubagrupp> alamGrupid = new ArrayList<>();
        for (Kaubagrupp g: grupid) {
            // With no parent, one entry per distinct ülemGrupp is built: groups a1 and a2 under A
            // and b1 under B give two rows, built from A and B.
            if (ylemGrupp == null) {
                Kaubagrupp esimeneTase = new Kaubagrupp(g.ülemGrupp, "");
                if (!kasSisaldabGruppi(alamGrupid, g.ülemGrupp)) {
                    alamGrupid.add(esimeneTase);
                }
            } else if (ylemGrupp.grupp.equals(g.ülemGrupp)) {
                if (!kasSisaldabGruppi(alamGrupid, g.grupp)) {
                    alamGrupid.add(g);
                }
            }
        }
        return alamGrupid;
    }

    private boolean kasSisaldabGruppi(ArrayList<Kaubagrupp> esitatud, String kood) {
        for (Kaubagrupp g: esitatud) {
            if (g.grupp.equals(kood)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        grupid.clear();
    }

}
