/*
 * Shows one check row as a description, extra info and a value, and hands a tap on the row to the
 * shared listener for editing. bind stores the row and fills the three text views, and the tap
 * handler sends that stored row, so the row last bound is the one edited.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.KontrollRida;

public class KontrollRidaArv extends KontrollRidaViewBase {
    TextView textKirjeldus;
    TextView textLisainfo;
    TextView textVäärtus;
    KontrollRida rida;

    public KontrollRidaArv(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_kontroll_rida_arv, this, true);

        findViews();

        // When the constructor runs the view has no parent yet, so getRootView() is this row;
        // listener and rida are read at tap time, so later setListener or bind calls need no new
        // registration.
        getRootView().setOnClickListener(v -> {
            if (listener != null) {
                listener.editArv(rida);
            }
        });
    }

    private void findViews() {
        textKirjeldus = findViewById(R.id.textKirjeldus);
        textLisainfo = findViewById(R.id.textLisainfo);
        textVäärtus = findViewById(R.id.textVäärtus);
    }

    @Override
    public void bind(KontrollRida entity) {
        rida = entity;
        textKirjeldus.setText(rida != null ? Html.fromHtml(rida.kirjeldus) : "");
        textLisainfo.setText(rida != null ? rida.getLisainfo() : "");
        textVäärtus.setText(rida != null ? rida.väärtus : "");

        // Rows whose kasViga() is true show info and value in the error color; other rows, and a
        // null row, use tekst2 for the info and accent1 for the value.
        int clView = getContext().getResources().getColor(R.color.viga);
        textLisainfo.setTextColor(rida != null && rida.kasViga()? clView : getContext().getResources().getColor(R.color.tekst2));
        textVäärtus.setTextColor(rida != null && rida.kasViga()?  clView : getContext().getResources().getColor(R.color.accent1));
    }

}
