/*
 * Plain record of one placement order: item, source and target address, quantity, pallet and
 * display texts.
 */
package ee.jalbenia.laomees.data;

public class Paigutuskorraldus
{
    public String id = "";
    public String kaubaID = "";
    public String kirjeldus = "";
    public String algaadress = "";
    public String sihtaadress = "";
    public String lisainfo = "";

    public double kogus = 0d;

    public String värv = "";
    public String aluseID = "";

    public String filtreering = "";
    public String laomees = "";
    public String taustatekst = "";
}
