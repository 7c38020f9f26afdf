/*
 * RecyclerView adapter that shows each NoppeDokumendiRida in a NoppeRidaView. It keeps every view
 * it creates, so that opening one row's sub-rows collapses all the others. It also stores the
 * noppimine selection last reported by any row, which getMärgitudNoppimisedString turns into text.
 * Click, long press, print and delete are relayed to one outside listener, and each relay is
 * skipped while no listener is set.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.view.ViewGroup;

import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.Noppimine;

import java.util.ArrayList;

public class NoppeDokumendiRidaAdapter extends BaseRecyclerAdapter<NoppeDokumendiRida, NoppeDokumendiRidaAdapter.ViewHolder> {
    NoppeDokumendiRidaAdapterListener listener;
    /**
     * Holds every view created, including ones scrolled off screen, so the collapse in
     * noppeRidaAvatud reaches all of them.
     */
    private ArrayList<NoppeRidaView> views = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NoppeRidaView view = new NoppeRidaView(parent.getContext());
        views.add(view);
        return new ViewHolder(view);
    }

    public void setListener(NoppeDokumendiRidaAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Set by whichever row last reported a change; a new report replaces the list rather than
     * merging with it.
     */
    private ArrayList<Noppimine> märgitudNoppimised;

    /**
     * Joins the ids with commas, e.g. ids 4, 7 and 9 give "4,7,9"; a null or empty selection gives
     * an empty string.
     */
    public String getMärgitudNoppimisedString() {
        // väljastab märgitud id-d stringina
        String noppimised = "";
        if(märgitudNoppimised != null && märgitudNoppimised.size() > 0) {
            // The first id is written without a comma, and each later one gets a leading comma, so
            // there is no trailing separator.
            noppimised += märgitudNoppimised.get(0).id;
            for (int i = 1; i < märgitudNoppimised.size(); i++) {
                noppimised += "," + märgitudNoppimised.get(i).id;
            }
        }

        return noppimised;
    }

    public class ViewHolder extends BaseViewHolder<NoppeDokumendiRida> {
        public NoppeRidaView ridaView;

        public ViewHolder(final NoppeRidaView ridaView) {
            super(ridaView);
            this.ridaView = ridaView;

            // Each holder gets its own row listener, but all of them share this adapter's views
            // list, selection and outside listener.
            this.ridaView.setListener(new NoppeRidaView.NoppeRidaListener() {
                @Override
                public void noppeRidaAvatud(NoppeRidaView view) {
                    // peidame teised avatud laiendusalad
                    for (NoppeRidaView v : views) {
                        // Compared by identity, so the row that just opened stays open while every
                        // other view collapses.
                        if (v != view)
                            v.peidaAlamread();
                    }
                }

                @Override
                public void noppimisteValikMuutus(ArrayList<Noppimine> noppimised) {
                    märgitudNoppimised = noppimised;
                }

                @Override
                public void print(NoppeDokumendiRida rida) {
                    if(listener != null)
                        listener.print(rida);
                }

                @Override
                public void kustutaNoppimine(NoppeDokumendiRida rida, Noppimine noppimine) {
                    if(listener != null)
                        listener.kustutaNoppimine(rida, noppimine);
                }
            });

            // Reads ridaView.rida at click time, so a recycled holder reports the row it is bound
            // to now.
            ridaView.setOnClickListener(v -> {
                if(listener != null)
                    listener.click(this.ridaView.rida);
            });

            // rea hoidmine
            ridaView.setOnLongClickListener(v -> {
                // Returning true consumes the long press, so the ordinary click does not fire as
                // well.
                if(listener != null) {
                    listener.getNoppimised(this.ridaView);
                }
                return true;
            });
        }

        @Override
        public void bind(NoppeDokumendiRida item) {
            // Binding just hands the item to the view; the view keeps it in rida for the click
            // handlers.
            ridaView.setRida(item);
        }
    }

    public interface NoppeDokumendiRidaAdapterListener {
        void click(NoppeDokumendiRida rida);
        void getNoppimised(NoppeRidaView ridaView);
        void kustutaNoppimine(NoppeDokumendiRida rida, Noppimine noppimine);
        void print(NoppeDokumendiRida rida);
    }
}
