/*
 * Builds the document check screen: a horizontal filter list above a vertical, divided document
 * list, both fed from a KontrollViewModel. When the filter adapter calls filterMuutus, the view
 * asks the model for its filtered documents and rebinds the document adapter. Tapping a document
 * reports it through KontrollViewListener. bind only swaps the model, so kuvaDokumendid has to
 * follow for the list to show the new data.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.FilterAdapter;
import ee.jalbenia.laomees.data.Dokument;

public class KontrollView extends BaseViewMVC implements FilterAdapter.FilterAdapterListener {
    RecyclerView listFiltrid;
    FilterAdapter filtridAdapter;
    RecyclerView listDokumendid;
    DokumentAdapter adapter;

    /**
     * Starts as an empty model, so kuvaDokumendid before bind shows an empty list.
     */
    private KontrollViewModel model = new KontrollViewModel();


    public KontrollView(LayoutInflater layoutInflater, ViewGroup parent) {
        rootView = layoutInflater.inflate(R.layout.view_kontroll, parent, false);
        Context ctx = layoutInflater.getContext();

        listFiltrid = rootView.findViewById(R.id.listFiltrid);
        filtridAdapter = new FilterAdapter();
        // Registering this view makes filter changes call back into filterMuutus.
        filtridAdapter.setListener(this);
        listFiltrid.setAdapter(filtridAdapter);
        LinearLayoutManager layoutManagerFiltrid = new LinearLayoutManager(ctx);
        layoutManagerFiltrid.setOrientation(LinearLayoutManager.HORIZONTAL);
        listFiltrid.setLayoutManager(layoutManagerFiltrid);

        listDokumendid = rootView.findViewById(R.id.listDokumendid);
        adapter = new DokumentAdapter();
        listDokumendid.setAdapter(adapter);
        listDokumendid.setLayoutManager(new LinearLayoutManager(ctx));
        listDokumendid.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
    }

    /**
     * The listener is kept by the document adapter, not by this view, and must be set after the
     * constructor has created that adapter.
     */
    public void setListener(KontrollViewListener listener) {
        adapter.setListener(listener);
    }

    public interface KontrollViewListener {
        void valitud(Dokument itmKtr);
    }

    public void bind(KontrollViewModel model) {
        this.model = model;
    }

    /**
     * Builds a new filtered list from the current model on every call and hands it to the adapter.
     */
    public void kuvaDokumendid() {
        adapter.bind(model.getFiltreeritudDokumendid());
    }

    @Override
    public void filterMuutus() {
        kuvaDokumendid();
    }


    public class DokumentAdapter extends BaseRecyclerAdapter<Dokument, DokumentAdapter.ViewHolder> {
        KontrollViewListener listener;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching; RecyclerView adds the row to the parent itself.
            View dokumentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kontroll_dokument, parent, false);

            ViewHolder viewHolder = new ViewHolder(dokumentView);
            return viewHolder;
        }

        public void setListener(KontrollViewListener listener) {
            this.listener = listener;
        }

        public class ViewHolder extends BaseViewHolder<Dokument> {
            TextView textKirjeldus;
            TextView textLisainfo;

            Dokument dok;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                textKirjeldus = itemView.findViewById(R.id.textKirjeldus);
                textLisainfo = itemView.findViewById(R.id.textLisainfo);

                // dok is read at click time, so a recycled holder reports the document it was last
                // bound to.
                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.valitud(dok);
                    }
                });
            }

            @Override
            public void bind(Dokument entity) {
                dok = entity;
                // Description and dokInfo are both rendered as HTML; a null document clears both
                // views.
                textKirjeldus.setText(dok != null ? Html.fromHtml(dok.kirjeldus) : "");
                textLisainfo.setText(dok != null ? Html.fromHtml(dok.dokInfo) : "");
            }
        }
    }

}
