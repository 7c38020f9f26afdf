/*
 * Shows one document check row with description, barcode, required quantity, a done checkbox and
 * chips for a problem and a reject amount. The reject, camera and problem buttons only forward the
 * bound row to the listener. The checkbox and both chip close icons first change the row and then
 * ask the listener to save it. Chip text and visibility change only in bind, so the screen
 * reflects a save once the row is bound again.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.KontrollRida;

public class KontrollRidaView extends KontrollRidaViewBase {
    TextView textKirjeldus;
    TextView textJoonkood;
    Chip chipProbleem;
    Chip chipPraak;
    TextView textKogus;
    CheckBox checkOlek;
    ImageButton buttonPraak;
    ImageButton buttonKaamera;
    ImageButton buttonProbleem;

    KontrollRida rida;

    public KontrollRidaView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_kontroll_dokumendi_rida, this, true);

        findViews();

        buttonPraak.setOnClickListener(v -> {
            if (listener != null) {
                listener.kuvaPraagiSisestus(rida);
            }
        });

        buttonKaamera.setOnClickListener(v -> {
            if (listener != null) {
                listener.teeFoto(rida);
            }
        });

        buttonProbleem.setOnClickListener(v -> {
            if (listener != null) {
                // The button view itself is passed along with the row.
                listener.kuvaProbleemiValik(rida, buttonProbleem);
            }
        });

        // The row is changed only when a listener is set; without one the box toggles on screen
        // but rida.olek keeps its old value.
        checkOlek.setOnClickListener(v -> {
            if (listener != null) {
                rida.olek = checkOlek.isChecked();
                listener.salvesta(rida);
            }
        });

        // Closing the problem chip empties rida.probleem and saves the row.
        chipProbleem.setOnCloseIconClickListener(v -> {
            if (listener != null) {
                rida.probleem = "";
                listener.salvesta(rida);
            }
        });

        // Closing the reject chip resets the reject amount to 0.0 and saves the row.
        chipPraak.setOnCloseIconClickListener(v -> {
            if (listener != null) {
                rida.praak = 0.0;
                listener.salvesta(rida);
            }
        });
    }

    private void findViews() {
        textKirjeldus = findViewById(R.id.textKirjeldus);
        textJoonkood = findViewById(R.id.textJoonkood);
        chipProbleem = findViewById(R.id.chipProbleem);
        chipPraak = findViewById(R.id.chipPraak);
        textKogus = findViewById(R.id.textKogus);

        buttonPraak = findViewById(R.id.buttonPraak);
        buttonKaamera = findViewById(R.id.buttonKaamera);
        buttonProbleem = findViewById(R.id.buttonProbleem);
        checkOlek = findViewById(R.id.checkOlek);
    }

    @Override
    public void bind(KontrollRida entity) {
        rida = entity;
        textKirjeldus.setText(rida != null ? Html.fromHtml(rida.kirjeldus) : "");
        textJoonkood.setText(rida != null ? rida.joonkood : "");
        textKogus.setText(rida != null ? Util.numberKogusFormat.format(rida.kogusVaja) : "");
        checkOlek.setChecked(rida != null && rida.olek);

        chipProbleem.setText(rida != null ? rida.probleemiKirjeldus : "");
        // The chip shows only when probleemiKirjeldus has text; this reads probleemiKirjeldus, not
        // the probleem field the close icon empties.
        chipProbleem.setVisibility(rida != null && rida.probleemiKirjeldus.length() > 0? VISIBLE : GONE);

        // A null row or a praak of 0 gives an empty string, which also hides the chip; any other
        // amount is formatted with numberKogusFormat after the "Praak " prefix.
        String praakStr = (rida != null && rida.praak!=0)? "Praak "+Util.numberKogusFormat.format(rida.praak) : "";
        chipPraak.setText(praakStr);
        chipPraak.setVisibility(praakStr.length() > 0? VISIBLE : GONE);
    }

}
