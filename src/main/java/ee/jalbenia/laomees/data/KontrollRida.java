/*
 * Holds one check row: expected and checked amounts, a problem text and a typed value. The
 * optional bounds min and max drive both the hint text from getLisainfo and the range test in
 * kasViga. The barcode field may hold several codes joined by semicolons.
 */
package ee.jalbenia.laomees.data;

import ee.jalbenia.laomees.Util;

public class KontrollRida {
    public static final int LIIK_VAIKIMISI = 0;
    public static final int LIIK_ARV = 1;
    public static final int LIIK_TEKST = 2;
    public static final int LIIK_CHECK = 3;

    public String id = "";
    public String kaubaID = "";
    public String kirjeldus = "";
    public String joonkood = "";
    public double kogusVaja = 0;
    public double kogus = 0; //kontrollitud kogus
    public double praak = 0;
    public boolean olek = false;
    public String probleem = "";
    public String probleemiKirjeldus = ""; // sisestatud probleemi tekst
    public int liik = LIIK_VAIKIMISI;
    public Double min = null;
    public Double max = null;
    public String väärtus;


    /**
     * Splits the stored field on ';' and needs an exact, case-sensitive match. For example,
     * "123;456" matches "456" but not "45".
     */
    public boolean kasSisaldabJoonkoodi(String joonkood) {
        for (String jkood : this.joonkood.split(";")) {
            if (jkood.equals(joonkood)) {
                return true;
            }
        }
        return false;
    }

    public String getLisainfo() {
        String str = "";
        // Only numeric rows get a hint, and the dots appear when at least one bound is set. With
        // min 1 and max 5 the result is "1...5", with only min it is "1...", and with only max it
        // is "...5".
        if (liik == LIIK_ARV) {
            if (min != null) str += Util.numberKogusFormat.format(min);
            if (min != null || max != null) str += "...";
            if (max != null) str += Util.numberKogusFormat.format(max);
        }
        return str;
    }

    public boolean kasViga() {
        try {
            boolean viga = false;
            // A null bound skips its own check. If the value cannot be parsed, the catch below
            // returns false, so an unreadable entry is never reported as out of range. For
            // example, min 2 and value "1" gives true.
            if (min != null && Util.parseKogus(väärtus) < min) viga = true;
            if (max != null && Util.parseKogus(väärtus) > max) viga = true;
            return viga;
        } catch (Exception e) {
            return false;
        }
    }
}
