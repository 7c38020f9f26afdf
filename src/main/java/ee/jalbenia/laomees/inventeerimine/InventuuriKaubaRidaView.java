/*
 * Renders one inventory row as a custom LinearLayout, with its name, batch, best-before date,
 * address, expected and counted quantities, and a nested list of individual readings. setRida
 * fills the fields and highlights the first case-insensitive match of the search term in the name,
 * batch and address. A tap reports the row. A long press on a non-summary row opens the readings
 * area and asks the listener to load readings. The delete button on each reading goes to the same
 * listener.
 */
package ee.jalbenia.laomees.inventeerimine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;

public class InventuuriKaubaRidaView extends LinearLayout {


    View viewRoot;
    TextView nimetus;
    TextView partii;
    TextView parimenne;
    TextView kogusVaja;
    TextView kogusKomplekteeritud;

    View viewLugemised;
    View viewLisaandmed;
    TextView aadress;

    RecyclerView listLugemised;
    LugemisedAdapter lugemisedAdapter;

    /**
     * The row currently shown. The click handlers read it, so it must be set through setRida
     * before the user interacts.
     */
    InventuuriDokumendiRida rida;

    InventuuriKaubaRidaViewListener listener;

    public interface InventuuriKaubaRidaViewListener
    {
        void ridaValitud(InventuuriDokumendiRida rida);

        void kustutaLugemine(DokumendiRida rida);
        void lugemised(InventuuriDokumendiRida rida);
    }

    public InventuuriKaubaRidaView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this LinearLayout itself, so findViewById on this view finds the children.
        inflater.inflate(R.layout.item_inventuuri_dokumendirida, this, true);
        findViews();


        viewRoot.setOnClickListener(v -> {
            if (listener != null)
                listener.ridaValitud(rida);
        });

        lugemisedAdapter = new LugemisedAdapter();
        listLugemised.setAdapter(lugemisedAdapter);
        listLugemised.setLayoutManager(new LinearLayoutManager(context));

        // Only rows whose koondrida is false load readings. The readings area is made visible and
        // marked as waiting before the listener is asked for them.
        viewRoot.setOnLongClickListener(view -> {
            if (listener != null)
            {

                if (!rida.koondrida)
                {
                    viewLugemised.setVisibility(VISIBLE);
                    Util.alustaOotamist(viewLugemised);
                    listener.lugemised(rida);
                }

            }

            // Returning true consumes the long press even when nothing was done, so a normal click
            // is not also reported.
            return true;
        });


    }

    private void findViews(){
        viewRoot = findViewById(R.id.viewRoot);
        nimetus = findViewById(R.id.textNimetus);
        partii = findViewById(R.id.textPartii);
        parimenne = findViewById(R.id.textParimEnne);
        aadress = findViewById(R.id.textAadress);

        kogusVaja = findViewById(R.id.textKogusVaja);
        kogusKomplekteeritud = findViewById(R.id.textKogusKomplekteeritud);

        viewLisaandmed = findViewById(R.id.viewLisaandmed);
        viewLugemised = findViewById(R.id.viewLugemised);
        listLugemised = findViewById(R.id.listLugemised);
    }

    /**
     * A null rida stores null and leaves the previous texts in place. Each view is null-checked,
     * so a missing view only skips its field.
     */
    public void setRida(InventuuriDokumendiRida rida, String otsing) {
        this.rida = rida;

        if (rida != null)
        {
            int color = getResources().getColor(R.color.accent1);

            // Turns the colour into a CSS-style hex string by keeping the last six hex digits and
            // dropping alpha. For example, 0xFF2196F3 gives "ff2196f3" and then "#2196f3".
            String colorStr = Integer.toHexString(color);
            colorStr = "#" + colorStr.substring(Math.max(0, colorStr.length()-6));




            String leitudTekst;
            if (nimetus != null)
            {
                // Wraps every case-sensitive occurrence of the matched text in a font tag. With
                // search "kar" and the name "Karp kartul", the match is "Kar", so only "Kar" is
                // coloured and the lower-case "kar" in "kartul" is not.
                leitudTekst = getLeitudTekst(rida.nimetus, otsing);
                if (leitudTekst.length() > 0)
                    nimetus.setText(Html.fromHtml(
                            rida.nimetus.replace(leitudTekst,"<font color='" + colorStr + "'>" + leitudTekst + "</font>")));
                else
                    nimetus.setText(rida.nimetus);
            }

            if (partii != null) {
                leitudTekst = getLeitudTekst(rida.partiiInfo, otsing);
                if (leitudTekst.length() > 0)
                    partii.setText(Html.fromHtml(
                            rida.partiiInfo.replace(leitudTekst, "<font color='" + colorStr + "'>" + leitudTekst + "</font>")));
                else
                    partii.setText(rida.partiiInfo);
            }

            if (parimenne != null)
                parimenne.setText(rida.parimEnne);


            if (aadress != null)
            {
                leitudTekst = getLeitudTekst(rida.aadress, otsing);
                if (leitudTekst.length() > 0)
                    aadress.setText(Html.fromHtml(
                            rida.aadress.replace(leitudTekst,"<font color='" + colorStr + "'>" + leitudTekst + "</font>")));
                else
                    aadress.setText(rida.aadress);
            }

            if (kogusVaja != null) {
                kogusVaja.setText(rida.kogusVaja != null ? Util.numberKogusFormat.format(rida.kogusVaja) : "");

                // Uses INVISIBLE instead of GONE, so the quantity and its label keep their space
                // when no expected amount exists.
                kogusVaja.setVisibility(rida.kogusVaja != null ? VISIBLE : INVISIBLE);
                findViewById(R.id.labelKogusVaja).setVisibility(rida.kogusVaja != null ? VISIBLE : INVISIBLE);
            }
            if (kogusKomplekteeritud != null)
                kogusKomplekteeritud.setText(rida.kogusLoetud != 0 ? Util.numberKogusFormat.format(rida.kogusLoetud) : "");

            if (viewLisaandmed != null)
            {
                // Summary rows hide the extra-details area.
                viewLisaandmed.setVisibility(rida.koondrida ? GONE : VISIBLE);
            }

            // An empty or unparseable colour string leaves 0, which is a fully transparent
            // background.
            int värv = 0;
            if (rida.värv.length() > 0) {
                try {
                    värv = Color.parseColor(rida.värv);
                } catch (Exception e) {
                    värv = 0;
                }
            }


            lugemisedAdapter.bind(rida.lugemised);
            // After rebinding, the readings area stays open only if there is at least one reading.
            viewLugemised.setVisibility(rida.lugemised != null && rida.lugemised.size() > 0 ? VISIBLE: GONE);
            Util.lõpetaOotamine(viewLugemised);

            setBackgroundColor(värv);
        }
    }

    public void setListener(InventuuriKaubaRidaViewListener listener) {
        this.listener = listener;
    }


    /**
     * Returns the matching part of otsitavTekst in its original case, or "" when otsing is empty
     * or absent. For example, "Karp" with "AR" returns "ar".
     */
    private String getLeitudTekst(String otsitavTekst, String otsing)
    {
        if (otsing.length() == 0) return "";
        int otsinguInd = otsitavTekst.toLowerCase().indexOf(otsing.toLowerCase());
        if (otsinguInd >= 0)
            return otsitavTekst.substring(otsinguInd, otsinguInd + otsing.length());

        return "";
    }

    /**
     * Lists the individual DokumendiRida readings of one row, each with its address, quantity and
     * a delete button.
     */
    public class LugemisedAdapter extends BaseRecyclerAdapter<DokumendiRida, LugemisedAdapter.ViewHolder> {
        @NonNull
        @Override
        public LugemisedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_inventuuri_dokumendirida_alam, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            return viewHolder;
        }

        public class ViewHolder extends BaseViewHolder<DokumendiRida> {

            TextView textAadress;
            TextView textKogus;

            ImageButton buttonKustuta;

            DokumendiRida lugemine;

            public ViewHolder(View viewItem){
                super(viewItem);

                textAadress = viewItem.findViewById(R.id.textAadress);
                textKogus = viewItem.findViewById(R.id.textKogus);
                buttonKustuta = viewItem.findViewById(R.id.buttonKustuta);
                buttonKustuta.setFocusable(false);

                buttonKustuta.setOnClickListener(view -> {
                    // Reports the reading this holder was last bound to, through the row view's
                    // listener.
                    if (listener != null)
                        listener.kustutaLugemine(lugemine);

                });

            }

            @Override
            public void bind(DokumendiRida rida) {

                this.lugemine = rida;

                textAadress.setText(rida.aadress);
                textKogus.setText(Util.numberKogusFormat.format(rida.kogus));

            }
        }

    }
}
