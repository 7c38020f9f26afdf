/*
 * Records one server request: its start and end times, the sent JSON and the reply text. The
 * constructor sets the start time, and setLõpp sets the end time and posts a LOG_MUUTUS event on
 * the default EventBus so listeners can refresh. The static helpers accept a null log and turn a
 * record into display text.
 */
package ee.jalbenia.laomees.data;

import android.text.Html;
import android.text.Spanned;

import ee.jalbenia.laomees.common.BusEvent;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Log {
    public static final String ADMIN = "kma";
    public long algus;
    public long lõpp;
    public String server;
    public String nimetus;
    public String saadetis;
    public String vastus;

    /**
     * The start time is taken when the object is built, so it should be built right before the
     * request is sent. A null request leaves saadetis null.
     */
    public Log(String server, String nimetus, JSONObject request) {
        this.server = server;
        this.nimetus = nimetus;
        algus = System.currentTimeMillis();
        if (request != null) {
            saadetis = request.toString();
        }
    }

    /**
     * Admini puhul kuvatakse nimetus punaselt.
     */
    public static Spanned getNimetus(Log log) {
        if (log == null) {
            return null;
        }
        String nimetus = log.nimetus;
        if (nimetus.equalsIgnoreCase(ADMIN)) {
            nimetus = "<font color='#cc1100'>" + nimetus + "</font>";
        }
        return Html.fromHtml(nimetus);
    }

    public void setLõpp(String vastus) {
        lõpp = System.currentTimeMillis();
        this.vastus = vastus;
        // The event carries this record, so subscribers get the finished entry with both times and
        // the reply.
        EventBus.getDefault().post(new BusEvent(BusEvent.LOG_MUUTUS, this));
    }

    public static String getAlgusStr(Log log) {
        if (log != null) {
            return new SimpleDateFormat("HH:mm:ss").format(log.algus);
        }
        return "";
    }

    /**
     * The duration counts only when both times are set. Otherwise it is 0 and null is returned, so
     * unfinished requests show nothing.
     */
    public static Spanned getKestusStr(Log log) {
        long kestus = 0;
        if (log != null && log.algus > 0 && log.lõpp > 0) {
            kestus = log.lõpp - log.algus;
        }
        String color = "#009900";
        // There are three bands: above 1000 ms, above 200 ms, and the rest. For example, 350 ms
        // falls in the middle band.
        if (kestus > 1000) {
            color = "#cc1100";
        } else if (kestus > 200) {
            color = "#ff9900";
        }
        String kestusStr = "<font color='" + color + "'>" + kestus + "ms</font>";
        if (kestus > 0) {
            return Html.fromHtml(kestusStr);
        } else {
            return null;
        }
    }

    /**
     * Counts the characters (String.length) of the request and the reply, not the encoded bytes. A
     * missing part adds 0.
     */
    public long getMaht() {
        long maht = 0;
        if (saadetis != null) {
            maht += saadetis.length();
        }
        if (vastus != null) {
            maht += vastus.length();
        }
        return maht;
    }
}
