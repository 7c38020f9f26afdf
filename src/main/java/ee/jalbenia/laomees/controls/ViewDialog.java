/*
 * Shows a given view in a new cancelable dialog with a title on each call.
 */
package ee.jalbenia.laomees.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class ViewDialog {
    public void Näita(Context context, View view, String pealkiri) {
        Dialog dialog = new Dialog(context);

        dialog.setTitle(pealkiri);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        dialog.show();
    }

}
