/*
 * Renders a VeoringViewModel into the view_veoring layout and passes user actions to one
 * VeoringViewListener, which is set from outside. The constructor wires clicks, the list and the
 * layout variants chosen by Seaded flags. bindModel then stores the model and draws both the
 * header (kuvaVeoring) and the filtered document list (kuvaSaadetised), and the owner can redraw
 * either part after changing the model. The inner VeoringiTellimusAdapter draws each Dokument row
 * and reports checkbox toggles and long presses to the same listener, while taara taps go out on
 * the EventBus. The header's open or closed state lives in a static flag shared by every instance.
 */
package ee.jalbenia.laomees.veoringid;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.KasutajaValik;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Veoring;

import org.greenrobot.eventbus.EventBus;

public class VeoringView extends BaseViewMVC {
    /**
     * Callbacks that hand user actions to the view's owner; every call site checks for a null
     * listener first, so with none set the buttons, checkboxes and tabs do nothing beyond their
     * own visual change.
     */
    public interface VeoringViewListener {
        void väljus();
        void saabus();
        void saadetiseVeoringiValik(Dokument tellimus);
        void saadetisMärgistatud(Dokument saadetis);
        void saadetisedKuvatud();
        void autojuhtMuutus(String autojuhiKood);
        void editRada();
        void edit();
        void print(String veoringID);
        void faasiVahetus();
    }
    VeoringViewListener listener;
    public void setListener(VeoringViewListener listener) {
        this.listener = listener;
    }

    /**
     * Static, so the header's open or closed state is shared by all VeoringView instances and
     * carries over when the view is created again; it starts false, so the hideable header part is
     * collapsed at first.
     */
    private static boolean päisLahti;

    TextView textNimetus;
    public KasutajaValik autojuhiValik;
    TextView labelRada;
    TextView textRada;
    TextView labelAutojuht;
    View view;
    ViewGroup viewVäljumineSaabumine;
        View viewVäljus;
        View viewSaabus;
    TextView labelVäljus;
    TextView labelSaabus;
    TextView textVäljus;
    TextView textSaabus;
    ImageView viewVahejoon;
    Button buttonVäljus;
    Button buttonSaabus;
    Button buttonSalvesta;
    RecyclerView listSaadetised;
    TabLayout tabs;
    ImageButton buttonEditRada;
    ImageButton buttonEdit;
    ImageButton buttonKinniLahti;
    Chip chipJoonkood;

    VeoringiTellimusAdapter adapter;

    /**
     * Set by bindModel; kuvaVeoring, kuvaSaadetised, print and the chip close handler all read it,
     * so bindModel must run before any of them.
     */
    VeoringViewModel model;

    public VeoringView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.view_veoring, container, false);
        findViews(rootView);

        autojuhiValik.näitabAutojuhte = true;
        // A null selection is ignored, so clearing the choice never reaches the listener;
        // otherwise only the selected user's id is passed on.
        autojuhiValik.setListener(kasutaja -> {
            if(kasutaja != null && listener != null) listener.autojuhtMuutus(kasutaja.id);
        });

        buttonEditRada.setOnClickListener(v -> {
            if(listener != null) listener.editRada();
        });
        buttonVäljus.setOnClickListener(v -> {
            if(listener != null) listener.väljus();
        });
        buttonSaabus.setOnClickListener(v -> {
            if(listener != null) listener.saabus();
        });
        buttonEdit.setOnClickListener(v -> { if(listener != null) listener.edit(); });
        // Toggling flips the shared static flag, so a collapse made here also applies to the next
        // VeoringView that is created.
        buttonKinniLahti.setOnClickListener(v -> {
            päisLahti = !päisLahti;
            kuvaPäisKinniLahti();
        });

        //Saadetised
        listSaadetised.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listSaadetised.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        adapter = new VeoringiTellimusAdapter();
        listSaadetised.setAdapter(adapter);

        //Faasid
        if(Seaded.admin.veoringi_faasid) {
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (listener != null) listener.faasiVahetus();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        tabs.setVisibility(Seaded.admin.veoringi_faasid ? View.VISIBLE : View.GONE);
        viewVahejoon.setVisibility(Seaded.admin.veoringi_faasid ? View.VISIBLE : View.GONE);

        // Closing the chip clears the filter on the model itself and redraws the list, so the full
        // saadetised list shows again and the listener gets saadetisedKuvatud.
        chipJoonkood.setOnCloseIconClickListener(v -> {
            model.joonkoodFilter = null;
            kuvaSaadetised();
        });

        // In this Seaded.kasutaja mode, the two blocks are put back with viewSaabus first.
        // labelAutojuht then shows the autoLiik string and labelRada the autojuht string.
        if(Seaded.kasutaja.kasEstover()) {
            viewVäljumineSaabumine.removeAllViews();
            viewVäljumineSaabumine.addView(viewSaabus);
            viewVäljumineSaabumine.addView(viewVäljus);
            labelAutojuht.setText(R.string.autoLiik);
            labelRada.setText(R.string.autojuht);
        }

        // Applies the stored static flag, so a new view opens in the same header state as the
        // previous one.
        kuvaPäisKinniLahti();
    }

    private void findViews(View v) {
        view = v.findViewById(R.id.view);
        textNimetus = v.findViewById(R.id.textNimetus);
        labelAutojuht = v.findViewById(R.id.labelAutojuht);
        autojuhiValik = v.findViewById(R.id.autojuhiValik);
        labelRada = v.findViewById(R.id.labelRada);
        textRada = v.findViewById(R.id.textRada);
        buttonEditRada = v.findViewById(R.id.buttonEditRada);
        viewVäljumineSaabumine = v.findViewById(R.id.viewVäljumineSaabumine);
        viewVäljus = v.findViewById(R.id.viewVäljus);
        viewSaabus = v.findViewById(R.id.viewSaabus);
        labelVäljus = v.findViewById(R.id.labelVäljus);
        labelSaabus = v.findViewById(R.id.labelSaabus);
        textVäljus = v.findViewById(R.id.textVäljus);
        textSaabus = v.findViewById(R.id.textSaabus);
        viewVahejoon = v.findViewById(R.id.viewVahejoon);
        buttonVäljus = v.findViewById(R.id.buttonVäljus);
        buttonSaabus = v.findViewById(R.id.buttonSaabus);
        buttonSalvesta = v.findViewById(R.id.buttonSalvesta);
        buttonEdit = v.findViewById(R.id.buttonEdit);
        buttonKinniLahti = v.findViewById(R.id.buttonKinniLahti);
        listSaadetised = v.findViewById(R.id.listSaadetised);
        tabs = v.findViewById(R.id.tabs);
        chipJoonkood = v.findViewById(R.id.chipJoonkood);
    }

    public void bindModel(VeoringViewModel model) {
        this.model = model;
        kuvaVeoring();
        kuvaSaadetised();
    }

    private void kuvaPäisKinniLahti() {
        Util.animation((ViewGroup)getRootView());
        buttonKinniLahti.setImageResource(päisLahti ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        // viewPeidetavPäis is looked up on each call instead of being cached in findViews; open
        // shows it with the up arrow, and closed sets it GONE, so it takes no space, with the down
        // arrow.
        getRootView().findViewById(R.id.viewPeidetavPäis).setVisibility(päisLahti ? View.VISIBLE : View.GONE);
    }

    /**
     * With no veoring every text is emptied and the route line is hidden, because textRada's
     * visibility follows the length of the text just set.
     */
    public void kuvaVeoring() {
        textNimetus.setText(model.veoring != null ? Util.fromHtml(model.veoring.nimetus) : "");
        autojuhiValik.setValitudKasutajakood(model.veoring != null ? model.veoring.autojuht : null);
        textRada.setText(model.veoring != null ? model.veoring.rada : "");
        textRada.setVisibility(textRada.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // Example in the normal mode: väljus set and saabus empty shows the väljus time and label,
        // hides buttonVäljus, and leaves buttonSaabus visible and enabled. With neither set, both
        // buttons show, but buttonSaabus stays disabled.
        textVäljus.setText(model.kasVeoringVäljunud() ? model.veoring.väljus : "");
        textVäljus.setVisibility(model.kasVeoringVäljunud() ? View.VISIBLE : View.GONE);
        // In the mode that reorders the blocks the labels are always hidden, while both buttons
        // stay visible whatever is recorded.
        labelVäljus.setVisibility(Seaded.kasutaja.kasEstover() ? View.GONE : textVäljus.getVisibility());
        buttonVäljus.setVisibility(model.kasVeoringVäljunud() && !Seaded.kasutaja.kasEstover() ? View.GONE : View.VISIBLE);

        textSaabus.setText(model.kasVeoringSaabunud() ? model.veoring.saabus : "");
        textSaabus.setVisibility(model.kasVeoringSaabunud() ? View.VISIBLE : View.GONE);
        labelSaabus.setVisibility(Seaded.kasutaja.kasEstover() ? View.GONE : textSaabus.getVisibility());
        buttonSaabus.setVisibility(model.kasVeoringSaabunud() && !Seaded.kasutaja.kasEstover() ? View.GONE : View.VISIBLE);
        // saabus can be marked only after väljus is recorded, except in the reordered mode, where
        // the button is always enabled.
        buttonSaabus.setEnabled(model.kasVeoringVäljunud() || Seaded.kasutaja.kasEstover());
    }

    /**
     * Redraws only the chip and the list and leaves the header alone; saadetisedKuvatud fires
     * after every redraw, including those from bindModel and from closing the chip.
     */
    public void kuvaSaadetised() {
        chipJoonkood.setText(model.joonkoodFilter != null ? model.joonkoodFilter.tekst : "");
        chipJoonkood.setVisibility(model.joonkoodFilter != null ? View.VISIBLE : View.GONE);
        // The adapter gets a newly built filtered list, so getMärgitudTellimusteArv counts only
        // the rows currently shown.
        adapter.bind(model.getFiltreeritudSaadetised());
        if(listener != null) listener.saadetisedKuvatud();
    }

    /**
     * Does nothing without a veoring, with an empty id or with no listener; otherwise the id goes
     * to the listener.
     */
    public void print() {
        if(model.veoring != null && model.veoring.id.length() > 0 && listener != null)
            listener.print(model.veoring.id);
    }

    public int getMärgitudTellimusteArv() {
        return adapter.getMärgitudTellimusteArv();
    }

    /**
     * Adapter over the filtered Dokument list; its rows call the outer view's listener directly,
     * with the same null check.
     */
    public class VeoringiTellimusAdapter extends BaseRecyclerAdapter<Dokument, VeoringiTellimusAdapter.ViewHolder> {

        @Override
        public VeoringiTellimusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_veoringitellimus, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends BaseViewHolder<Dokument> {
            View view;
            TextView textKlient;
            TextView textDokNr;
            TextView textLisainfo;
            CheckBox checkOlek;
            ImageButton buttonTaara;
            Dokument tellimus;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                textKlient = itemView.findViewById(R.id.textKlient);
                textDokNr = itemView.findViewById(R.id.textDokNr);
                textLisainfo = itemView.findViewById(R.id.textLisainfo);
                checkOlek = itemView.findViewById(R.id.checkOlek);
                // The toggle reports a new Dokument carrying id, veoring, kliendinimi, dokNr and
                // the checkbox's new state, not the bound tellimus. The bound object's olek stays
                // as it was until a fresh list is bound.
                checkOlek.setOnClickListener(v -> {
                    Dokument uus = new Dokument();
                    uus.id = tellimus.id;
                    uus.veoring = tellimus.veoring;
                    uus.olek = checkOlek.isChecked();
                    uus.kliendinimi = tellimus.kliendinimi;
                    uus.dokNr = tellimus.dokNr;
                    if(listener != null) listener.saadetisMärgistatud(uus);
                });
                buttonTaara = itemView.findViewById(R.id.buttonTaara);
                // The Seaded flag is read once when the holder is created, not in bind.
                buttonTaara.setVisibility(Seaded.admin.veoringiTaara ? View.VISIBLE : View.GONE);
                buttonTaara.setOnClickListener(v -> {
                    // Posts a SEOTUD_TAARA event on the default EventBus with a new Dokument whose
                    // liik is "VRS" and which carries the row's id and dokInfo; this goes past the
                    // view listener.
                    Dokument dokument = new Dokument();
                    dokument.id = tellimus.id;
                    dokument.liik = "VRS";
                    dokument.dokInfo = tellimus.dokInfo;
                    EventBus.getDefault().post(new BusEvent(BusEvent.SEOTUD_TAARA, dokument));
                });
                // Returning true consumes the long press, so no normal click follows it.
                itemView.setOnLongClickListener(v -> {
                    if(listener != null) listener.saadetiseVeoringiValik(tellimus);
                    return true;
                });
            }

            @Override
            public void bind(Dokument t) {
                this.tellimus = t;
                textKlient.setText(tellimus.kliendinimi);
                textDokNr.setText(tellimus.dokNr);
                textLisainfo.setText(Html.fromHtml(tellimus.dokInfo));
                checkOlek.setChecked(tellimus.olek);
                // 0 is the fully transparent color int, so an empty or unparsable värv leaves no
                // tint, while "#FF0000" gives opaque red. Setting the background on every bind
                // clears a color left from a recycled row.
                int t_värv = 0;
                if(tellimus.värv.length() > 0) try{ t_värv = Color.parseColor(tellimus.värv); } catch (Exception ignored) { }
                view.setBackgroundColor(t_värv);
            }
        }

        /**
         * Counts the adapter's rows whose bound olek is true; three rows with olek true, false and
         * true give 2.
         */
        public int getMärgitudTellimusteArv() {
            int result = 0;
            for (int i = 0; i < getItemCount(); i++)
                if(read.get(i).olek) result++;
            return result;
        }
    }

    /**
     * Position 1 gives FAAS_LAADIMINE; any other position, including -1 when no tab is selected,
     * gives FAAS_KONTOLL.
     */
    public int getFaas() {
        // Without phases the tabs are hidden
        if(!Seaded.admin.veoringi_faasid) return 0;
        return tabs.getSelectedTabPosition() == 1 ? Veoring.FAAS_LAADIMINE : Veoring.FAAS_KONTOLL;
    }
}
