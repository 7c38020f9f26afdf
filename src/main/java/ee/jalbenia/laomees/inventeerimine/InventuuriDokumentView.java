/*
 * Shows an inventory document as a header title, a group of filter chips, a quick-inventory panel
 * and a list of rows bound from an InventuurModel. bind copies the model into every part of the
 * screen. kuvaRead, kuvaFiltrid and kuvaKiireInventuur each refresh one part of it. User actions
 * from the search box, the filter chips and the row views go out through one
 * InventuuriDokumentViewListener, and every forward is skipped while that listener is null. The
 * search text and the quick-inventory flags are written back into the shared model, so a later
 * bind restores them.
 */
package ee.jalbenia.laomees.inventeerimine;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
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
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.LaoObjekt;

/**
 * Acts as the FilterListener for every FilterView chip it creates, so chip removals and changes
 * arrive here and are forwarded.
 */
public class InventuuriDokumentView extends BaseViewMVC implements FilterView.FilterListener {


    FragmentManager fragmentManager;
    public OtsinguLahter otsinguLahter;
    Context context;
    public RecyclerView listKaubad;

    InventuuriKaupAdapter readAdapter;
    /**
     * Starts with an empty model so the search callback and kuvaKiireInventuur have a model to
     * write to before the first bind replaces it.
     */
    InventuurModel model = new InventuurModel();

    private TextView textInventuuriNimetus;

    private ChipGroup viewFiltrid;

    private View viewKiirInventuur;
    private TextView textKiirInventuurInfo;
    private ImageButton buttonKiireInventuurKinni;
    private CheckBox checkKiirInventuur;
    /**
     * Read at event time rather than captured, so a listener set after rows were created still
     * receives their events.
     */
    InventuuriDokumentViewListener listener;

    /**
     * Callbacks toward the controller. Rows raise ridaValitud, kustutaLugemine and lugemised, the
     * search box raises otsingMuutus, and the chips raise filterMuutus and filterRemove.
     */
    public interface InventuuriDokumentViewListener {
        void otsingMuutus(String otsing);
        void ridaValitud(InventuuriDokumendiRida rida);

        void kustutaLugemine(DokumendiRida rida);
        void lugemised(InventuuriDokumendiRida rida);

        void filterMuutus();

        void filterRemove(LaoObjekt filter);
    }

    /**
     * findViews must run before the adapter and click handlers are attached, because those steps
     * use the fields it fills in.
     */
    public InventuuriDokumentView(LayoutInflater inflater, ViewGroup parent)
    {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_inventuuri_dokument, parent, false);
        findViews(rootView);

        readAdapter = new InventuuriKaupAdapter();
        listKaubad.setAdapter(readAdapter);
        listKaubad.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL);
        listKaubad.addItemDecoration(itemDecorator);


        otsinguLahter.setAutomaatOtsing(false);
        // The search text is only stored in the model and reported here. Highlighting in the list
        // changes only when kuvaRead or bind passes the term to the adapter.
        otsinguLahter.setListener(otsing -> {
            // Ignores callbacks whose text equals the stored term. For example, submitting "kar"
            // twice calls otsingMuutus once.
            if (otsing.compareTo(model.otsing) != 0)
            {
                model.otsing = otsing;
                if (listener != null)
                    listener.otsingMuutus(otsing);

            }
        });

        // Closing the panel both hides it and turns quick inventory off.
        buttonKiireInventuurKinni.setOnClickListener(view -> {
            kuvaKiireInventuur(false, false);
        });

        checkKiirInventuur.setOnClickListener(view -> {
            // Keeps the panel visible and uses the checkbox's new state as the on/off flag.
            kuvaKiireInventuur(checkKiirInventuur.isChecked(), true);
        });



    }


    private void findViews(View view){

        listKaubad = view.findViewById(R.id.listKaubad);
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        textInventuuriNimetus = view.findViewById(R.id.textInventuuriNimetus);
        viewFiltrid = view.findViewById(R.id.viewFiltrid);
        viewKiirInventuur = view.findViewById(R.id.viewKiirInventuur);
        textKiirInventuurInfo = view.findViewById(R.id.textInfo);
        buttonKiireInventuurKinni = view.findViewById(R.id.buttonKiireInventuurKinni);
        checkKiirInventuur = view.findViewById(R.id.checkKiirInventuur);

    }

    public void setListener(InventuuriDokumentViewListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes the title, chips, search term, rows and quick-inventory panel in that order. The
     * term is set on the adapter before the rows so that the first row binding already highlights
     * it.
     */
    public void bind(InventuurModel model){
        this.model = model;

        textInventuuriNimetus.setText(model != null && model.dokument != null? Util.fromHtml(model.dokument.nimetus) :"");
        kuvaFiltrid();
        readAdapter.setOtsing(model.otsing);
        readAdapter.bind(model.read);
        kuvaKiireInventuur(model.kiirInventuurSees, model.kiirInventuurNähtav);

    }

    /**
     * Rebuilds all chips from scratch, one FilterView per model.filtrid entry, so repeated calls
     * do not duplicate chips.
     */
    public void kuvaFiltrid(){
        viewFiltrid.removeAllViews();
        for (LaoObjekt o: model.filtrid) {
            FilterView filterView = new FilterView(o,this, context,true);
            filterView.fragmentManager = fragmentManager;
            viewFiltrid.addView(filterView.getRootView());
        }

        // Asks the hosting activity to rebuild its options menu after the filter set changes. This
        // is skipped when no activity can be found from rootView.
        Activity a = Util.getActivity(rootView);
        if (a != null)
            a.invalidateOptionsMenu();
    }

    /**
     * infoVälja turns quick inventory on or off and drives the colours and the checkbox. nähtav
     * only shows or hides the panel. Both are saved in the model so that bind can restore them.
     */
    public void kuvaKiireInventuur(boolean infoVälja, boolean nähtav)
    {
        Util.animation((ViewGroup) getRootView());

        model.kiirInventuurSees = infoVälja;
        model.kiirInventuurNähtav = nähtav;

        viewKiirInventuur.setVisibility(nähtav ? View.VISIBLE :  View.GONE);
        // The active state uses the olek background and accent1 text. The inactive state uses
        // mitteaktiivne and header.
        viewKiirInventuur.setBackgroundColor(
                model.kiirInventuurSees ? context.getResources().getColor(R.color.olek) : context.getResources().getColor(R.color.mitteaktiivne));

        textKiirInventuurInfo.setTextColor(
                model.kiirInventuurSees ?
                        context.getResources().getColor(R.color.accent1) : context.getResources().getColor(R.color.header));

        checkKiirInventuur.setChecked(model.kiirInventuurSees);
        if (!model.kiirInventuurSees)
            bindKiirInventuuriInfo(null);
        bindKiirInventuuriInfo(null);
    }


    /**
     * Binds InventuuriDokumendiRida items to InventuuriKaubaRidaView rows and passes each row the
     * current search term for highlighting.
     */
    public class InventuuriKaupAdapter extends BaseRecyclerAdapter<InventuuriDokumendiRida, InventuuriKaupAdapter.ViewHolder> {

        /**
         * Empty by default, so rows bound before setOtsing show no highlight.
         */
        private String otsing = "";

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            InventuuriKaubaRidaView inventuuriKaubaRidaView = new InventuuriKaubaRidaView(parent.getContext());
            inventuuriKaubaRidaView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Each new row view gets a listener that relays its three events to the outer view's
            // listener, checked for null at the moment of the event.
            inventuuriKaubaRidaView.setListener(new InventuuriKaubaRidaView.InventuuriKaubaRidaViewListener() {
                @Override
                public void ridaValitud(InventuuriDokumendiRida rida) {
                    if (listener != null)
                        listener.ridaValitud(rida);
                }

                @Override
                public void kustutaLugemine(DokumendiRida rida) {
                    if (listener != null)
                        listener.kustutaLugemine(rida);
                }

                @Override
                public void lugemised(InventuuriDokumendiRida rida) {
                    if (listener != null)
                        listener.lugemised(rida);
                }

            });
            ViewHolder viewHolder = new ViewHolder(inventuuriKaubaRidaView);
            return viewHolder;
        }

        public class ViewHolder extends BaseViewHolder<InventuuriDokumendiRida> {

            InventuuriKaubaRidaView inventuuriKaubaRidaView;
            InventuuriDokumendiRida rida;

            public ViewHolder(View viewItem){
                super(viewItem);
                // The cast holds because onCreateViewHolder always builds an
                // InventuuriKaubaRidaView.
                this.inventuuriKaubaRidaView = (InventuuriKaubaRidaView) viewItem;

            }

            @Override
            public void bind(InventuuriDokumendiRida rida) {
                this.rida = rida;
                inventuuriKaubaRidaView.setRida(rida, InventuuriKaupAdapter.this.otsing);
            }
        }

        /**
         * Takes effect on rows bound afterwards. kuvaRead and bind call it just before rebinding
         * the rows.
         */
        public void setOtsing(String otsing)
        {
            this.otsing = otsing;
        }
    }

    @Override
    public void onFilterRemove(FilterView filter) {
        if (listener != null)
            listener.filterRemove(filter.getFilter());
    }
    @Override
    public void onFilterChange(FilterView filter) {
        if (listener != null)
            listener.filterMuutus();
    }


    /**
     * Redraws only the list, using the model's current rows and search term, without touching the
     * chips or the panel.
     */
    public void kuvaRead() {
        readAdapter.setOtsing(model.otsing);
        readAdapter.bind(model.read);
    }

    /**
     * A null info falls back to the default quick-inventory message string.
     */
    public void bindKiirInventuuriInfo(String info)
    {
        if (info == null)
            info = context.getString(R.string.teade_kiireInventuur);

        textKiirInventuurInfo.setText(info);
    }
}
