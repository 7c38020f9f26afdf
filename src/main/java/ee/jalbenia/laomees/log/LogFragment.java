/*
 * Shows one request-log entry in detail and keeps it current while it is visible. The entry comes
 * in through newInstance and is held only in a field. onCreateView builds a LogView. onStart
 * subscribes to the event bus and binds the entry, and onStop unsubscribes, so change events are
 * handled only between start and stop.
 */
package ee.jalbenia.laomees.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogFragment extends Fragment {

    /**
     * Set only by newInstance, so it is null when the system recreated the fragment by itself.
     */
    Log log;
    LogView logView;

    public static Fragment newInstance(Log log) {
        LogFragment fragment = new LogFragment();
        fragment.log = log;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry lives only in the field, so a copy that the system recreates goes back to the
        // list.
        if (log == null)
            getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logView = new LogView(inflater, container);
        return logView.getRootView();
    }

    @Override
    public void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
        logView.bind(log);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread. A LOG_MUUTUS event whose entry has the same algus as the shown one
     * rebinds the held entry, so the view picks up changes made to it in place; all other events
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if (event.liik == BusEvent.LOG_MUUTUS) {
            Log data = (Log) event.data;
            if (data != null && log != null && data.algus == log.algus) {
                logView.bind(log);
            }
        }
    }
}
