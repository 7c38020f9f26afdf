/*
 * Shows one inventory document as a searchable list of rows, with a row of filter chips and a
 * switchable quick-inventory panel, and passes user actions to one InventuuriDokumentViewListener.
 * bind copies an InventuurModel into the widgets and keeps that model. The view then writes search
 * text and quick-panel state back into it, so the view and its owner share the model. Search text
 * reaches the listener only when it differs from model.otsing. Filter chips report through
 * FilterView.FilterListener, and list rows report taps and long presses through the nested
 * adapter.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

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
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.LaoObjekt;

public class InventuuriDokumentView extends BaseViewMVC implements FilterView.FilterListener {
    public RecyclerView listKaubad;
    public OtsinguLahter otsinguLahter;
    FragmentManager fragmentManager;
    Context context;
    /**
     * Placeholder until bind runs; bind swaps in the caller's instance, so later writes from this
     * view land in the caller's model.
     */
    InventuurModel model = new InventuurModel();
    InventuuriDokumentViewListener listener;
    private TextView textInventuuriNimetus;
    private ChipGroup viewFiltrid;
    private View viewKiirInventuur;
    private TextView textKiirInventuurInfo;
    private ImageButton buttonKiireInventuurKinni;
    private CheckBox checkKiirInventuur;
    InventuuriKaupAdapter readAdapter;

    public InventuuriDokumentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        context = layoutInflater.getContext();
        rootView = layoutInflater.inflate(R.layout.view_inventuuri_dokument, viewGroup, false);
        findViews(rootView);

        readAdapter = new InventuuriKaupAdapter();
        listKaubad.setAdapter(readAdapter);
        listKaubad.setLayoutManager(new LinearLayoutManager(context));
        listKaubad.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        otsinguLahter.setAutomaatOtsing(false);
        otsinguLahter.setListener((String otsing) -> {
            // compareTo against the stored text means submitting "abc" twice triggers nothing the
            // second time; a changed text is saved to the model first and only then passed on, and
            // the listener may still be null before setListener.
            if (otsing.compareTo(model.otsing) != 0) {
                model.otsing = otsing;
                if (listener != null) listener.otsingMuutus(otsing);
            }
        });

        // Kiirvalik
        buttonKiireInventuurKinni.setOnClickListener((View view) -> {
            // The close button hides the panel and switches quick mode off in a single call.
            kuvaKiireInventuur(false, false);
        });
        // The checkbox toggles quick mode but leaves the panel visible.
        checkKiirInventuur.setOnClickListener((View view) -> {
            kuvaKiireInventuur(checkKiirInventuur.isChecked(), true);
        });
    }

    private void findViews(View itemview) {
        listKaubad = itemview.findViewById(R.id.listKaubad);
        otsinguLahter = itemview.findViewById(R.id.otsinguLahter);
        textInventuuriNimetus = itemview.findViewById(R.id.textInventuuriNimetus);
        viewFiltrid = itemview.findViewById(R.id.viewFiltrid);
        viewKiirInventuur = itemview.findViewById(R.id.viewKiirInventuur);
        textKiirInventuurInfo = itemview.findViewById(R.id.textInfo);
        buttonKiireInventuurKinni = itemview.findViewById(R.id.buttonKiireInventuurKinni);
        checkKiirInventuur = itemview.findViewById(R.id.checkKiirInventuur);
    }

    public void setListener(InventuuriDokumentViewListener listener) {
        this.listener = listener;
    }

    /**
     * The model must be stored before kuvaFiltrid and kuvaKiireInventuur, because both read and
     * write this.model rather than the parameter; a null dokument gives an empty title.
     */
    public void bind(InventuurModel model) {
        this.model = model;
        textInventuuriNimetus.setText(model.dokument != null ? Util.fromHtml(model.dokument.nimetus) : "");
        kuvaFiltrid();
        readAdapter.setOtsing(model.otsing);
        readAdapter.bind(model.read);
        kuvaKiireInventuur(model.kiirInventuurSees, model.kiirInventuurNähtav);
    }

    /**
     * Chips are rebuilt from scratch on every call, so repeated calls don't stack duplicates. Each
     * FilterView gets this view as its listener and the fragmentManager field, which this class
     * never assigns itself.
     */
    public void kuvaFiltrid() {
        viewFiltrid.removeAllViews();
        for (LaoObjekt filter : model.filtrid) {
            FilterView viewFilter = new FilterView(filter, this, context, true);
            viewFilter.fragmentManager = fragmentManager;
            viewFiltrid.addView(viewFilter.getRootView());
        }
        // When an activity can be found from rootView, it is asked to rebuild its options menu
        // after the filters change.
        Activity activity = Util.getActivity(rootView);
        if (activity != null) activity.invalidateOptionsMenu();
    }

    /**
     * kas is the quick-mode state and nähtav is panel visibility; both are stored in the model so
     * a later bind restores them. Mode on gives an olek background with accent1 text, off gives
     * mitteaktiivne with header. For example, the close button passes (false, false): the panel is
     * gone, the box is unchecked and the info text is reset.
     */
    public void kuvaKiireInventuur(boolean kas, boolean nähtav) {
        Util.animation((ViewGroup) getRootView());
        model.kiirInventuurSees = kas;
        model.kiirInventuurNähtav = nähtav;
        viewKiirInventuur.setVisibility(nähtav ? View.VISIBLE : View.GONE);
        viewKiirInventuur.setBackgroundColor(model.kiirInventuurSees ? (context.getResources().getColor(R.color.olek)) : (context.getResources().getColor(R.color.mitteaktiivne)));
        textKiirInventuurInfo.setTextColor(model.kiirInventuurSees ? (context.getResources().getColor(R.color.accent1)) : (context.getResources().getColor(R.color.header)));
        checkKiirInventuur.setChecked(model.kiirInventuurSees);
        if (!model.kiirInventuurSees) bindKiirInventuuriInfo(null);
    }

    @Override
    public void onFilterRemove(FilterView viewFilter) {
        if (listener != null) listener.filterRemove(viewFilter.getFilter());
    }

    @Override
    public void onFilterChange(FilterView viewFilter) {
        if (listener != null) listener.filterMuutus();
    }

    /**
     * Refreshes only the list from the current model; title, filters and the quick panel are left
     * as they are.
     */
    public void kuvaRead() {
        readAdapter.setOtsing(model.otsing);
        readAdapter.bind(model.read);
    }

    public void bindKiirInventuuriInfo(String teade) {
        // A null message falls back to the teade_kiireInventuur string resource.
        textKiirInventuurInfo.setText(teade == null ? context.getString(R.string.teade_kiireInventuur) : teade);
    }

    public interface InventuuriDokumentViewListener {
        void ridaValitud(InventuuriDokumendiRida rida);

        void lugemised(InventuuriDokumendiRida rida);

        void otsingMuutus(String s);

        void filterRemove(LaoObjekt filter);

        void filterMuutus();
    }

    public class InventuuriKaupAdapter extends BaseRecyclerAdapter<InventuuriDokumendiRida, InventuuriKaupAdapter.ViewHolder> {
        private String otsing = "";

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventuuri_dokumendirida_2, parent, false);
            return new ViewHolder(view);
        }

        public void setOtsing(String otsing) {
            this.otsing = otsing;
        }

        public class ViewHolder extends BaseViewHolder<InventuuriDokumendiRida> {
            /**
             * Holds the row last bound to this holder, so after recycling the click handlers pass
             * the row currently shown.
             */
            InventuuriDokumendiRida rida;
            View view;
            TextView textNimetus;
            TextView textAadress;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                textNimetus = itemView.findViewById(R.id.textNimetus);
                textAadress = itemView.findViewById(R.id.textAadress);

                itemView.setOnClickListener((View view) ->
                {
                    if (InventuuriDokumentView.this.listener != null) InventuuriDokumentView.this.listener.ridaValitud(rida);
                });

                // The long press is consumed (true) only when a listener exists; otherwise false
                // lets the event go on.
                itemView.setOnLongClickListener((View view) ->
                {
                    if (InventuuriDokumentView.this.listener != null) {
                        InventuuriDokumentView.this.listener.lugemised(rida);
                        return true;
                    }
                    return false;
                });
            }

            @Override
            public void bind(InventuuriDokumendiRida rida) {
                this.rida = rida;
                textNimetus.setText(Util.fromHtml(rida.nimetus));
                textAadress.setText(Util.fromHtml(rida.aadress));
                // A non-empty värv goes to Color.parseColor, for example "#FF0000". An empty
                // value, an unparsable one (IllegalArgumentException) or a null one
                // (NullPointerException from length) all end in transparent. Setting transparent
                // explicitly matters, because a recycled view would otherwise keep the previous
                // row's colour.
                try {
                    if (rida.värv.length() > 0) {
                        view.setBackgroundColor(Color.parseColor(rida.värv));
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (Exception e) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }
}
