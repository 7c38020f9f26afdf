/*
 * Builds the tare screen: a header with the document info and a RecyclerView of rows, each with a
 * name, a quantity button and minus and plus buttons. A row tap goes from the ViewHolder to the
 * adapter's TaaraAdapterListener. The constructor wires that listener to forward to the
 * TaaraViewListener set from outside, so taps do nothing while that listener is null. bindDokument
 * fills the header and bindTaara replaces the rows.
 */
package ee.jalbenia.laomees.common;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Taara;

import java.util.ArrayList;

public class TaaraView extends BaseViewMVC {

    /**
     * Inner callback the adapter reports row taps through; the only implementation set here is the
     * anonymous one in the constructor.
     */
    public interface TaaraAdapterListener {
        void miinus(Taara taara);
        void pluss(Taara taara);
        void koguseSisestus(Taara taara);
    }

    public class TaaraAdapter extends RecyclerView.Adapter<TaaraAdapter.ViewHolder> {

        /**
         * The adapter owns this list, and bind copies entries into it rather than keeping the
         * caller's list.
         */
        private ArrayList<Taara> read = new ArrayList<>();
        TaaraAdapterListener listener;

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView textNimetus;
            Button buttonKogus;
            ImageButton buttonMiinus, buttonPluss;

            /**
             * Set on every bind so that click handlers, which are attached once in the
             * constructor, report the item this recycled holder currently shows.
             */
            Taara taara;

            public ViewHolder(View itemView) {
                super(itemView);
                textNimetus = itemView.findViewById(R.id.textTekst);
                buttonKogus = itemView.findViewById(R.id.buttonKogus);
                buttonMiinus = itemView.findViewById(R.id.buttonMiinus);
                buttonPluss = itemView.findViewById(R.id.buttonPluss);

                buttonKogus.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.koguseSisestus(taara);
                    }
                });

                buttonMiinus.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.miinus(taara);
                    }
                });

                buttonPluss.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.pluss(taara);
                    }
                });

            }

            public void bind(Taara taara) {
                this.taara = taara;
                // A null item shows blank text, and the name is parsed as HTML, so markup in
                // nimetus is rendered rather than shown literally.
                textNimetus.setText(taara != null ? Html.fromHtml(taara.nimetus) : "");
                // Uses the same numberKogusFormat as the initial value of the quantity dialog.
                buttonKogus.setText(taara != null ? Util.numberKogusFormat.format(taara.kogus) : "");
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_taara, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(read.get(position));
        }

        @Override
        public int getItemCount() {
            return read.size();
        }

        public void setListener(TaaraAdapterListener listener) {
            this.listener = listener;
        }

        public void bind(ArrayList<Taara> read) {
            // A null argument leaves the list empty, and notifyDataSetChanged then redraws every
            // row because no finer change is worked out.
            this.read.clear();
            if (read != null) {
                this.read.addAll(read);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Has the same three callbacks as TaaraAdapterListener; this is the one that outside code such
     * as TaaraFragment implements.
     */
    public interface TaaraViewListener {
        void miinus(Taara taara);
        void pluss(Taara taara);
        void koguseSisestus(Taara taara);
    }

    /**
     * listTaara is package-visible so that the fragment can attach its waiting state to it.
     */
    RecyclerView listTaara;
    TextView textInfo;
    TaaraAdapter adapter;
    TaaraViewListener listener;

    public TaaraView(LayoutInflater inflater, ViewGroup container) {
        Context context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_taara, container, false);
        // findviews must run before the adapter is set, because listTaara is null until then.
        findviews(rootView);

        adapter = new TaaraAdapter();
        listTaara.setAdapter(adapter);
        // Each callback checks listener at tap time, so setListener can be called at any point
        // after construction and a null listener turns taps off.
        adapter.setListener(new TaaraAdapterListener() {
            @Override
            public void miinus(Taara taara) {
                if (listener != null)
                    listener.miinus(taara);
            }

            @Override
            public void pluss(Taara taara) {
                if (listener != null)
                    listener.pluss(taara);
            }

            @Override
            public void koguseSisestus(Taara taara) {
                if (listener != null)
                    listener.koguseSisestus(taara);
            }
        });

        listTaara.setLayoutManager(new LinearLayoutManager(context));
        listTaara.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    private void findviews(View view) {
        textInfo = view.findViewById(R.id.textInfo);
        listTaara = view.findViewById(R.id.listTaara);
    }

    public void setListener(TaaraViewListener listener) {
        this.listener = listener;
    }

    public void bindDokument(Dokument dokument) {
        // A null document leaves the header empty; otherwise dokInfo is rendered as HTML.
        textInfo.setText(dokument != null ? Html.fromHtml(dokument.dokInfo) : "");
    }

    public void bindTaara(ArrayList<Taara> read) {
        adapter.bind(read);
    }
}
