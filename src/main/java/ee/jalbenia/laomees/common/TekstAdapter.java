/*
 * Shows Spannable items in a list or spinner, using the item_tekst layout for both the closed view
 * and each dropdown row by sending getView and getDropDownView to getCustomView.
 */
package ee.jalbenia.laomees.common;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.R;

public class TekstAdapter extends ArrayAdapter<Spannable> {

    public TekstAdapter(Context context) {
        // Resource id 0 is passed because getCustomView inflates its own layout in place of the
        // superclass.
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
        // A recycled convertView is reused, and only its text is replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_tekst, null);
        }

        Spannable item = getItem(position);
        TextView textTekst = convertView.findViewById(R.id.textTekst);
        // Passing the Spannable straight to setText keeps its styling spans.
        textTekst.setText(item);

        return convertView;
    }
}
