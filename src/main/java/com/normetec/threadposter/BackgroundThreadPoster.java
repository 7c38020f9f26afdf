package com.normetec.threadposter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the posted Runnable on a worker thread. */
public class BackgroundThreadPoster {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
