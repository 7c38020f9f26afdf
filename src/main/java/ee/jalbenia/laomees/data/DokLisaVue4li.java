/*
 * Plain holder for a name, a choice list and three answer fields; with no constructor, each field
 * starts null.
 */
package ee.jalbenia.laomees.data;

import java.util.ArrayList;

public class DokLisaVue4li
{
  public String nimetus;
  public ArrayList<String> vastusValik; //vastusvalikud nimekiri
  public String vastusTekst;
  public Integer vastusInt;
  public Boolean vastusBool;
}
