package ee.jalbenia.laomees.data;

/**
 * klass sisaldab Dokumendinimekirja kirjet
 */
public class Dokument
{
  /** Dokumendinimekirjas puudub dokument */
  public final static String PUUDUB = "";

  /** LISAD dokument */
  public final static String LISAD = "-1";

  /** TARNIJA_KAUBAD dokument */
  public final static String TARNIJA_KAUBAD = "-2";

  /** KÕIK_KAUBAD dokument */
  public final static String KÕIK_KAUBAD = "-3";

  /** TAARA dokument */
  public final static String TAARA = "-4";

  //dokumendi liigid
  public final static String LIIK_KONTROLL_LISA = "LISAD";
  /**
   * These are compared with the liik field of a document.
   */
  public final static String LIIK_VEORING = "VEO";
  public final static String LIIK_VEORINGI_DOKUMENT = "VRS";
  public final static String LIIK_PAKKEÜKSUS = "PÜ";

  //väljad
  /** dokumendi ID */
  public String id;

  /** dokumendi number */
  public String dokNr;
  public String kirjeldus;

  /** HTML kuvatav dokumendi andmed */
  public String dokInfo;
  public String liik;
  public String kliendikood;
  public String kliendinimi;
  public String lubatudKpv;
  public String veoring; //selle nimekirja dokumenti veo pealkiri
  public boolean olek; //true - suletud
  public String joonkoodid; //dokumendil olevate kaupade joonkoodide loetelu, eraldajaks ;
  public String värv; //rea taust
  public boolean korragaArvele; //true - dokumendile saab korraga arve
  public String omanikladu; //ladu kellele dokument kuulub
  public int kastideArv;
  public int alusteArv;
  public String filtreering;

  public Dokument()
  {
    id = "";
    dokNr = "";
    kirjeldus = "";
    dokInfo = "";
    liik = "";
    kliendikood = "";
    kliendinimi = "";
    lubatudKpv = "";
    veoring = "";
    olek = false;
    joonkoodid = "";
    värv = "";
    korragaArvele = false;
    omanikladu = "";
    kastideArv = 0;
    alusteArv = 0;
    filtreering = "";
  }

  /**
   * Gives the same defaults as the no-argument constructor, except that id and dokInfo come from
   * the arguments.
   */
  public Dokument(String id, String dokInfo)
  {
    dokNr = "";
    kirjeldus = "";
    liik = "";
    kliendikood = "";
    kliendinimi = "";
    lubatudKpv = "";
    veoring = "";
    olek = false;
    joonkoodid = "";
    värv = "";
    korragaArvele = false;
    omanikladu = "";
    kastideArv = 0;
    alusteArv = 0;
    filtreering = "";
    this.id = id;
    this.dokInfo = dokInfo;
  }

  /** Kas on dokument või filter */
  public boolean kasOnDokument()
  {
    // TAARA is not in this list, so an id of "-4" returns true. A null id throws
    // NullPointerException.
    return (!id.equals(PUUDUB) && !id.equals(LISAD) && !id.equals(TARNIJA_KAUBAD) && !id.equals(KÕIK_KAUBAD));
  }

  /** Kas sisaldab joonkoodi*/
  public boolean kasSisaldabJoonkoodi(String joonkood)
  {
    // The match is exact and case-sensitive. Trailing empty items are dropped by split. An empty
    // joonkoodid yields one empty item, so an empty joonkood matches it.
    String[] array = joonkoodid.split(";");
    for (String id : array)
    {
      if (id.equals(joonkood))
      {
        return true;
      }
    }
    return false;
  }

  /** Kas sisaldab infot: dokNr, dokInfo,  kliendinimi,  kliendikood, lubatudKpv*/
  public boolean kasSisaldabTeksti(String tekst)
  {
    // Uses the default locale to lower-case. An empty tekst matches every document. kirjeldus and
    // liik are not searched. Any null field checked here throws NullPointerException.
    tekst = tekst.toLowerCase();
    if (dokInfo.toLowerCase().contains(tekst))
    {
      return true;
    }
    else if (kliendinimi.toLowerCase().contains(tekst))
    {
      return true;
    }
    else if (kliendikood.toLowerCase().contains(tekst))
    {
      return true;
    }
    else if (dokNr.toLowerCase().contains(tekst))
    {
      return true;
    }
    else if (lubatudKpv.toLowerCase().contains(tekst))
    {
      return true;
    }
    return false;
  }

}
