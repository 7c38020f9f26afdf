/*
 * Spinner adapter for Taara items that fills both the closed view and drop-down rows from the
 * item_tekst layout, rendering each nimetus as HTML.
 */
package ee.jalbenia.laomees.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.Taara;

public class TaaraAdapter extends ArrayAdapter<Taara> {

    public TaaraAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView);
    }

    public View getCustomView(int position, View convertView) {
        // A new row is inflated only when there is no recycled one to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_tekst, null);
        }
        Taara item = getItem(position);
        TextView text = convertView.findViewById(R.id.textTekst);
        // Html.fromHtml turns markup in the name into styled text, so tags show as formatting
        // rather than as characters.
        text.setText(item != null? Html.fromHtml(item.nimetus) : "");
        // An item with empty id is drawn in italics, others in setText1's style.
        if (item.id.length() == 0) {
            text.setTypeface(null, Typeface.ITALIC);
        } else {
            LaomeesTheme.setText1(text);
        }
        return convertView;
    }

}
