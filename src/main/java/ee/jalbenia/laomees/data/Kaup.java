/*
 * Holds one stock item's data in public fields that callers fill in directly. Building an item
 * always preloads two choice lists: six year strings in variandid1 and 41 formatted amounts in
 * variandid2. kasKaalukaup reads only the unit field.
 */
package ee.jalbenia.laomees.data;

import ee.jalbenia.laomees.Util;

import java.util.ArrayList;

public class Kaup {
    public String id = "";
    public String joonkood = "";
    public String nimetus = "";
    public double hetkeseis = 0;
    public double hind = 0;
    public int kleebistatav = 0;
    public int partiiarvestus = 0;
    public boolean põhjuseValik = false;
    public int variantkaup = 0;
    public double vaikimisiKogus = 0;
    public ArrayList<String> variandid1 = new ArrayList<>();
    public ArrayList<String> variandid2 = new ArrayList<>();
    public String ühik = "";

    public boolean aluseKaup = false;

    public Kaup() {
        variandid1.add("2015");
        variandid1.add("2016");
        variandid1.add("2017");
        variandid1.add("2018");
        variandid1.add("2019");
        variandid1.add("2020");

        // 10.0 ... 30.0 sammuga 0.5
        for (int i = 0; i <= 40; i++) {
            // i runs from 0 to 40 inclusive, so there are 41 entries. For example, i = 1 gives
            // 10.5 and i = 40 gives 30.0.
            variandid2.add(Util.numberKogusFormat.format(10.0 + 0.5 * i));
        }
    }

    // kaalukaup on see, mille ühik sisaldab "kg"
    public boolean kasKaalukaup() {
        // The unit is lowercased before the check, so "KG" and "Kg/m" both count. A null unit
        // gives false instead of failing.
        return ühik != null && ühik.toLowerCase().contains("kg");
    }

}
