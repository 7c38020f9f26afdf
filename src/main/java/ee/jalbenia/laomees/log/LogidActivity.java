/*
 * Hosts the request-log screens. The list fragment goes into the container first, and a LOG_VIEW
 * event replaces it with a detail fragment on the back stack. The title shows the total size of
 * the kept entries and is refreshed on LOG_MUUTUS events. Events arrive only between onStart and
 * onStop. Pressing back from the list asks for confirmation before leaving.
 */
package ee.jalbenia.laomees.log;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ee.jalbenia.laomees.BaseActivity;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogidActivity extends BaseActivity {

    private final String TAG_LOG = "log";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        // After recreation the fragment manager restores the existing fragment, so adding one here
        // again would put a second list on top.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, LogidFragment.newInstance())
                    .commit();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        kuvaPealkiri();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if (event.liik == BusEvent.LOG_VIEW)
            kuvaLog((Log) event.data);
        else if (event.liik == BusEvent.LOG_MUUTUS)
            kuvaPealkiri();
    }

    /**
     * With a total of 12_345 the title becomes the log label, " - " and "12K". With a total of 0,
     * getMahtStr is not called and only the label shows.
     */
    private void kuvaPealkiri() {
        String s = getString(R.string.log);
        setTitle(LogidViewModel.getMaht() > 0 ? s + " - " + LogidViewModel.getMahtStr(LogidViewModel.getMaht()) : s);
    }

    /**
     * The tag lets onBackPressed tell whether the detail is showing, and the back stack entry lets
     * back return to the list.
     */
    private void kuvaLog(Log valitud) {
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, LogFragment.newInstance(valitud), TAG_LOG)
                .commit();
    }

    /**
     * With no detail fragment the list is showing, so leaving the activity needs the user's
     * confirmation. Otherwise back just pops the detail.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(TAG_LOG) == null)
            Util.küsiKinnitust(this, getString(R.string.log) + "\r\n\r\n" + getString(R.string.kasVäljuda), () -> LogidActivity.super.onBackPressed());
        else
            super.onBackPressed();
    }
}
