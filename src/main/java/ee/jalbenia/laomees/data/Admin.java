/*
 * Holds per-installation settings: identifying strings, version numbers and a set of boolean
 * feature switches. The constructor puts every field into a known state of empty strings, zero and
 * false. parseSeadistused then overwrites only the boolean switches from a JSON text, reading each
 * key through Veebiserver.getBool. kood, server, versioon and minversioon are never written by
 * parseSeadistused, so the version checks see only what was assigned to those fields directly.
 * kasUuendusSaadaval and kasUuendusVajalik compare versioon and minversioon against
 * Seaded.versiooniNr().
 */
package ee.jalbenia.laomees.data;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Veebiserver;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

import org.json.JSONObject;

/** Sisaldab erinevaid seadistusi*/
public class Admin
{
  public String kood;
  public String server;
  public String versioon;
  /**
   * minversioon is compared numerically with Seaded.versiooniNr(), while versioon is compared as
   * text.
   */
  public int minversioon;

  /**
   * Every switch starts false and is reassigned by parseSeadistused from a JSON key that is a
   * snake_case form of the field name.
   */
  public boolean sissetulekuReaPrint;
  public boolean inventuur2;
  public boolean sissetulekuReaKleebistamine;
  public boolean sissetulekuReaPartiiNr;
  public boolean sissetulekuReaMuutmine;
  public boolean paigutamineAlused;
  public boolean veoringiTaara;
  public boolean veoringi_faasid;
  public boolean komplekteerimiselPakkeüksuseLoomine;
  public boolean komplekteerimiselPakkeüksuseLõpetamiseAken;
  public boolean komplekteerimiselPakkeüksuseKastideArv;
  public boolean komplekteerimiseLõpetamiselAluseKleeps;
  public boolean komplekteerimiseLõpetamiselKastideKleepsud;
  public boolean komplekteerimiseReaPrint;
  public boolean komplekteerimiselSkännitudAluseKogus;
  public boolean pakkeüksusteÜhendamine;
  public boolean pakkeüksusteÜhendamiseTaara;
  public boolean inventuuriAluseSisestus;
  public boolean inventuuri_taara_kaal;
  public boolean sissetulekuKaubaMõõt;
  public boolean sissetulekuKaubaTaara;
  public boolean sissetulekuKaubaProbleem;
  public boolean sissetulekuKaubaKastikordaja;
  public boolean sissetulekuKogusKordajaJärgi;
  public boolean sissetulekuKaubaAndmedAlusdokumendilt;
  public boolean sissetulekuAsenduskaubad;
  public boolean tootmiseKaubaKastikordaja;
  public boolean paigutamiseSihtaadressiKaubaHoiatus;
  public boolean paigutuseKoguseKontroll;
  public boolean paigutamisesSihtaadressiSkännSalvestab;
  public boolean laoseisuKanne;
  public boolean laoseisuAlusekood;
  public boolean laoObjektiPrint;
  public boolean ostukorv_makseliik;
  public boolean taara_kaal_muudetav;

  public Admin()
  {
    // Empty strings rather than null keep versioon.equalsIgnoreCase in kasUuendusSaadaval from
    // throwing when no version has been assigned.
    kood = "";
    server = "";
    versioon = "";
    minversioon = 0;

    sissetulekuReaPrint = false;
    inventuur2 = false;
    sissetulekuReaKleebistamine = false;
    sissetulekuReaPartiiNr = false;
    sissetulekuReaMuutmine = false;
    paigutamineAlused = false;
    veoringiTaara = false;
    veoringi_faasid = false;
    komplekteerimiselPakkeüksuseLoomine = false;
    komplekteerimiselPakkeüksuseLõpetamiseAken = false;
    komplekteerimiselPakkeüksuseKastideArv = false;
    komplekteerimiseLõpetamiselAluseKleeps = false;
    komplekteerimiseLõpetamiselKastideKleepsud = false;
    komplekteerimiseReaPrint = false;
    komplekteerimiselSkännitudAluseKogus = false;
    pakkeüksusteÜhendamine = false;
    pakkeüksusteÜhendamiseTaara = false;
    inventuuriAluseSisestus = false;
    inventuuri_taara_kaal = false;
    sissetulekuKaubaMõõt = false;
    sissetulekuKaubaTaara = false;
    sissetulekuKaubaProbleem = false;
    sissetulekuKaubaKastikordaja = false;
    sissetulekuKogusKordajaJärgi = false;
    sissetulekuKaubaAndmedAlusdokumendilt = false;
    sissetulekuAsenduskaubad = false;
    tootmiseKaubaKastikordaja = false;
    paigutamiseSihtaadressiKaubaHoiatus = false;
    paigutuseKoguseKontroll = false;
    paigutamisesSihtaadressiSkännSalvestab = false;
    laoseisuKanne = false;
    laoseisuAlusekood = false;
    laoObjektiPrint = false;
    ostukorv_makseliik = false;
    taara_kaal_muudetav = false;
  }

  /** Kontrollib kas versioon erineb praegusest */
  public boolean kasUuendusSaadaval()
  {
    // Compares text, not numbers: with versiooniNr() 12, versioon "12" gives false. "13", "11" or
    // any other text gives true, so an older server version also counts as an available update.
    return !versioon.equalsIgnoreCase(Seaded.versiooniNr()+"");
  }

  /** Kontrollib kas praegune versioon on vanem kui määratud minversioon ja uuendus on saadaval */
  public boolean kasUuendusVajalik()
  {
    // Both parts must hold. With minversioon 15, versiooniNr() 12 and versioon "15", 15 > 12 and
    // "15" differs from "12", so the result is true. If versioon is "12", the result is false even
    // though minversioon is higher.
    return minversioon > Seaded.versiooniNr() && kasUuendusSaadaval();
  }

  /** Muudab vastavalt JSON kirje väärtused */
  public void parseSeadistused(String json)
  {
    // Null input, or text shorter than 8 characters, is skipped, so every switch keeps its
    // previous value and very short input never reaches the JSON parser.
    if (json != null)
    if (json.length() >= 8)
    {
      try
      {
        JSONObject obj = new JSONObject(json);

        // Each key must match the JSON text exactly, including the Estonian letters in keys such
        // as "sissetuleku_kauba_mõõt". A renamed field keeps working only if its key string stays
        // the same.
        sissetulekuReaPrint = Veebiserver.getBool(obj, "sissetuleku_rea_print");
        sissetulekuReaKleebistamine = Veebiserver.getBool(obj, "sissetuleku_rea_kleebistamine");
        sissetulekuReaPartiiNr = Veebiserver.getBool(obj, "sissetuleku_rea_partiinr");
        sissetulekuReaMuutmine = Veebiserver.getBool(obj, "sissetuleku_rea_muutmine");
        inventuur2 = Veebiserver.getBool(obj, "inventuur2");
        paigutamineAlused = Veebiserver.getBool(obj, "paigutamine_alused");
        veoringiTaara = Veebiserver.getBool(obj, "veoringi_taara");
        veoringi_faasid = Veebiserver.getBool(obj, "veoringi_faasid");
        komplekteerimiselPakkeüksuseLoomine = Veebiserver.getBool(obj, "komplekteerimisel_pakkeüksuse_loomine");
        komplekteerimiselPakkeüksuseLõpetamiseAken = Veebiserver.getBool(obj, "komplekteerimisel_pakkeüksuse_lõpetamise_aken");
        komplekteerimiselPakkeüksuseKastideArv = Veebiserver.getBool(obj, "komplekteerimisel_pakkeüksuse_kastide_arv");
        komplekteerimiseLõpetamiselAluseKleeps = Veebiserver.getBool(obj, "komplekteerimise_lõpetamisel_aluse_kleeps");
        komplekteerimiseLõpetamiselKastideKleepsud = Veebiserver.getBool(obj, "komplekteerimise_lõpetamisel_kastide_kleepsud");
        komplekteerimiseReaPrint = Veebiserver.getBool(obj, "komplekteerimise_rea_print");
        komplekteerimiselSkännitudAluseKogus = Veebiserver.getBool(obj, "komplekteerimisel_skännitud_aluse_kogus");
        pakkeüksusteÜhendamine = Veebiserver.getBool(obj, "pakkeüksuste_ühendamine");
        pakkeüksusteÜhendamiseTaara = Veebiserver.getBool(obj, "pakkeüksuste_ühendamise_taara");
        inventuuriAluseSisestus = Veebiserver.getBool(obj, "inventuuri_aluse_sisestus");
        inventuuri_taara_kaal = Veebiserver.getBool(obj, "inventuuri_taara_kaal");
        sissetulekuKaubaMõõt = Veebiserver.getBool(obj, "sissetuleku_kauba_mõõt");
        sissetulekuKaubaTaara = Veebiserver.getBool(obj, "sissetuleku_kauba_taara");
        sissetulekuKaubaProbleem = Veebiserver.getBool(obj, "sissetuleku_kauba_probleem");
        sissetulekuKaubaKastikordaja = Veebiserver.getBool(obj, "sissetuleku_kauba_kastikordaja");
        sissetulekuKogusKordajaJärgi = Veebiserver.getBool(obj, "sissetuleku_kogus_kordaja_järgi");
        sissetulekuKaubaAndmedAlusdokumendilt = Veebiserver.getBool(obj, "sissetuleku_kauba_andmed_alusdokumendilt");
        sissetulekuAsenduskaubad = Veebiserver.getBool(obj, "sissetuleku_asenduskaubad");
        tootmiseKaubaKastikordaja = Veebiserver.getBool(obj, "tootmise_kauba_kastikordaja");
        paigutamiseSihtaadressiKaubaHoiatus = Veebiserver.getBool(obj, "paigutamise_sihtaadressi_kauba_hoiatus");
        paigutuseKoguseKontroll = Veebiserver.getBool(obj, "paigutuse_koguse_kontroll");
        paigutamisesSihtaadressiSkännSalvestab = Veebiserver.getBool(obj, "paigutamises_sihtaadressi_skänn_salvestab");
        laoseisuKanne = Veebiserver.getBool(obj, "laoseisu_kanne");
        laoseisuAlusekood = Veebiserver.getBool(obj, "laoseisu_alusekood");
        laoObjektiPrint = Veebiserver.getBool(obj, "lao_objekti_print");
        ostukorv_makseliik = Veebiserver.getBool(obj, "ostukorv_makseliik");
        taara_kaal_muudetav = Veebiserver.getBool(obj, "taara_kaal_muudetav");
      }
      catch (Exception e)
      {
        // Any exception, from parsing or from a getBool call, is only logged under the tag
        // "admin". Switches assigned before the failing line keep their new values and later ones
        // keep their old values, so a failure can leave a partial update.
        VigadeLogimine.veaLogAsync(e, "admin");
      }
    }
  }
}
