/*
 * Displays Veoring records in a RecyclerView, filtered by a search field, with a checkbox on each
 * row. bindVeoringid keeps the full list in veoringid, and kuvaVeoringid passes a filtered copy to
 * the adapter. As a result, the adapter holds only the rows that match the search. Row taps and
 * checkbox changes go to the listener set by the owner. The checked state is stored on the Veoring
 * objects themselves, so getMärgitudVeoringid reports checked records among the visible rows only.
 */
package ee.jalbenia.laomees.veoringid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Veoring;

import java.util.ArrayList;

public class VeoringideNimekiri extends BaseViewMVC {

    /**
     * Static, so a value set here lasts across instances; the constructor applies it once and then
     * clears it.
     */
    public static String otsing = "";    //et otsingu fragmenti vahepeal hoida

    RecyclerView listVeoringid;
    private OtsinguLahter otsinguLahter;

    VeoringAdapter adapter;

    /**
     * Full unfiltered list; the adapter holds only the filtered subset.
     */
    ArrayList<Veoring> veoringid = new ArrayList<>();

    /**
     * When true, the row checkboxes are hidden.
     */
    private boolean kasValik = false;

    VeoringideNimekiriListener listener;

    //======KOMPONENDI ISE======
    public VeoringideNimekiri(LayoutInflater inflater, ViewGroup parent, Context context) {
        rootView = inflater.inflate(R.layout.view_veoringidenimekiri, parent, false);
        findviews(rootView);

        //nimekiri
        listVeoringid.setLayoutManager(new LinearLayoutManager(context));                    //ReciclerView without layot manager doesn't show
        listVeoringid.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new VeoringAdapter();
        listVeoringid.setAdapter(adapter);

        // Every change in the search field filters the list again from the full list.
        otsinguLahter.setListener((text) -> {
            kuvaVeoringid();
        });

        if (otsing.length() > 0) {
            // Applied through post, on the field's message queue; clearing the static value
            // afterwards means it is restored only once.
            otsinguLahter.post(() -> {
                otsinguLahter.setText(otsing);
                otsing = "";
            });
        }
    }

    private void findviews(View root) {
        listVeoringid = root.findViewById(R.id.listVeoringid);
        otsinguLahter = root.findViewById(R.id.otsinguLahter);
    }

    //======VIEW=======
    public void kuvaVeoringid() {
        // The search text is lowercased, and each name is matched against it with Util.otsi.
        String otsing = otsinguLahter.getOtsing().toLowerCase();
        ArrayList<Veoring> sisend = new ArrayList<Veoring>();

        for (Veoring veoring : veoringid) {
            if (Util.otsi(veoring.nimetus, otsing))
                sisend.add(veoring);
        }

        adapter.bind(sisend);
    }

    //======INTERFACE=======
    public void setListener(VeoringideNimekiriListener listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty list when no adapter is attached.
     */
    public ArrayList<Veoring> getMärgitudVeoringid() {
        ArrayList<Veoring> valitud = new ArrayList<>();

        VeoringAdapter adapter = (VeoringAdapter) listVeoringid.getAdapter();
        if (adapter != null)
            valitud = adapter.getMärgitudVeoringid();

        return valitud;
    }

    public void setOtsing(String otsing) {
        otsinguLahter.setText(otsing);
    }

    public void kasValik(boolean mitmik) {
        this.kasValik = mitmik;
    }

    //======ANDMED=====
    public void bindVeoringid(ArrayList<Veoring> veoringid) {
        // The same list object is kept and refilled; a null argument leaves it empty.
        this.veoringid.clear();
        if (veoringid != null)
            this.veoringid.addAll(veoringid);

        kuvaVeoringid();
    }

    //======LISTENERID=====
    public interface VeoringideNimekiriListener {
        void veoringValitud(Veoring veoring);
        void veoringMärgitud(Veoring veoring);
    }

//======INTERNAL CLASS=====
    public class VeoringAdapter extends BaseRecyclerAdapter<Veoring, VeoringAdapter.ViewHolder> {
        @Override
        public VeoringAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_veoring, parent, false);
            return new VeoringAdapter.ViewHolder(view);
        }

        public ArrayList<Veoring> getMärgitudVeoringid() {
            ArrayList<Veoring> valitud = new ArrayList<Veoring>();

            // Only the adapter's rows are walked, so records filtered out by the search are never
            // returned, even if checked.
            for (int i = 0; i < getItemCount(); i++) {
                Veoring veoring = read.get(i);
                if (veoring.märgitud)
                    valitud.add(veoring);
            }

            return valitud;
        }

        public class ViewHolder extends BaseViewHolder<Veoring> {
            TextView nimetus;
            TextView lisainfo;
            TextView textID;
            CheckBox check;

            View view;

            Veoring veoring;

            public ViewHolder(View vi) {
                super(vi);
                view = vi;

                nimetus = view.findViewById(R.id.textNimetus);
                lisainfo = view.findViewById(R.id.textLisainfo);
                // The id line is visible only when kasBambona() is true for the current user.
                textID = view.findViewById(R.id.textID); textID.setVisibility(Seaded.kasutaja.kasBambona() ? View.VISIBLE : View.GONE);
                check = view.findViewById(R.id.check);

                // Reports the record from the latest bind, so a recycled holder sends its current
                // record; before any bind it sends null.
                view.setOnClickListener((v)-> {
                    if (listener != null)
                        listener.veoringValitud(veoring);
                });
            }

            @Override
            public void bind(Veoring veoring) {
                this.veoring = veoring;

                nimetus.setText(Util.fromHtml(veoring.nimetus));

                // A record with an empty id shows its name in italics; others get the theme's
                // normal text style.
                if (veoring.id.isEmpty())
                    nimetus.setTypeface(null, Typeface.ITALIC);
                else
                    LaomeesTheme.setText1(nimetus);

                lisainfo.setText(veoring.lisainfo);
                textID.setText("id:" + veoring.id);

                // Hidden when kasValik is true.
                check.setVisibility(kasValik ? View.GONE : View.VISIBLE);
                check.setChecked(veoring.märgitud);
                // The click listener is set again on each bind and writes into the record, so the
                // checked state survives recycling and refiltering.
                check.setOnClickListener(v -> {
                    veoring.märgitud = check.isChecked();
                    if (listener != null)
                        listener.veoringMärgitud(veoring);
                });

                // The background defaults to transparent; an unparsable colour string is swallowed
                // and stays transparent.
                int värv = Color.TRANSPARENT;
                if (veoring.värv.length() > 0) {
                    try {
                        värv = Color.parseColor(veoring.värv);
                    }
                    catch (Exception e) {
                    }
                }
                // Set on every bind so a recycled row doesn't keep the previous record's colour.
                view.setBackgroundColor(värv);
            }
        }
    }

}
