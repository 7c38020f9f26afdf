package ee.jalbenia.laomees.data;

/** Sisaldab filtri andmeid - tekst, valitud(true) */
public class Filter
{
  public String tekst;
  public boolean valitud; //true - see on valitud

  /**
   * A new filter always starts unselected.
   */
  public Filter(String tekst)
  {
    valitud = false;
    this.tekst = tekst;
  }

}
