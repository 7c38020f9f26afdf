/*
 * Holds the detail layout for one log entry and fills its seven text fields from a Log.
 * LogFragment creates it in onCreateView and calls bind each time the entry should be redrawn.
 */
package ee.jalbenia.laomees.log;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Log;

public class LogView extends BaseViewMVC {

    // UI
    TextView textServer;
    TextView textAlgus;
    TextView textNimetus;
    TextView textMaht;
    TextView textKestus;
    TextView textSaadetis;
    TextView textVastus;

    /**
     * Inflates without attaching to the container, because the fragment returns the root view and
     * the framework attaches it.
     */
    public LogView(LayoutInflater inflater, ViewGroup container) {
        // Kasutajaliides
        rootView = inflater.inflate(R.layout.view_log, container, false);
        textServer = rootView.findViewById(R.id.textServer);
        textAlgus = rootView.findViewById(R.id.textAlgus);
        textNimetus = rootView.findViewById(R.id.textNimetus);
        textMaht = rootView.findViewById(R.id.textMaht);
        textKestus = rootView.findViewById(R.id.textKestus);
        textSaadetis = rootView.findViewById(R.id.textSaadetis);
        textVastus = rootView.findViewById(R.id.textVastus);
    }

    /**
     * Accepts null: the plain fields become empty, the Log helpers get null as is, and the size is
     * left blank. The size text comes from LogidViewModel.getMahtStr, which gives null for a size
     * of zero or less.
     */
    public void bind(Log log) {
        textServer.setText(log != null ? log.server : "");
        textAlgus.setText(Log.getAlgusStr(log));
        textNimetus.setText(Log.getNimetus(log));
        textMaht.setText(log != null ? LogidViewModel.getMahtStr(log.getMaht()) : "");
        textKestus.setText(Log.getKestusStr(log));
        textSaadetis.setText(log != null ? log.saadetis : "");
        textVastus.setText(log != null ? log.vastus : "");
    }
}
