/*
 * Holds the state of the stock-entry screen: a private copy of the placement, the initial
 * quantity, the last scan, and the unit and lot lists that the fragment fills. Each getter returns
 * an empty string when no placement is set, so the view can bind an empty model before the real
 * one arrives.
 */
package ee.jalbenia.laomees.laoseis;

import android.text.Html;

import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Partii;

import java.util.ArrayList;

public class LaoseisuSisestusModel {
    public Paigutus paigutus = null; // paigutus, mida kasutatakse kuvaseisundina
    public double kogus; // algkogus
    public Joonkood joonkood;
    public ArrayList<Kaubaudchik> kaubaÜhikud = new ArrayList<Kaubaudchik>();
    public ArrayList<Partii> partiid = new ArrayList<Partii>();

    public LaoseisuSisestusModel(Paigutus paigutus, double kogus) {
        if (paigutus != null) {
            // Later edits, such as the date picker setting aegumisKpv, change only this copy.
            Paigutus p = new Paigutus(); // peab tegema koopia originaalist
            p.kaubaID = paigutus.kaubaID;
            p.partiiID = paigutus.partiiID;
            p.partiiInfo = paigutus.partiiInfo;
            p.aadress = paigutus.aadress;
            p.kogus = paigutus.kogus;
            p.aegumisKpv = paigutus.aegumisKpv;
            p.kirjeldus = paigutus.kirjeldus;
            p.joonkood = paigutus.joonkood;
            p.sihtPartiiID = paigutus.sihtPartiiID;
            p.sihtAadress = paigutus.sihtAadress;
            this.paigutus = p;
            // With a null placement, kogus stays 0.0 and every getter falls back to an empty
            // value.
            this.kogus = kogus;
        }
    }

    public String getKogusStr() {
        // Formats the model's initial quantity, not paigutus.kogus.
        return paigutus != null ? Util.numberKogusFormat.format(kogus) : "";
    }

    public String getKirjeldus() {
        // The description is HTML and is converted to plain text for display.
        return paigutus != null ? String.valueOf(Html.fromHtml(paigutus.kirjeldus)) : "";
    }

    public String getJoonkood() {
        return paigutus != null ? paigutus.joonkood : "";
    }

    public String getPartiiInfo() {
        return paigutus != null ? paigutus.partiiInfo : "";
    }

    public String getAadress() {
        return paigutus != null ? paigutus.aadress : "";
    }

    public String getAegumisKpv() {
        return paigutus != null ? paigutus.aegumisKpv : "";
    }

    public boolean kasPartiiValik() {
        // A lot must be picked when a placement is set and its lot ID is null or empty.
        return paigutus != null && (paigutus.partiiID == null || paigutus.partiiID.length() == 0);
    }

}
