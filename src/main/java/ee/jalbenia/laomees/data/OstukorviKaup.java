/*
 * One basket row, linked to its basket through ostukorviID, with batch, address, reason id and
 * price.
 */
package ee.jalbenia.laomees.data;

public class OstukorviKaup
{
    public String id = "";
    public String ostukorviID = "";
    public double kogus = 0d;
    public String aadress = "";
    public String partiiID = "";
    public String lisainfo = "";
    
    public String ostuPõhjuseID = "";
    public double hind = 0d;
    
    /**
     * Stays null until a Kaup object is attached.
     */
    public Kaup kaup = null;
}
