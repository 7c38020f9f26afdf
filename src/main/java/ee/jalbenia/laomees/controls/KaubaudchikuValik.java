/*
 * Wraps a Spinner that lists the units (Kaubaudchik) of a goods item and decides which unit is
 * selected. kuvaÜhikud copies the units into ühikud and the adapter, gives the adapter the name of
 * the first unit whose kogus is 1 as the base unit, picks a default, and then reports the list
 * through kuvatud. The vali methods move the selection by weight unit, quantity and name, barcode,
 * name, smallest quantity, or a given unit, each without animation. Selection changes reach the
 * listener as valikMuutus.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import ee.jalbenia.laomees.KaubaudchikAdapter;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;

import java.util.ArrayList;

// Spinner kaubaühikute valikuks
public class KaubaudchikuValik extends RelativeLayout {
    KaubaudchikAdapter adapter;
    public Spinner spinnerÜhikud;

    KaubaudchikuValikListener listener;

    public KaubaudchikuValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.view_kaubauhikuvalik, this);

        spinnerÜhikud = view.findViewById(R.id.spinnerÜhikud);

        adapter = new KaubaudchikAdapter(context);
        spinnerÜhikud.setAdapter(adapter);

        spinnerÜhikud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.valikMuutus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setListener(KaubaudchikuValikListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        spinnerÜhikud.setEnabled(enabled);
    }

    /**
     * The units last passed to kuvaÜhikud. The list is cleared and refilled on each call rather
     * than replaced.
     */
    public ArrayList<Kaubaudchik> ühikud = new ArrayList<>();

    public void kuvaÜhikud(ArrayList<Kaubaudchik> items, Joonkood joonkood) {
        kuvaÜhikud(items, joonkood, null, null);
    }

    // kuva ühikud ja vali vaikimisi ühik
    public void kuvaÜhikud(ArrayList<Kaubaudchik> items, Joonkood joonkood, Double kogusVaja, Kaubaudchik vaikimisi) {
        ühikud.clear();
        if (items != null) ühikud.addAll(items);

        adapter.clear();
        // Resets the base-unit name so that one from a previous goods item is not carried over
        // when no unit has kogus 1.
        adapter.setPõhiühikuNimetus("");
        adapter.setKogusVaja(kogusVaja);
        adapter.addAll(ühikud);
        adapter.notifyDataSetChanged();

        // ühik kogusega 1 on põhiühik
        for (Kaubaudchik ü: ühikud) {
            if (ü.kogus == 1) {
                adapter.setPõhiühikuNimetus(ü.Nimetus);
                break;
            }
        }

        // vali vaikimisi ühik
        Kaubaudchik valitud = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            Kaubaudchik ü = adapter.getItem(i);

            boolean onValitud;

            // Picks in order of priority: a given default matched by name; otherwise, with a
            // barcode, the first weight unit when the barcode carries a weight, or a unit with the
            // same barcode; otherwise the unit with kogus 1. The first unit that matches wins.
            if (vaikimisi != null)
                onValitud = ü.Nimetus.equals(vaikimisi.Nimetus);
            else if (joonkood != null)
                onValitud = (joonkood.getKaal() > 0 && ü.kasKaaluÜhik()) || ü.joonkood.equals(joonkood.getKaubakood());
            // ilma joonkoodita vali ühik kogusega 1
            else
                onValitud = ü.kogus == 1;

            if (onValitud) {
                valitud = ü;
                break;
            }
        }

        // When no unit qualifies, the choice is left to Util.spinneriVaikimisiValik.
        if (valitud != null) {
            spinnerÜhikud.setSelection(adapter.getPosition(valitud), false);
        }
        else {
            Util.spinneriVaikimisiValik(spinnerÜhikud);
        }

        // anna teada
        if (listener != null) listener.kuvatud(ühikud);
    }

    public Kaubaudchik getValitudÜhik() {
        return (Kaubaudchik)spinnerÜhikud.getSelectedItem();
    }

    /**
     * Returns true and selects the first weight unit, or returns false and leaves the selection
     * unchanged when the item has none.
     */
    public boolean valiKaaluÜhik() {
        KaubaudchikAdapter adapter = (KaubaudchikAdapter) spinnerÜhikud.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Kaubaudchik ü = adapter.getItem(i);
            if (ü.kasKaaluÜhik()) {
                spinnerÜhikud.setSelection(adapter.getPosition(ü), false);
                return true;
            }
        }
        return false;
    }

    public void valiÜhik(double kogus, String nimetus) {
        KaubaudchikAdapter adapter = (KaubaudchikAdapter) spinnerÜhikud.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Kaubaudchik ü = adapter.getItem(i);
            // Both values must match: kogus exactly, as a double, and the name ignoring case. For
            // example, 6 and "KAST" match a unit 6 "kast".
            if (ü.kogus == kogus && ü.Nimetus.equalsIgnoreCase(nimetus)) {
                spinnerÜhikud.setSelection(adapter.getPosition(ü), false);
                break;
            }
        }
    }

    public void valiÜhik(Joonkood joonkood) {
        KaubaudchikAdapter adapter = (KaubaudchikAdapter) spinnerÜhikud.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Kaubaudchik ü = adapter.getItem(i);

            String kaubakood = joonkood.getKaubakood();

            // A null or empty product code in the barcode selects nothing.
            if (kaubakood != null && kaubakood.length() > 0 && Util.equals(kaubakood, ü.joonkood)) {
                spinnerÜhikud.setSelection(adapter.getPosition(ü), false);
                break;
            }
        }
    }

    public void valiÜhik(String nimetus) {
        KaubaudchikAdapter adapter = (KaubaudchikAdapter) spinnerÜhikud.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Kaubaudchik ü = adapter.getItem(i);
            if (ü.Nimetus.equalsIgnoreCase(nimetus)) {
                spinnerÜhikud.setSelection(adapter.getPosition(ü), false);
                break;
            }
        }
    }

    public void valiVäikeÜhik() {
        KaubaudchikAdapter adapter = (KaubaudchikAdapter) spinnerÜhikud.getAdapter();
        Kaubaudchik v = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            Kaubaudchik ü = adapter.getItem(i);
            // Picks the unit with the smallest kogus, and the first one wins a tie. For example,
            // units of 1, 6 and 0.5 give 0.5.
            if (v == null || ü.kogus < v.kogus) v = ü;
        }

        if (v != null) {
            valiÜhik(v);
        }
    }

    public void valiÜhik(Kaubaudchik ühik) {
        // A null unit is ignored. Otherwise the position is found by ArrayAdapter.getPosition,
        // which compares items with equals.
        if (ühik != null) spinnerÜhikud.setSelection(adapter.getPosition(ühik), false);
    }

    public interface KaubaudchikuValikListener {
        void kuvatud(ArrayList<Kaubaudchik> items);

        void valikMuutus();
    }
}
