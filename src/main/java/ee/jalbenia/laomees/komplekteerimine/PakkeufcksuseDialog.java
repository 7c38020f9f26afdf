/*
 * Shows a dialog for entering a packing unit barcode and address, and reports either the trimmed
 * values or a cancel to a listener. Näita must be called first, because it creates the dialog and
 * finds the views that setJoonkood and the button handlers use. setJoonkood places a scanned code
 * into whichever field has focus.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import ee.jalbenia.laomees.R;

/** Dialoog pakkeüksuse joonkoodi ja aadressi sisestamiseks */

public class PakkeufcksuseDialog {
    Dialog dialog;
    EditText editJoonkood;
    EditText editAadress;
    Button buttonKatkesta;
    Button buttonSalvesta;
    PakkeufcksuseDialogListener listener;

    public interface PakkeufcksuseDialogListener {
        void lõpeta(String pakkeüksuse_id, String aadress);
        void katkesta();
    }

    public void Näita(PakkeufcksuseDialogListener listener, String joonkood, String aadress, Context context) {
        this.listener = listener;
        dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.pakkeüksus));
        dialog.setContentView(R.layout.dialog_pakkeuksus);
        dialog.setCancelable(true);
        // Cancelling with back or a tap outside also goes through katkesta, so the listener hears
        // about every way of closing without saving.
        dialog.setOnCancelListener((dialogInterface)-> { katkesta(); });

        findViews(dialog);

        buttonKatkesta.setOnClickListener((view)->katkesta());
        buttonSalvesta.setOnClickListener((view)->lõpeta());
        // This runs before the fields are filled. The setText on editJoonkood below fires the
        // watcher, so after Näita the button follows the barcode field only.
        buttonSalvesta.setEnabled(editAadress.getText().toString().trim().length() > 0);
        editJoonkood.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save is enabled only while the barcode has non-blank text; the address is not
                // checked.
                buttonSalvesta.setEnabled(editJoonkood.getText().toString().trim().length() > 0);
            }
        });

        editJoonkood.setText(joonkood);
        editAadress.setText(aadress);

        dialog.show();
    }

    private void findViews(Dialog dialog) {
        editJoonkood = dialog.findViewById(R.id.editJoonkood);
        editAadress = dialog.findViewById(R.id.editAadress);
        buttonKatkesta = dialog.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = dialog.findViewById(R.id.buttonSalvesta);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setJoonkood(String joonkood) {
        // If neither field has focus, the scanned code is dropped.
        if (editJoonkood.isFocused())
            editJoonkood.setText(joonkood);
        if (editAadress.isFocused())
            editAadress.setText(joonkood);
    }

    /**
     * The listener gets the trimmed values before the dialog closes. dismiss does not trigger the
     * cancel listener, so katkesta is not also called.
     */
    private void lõpeta() {
        if (listener != null)
            listener.lõpeta(editJoonkood.getText().toString().trim(), editAadress.getText().toString().trim());
        dialog.dismiss();
    }

    private void katkesta() {
        if (listener != null)
            listener.katkesta();
        dialog.dismiss();
    }
}
