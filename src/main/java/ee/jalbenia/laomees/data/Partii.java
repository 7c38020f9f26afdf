/*
 * Batch record whose toString picks the first non-empty of info, parimEnne and id.
 */
package ee.jalbenia.laomees.data;

public class Partii
{
    public String id = "";
    public String info = "";
    public String parimEnne = "";
    public String värv = "";

    public Partii()
    {
    }

    public Partii(String id, String info, String parimEnne, String värv)
    {

        this.id = id;
        this.info = info;
        this.parimEnne = parimEnne;
        this.värv = värv;
    }

    /**
     * Fallback order: with info "" and parimEnne "2024-05" the result is "2024-05"; if both are
     * empty, id is returned. Null fields are not handled, because length() is called on them.
     */
    @Override
    public String toString()
    {
        String teave = this.info;
        if (teave.length() == 0) teave = this.parimEnne;
        if (teave.length() == 0) teave = this.id;
        return teave;
    }
}
