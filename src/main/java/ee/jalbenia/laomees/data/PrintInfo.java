/*
 * One print job entry with printer, object, copy count and payload, plus string keys for label and
 * summary-sheet print types. Its display text is nimetus with HTML markup removed.
 */
package ee.jalbenia.laomees.data;

import android.text.Html;

public class PrintInfo
{
    /**
     * The three-key groups share a pattern per prefix: the base key, the key with suffix 2, and
     * the key with suffix 3 for the combined small-and-large choice.
     */
    public static final String ETIKETTIMISE_ETIKETT_VÄIKE = "k_etikett";
    public static final String ETIKETTIMISE_ETIKETT_SUUR = "k_etikett2";
    public static final String ETIKETTIMISE_ETIKETT_VÄIKE_JA_SUUR = "k_etikett3";

    public static final String NOPPIMISE_ETIKETT_VÄIKE = "n_etikett";
    public static final String NOPPIMISE_ETIKETT_SUUR = "n_etikett2";
    public static final String NOPPIMISE_ETIKETT_VÄIKE_JA_SUUR = "n_etikett3";

    public static final String SISSETULEKU_ETIKETT_VÄIKE = "s_etikett";
    public static final String SISSETULEKU_ETIKETT_SUUR = "s_etikett2";
    public static final String SISSETULEKU_ETIKETT_VÄIKE_JA_SUUR = "s_etikett3";

    /**
     * Extra print keys that stand outside the three label groups.
     */
    public static final String KOONDLEHT = "koondleht";
    public static final String ETIKETT = "etikett";
    public static final String PAKKEÜKSUS = "pakkeüksus";

    public String reaID;
    public String nimetus = "";
    public String printerID = "";
    public String objektID = "";
    /**
     * An int, unlike the double quantities in the other data classes, so copy counts are whole
     * numbers.
     */
    public int kogus = 0;
    public String andmed = "";
    public boolean kasMitu = false;
    public String dokID;

    public String partii = "";
    public String aadress = "";

    /**
     * Html.fromHtml strips the tags, so nimetus "<b>Kast</b>" is shown as "Kast".
     */
    @Override
    public String toString()
    {
        return Html.fromHtml(nimetus).toString();
    }
}
