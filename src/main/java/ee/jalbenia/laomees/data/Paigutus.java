/*
 * Placement row for moving a batch between addresses, with optional target batch, target address
 * and pallet. It supports shallow copies through clone.
 */
package ee.jalbenia.laomees.data;

public class Paigutus implements Cloneable
{
    public String partiiID = "";
    public String partiiInfo = "";
    public String aadress = "";
    public String aegumisKpv = "";
    public String kaubaID = "";
    public String kirjeldus = "";
    public String joonkood = "";
    public double kogus = 0.0d;
    public String värv = "";
    public String pakkeüksus = "";

    public String uusAlusekood = null;

    public boolean märgistatud = false;

    public String paigutuskorraldusID = null;

    public String sihtPartiiID = "";
    public String sihtAadress;
    public Alus aadressiAlus;


    public Paigutus()
    {

    }

    /**
     * Puts the given text into partiiInfo and leaves partiiID empty, so puudub() returns true for
     * such an object.
     */
    public Paigutus(String varundus)
    {
        partiiInfo = varundus;
    }

    /**
     * An empty partiiID marks a row that has no real batch behind it.
     */
    public boolean puudub()
    {
        return partiiID.isEmpty();
    }

    /**
     * Object.clone gives a field-by-field copy, so aadressiAlus and the strings are shared with
     * the original rather than duplicated.
     */
    @Override
    public Object clone()
    {
        Object objekt = null;
        try
        {
            objekt = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
        }
        return objekt;
    }

}
