/*
 * Builds the request-log list: a vertical RecyclerView with divider lines, whose adapter shows the
 * shared LogidViewModel.logid list. The owner calls uuenda to bind the list again and setListener
 * to route row taps. Each row remembers its bound entry and hands it to the listener on a tap.
 */
package ee.jalbenia.laomees.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Log;

public class LogidView extends BaseViewMVC {

    /**
     * Implemented by LogidFragment, which posts the tapped entry as a LOG_VIEW event.
     */
    public interface LogidViewListener {
        void valitud(Log valitud);
    }

    Context context;

    // UI
    RecyclerView listLog;

    // Adapters
    LogAdapter adapter;

    public LogidView(LayoutInflater inflater, ViewGroup container) {
        // Kasutajaliides
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_logid, container, false);
        listLog = rootView.findViewById(R.id.listLog);

        adapter = new LogAdapter();
        listLog.setAdapter(adapter);
        listLog.setLayoutManager(new LinearLayoutManager(context));
        listLog.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL)); // joontega eraldajaks

    }

    /**
     * Null detaches the listener, and the adapter then ignores taps.
     */
    public void setListener(LogidViewListener listener) {
        if (adapter != null) { adapter.setListener(listener); }
    }

    /**
     * Passes the current list reference each time, because LogidViewModel.lisaLog can swap in a
     * new list when it trims.
     */
    public void uuenda() {
        adapter.bind(LogidViewModel.logid);
    }

    public class LogAdapter extends BaseRecyclerAdapter<Log, LogAdapter.ViewHolder> {

        /**
         * The row keeps its bound entry in log. The click handler is set once in the constructor,
         * so it reports whichever entry the recycled row shows at that moment.
         */
        public class ViewHolder extends BaseViewHolder<Log> {
            Log log;
            // UI
            TextView textAeg;
            TextView textKestus;
            TextView textNimetus;
            TextView textMaht;

            public ViewHolder(View itemView) {
                super(itemView);
                // UI
                textAeg = itemView.findViewById(R.id.textAeg);
                textKestus = itemView.findViewById(R.id.textKestus);
                textNimetus = itemView.findViewById(R.id.textNimetus);
                textMaht = itemView.findViewById(R.id.textMaht);
                itemView.setOnClickListener(v -> {
                    if (listener != null) { listener.valitud(log); }
                });
            }

            /**
             * The entry must be non-null, because getMaht is called on it. A size of zero or less
             * gives null text from getMahtStr and leaves the size blank.
             */
            @Override
            public void bind(final Log log) {
                this.log = log;
                textAeg.setText(Log.getAlgusStr(log));
                textKestus.setText(Log.getKestusStr(log));
                textNimetus.setText(Log.getNimetus(log));
                textMaht.setText(LogidViewModel.getMahtStr(log.getMaht()));
            }
        }

        /**
         * Read at tap time, so changing it also affects rows that already exist.
         */
        LogidViewListener listener;

        public void setListener(LogidViewListener listener) {
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
            return new ViewHolder(view);
        }

    }
}
