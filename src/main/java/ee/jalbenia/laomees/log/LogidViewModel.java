/*
 * Keeps an in-memory request log, newest first, shared across the app through static state.
 * lisaLog adds an entry when the current user may view logs and announces each addition with a
 * LOG_LISANDUS event. getMaht sums the entry sizes, and getMahtStr formats a size for display.
 */
package ee.jalbenia.laomees.log;

import android.text.Html;
import android.text.Spanned;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LogidViewModel {

    // Päringute logi
    public static ArrayList<Log> logid = new ArrayList<>();
    static int maxLog = 200;
    /**
     * Past 200 entries the list is cut to the newest 180, so the 201st addition leaves 180
     * entries. The cut builds a new list, so anyone holding the old reference must bind again.
     */
    public static synchronized void lisaLog(Log log) {
        if (!kasSaabLogida())
            return;

        if (logid == null)
            logid = new ArrayList<>();

        logid.add(0, log);
        if (logid.size() > maxLog) {
            logid = new ArrayList<>(logid.subList(0, maxLog-20));
        }

        EventBus.getDefault().post(new BusEvent(BusEvent.LOG_LISANDUS));
    }

    public static synchronized long getMaht() {
        long summa = 0;
        for (Log l : logid) { summa += l.getMaht(); }
        return summa;
    }

    /**
     * Logging is allowed when there is no user, and also when the permission check throws.
     */
    private static boolean kasSaabLogida() {
        boolean result = true;
        try {
            if (Seaded.kasutaja != null && !Seaded.kasutaja.kasSaabLogiVaadata())
                result = false;
        } catch (Exception e) { /* result = true */ }
        return result;
    }

    /**
     * Below 10_000 the exact number is shown; otherwise it shows thousands with K, so 12_345 gives
     * "12K". Above 50_000 the first color is used. Returns null for zero or less.
     */
    public static Spanned getMahtStr(long maht) {
        if (maht <= 0) { return null; }
        return Html.fromHtml( "<font color='" + (maht > 50_000 ? "#cc1100" : "#8A000000") + "'>" +
                (maht < 10_000 ? "" + maht : maht/1000 + "K") + "</font>");
    }
}
