/*
 * Shows the list of logged requests and turns a tap on a row into a LOG_VIEW event for the hosting
 * activity. Between onStart and onStop it listens on the event bus and forwards row taps. It
 * rebinds the whole list when an entry is added and only redraws the rows when an entry changes.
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

public class LogidFragment extends Fragment implements LogidView.LogidViewListener {

    LogidView logView;

    public static Fragment newInstance() {
        LogidFragment fragment = new LogidFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logView = new LogidView(inflater, container);
        return logView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Cleared again in onStop, so taps made while stopped reach no one.
        logView.setListener(this);  // kuula sündmusi
        uuenda();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        logView.setListener(null);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // Rebinding on an addition picks up the list reference LogidViewModel holds now, which
        // lisaLog may have replaced while trimming.
        if (event.liik == BusEvent.LOG_LISANDUS)
            uuenda();
        else if (event.liik == BusEvent.LOG_MUUTUS)
            logView.adapter.notifyDataSetChanged();
    }

    private void uuenda() {
        logView.uuenda();
    }

    @Override
    public void valitud(Log log) {
        EventBus.getDefault().post(new BusEvent(BusEvent.LOG_VIEW, log));
    }
}
