package com.android.barcodescandemo;

import android.content.Context;

/**
 * Stand-in for the handheld scanner maker's SDK class (a device, not rebuilt here).
 * It opens and closes nothing; scans reach the app through the broadcasts that
 * MainActivity and OstumeesActivity register ("datawedge.laomees", android.intent.action.SCANRESULT).
 */
public class ScannerInerface {
    private int outputMode;

    public ScannerInerface(Context context) {
    }

    public void open() {
    }

    public void setOutputMode(int mode) {
        outputMode = mode;
    }

    public void close() {
    }
}
