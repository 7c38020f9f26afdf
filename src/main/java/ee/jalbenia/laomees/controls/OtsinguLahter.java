/*
 * Search field with a clear button and an optional search button, reporting the search text to one
 * listener. In automatic mode every edit passes through the text watcher to otsingMuutus, which
 * reports only when the text differs from the last reported value. In manual mode the search
 * button is shown and reports the text on press, even when it is unchanged. The otsing field holds
 * the last reported text and is the baseline for that comparison.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ee.jalbenia.laomees.R;

public class OtsinguLahter extends LinearLayout {
    private EditText editOtsing;
    private ImageButton buttonKustuta;
    private ImageButton buttonOtsi;
    OtsingMuutusListener listener;
    private boolean automaatOtsing = true;
    private String otsing = "";

    public interface OtsingMuutusListener {
        void onOtsingMuutus(String otsing);
    }

    public OtsinguLahter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.otsingulahter, this);
        editOtsing = layout.findViewById(R.id.editOtsing);
        // The watcher is attached in a posted runnable. Text already in the field when it runs
        // becomes the baseline and is not reported as a change.
        editOtsing.post(() -> {
            otsing = editOtsing.getText().toString();
            editOtsing.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (automaatOtsing)
                        otsingMuutus();
                }
            });
        });
        buttonKustuta = layout.findViewById(R.id.buttonKustuta);
        buttonKustuta.setOnClickListener(view -> {
            // Clearing an empty field does nothing. In automatic mode, setText("") already reaches
            // the listener through the watcher. So the forced call is only made in manual mode,
            // where it reports the empty search at once.
            if (editOtsing.getText().length() > 0) {
                editOtsing.setText("");
                {
                    if (!automaatOtsing)
                        otsingMuutus(true);
                }
            }
        });

        buttonOtsi = layout.findViewById(R.id.buttonOtsi);
        buttonOtsi.setOnClickListener(view -> otsingMuutus(true));
        // Brings the search button's visibility in line with the default automatic mode.
        setAutomaatOtsing(automaatOtsing);
    }

    /**
     * Only the edit field receives the new state. The clear button's tint follows whether the edit
     * field ended up enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editOtsing.setEnabled(enabled);
        buttonKustuta.setColorFilter(editOtsing.isEnabled() ? getResources().getColor(R.color.accent1) : getResources().getColor(android.R.color.secondary_text_dark));
    }

    public void setAutomaatOtsing(boolean automaatOtsing) {
        this.automaatOtsing = automaatOtsing;
        buttonOtsi.setVisibility(automaatOtsing ? View.GONE : View.VISIBLE);
    }

    private void otsingMuutus() {
        otsingMuutus(false);
    }

    /**
     * force skips the duplicate check. With "ab" already reported, another watcher event for "ab"
     * is dropped, while a search-button press reports "ab" again.
     */
    private void otsingMuutus(boolean force) {
        String uusOtsing = editOtsing.getText().toString();
        if (!uusOtsing.equals(otsing) || force) {
            otsing = uusOtsing;
            if (listener != null)
                listener.onOtsingMuutus(uusOtsing);
        }
    }

    public void setListener(OtsingMuutusListener listener) {
        this.listener = listener;
    }

    public String getOtsing() {
        return editOtsing.getText().toString();
    }

    /**
     * The change goes through the watcher, so in automatic mode a value set here is reported just
     * like typed text.
     */
    public void setText(String otsing) {
        editOtsing.setText(otsing);
    }
}
