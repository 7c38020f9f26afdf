/*
 * Gives a controller the application's two thread posters through the activity it is attached to,
 * and builds a new LaomeesServer from them on each call.
 */
package ee.jalbenia.laomees.common;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.BaseActivity;
import ee.jalbenia.laomees.LaomeesApplication;
import ee.jalbenia.laomees.data.LaomeesServer;

public class BaseController {

    /**
     * Must be set, through setActivity or directly, before either poster getter or
     * getUusLaomeesServer is called, since they read the application from it.
     */
    public BaseActivity activity;

    public LaomeesServer getUusLaomeesServer() {
        return new LaomeesServer(getBackgroundThreadPoster(), getUITreadPoster());
    }

    protected UiThreadPoster getUITreadPoster(){
        return ((LaomeesApplication) activity.getApplication()).getUITreadPoster();
    }

    protected BackgroundThreadPoster getBackgroundThreadPoster(){
        return ((LaomeesApplication) activity.getApplication()).getBackgroundThreadPoster();
    }

    public BaseController() {
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

}
