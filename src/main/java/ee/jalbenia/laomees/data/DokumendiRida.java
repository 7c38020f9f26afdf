package ee.jalbenia.laomees.data;

import java.util.Date;

/**
 * klass sisaldab dokumendi rida
 */
public class DokumendiRida
{

  //väljad
  public String id;
  public String dokID;
  public String kaubaID;
  public String nimetus;
  public String partii;
  public String parimEnne;
  public String aadress;
  public Date parimEnneDate;
  public double kogus;
  public String värv;
  public int kleebistatav;
  public int partiiArvestus;
  public String htmlInfo;
  public Double loetudkogus; //mitu on juba loetud seni lugeja all
  public String suurÜhik; //suurem ühik
  public double suurÜhikKordaja; //suuremas ühikus olev kordaja
  public String filtreering;

  public DokumendiRida()
  {
    id = "";
    dokID = "";
    kaubaID = "";
    nimetus = "";
    partii = "";
    parimEnne = "";
    aadress = "";
    parimEnneDate = null;
    kogus = 0;
    värv = "";
    kleebistatav = 0;
    partiiArvestus = 0;
    htmlInfo = "";
    // Boxed so it can stay null, which is distinct from a count of 0.
    loetudkogus = null;
    suurÜhik = "";
    suurÜhikKordaja = 0;
    filtreering = "";
  }

  /** tagastab true kui sisaldab suuremat ühikut */
  public boolean kasSuuremÜhikOlemas()
  {
    // All three conditions are needed. Rows built by the constructor have an empty unit and a
    // factor of 0, so they return false.
    return suurÜhik != null && suurÜhik.length() > 0 && suurÜhikKordaja != 0;
  }
}
