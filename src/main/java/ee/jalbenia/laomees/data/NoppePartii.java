/*
 * Plain data holder for one batch-and-address candidate offered to a picking row. The only logic
 * is getTaaraKaal, which sums the weight of the attached tare entries.
 */
package ee.jalbenia.laomees.data;

import java.util.ArrayList;

public class NoppePartii
{
    /**
     * Levels for the int field sobivus, from 0 to 2; only these three values are defined here.
     */
    public static final int SOBIB_VAEVALT = 0;
    public static final int SOBIB_NORMAALSELT = 1;
    public static final int SOBIB_VÄGA = 2;

    public String partiiID = "";
    public String aadress = "";
    public String partiiInfo = "";
    public String parimEnne = "";
    public String noppeReaID = "";

    public double kogus = 0;

    public String värv = "";
    public String kaubaID = "";

    public Integer laius;
    public Integer kõrgus;
    public Integer pikkus;

    public Boolean aadressiTuvastusNõutud = null;
    public Double  kaubakodrdaja = null;

    public int sobivus;

    public String alus = "";
    public String seeriaNr = "";

    public boolean tuvastatud = false;

    public ArrayList<Taara> kaaluTaarad = null;

    public boolean ületarneKinnitatud = false;
    public boolean laomiinusKinnitatud = false;
    public boolean vajabKleebistamist = false;
    public boolean mõõdudKüsitud = false;

    /**
     * Adds kogus times kaal for each tare entry, so entries (2, 0.5) and (1, 1.2) give 2.2. A null
     * kaaluTaarad list gives 0.
     */
    public double getTaaraKaal()
    {
        double kaal = 0;
        if (kaaluTaarad != null) for (Taara taara : kaaluTaarad) kaal += taara.kogus * taara.kaal;
        return kaal;
    }
}
