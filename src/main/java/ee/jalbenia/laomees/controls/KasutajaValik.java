/*
 * Wraps a Spinner for choosing one Kasutaja, with a blank entry whose id is empty placed first.
 * bindKasutajad loads the list and setValitudKasutajakood stores the wanted id. Both then call
 * kuvaValitudKasutaja, which selects the matching row while the selection listener is detached, so
 * a selection made in code is not reported as a change. onItemSelected also ignores a row whose id
 * equals the remembered id, so KasutajaMuutusListener hears only about an actual change of user.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Kasutaja;

import java.util.ArrayList;

// Spinner kasutajate valikuks
public class KasutajaValik extends FrameLayout implements AdapterView.OnItemSelectedListener {
    Context context;
    private Spinner spinnerKasutajad;

    public boolean näitabAutojuhte = false;
    private KasutajaMuutusListener listener;
    /**
     * Id of the user to show. When it is null or no row has this id, kuvaValitudKasutaja falls
     * back to row 0, the blank entry.
     */
    private String valitudKasutajakood;

    KasutajaAdapter adapter;

    public void setListener(KasutajaMuutusListener listener) {
        this.listener = listener;
    }

    public KasutajaValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.view_kasutajavalik, this);

        spinnerKasutajad = view.findViewById(R.id.spinnerKasutajad);

        adapter = new KasutajaAdapter(getContext());
        spinnerKasutajad.setAdapter(adapter);

        spinnerKasutajad.setOnItemSelectedListener(this);
    }

    // events
    public interface KasutajaMuutusListener {
        void onKasutajaMuutus(Kasutaja kasutaja);
    }

    public void bindKasutajad(ArrayList<Kasutaja> kasutajad) {
        // A null list is treated as empty, so the spinner still gets the blank entry.
        if (kasutajad == null) kasutajad = new ArrayList<>();

        // lisa tühi väärtus
        kasutajad.add(0, new Kasutaja("", context.getString(R.string.puudub)));

        adapter.clear();
        adapter.addAll(kasutajad);
        adapter.notifyDataSetChanged();

        // Reapplies the remembered id, because the spinner's selection is not kept when the
        // adapter's contents are replaced.
        kuvaValitudKasutaja();
    }

    public void setValitudKasutajakood(String kood) {
        valitudKasutajakood = kood;

        kuvaValitudKasutaja();
    }

    private void kuvaValitudKasutaja() {
        spinnerKasutajad.setOnItemSelectedListener(null);

        Adapter adapter = spinnerKasutajad.getAdapter();
        // Defaults to the blank entry. For example, if the code "K7" is not found in the list, row
        // 0 is shown.
        int p = 0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Calls equals on each row's id, so every Kasutaja in the adapter needs a non-null
                // id. The blank entry's id is "".
                if (((Kasutaja)adapter.getItem(i)).id.equals(valitudKasutajakood)) {
                    p = i;
                    break;
                }
            }

            // setSelection is skipped when the row is already selected, and the false argument
            // means the change is not animated.
            if (spinnerKasutajad.getSelectedItemPosition() != p) spinnerKasutajad.setSelection(p, false);
        }

        spinnerKasutajad.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Kasutaja kasutaja = (Kasutaja)parent.getSelectedItem();

        // jäta meelde valitud kood
        if (listener != null && kasutaja != null && !kasutaja.id.equals(valitudKasutajakood)) {
            valitudKasutajakood = kasutaja.id;

            listener.onKasutajaMuutus(kasutaja);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // ----------------------------------------------------------------------
    public class KasutajaAdapter extends ArrayAdapter<Kasutaja> {
        public KasutajaAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View conView, ViewGroup parent) {
            return getCustomView(position, conView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View conView, ViewGroup parent) {
            return getCustomView(position, conView, parent, true);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropDown) {
            if (convertView == null) {
                // Layout Inflater object.
                LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.item_kasutaja, null);
            }

            Kasutaja kasutaja = getItem(position);

            if (kasutaja != null) {
                TextView textNimi = convertView.findViewById(R.id.textNimi);
                if (textNimi != null) {
                    // The closed spinner shows the name on one line, while drop-down rows may
                    // wrap.
                    textNimi.setSingleLine(!dropDown);
                    textNimi.setText(kasutaja.nimi);

                    // An empty id marks the blank entry, which is drawn in italics. Real users get
                    // the theme's normal text style.
                    if (kasutaja.id.isEmpty()) {
                        textNimi.setTypeface(null, Typeface.ITALIC);
                    } else {
                        LaomeesTheme.setText1(textNimi);
                    }
                }
            }

            return convertView;
        }
    }
}
