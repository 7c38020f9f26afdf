/*
 * A started service that floats a scan button over other apps and, on each tap, posts a
 * camera-scan event on the default EventBus. The overlay is added in onCreate and removed in
 * onDestroy, so it stays on screen while the service runs; binding is not supported.
 */
package ee.jalbenia.laomees.controls;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BusEvent;

import org.greenrobot.eventbus.EventBus;

public class Skue4nnButtonService extends Service implements View.OnClickListener {
    private WindowManager wm;
    private ImageButton overlayedButton;
    private View view;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(Skue4nnButtonService.this);
        view = inflater.inflate(R.layout.view_scan, null, false);

        overlayedButton = view.findViewById(R.id.buttonScan);
        overlayedButton.setOnClickListener(this);

        // Sized to the button, uses the overlay window type, and neither takes focus nor blocks
        // touches outside itself, so the app beneath keeps receiving input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With bottom gravity, y is measured up from the bottom edge: the button sits at the left
        // edge, 100 pixels above the bottom.
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        // If adding the view fails, for example without overlay permission, the error is dropped
        // and the service keeps running with no button.
        try {
            wm.addView(view, params);
        } catch (Exception e) {
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // overlayedButton marks that the view was inflated; errors from removeView, such as when
        // the view was never added, are ignored.
        if (overlayedButton != null) {
            try {
                wm.removeView(view);
            } catch (Exception ignored) {
            }
            overlayedButton = null;
            view = null;
        }
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new BusEvent(BusEvent.KAAMERA_SKÄNN));
    }

}
