/*
 * Holds a goods group name and its parent group's name; toString shows only the group.
 */
package ee.jalbenia.laomees.data;

public class Kaubagrupp
{
    public String grupp;
    public String ülemGrupp;

    public Kaubagrupp(String pGrupp, String pÜlemgrupp)
    {
        grupp = pGrupp;
        ülemGrupp = pÜlemgrupp;
    }

    @Override
    public String toString()
    {
        return grupp;
    }
}
