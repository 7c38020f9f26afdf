/*
 * Name-value setting pair, plus string constants for the setting names and their allowed values.
 */
package ee.jalbenia.laomees.data;

public class Seadistus
{
    public String nimi;
    public String sisu;

    /**
     * The language values are ISO 639-1 codes that are stored in sisu under this name.
     */
    public static final String KEEL = "keel";
    public static final String KEEL_EESTI = "et";
    public static final String KEEL_VENE = "ru";
    public static final String KEEL_INGLISE = "en";

    /**
     * Setting name and one value for how dates are chosen.
     */
    public static final String KPV_VALIK = "kpvvalik";
    public static final String KPV_VALIK_SISESTUS = "kpvsisestus";

    /**
     * Screen values are stored as the strings "0", "1" and "2", not as numbers, so compare them
     * with equals.
     */
    public static final String EKRAAN = "ekraan";
    public static final String EKRAAN_MUUTUV = "0";
    public static final String EKRAAN_VERTIKAAL = "1";
    public static final String EKRAAN_HORISONTAAL = "2";

    /**
     * Setting names that have no predefined values here; their sisu is free text.
     */
    public static final String KAAMERA_SKÄNNER = "kaameraskänner";
    public static final String PRINTER = "printer";
    public static final String SKÄNNER = "skänner";

    /**
     * Text-size values use the same "0" to "2" string scheme as the screen setting.
     */
    public static final String TEKST = "tekst";
    public static final String TEKST_VÄIKE = "0";
    public static final String TEKST_NORM = "1";
    public static final String TEKST_SUUR = "2";

    /**
     * Setting names for the active profile and the server credentials.
     */
    public static final String PROFIIL = "profiil";
    public static final String SERVERI_KASUTAJA = "serverikasutaja";
    public static final String SERVERI_PAROOL = "serveriparool";

    public Seadistus()
    {
    }

    /**
     * Both fields are left null by the no-argument constructor; this one sets both together.
     */
    public Seadistus(String nimi, String sisu)
    {
        this.nimi = nimi;
        this.sisu = sisu;
    }
}
