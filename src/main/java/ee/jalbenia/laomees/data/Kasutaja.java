/*
 * Holds the logged-in user's profile: identity, which warehouse functions are enabled, default
 * addresses and warehouses, and settings such as photo size and idle time. Most kas… methods
 * compare the owner string omanik with a fixed name, ignoring case. Other code, such as Joonkood
 * through Seaded.kasutaja, switches its behaviour on these checks. etikettimised maps label codes
 * to names and decides the labelling menu title.
 */
package ee.jalbenia.laomees.data;

import android.content.Context;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Kasutaja
{
    public String id = "";
    public String nimi = "";
    public boolean kasAutojuht = false;
    public boolean sissetulekualusekood = false;
    public boolean noppePakkeüksus = false;
    public boolean praakmaha = false;
    public boolean praakKogus = false;
    public boolean automaatneNoppePrint = false;
    public boolean inventuuriAadressiTuvastus = false;
    public int ostumees = 0;
    public boolean veoringid = false;
    public boolean tootmine = false;
    public boolean vastuvõtmine = false;
    public int komplekteerimine = 0;
    public boolean inventuur = false;
    public boolean paigutamine = false;
    public boolean kontroll = false;
    public boolean laoseis = false;
    public boolean tööaeg = false;
    public boolean kaubaMuutmine = false;
    public String omanik = "";
    public String sissetulekuAadress = "";
    public String tagastusAadress= "";
    public String kleebistusAadress= "";
    public ArrayList<String> laod = new ArrayList<>();
    public String ladu = "";
    public int fotoSuurus = 0;
    public String ftp = "";
    /**
     * Idle time in minutes; getPuhkeaegMillis turns the default 30 into 30 × 60 × 1000 = 1,800,000
     * ms.
     */
    public int puhkeaeg = 30;
    public final Map<String, String> etikettimised = new HashMap<>(3); // <KOOD -> NIMETUS>
    /**
     * Once true, kasTehaServeriKontroll returns false.
     */
    public boolean serveriKontrollTehtud = false;
    public String omanikladu = "";
    public Kasutaja(String pId, String pNimi){
        id = pId;
        nimi = pNimi;
    }
    /**
     * Other fields keep their defaults, so nimi stays empty with this constructor.
     */
    public Kasutaja(String pId){
        id = pId;
    }
    /**
     * Checks the login profile's user name, not this object's id, so Seaded.loginProfiil must be
     * set.
     */
    public boolean kasTehaServeriKontroll(){
        return Seaded.loginProfiil.kasutaja.equalsIgnoreCase("kma") && !serveriKontrollTehtud;
    }
    public boolean kasSaabLogiVaadata(){
        return Seaded.loginProfiil.kasutaja.equalsIgnoreCase("kma");
    }
    public boolean kasKodupaber(){
        return omanik.equalsIgnoreCase("kodupaber");
    }
    public boolean kasHorticom(){
        return omanik.equalsIgnoreCase("horticom");
    }
    public boolean kasPlaatdetail() {
        return omanik.equalsIgnoreCase("plaatdetail");
    }
    public boolean kasKaarli() {
        return omanik.equalsIgnoreCase("kaarli");
    }
    /**
     * Also true for the owner matched by kasKMA.
     */
    public boolean kasHoreca(){
        return omanik.equalsIgnoreCase("horeca") || kasKMA();
    }
    public boolean kasSvensky(){
        return omanik.equalsIgnoreCase("svensky");
    }
    public boolean kasKMA(){
        return omanik.equalsIgnoreCase("kmademo");
    }
    public boolean kasEstover(){
        return omanik.equalsIgnoreCase("estover");
    }
    /**
     * The product is computed in int and then widened to long.
     */
    public long getPuhkeaegMillis() {return puhkeaeg * 60 * 1000;}
    public boolean kasSynlab(){
        return omanik.equalsIgnoreCase("synlab");
    }
    public boolean kasFrank(){
        return omanik.equalsIgnoreCase("frank");
    }
    public boolean kasArens(){ return omanik.equalsIgnoreCase("arens");}
    public boolean kasKaupmees(){
        return omanik.equalsIgnoreCase("kaupmees");
    }
    public boolean kasFruit() {return omanik.equalsIgnoreCase("fruit");}
    public boolean kasRhumveld() {return omanik.equalsIgnoreCase("rhumveld");}
    public boolean kasAlpi(){return omanik.equalsIgnoreCase("alpi");}
    public boolean kasWexl() {return omanik.equalsIgnoreCase("wexl");}
    public boolean kasSalome(){
        return omanik.equalsIgnoreCase("salome");
    }
    public boolean kasBambona(){
        return omanik.equalsIgnoreCase("bambona");
    }
    public boolean kasVunder(){
        return omanik.equalsIgnoreCase("vunder");
    }
    public boolean kasMobec(){
        return omanik.equalsIgnoreCase("mobec");
    }
    public boolean kasDTL(){
        return omanik.equalsIgnoreCase("dtl");
    }
    public boolean kasStarkLogistics() {
        return omanik.equalsIgnoreCase("starklog");
    }
    public boolean kasKräss(){
        return omanik.equalsIgnoreCase("krass");
    }
    public boolean kasESB(){
        return omanik.equalsIgnoreCase("esb");
    }
    public boolean kasPrime(){
        return omanik.equalsIgnoreCase("prime");
    }
    public boolean kasFifaa() {return omanik.equalsIgnoreCase("fifaa");}
    public boolean kasNicorex() {return omanik.equalsIgnoreCase("nicorex");}

    /**
     * Only the owner matched by kasArens gets the warehouse choice.
     */
    public boolean kasLaoValik() {
        return kasArens();
    }

    /**
     * The id with a LAOMEES_ prefix, e.g. id "A1" gives "LAOMEES_A1".
     */
    public String getAadress() {return "LAOMEES_"+id;}

    public boolean kasEtikettimine() {
        return etikettimised.size()>0;
    }

    /**
     * No entries give the etikettimine string, one entry gives that entry's name, and more give
     * the töötlemine string.
     */
    public String getEtikettimiseMenüüNimetus(Context c) {
        String out = c.getString(R.string.etikettimine);

        if(etikettimised.size()==1)
            out = etikettimised.entrySet().iterator().next().getValue();
        else if(etikettimised.size()>1)
            out = c.getString(R.string.töötlemine);

        return out;
    }
}
