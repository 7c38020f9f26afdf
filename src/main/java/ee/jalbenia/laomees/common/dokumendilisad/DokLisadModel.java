package ee.jalbenia.laomees.common.dokumendilisad;

import ee.jalbenia.laomees.data.DokLisaVue4li;

import java.util.ArrayList;

public class DokLisadModel {
    public String dokID;            //id dokumendi kannas
    public String pealkiri;         //kirjange siia dokumendi tähis, nt. 2004
    public String lisainfo;         //kirjange siia tarnija nimi ja veel midagi
    public ArrayList<DokLisaVue4li> väljad = new ArrayList<>(); //vormi väljad
    /**
     * Holds only fields the user changed in this session, one entry per nimetus. eelVastused keeps
     * what the server returned.
     */
    public ArrayList<DokLisaVue4li> vastused = new ArrayList<>(); //selles väljas märgid vastused

    public ArrayList<DokLisaVue4li> eelVastused = new ArrayList<>(); //varasemad vastused

    public DokLisadModel() {
    }

    public DokLisadModel(String dokID, String pealkiri, String lisainfo) {
        this.dokID = dokID;
        this.pealkiri = pealkiri;
        this.lisainfo = lisainfo;
    }

    public void salvestaVastusBool(DokLisaVue4li dokLisaVue4li, boolean vastusBool) {
        //see teeb kaks asja: leiab nime järgi lisamata välja, ja seab sellel vastuse
        DokLisaVue4li vastuseVäli = getVastuseVäli(dokLisaVue4li);
        vastuseVäli.vastusBool = vastusBool;
    }

    public void salvestaVastusInt(DokLisaVue4li dokLisaVue4li, Integer vastusInt) {
        //see teeb kaks asja: leiab nime järgi lisamata välja, ja seab sellel vastuse
        DokLisaVue4li vastuseVäli = getVastuseVäli(dokLisaVue4li);
        vastuseVäli.vastusInt = vastusInt;
    }

    public void salvestaVastusTekst(DokLisaVue4li dokLisaVue4li, String vastusTekst) {
        //see teeb kaks asja: leiab nime järgi lisamata välja, ja seab sellel vastuse
        DokLisaVue4li vastuseVäli = getVastuseVäli(dokLisaVue4li);
        vastuseVäli.vastusTekst = vastusTekst;
    }

    /**
     * Finds the answer by nimetus, or adds a new entry with only nimetus set. Every stored entry
     * needs a non-null nimetus, or equals throws.
     */
    private DokLisaVue4li getVastuseVäli(DokLisaVue4li dokLisaVue4li) {
        DokLisaVue4li vastuseVäli = null;
        for (DokLisaVue4li s : vastused) {
            if (s.nimetus.equals(dokLisaVue4li.nimetus)) {
                vastuseVäli = s; break;
            }
        }
        if (vastuseVäli == null) {
            vastuseVäli = new DokLisaVue4li();
            vastuseVäli.nimetus = dokLisaVue4li.nimetus;
            vastused.add(vastuseVäli);
        }
        return vastuseVäli;
    }

    /**
     * Returns null both when no earlier answer has that nimetus and when the stored value is null.
     */
    public Boolean getEelvastusBool(DokLisaVue4li dokLisaVue4li) {
        for (DokLisaVue4li s : eelVastused) {
            if (s.nimetus.equals(dokLisaVue4li.nimetus)) {
                return s.vastusBool;
            }
        }
        return null;
    }

    public String getEelvastusTekst(DokLisaVue4li dokLisaVue4li) {
        for (DokLisaVue4li s : eelVastused) {
            if (s.nimetus.equals(dokLisaVue4li.nimetus)) {
                return s.vastusTekst;
            }
        }
        return null;
    }

    public Integer getEelvastusInt(DokLisaVue4li dokLisaVue4li) {
        for (DokLisaVue4li s : eelVastused) {
            if (s.nimetus.equals(dokLisaVue4li.nimetus)) {
                return s.vastusInt;
            }
        }
        return null;
    }

    /**
     * Copies into the own list, clearing it first so that reloads do not pile up. Null input
     * leaves it empty.
     */
    public void setEelvastused(ArrayList<DokLisaVue4li> eelVastused) {
        this.eelVastused.clear();
        if (eelVastused != null) this.eelVastused.addAll(eelVastused);
    }

}
