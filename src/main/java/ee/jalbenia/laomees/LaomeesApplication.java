/*
 * Holds one background and one UI thread poster shared by the whole app. It also replaces the
 * process-wide uncaught exception handler with one that logs the error first and then passes it on
 * to the handler that was installed before.
 */
package ee.jalbenia.laomees;

import android.app.Application;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.usecase.VigadeLogimine;

public class LaomeesApplication extends Application {

    private final BackgroundThreadPoster backgroundPoster = new BackgroundThreadPoster();
    private final UiThreadPoster uiPoster = new UiThreadPoster();
    /**
     * Captured in onCreate before the replacement, so veaHandler can hand the crash on to the
     * previous handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Thread.UncaughtExceptionHandler veaHandler = new Thread.UncaughtExceptionHandler() {

        /***
         * Rakenduse käsitlemata veaga lõpetamisel logib vea ja käivitab Android standardse lõpetamise
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            VigadeLogimine.veaLogAsync(ex, "käsitlemata");

            try {
                Thread.sleep(200);  // Peatab rakenduse nii, et logide saatmisele jääks aega
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            defaultHandler.uncaughtException(thread, ex); // käivitab Android standardse lõpetamise
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(veaHandler);
    }

    public UiThreadPoster getUITreadPoster() {
        return uiPoster;
    }

    public BackgroundThreadPoster getBackgroundThreadPoster() {
        return backgroundPoster;
    }

}
