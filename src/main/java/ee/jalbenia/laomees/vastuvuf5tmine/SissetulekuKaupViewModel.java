/*
 * Builds and checks one SissetulekuRida for a Sissetulek. It either wraps an existing line or
 * creates a new one, filling its fields from a base document row, a scanned Joonkood and the
 * previous line held in eelmineRida. The static fields (viimaneJoonkood, eelmineRida, taara,
 * probleemid, fikseeritudSihtAadress) are shared by all instances, so whatever one line leaves in
 * them is seen by the next line created. Most kas* methods are read-only predicates that combine
 * the line's fields with the Seaded.kasutaja and Seaded.admin flags to decide which inputs apply
 * and whether to print or reuse a line. The taara and probleemid lists are reached only through
 * synchronized static methods.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Probleem;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.Sissetulek;
import ee.jalbenia.laomees.data.SissetulekuRida;
import ee.jalbenia.laomees.data.Taara;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SissetulekuKaupViewModel
{
    Sissetulek sissetulek;
    public SissetulekuRida sissetulekuRida;
    public DokumendiRida alusdokumendiRida;
    public LaoObjekt kaupObjekt;
    public ArrayList<Kaubaudchik> kaubaÜhikud = null;
    /**
     * When non-empty, getAjutineAluseJoonkood returns this in preference to the text of
     * viimaneJoonkood.
     */
    public String SSCC = "";    //Ajutine aluse joonkood

    public boolean aluseKaup = false;

    /**
     * Static and shared by all instances; kasUuendadaKuva and getAjutineAluseJoonkood read it, but
     * nothing in this class assigns it.
     */
    public static Joonkood viimaneJoonkood = null;
    /**
     * Static. The creating constructor copies empty fields from it only when kaubaID matches, and
     * sets it to null when kaubaID differs, so a later line cannot inherit from an unrelated item.
     */
    public static SissetulekuRida eelmineRida;

    /**
     * Refilled by setTaara; kasRinglusTaara looks up the line's kaubaID in it.
     */
    private static ArrayList<Taara> taara = new ArrayList<>(); //Sissetuleku dokumendi ringlustaarad

    private static ArrayList<Probleem> probleemid = new ArrayList<>();

    /**
     * Replaces the contents in place rather than the list itself, so a reference obtained earlier
     * from getProbleemid sees the new items; a null argument just leaves the list empty.
     */
    public static synchronized void setProbleemid(ArrayList<Probleem> p)
    {
        probleemid.clear();
        if(p != null)
            probleemid.addAll(p);
    }

    /**
     * Returns the shared list itself, the same object that setProbleemid refills.
     */
    public static synchronized ArrayList<Probleem> getProbleemid()
    {
        return probleemid;
    }

    /**
     * Static; both wrapping and creating constructors put it into an empty aadress when the
     * Seaded.kasutaja.kasFifaa check passes.
     */
    public static String fikseeritudSihtAadress = ""; //Fifaa puhul vaikimisi sihtaadress

    public SissetulekuKaupViewModel()
    {
        sissetulek = null;
        sissetulekuRida  = null;
        alusdokumendiRida = null;
        kaubaÜhikud = null;
    }

    /**
     * Wraps an existing line. When that profile check passes, sissetulekuRida and its aadress must
     * be non-null, because the length of aadress is read.
     */
    public SissetulekuKaupViewModel(Sissetulek sissetulek, SissetulekuRida sissetulekuRida)
    {

        this.sissetulek = sissetulek;
        this.sissetulekuRida = sissetulekuRida;

        if (Seaded.kasutaja.kasFifaa() && this.sissetulekuRida.aadress.length() == 0)
            this.sissetulekuRida.aadress = fikseeritudSihtAadress;
    }

    /**
     * Order matters: the base row is applied first, so the barcode's weight and date then override
     * its values, the kaup defaults follow, and the previous line fills only what is still empty.
     */
    public SissetulekuKaupViewModel(Sissetulek sissetulek, DokumendiRida alusRida, LaoObjekt kaupObjekt, Joonkood joonkood)
    {
        this.sissetulek = sissetulek;
        this.kaupObjekt = kaupObjekt;
        sissetulekuRida = new SissetulekuRida();
        sissetulekuRida.dokID = sissetulek.id;
        sissetulekuRida.kaubaID = kaupObjekt.ID;

        setAlusdokumendiRida(alusRida);

        if(joonkood != null)
        {
            // Only a positive weight replaces kogus; zero or a negative weight leaves the current
            // value.
            if (joonkood.getKaal() > 0)
                sissetulekuRida.kogus = joonkood.getKaal();

            if (joonkood.getKpv() != null)
                sissetulekuRida.parimEnneDate = joonkood.getKpv();
        }

        if (kaupObjekt.kaup != null)
        {
            sissetulekuRida.aadress = sissetulek.getVaikimisiAadress(kaupObjekt.kaup.kleebistatav);
            sissetulekuRida.partiiArvestus = kaupObjekt.kaup.partiiarvestus;
            sissetulekuRida.kleebistatav = kaupObjekt.kaup.kleebistatav;
        }

        //Seerianumbri objekt joonkoodilt
        LaoObjekt sn = joonkood != null ? joonkood.getLaoObjekt(11) : null;
        // kasSeeriaNrVajalik reads kaupObjekt and nimetus, so it must run after both are set
        // above.
        if (sn != null && kasSeeriaNrVajalik())
            sissetulekuRida.seeriaNr = sn.ID;

        if (joonkood != null && joonkood.partiiNr != null)
            sissetulekuRida.partiiInfo = joonkood.partiiNr;

        // Each copied field is taken only while it is still empty and only under its own set of
        // Seaded.kasutaja checks.
        if (kasSamaKaupMisEelmine())
        {
            if (sissetulekuRida.parimEnneDate == null)
                sissetulekuRida.parimEnneDate = eelmineRida.parimEnneDate;

            if (sissetulekuRida.lisainfo.length() == 0 && (Seaded.kasutaja.kasEstover()||Seaded.kasutaja.kasRhumveld() || Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFruit()))
                sissetulekuRida.lisainfo = eelmineRida.lisainfo;

            if (sissetulekuRida.aadress.length() == 0 && Seaded.kasutaja.kasWexl())
                sissetulekuRida.aadress = eelmineRida.aadress;

            if (sissetulekuRida.partiiInfo.length() == 0 && (Seaded.kasutaja.kasRhumveld()||Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFruit()))
               sissetulekuRida.partiiInfo = eelmineRida.partiiInfo;
        }
        else
           eelmineRida = null;

        // Runs after the copy from the previous line, so an inherited address takes priority over
        // the fixed one.
        if(Seaded.kasutaja.kasFifaa() && sissetulekuRida.aadress.length() == 0)
            sissetulekuRida.aadress = SissetulekuKaupViewModel.fikseeritudSihtAadress;

        //Kui parim enne puudub, võtta eelmise sama kauba rea oma
        if (sissetulekuRida.parimEnneDate == null)
        {
            if (eelmineRida != null && eelmineRida.kaubaID.equals(sissetulekuRida.kaubaID))
                sissetulekuRida.parimEnneDate = eelmineRida.parimEnneDate;

            //Eelmiselt realt võetud kuupäeva korral märkida hoiatus
            if (sissetulekuRida.parimEnneDate != null)
                sissetulekuRida.parimEnneDateHoiatus = true;
        }
    }

    public boolean kasSamaKaupMisEelmine()
    {
        return eelmineRida != null && eelmineRida.kaubaID.equals(sissetulekuRida.kaubaID);
    }

    public boolean kasParimEnneMöödas()
    {
        // Compares date-only millis from Util, so a date equal to today does not count as passed;
        // the result is false when there is no line or no date.
        return sissetulekuRida != null && sissetulekuRida.parimEnneDate != null && Util.getDateOnlyMillis(sissetulekuRida.parimEnneDate) < Util.getDateOnlyMillis(new Date());
    }

    //Kui kuupäev puudub, proovitakse see parsida tekstist
    public Date getParimEnne()
    {
        // Parses the parimEnne text as dd.MM.yyyy only when no Date is set and the text is
        // non-empty, and caches the result in parimEnneDate. A parse failure is swallowed and
        // leaves the date null.
        try
        {
            if (sissetulekuRida != null && sissetulekuRida.parimEnneDate == null && sissetulekuRida.parimEnne.length() > 0)
            {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                sissetulekuRida.parimEnneDate = df.parse(sissetulekuRida.parimEnne);
            }
        } catch(Exception ex){}

        return sissetulekuRida != null && sissetulekuRida.parimEnneDate != null ? sissetulekuRida.parimEnneDate : null;
    }

    /**
     * Creates the list on first use so callers can add units without a null check; getPõhiühik, in
     * contrast, returns null if the list was never created.
     */
    public ArrayList<Kaubaudchik> getÜhikud()
    {
        if (kaubaÜhikud == null)
            kaubaÜhikud = new ArrayList<>();

        return kaubaÜhikud;
    }

    //Kas kasutada partiide arvestust
    public boolean kasPartiiArvestus()
    {
        return sissetulekuRida != null && sissetulekuRida.partiiArvestus > 0;
    }

    public boolean kasTagastusPartiiValitav()
    {
        // True only when sissetulek.liik is 2 and partiiArvestus is positive.
        return sissetulek != null && sissetulek.liik == 2 && sissetulekuRida != null && sissetulekuRida.partiiArvestus > 0;
    }

    public boolean kasParimEnneValik()
    {
        return sissetulekuRida != null && sissetulekuRida.partiiArvestus > 0 && !Seaded.kasutaja.kasKodupaber();
    }

    public boolean kasPartiiNrSisestus()
    {
        return sissetulekuRida != null && sissetulekuRida.partiiArvestus > 0 && Seaded.admin.sissetulekuReaPartiiNr;
    }

    public boolean kasLisainfoSisestus()
    {
        return sissetulekuRida != null && (sissetulekuRida.partiiArvestus > 0 || Seaded.admin.sissetulekuReaPartiiNr);
    }

    public boolean kasTagastusTarnijaleMärgitav()
    {
        return sissetulek != null && sissetulek.liik == 1 && !Seaded.kasutaja.kasEstover();
    }

    public boolean kasSeeriaNrVajalik()
    {
        // Looks for the [SN] marker in nimetus or in kaupObjekt.info; nimetus must be non-null
        // when a line exists.
        return sissetulekuRida != null && (sissetulekuRida.nimetus.contains("[SN]") || (kaupObjekt != null && kaupObjekt.info.contains("[SN]")));
    }

    public  boolean kasPraakCheck()
    {
        // The non-short-circuit | evaluates both operands every time, so sissetulek.liik is read
        // even when the first part is already true.
        return (Seaded.kasutaja.praakmaha && Seaded.kasutaja.praakKogus) | (Seaded.kasutaja.kasSvensky() && this.sissetulek.liik == 1);
    }

    public boolean kasPraakSisestus()
    {
        // Under praakmaha this is the complement of kasPraakCheck, so at most one of the two
        // returns true.
        return Seaded.kasutaja.praakmaha && !kasPraakCheck();
    }

    public boolean kasMahaSisestus()
    {
        return sissetulek != null && sissetulek.liik == 2 && Seaded.kasutaja.praakmaha;
    }

    public boolean kasRinglusTaara()
    {
       // A linear scan comparing kaubaID with each Taara id; getTaara is synchronized only while
       // the list reference is fetched.
       if (sissetulekuRida != null && sissetulekuRida.kaubaID != null)
            for (Taara t:getTaara())
               if (t.id.equals(sissetulekuRida.kaubaID))
                   return true;

       return false;
    }

    private static synchronized ArrayList<Taara> getTaara()
    {
        return taara;
    }

    public static synchronized void setTaara(ArrayList<DokumendiRida> allikas)
    {
        // Keeps only kaubaID and nimetus from each row; a null source leaves the list empty.
        taara.clear();

        if (allikas != null)
            for (DokumendiRida dr : allikas)
                taara.add(new Taara(dr.kaubaID, dr.nimetus));
    }

    //Kas joonkoodi järgi leitud kaupade seas on rea kaup
    public boolean kasSamaKaup(Joonkood joonkood)
    {
        // Compares the line's kaubaID with every object that getLaoObjektid(1) returns for the
        // code; a null line or a null code gives false.
        if (sissetulekuRida != null && joonkood != null)
            for (LaoObjekt ao : joonkood.getLaoObjektid(1))
                if (ao.ID.equals(sissetulekuRida.kaubaID))
                    return true;

        return false;
    }

    public Kaubaudchik getPõhiühik()
    {
        if (kaubaÜhikud == null)
            return null;

        // The base unit is the first unit whose kogus is exactly 1; if there is none, the result
        // is null.
        for (Kaubaudchik kü : kaubaÜhikud)
            if (kü.kogus == 1)
                return kü;

        return null;
    }

    //Kas serveri vastuses on andmeid
    public boolean kasNoppekäsud(ServeriVastus noppekäsudTulemus)
    {
        // Only a non-empty ArrayList counts as data; any other type, or an empty list, gives
        // false.
        return noppekäsudTulemus != null
                && noppekäsudTulemus.andmed != null
                && noppekäsudTulemus.andmed instanceof ArrayList && ((ArrayList)noppekäsudTulemus.andmed).size() > 0;
    }

    //Kas sissetuleku salvestamisel printida
    public boolean kasPrintSalvestamisel()
    {
        // Printing is skipped for items found in the taara list, even when the profile check
        // passes.
        return (Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFruit()) && !kasRinglusTaara();
    }

    //Sissetuleku rea kauba info, kui see on olemas
    public String getKaubaInfo()
    {
        return sissetulekuRida != null && sissetulekuRida.htmlInfo != null && sissetulekuRida.htmlInfo.length() > 0 ?
               sissetulekuRida.htmlInfo : null;
    }

    //Kas alusega kaupa saab korduvalt salvestada
    public boolean kasAluseKorduvSalvestus(Kaubaudchik kü)
    {
        // Needs one of these profile checks, plus a unit for which kasAlus is true and
        // kasKomakohagaÜhik is false.
        return (   Seaded.kasutaja.kasKaupmees()
                || Seaded.kasutaja.kasEstover()
                || Seaded.kasutaja.kasRhumveld()
                || Seaded.kasutaja.kasBambona()
                || Seaded.kasutaja.kasMobec()
                || Seaded.kasutaja.kasFruit()
                || Seaded.kasutaja.kasDTL()
               )
                && kü != null && kü.kasAlus() && !kü.kasKomakohagaÜhik();
    }

    //Arvutab koguse põhiühikus
    public double getKogusPõhiühikus(Kaubaudchik taaraÜhik, double taaraKogus, double taaraKordaja)
    {
        // Example: taaraKogus 3 with a unit kogus of 12 gives 36. With the admin flag set and
        // taaraKordaja 10, the result is 30. A kordaja of zero or below falls back to the unit
        // kogus.
        if (taaraÜhik == null)
            return 0.0;

        try
        {
            if (Seaded.admin.sissetulekuKogusKordajaJärgi && taaraKordaja > 0)
                return  taaraKogus * taaraKordaja;
            else
                return  taaraKogus * taaraÜhik.kogus;
        }
        catch (Exception ex){ return 0.0;}
    }

    public boolean kasUuendadaKuva()
    {
        return Seaded.kasutaja.kasWexl() && viimaneJoonkood != null && kaupObjekt != null;
    }

    //Ajutine SSCC või viimati loetud joonkood
    public String getAjutineAluseJoonkood()
    {
        // Returns an empty string when there is neither an SSCC nor a last scanned code.
        if (SSCC.length() > 0)
           return SSCC;
        else if (viimaneJoonkood != null)
            return  viimaneJoonkood.tekst;

        return "";
    }

    //Kui nimetust pole, aga kaubaobjektil on info
    public boolean kasKaubaNimetusWebView()
    {
        // Reads sissetulekuRida without a null check, so a line must already exist.
        return sissetulekuRida.nimetus.length() == 0 && kaupObjekt != null && kaupObjekt.info.length() > 0;
    }

    /**
     * A null row only clears alusdokumendiRida. Otherwise dokReaID, nimetus and parimEnneDate are
     * overwritten unconditionally. kasPartiiNrSisestus reads partiiArvestus as it stands when this
     * is called, and the creating constructor calls this before it copies partiiArvestus from
     * kaup.
     */
    public void setAlusdokumendiRida(DokumendiRida alusDokRida) {
        alusdokumendiRida = alusDokRida;
        if(alusdokumendiRida == null) return;

        sissetulekuRida.dokReaID = alusDokRida.id;

        sissetulekuRida.nimetus = alusDokRida.nimetus;

        sissetulekuRida.parimEnneDate = Util.parseKpv(alusDokRida.parimEnne);

        if (kasPartiiNrSisestus() && alusdokumendiRida.partii.length() > 0)
            sissetulekuRida.partiiInfo = alusDokRida.partii;

        //Partii panna partii infosse või lisainfosse, olenevalt partiinumbri sisestusest
        if (!kasPartiiNrSisestus() && sissetulekuRida.lisainfo.length() == 0)
            sissetulekuRida.lisainfo = alusDokRida.partii;
    }

    //Kas omistada automaatselt ajutine aluse joonkood
    public boolean kasAjutiseJoonkoodiOmistamine()
    {
        // Requires all four conditions: no serial number needed, neither the kasBambona nor the
        // kasFruit check, the sissetulekualusekood flag set, and either an item not found in taara
        // or aluseKaup set.
        return   !kasSeeriaNrVajalik()
                && !(Seaded.kasutaja.kasBambona() ||  Seaded.kasutaja.kasFruit())
                && Seaded.kasutaja.sissetulekualusekood
                && (!kasRinglusTaara() || aluseKaup);
    }
}
