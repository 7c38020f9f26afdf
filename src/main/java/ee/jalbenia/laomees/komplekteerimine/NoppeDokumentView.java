/*
 * Builds the picking-document screen and links its widgets to a NoppedokumentViewModel and a
 * NoppeDokumentViewListener. The constructor inflates the layout, sets up the search box,
 * checkbox, radio buttons and three RecyclerViews, and forwards row and chip actions to the
 * listener. bindViewModel must run before any radio click or display method, because those read
 * the model field. Toggling a document chip changes that document's märgistatud flag. That
 * re-filters the rows through model.filtreeriRead, updates the document count and rebuilds the
 * options menu.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.MainActivity;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.FilterAdapter;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.Noppimine;

public class NoppeDokumentView extends BaseViewMVC {

    RecyclerView listKaubaFiltrid;
    FilterAdapter kaubaFiltridAdapter;

    TextView textDokumendid;
    public RecyclerView listDokumendid;
    public View viewRoot;
    ImageButton buttonDokumendidKinniLahti;
    View viewDokumentidePäis;
    View viewDokumentideNimekiri;
    private TextView textKlient;
    private TextView textDokInfo;
    private OtsinguLahter otsinguLahter;
    public CheckBox checkLadu;
    private RadioButton radioVajaNoppida;
    private RadioButton radioKõik;
    private RadioButton radioTaara;
    public RecyclerView listKaubad;

    DokFilterAdapter dokFilterAdapter;
    NoppeDokumendiRidaAdapter readAdapter;

    NoppedokumentViewModel model;

    Context context;

    /**
     * Static, so the open or closed state of the document list is shared by every instance and
     * kept when the view is recreated; it starts false, so the list begins collapsed.
     */
    private static boolean dokumendidLahti;
    /**
     * May be null; every callback in this class checks it before forwarding.
     */
    NoppeDokumentViewListener listener;

    /**
     * Every lookup runs on the freshly inflated root and must finish before the constructor
     * attaches any listener to these fields.
     */
    private void findViews(View view) {
        textKlient = view.findViewById(R.id.textKlient);
        textDokInfo = view.findViewById(R.id.textDokInfo);
        checkLadu = view.findViewById(R.id.checkLadu);
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        buttonDokumendidKinniLahti = view.findViewById(R.id.buttonKinniLahti);
        viewDokumentidePäis = view.findViewById(R.id.viewDokumentidePäis);
        textDokumendid = view.findViewById(R.id.textDokumendid);
        viewDokumentideNimekiri = view.findViewById(R.id.viewDokumentideNimekiri);
        listDokumendid = view.findViewById(R.id.listDokumendid);

        radioVajaNoppida = view.findViewById(R.id.radioVajaNoppida);
        radioKõik = view.findViewById(R.id.radioKõik);
        radioTaara = view.findViewById(R.id.radioTaara);

        listKaubaFiltrid = view.findViewById(R.id.listFiltrid);
        listKaubad = view.findViewById(R.id.listKaubad);

        viewRoot = view.findViewById(R.id.viewRoot);
    }

    /**
     * The model is not set here, so the handlers below that touch model work only once
     * bindViewModel has been called.
     */
    public NoppeDokumentView(LayoutInflater layoutInflater, ViewGroup parentContainer) {
        context = layoutInflater.getContext();
        rootView = layoutInflater.inflate(R.layout.fragment_noppedokument, parentContainer, false);
        findViews(rootView);

        checkLadu.setOnClickListener(view -> {
            if (listener!=null) listener.laduValitud(checkLadu.isChecked());
        });

        // Any change to the search text re-runs row filtering with the current filter code.
        otsinguLahter.setListener(otsing -> {
            kuvaDokumendiRead();
        });

        viewDokumentidePäis.setOnClickListener(view -> {
            // The static flag is flipped first and the layout change is animated before the result
            // is applied, so the list's appearance or disappearance is animated.
            dokumendidLahti = !dokumendidLahti;
            Util.animation((ViewGroup) getRootView());
            kuvaDokumendidKinniLahti();
        });

        dokFilterAdapter = new DokFilterAdapter();
        listDokumendid.setAdapter(dokFilterAdapter);
        LinearLayoutManager layoutManagerDok = new LinearLayoutManager(context);
        layoutManagerDok.setOrientation(LinearLayoutManager.VERTICAL);
        listDokumendid.setLayoutManager(layoutManagerDok);

        // Filter chips scroll horizontally, while the document and row lists are vertical.
        kaubaFiltridAdapter = new FilterAdapter();
        listKaubaFiltrid.setAdapter(kaubaFiltridAdapter);
        LinearLayoutManager layoutManagerFilter = new LinearLayoutManager(context);
        layoutManagerFilter.setOrientation(LinearLayoutManager.HORIZONTAL);
        listKaubaFiltrid.setLayoutManager(layoutManagerFilter);

        LinearLayoutManager layoutManagerKaubad = new LinearLayoutManager(context);
        layoutManagerKaubad.setOrientation(LinearLayoutManager.VERTICAL);
        listKaubad.setLayoutManager(layoutManagerKaubad);
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // The default divider drawable is replaced with list_divider.
        decoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
        listKaubad.addItemDecoration(decoration);
        readAdapter = new NoppeDokumendiRidaAdapter();
        listKaubad.setAdapter(readAdapter);

        // Each row callback is passed straight on to the screen listener, and dropped while none
        // is set.
        readAdapter.setListener(new NoppeDokumendiRidaAdapter.NoppeDokumendiRidaAdapterListener() {
            @Override
            public void click(NoppeDokumendiRida rida) {
                if (listener!=null) listener.ridaValitud(rida);
            }

            @Override
            public void print(NoppeDokumendiRida rida) {
                if (listener!=null) listener.printRida(rida);
            }

            @Override
            public void kustutaNoppimine(NoppeDokumendiRida rida, Noppimine noppimine) {
                if (listener!=null) listener.kustutaNoppimine(rida, noppimine);
            }

            @Override
            public void getNoppimised(NoppeRidaView noppeRidaView) {
                if (listener!=null) listener.getNoppimised(noppeRidaView);
            }
        });

        radioVajaNoppida.setOnClickListener(v -> {
            // Each radio writes its own code (1, 0 or 2) to model.filter; kuvaDokument maps the
            // same codes back to the checked radio.
            model.filter = 1;
            kuvaDokumendiRead();
        });

        radioKõik.setOnClickListener(v -> {
            model.filter = 0;
            kuvaDokumendiRead();
        });

        radioTaara.setOnClickListener(v -> {
            model.filter = 2;
            kuvaDokumendiRead();
        });

        // When kasSalome() is false, the scroll flags are cleared so the header stays fixed
        // instead of scrolling away with the AppBarLayout; the cast requires viewPäis to be a
        // direct child of an AppBarLayout.
        if (!Seaded.kasutaja.kasSalome()) {
            View viewPäis = rootView.findViewById(R.id.viewPäis);
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) viewPäis.getLayoutParams();
            layoutParams.setScrollFlags(0);
            viewPäis.setLayoutParams(layoutParams);
        }
    }

    /**
     * Receives every user action from this view; the host reacts to these events.
     */
    interface NoppeDokumentViewListener{
        void ridaValitud(NoppeDokumendiRida rida);
        void printRida(NoppeDokumendiRida rida);
        void kustutaNoppimine(NoppeDokumendiRida noppedokumendiRida, Noppimine noppimine);
        void getNoppimised(NoppeRidaView noppeRidaView);
        void laduValitud(boolean ladu);
        void lõpetaDokument(NoppeDokument dokument);
    }

    public void setListener(NoppeDokumentViewListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the model and refreshes the header and chips, but leaves the rows unbound;
     * kuvaDokumendiRead fills them. The document header is hidden when kasMituDokumenti() is
     * false.
     */
    public void bindViewModel(NoppedokumentViewModel viewModel) {
        this.model = viewModel;
        kuvaDokumendidKinniLahti();
        viewDokumentidePäis.setVisibility(viewModel.kasMituDokumenti() ? View.VISIBLE : View.GONE);
        kuvaDokumentideArv();
        dokFilterAdapter.bind(viewModel.dokumendid);
    }

    /**
     * Client and info text appear only when kasMituDokumenti() is false and a document exists;
     * otherwise both are blank, and the empty info view is hidden.
     */
    public void kuvaDokument() {
        textKlient.setText(!model.kasMituDokumenti() && model.getDokument()!=null ? model.getDokument().klient : "");
        textDokInfo.setText(!model.kasMituDokumenti() && model.getDokument()!=null ? Html.fromHtml(model.getDokument().dokumendiInfo) : "");
        textDokInfo.setVisibility(textDokInfo.getText().length() > 0 ? View.VISIBLE : View.GONE);
        checkLadu.setVisibility(Seaded.kasutaja.ladu.length()!=0 ? View.VISIBLE : View.GONE);
        // Posted to the checkbox's message queue, so the label and checked state are applied after
        // the current pass.
        checkLadu.post(() -> {
            checkLadu.setText(Seaded.kasutaja.ladu);
            // filterLadu is overwritten only when it is already non-empty, so an empty warehouse
            // filter stays empty.
            if (model.filterLadu.length() > 0) model.filterLadu = Seaded.kasutaja.ladu;
            // The checked state comes from Seaded.filterLadu, not from the model.
            checkLadu.setChecked(Seaded.filterLadu);
        });
        radioVajaNoppida.setChecked(model.filter==1);
        radioKõik.setChecked(model.filter==0);
        radioTaara.setChecked(model.filter==2);
    }

    private void kuvaDokumendidKinniLahti() {
        // Even when the static flag says open, the list stays hidden with the down arrow if there
        // are not several documents.
        boolean kuva = dokumendidLahti && model.kasMituDokumenti();
        buttonDokumendidKinniLahti.setImageResource(kuva ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        viewDokumentideNimekiri.setVisibility(kuva ? View.VISIBLE : View.GONE);
    }

    public void kuvaDokumendiRead() {
        // The search text is lowercased before it is handed to the model's filter.
        String otsing = otsinguLahter.getOtsing().toLowerCase();
        readAdapter.bind(model.filtreeriRead(otsing));
    }

    /**
     * Runs after a chip toggle. It refreshes the rows and the count, then invalidates the options
     * menu so it is rebuilt; the menu step is skipped when no MainActivity is found.
     */
    private void dokumendiFilterMuutus() {
        kuvaDokumendiRead();
        kuvaDokumentideArv();
        MainActivity mainActivity = Util.getMainActivity(rootView);
         if (mainActivity!=null) mainActivity.supportInvalidateOptionsMenu();
    }


    /**
     * For example, with 5 documents of which 3 are marked the label ends in "(3/5)"; when all 5
     * are marked it ends in "(5)".
     */
    private void kuvaDokumentideArv() {
        String arv = "";
        int allesArv = model.getMärgistatudDokumendid().size();
        if (allesArv!=model.dokumendid.size()) arv += allesArv+"/";
        arv += model.dokumendid.size();
        textDokumendid.setText(context.getString(R.string.doknr)+" ("+arv+")");
    }

    public class DokFilterAdapter extends BaseRecyclerAdapter<NoppeDokument, DokFilterAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each item is a Chip built in code rather than inflated from a layout, and it is made
            // checkable.
            Chip chip = new Chip(context);
            chip.setCheckable(true);
            return new DokFilterAdapter.ViewHolder(chip);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            holder.bind(read.get(position));
        }


        public class ViewHolder extends BaseViewHolder<NoppeDokument> {
            Chip chip;
            NoppeDokument dok;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                chip = (Chip)  itemView;
                chip.setCheckable(true);
                chip.setCloseIconVisible(true);
                // Calling setChecked in bind also fires this listener when the state changes. It
                // then writes the same value back and triggers a full refresh.
                chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        dok.märgistatud = chip.isChecked();
                        dokumendiFilterMuutus();
                });
                chip.setOnCloseIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close icon asks the listener to finish the bound document.
                        if (listener!=null) listener.lõpetaDokument(dok);
                    }
                });
            }

            @Override
            public void bind(NoppeDokument dok) {
                // dok is assigned before setChecked, so a check-change fired during binding
                // updates this document and not the previously bound one.
                this.dok = dok;
                chip.setText(Util.fromHtml(dok.dokNimetusHtml));
                chip.setChecked(dok.märgistatud);
            }
        }
    }
}
