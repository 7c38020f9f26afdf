/*
 * Keeps app-wide mutable state in static fields: section codes, the active section, document and
 * load-time values, and the last used printer. The printer choice has two levels: a per-object
 * setting saved through LocalData under "printer" plus the object ID, and one in-memory fallback.
 * getViimatiKasutatudPrinter reads the saved value first and uses the fallback unless told not to.
 */
package ee.jalbenia.laomees;

import android.content.Context;

import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.data.PrintInfo;

public class Olekud {
    /**
     * Section identifiers. The numbering skips 11, and KONTROLL is declared before KOONDAMINE even
     * though its value is higher.
     */
    public static final int SEKTSIOON_VASTUVÕTMINE = 1;
    public static final int SEKTSIOON_KOMPLEKTEERIMINE = 2;
    public static final int SEKTSIOON_PAIGUTAMINE = 3;
    public static final int SEKTSIOON_PAIGUTAMINE_ALUSED = 4;
    public static final int SEKTSIOON_INVENTEERIMINE = 5;
    public static final int SEKTSIOON_LAOSEIS = 6;
    public static final int SEKTSIOON_OSTUMEES = 7;
    public static final int SEKTSIOON_VEORINGID = 8;
    public static final int SEKTSIOON_TOOTMINE = 9;
    public static final int SEKTSIOON_ETIKETTIMINE = 10;
    public static final int SEKTSIOON_KONTROLL = 13;
    public static final int SEKTSIOON_KOONDAMINE = 12;
    public static final int SEKTSIOON_TÖÖAEG = 14;
    public static final int SEKTSIOON_SEADED = 15;
    public static final int SEKTSIOON_LOG = 16;

    /**
     * 0 matches no section constant, so it means no section has been chosen.
     */
    public static int sektsioon = 0;

    public static String dokID;
    public static String uueKasutajaJoonkood;
    public static long paigutusKorraldusedLaetudAeg, noppeDokumendidLaetudAeg, noppeInfoLaetudAeg;

    static long ekraanVäljaAeg;

    /**
     * Held only in memory, so it is lost when the process ends, unlike the saved per-object
     * settings.
     */
    private static String viimatiKasutatudPrinterID;

    public static String getViimatiKasutatudPrinter(PrintInfo printInfo, Context context) {
        return getViimatiKasutatudPrinter(printInfo, context, false);
    }

    /**
     * With räälimiseller set, only the saved per-object printer is returned, which may be null;
     * the fallback is never used. Example: printInfo is null, so objektID and printerID are null,
     * and the fallback is returned, or null when räälimiseller is true.
     */
    public static String getViimatiKasutatudPrinter(PrintInfo printInfo, Context context, boolean räälimiseller) {
        String objektID = printInfo != null ? printInfo.objektID : null;
        String printerID = objektID != null ? (new LocalData(context)).getSeadistus("printer" + objektID) : null;
        return printerID != null || räälimiseller ? printerID : viimatiKasutatudPrinterID;
    }

    /**
     * A null printer changes nothing. Otherwise the fallback is always updated, and so is the
     * saved setting when printInfo is given; a null objektID is saved under the key "printernull".
     */
    public static void setViimatiKasutatudPrinter(LaoObjekt printer, PrintInfo printInfo, Context context) {
        if (printer != null) {
            viimatiKasutatudPrinterID = printer.ID;

            if (printInfo != null)
                (new LocalData(context)).salvestaSeadistus("printer" + printInfo.objektID, printer.ID);
        }
    }

    /**
     * Wraps the ID in a new PrintInfo, so the saved per-object setting is always written for a
     * non-null printer.
     */
    public static void setViimatiKasutatudPrinter(LaoObjekt printer, String objektID, Context context) {
        PrintInfo printInfo = new PrintInfo();
        printInfo.objektID = objektID;
        setViimatiKasutatudPrinter(printer, printInfo, context);
    }
}
