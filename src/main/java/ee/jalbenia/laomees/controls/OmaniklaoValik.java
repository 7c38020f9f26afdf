/*
 * Shows a shared, static list of owner warehouses (Klient records) in a spinner and reports each
 * selection to one listener. setOmaniklaod fills the static list, and kuva copies each entry's
 * nimetus into the adapter as rendered text. Spinner positions map one-to-one to indexes in
 * omaniklaod, and the lookup and selection methods rely on that. Because the list is static, every
 * instance and getOmanikladuTekst share it, so a view shows new data only after kuva runs again.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.TekstAdapter;
import ee.jalbenia.laomees.data.Klient;

import java.util.ArrayList;

public class OmaniklaoValik extends FrameLayout implements AdapterView.OnItemSelectedListener {
    Spinner listOmaniklaod;
    /**
     * Shared by all instances. Spinner positions index straight into it, so it must stay in step
     * with what kuva last put in the adapter.
     */
    public static ArrayList<Klient> omaniklaod = new ArrayList<>();
    OmaniklaoValikListener listener;
    TekstAdapter adapter;

    /**
     * Refills the existing list instead of replacing it, so views holding it see the change. A
     * null argument just empties it.
     */
    public static void setOmaniklaod(ArrayList<Klient> omaniklaod) {
        OmaniklaoValik.omaniklaod.clear();
        if (omaniklaod != null)
            OmaniklaoValik.omaniklaod.addAll(omaniklaod);
    }

    public interface OmaniklaoValikListener {
        void valikMuutus(Klient omanikLadu);
    }

    public OmaniklaoValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_spinner, this);
        listOmaniklaod = layout.findViewById(R.id.spinner);
        this.adapter = new TekstAdapter(getContext());
        listOmaniklaod.setAdapter(adapter);
        listOmaniklaod.setOnItemSelectedListener(this);
    }

    public void setListener(OmaniklaoValikListener listener) {
        this.listener = listener;
    }

    public void kuva() {
        ArrayList<Spannable> nimetused = new ArrayList<>();
        for (Klient o : omaniklaod) {
            nimetused.add(Util.fromHtml(o.nimetus));
        }
        adapter.clear();
        adapter.addAll(nimetused);
    }

    /**
     * Both position 0 and no selection give null, so only entries from index 1 onward are ever
     * returned.
     */
    public Klient getValitudOmanikLadu() {
        if (listOmaniklaod.getAdapter() != null && listOmaniklaod.getSelectedItemPosition() > 0)
            return omaniklaod.get(listOmaniklaod.getSelectedItemPosition());
        return null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (listener != null)
            listener.valikMuutus(getValitudOmanikLadu());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The id match ignores case. A null or empty code, or one that matches nothing, leaves the
     * current selection as it is.
     */
    public void valiOmanikladu(String omanikKood) {
        if (omanikKood == null || omanikKood.length() == 0) return;
        for (Klient klient : omaniklaod) {
            if (omanikKood.equalsIgnoreCase(klient.id)) {
                listOmaniklaod.setSelection(omaniklaod.indexOf(klient), false);
                break;
            }
        }
    }

    /**
     * Falls back to the code itself. For example, "X" with no Klient of id "X" returns "X". Unlike
     * valiOmanikladu, this match is case-sensitive.
     */
    public static String getOmanikladuTekst(String kood) {
        if (kood.length() == 0) return kood;
        for (Klient klient : omaniklaod) {
            if (klient.id.equals(kood)) {
                return klient.nimetus;
            }
        }
        return kood;
    }
}
