package ee.jalbenia.laomees.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * klass sisaldab inventuuri dokumendi rida
 */
public class InventuuriDokumendiRida
{

  //väljad
  public String id;
  public String dokID;
  public String kaubaID;
  public String nimetus;
  public String joonkood;
  public String aadress;
  public String alusekood;
  public String parimEnne;
  public Date parimEnneDate;
  public String partiiID;
  public String partiiInfo;
  public Double kogusVaja; //mitu peaks olema (vastavalt lugemistele)
  public double kogusLoetud; //mitu on juba loetud seni lugeja all
  public boolean koondrida;
  public String värv;
  public ArrayList<DokumendiRida> lugemised; // rida alla kuulub lugemised

  /**
   * lugemised is not created here and stays null, so the list must be created before adding
   * readings.
   */
  public InventuuriDokumendiRida()
  {
    id = "";
    dokID = "";
    kaubaID = "";
    nimetus = "";
    joonkood = "";
    aadress = "";
    alusekood = "";
    parimEnne = "";
    parimEnneDate = null;
    partiiID = "";
    partiiInfo = "";
    // Boxed so that "not yet known" stays null and is distinct from a required count of 0.
    kogusVaja = null;
    kogusLoetud = 0;
    koondrida = false;
    värv = "";
  }
}
