/*
 * Plain record of one picking: row, address, batch and quantity.
 */
package ee.jalbenia.laomees.data;

public class Noppimine
{
    public String id = "";
    public String reaID = "";
    public String aadress = "";
    public String partii = "";
    public double kogus = 0d;

}
