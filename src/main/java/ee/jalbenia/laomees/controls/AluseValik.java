/*
 * Shows a dropdown of Alus items and reports the user's choice to one listener. bind fills the
 * adapter, and each selection goes from onItemSelected through getValitudAlus to valikMuutus. The
 * first position counts as no choice, so the listener then receives null. A row whose ID is empty
 * shows the "puudub" string in italics, and any other row shows its info text, or its ID when info
 * is empty.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Alus;

import java.util.ArrayList;

public class AluseValik extends FrameLayout
        implements AdapterView.OnItemSelectedListener {
    /**
     * Gets its adapter and this view as selection listener in init, so it is never without an
     * adapter after construction.
     */
    Spinner listAlused;
    AlusAdapter adapter;
    /**
     * May be null; onItemSelected checks it before each call.
     */
    AluseValikListener listener;

    public AluseValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout rootView =
                (FrameLayout) inflater.inflate(R.layout.view_spinner, this);
        listAlused = rootView.findViewById(R.id.spinner);

        adapter = new AlusAdapter(getContext());
        listAlused.setAdapter(adapter);
        listAlused.setOnItemSelectedListener(this);
    }

    public void setListener(AluseValikListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is treated as empty, which clears the spinner. Setting the same adapter again
     * after refilling makes the spinner reload its items.
     */
    public void bind(ArrayList<Alus> loend) {
        if (loend == null) {
            loend = new ArrayList<>();
        }
        adapter.clear();
        adapter.addAll(loend);
        listAlused.setAdapter(adapter);
    }


    /**
     * Position 0 and the invalid position -1 both give null, so the first entry works as "none".
     * For example, with three items and index 2 selected, this returns the item at index 2.
     */
    public Alus getValitudAlus() {
        if (listAlused.getAdapter() == null
                || listAlused.getSelectedItemPosition() <= 0) {
            return null;
        } else {
            return (Alus) listAlused.getAdapter()
                    .getItem(listAlused.getSelectedItemPosition());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        if (listener != null) {
            listener.valikMuutus(getValitudAlus());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * The false argument turns off the selection animation. The listener hears about the change
     * only through onItemSelected.
     */
    public void valiAlus(int indeks) {
        listAlused.setSelection(indeks, false);
    }

    public interface AluseValikListener {
        void valikMuutus(Alus alus);
    }

    /**
     * Closed and dropdown rows share one layout and one binding path in getCustomView.
     */
    public class AlusAdapter extends ArrayAdapter<Alus> {
        public AlusAdapter(Context context) {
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


        /**
         * Row views are recycled, so the typeface or theme style is set again on every bind.
         * Otherwise italics from an empty-ID row could carry over. For example, info "" and ID
         * "A12" shows "A12", while an empty ID shows the "puudub" string whatever info holds.
         */
        public View getCustomView(final int position,
                                  View listaView, ViewGroup parent, boolean listis) {
            if (listaView == null) {
                LayoutInflater lf = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listaView = lf.inflate(R.layout.item_tekst, null);
            }

            final Alus m = getItem(position);
            if (m != null) {
                TextView tv = listaView.findViewById(R.id.textTekst);
                String txt = m.info.length() > 0 ? m.info : m.ID;
                tv.setText(m.ID.isEmpty() ? getContext()
                        .getString(R.string.puudub) : txt);
                if (m.ID.isEmpty()) {
                    tv.setTypeface(null, Typeface.ITALIC);
                } else {
                    LaomeesTheme.setText1(tv);
                }
            }
            return listaView;
        }
    }
}
