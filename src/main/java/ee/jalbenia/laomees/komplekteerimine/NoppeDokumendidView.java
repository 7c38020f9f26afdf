/*
 * Builds the document list screen and wires its controls. Radios and the warehouse checkbox report
 * to the fragment through NoppeDokumendidViewListener. Search text and filter chips refilter the
 * model's documents locally. Marked documents live in the static
 * NoppeDokumendidViewModel.märgistatudDokumendid, shown as closable chips, and the start button
 * posts one or all of them on EventBus. The view keeps its own default model until kuva replaces
 * it with the fragment's, and every listener call checks for null first.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.FilterAdapter;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.NoppeDokument;

import org.greenrobot.eventbus.EventBus;

public class NoppeDokumendidView extends BaseViewMVC implements NoppeDokumentAdapter.NoppeDokumentAdapterListener, FilterAdapter.FilterAdapterListener {
    interface NoppeDokumendidViewListener {
        void dokumentValitud(NoppeDokument dokument);
        void radioFilter(int filter);
        void checkLadu(boolean check);
        void dokumentMärgistatud(NoppeDokument dokument);
    }
    /**
     * A default model, used only until kuva swaps in the fragment's instance.
     */
    NoppeDokumendidViewModel model = new NoppeDokumendidViewModel();
    Context context;
    NoppeDokumendidViewListener listener;
    RadioButton radioUued, radioOotel, radioKomplekteeritud, radioKõik;
    public CheckBox checkLadu;
    public OtsinguLahter otsinguLahter;
    RecyclerView listFiltrid;
    NoppeDokumentAdapter adapter;
    FilterAdapter filtridAdapter;
    ViewGroup viewMärgistatudDokumendid;
    RecyclerView listMärgistatudDokumendid;
    Button buttonAlusta;
    DokValikAdapter märgistatudAdapter;
    RecyclerView listDokumendid;

    public NoppeDokumendidView(LayoutInflater inflater, ViewGroup container) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.fragment_noppedokumendid, container, false);
        findViews(rootView);

        // nupud
        radioUued.setOnClickListener(v -> { if(this.listener != null) this.listener.radioFilter(0); });
        // Each radio sends its filterOlek code: 0 for radioUued, 2 for radioOotel, 3 for
        // radioKomplekteeritud and -1 for radioKõik. kuva maps the same codes back to checked
        // states, so both places must agree.
        radioOotel.setOnClickListener(v -> { if(this.listener != null) this.listener.radioFilter(2); });
        // This radio is shown only when either of the two user checks on Seaded.kasutaja is true.
        radioKomplekteeritud.setVisibility((Seaded.kasutaja.kasHorticom() || Seaded.kasutaja.kasPlaatdetail()) ? View.VISIBLE : View.GONE);
        radioKomplekteeritud.setOnClickListener(v -> { if(this.listener != null) this.listener.radioFilter(3); });
        radioKõik.setOnClickListener(v -> { if(this.listener != null) this.listener.radioFilter(-1); });
        // Sends the checkbox state as it is after the click toggled it.
        checkLadu.setOnClickListener(v -> { if(this.listener != null) this.listener.checkLadu(checkLadu.isChecked()); });

        // Search edits refilter the loaded documents without a server request.
        otsinguLahter.setListener(otsing -> kuvaDokumendid());

        filtridAdapter = new FilterAdapter();

        listFiltrid.setAdapter(filtridAdapter);
        // The filter chips scroll horizontally in a single row.
        LinearLayoutManager llmFiltrid = new LinearLayoutManager(context);
        llmFiltrid.setOrientation(LinearLayoutManager.HORIZONTAL);
        listFiltrid.setLayoutManager(llmFiltrid);

        märgistatudAdapter = new DokValikAdapter();

        listMärgistatudDokumendid.setAdapter(märgistatudAdapter);
        LinearLayoutManager llmMärgistused = new LinearLayoutManager(context);
        llmMärgistused.setOrientation(LinearLayoutManager.VERTICAL);
        listMärgistatudDokumendid.setLayoutManager(llmMärgistused);

        buttonAlusta.setOnClickListener(v -> {
            // One marked document is opened by its id, and several are posted together as the
            // whole static list under NOPPEDOKUMENTIDE_AVAMINE. With none marked, the button does
            // nothing.
            if(NoppeDokumendidViewModel.märgistatudDokumendid.size() == 1) {
                // ainult 1 dokument alustame kohe
                EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEDOKUMENDI_AVAMINE, NoppeDokumendidViewModel.märgistatudDokumendid.get(0).id));
            }
            else if(NoppeDokumendidViewModel.märgistatudDokumendid.size() > 1) {
                // mitu dokumenti korraga
                EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEDOKUMENTIDE_AVAMINE, NoppeDokumendidViewModel.märgistatudDokumendid));
            }
        });

        adapter = new NoppeDokumentAdapter();

        listDokumendid.setAdapter(adapter);
        listDokumendid.setLayoutManager(new LinearLayoutManager(context));

        // eraldusjoon
        DividerItemDecoration itemDecor = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // The divider uses the app's own drawable instead of the default one.
        itemDecor.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
        listDokumendid.addItemDecoration(itemDecor);

        // listener
        adapter.setListener(this);
        // Filter chip changes return through filterMuutus, which only refilters locally.
        filtridAdapter.setListener(this);
    }

    private void findViews(View view) {
        radioUued = view.findViewById(R.id.radioUued);
        radioOotel = view.findViewById(R.id.radioOotel);
        radioKomplekteeritud = view.findViewById(R.id.radioKomplekteeritud);
        radioKõik = view.findViewById(R.id.radioKõik);
        checkLadu = view.findViewById(R.id.checkLadu);
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        listFiltrid = view.findViewById(R.id.listFiltrid);
        viewMärgistatudDokumendid = view.findViewById(R.id.viewMärgistatudDokumendid);
        listMärgistatudDokumendid = view.findViewById(R.id.listMärgistatudDokumendid);
        buttonAlusta = view.findViewById(R.id.buttonAlusta);
        listDokumendid = view.findViewById(R.id.listDokumendid);
    }

    public void setListener(NoppeDokumendidViewListener listener) {
        this.listener = listener;
    }

    public void kuva(NoppeDokumendidViewModel model) {
        // From here on, kuvaDokumendid and dokumentMärgistatud use the fragment's model.
        this.model = model;

        radioUued.setChecked(model.filterOlek == 0);
        radioOotel.setChecked(model.filterOlek == 2);
        radioKomplekteeritud.setChecked(model.filterOlek == 3);
        radioKõik.setChecked(model.filterOlek == -1);
        // The checkbox is hidden when the user has an empty ladu.
        checkLadu.setVisibility(Seaded.kasutaja.ladu.length() != 0 ? View.VISIBLE : View.GONE);

        // lao märkeruut ja lao filter
        checkLadu.post(() -> {
            // Runs later on the view's queue. A non-empty filterLadu is reset to the user's
            // current ladu, e.g. "A" becomes "B" when ladu is "B", while an empty one stays empty.
            checkLadu.setText(Seaded.kasutaja.ladu);
            if(model.filterLadu.length() > 0) model.filterLadu = Seaded.kasutaja.ladu;
            // setChecked does not fire the click listener, so restoring the state does not call
            // checkLadu on the fragment.
            checkLadu.setChecked(Seaded.filterLadu);
        });

        kuvaMärgistused();
    }

    public void kuvaDokumendid() {
        // The search text is lowercased before the model filters with it.
        adapter.bind(this.model.getFiltreeritudDokumendid(otsinguLahter.getOtsing().toLowerCase()));
    }

    private void kuvaMärgistused() {
        märgistatudAdapter.bind(NoppeDokumendidViewModel.märgistatudDokumendid);
        // The marked area is visible only while the static list has at least one document.
        viewMärgistatudDokumendid.setVisibility(NoppeDokumendidViewModel.märgistatudDokumendid.size() > 0 ? View.VISIBLE : View.GONE);
    }

    // dokumentide adapteri listener
    @Override
    public void dokumentValitud(NoppeDokument dokument) {
        if(this.listener != null)
            this.listener.dokumentValitud(dokument);
    }

    @Override
    public void dokumentMärgistatud(NoppeDokument dokument) {
        // The model updates the marking and the chips are redrawn before the fragment is told,
        // which then calls noppimiseAlustamine.
        this.model.märgistaDokument(dokument);
        kuvaMärgistused();

        if(this.listener != null)
            this.listener.dokumentMärgistatud(dokument);
    }

    // filtrid adapteri listener
    @Override
    public void filterMuutus() {
        kuvaDokumendid();
    }

    public class DokValikAdapter extends BaseRecyclerAdapter<NoppeDokument, DokValikAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Chip chip = new Chip(context);
            chip.setCheckable(true);
            return new ViewHolder(chip);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Rows come from the base adapter's read list and are cast to NoppeDokument.
            holder.bind((NoppeDokument) read.get(position));
        }

        public class ViewHolder extends BaseViewHolder<NoppeDokument> {
            NoppeDokument dok;
            Chip chip;

            public ViewHolder(View itemView) {
                super(itemView);
                this.chip = (Chip)itemView;
                chip.setCloseIconVisible(true);
                chip.setCheckable(false);
                // Removes the document from this holder's last bind, so after recycling the chip
                // still removes the one it shows.
                chip.setOnCloseIconClickListener(v -> {
                    NoppeDokumendidViewModel.märgistatudDokumendid.remove(dok);
                    kuvaMärgistused();
                });
            }

            @Override
            public void bind(NoppeDokument item) {
                this.dok = item;
                // The chip is labelled with the document's klient, not its id.
                chip.setText(this.dok.klient);
            }
        }
    }
}
