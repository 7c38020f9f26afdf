/*
 * Describes a unit of goods by name, quantity (default 1) and barcode, and classifies the unit
 * with case-insensitive checks on its name.
 */
package ee.jalbenia.laomees.data;

public class Kaubaudchik
{
    public String Nimetus = "";
    public double kogus = 1;
    public String joonkood = "";

    public Kaubaudchik(){}

    public Kaubaudchik(String pNimetus, double pKogus, String pJoonkood)
    {
        Nimetus = pNimetus;
        kogus = pKogus;
        joonkood = pJoonkood;
    }
    public boolean kasKaaluÜhik(){
        return Nimetus.toLowerCase().contains("kg");

    }
    /**
     * True for weight, volume, length and area unit names, or for any name ending in a comma. The
     * non-short-circuit | evaluates every test.
     */
    public boolean kasKomakohagaÜhik(){
        return false
                | Nimetus.toLowerCase().contains("kg")
                | Nimetus.equalsIgnoreCase("l")
                | Nimetus.equalsIgnoreCase("dl")
                | Nimetus.equalsIgnoreCase("ml")
                | Nimetus.equalsIgnoreCase("ul")
                | Nimetus.equalsIgnoreCase("m")
                | Nimetus.equalsIgnoreCase("jm")
                | Nimetus.equalsIgnoreCase("cm")
                | Nimetus.equalsIgnoreCase("m2")
                | Nimetus.endsWith(",")
        ;
    }

    public boolean kasAlus() {
        return Nimetus.toLowerCase().contains("alus");
    }

    /**
     * Names starting with "kg-" count as tare-weight units, and they also pass kasKaaluÜhik
     * because they contain "kg".
     */
    public boolean kasKaalutaaraÜhik() {
        return Nimetus.toLowerCase().startsWith("kg-");
    }
}
