/*
 * Builds the rows for a list of NoppePartii lots from item_paigutusvalik, and one builder serves
 * both the closed view and the dropdown. Each row shows the lot info as HTML, in a typeface chosen
 * by sobivus, along with the address, best-before date, quantity and background colour. The
 * address is highlighted for lots marked tuvastatud. For users with stock rights, a button posts a
 * LAOSEISU_SISESTUS event on the default EventBus with a Paigutus copy of the lot, and the
 * dropdown hides that button.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.NoppePartii;
import ee.jalbenia.laomees.data.Paigutus;

import org.greenrobot.eventbus.EventBus;

public class NoppePartiiAdapter extends ArrayAdapter<NoppePartii> {

    public NoppePartiiAdapter(Context context) {
        // The layout resource is 0 because both view methods inflate their own layout and never
        // use the default one.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }



    public View getCustomView(final int position, final View convertView, ViewGroup parent, boolean submenu) {

        // Recycled rows are reused, so every field is set again on each bind to avoid showing
        // another lot's data.
        View viewPartii = convertView;

        if (viewPartii == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewPartii = layoutInflater.inflate(R.layout.item_paigutusvalik, parent, false);
        }

        final NoppePartii paigutus = getItem(position);


        final TextView textPartiiInfo = viewPartii.findViewById(R.id.textPartiiInfo);
        if (textPartiiInfo != null) {
            textPartiiInfo.setText(Html.fromHtml(paigutus.partiiInfo));
            // sobivus 2 gives bold, 0 gives italic, and any other value gives normal.
            int typeface = paigutus.sobivus == 2 ? Typeface.BOLD :  paigutus.sobivus == 0 ? Typeface.ITALIC : Typeface.NORMAL;
            textPartiiInfo.setTypeface(null, typeface);
        }

        final TextView textAadress = viewPartii.findViewById(R.id.textAadress);
        if (textAadress  != null) {
            // The plain text is set first so that a recycled row loses an earlier highlight when
            // this lot is not recognised.
            textAadress.setText(paigutus.aadress);
            if (paigutus.tuvastatud) {
                SpannableString spannableString = new SpannableString(paigutus.aadress);
                spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.accent1)),
                        0, paigutus.aadress.length(), 0);
                textAadress.setText(spannableString);
            }
        }

        final View viewParimEnne = viewPartii.findViewById(R.id.viewParimEnne);
        if (viewParimEnne != null) {
            // parimEnne must be non-null; a value of only spaces hides the best-before section.
            viewParimEnne.setVisibility(paigutus.parimEnne.trim().length() > 0 ? View.VISIBLE : View.GONE);
        }

        final TextView textParimEnne = viewPartii.findViewById(R.id.textParimEnne);
        if (textParimEnne != null) {
            textParimEnne.setText(paigutus.parimEnne);
        }

        final TextView textHetkeseis = viewPartii.findViewById(R.id.textHetkeseis);
        if (textHetkeseis != null) {
            textHetkeseis.setText(Util.numberKogusFormat.format(paigutus.kogus));
        }

        // 0 is transparent and is used when värv is empty or fails to parse, which also clears a
        // recycled row's colour.
        int taustaColor = 0;
        if (paigutus.värv.length() > 0) {
            try { taustaColor = Color.parseColor(paigutus.värv); } catch (Exception ignored) {}
        }
        ((View) viewPartii.findViewById(R.id.viewTaust)).setBackgroundColor(taustaColor);


        final ImageButton buttonMuudaLaoseis = viewPartii.findViewById(R.id.buttonMuudaLaoseis);
        // The listener is set again on each bind so a click acts on this row's lot;
        // Seaded.kasutaja and the button must be non-null.
        if (Seaded.kasutaja.laoseis) {
            buttonMuudaLaoseis.setVisibility(submenu ? View.GONE : View.VISIBLE);
            buttonMuudaLaoseis.setOnClickListener(view -> {
                Paigutus paigutusInfo = new Paigutus();
                paigutusInfo.kaubaID = paigutus.kaubaID;
                paigutusInfo.partiiID = paigutus.partiiID;
                paigutusInfo.aadress = paigutus.aadress;
                paigutusInfo.aegumisKpv = paigutus.parimEnne;
                paigutusInfo.partiiInfo = paigutus.partiiInfo;
                paigutusInfo.kogus = paigutus.kogus;
                // The quantity travels both inside the Paigutus and as the event's separate value.
                BusEvent bus = new BusEvent(BusEvent.LAOSEISU_SISESTUS, paigutusInfo, paigutusInfo.kogus);
                EventBus.getDefault().post(bus);
            });
        }
        else buttonMuudaLaoseis.setVisibility(View.GONE);


        return viewPartii;
    }

}
