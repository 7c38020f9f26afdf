/*
 * Spinner adapter for Muf5uf5t items that draws both the closed view and drop-down rows from one
 * item_tekst layout showing kirjeldus.
 */
package ee.jalbenia.laomees.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.Muf5uf5t;

public class Muf5uf5tAdapter extends ArrayAdapter<Muf5uf5t> {

    public Muf5uf5tAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it comes; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_tekst, null);
        }
        Muf5uf5t item = getItem(position);
        TextView text = convertView.findViewById(R.id.textTekst);
        // A missing item shows empty text rather than failing.
        text.setText(item != null? item.kirjeldus : "");
        // An item with id 0 is drawn in italics and every other item, including a null one, gets
        // setText1's style.
        if (item != null && item.id == 0) {
            text.setTypeface(null, Typeface.ITALIC);
        } else {
            LaomeesTheme.setText1(text);
        }
        return convertView;
    }

}
