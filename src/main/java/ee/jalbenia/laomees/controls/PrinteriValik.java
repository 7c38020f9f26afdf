/*
 * Spinner of printers (LaoObjekt) that reports every selection change to one listener. A wanted
 * printer id passed to setValitudPrinter is kept in eelvalitudPrinterID. If printers arrive later
 * through bindPrinterid, that same id is selected then, so the two calls may come in either order.
 * After either call, Util.spinneriVaikimisiValik is applied to the spinner.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class PrinteriValik extends FrameLayout implements AdapterView.OnItemSelectedListener {
    private Spinner spinnerPrinterid;
    ArrayAdapter<LaoObjekt> adapter;
    PrinteriValikListener listener;
    /**
     * Kept across rebinding. Null means there is no preferred printer.
     */
    String eelvalitudPrinterID = null;

    public interface PrinteriValikListener {
        void valikMuutus(LaoObjekt printer);
    }

    public PrinteriValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_spinner, this);
        spinnerPrinterid = layout.findViewById(R.id.spinner);
        this.adapter = new ArrayAdapter<LaoObjekt>(getContext(), android.R.layout.simple_list_item_1);
        spinnerPrinterid.setAdapter(adapter);
        spinnerPrinterid.setOnItemSelectedListener(this);
    }

    public void setListener(PrinteriValikListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        printerMuutus();
    }

    private void printerMuutus() {
        if (listener != null)
            listener.valikMuutus(getValitudPrinter());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Checked against the adapter's count, so an empty list or an invalid position gives null.
     */
    public LaoObjekt getValitudPrinter() {
        if (spinnerPrinterid.getAdapter() != null && spinnerPrinterid.getSelectedItemPosition() >= 0
                && spinnerPrinterid.getSelectedItemPosition() < spinnerPrinterid.getAdapter().getCount())
            return (LaoObjekt) spinnerPrinterid.getAdapter().getItem(spinnerPrinterid.getSelectedItemPosition());
        return null;
    }

    /**
     * A null list is treated as empty. The remembered id is reapplied after the data changes,
     * since clearing the adapter loses the earlier selection.
     */
    public void bindPrinterid(ArrayList<LaoObjekt> printerid) {
        if (printerid == null) printerid = new ArrayList<>();
        adapter.clear();
        adapter.addAll(printerid);
        adapter.notifyDataSetChanged();
        setValitudPrinter(eelvalitudPrinterID);
    }

    /**
     * The id must match exactly. With no match or a null id, no explicit selection is made here
     * and only Util.spinneriVaikimisiValik runs. setSelection is called without animation.
     */
    public void setValitudPrinter(String printerID) {
        eelvalitudPrinterID = printerID;
        ArrayAdapter<LaoObjekt> adapter = (ArrayAdapter<LaoObjekt>) spinnerPrinterid.getAdapter();
        if (adapter != null && eelvalitudPrinterID != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                LaoObjekt laoObjekt = adapter.getItem(i);
                if (laoObjekt.ID.equals(eelvalitudPrinterID)) {
                    spinnerPrinterid.setSelection(adapter.getPosition(laoObjekt), false);
                    break;
                }
            }
        }
        Util.spinneriVaikimisiValik(spinnerPrinterid);
        // When this view isn't visible, the listener is called directly here instead of through
        // the spinner's own selection callback.
        if (getVisibility() != View.VISIBLE)
            printerMuutus();
    }

    public void alustaOotamist() {
        Util.alustaOotamist(spinnerPrinterid);
    }

    public void lõpetaOotamine() {
        Util.lõpetaOotamine(spinnerPrinterid);
    }
}
