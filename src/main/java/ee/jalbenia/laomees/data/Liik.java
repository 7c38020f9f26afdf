package ee.jalbenia.laomees.data;

/**
 * Plain holder: strings default to "" and both flags to false.
 */
public class Liik {
    public String id = "";
    public String nimetus = "";
    public boolean kliendiValik = false;
    public boolean laoValik = false;
}
