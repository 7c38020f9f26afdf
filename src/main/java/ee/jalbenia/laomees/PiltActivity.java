/*
 * Shows one image at full width in a zoomable WebView with caching turned off. The image source is
 * the "pilt" intent extra, put as it is into an img tag; when there are no extras the source stays
 * empty.
 */
package ee.jalbenia.laomees;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PiltActivity extends AppCompatActivity {
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webview = new WebView(this);
        setContentView(webview);
        webview.setBackgroundColor(Color.TRANSPARENT);
        // Wide viewport together with overview mode fits the page to the screen width at first;
        // built-in zoom stays available.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File access lets the WebView load file URLs, so the extra can name a local file.
        webview.getSettings().setAllowFileAccess(true);

        Bundle extras = getIntent().getExtras();
        String pilt = "";

        if (extras != null) try {
            pilt = extras.getString("pilt");
        } catch (Exception ex) {
        }

        String data = "<style type='text/css'>" +
                "img {width:100%;height:initial;} " +
                "div,p,span,a {width: 100%;}</style>" +
                "<html><head></head><body><img src=\"" + pilt + "\"></body></html>";

        // The page is loaded from the built markup string, not from a URL.
        webview.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
    }
}
