/*
 * Shows the document name, the filters as removable chips, and a list of readings, each with a
 * delete button. bind ties the view to the fragment's model; kuvaFiltrid and kuvaRead redraw from
 * that model after it changes. Delete clicks and chip removals are only forwarded to the listener,
 * which changes the model and asks for a redraw.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.FilterView;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.LaoObjekt;

/**
 * inventuuri dokumendi lugemiste haldamiseks
 */
public class InventuuriLugemisedView extends BaseViewMVC implements FilterView.FilterListener {
    RecyclerView listLugemised;
    TextView textNimetus;
    /**
     * Starts as an empty model so the view works before bind replaces it with the fragment's.
     */
    InventuuriLugemisedModel model = new InventuuriLugemisedModel();
    InventuuriLugemineAdapter readAdapter;
    ChipGroup viewFiltrid;
    Context context;

    InventuuriLugemisedViewListener listener;

    public interface InventuuriLugemisedViewListener {
        void kustutaLugemine(InventuuriDokumendiRida r);
        void filterRemove(LaoObjekt l);
    }

    public void setListener(InventuuriLugemisedViewListener l) {
        this.listener = l;
    }

    public InventuuriLugemisedView(LayoutInflater inflater,
                               ViewGroup parent) {
        this.context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_inventuuri_lugemised, parent, false);
        findViews(rootView);

        this.readAdapter = new InventuuriLugemineAdapter();
        listLugemised.setAdapter(readAdapter);
        listLugemised.setLayoutManager(new LinearLayoutManager(context));
        listLugemised.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    } //END OF CONSTRUCTOR

    public class InventuuriLugemineAdapter
            extends BaseRecyclerAdapter<InventuuriDokumendiRida, InventuuriLugemineAdapter.ViewHolder> {
        public class ViewHolder extends BaseViewHolder<InventuuriDokumendiRida> {
            /**
             * Set in bind and read when clicked, so a recycled holder deletes the row it currently
             * shows.
             */
            InventuuriDokumendiRida rida;
            TextView textNimetus;
            TextView textKogus;
            ImageButton buttonKustuta;
            View view;
            public ViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                textNimetus = itemView.findViewById(R.id.textNimetus);
                textKogus = itemView.findViewById(R.id.textKogus);
                buttonKustuta = itemView.findViewById(R.id.buttonKustuta);
                buttonKustuta.setOnClickListener(v -> {
                    // The listener is null after onStop, so clicks are ignored then.
                    if(InventuuriLugemisedView.this.listener != null) { InventuuriLugemisedView.this.listener.kustutaLugemine(rida); }
                });
            }
            @Override
            public void bind(InventuuriDokumendiRida item) {
                rida = item;
                // The name is rendered as HTML; the counted quantity uses the shared quantity
                // format.
                textNimetus.setText(Util.fromHtml(rida.nimetus));
                textKogus.setText(Util.numberKogusFormat.format(rida.kogusLoetud));
            }
        } //end of viewholder

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inventuuri_lugemine,
                            parent,
                            false // ei attacha parentile
                    );
            return new ViewHolder(v);
        }
    }

    private void findViews(View v) {
        listLugemised = v.findViewById(R.id.listLugemised);
        textNimetus = v.findViewById(R.id.textInventuuriNimetus);
        viewFiltrid = v.findViewById(R.id.viewFiltrid);
    }

    public void bind(InventuuriLugemisedModel model) {
        this.model = model;

        // A null document gives an empty title.
        textNimetus.setText(model.dokument != null? Util.fromHtml(model.dokument.nimetus) : "");

        kuvaFiltrid();
        readAdapter.bind(model.read);
    }

    public void kuvaFiltrid() {
        // Chips are rebuilt from scratch, so the chip set always matches model.filtrid after a
        // removal.
        viewFiltrid.removeAllViews();
        for (LaoObjekt l : model.filtrid) {
            FilterView filterView = new FilterView(l, this, context);
            viewFiltrid.addView(filterView.getRootView());
        }
    }

    public void kuvaRead() {
        // Rebinds the model's list after setRead has refilled it.
        readAdapter.bind(model.read);
    }

    @Override
    public void onFilterChange(FilterView view) {
    }

    @Override
    public void onFilterRemove(FilterView filterView) {
        // The chip is not removed here; the fragment removes the filter from the model and calls
        // kuvaFiltrid.
        if(listener != null) { listener.filterRemove(filterView.getFilter()); }
    }
}
