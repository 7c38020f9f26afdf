package com.normetec.threadposter;

import android.os.Handler;
import android.os.Looper;

/** Runs the posted Runnable on the main (UI) thread. */
public class UiThreadPoster {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
