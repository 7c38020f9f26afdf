/*
 * Id and description pair whose toString returns kirjeldus, for display in lists.
 */
package ee.jalbenia.laomees.data;

public class Probleem
{
    public String id = "";
    public String kirjeldus = "";

    @Override
    public String toString()
    {
        return kirjeldus;
    }
}
