/*
 * A compound view wrapping a Spinner of Liik entries that remembers the selected id across list
 * reloads. A user selection reaches onItemSelected, which notifies onLiikMuutus and records the
 * id. kuvaLiigid refills the adapter and reselects the remembered or given id without firing the
 * selection listener. It then calls onLiikMuutus itself only if the entry actually selected has a
 * different id. alustaOotamist and lõpetaOotamine hand the spinner to Util.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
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
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.Liik;

import java.util.ArrayList;

public class LiigiValik extends FrameLayout implements AdapterView.OnItemSelectedListener{
    private Spinner spinnerLiigid;
    LiigiValikListener listener;
    LiikAdapter adapter;
    /**
     * Stays null until the user selects something or kuvaLiigid supplies an id.
     */
    private String valitudLiigiID = null;

    public LiigiValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_liigivalik, this);
        spinnerLiigid = view.findViewById(R.id.spinnerLiigid);

        adapter = new LiikAdapter(context);
        spinnerLiigid.setAdapter(adapter);
        spinnerLiigid.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Liik liik = (Liik)adapterView.getSelectedItem();
        // The listener is notified before the remembered id is updated.
        if (listener != null && liik != null) {
            listener.onLiikMuutus(liik);
        }
        valitudLiigiID = liik != null ? liik.id : null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void setListener(LiigiValikListener listener) {
        this.listener = listener;
    }

    public void kuvaLiigid(ArrayList<Liik> liigid) {
        // Reloads while keeping the currently remembered id.
        kuvaLiigid(liigid, valitudLiigiID);
    }

    public void kuvaLiigid(ArrayList<Liik> liigid, String id) {
        // A null list is treated as empty, which clears the spinner.
        if (liigid == null) {
            liigid = new ArrayList<>();
        }
        valitudLiigiID = id;
        adapter.clear();
        adapter.addAll(liigid);
        adapter.notifyDataSetChanged();
        this.kuvaValitudLiik();
        Liik v = this.getValitudLiik();
        // If the remembered id is "B" but the new list lacks it, index 0 (say id "A") is selected.
        // The id then becomes "A" and the listener is told once. With an empty list there is no
        // selection, so nothing fires.
        if (v != null && !v.id.equals(valitudLiigiID)) {
            valitudLiigiID = v.id;
            if (listener != null) {
                listener.onLiikMuutus(v);
            }
        }
    }

    // Selects the remembered kind without triggering the selection listener
    private void kuvaValitudLiik() {
        // Detached so the programmatic setSelection cannot reach onItemSelected; it is reattached
        // after the selection.
        spinnerLiigid.setOnItemSelectedListener(null);
        Adapter liigid = spinnerLiigid.getAdapter();
        if (liigid != null) {
            // Falls back to the first entry when no id matches, including when the remembered id
            // is null.
            int selIndex = 0;
            for (int i=0;i<liigid.getCount();i++) {
                Liik liik = (Liik) liigid.getItem(i);
                if (liik.id.equals(valitudLiigiID)) {
                    selIndex = i;
                    break;
                }
            }
            spinnerLiigid.setSelection(selIndex, false);
        }
        spinnerLiigid.setOnItemSelectedListener(this);
    }

    public Liik getValitudLiik() {
        return (Liik) spinnerLiigid.getSelectedItem();
    }

    public void lõpetaOotamine() {
        Util.lõpetaOotamine(spinnerLiigid);
    }

    public void alustaOotamist() {
        Util.alustaOotamist(spinnerLiigid);
    }

    public interface LiigiValikListener {
        void onLiikMuutus(Liik liik);
    }

    /**
     * Renders every row, both in the spinner and in its drop-down, from item_kasutaja.
     */
    public class LiikAdapter extends ArrayAdapter<Liik> {

        public LiikAdapter(Context ctx) {
            super(ctx, 0);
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
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_kasutaja, null);
            }

            Liik liik = getItem(position);

            if (liik != null) {
                TextView textNimi = convertView.findViewById(R.id.textNimi);
                if (textNimi != null) {
                    // The closed spinner shows one line, while drop-down rows may wrap.
                    textNimi.setSingleLine(!dropDown);
                    textNimi.setText(liik.nimetus);
                }
            }
            return convertView;
        }

    }

}
