/*
 * Shows batches in a spinner, using one item_partii layout in two modes. The closed view is
 * single-line and hides the expiry date; drop-down rows may wrap, show parimEnne and are tinted
 * with the batch's värv colour.
 */
package ee.jalbenia.laomees.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.Partii;

public class PartiiAdapter extends ArrayAdapter<Partii> {

    public PartiiAdapter(Context context) {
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

    public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropDown) {
        // INFLATE
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_partii, null);
        }

        Partii Partii = getItem(position);
        // A null item leaves the reused or new row as it was.
        if (Partii != null) {
            TextView textInfo = view.findViewById(R.id.textInfo);
            textInfo.setSingleLine(!dropDown);
            textInfo.setText(Partii.toString());
            // A batch with empty id is drawn in italics, others in setText1's style.
            if (Partii.id.isEmpty()) {
                textInfo.setTypeface(null, Typeface.ITALIC);
            } else {
                LaomeesTheme.setText1(textInfo);
            }
            TextView AegumisKpvView = view.findViewById(R.id.textAegumisKpv);
            if (!dropDown) {
                AegumisKpvView.setVisibility(View.GONE);
            } else {
                AegumisKpvView.setText(Partii.parimEnne);
            }
            // Background starts at 0, fully transparent, so the closed view and rows with no or
            // bad colour drop any tint left on a reused row.
            int bg = 0;
            if (dropDown && Partii.värv.length() > 0) {
                try {
                    // parseColor takes forms like "#RRGGBB" and throws for text it cannot read,
                    // which falls back to 0.
                    bg = Color.parseColor(Partii.värv);
                } catch (Exception e) {    // color coding error
                    bg = 0;
                }
            }
            view.setBackgroundColor(bg);
        }
        return view;
    }
}
