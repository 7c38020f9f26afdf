/*
 * Shows a list of Kaubaudchik items from one layout in two forms. The closed view shows only the
 * name on a single line. Each drop-down row also shows the item's quantity in the base unit and,
 * when set, the needed and current quantities converted into that item's unit. The setters store
 * adapter-wide values that every drop-down row uses, so they take effect on rows bound afterwards.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.data.Kaubaudchik;

public class KaubaudchikAdapter extends ArrayAdapter<Kaubaudchik> {

    private String põhiühikuNimetus;
    private Double kogusVaja = null;
    /**
     * Stays null until setKogus is called; because that setter takes a primitive, it cannot be
     * reset to null afterwards, unlike kogusVaja.
     */
    private Double kogus = null;

    public KaubaudchikAdapter(Context context) {
        // Resource id 0 is passed because both view methods inflate item_kaubauhik themselves.
        super(context, 0);

        põhiühikuNimetus = "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomDropDownView(position, convertView, parent);
    }

    private View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
        final View rootView;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = layoutInflater.inflate(R.layout.item_kaubauhik, parent, false);
        } else {
            rootView = convertView;
        }

        Kaubaudchik kaubaudchik = getItem(position);

        // A zero unit quantity is treated as 1, so the divisions below never divide by zero and
        // show the raw amount.
        double kogusHinnaÜhikus = kaubaudchik.kogus != 0 ? kaubaudchik.kogus : 1D;

        TextView textView = rootView.findViewById(R.id.textNimetus);
        textView.setText(kaubaudchik.Nimetus);

        textView = rootView.findViewById(R.id.textKogusÜhikus);
        textView.setText(Util.numberKogusFormat.format(kogusHinnaÜhikus) + (põhiühikuNimetus.length() > 0 ? " " + põhiühikuNimetus : ""));
        textView.setVisibility(View.VISIBLE);

        textView = rootView.findViewById(R.id.textKogusVaja);
        if (kogusVaja != null) {
            // Example: kogusVaja 24 with a unit quantity of 6 shows 4.
            textView.setText(Util.numberKogusFormat.format(kogusVaja / kogusHinnaÜhikus));
            rootView.findViewById(R.id.viewKogusVaja).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.viewKogusVaja).setVisibility(View.GONE);

        textView = rootView.findViewById(R.id.textKogus);
        if (this.kogus != null) {
            textView.setText(Util.numberKogusFormat.format(this.kogus / kogusHinnaÜhikus));
            rootView.findViewById(R.id.viewKogus).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.viewKogus).setVisibility(View.GONE);

        rootView.findViewById(R.id.viewMargin).setVisibility(View.VISIBLE);

        return rootView;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        final View rootView;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = layoutInflater.inflate(R.layout.item_kaubauhik, parent, false);
        } else {
            rootView = convertView;
        }

        Kaubaudchik kaubaudchik = getItem(position);

        TextView textView = rootView.findViewById(R.id.textNimetus);
        textView.setSingleLine(true);
        textView.setText(kaubaudchik.Nimetus);

        // Each optional part is set to VISIBLE or GONE explicitly in both view methods because a
        // recycled convertView keeps whatever visibility its last binding gave it.
        rootView.findViewById(R.id.viewKogusVaja).setVisibility(View.GONE);
        rootView.findViewById(R.id.viewKogus).setVisibility(View.GONE);
        rootView.findViewById(R.id.textKogusÜhikus).setVisibility(View.GONE);
        rootView.findViewById(R.id.viewMargin).setVisibility(View.GONE);

        return rootView;
    }

    public void setKogusVaja(Double kogusVaja) {
        this.kogusVaja = kogusVaja;
    }

    public void setKogus(double kogus) {
        this.kogus = kogus;
    }

    public void setPõhiühikuNimetus(String põhiühikuNimetus) {
        this.põhiühikuNimetus = põhiühikuNimetus;
    }
}
