/*
 * Holds the labelling screen's state: the chosen job as a key/description entry from the user's
 * etikettimised map, the selected placement, the cached placement, dimension and tare lists, and
 * the active item. Setters refill the same list objects instead of replacing them, so the fields
 * keep their identity across reloads. The labelling address is built from the job key and the user
 * id.
 */
package ee.jalbenia.laomees.paigutamine;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.Muf5uf5t;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Taara;

import java.util.ArrayList;
import java.util.Map;

public class EtikettimineModel {
    Map.Entry<String, String> etikettimine = null;
    public Paigutus paigutus;
    ArrayList<Paigutus> endaPaigutused = new ArrayList<>();
    ArrayList<Muf5uf5t> mõõdud = new ArrayList<>();
    ArrayList<Taara> taara = new ArrayList<>();
    Kaup aktiivneKaup = null;

    public void setEndaPaigutused(ArrayList<Paigutus> paigutused) {
        endaPaigutused.clear();
        endaPaigutused.addAll(paigutused);
    }

    /**
     * With exactly one job it is preselected, so the fragment skips the picker.
     */
    public EtikettimineModel() {
        if (Seaded.kasutaja.etikettimised.size() == 1)
        etikettimine = Seaded.kasutaja.etikettimised.entrySet().iterator().next();
    }

    public void setMõõdud(ArrayList<Muf5uf5t> mõõdud) {
        this.mõõdud.clear();
        this.mõõdud.addAll(mõõdud);
    }

    public ArrayList<Muf5uf5t> getMõõdud() {
        return mõõdud;
    }

    public void setTaara(ArrayList<Taara> taara) {
        this.taara.clear();
        this.taara.addAll(taara);
    }

    /**
     * Job key, or "KLEEPIJA_" when no job is chosen, followed by the user id; for example key "X"
     * and user id 12 give "X12".
     */
    public String getKleepimiseAadress() {
        return "" + (etikettimine != null?etikettimine.getKey():"KLEEPIJA_") + Seaded.kasutaja.id;
    }

    /**
     * Order follows the map's entry iteration, which is the order the picker shows.
     */
    public String[] getEtikettimisteKirjeldused() {
        ArrayList<String> kirjeldused = new ArrayList<>();
        for (Map.Entry<String, String> etikettimine : Seaded.kasutaja.etikettimised.entrySet())
            kirjeldused.add(etikettimine.getValue());

        return kirjeldused.toArray(new String[kirjeldused.size()]);
    }

    public Map.Entry<String, String> getEtikettimine(String kirjeldus) {
        for (Map.Entry<String, String> etikettimine : Seaded.kasutaja.etikettimised.entrySet())
            if (etikettimine.getValue().equals(kirjeldus))
                return etikettimine;
        return null;
    }

    /**
     * False until an active item is known.
     */
    public boolean kasKaalukaup() {
        return aktiivneKaup != null && aktiivneKaup.kasKaalukaup();
    }
}
