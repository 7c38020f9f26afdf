/*
 * Displays one production line in the item_sissetulekurida layout inflated into this LinearLayout,
 * with the menu button hidden and unfocusable. setRida hides the readings area and fills the name,
 * batch, best-before, quantity, scrap and write-off texts, then picks text and background colours
 * from the line.
 */
package ee.jalbenia.laomees.tootmine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.TootmisRida;

public class TootmisRidaView extends LinearLayout {
    TextView nimetus, partii, parimenne, kogus, praak, maha;
    ViewGroup viewLugemised, viewLugemisteOotamine, viewPraak, viewMaha;
    ImageButton buttonMenüü;

    TootmisRida rida;

    public TootmisRidaView(Context context) {
        super(context);

        LayoutInflater i = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        i.inflate(R.layout.item_sissetulekurida, this, true);

        findViews();

        buttonMenüü.setFocusable(false);
        buttonMenüü.setVisibility(View.GONE);
    }

    private void findViews() {
        nimetus = findViewById(R.id.textNimetus);
        buttonMenüü = findViewById(R.id.buttonMenüü);

        partii = findViewById(R.id.textPartii);
        parimenne = findViewById(R.id.textKpv);
        kogus = findViewById(R.id.textKogus);

        viewLugemised = findViewById(R.id.viewLugemised);
        viewLugemisteOotamine = findViewById(R.id.viewLugemisteOotamine);

        praak = findViewById(R.id.textPraak);
        maha = findViewById(R.id.textMaha);

        viewPraak = findViewById(R.id.viewPraak);
        viewMaha = findViewById(R.id.viewMaha);
    }

    public void setRida(TootmisRida rida) {
        this.rida = rida;

        // lugemisi ei kuvata
        viewLugemised.setVisibility(View.GONE);

        // The name is rendered as HTML, so markup in it shows as formatting.
        nimetus.setText(Html.fromHtml(rida.nimetus));
        partii.setText(rida.partiiInfo);

        parimenne.setText(rida.parimEnne);

        // kogus
        if (rida.loetudKogus == 0d && rida.dokumendiKogus == 0d) {
            kogus.setText("");
        } else {
            kogus.setText(Util.numberKogusFormat.format(rida.loetudKogus) + " / " + Util.numberKogusFormat.format(rida.dokumendiKogus));
        }

        // praak
        praak.setText(rida.praak != 0d ? Util.numberKogusFormat.format(rida.praak) : "");

        // maha
        maha.setText(rida.maha != 0d ? Util.numberKogusFormat.format(rida.maha) : "");
        // INVISIBLE rather than GONE keeps the frames' space, so rows with and without scrap or
        // write-off stay aligned.
        viewPraak.setVisibility(rida.praak != 0d ? View.VISIBLE : View.INVISIBLE);
        viewMaha.setVisibility(rida.maha != 0d ? View.VISIBLE : View.INVISIBLE);

        // The quantity turns the viga colour when koguseHoiatus is set, otherwise accent1.
        kogus.setTextColor(rida.koguseHoiatus ? getResources().getColor(R.color.viga) : getResources().getColor(R.color.accent1));

        // värv
        int värv = 0;
        // An empty or unparseable colour string leaves 0, which Android treats as fully
        // transparent, so the row shows no background colour.
        if (rida.värv.length() > 0) {
            try {
                värv = Color.parseColor(rida.värv);
            } catch (Exception e) {
                värv = 0;
            }
        }
        setBackgroundColor(värv);
    }
}
