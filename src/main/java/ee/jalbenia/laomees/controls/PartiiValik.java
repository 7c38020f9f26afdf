/*
 * Spinner for choosing a batch (Partii), filled by kuvaPartiid, that can preselect the batch
 * matching a scanned barcode. setSkännitudPartii walks the adapter's items once, tracking a strict
 * match on batch number and date and a looser match on the barcode's linked object id. It then
 * selects the strict match if found, else the looser one. PartiiAdapter renders the closed spinner
 * as a single line of text, and dropdown rows with the expiry date and an optional background
 * colour.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Partii;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PartiiValik extends FrameLayout {
    private Spinner spinnerPartiid;
    PartiiAdapter adapter;

    public PartiiValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_partiivalik, this);
        spinnerPartiid = layout.findViewById(R.id.spinnerPartiid);
        this.adapter = new PartiiAdapter(getContext());
        spinnerPartiid.setAdapter(adapter);
    }

    /**
     * A null list just clears the spinner.
     */
    public void kuvaPartiid(ArrayList<Partii> partiid) {
        adapter.clear();
        if (partiid != null)
            adapter.addAll(partiid);
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives null when the list is empty and nothing is selected.
     */
    public Partii getValitudPartii() {
        return (Partii) spinnerPartiid.getSelectedItem();
    }

    /**
     * The strict match needs the barcode's partiiNr to equal the batch info. If the barcode
     * carries a date, that date formatted as dd.MM.yyyy must also equal parimEnne; without a date,
     * any parimEnne passes. The fallback matches the id of the LaoObjekt the barcode returns for
     * 8. E.g. batches A (info "7", id "a") and B (info "9", id "b") with barcode partiiNr "9" and
     * object id "a": B wins. With neither match, the selection stays unchanged.
     */
    public void setSkännitudPartii(Joonkood joonkood) {
        if (joonkood == null) return;
        Partii partii = null;
        Partii vaikeValik = null;
        String kpv = null;
        LaoObjekt partiiObjekt = joonkood.getLaoObjekt(8);
        if (joonkood.getKpv() != null)
            kpv = new SimpleDateFormat("dd.MM.yyyy").format(joonkood.getKpv());
        // For each rule, only the first item in adapter order that meets it is kept.
        for (int i = 0; i < adapter.getCount(); i++) {
            Partii p = adapter.getItem(i);
            if (partii == null && (kpv == null || kpv.equals(p.parimEnne)) &&
                    (joonkood.partiiNr != null && joonkood.partiiNr.equals(p.info)))
                partii = p;
            if (vaikeValik == null && partiiObjekt != null && partiiObjekt.ID.equals(p.id)) {
                vaikeValik = p;
            }
        }
        if (partii != null)
            spinnerPartiid.setSelection(adapter.getPosition(partii), false);
        else if (vaikeValik != null)
            spinnerPartiid.setSelection(adapter.getPosition(vaikeValik), false);
    }

    public void alustaOotamist() {
        Util.alustaOotamist(spinnerPartiid);
    }

    public void lõpetaOotamine() {
        Util.lõpetaOotamine(spinnerPartiid);
    }

    public class PartiiAdapter extends ArrayAdapter<Partii> {

        public PartiiAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        /**
         * Shared by closed and dropdown views. dropDownView switches line wrapping, the date line
         * and the background colour.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropDownView) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_partii, null);
            }
            Partii partii = getItem(position);
            if (partii != null) {
                TextView textInfo = convertView.findViewById(R.id.textInfo);
                if (textInfo != null) {
                    textInfo.setSingleLine(!dropDownView);
                    textInfo.setText(partii.toString());
                    // An empty id gets italic text; any other id gets the theme's text style.
                    if (partii.id.isEmpty())
                        textInfo.setTypeface(null, Typeface.ITALIC);
                    else
                        LaomeesTheme.setText1(textInfo);
                }
                TextView textAegumisKpv = convertView.findViewById(R.id.textAegumisKpv);
                if (dropDownView)
                    textAegumisKpv.setText(partii.parimEnne);
                else
                    textAegumisKpv.setVisibility(View.GONE);
                // Reset to 0 (transparent) on every call, because a recycled view may still carry
                // an earlier row's colour. A colour string that Color.parseColor rejects also
                // leaves 0.
                int taust = 0;
                if (dropDownView && partii.värv.length() > 0) {
                    try {
                        taust = Color.parseColor(partii.värv);
                    } catch (Exception e) {
                    }
                }
                convertView.setBackgroundColor(taust);
            }
            return convertView;
        }
    }
}
