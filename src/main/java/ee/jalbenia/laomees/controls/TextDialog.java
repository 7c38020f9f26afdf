/*
 * Builds and shows a one-field text entry dialog on demand and returns the trimmed text to a
 * listener on save. The heading and input type are read when näita builds the dialog, so
 * setPealkiri and setInputType must come first, while the listener is read only when save is
 * pressed. The save button is enabled only for non-blank text unless empty saving is allowed for
 * that call. Both buttons hide the keyboard before closing.
 */
package ee.jalbenia.laomees.controls;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;

public class TextDialog {
    TextDialogListener listener;
    Context context;
    String nimetus;
    String pealkiri = "";
    /**
     * TYPE_NULL means the field keeps the input type from the layout.
     */
    int inputType = InputType.TYPE_NULL;
    /**
     * Overwritten by each näita call; the shorter näita forms pass false.
     */
    boolean tühjaSalvestamineLubatud = false;

    public interface TextDialogListener {
        void salvesta(String tekst);
    }

    public TextDialog(Context context, String nimetus) {
        this.context = context;
        this.nimetus = nimetus;
    }

    public void näita() {
        näita("");
    }

    public void näita(String tekst) {
        näita(tekst, false);
    }

    public void näita(String tekst, boolean tühjaSalvestamineLubatud) {
        this.tühjaSalvestamineLubatud = tühjaSalvestamineLubatud;

        Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text);

        TextView textPealkiri = dialog.findViewById(R.id.textPealkiri);
        // The heading is hidden when empty and otherwise shown as HTML.
        textPealkiri.setVisibility(pealkiri.length() > 0 ? View.VISIBLE : View.GONE);
        textPealkiri.setText(Util.fromHtml(pealkiri));

        TextInputLayout inputLayout = dialog.findViewById(R.id.inputLayout);
        inputLayout.setHint(nimetus);

        EditText editText = dialog.findViewById(R.id.editText);

        Button buttonSalvesta = dialog.findViewById(R.id.buttonSalvesta);
        Button buttonKatkesta = dialog.findViewById(R.id.buttonKatkesta);

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty; for example "  " disables saving unless
                // tühjaSalvestamineLubatud is set.
                buttonSalvesta.setEnabled(editText.getText().toString().trim().length() > 0 || tühjaSalvestamineLubatud);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        if (inputType != InputType.TYPE_NULL)
            editText.setInputType(inputType);

        editText.setText(tekst);
        // Preselecting the text lets the first keystroke replace the initial value.
        editText.selectAll();
        editText.requestFocus();

        // Repeats the watcher's rule so the button matches the initial text when the dialog opens.
        buttonSalvesta.setEnabled(editText.getText().toString().trim().length() > 0 || tühjaSalvestamineLubatud);

        buttonSalvesta.setOnClickListener(v -> {
            Util.peidaKlaviatuur(editText.getWindowToken(), context);

            // Without a listener the text is discarded and the dialog just closes.
            if (listener != null)
                listener.salvesta(editText.getText().toString().trim());

            dialog.dismiss();
        });

        buttonKatkesta.setOnClickListener(v -> {
            Util.peidaKlaviatuur(editText.getWindowToken(), context);

            dialog.dismiss();
        });

        dialog.show();
    }

    public void setListener(TextDialogListener listener) {
        this.listener = listener;
    }

    public void setInputType(int inputType) {
       this.inputType = inputType;
    }

    public void setPealkiri(String pealkiri) {
        this.pealkiri = pealkiri;
    }
}
