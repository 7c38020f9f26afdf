/*
 * Renders Paigutus items with one row layout for both the closed and the drop-down views of a list
 * or spinner. Each row shows the lot info as HTML, the address, the best-before date, the current
 * quantity and a background color taken from the item. Whether the address is shown is fixed per
 * adapter by the constructor flag.
 */
package ee.jalbenia.laomees.laoseis;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.Paigutus;

// paigutuse valiku adapter
public class PaigutuseValikAdapter extends ArrayAdapter<Paigutus> {
    private boolean aadressNähtav;

    public PaigutuseValikAdapter(Context context, boolean aadressNähtav) {
        // The resource id is 0 because getCustomView inflates its own layout.
        super(context, 0);
        this.aadressNähtav = aadressNähtav;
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
        // A recycled row is reused, and a new one is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
            convertView = inflater.inflate(R.layout.item_paigutusvalik, parent, false);
        }
        Paigutus item = getItem(position);
        TextView textPartiiInfo = convertView.findViewById(R.id.textPartiiInfo);
        // Each view is null-checked, so the layout may leave out any of them.
        if (textPartiiInfo != null)
            textPartiiInfo.setText(Html.fromHtml(item.partiiInfo));
        TextView textAadress = convertView.findViewById(R.id.textAadress);
        if (textAadress != null)
            textAadress.setText(item.aadress);
        View viewAadress = convertView.findViewById(R.id.viewAadress);
        if (viewAadress != null)
            viewAadress.setVisibility(aadressNähtav ? View.VISIBLE : View.GONE);
        View viewParimEnne = convertView.findViewById(R.id.viewParimEnne);
        if (viewParimEnne != null)
            viewParimEnne.setVisibility(item.aegumisKpv.trim().length() > 0 ? View.VISIBLE : View.GONE);
        TextView textParimEnne = convertView.findViewById(R.id.textParimEnne);
        if (textParimEnne != null)
            textParimEnne.setText(item.aegumisKpv);
        TextView textHetkeseis = convertView.findViewById(R.id.textHetkeseis);
        if (textHetkeseis != null)
            textHetkeseis.setText(Util.numberKogusFormat.format(item.kogus));
        // A color string that Color.parseColor cannot read leaves 0, which equals
        // Color.TRANSPARENT, so a bad color shows no background.
        int väri = item.värv.length() > 0 ? 0 : Color.TRANSPARENT;
        if (item.värv.length() > 0)
            try {
                väri = Color.parseColor(item.värv);
            } catch (Exception ignored) {}
        // The background is always set, so a recycled row never keeps the previous item's color.
        convertView.setBackgroundColor(väri);
        return convertView;
    }
}
