/*
 * Compares the stored procedures the app calls against the functions found on the server and
 * builds an HTML report with a problem count. Callers first add every expected Pue4ring with
 * lisaPäring and every server-side Funktsioon with lisaFunktsioon, then call getAruanne. The
 * report is rebuilt from both lists on each call, and matching ignores case. Pue4ring maps an
 * operation number to a procedure name and records whether that procedure takes a JSON parameter.
 */
package ee.jalbenia.laomees.data;

import java.util.ArrayList;

public class ServeriKontroll
{
    /**
     * Expected calls in insertion order; the report lists them in this same order. Duplicates are
     * kept.
     */
    ArrayList<Pue4ring> päringud = new ArrayList<Pue4ring>();
    /**
     * Functions reported by the server; lookups scan this list from its start.
     */
    ArrayList<Funktsioon> funktsioonid = new ArrayList<Funktsioon>();

    /**
     * Appends without a duplicate check, so adding the same name twice lists and counts it twice.
     */
    public void lisaPäring(Pue4ring päring)
    {
        päringud.add(päring);
    }

    /**
     * Only the first function with a given name, ignoring case, is ever returned by the lookup.
     */
    public void lisaFunktsioon(Funktsioon funktsioon)
    {
        funktsioonid.add(funktsioon);
    }

    /**
     * Makes two passes over päringud. The first pass lists each named call, marking missing
     * functions and JSON mismatches in red. The second pass gathers names whose function is
     * missing or not in the definition into a separate section. A missing function therefore adds
     * 2 to probleemideArv, once per pass.
     */
    public Aruanne getAruanne()
    {
        Aruanne aruanne = new Aruanne();

        // First section heading; each call line below is appended after it.
        aruanne.html += "<b>Baasis olemas või puudu</b>";

        // Collects the second section's lines so its heading can be written before them, after the
        // first loop ends.
        String puudu = "";

        for (Pue4ring päring : päringud)
        {
            // Entries whose op had no case keep an empty name and are left out of both the list
            // and the count.
            if (päring.nimi.length() == 0) continue;
            Funktsioon funktsioon = getFuntskoon(päring.nimi);
            // Worked cases: no function gives +1; a JSON call whose function has jsonParameeter
            // false gives +1; a non-JSON call matched by a JSON function gives 0.
            if (funktsioon == null || (päring.jsonParameeter && !funktsioon.jsonParameeter)) aruanne.probleemideArv++;
            // Only a missing function turns the name red; a JSON mismatch colours just the @json
            // marker that follows.
            aruanne.html += "<br>&nbsp;&nbsp;&nbsp;&nbsp;<font" + (funktsioon == null ? " color='red'" : "")  + ">" + päring.nimi + "</font>";
            if (päring.jsonParameeter)
            {
                // For "Laomees_Paiguta" with a found function lacking JSON, the name prints
                // normally and "@json" prints red.
                aruanne.html += "&nbsp;&nbsp;&nbsp;&nbsp;<font" + (funktsioon == null || !funktsioon.jsonParameeter ? " color='red'" : "")  + ">@json</font>";
            }
        }

        for (Pue4ring päring : päringud)
        {
            // The lookup runs before the empty-name check, but its result is used only for named
            // entries.
            Funktsioon funktsioon = getFuntskoon(päring.nimi);
            if (päring.nimi.length() == 0) continue;
            // A found function with kasutuselDefintsiooins false is reported the same way as a
            // missing one.
            if (funktsioon == null || !funktsioon.kasutuselDefintsiooins)
            {
                // Each problem line is red and indented with four non-breaking spaces, like the
                // lines in the first section.
                puudu += "<br>&nbsp;&nbsp;&nbsp;&nbsp;<font color='red'>" + päring.nimi + "</font>";
                aruanne.probleemideArv++;
            }
        }

        aruanne.html += "<br><b>Laomees SP definitsioonis puudu</b>";
        // With nothing collected, a single green OK line stands in the second section.
        if (puudu.length() <= 0) puudu = "<br>&nbsp;&nbsp;&nbsp;&nbsp;<font color='#009900'>OK</font>";
        aruanne.html += puudu;

        // probleemideArv is the sum of both passes. One missing call plus one JSON mismatch
        // elsewhere gives 3.
        return aruanne;
    }

    /**
     * Linear scan that returns the first case-insensitive name match, or null when none matches.
     */
    private Funktsioon getFuntskoon(String nimi)
    {
        for (Funktsioon funktsioon : funktsioonid)
        {
            // equalsIgnoreCase already ignores case, so lowering the function name does not change
            // which entries match.
            if (funktsioon.nimi.toLowerCase().equalsIgnoreCase(nimi))
            {
                return funktsioon;
            }
        }
        return null;
    }

    /**
     * Result of getAruanne: HTML text for display and the number of problems found.
     */
    public static class Aruanne
    {
        public String html = "";
        /**
         * Zero means every named call was found, had a matching JSON flag and was in the
         * definition.
         */
        public int probleemideArv = 0;
    }

    /**
     * One expected server call built from an operation number. The constructor switch sets nimi
     * and, for some ops, jsonParameeter.
     */
    public static class Pue4ring
    {
        /**
         * Remains empty for any op without a case in the switch, and getAruanne then skips the
         * entry.
         */
        public String nimi = "";
        /**
         * When true, the matching server function must also report a JSON parameter, or the report
         * counts a problem.
         */
        public boolean jsonParameeter = false;
        /**
         * Kept as given, even when no case matched.
         */
        public int op;

        public Pue4ring(int op)
        {
            this.op = op;
            // Each case sets the name and, where needed, jsonParameeter, then breaks; there is no
            // default branch, so an unknown op changes nothing.
            switch (op)
            {
            // The only negative op with a name.
            case -1:
                nimi = "Serveri kontroll";
                break;

            case 1:
                nimi = "Paigutused";
                break;

            // First op that requires a JSON parameter; the cases that set jsonParameeter are the
            // ones checked for a JSON mismatch.
            case 2:
                nimi = "Laomees_Paiguta";
                jsonParameeter = true;
                break;

            case 3:
                nimi = "LaomeesJSON_MisJoonkood";
                jsonParameeter = true;
                break;

            case 4:
                nimi = "Laomees_NoppeDokumendid";
                jsonParameeter = true;
                break;

            case 5:
                // Without jsonParameeter, only the presence and definition flag of the function
                // are checked.
                nimi = "Laomees_NoppeDokumendiSisu";
                break;

            case 6:
                nimi = "Laomees_NoppeDokumendiSisu_Partiid";
                break;

            case 7:
                nimi = "Laomees_Komplekteeri";
                jsonParameeter = true;
                break;

            case 8:
                nimi = "Kasutaja";
                break;

            case 9:
                nimi = "Laomees_Kaubaühikud";
                break;

            case 10:
                nimi = "Laomees_InventuurDokumendid";
                jsonParameeter = true;
                break;

            case 11:
                nimi = "InventuuriDokumendiRead";
                break;

            case 12:
                nimi = "Laomees_SalvestaInventuuriRida";
                break;

            case 13:
                nimi = "SalvestaNoppeDokument";
                break;

            // Ops 14 and 15 produce the same name, so adding both puts it twice in the report and
            // counts any problem twice.
            case 14:
                nimi = "Laomees_KataloogiKaubad";
                break;

            case 15:
                nimi = "Laomees_KataloogiKaubad";
                break;

            case 16:
                nimi = "LaoAadressid";
                break;

            case 17:
                nimi = "SalvestaOstukorv";
                break;

            case 18:
                nimi = "UusInventuuriRida";
                break;

            case 19:
                nimi = "SalvestaPakkeüksus";
                break;

            case 20:
                nimi = "TrükiDokumendid";
                break;

            case 21:
                nimi = "Tarnijad";
                break;

            case 22:
                nimi = "Laomees_SalvestaSissetulek";
                jsonParameeter = true;
                break;

            case 23:
                nimi = "Laomees_SalvestaSissetulekuRida";
                jsonParameeter = true;
                break;

            case 24:
                nimi = "SissetulekuRead";
                break;

            case 25:
                nimi = "Laomees_Sissetulekud";
                jsonParameeter = true;
                break;

            case 26:
                nimi = "Laomees_Alusdokumendid";
                jsonParameeter = true;
                break;

            case 27:
                nimi = "Noppeprobleemid";
                break;

            case 28:
                nimi = "Paigutuskorraldused";
                break;

            case 29:
                nimi = "Laomees_AlusdokumendiSisu";
                jsonParameeter = true;
                break;

            case 30:
                nimi = "AlustabNoppimist";
                break;

            case 32:
                nimi = "Laomees_SalvestaLaoseis";
                jsonParameeter = true;
                break;

            case 33:
                nimi = "PrintNoppeDokument";
                break;

            case 34:
                nimi = "Noppimised";
                break;

            case 35:
                nimi = "Laomees_KustutaNoppimine";
                jsonParameeter = true;
                break;

            case 36:
                nimi = "Laomees_KustutaSissetulekuRida";
                jsonParameeter = true;
                break;

            case 37:
                nimi = "Laomees_Kaalutaara";
                jsonParameeter = true;
                break;

            case 38:
                nimi = "Partiid";
                break;

            case 39:
                nimi = "Laomees_Veoringid";
                jsonParameeter = true;
                break;

            case 40:
                nimi = "Kasutajad";
                break;

            case 41:
                nimi = "Laomees_SalvestaVeoring";
                jsonParameeter = true;
                break;

            case 42:
                nimi = "LaoObjektiTegevus";
                break;

            case 43:
                nimi = "Otsi";
                break;

            case 44:
                nimi = "Laomees_VeoringiSaadetised";
                jsonParameeter = true;
                break;

            case 45:
                nimi = "Laomees_SalvestaVeoringiTellimus";
                jsonParameeter = true;
                break;

            case 46:
                nimi = "VeoringideÜhendamine";
                break;

            case 47:
                nimi = "Logout";
                break;

            case 48:
                nimi = "VeoringiPoolitamine";
                break;

            case 49:
                nimi = "Laomees_SalvestaOstukorviKaup";
                break;

            case 50:
                nimi = "OstukorviKaubad";
                break;

            case 51:
                nimi = "KustutaOstukorviKaup";
                break;

            case 52:
                nimi = "TühistaOstukorv";
                break;

            case 53:
                nimi = "Laomees_OstukorviLõpetamine";
                jsonParameeter = true;
                break;

            case 54:
                nimi = "Tootmisliigid";
                break;

            case 55:
                nimi = "Tootmisdokumendid";
                break;

            case 56:
                nimi = "TootmisSisu";
                break;

            case 57:
                nimi = "SalvestaTootmisRida";
                break;

            case 58:
                nimi = "SalvestaTootmine";
                break;

            case 59:
                nimi = "InventuuriLugemised";
                break;

            case 60:
                nimi = "KustutaInventuuriLugemine";
                break;

            case 61:
                nimi = "Laomees_PrintimisObjektid";
                jsonParameeter = true;
                break;

            case 62:
                nimi = "Printerid";
                break;

            case 63:
                nimi = "Laomees_Print";
                jsonParameeter = true;
                break;

            case 64:
                nimi = "LaoObjektiVäljad";
                break;

            case 65:
                nimi = "SalvestaLaoObjektiVäljad";
                break;

            case 66:
                nimi = "NoppeDokumendiAlused";
                break;

            case 67:
                nimi = "NoppeDokumendiAluseSisu";
                break;

            case 68:
                nimi = "Laomees_Ostukorvid";
                jsonParameeter = true;
                break;

            case 69:
                nimi = "Laomees_OstukorviLiigid";
                jsonParameeter = true;
                break;

            case 70:
                nimi = "Laomees_OstukorviAlustamine";
                jsonParameeter = true;
                break;

            case 71:
                nimi = "OstukorviPartiid";
                break;

            case 72:
                nimi = "OstuPõhjused";
                break;

            case 73:
                nimi = "Log";
                break;

            case 74:
                nimi = "Mõõdud";
                break;

            case 75:
                nimi = "Laomees_PaigutusTeavitus";
                break;

            case 76:
                nimi = "Laomees_SalvestaPilt";
                jsonParameeter = true;
                break;

            case 77:
                nimi = "KustutaTootmisRida";
                break;

            case 78:
                nimi = "ValiPaigutuskorraldus";
                break;

            case 79:
                nimi = "Laomees_Kleebitud";
                jsonParameeter = true;
                break;

            case 80:
                nimi = "Laomees_AlusDokArvele";
                break;

            case 81:
                nimi = "Laomees_SalvestaAlusekood";
                break;

            case 82:
                nimi = "Laomees_TühistaAlusekood";
                break;

            case 83:
                nimi = "Laomees_Noppeinfo";
                jsonParameeter = true;
                break;

            case 84:
                nimi = "Laomees_VastuvõtuProbleemid";
                break;

            case 85:
                nimi = "Laomees_Asenduskaubad";
                jsonParameeter = true;
                break;

            case 86:
                nimi = "Laomees_PaigutusKontroll";
                jsonParameeter = true;
                break;

            case 87:
                nimi = "Laomees_SalvestaPaigutusAlus";
                jsonParameeter = true;
                break;

            case 88:
                nimi = "Laomees_SorteerimiseleSaatmine";
                jsonParameeter = true;
                break;

            case 89:
                nimi = "Laomees_PakkeüksuseKoondamine";
                jsonParameeter = true;
                 break;

            case 90:
                nimi = "Laomees_SeotudTaara";
                jsonParameeter = true;
                break;

            case 91:
                nimi = "Laomees_SalvestaSeotudTaara";
                jsonParameeter = true;
                break;

            case 92:
                nimi = "Laomees_Autojuhid";
                jsonParameeter = true;
                break;

            case 93:
                nimi = "Laomees_SalvestaVariantKaup";
                jsonParameeter = true;
                break;

            case 94:
                nimi = "Laomees_KontrollDokumendid";
                jsonParameeter = true;
                break;

            case 95:
                nimi = "Laomees_KontrollDokumendiSisu";
                jsonParameeter = true;
                break;

            case 96:
                nimi = "Laomees_SalvestaKontrollRida";
                jsonParameeter = true;
                break;

            case 97:
                nimi = "Laomees_KontrollProbleemid";
                jsonParameeter = true;
                break;

            case 98:
                nimi = "Laomees_LõpetaKontroll";
                jsonParameeter = true;
                break;

            case 99:
                nimi = "Laomees_TeeKontroll";
                jsonParameeter = true;
                break;

            case 100:
                nimi = "Laomees_LõpetaEtikettimine";
                jsonParameeter = true;
                break;

            case 101:
                nimi = "Laomees_Kaup";
                jsonParameeter = true;
                break;

            case 102:
                nimi = "Laomees_Töölaud";
                jsonParameeter = true;
                break;

            case 103:
                nimi = "Laomees_Noppekäsud";
                jsonParameeter = true;
                break;

            case 104:
                nimi = "Laomees_SalvestaSissetulekuNoppekäsud";
                jsonParameeter = true;
                break;

            case 105:
                nimi = "Laomees_DokLisad";
                jsonParameeter = true;
                break;

            case 106:
                nimi = "Laomees_SalvestaDokLisad";
                jsonParameeter = true;
                break;

            case 107:
                nimi = "Laomees_VastuvõtuAadressid";
                jsonParameeter = true;
                break;

            case 108:
                nimi = "Laomees_MuudaSissetulekuRida";
                jsonParameeter = true;
                break;

            case 109:
                nimi = "Laomees_LõpetaInventuur";
                jsonParameeter = true;
                break;

            case 110:
                nimi = "Laomees_AadressiAlusteValik";
                jsonParameeter = true;
                break;

            case 111:
                nimi = "Laomees_Tööaeg";
                jsonParameeter = true;
                break;

            case 112:
                nimi = "Laomees_InventuurDokumendiSisu2";
                jsonParameeter = true;
                break;

            case 113:
                nimi = "Laomees_SalvestaInventuuriKaup";
                jsonParameeter = true;
                break;

            case 114:
                nimi = "Laomees_Partiid";
                jsonParameeter = true;
                break;

            // Highest op with a name; any larger op leaves nimi empty.
            case 115:
                nimi = "Laomees_SalvestaPartii";
                jsonParameeter = true;
                break;

            }
        }
    }

    /**
     * Server-side function description as passed in by the caller, with flags for its JSON
     * parameter and whether it is in the definition.
     */
    public static class Funktsioon
    {
        /**
         * Matched against Pue4ring.nimi ignoring case; it must not be null, because the lookup
         * calls toLowerCase on it.
         */
        public String nimi;
        /**
         * Compared with Pue4ring.jsonParameeter in the first report pass.
         */
        boolean jsonParameeter;
        /**
         * False makes the call appear in the second report section even though the function
         * exists.
         */
        boolean kasutuselDefintsiooins;

        /**
         * The only place the two package-private flags are set.
         */
        public Funktsioon(String nimi, boolean jsonParameeter, boolean kasutuselDefintsiooins)
        {
            this.nimi = nimi;
            this.jsonParameeter = jsonParameeter;
            this.kasutuselDefintsiooins = kasutuselDefintsiooins;
        }
    }

}
