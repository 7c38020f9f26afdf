/*
 * Holds the header of a picking document, with state codes from OLEK_KÕIK to OLEK_LÕPETATUD. copy
 * makes a partial copy, and getKommentaarJson packs the comment and print options into one JSON
 * text.
 */
package ee.jalbenia.laomees.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NoppeDokument {
    public static final int OLEK_KÕIK = -1;
    public static final int OLEK_UUS = 0;
    public static final int OLEK_TÖÖS = 1;
    public static final int OLEK_OOTEL = 2;
    public static final int OLEK_KOMPLEKTEERITUD = 3;
    public static final int OLEK_LÕPETATUD = 9;

    public String id = "";
    public String kliendikood = "";
    public String klient = "";
    public String dokumendiInfo = "";
    public String lisainfo = "";
    public int olek = OLEK_UUS;
    public String olekuInfo = "";
    public int jrk;
    public String värv = "";
    public String htmlInfo = "";
    public String dokNimetusHtml;
    public boolean aluseKleeps = false;
    public int kastideKleepsud = 0;
    public String printer = "";
    public String filtreering = "";
    public boolean märgistatud = false;

    public String kommentaar;

    /**
     * Only some fields are copied. kliendikood, olekuInfo, jrk, värv, htmlInfo, dokNimetusHtml,
     * filtreering and märgistatud keep their defaults in the copy.
     */
    public NoppeDokument copy() {
        NoppeDokument copy = new NoppeDokument();
        copy.id = this.id;
        copy.klient = this.klient;
        copy.dokumendiInfo = this.dokumendiInfo;
        copy.lisainfo = this.lisainfo;
        copy.olek = this.olek;
        copy.kommentaar = this.kommentaar;
        copy.aluseKleeps = this.aluseKleeps;
        copy.kastideKleepsud = this.kastideKleepsud;
        copy.printer = this.printer;
        return copy;
    }

    /**
     * The JSON keys are lowercase and differ from the field names. A JSONException is ignored, so
     * the method always returns a JSON object string, which may be partly filled.
     */
    public String getKommentaarJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("kommentaar", kommentaar);
            j.put("alusekleeps", aluseKleeps);
            j.put("kastidekleepsud", kastideKleepsud);
            j.put("printer", printer);
        } catch (JSONException e) {
        }
        return j.toString();
    }
}
