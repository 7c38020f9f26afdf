/*
 * Inflates the inspection document screen and shows the document header, an optional filter chip
 * and the list of rows. KontrollRidaAdapter picks a row view class from each row's liik and gives
 * the fragment's listener to every row view it creates. bind must be called before kuvaSisu, which
 * reads the model without a null check.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.KontrollRida;

public class KontrollDokumentView extends BaseViewMVC {
    KontrollDokumentModel model;
    Context context;

    TextView textKirjeldus;
    TextView textLisainfo;
    Chip chipFilter;

    RecyclerView listRead;
    KontrollRidaAdapter adapter;

    public KontrollDokumentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.view_kontroll_dokument, container, false);
        context = inflater.getContext();

        textKirjeldus = rootView.findViewById(R.id.textKirjeldus);
        textLisainfo = rootView.findViewById(R.id.textLisainfo);
        chipFilter = rootView.findViewById(R.id.chipFilter);
        listRead = rootView.findViewById(R.id.listRead);

        adapter = new KontrollRidaAdapter();
        listRead.setAdapter(adapter);

        listRead.setLayoutManager(new LinearLayoutManager(context));

        listRead.addItemDecoration(
                new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));

        // Closing the chip clears the filter in the shared model and redraws the chip and the
        // list. The fragment sees the change because it holds the same model.
        chipFilter.setOnCloseIconClickListener((View v) -> {
            model.filter = null;
            kuvaFilter();
            kuvaSisu();
        });
    }

    /**
     * Affects only row views created afterwards, because each row view gets the listener once, in
     * onCreateViewHolder.
     */
    public void setListener(DokumentViewListener listener) {
        adapter.setListener(listener);
    }

    public void bind(KontrollDokumentModel model) {
        this.model = model;

        // The description is rendered as HTML. The extra info is shown as plain text.
        textKirjeldus.setText(model.dokument != null ? Html.fromHtml(model.dokument.kirjeldus) : "");
        textLisainfo.setText(model.dokument != null ? model.dokument.dokInfo : "");

        kuvaFilter();
    }

    public void kuvaFilter() {
        // The chip is hidden whenever there is no filter. kuvaFilter is safe to call before bind.
        chipFilter.setVisibility(model != null && model.filter != null ? View.VISIBLE : View.GONE);
        chipFilter.setText(model != null && model.filter != null ? model.getFilterTekst() : "");
    }

    public void kuvaSisu() {
        // The rows are already filtered by the model and have their problem descriptions filled
        // in.
        adapter.bind(model.getRead());
    }

    // Rea adapter
    public class KontrollRidaAdapter extends BaseRecyclerAdapter<KontrollRida, KontrollRidaAdapter.ViewHolder> {
        public class ViewHolder extends BaseViewHolder<KontrollRida> {
            KontrollRidaViewBase ridaView;
            public ViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder only creates KontrollRidaViewBase
                // subclasses.
                ridaView = (KontrollRidaViewBase)itemView;
            }
            @Override
            public void bind(KontrollRida rida) {
                ridaView.bind(rida);
            }
        }

        DokumentViewListener listener;

        @Override
        public KontrollRidaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            KontrollRidaViewBase ridaView = null;
            // liik 1 gives KontrollRidaArv, 2 gives KontrollRidaTekst and 3 gives
            // KontrollRidaCheck. Any other value falls back to KontrollRidaView.
            if (viewType == 1) {
                ridaView = new KontrollRidaArv(context);
            }
            if (viewType == 2) {
                ridaView = new KontrollRidaTekst(context);
            }
            if (viewType == 3) {
                ridaView = new KontrollRidaCheck(context);
            }
            if (ridaView == null) {
                ridaView = new KontrollRidaView(context);
            }
            ridaView.setListener(listener);
            return new ViewHolder(ridaView);
        }

        @Override
        public int getItemViewType(int position) {
            // The row's liik is used directly as the view type, so its values must match the cases
            // in onCreateViewHolder.
            KontrollRida rida = (KontrollRida) read.get(position);
            return rida.liik;
        }

        public void setListener(DokumentViewListener listener) {
            this.listener = listener;
        }
    }

    // liides fragmendi poole
    public interface DokumentViewListener {
        void salvesta(KontrollRida rida);
        void teeFoto(KontrollRida rida);
        void kuvaPraagiSisestus(KontrollRida rida);
        /**
         * The button is passed along so the problem menu can be anchored to it.
         */
        void kuvaProbleemiValik(KontrollRida rida, ImageButton buttonProbleem);
        void editArv(KontrollRida rida);
        void editTekst(KontrollRida rida);
    }
}
