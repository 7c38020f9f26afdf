/*
 * Shows one check row as a description plus a checkbox, and saves every toggle of the box through
 * the shared listener.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.KontrollRida;

public class KontrollRidaCheck extends KontrollRidaViewBase {
    TextView textKirjeldus;
    CheckBox checkVäärtus;
    KontrollRida rida;

    public KontrollRidaCheck(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_kontroll_rida_check, this, true);

        findViews();

        // The new state is written into the bound row as "true" or "false" before the listener
        // check, so the row changes even when no listener is set.
        checkVäärtus.setOnClickListener(v -> {
            rida.väärtus = Boolean.toString(checkVäärtus.isChecked());
            if (listener != null) {
                listener.salvesta(rida);
            }
        });
    }

    private void findViews() {
        textKirjeldus = findViewById(R.id.textKirjeldus);
        checkVäärtus = findViewById(R.id.checkVäärtus);
    }

    @Override
    public void bind(KontrollRida entity) {
        rida = entity;
        textKirjeldus.setText(rida != null ? Html.fromHtml(rida.kirjeldus) : "");
        // A null row leaves the box unchecked; otherwise the state comes from Util.parseBool on
        // the stored text value.
        checkVäärtus.setChecked(rida != null && Util.parseBool(rida.väärtus));
    }
}
