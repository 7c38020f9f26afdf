/*
 * Inflates the stock-entry layout, shows the model's fields, fills the unit spinner and the lot
 * picker, and turns clicks into listener calls. The quantity is typed in the selected unit. When
 * the unit changes, the model's initial quantity is divided by that unit's factor, and on saving
 * the typed value is multiplied back into base units. The Kanne, Alusekood and Salvesta buttons
 * are enabled only while the quantity parses and a unit is selected. Until the fragment binds its
 * own model, an empty model keeps every field blank.
 */
package ee.jalbenia.laomees.laoseis;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.KaubaudchikAdapter;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.PartiiValik;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Partii;

// laoseisu sisestamine
public class LaoseisuSisestusView extends BaseViewMVC {
    Context context;
    /**
     * Null while the fragment is stopped, so every handler checks it before calling.
     */
    LaoseisuSisestuseListener listener;
    public PartiiValik partiiValik;
    private TextView textNimetus;
    private TextView textJoonkood;
    private TextView textPartii;
    private TextView textAadress;
    private TextView textAegumisKpv;
    public EditText editKogus;
    public Spinner spinnerKaubaÜhikud;
    private EditText editLisainfo;
    private Button buttonKanne;
    private Button buttonAlusekood;
    private Button buttonKatkesta;
    private Button buttonSalvesta;
    KaubaudchikAdapter adapter;
    /**
     * An empty model, so that kuvaPaigutus can run from the constructor before real data exists.
     */
    LaoseisuSisestusModel model = new LaoseisuSisestusModel(null, 0.0);

    /**
     * Any edit to the quantity re-checks whether the action buttons may be enabled.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            kogusMuutus();
        }
    };

    public interface LaoseisuSisestuseListener {
        void katkestatud();

        void kpvValik();
        void uusAlusedkood(Paigutus paigutus);
        void salvesta(Paigutus paigutus, String lisaInfo);
        void laoseisuKanne(Paigutus paigutus);
    }

    public LaoseisuSisestusView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_laoseisu_sisestus, parent, false);
        findViews(rootView);

        editKogus.addTextChangedListener(textWatcher);
        textAegumisKpv.setOnClickListener((v) -> {
            if (listener != null)
                listener.kpvValik();
        });

        buttonKatkesta.setOnClickListener((v) -> {
            if (listener != null)
                listener.katkestatud();
        });

        adapter = new KaubaudchikAdapter(context);
        spinnerKaubaÜhikud.setAdapter(adapter);
        spinnerKaubaÜhikud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Order matters here: the input type follows the new unit, then the quantity is
                // converted, and only then are the buttons re-checked.
                Util.setKogusInputType(editKogus, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
                uuendaKogust();
                kogusMuutus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                kogusMuutus();
            }
        });

        // Visibility comes from the admin settings and is read once, when the view is built.
        buttonKanne.setVisibility(Seaded.admin.laoseisuKanne ? View.VISIBLE : View.GONE);
        buttonKanne.setOnClickListener((v) -> {
            Paigutus paigutus = getSisetusPaigutus();
            if (listener != null && paigutus != null)
                listener.laoseisuKanne(paigutus);
        });

        buttonAlusekood.setVisibility(Seaded.admin.laoseisuAlusekood ? View.VISIBLE : View.GONE);
        buttonAlusekood.setOnClickListener((v) -> {
            Paigutus paigutus = getSisetusPaigutus();
            if (listener != null && paigutus != null)
                listener.uusAlusedkood(getSisetusPaigutus());
        });

        buttonSalvesta.setOnClickListener((v) -> {
            Paigutus paigutus = getSisetusPaigutus();
            if (listener != null && paigutus != null) {
                // The extra info is trimmed before it is passed on.
                listener.salvesta(paigutus, editLisainfo.getText().toString().trim());
            }
        });

        // Binding the empty model clears every field, including the extra info.
        bindModel(model);
    }

    private void findViews(View view) {
        partiiValik = view.findViewById(R.id.partiiValik);
        textNimetus = view.findViewById(R.id.textNimetus);
        textJoonkood = view.findViewById(R.id.textJoonkood);
        textPartii = view.findViewById(R.id.textPartii);
        textAadress = view.findViewById(R.id.textAadress);
        textAegumisKpv = view.findViewById(R.id.textAegumisKpv);
        editKogus = view.findViewById(R.id.editKogus);
        spinnerKaubaÜhikud = view.findViewById(R.id.spinnerKaubaÜhikud);
        editLisainfo = view.findViewById(R.id.editLisainfo);
        buttonKanne = view.findViewById(R.id.buttonKanne);
        buttonAlusekood = view.findViewById(R.id.buttonAlusekood);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonPaiguta);
    }

    public void setListener(LaoseisuSisestuseListener listener) {
        this.listener = listener;
    }

    public void bindModel(LaoseisuSisestusModel model) {
        this.model = model;
        kuvaPaigutus();
    }

    /**
     * Overwrites all the shown fields, including the quantity being typed, and empties the extra
     * info. The view calls it once from its constructor, and the fragment calls it again through
     * bindModel.
     */
    protected void kuvaPaigutus() {
        editKogus.setText(model.getKogusStr());
        textNimetus.setText(model.getKirjeldus());
        textJoonkood.setText(model.getJoonkood());
        textPartii.setText(model.getPartiiInfo());
        textAadress.setText(model.getAadress());
        kuvaAegumisKpv();
        kuvaÜhikud();

        // Either the lot picker or the fixed lot text is shown, never both.
        if (model.kasPartiiValik()) {
            partiiValik.setVisibility(View.VISIBLE);
            textPartii.setVisibility(View.GONE);
        } else {
            partiiValik.setVisibility(View.GONE);
            textPartii.setVisibility(View.VISIBLE);
        }

        editLisainfo.setText("");
    }

    public void kuvaAegumisKpv() {
        // An empty date shows the upper-cased R.string.puudub text instead.
        textAegumisKpv.setText(model.getAegumisKpv().length() > 0 ? model.getAegumisKpv() : context.getResources().getString(R.string.puudub).toUpperCase());
    }

    public void kuvaÜhikud() {
        // The adapter is rebuilt from the model's list, and the placement's quantity is passed to
        // it.
        adapter.clear();
        adapter.addAll(model.kaubaÜhikud);
        adapter.setKogus((model.paigutus != null ? model.paigutus.kogus : 0));
        adapter.notifyDataSetChanged();
        // If the last scan's product code equals a unit's barcode, that unit is selected without
        // animation before the default selection runs.
        if (model.joonkood != null) {
            for (Kaubaudchik ü : model.kaubaÜhikud) {
                if (ü.joonkood.equals(model.joonkood.getKaubakood())) {
                    spinnerKaubaÜhikud.setSelection(adapter.getPosition(ü), false);
                    break;
                }
            }
        }
        Util.spinneriVaikimisiValik(spinnerKaubaÜhikud);
    }

    private void uuendaKogust() {
        Kaubaudchik kaubaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        // A missing unit or a zero factor leaves the field untouched, which also avoids dividing
        // by zero.
        if (kaubaÜhik == null || kaubaÜhik.kogus == 0.0)
            return;
        // For example, an initial quantity of 24 with a unit factor of 6 gives 4, before
        // Util.ühikugaKorrigeeritudKogus adjusts it.
        double kogus = model.kogus / kaubaÜhik.kogus;
        kogus = Util.ühikugaKorrigeeritudKogus(kogus, kaubaÜhik);
        String kogStr = Util.numberKogusFormat.format(kogus);
        // The text is set only when it differs, which avoids an extra text-watcher pass and keeps
        // the cursor in place.
        if (!editKogus.getText().toString().equals(kogStr))
            editKogus.setText(kogStr);
    }

    private void kogusMuutus() {
        // Valid means parseKogus does not throw and a unit is selected.
        boolean v = true;
        try {
            Util.parseKogus(editKogus.getText().toString());
        } catch (Exception ignored) {
            v = false;
        }
        v = v && spinnerKaubaÜhikud.getSelectedItem() != null;
        buttonKanne.setEnabled(v);
        buttonAlusekood.setEnabled(v);
        buttonSalvesta.setEnabled(v);
    }

    /**
     * Returns null when no unit is selected. It also returns null when any step throws, such as a
     * bad quantity or a missing lot, and then the error is shown through Viga.Näita.
     */
    private Paigutus getSisetusPaigutus() {
        Kaubaudchik kaubaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        if (kaubaÜhik == null)
            return null;
        try {
            Paigutus paigutus = new Paigutus();
            paigutus.kaubaID = model.paigutus.kaubaID;
            paigutus.partiiID = model.paigutus.partiiID;
            paigutus.partiiInfo = model.paigutus.partiiInfo;
            paigutus.aadress = model.paigutus.aadress;
            // The typed value times the unit factor gives base units; for example, 4 with a factor
            // of 6 gives 24.
            paigutus.kogus = Util.parseKogus(editKogus.getText().toString()) * kaubaÜhik.kogus;
            paigutus.aegumisKpv = model.paigutus.aegumisKpv;
            // The lot picker's "none" entry has an empty id, so it is refused here, with the
            // R.string.partii text as the message.
            if (paigutus.partiiID == null || paigutus.partiiID.isEmpty()) {
                Partii partii = partiiValik.getValitudPartii();
                if (partii == null || partii.id == null || partii.id.isEmpty())
                    throw new Exception(context.getResources().getString(R.string.partii));
                paigutus.partiiID = partiiValik.getValitudPartii().id;
            }
            return paigutus;
        } catch (Exception e) {
            Viga.Näita(context, e);
        }
        return null;
    }

    public void kuvaPartiid() {
        partiiValik.kuvaPartiid(model.partiid);
    }
}
