/*
 * Shows one free-text check row as a description and its current value, and hands a tap on the row
 * to the shared listener for text editing.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.KontrollRida;

public class KontrollRidaTekst extends KontrollRidaViewBase {
    TextView textKirjeldus;
    TextView textVäärtus;
    KontrollRida rida;

    public KontrollRidaTekst(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_kontroll_rida_tekst, this, true);

        findViews();

        // At construction the row has no parent, so getRootView() is this view; the stored row is
        // read when the tap happens.
        getRootView().setOnClickListener(v -> {
            if (listener != null) {
                listener.editTekst(rida);
            }
        });
    }

    private void findViews() {
        textKirjeldus = findViewById(R.id.textKirjeldus);
        textVäärtus = findViewById(R.id.textVäärtus);
    }

    @Override
    public void bind(KontrollRida entity) {
        rida = entity;
        textKirjeldus.setText(rida != null ? Html.fromHtml(rida.kirjeldus) : "");
        // Html.fromHtml is applied only to the description; the value is shown as plain text.
        textVäärtus.setText(rida != null ? rida.väärtus : "");
    }
}
