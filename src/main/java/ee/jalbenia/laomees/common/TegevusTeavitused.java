/*
 * Every five seconds, checks three load times kept in Olekud and posts a load event on the
 * EventBus for each one older than its period; start begins the loop and stop ends it.
 */
package ee.jalbenia.laomees.common;

import android.os.Handler;

import ee.jalbenia.laomees.Olekud;

import org.greenrobot.eventbus.EventBus;

public class TegevusTeavitused {

    /**
     * Periods are in seconds and are multiplied by 1000 to compare with millisecond times.
     */
    long paigutusKorraldusedPeriood = 30; // sekundites
    long noppeDokumendidPeriood = 30; // sekundites
    long noppeInfoPeriood = 30; // sekundites

    Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            teavitused();
            // Reschedules itself, so the loop runs until stop removes the pending post.
            handler.postDelayed(this, 5000); // millisekundites
        }
    };

    private void teavitused() {
        // For example, data loaded 31 s ago gives 31000 > 30000 and the event is posted; this
        // class never resets the time, so the event repeats every 5 s.
        if ((System.currentTimeMillis() - Olekud.paigutusKorraldusedLaetudAeg) > paigutusKorraldusedPeriood * 1000) {
            EventBus.getDefault().post(new BusEvent(BusEvent.PAIGUTUSKORRALDUSTE_LAADIMINE));
        }

        if ((System.currentTimeMillis() - Olekud.noppeDokumendidLaetudAeg) > noppeDokumendidPeriood * 1000) {
            EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEDOKUMENTIDE_LAADIMINE));
        }

        if ((System.currentTimeMillis() - Olekud.noppeInfoLaetudAeg) > noppeInfoPeriood * 1000) {
            EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEINFO_LAADIMINE));
        }
   }

    public void start() {
        handler.post(runnable);
    }

    public void stop() {
        handler.removeCallbacks(runnable);
    }


}
