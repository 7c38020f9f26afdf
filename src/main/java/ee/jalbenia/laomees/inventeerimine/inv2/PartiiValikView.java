/*
 * Builds the partii picker layout (a search field, a new-partii button and a list) and turns their
 * events into calls on one PartiiValikViewListener; while that listener is null the events are
 * dropped. The owning dialog reaches listPartiid and adapter directly to show a waiting state and
 * to bind results. Each row shows the partii info as HTML, the parimEnne text, and a background
 * taken from the partii's colour string.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Partii;

public class PartiiValikView extends BaseViewMVC {
    Context context;

    public interface PartiiValikViewListener{
        void valitud(Partii partii);
        void uusPartii();
        void otsing(String teade);
    }

    OtsinguLahter otsinguLahter;
    Button buttonUus;
    RecyclerView listPartiid;
    PartiiAdapter adapter;

    PartiiValikViewListener listener;

    public PartiiValikView(LayoutInflater inflater, ViewGroup container){
        context=inflater.getContext();
        rootView=inflater.inflate(R.layout.view_inventuuri_partiivalik, container, false);
        findViews(rootView);

        otsinguLahter.setListener(teade -> {
            if (listener != null) {
                listener.otsing(teade);
            }
        });

        buttonUus.setOnClickListener(v -> {
            if (listener != null)
                listener.uusPartii();
        });

        // Vertical list with a divider between rows; the adapter stays empty until the dialog
        // binds data.
        adapter = new PartiiAdapter();
        listPartiid.setAdapter(adapter);
        listPartiid.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        listPartiid.addItemDecoration(itemDecoration);
    }

    private void findViews(View view){
        otsinguLahter=view.findViewById(R.id.otsinguLahter);
        buttonUus = view.findViewById(R.id.buttonUus);
        listPartiid = view.findViewById(R.id.listPartiid);
    }

    public void setListener(PartiiValikViewListener listener){
        this.listener = listener;
    }

    /**
     * Inner rather than static, so row clicks read the outer listener field at click time and a
     * later setListener also applies to rows already created.
     */
    public class PartiiAdapter extends BaseRecyclerAdapter<Partii, PartiiAdapter.ViewHolder>{

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_partii, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends BaseViewHolder<Partii>{
            View view;
            Partii partii;

            TextView textInfo;
            TextView textKpv;

            @Override
            public void bind(Partii partii) {
                this.partii = partii;
                textInfo.setText(Util.fromHtml(partii.info));
                textKpv.setText(partii.parimEnne);

                // 0 is fully transparent and is used when värv is empty or cannot be parsed. For
                // example, "#FF0000" becomes opaque red 0xFFFF0000, while an unparsable string
                // throws, the exception is swallowed and the row stays transparent. värv must be
                // non-null, since length() is called on it.
                int värv=0;
                if (partii.värv.length() > 0){
                    try {
                        värv= Color.parseColor(partii.värv);
                    }catch (Exception ex){}
                }

                view.setBackgroundColor(värv);

            }

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                view=itemView;
                textInfo=view.findViewById(R.id.textInfo);
                textKpv=view.findViewById(R.id.textAegumisKpv);

                // Passes the partii from the most recent bind, so a recycled holder reports the
                // row it currently shows.
                view.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.valitud(partii);
                    }
                });
            }
        }
    }
}
