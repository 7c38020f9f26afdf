/*
 * Shows an HTML string in a WebView inside a titleless dialog fragment. näita stores the text
 * before showing the dialog, and onCreateView loads it. onSaveInstanceState keeps the text in the
 * bundle, so a fragment recreated with a null field can load it again.
 */
package ee.jalbenia.laomees.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import ee.jalbenia.laomees.common.BaseDialogFragment;

/**
 * Shows an HTML text in a WebView in a cancelable dialog.
 */
public class WebViewDialog extends BaseDialogFragment {
    String html;

    public void näita(FragmentManager fragmentManager, String html) {
        this.html = html;
        show(fragmentManager, "webviewdialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fragment that the system rebuilds starts with html null. The text then comes back from
        // the "html" key that onSaveInstanceState wrote.
        if (html == null && savedInstanceState != null) {
            html = savedInstanceState.getString("html");
        }

        WebView webView = new WebView(getContext());
        webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
        return webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("html", html);
    }
}
