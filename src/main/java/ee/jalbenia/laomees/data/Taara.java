package ee.jalbenia.laomees.data;

/**
 * A tare (container or packaging) with its weight, and how many of it are counted.
 */
public class Taara implements Cloneable
{
    public String id = "";
    public String nimetus = "";
    public int kogus = 0;
    public double kaal = 0.0d;
    public String värv = "";

    public Taara(String id, String nimetus)
    {
        super();
        this.id = id;
        this.nimetus = nimetus;
    }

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
