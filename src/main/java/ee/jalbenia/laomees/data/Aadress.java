/*
 * Wraps one address string, with a case-insensitive static equals for address strings.
 */
package ee.jalbenia.laomees.data;

/** Sisaldab aadressi andmeid */
public class Aadress
{
  //väljad
  public String aadress;

  public Aadress(String aadress)
  {
    this.aadress = aadress;
  }

  public static boolean equals(String id1, String id2)
  {
    return id1 != null ? id1.equalsIgnoreCase(id2) : id2 == null;
  }

  @Override
  public String toString()
  {
    return aadress;
  }

  public boolean kasPassiiv()
  {
    boolean tagastaja = false;
    if (aadress.length() > 2)
    {
      String eemaldatud = aadress.substring(0, aadress.length() - 2);
      // Checks the third-from-last character: "A1205" trims to "A12", ends in "2", so true;
      // "A1005" gives false.
      if (!eemaldatud.substring(eemaldatud.length() - 1).equals("0"))
      {
        tagastaja = true;
      }
    }
    return tagastaja;
  }
}
