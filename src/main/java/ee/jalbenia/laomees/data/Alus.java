package ee.jalbenia.laomees.data;

/**
 * Sisaldab alusega seonduvaid andmeid: ID, partiiID, partii numberi ja info, alusel olev kogus, joonkood, info
 */
public class Alus
{
  //väljad
  public String ID;
  public String partiiID;
  public String partiiInfo;
  public String aadress;
  public double kogus;
  public String joonkood;
  public String info;
  public int vajabKleebistamist;
  public boolean märgitud;

  /**
   * String fields start empty rather than null, so callers can use them without null checks.
   */
  public Alus()
  {
    ID = "";
    partiiID = "";
    partiiInfo = "";
    aadress = "";
    kogus = 0;
    joonkood = "";
    info = "";
    vajabKleebistamist = 0;
    märgitud = false;
  }

  /**
   * ID is stored as given and may be null. All other fields get the same defaults as the
   * no-argument constructor.
   */
  public Alus(String ID)
  {
    this.ID = ID;
    partiiID = "";
    partiiInfo = "";
    aadress = "";
    kogus = 0;
    joonkood = "";
    info = "";
    vajabKleebistamist = 0;
    märgitud = false;
  }
}
