/*
 * Shows production documents in a RecyclerView under a kind selector and a search field, and
 * reports kind changes and row taps to a TootmisdokumentideListener. The full list from
 * bindDokumendid is kept in tootmised, and kuvaTootmised rebuilds the filtered subset handed to
 * the adapter whenever the list or the search text changes. A kind change is only forwarded; the
 * listener has to reload and call bindDokumendid again.
 */
package ee.jalbenia.laomees.tootmine;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.LiigiValik;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Liik;
import ee.jalbenia.laomees.data.TootmisDokument;

import java.util.ArrayList;

public class TootmisdokumendidView extends BaseViewMVC {
    TootmisdokumentideListener listener;

    LiigiValik liigiValik;
    OtsinguLahter otsinguLahter;

    RecyclerView listTootmised;
    TootmisedAdapter adapter;

    ArrayList<TootmisDokument> tootmised = new ArrayList<>();

    Context context;

    /**
     * Set and cleared through setListener, so every callback site checks it for null first.
     */
    public interface TootmisdokumentideListener {
        void dokumentValitud(TootmisDokument dokument);
        void liikMuutus(String LiikID);
    }

    public TootmisdokumendidView(LayoutInflater i, ViewGroup g) {
        rootView = i.inflate(R.layout.view_tootmisdokumendid, g, false);
        context = i.getContext();

        findviews(rootView);

        // A change with no kind selected, or while no listener is set, is ignored.
        liigiValik.setListener(liik -> {
            if (listener != null && liik != null) {
                listener.liikMuutus(liik.id);
            }
        });

        // The search text is read again inside kuvaTootmised, so the callback's argument is not
        // needed.
        otsinguLahter.setListener(otsing -> kuvaTootmised());

        listTootmised.setLayoutManager(new LinearLayoutManager(context));
        listTootmised.addItemDecoration(new DividerItemDecoration(i.getContext(), DividerItemDecoration.VERTICAL));

        adapter = new TootmisedAdapter();
        listTootmised.setAdapter(adapter);
    }

    public boolean onBackPressed() {
        return false;
    }

    private void findviews(View rootView) {
        liigiValik = rootView.findViewById(R.id.liigiValik);
        otsinguLahter = rootView.findViewById(R.id.otsinguLahter);
        listTootmised = rootView.findViewById(R.id.listRead);
    }

    public void setListener(TootmisdokumentideListener listener) {
        this.listener = listener;
    }

    /**
     * Treats a null list as empty. A document stays when Util.otsi matches the lowercased search
     * text in client name, client, name or entering user.
     */
    private void kuvaTootmised() {
        if (tootmised == null) {
            tootmised = new ArrayList<>();
        }
        String otsing = otsinguLahter.getOtsing().toLowerCase();
        ArrayList<TootmisDokument> arr = new ArrayList<>();
        for (TootmisDokument dokument : tootmised) {
            if (Util.otsi(dokument.kliendiNimetus, otsing) ||
                    Util.otsi(dokument.klient, otsing) ||
                    Util.otsi(dokument.nimetus, otsing) ||
                    Util.otsi(dokument.sisestaja, otsing)) {
                arr.add(dokument);
            }
        }

        adapter.bind(arr);
    }

    public void bindDokumendid(ArrayList<TootmisDokument> dokumendid) {
        // The given list becomes the new source and the current search filter is applied to it at
        // once.
        tootmised = dokumendid;
        kuvaTootmised();
    }

    /**
     * Passes the chosen id along so the selector can mark that kind.
     */
    public void bindLiigid(ArrayList<Liik> liigid, String valitudLiikID) {
        liigiValik.kuvaLiigid(liigid, valitudLiikID);
    }

    public class TootmisedAdapter extends BaseRecyclerAdapter<TootmisDokument, TootmisedAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup g, int v) {
            LayoutInflater i = LayoutInflater.from(g.getContext());
            // Rows are inflated from item_tootmine without attaching them to the parent.
            View rida = i.inflate(R.layout.item_tootmine, g, false);

            return new ViewHolder(rida);
        }

        public class ViewHolder extends BaseViewHolder<TootmisDokument> {
            View view;
            TootmisDokument dokument;

            TextView klient, nimetus, sisestaja, kpv;

            public ViewHolder(View v) {
                super(v);
                view = v;

                klient = v.findViewById(R.id.textKlient);
                nimetus = v.findViewById(R.id.textNimetus);
                sisestaja = v.findViewById(R.id.textSisestaja);
                kpv = v.findViewById(R.id.textKpv);

                // Reads the dokument field at click time, so a recycled holder reports the
                // document it was bound to last.
                view.setOnClickListener(p -> {
                    if (listener != null) {
                        listener.dokumentValitud(dokument);
                    }
                });
            }

            @Override
            public void bind(TootmisDokument dokument) {
                this.dokument = dokument;

                klient.setText(dokument.kliendiNimetus);
                nimetus.setText(dokument.nimetus);
                sisestaja.setText(dokument.sisestaja);
                kpv.setText(dokument.kpv);

                // värv
                int värv = 0;
                // Same colour rule as the line view: empty or unparseable text gives 0, a
                // transparent background.
                if (dokument.värv.length() > 0) {
                    try {
                        värv = Color.parseColor(dokument.värv);
                    } catch (Exception e) {
                        värv = 0;
                    }
                }
                view.setBackgroundColor(värv);
            }
        }
    }
}
