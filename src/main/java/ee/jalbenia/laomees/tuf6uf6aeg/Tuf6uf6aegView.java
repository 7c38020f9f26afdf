/*
 * Holds the working-time screen's root view, inflated without attaching to the parent, and its
 * single text field, which the fragment fills with HTML text.
 */
package ee.jalbenia.laomees.tuf6uf6aeg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;

public class Tuf6uf6aegView extends BaseViewMVC {
    TextView textTööaeg;

    public Tuf6uf6aegView(LayoutInflater layoutInflater, ViewGroup parent) {
        rootView = layoutInflater.inflate(R.layout.view_tooaeg, parent, false);
        findviews(rootView);
    }

    private void findviews(View v) {
        textTööaeg = v.findViewById(R.id.textTööaeg);
    }

    public void kuvaTööaeg(String tööaeg) {
        // The text is passed through the HTML conversion before display, so tags in the server
        // text are rendered rather than shown.
        textTööaeg.setText(Util.fromHtml(tööaeg));
    }
}
