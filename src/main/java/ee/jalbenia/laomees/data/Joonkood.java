/*
 * Parses one scanned barcode string into the fields a warehouse operation needs: item code,
 * weight, quantity, lot and dates. The constructor chooses the path: text starting with
 * omaKaaluTunnus is read as a weight in thousandths; any other text goes through the 13-digit
 * variable-measure parse, then a walk over GS1 application identifiers, and for some users is
 * handed to StarkLogistics.parseJoonkood. The getters pick their result when called, because
 * kasEAN128 also reads tüüp, a public field that callers can set after construction. Many branches
 * depend on the owner checks of the global Seaded.kasutaja, which may be null. The objektid list
 * holds LaoObjekt entries that this class only reads and removes, filtered by liik.
 */
package ee.jalbenia.laomees.data;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.kliendieri.StarkLogistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Joonkood
{
    /**
     * Prefix that marks an own-weight code; kasViganeOmaKaal also builds on it.
     */
    public static String omaKaaluTunnus = "kaal:";
    public Pue4ringuVue4ue4rtused päringuVäärtused = new Pue4ringuVue4ue4rtused();
    /**
     * ASCII 29, the GS1 FNC1 group separator, which ends variable-length fields and may lead the
     * text.
     */
    private final char fnc1 = 29;
    public String tekst = "";
    public String tüüp = "";
    public boolean kasEAN13 = false;
    private String kaubakood = "";
    /**
     * Weight from the own-weight or EAN-13 paths; getKaal ignores it whenever kasEAN128 is true.
     */
    private double kaal = 0;
    public String SSCC = null;
    public String GTIN = null;
    public String contentGTIN = null;
    public String partiiNr = null;
    public String parimEnneKpv = null;
    public String kõlblikKuniKpv = null;
    public String valmistamisKpv = null;
    private Double netokaal = null;
    private Double brutokaal = null;
    public Integer kogus = null;
    /**
     * Quantity from AI 30; getKogus uses it only in the GS1 branch and only when AI 37 gave no
     * kogus.
     */
    private Integer muutuvKogus = null;
    /**
     * Number of application identifiers parsed without error; kasEAN128 is never true while this
     * is 0.
     */
    int mituAI = 0;
    /**
     * Prefixes of fixed 10-character measure fields that are skipped without storing; the
     * two-character entries are matched on the first two characters, the rest on the first three.
     */
    private final List<String> välistatudKoodid3 = Arrays.asList("311","312","313","314","315","316","32","331","332","333","334","335","336","34","35","36");
    /**
     * Two-character prefixes of internal fields that are read up to the next FNC1 and dropped.
     */
    private final List<String> välistatudKoodid9 = Arrays.asList("90","92","93","94","95","96","97","98","99");
    /**
     * Barcode type names in tüüp that count as GS1-128 for the users who need a type match or a
     * leading FNC1.
     */
    private final List<String> ean128Tüübid = Arrays.asList("CODE_128","CODE128","GS1-128","LABEL-TYPE-EAN128","LABEL-TYPE-DATAMATRIX","LABEL-TYPE-QRCODE");
    public ArrayList<LaoObjekt> objektid = new ArrayList<>();
    public Joonkood(String pTekst)
    {
        // Trims surrounding whitespace; null passes through unchanged, but kasOmaKaal then
        // dereferences it, so callers must pass non-null text.
        tekst = pTekst!=null? pTekst.trim():pTekst;

        if(kasOmaKaal())
            parseOmaKaal();
        else
        {
            // Both parsers run on every text that is not an own-weight code, so a 13-digit code
            // can also leave GS1 fields and a non-zero mituAI; the getters decide later which
            // result wins.
            parseEAN13();
            parseEAN128();

            // With no logged-in user this step runs as well.
            if (Seaded.kasutaja == null || Seaded.kasutaja.kasStarkLogistics())
                StarkLogistics.parseJoonkood(this);
        }
    }
    private void parseOmaKaal(){
        try{
            // The digits after the prefix are an integer in thousandths, e.g. "kaal:1250" gives
            // 1250 / 1000 = 1.25; a non-numeric tail leaves kaal at 0.
            kaal = Integer.parseInt(tekst.substring(omaKaaluTunnus.length()))/1000.0;
        }
        catch(Exception e){

        }
    }
    public boolean kasOmaKaal(){
        return tekst.startsWith(omaKaaluTunnus);

    }
    /**
     * With no user, or for any user except those matched by kasSynlab and kasVunder, one parsed
     * identifier is enough. Those two also need the text to start with FNC1, or tüüp to be in
     * ean128Tüübid or contain "128".
     */
    public boolean kasEAN128()
    {
        boolean kasSüsteemneTyyp = ean128Tüübid.contains(tüüp);
        if(!kasSüsteemneTyyp && tüüp!=null && tüüp.contains("128"))
            kasSüsteemneTyyp = true;

        boolean kasAlgaksFNC1 = tekst.indexOf(fnc1) == 0;
        if(Seaded.kasutaja == null || (!Seaded.kasutaja.kasSynlab() && !Seaded.kasutaja.kasVunder()))
            return mituAI > 0;

        return (kasAlgaksFNC1 || kasSüsteemneTyyp) && mituAI > 0;
    }
    /**
     * Returns the first object of the given liik in list order, or null.
     */
    public LaoObjekt getLaoObjekt(int pLiik)
    {
        for(LaoObjekt lo: objektid)
            if(lo.liik == pLiik)
                return lo;
        return null;
    }
    public ArrayList<LaoObjekt> getLaoObjektid(int pLiik)
    {
        ArrayList<LaoObjekt> out = new ArrayList<>();
        for(LaoObjekt lo: objektid)
            if(lo.liik == pLiik)
                out.add(lo);
        return out;
    }
    /**
     * Returns the live list rather than a copy, so a caller's changes affect this barcode.
     */
    public ArrayList<LaoObjekt> getLaoObjektid()
    {
        return objektid;
    }

    private void parseEAN13()
    {
        // 13 characters starting with 2: the second digit sets the decimals of the four digits at
        // index 8 to 11, and the last digit is not read. E.g. "2312345012345" gives kaubakood
        // "23123450" and 1234 / 1000 = 1.234; any other second digit keeps the raw number.
        if(tekst.length() == 13 && tekst.substring(0,1).compareTo("2") == 0)
        {
            try{
                kaubakood = tekst.substring(0, 8);
                int tyyp = Integer.parseInt(tekst.substring(1, 2));
                double iKaal = Double.parseDouble(tekst.substring(8, 12));
                kaal = iKaal;
                if (tyyp == 3) // kilo 3 komakohta
                    kaal = iKaal/1000;
                if (tyyp == 4) // kilo 2 komakohta
                    kaal = iKaal/100;
                if (tyyp == 5) // kilo 1 komakoht
                    kaal = iKaal/10;
                kasEAN13 = true;
            }
            catch (Exception e){
                kasEAN13 = false;
            }
        }
        // Prefixes 27, 28 and 29 have already passed the block above and are re-read here,
        // overriding it with a seven-character code and five weight digits in thousandths. E.g.
        // "2812345012346" gives "2812345" and 01234 / 1000 = 1.234.
        if(tekst.length() == 13 && (tekst.substring(0,2).compareTo("28") == 0 || tekst.substring(0,2).compareTo("27") == 0 || tekst.substring(0,2).compareTo("29") == 0)){
            kaubakood = tekst.substring(0, 7);
            String kaalStr = tekst.substring(7, 12);
            try {
                kaal = Double.parseDouble(kaalStr)/1000;
                kasEAN13 = true;
            }
            catch (Exception e){
                kasEAN13 = false;
            }
        }

    }
    /**
     * Consumes the text one application identifier at a time from the front. Fixed-length fields
     * are cut at their known size, and variable-length ones end at the next FNC1 or at the end of
     * the text. An unknown prefix or a remainder that is too short stops the walk, and so does an
     * exception from substring or number parsing. Identifiers counted before that stay in mituAI,
     * and their fields stay set.
     */
    private boolean parseEAN128(){
        boolean viga=false;
        String töödeldav = tekst;
        try {
            while (töödeldav.length() > 0 && !viga) {
                // Drops an FNC1 in front of the current field, whether at the very start or after
                // a variable field that ended on one.
                if (töödeldav.indexOf(fnc1) == 0)
                    töödeldav = töödeldav.substring(1);
                // AI 00: an 18-digit SSCC, 20 characters in all.
                if (töödeldav.substring(0, 2).compareTo("00") == 0) {
                    if(töödeldav.length() >= 20){
                        SSCC = töödeldav.substring(2, 20);
                        töödeldav = töödeldav.substring(20);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 2).compareTo("01") == 0) {
                    // AI 01: a 14-digit GTIN, 16 characters in all.
                    if(töödeldav.length() >= 16){
                        GTIN = töödeldav.substring(2, 16);

                        // For this owner, leading zeros are stripped down to at least 8 digits,
                        // e.g. "00000012345678" becomes "12345678".
                        if(Seaded.kasutaja != null && Seaded.kasutaja.kasEstover())
                            while(GTIN.length()>8 && GTIN.charAt(0)=='0')
                                GTIN = GTIN.substring(1);

                        töödeldav = töödeldav.substring(16);
                        viga=false;
                    } else viga=true;
                }else if (töödeldav.substring(0, 2).compareTo("02") == 0) {
                    // AI 02 has the same 14-digit layout and zero trimming and is stored as
                    // contentGTIN.
                    if(töödeldav.length() >= 16){
                        contentGTIN = töödeldav.substring(2, 16);

                        if(Seaded.kasutaja != null && Seaded.kasutaja.kasEstover())
                            while(contentGTIN.length()>8 && contentGTIN.charAt(0)=='0')
                                contentGTIN = contentGTIN.substring(1);

                        töödeldav = töödeldav.substring(16);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 2).compareTo("10") == 0) {
                    // AI 10 lot number, variable length. It ends at the first FNC1 found after
                    // index 0, or at the end of the text, and 1 to 20 data characters are
                    // accepted. E.g. "10ABC", FNC1, "17…" gives "ABC", and the FNC1 is skipped.
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }

                    if((loppIndex>2) && (loppIndex <= 2 + 20)){
                        partiiNr = töödeldav.substring(2, loppIndex);

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex + 1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);

                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 2).compareTo("11") == 0) {
                    // AI 11: a six-digit yyMMdd date kept as text; AI 13 below has the same size
                    // but is discarded.
                    if(töödeldav.length() >= 8){
                        valmistamisKpv = töödeldav.substring(2, 8);
                        töödeldav = töödeldav.substring(8);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("13")) {
                    if(töödeldav.length() >= 8){
                        //nt P 121017
                        töödeldav = töödeldav.substring(8);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 2).compareTo("15") == 0) {
                    // AI 15 best-before and AI 17 expiry dates, which getKpv reads with 15
                    // preferred.
                    if(töödeldav.length() >= 8){
                        parimEnneKpv = töödeldav.substring(2, 8);
                        töödeldav = töödeldav.substring(8);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 2).compareTo("17") == 0) {
                    if(töödeldav.length() >= 8){
                        kõlblikKuniKpv = töödeldav.substring(2, 8);
                        töödeldav = töödeldav.substring(8);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("21")) {
                    // AI 21 serial and AI 240 below follow the same FNC1 end rule, with limits of
                    // 20 and 31 data characters, and are consumed without storing.
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }
                    if((loppIndex>2) && (loppIndex <= 2 + 20)){
                        //seerianr

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex + 1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);

                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("240")) {
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }

                    if((loppIndex>2) && (loppIndex <= 2 + 31)){
                        //toote lisatunnus

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex + 1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);

                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 3).compareTo("310") == 0) {
                    // AI 310x net weight: the fourth digit is the decimal count, then six digits
                    // follow, 10 characters in all. E.g. "3102001250" gives 1250 / 10^2 = 12.5.
                    if(töödeldav.length() >= 6 +1 + 3){
                        int komaKohti = Integer.parseInt(töödeldav.substring(3, 4));
                        double väärtus = netokaal = Double.parseDouble(töödeldav.substring(4, 10));
                        netokaal = väärtus / Math.pow(10,komaKohti);
                        töödeldav = töödeldav.substring(6 + 1 + 3);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.substring(0, 3).compareTo("330") == 0) {
                    // AI 330x gross weight is read the same way.
                    if(töödeldav.length() >= 6 +1 + 3){
                        int komaKohti = Integer.parseInt(töödeldav.substring(3, 4));
                        double väärtus = brutokaal = Double.parseDouble(töödeldav.substring(4, 10));
                        brutokaal = väärtus / Math.pow(10,komaKohti);
                        töödeldav = töödeldav.substring(6 + 1 + 3);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("315")) {
                    // 315x is dropped as 10 characters; it is tested here, before the
                    // välistatudKoodid3 branch, which also lists it.
                    if(töödeldav.length() >= 6+1+3){
                        töödeldav = töödeldav.substring(6+1+3);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("30")){
                    // AI 30 variable count of up to 8 digits; a non-numeric value throws and ends
                    // the walk.
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }

                    if((loppIndex>2) && (loppIndex <= 2 + 8)){
                        //VAR COUNT tükkides

                        muutuvKogus = Integer.parseInt( töödeldav.substring(2, loppIndex));

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex +1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);

                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("37")){
                    // AI 37 count with the same layout, stored in kogus.
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }

                    if((loppIndex>2) && (loppIndex <= 2 + 8)){
                        //COUNT tükkides

                        kogus = Integer.parseInt( töödeldav.substring(2, loppIndex));

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex +1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);
                        viga=false;
                    } else viga=true;
                } else if (töödeldav.startsWith("422")) {
                    // AI 422 and its three-digit country code are skipped as six characters.
                    if(töödeldav.length() >= 3+3){
                        //päritoluriigi koodi ANDMED
                        töödeldav = töödeldav.substring(6);
                        viga=false;
                    } else viga=true;
                }
                else if (töödeldav.startsWith("91")){
                    // AI 91, up to 30 data characters. For this owner, and for texts over 15
                    // characters, it fills kaubakood, but only when the EAN-13 parse left it
                    // empty.
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }

                    if((loppIndex>2) && (loppIndex <= 2 + 30)){
                        //COMPANY internal info

                        if(kaubakood.length()==0 && Seaded.kasutaja != null && Seaded.kasutaja.kasEstover() && tekst.length()>15)
                            kaubakood = töödeldav.substring(2, loppIndex);

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex +1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);

                        viga=false;
                    } else viga=true;
                }
                else if (välistatudKoodid3.contains(töödeldav.substring(0,2)) || välistatudKoodid3.contains(töödeldav.substring(0,3))) {
                    // Matched measure fields are dropped as 10 characters.
                    if(töödeldav.length() >= 6+1+3){
                        //midagi kg
                        töödeldav = töödeldav.substring(6+1+3);
                        viga=false;
                    } else viga=true;
                }
                else if (välistatudKoodid9.contains(töödeldav.substring(0,2))) {
                    int taandaJärgmiseAI = 0;
                    int loppIndex = töödeldav.length();
                    int fnc1Index = töödeldav.indexOf(fnc1);

                    if(fnc1Index > 0 && fnc1Index < loppIndex) {
                        loppIndex = fnc1Index;
                        taandaJärgmiseAI = 1;
                    }

                    // Internal fields listed in välistatudKoodid9, up to 90 data characters, are
                    // dropped.
                    if((loppIndex>2) && (loppIndex <= 2 + 90)){
                        //mingi sisemine info

                        if(taandaJärgmiseAI>0)
                            töödeldav = töödeldav.substring(loppIndex +1);
                        else
                            töödeldav = töödeldav.substring(loppIndex);

                        viga=false;
                    } else viga=true;
                }

                else
                    viga=true;
                // Each field that ended without error adds one to mituAI.
                if(!viga)
                    mituAI ++;
            }
        }
        catch (Exception e){
            viga=true;
        }

        // True only if the whole text was consumed with at least one identifier.
        if(!viga && mituAI > 0)
            return true;

        return false;
    }
    /**
     * Item code by priority. A 13-digit code starting with 27 under kasHorticom gives the whole
     * text. GS1 gives contentGTIN, then GTIN, then SSCC, any of which may be null. Otherwise the
     * EAN-13 code, else the raw text.
     */
    public String getKaubakood(){
        if(kasHorticom27())
            return tekst;
        else if (kasEAN128()){
            String vastus = contentGTIN;
            if(vastus == null)
                vastus = GTIN;
            if(vastus == null)
                vastus = SSCC;
            return vastus;
        }
        else if (kasEAN13)
            return kaubakood;
        else
            return tekst;
    }
    /**
     * In the GS1 branch, net weight wins over gross weight; otherwise the weight from the
     * own-weight or EAN-13 parse is returned, 0 if none was read.
     */
    public double getKaal(){
        if(kasHorticom27())
            return 0;
        else if (kasEAN128()){
            if(netokaal!=null)
                return netokaal;
            else
            {
                if(brutokaal!=null)
                    return brutokaal;
                else
                    return 0;
            }
        }
        else
            return kaal;
    }
    private boolean kasHorticom27(){
        return Seaded.kasutaja != null && Seaded.kasutaja.kasHorticom() && tekst.length()==13 && tekst.startsWith("27");
    }
    /**
     * Outside the GS1 branch only kogus counts; muutuvKogus is used only when kasEAN128 holds.
     */
    public int getKogus(){
        if(kasHorticom27())
            return 0;
        if(kasEAN128()){
            if(kogus != null)
                return kogus;
            else if(muutuvKogus != null)
                return muutuvKogus;
            else
                return 0;
        }else{
            return kogus != null ? kogus:0;
        }
    }
    public Date getKpv(){
        // Best-before wins over expiry.
        String playKpv = parimEnneKpv!=null?parimEnneKpv:kõlblikKuniKpv;

        Date out = null;
        if(playKpv != null)
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyMMdd");

                out = df.parse(playKpv);

                // päev "00" tähendab kuu viimast päeva
                if(playKpv.substring(4).equals("00")){
                    // Day 1 of the same month is parsed and then moved to that month's last day,
                    // e.g. February 00 in a leap year ends on day 29. The first parse is replaced.
                    playKpv = playKpv.substring(0,5) + "1";
                    SimpleDateFormat df2 = new SimpleDateFormat("yyMMdd");
                    out = df2.parse(playKpv);
                    try{
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(out);
                    calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    out = calendar.getTime();}catch (Exception e){
                    }
                }
            }
            catch (Exception e){
            }

        // null when no date field was read or the parse failed.
        return out;
    }
    /**
     * Falls back to the raw text when the item code is null or empty.
     */
    public String getOtsinguKood(){
        String kaubakood = getKaubakood();
        if(kaubakood == null || kaubakood.length() == 0){
            kaubakood = tekst;
        }
        return kaubakood;
    }

    /**
     * True when any liik-1 object has ID kaupID. When kk has over 3 characters it is also true if
     * kk equals the item code, matches it with the first two characters of both dropped, equals
     * the code minus its first two characters, or equals the raw text. E.g. code "0012345678" and
     * kk "9912345678" match.
     */
    public boolean kasSamaKaup(String kk, String kaupID) {
        boolean out = false;

        if(kaupID!=null && kaupID.length()>0){
            for(LaoObjekt lo: getLaoObjektid(1))
                if(lo.ID.equals(kaupID))
                    out |= true;
        }

        if(kk!=null && kk.length()>3) {
            if (getKaubakood() != null && getKaubakood().length() > 3) {
                out |= getKaubakood().equals(kk) | getKaubakood().substring(2).equals(kk.substring(2)) | getKaubakood().substring(2).equals(kk);
            }

            out |= kk.equals(tekst);
        }

        return out;
    }

    /**
     * True if any liik-1 object's kaup has variantkaup equal to 1.
     */
    public boolean kasVariantKaup() {
        boolean out = false;

        for (LaoObjekt lo : getLaoObjektid(1)) {
            out |= lo.kaup != null && lo.kaup.variantkaup == 1;
        }
        return out;
    }

    /**
     * Needs a liik-14 object and a non-zero kogus in päringuVäärtused.
     */
    public boolean kasKaaluAparaadiltSkännitudKogus() {
        return getLaoObjekt(14)!=null && päringuVäärtused.kogus!=0;
    }

    /**
     * Removes every object of the given liik from the same list instance.
     */
    public void eemaldaLiigiObjektid(int liik) {
        if(objektid==null)
            return;
        ArrayList<LaoObjekt> eemaldatavad = new ArrayList<>();
        for (LaoObjekt lo: objektid)
            if(lo.liik == liik)
                eemaldatavad.add(lo);

        objektid.removeAll(eemaldatavad);
    }

    /**
     * Compares the liik-9 object's ID with the current user id, ignoring case; Seaded.kasutaja
     * must be non-null whenever such an object exists.
     */
    public boolean kasKasutajaEndaKood() {
        LaoObjekt kasutajaObjekt = getLaoObjekt(9);
        return kasutajaObjekt!=null && kasutajaObjekt.ID.equalsIgnoreCase(Seaded.kasutaja.id);
    }

    /**
     * Recognises the own-weight text carrying -1.
     */
    public boolean kasViganeOmaKaal() {
        return tekst.equals(omaKaaluTunnus+"-1");
    }

    /**
     * Same effect as eemaldaLiigiObjektid: the list is rebuilt with the other liik values, keeping
     * their order.
     */
    public void kustutaLaoObjektid(int liik) {
        ArrayList<LaoObjekt> alles = new ArrayList<>();
        for (LaoObjekt lo: objektid)
            if(lo.liik != liik)
                alles.add(lo);
        objektid.clear();
        objektid.addAll(alles);
    }

}
