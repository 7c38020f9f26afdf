/*
 * A dialog fragment where the user types a date as digits. Each edit is re-parsed, the result is
 * previewed as dd.MM.yyyy, and the save button is enabled only while the text parses. Save hands
 * the last parsed Date to the listener's salvesta, and cancel calls katkesta. Nothing in this
 * class dismisses the dialog, so closing it is left to the listener.
 */
package ee.jalbenia.laomees.controls;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class Kuupue4evaSisestusDialog extends BaseDialogFragment {
    EditText editKpv;
    TextView textKpv;
    Button buttonKatkesta;
    Button buttonSalvesta;
    /**
     * Recomputed on every edit; null whenever the current text does not parse.
     */
    Date sisestatudKpv;
    Kuupue4evaSisestusDialogListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_kpv, container);
        findViews(view);

        // The title shows the date label followed by the format hint in parentheses.
        String title = getString(R.string.kuupäev) + " (" + getString(R.string.kpvFormaat) + ")";
        getDialog().setTitle(title);

        editKpv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                sisestusMuutus();
            }
        });
        // On Enter key-up, save runs only if it is enabled. The key is consumed either way, so
        // Enter never reaches the field.
        editKpv.setOnKeyListener((view1, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_ENTER) {
                if (buttonSalvesta.isEnabled()) {
                    buttonSalvesta.performClick();
                }
                return true;
            }
            return false;
        });
        buttonKatkesta.setOnClickListener(view1 -> {
            if (listener != null) {
                listener.katkesta();
            }
        });
        buttonSalvesta.setOnClickListener(view1 -> {
            if (listener != null) {
                listener.salvesta(sisestatudKpv);
            }
        });
        // Parses the initial (normally empty) text so the save button starts in the right state.
        sisestusMuutus();
        kuvaKuupäev(null);
        // Asks for the soft keyboard to be open when the dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view;
    }

    private void findViews(View view) {
        textKpv = view.findViewById(R.id.textKpv);
        editKpv = view.findViewById(R.id.editKpv);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(Kuupue4evaSisestusDialogListener listener) {
        this.listener = listener;
    }

    private void kuvaKuupäev(Date kpv) {
        String txt = "";
        if (kpv != null) {
            txt = new SimpleDateFormat("dd.MM.yyyy").format(kpv);
        }
        textKpv.setText(txt);
    }

    /**
     * Parsing must come first, because both the button state and the preview read its result.
     */
    private void sisestusMuutus() {
        parseKpv();
        buttonSalvesta.setEnabled(sisestatudKpv != null);
        kuvaKuupäev(sisestatudKpv);
    }

    // Missing month/year parts are taken from today's date
    private void parseKpv() {
        // Only lengths 2, 4, 6 and 8 are accepted; any other length leaves null. For example, "07"
        // becomes day 7 of the current month and year, and "0703" becomes day 7 of month 3 in the
        // current year.
        sisestatudKpv = null;
        String txt = editKpv.getText().toString().trim();
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        // Strict parsing rejects impossible values instead of rolling them over. Typing "31" in a
        // 30-day month therefore gives null, not the 1st of the next month.
        format.setLenient(false);
        // Today's date in the same ddMMyyyy layout supplies the missing parts: substring(2) is
        // MMyyyy and substring(4) is yyyy.
        String täna = format.format(GregorianCalendar.getInstance().getTime());
        try {
            if (txt.length() == 2) {
                sisestatudKpv = format.parse(txt+täna.substring(2));
            } else if (txt.length() == 4) {
                sisestatudKpv = format.parse(txt+täna.substring(4));
            } else if (txt.length() == 6) {
                // Six digits use a two-digit year, which SimpleDateFormat places within the
                // century window around the current date.
                format.applyPattern("ddMMyy");
                sisestatudKpv = format.parse(txt);
            } else if (txt.length() == 8) {
                sisestatudKpv = format.parse(txt);
            }
        } catch (Exception e) {
            sisestatudKpv = null;
        }
    }

    public interface Kuupue4evaSisestusDialogListener {
        void salvesta(Date kpv);
        void katkesta();
    }
}
