/*
 * Builds and drives the goods-receipt screen: it inflates the layout, finds its child views and
 * wires the search box, base-document picker, "show" spinner, unread checkbox, attachments button
 * and horizontal filter strip, forwarding user changes to a SissetulekViewListener. It reads and
 * writes a SissetulekViewModel set through bindModel, and several callbacks dereference that
 * model, so bindModel must run before the user can type or pick. kuvaFiltrid recomputes the unread
 * checkbox and filter strip state, and runs after a model bind, a base-document list bind and each
 * spinner change.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.FilterAdapter;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.controls.FotodView;
import ee.jalbenia.laomees.controls.OmaniklaoValik;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Dokument;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SissetulekView extends BaseViewMVC {

    public SissetulekuRidadeNimekiri ridadeNimekiri;
    public TextView textTarnija;
    public TextView textDokInfo;
    public OtsinguLahter otsinguLahter;
    Context context;
    SissetulekViewModel model;
    SissetulekViewListener listener;
    public View viewDokInfo;
    public FotodView fotodView;
    public ImageButton buttonDokLisad;

    public AlusdokumentideValik alusdokumentideValik;
    public TextView textOmanikladu;
    public Spinner listNäita;
    public CheckBox checkLugemata;
    RecyclerView listFiltrid;
    FilterAdapter filtridAdapter;

    public SissetulekView(LayoutInflater layoutInflater, ViewGroup container){
        // attachToRoot is false, so the caller is responsible for adding the returned root view to
        // its container.
        rootView = layoutInflater.inflate(R.layout.fragment_sissetulek, container, false);
        context = layoutInflater.getContext();

        // Must run before any listener below is attached, because they all dereference the fields
        // that findviews fills.
        findviews(rootView);
        otsinguLahter.setListener(otsing -> {
            // The listener is told only when the text really changed; model.otsing starts as "",
            // so an initially empty box produces no call.
            if (otsing.compareTo(model.otsing) != 0) {
                model.otsing = otsing;
                if (listener != null)
                    listener.otsingMuutus(model.otsing);
            }
        });

        alusdokumentideValik.setListener(dokument -> {
            if (listener != null)
                listener.alusdokumentMuutus(dokument);
        });

        // võrdlusvalikud; positsioonid vastavad SissetulekViewModel.NÄITA_* väärtustele
        ArrayAdapter<String> adapter =  new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item);
        // Position 0 is the receipt itself, for which the model's kasVõrdlusridadegaKuva is false,
        // and positions 1 to 4 are the comparison choices.
        adapter.add(context.getString(R.string.sissetulek));
        adapter.add(context.getString(R.string.alusdokument));
        adapter.add(context.getString(R.string.ringlustaara));
        adapter.add(context.getString(R.string.tarnijaKaubad));
        adapter.add(context.getString(R.string.kõikKaubad));

        listNäita.setAdapter(adapter);
        // The selection listener is registered from a posted runnable, so it is attached only
        // after the constructor and any code in the same UI turn have finished.
        listNäita.post(() -> {
            listNäita.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // The position is stored in the model before notifying, so the listener can
                    // read it back through the model, for example via getVõrdlusID.
                    model.võrdlusValik = position;
                    if (listener != null && model.sissetulek != null) {
                        listener.näitaMuutus();
                    }
                    // Runs even when no receipt is loaded, so the checkbox and filter strip follow
                    // the spinner at all times.
                    kuvaFiltrid();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        });

        checkLugemata.setOnClickListener(v -> {
            // The unread filter goes straight to the row list and is not reported to the listener.
            ridadeNimekiri.setLugemataFilter(checkLugemata.isChecked());
        });

        // The photo strip is shown only when both settings checks pass; otherwise it takes no
        // space.
        fotodView.setVisibility(Seaded.kasSaabPildistada() && Seaded.kasutaja.kasPrime() ? View.VISIBLE : View.GONE);
        buttonDokLisad.setOnClickListener(v -> {
            // Reads model.sissetulek, so a receipt must be bound before this button can be
            // pressed.
            DokLisadModel modelDokLisad = new DokLisadModel(model.sissetulek.id, model.sissetulek.tarnijaNimetus, model.sissetulek.nimetus);
            EventBus.getDefault().post(new BusEvent(BusEvent.DOK_LISAD, modelDokLisad));
        });
        // Starts invisible and this class never shows it; only code outside the class, through the
        // public field, can make it visible.
        buttonDokLisad.setVisibility(View.INVISIBLE);

        filtridAdapter = new FilterAdapter();
        listFiltrid.setAdapter(filtridAdapter);
        LinearLayoutManager ll = new LinearLayoutManager(context);
        ll.setOrientation(RecyclerView.HORIZONTAL);
        listFiltrid.setLayoutManager(ll);
        // Any filter chip change is reported as filterMuutus without arguments; the listener
        // rereads the filter state itself.
        filtridAdapter.setListener(() -> {
            if (listener != null)
                listener.filterMuutus();
        });
    }

    private void findviews(View rootView) {
        ridadeNimekiri = rootView.findViewById(R.id.sissetulekuRidadeNimekiri);
        textTarnija = rootView.findViewById(R.id.textTarnija);
        textDokInfo = rootView.findViewById(R.id.textDokInfo);
        otsinguLahter = rootView.findViewById(R.id.sissetulekuKaubaOtsing);
        viewDokInfo =  rootView.findViewById(R.id.viewDokInfo);
        fotodView = rootView.findViewById(R.id.fotodView);
        buttonDokLisad = rootView.findViewById(R.id.buttonDokLisad);
        alusdokumentideValik = rootView.findViewById(R.id.alusdokumentideValik);
        textOmanikladu = rootView.findViewById(R.id.textOmanikladu);
        listNäita = rootView.findViewById(R.id.listNäita);
        checkLugemata = rootView.findViewById(R.id.checkLugemata);
        listFiltrid = rootView.findViewById(R.id.listFiltrid);
    }


    /**
     * Null is allowed, and every callback in this class checks for it.
     */
    public void setListener(SissetulekViewListener listener) {
        this.listener = listener;
    }

    /**
     * The checkbox is usable only when a real document is selected as the base document and the
     * spinner is at NÄITA_ALUSDOKUMENT (position 1). If it becomes disabled while checked, it is
     * unchecked and the row filter is cleared, so rows do not stay hidden behind a control the
     * user can no longer see.
     */
    public void kuvaFiltrid() {
        Dokument dokument = alusdokumentideValik.getValitudDokument();
        checkLugemata.setEnabled(dokument != null && dokument.kasOnDokument()
                && listNäita.getSelectedItemPosition() == SissetulekViewModel.NÄITA_ALUSDOKUMENT);
        checkLugemata.setVisibility(checkLugemata.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        if (!checkLugemata.isEnabled() && checkLugemata.isChecked()) {
            checkLugemata.setChecked(false);
            ridadeNimekiri.setLugemataFilter(checkLugemata.isChecked());
        }

        Util.animation((ViewGroup) getRootView());
        // The filter strip appears only for the base-document comparison; for any other spinner
        // position it is GONE.
        listFiltrid.setVisibility(listNäita.getSelectedItemPosition() != SissetulekViewModel.NÄITA_ALUSDOKUMENT ? View.GONE : View.VISIBLE);
    }

    /**
     * The model's getters return "" when no receipt is set, so binding an empty model leaves blank
     * text and an empty owner-warehouse label.
     */
    public void bindModel(SissetulekViewModel model) {
        this.model = model;
        ridadeNimekiri.bindModel(model);
        textTarnija.setText(model.getTarnijaNimetus());
        textDokInfo.setText(model.getNimetus());
        textOmanikladu.setText(OmaniklaoValik.getOmanikladuTekst(model.sissetulek != null ? model.sissetulek.omanikladu : ""));
        alusdokumentideValik.bindValitudDokumentID(model.getAlusdokID());
        fotodView.setFotod(model.fotod);
        // Called last so the checkbox reflects the base document just selected above.
        kuvaFiltrid();
    }


    /**
     * The set of selectable documents may change the current selection, so the filters are
     * recomputed right after.
     */
    public void bindAlusDokumendid(ArrayList<Dokument> denariydokumendid) {
        alusdokumentideValik.bindDokumendid(denariydokumendid);
        kuvaFiltrid();
    }

    interface SissetulekViewListener{
        void alusdokumentMuutus(Dokument dokument);
        void otsingMuutus(String otsing);
        void näitaMuutus();
        void filterMuutus();
    }

    /**
     * False when nothing is selected; otherwise it is the selected document's korragaArvele flag.
     */
    public boolean kasKorragaArveleVõetav() {
        Dokument dokument = alusdokumentideValik.getValitudDokument();
        return dokument != null && dokument.korragaArvele;
    }

    public void kuvaAlusdokument() {
        // Position 1 is NÄITA_ALUSDOKUMENT, and false means no animation. Once the posted listener
        // is attached, a change of selection goes through onItemSelected just as a user choice
        // would.
        listNäita.setSelection(1, false);
    }
}
