/*
 * Shows one incoming-goods row (SissetulekuRida) as an input form and reads the entered amounts
 * back. The controller binds a SissetulekuKaupViewModel with bindKaupModel, document totals with
 * bindSissetulekModel, fills the unit spinner with kuvaReaKaubaÜhikud and fills the return-batch
 * spinner with bindPartiid. Any edit to the quantity, scrap, write-off or extra-info fields goes
 * through sisestusTextWatcher to sisestusMuutus, which enables or disables the save button. Button
 * taps and picker requests are passed out through SissetulekuKaupViewListener. The last scanned
 * barcode, kept in the static SissetulekuKaupViewModel.viimaneJoonkood, decides the preset unit
 * and quantity.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.KaubaudchikAdapter;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.PartiiAdapter;
import ee.jalbenia.laomees.common.PinButton;
import ee.jalbenia.laomees.controls.FotodView;
import ee.jalbenia.laomees.controls.ProbleemiValik;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Partii;
import ee.jalbenia.laomees.data.SissetulekuRida;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every widget field is filled once by findViews in the constructor. Until a bind method replaces
 * them, the two model fields hold fresh default instances, so early callbacks read defaults
 * instead of null.
 */
public class SissetulekuKaupView extends BaseViewMVC {

    /**
     * bindKaupModel hides this section when there is no row, and it looks up several child inputs
     * by id inside it.
     */
    public View viewSisestus;
    private ViewGroup viewKaup;
    private TextView textKaup, textSSCC, textSeeriaNr;
    private View viewKogusteInfo;
    private TextView textTellitudKogus, textLoetudKogus;
    private ImageButton buttonInfo;
    public EditText editKogus;
    private EditText editKordaja;
    private TextInputLayout viewKordaja;
    private View viewKogus, viewPartii;

    private EditText editMaha;
    private EditText editPraak;

    public EditText editPartii; // Partii nr
    public EditText editLisainfo;
    public EditText editAadress;
    public ImageButton buttonAadressiValik;
    public EditText editTundmatuJoonkood;
    private TextInputLayout inputTundmatuJoonkood;

    private TextView textParimEnne;

    public CheckBox checkPraak;
    CheckBox checkTagastus, checkKleebitamisele;
    public ProbleemiValik probleemiValik;

    private Button buttonKatkesta;
    public Button buttonSalvesta;
    public Spinner listTagastusPartiid;
    public Spinner spinnerKaubaÜhikud;
    private TextView labelParimEnne;
    public FotodView fotodView;

    public ImageButton buttonAsenda;

    public PinButton buttonPin;

    SissetulekuKaupViewModel model = new SissetulekuKaupViewModel();
    SissetulekViewModel sissetulekModel = new SissetulekViewModel();

    /**
     * Unit adapter; the selection methods use adapter.getPosition to turn a unit object into a
     * spinner position.
     */
    KaubaudchikAdapter adapter;
    PartiiAdapter partiiAdapter;

    Context context;

    SissetulekuKaupViewListener listener;

    /**
     * Inflates without attaching, so the parent decides when to add rootView. The Seaded flags are
     * read here only once, so visibility that depends on them is fixed for the life of this view.
     */
    public SissetulekuKaupView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_sissetulekukaup, parent, false);
        context = inflater.getContext();

        findViews(rootView);

        buttonInfo.setOnClickListener(v -> {
            // Does nothing when no listener is set or the model has no product info text.
            if (listener == null || model == null || model.getKaubaInfo() == null)
                return;
            listener.kuvaKaubaInfo(model.getKaubaInfo());
        });

        // The four fields share one watcher, so any change, including setText calls made during
        // binding, re-checks whether saving is allowed.
        editKogus.addTextChangedListener(sisestusTextWatcher);
        editPraak.addTextChangedListener(sisestusTextWatcher);
        editMaha.addTextChangedListener(sisestusTextWatcher);
        editLisainfo.addTextChangedListener(sisestusTextWatcher);

        // The multiplier can be edited only when the admin box-multiplier setting is on and the
        // user check here is false.
        editKordaja.setEnabled(Seaded.admin.sissetulekuKaubaKastikordaja && !Seaded.kasutaja.kasEstover());

        adapter = new KaubaudchikAdapter(context);
        spinnerKaubaÜhikud.setAdapter(adapter);
        spinnerKaubaÜhikud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new unit sets the input type of all three amount fields, changes the scrap and
                // write-off hints, and re-formats the entered amounts for that unit.
                Util.setKogusInputType(editKogus, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
                Util.setKogusInputType(editPraak, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
                Util.setKogusInputType(editMaha, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());

                uuendaPraakMahaKirjeldused((Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
                uuendaKogused();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        partiiAdapter = new PartiiAdapter(context);
        listTagastusPartiid.setAdapter(partiiAdapter);
        listTagastusPartiid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Partii partii = (Partii) listTagastusPartiid.getSelectedItem();
                // An entry with an empty id, or a best-before text that Util.parseKpv cannot
                // parse, leaves the row's date unchanged.
                if (partii == null || partii.id.length() <= 0)
                    return;
                Date kpv = Util.parseKpv(partii.parimEnne);
                if (kpv == null || model.sissetulekuRida == null)
                    return;
                // The chosen batch's best-before date is written into the row, and the label is
                // redrawn from it.
                model.sissetulekuRida.parimEnneDate = kpv;
                kuvaParimEnne();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        textParimEnne.setOnClickListener(v -> {
            if (listener != null)
                listener.näitaKpvValikut(model.sissetulekuRida);
        });

        // Only users for whom kasKaupmees() is true get the address picker.
        buttonAadressiValik.setVisibility(Seaded.kasutaja.kasKaupmees() ? View.VISIBLE : View.GONE);
        buttonAadressiValik.setOnClickListener(v -> {
            if (listener != null)
                listener.aadressiValik();
        });

        probleemiValik.setVisibility(Seaded.admin.sissetulekuKaubaProbleem ? View.VISIBLE : View.GONE);

        buttonAsenda.setVisibility(Seaded.admin.sissetulekuAsenduskaubad ? View.VISIBLE : View.GONE);
        buttonAsenda.setOnClickListener(v -> {
            if (listener != null)
                listener.asendusKaubad(model.sissetulekuRida);
        });

        // The pin state only tints the quantity area; bindKaupModel turns the pin off for each new
        // row.
        buttonPin.setListener(pin -> {
            viewKogus.setBackgroundResource(pin ? R.color.olek : 0);
        });
        buttonPin.setVisibility(Seaded.kasutaja.kasWexl() ? View.GONE : View.VISIBLE);

        buttonKatkesta.setOnClickListener(v -> {
            if (listener != null)
                listener.katkesta();
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
        });

        buttonSalvesta.setOnClickListener(v -> {
            // Clears kaaluTaarad before every save. This requires model.sissetulekuRida to be set,
            // so it relies on bindKaupModel having run.
            model.sissetulekuRida.kaaluTaarad = null;
            if (listener != null)
                listener.salvesta();
        });
    }

    /**
     * Adds " (%)" to both hints for weight units, so for a weight unit the scrap hint reads as the
     * praak string followed by " (%)". Both layouts are looked up again by id on every call.
     */
    private void uuendaPraakMahaKirjeldused(Kaubaudchik ühik) {
        TextInputLayout praakLayout = rootView.findViewById(R.id.inputPraak);
        String text = context.getString(R.string.praak);
        if (ühik != null && ühik.kasKaaluÜhik())
            text += " (%)";
        praakLayout.setHint(text);

        TextInputLayout mahaLayout = rootView.findViewById(R.id.inputMaha);
        text = context.getString(R.string.maha);
        if (ühik != null && ühik.kasKaaluÜhik())
            text += " (%)";
        mahaLayout.setHint(text);
    }

    /**
     * Re-parses each amount field, adjusts it for the selected unit with
     * Util.ühikugaKorrigeeritudKogus and writes it back formatted. Empty or unparsable text
     * throws, and that field is left as it was. Any other exception is swallowed by the outer
     * catch, which ends the method early.
     */
    private void uuendaKogused() {
        try {
            Kaubaudchik ühik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
            try {
                double kogus = Util.parseKogus(editKogus.getText().toString());
                kogus = Util.ühikugaKorrigeeritudKogus(kogus, ühik);
                editKogus.setText(Util.numberKogusFormat.format(kogus));
            } catch (Exception ex) { // tühi kogus?
            }
            try {
                double praak = Util.parseKogus(editPraak.getText().toString());
                praak = Util.ühikugaKorrigeeritudKogus(praak, ühik);
                editPraak.setText(Util.numberKogusFormat.format(praak));
            } catch (Exception ex) { // tühi?
            }
            try {
                double maha = Util.parseKogus(editMaha.getText().toString());
                maha = Util.ühikugaKorrigeeritudKogus(maha, ühik);
                editMaha.setText(Util.numberKogusFormat.format(maha));
            } catch (Exception ex) { // tühi?
            }

            // Focus and keyboard handling happens only when the quantity field does not already
            // have focus, so the keyboard is not reopened each time the unit changes.
            if (!editKogus.hasFocus()) {
                editKogus.requestFocus();
                // Avada klaviatuur ainult kui pole oodata kaalu ühikut
                boolean ootakeKaalÜhikut = ühik != null && ühik.kasKaaluÜhik() && SissetulekuKaupViewModel.viimaneJoonkood != null && SissetulekuKaupViewModel.viimaneJoonkood.getKaal() > 0;
                // The soft keyboard is shown only when no hardware keyboard is present.
                if (!Util.kasRiistvaralineKlaviatuur(context) && !ootakeKaalÜhikut) {
                    Util.kuvaKlaviatuur(editKogus, context);
                }
            }

            // For these user types the multiplier hint shows base unit over row unit, for example
            // base "TK" and row "KAST" give "TK/KAST". The units are compared as object
            // references, not by value.
            if (Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFruit()) {
                Kaubaudchik põhiühik = model.getPõhiühik();
                Kaubaudchik reaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
                if (põhiühik != null && reaÜhik != null && põhiühik != reaÜhik)
                    viewKordaja.setHint(põhiühik.Nimetus + "/" + reaÜhik.Nimetus);
                else
                    viewKordaja.setHint(context.getString(R.string.kordaja));
            }
            // With the box-multiplier setting on and a unit that takes no decimals, shows the
            // unit's kogus, so a unit of 12 shows 12; otherwise the field is empty, which
            // getKordaja reads as 0. With that setting on and no unit selected, this throws, and
            // the outer catch skips selectAll.
            editKordaja.setText(Seaded.admin.sissetulekuKaubaKastikordaja && !ühik.kasKomakohagaÜhik() ? Util.numberKogusFormat.format(ühik.kogus) : "");

            // Selects the whole quantity so the next keystroke replaces it.
            editKogus.selectAll();
        } catch (Exception ex) {
        }
    }

    /**
     * Callbacks to the owning controller; every call site checks that a listener is set before
     * calling it.
     */
    public interface SissetulekuKaupViewListener {
        void salvesta();

        void katkesta();

        void näitaKpvValikut(SissetulekuRida rida);

        void kuvaKaubaInfo(String info);

        void aadressiValik();

        void asendusKaubad(SissetulekuRida rida);
    }

    public void setListener(SissetulekuKaupViewListener listener) {
        this.listener = listener;
    }

    TextWatcher sisestusTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            sisestusMuutus();
        }
    };

    /**
     * Returns 0 for empty or unparsable text.
     */
    public double getKordaja() {
        try {
            return Util.parseKogus(editKordaja.getText().toString());
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Returns the typed number in the selected unit without scaling; sisestusMuutus converts it to
     * the base unit through model.getKogusPõhiühikus.
     */
    public double getKogus() {
        try {
            return Util.parseKogus(editKogus.getText().toString());
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Unlike getKogus, multiplies by the unit's kogus, so 2 entered in a unit of 6 gives 12.
     * Returns 0 with no unit selected or with unparsable text.
     */
    public double getPraak() {
        Kaubaudchik ühik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        if (ühik == null)
            return 0;

        try {
            double praak = Util.parseKogus(editPraak.getText().toString());
            double kordaja = ühik.kogus;
            return praak * kordaja;
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Same scaling as getPraak, applied to the write-off field.
     */
    public double getMaha() {
        Kaubaudchik ühik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        if (ühik == null)
            return 0;

        try {
            double maha = Util.parseKogus(editMaha.getText().toString());
            double kordaja = ühik.kogus;
            return maha * kordaja;
        } catch (Exception ex) {
        }
        return 0;
    }


    /**
     * Must run before the constructor wires listeners, since all the wiring uses these fields.
     */
    private void findViews(View rootView) {
        viewSisestus = rootView.findViewById(R.id.viewSisestus);

        viewKaup = rootView.findViewById(R.id.viewKaup);
        textKaup = rootView.findViewById(R.id.textKaup);
        buttonInfo = rootView.findViewById(R.id.buttonInfo);
        editTundmatuJoonkood = rootView.findViewById(R.id.editTundmatuJoonkood);
        inputTundmatuJoonkood = rootView.findViewById(R.id.inputTundmatuJoonkood);

        textSSCC = rootView.findViewById(R.id.textSSCC);
        textSeeriaNr = rootView.findViewById(R.id.textSeeriaNr);

        viewKogusteInfo = rootView.findViewById(R.id.viewKogusteInfo);
        textTellitudKogus = rootView.findViewById(R.id.textTellitudKogus);
        textLoetudKogus = rootView.findViewById(R.id.textLoetudKogus);
        spinnerKaubaÜhikud = rootView.findViewById(R.id.spinnerKaubaÜhikud);

        viewKogus = rootView.findViewById(R.id.viewKogus);
        editKogus = rootView.findViewById(R.id.editKogus);
        editKordaja = rootView.findViewById(R.id.editKordaja);
        viewKordaja = rootView.findViewById(R.id.viewKordaja);
        checkPraak = rootView.findViewById(R.id.checkPraak);
        editPraak = rootView.findViewById(R.id.editPraak);
        editMaha = rootView.findViewById(R.id.editMaha);
        labelParimEnne = rootView.findViewById(R.id.labelParimEnne);
        textParimEnne = rootView.findViewById(R.id.textParimEnne);
        listTagastusPartiid = rootView.findViewById(R.id.tagastusPartiiValik);
        viewPartii = rootView.findViewById(R.id.viewPartii);
        editAadress = rootView.findViewById(R.id.editAadress);
        buttonAadressiValik = rootView.findViewById(R.id.buttonAadressiValik);
        editPartii = rootView.findViewById(R.id.editPartii);
        editLisainfo = rootView.findViewById(R.id.editLisainfo);
        checkTagastus = rootView.findViewById(R.id.checkTagastus);
        checkKleebitamisele = rootView.findViewById(R.id.checkKleebistamisele);

        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
        fotodView = rootView.findViewById(R.id.fotodView);
        probleemiValik = rootView.findViewById(R.id.probleemiValik);
        buttonAsenda = rootView.findViewById(R.id.buttonAsendus);
        buttonPin = rootView.findViewById(R.id.buttonPin);

    }

    /**
     * Formats the date as dd.MM.yyyy, or shows the upper-cased "puudub" string when there is none.
     * Requires model.sissetulekuRida to be set.
     */
    public void kuvaParimEnne() {
        String parimEnne;
        if (model.getParimEnne() != null) {
            parimEnne = DateFormat.format("dd.MM.yyyy", model.getParimEnne()).toString();
        } else {
            parimEnne = context.getString(R.string.puudub).toUpperCase();
        }
        textParimEnne.setText(parimEnne);
        // The warning background appears once: after painting it, both the static eelmineRida and
        // the row's hoiatus flag are cleared, so the next call paints the background transparent
        // unless one of them is set again.
        if (SissetulekuKaupViewModel.eelmineRida != null || model.sissetulekuRida.parimEnneDateHoiatus) {
            textParimEnne.setBackgroundColor(context.getResources().getColor(R.color.hoiatus));
            SissetulekuKaupViewModel.eelmineRida = null;
            model.sissetulekuRida.parimEnneDateHoiatus = false;
        } else {
            textParimEnne.setBackgroundColor(Color.TRANSPARENT);
        }

        // Red text for a date that has passed, accent colour otherwise.
        if (model.kasParimEnneMöödas()) {
            textParimEnne.setTextColor(context.getResources().getColor(R.color.viga));
        } else {
            textParimEnne.setTextColor(context.getResources().getColor(R.color.accent1));
        }
    }

    /**
     * Replaces the current model and redraws every part of the form from the new row. Quantity
     * fields are set from the last scan or the row, scrap and write-off are cleared, and the
     * photos and problem choice are reset.
     */
    public void bindKaupModel(SissetulekuKaupViewModel model) {
        this.model = model;
        SissetulekuRida rida = model.sissetulekuRida;

        buttonPin.setPin(false);
        // Clears the previous row's WebView so only one is ever present.
        viewKaup.removeAllViews();
        if (model.kasKaubaNimetusWebView()) {
            WebView webView = new WebView(context);
            webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewKaup.addView(webView);
            String htmlInfo = model.kaupObjekt.info;
            // The product HTML is loaded as inline data with no base URL.
            webView.loadDataWithBaseURL(null, htmlInfo, "text/html; charset=utf-8", "utf-8", null);
        }

        // A red frame marks a product that sissetulekModel does not report on the base document.
        viewKaup.setBackgroundResource(kasKaupPuudubAlusdokumendilt() ? R.drawable.vearaam : 0);
        viewKaup.setVisibility(model.kasKaubaNimetusWebView() ? View.VISIBLE : View.GONE);
        textKaup.setText(Html.fromHtml(rida.nimetus));
        textKaup.setBackgroundResource(kasKaupPuudubAlusdokumendilt() ? R.drawable.vearaam : 0);
        textKaup.setVisibility(model.kasKaubaNimetusWebView() ? View.GONE : View.VISIBLE);
        buttonInfo.setVisibility(rida.htmlInfo.length() > 0 ? View.VISIBLE : View.GONE);

        kuvaKogusteInfo(rida);

        // The unknown-product barcode input appears only for rows whose kaubaID equals
        // Seaded.tundmatuKaubaJoonkood, and its layout follows the same visibility.
        editTundmatuJoonkood.setVisibility(rida.kaubaID.equals(Seaded.tundmatuKaubaJoonkood) ? View.VISIBLE : View.GONE);
        inputTundmatuJoonkood.setVisibility(editTundmatuJoonkood.getVisibility());
        editTundmatuJoonkood.setText(rida.joonkood);

        viewKogus.setBackgroundResource(buttonPin.kasPin() ? R.color.olek : 0);

        // Kui viimasest skännist oli kaalukood, siis see
        double kogus = 0;
        // Preset order is scanned weight, then scanned quantity, then the row's quantity. For
        // example, a weight of 0 and a scanned quantity of 3 give 3; all zero with rida.kogus 5
        // gives 5; all zero gives an empty field.
        if (SissetulekuKaupViewModel.viimaneJoonkood != null) {
            kogus = SissetulekuKaupViewModel.viimaneJoonkood.getKaal();
            if (kogus == 0)
                kogus = SissetulekuKaupViewModel.viimaneJoonkood.getKogus();
        }
        // muidu rea kogus
        if (kogus == 0 && rida != null)
            kogus = rida.kogus;
        editKogus.setText(kogus != 0 ? Util.numberKogusFormat.format(kogus) : "");
        // These clears also fire the watcher, so the save button is re-evaluated for the new row.
        editPraak.setText("");
        editMaha.setText("");

        kuvaParimEnne();

        editAadress.setText(rida != null ? rida.aadress : "");
        viewKordaja.setVisibility(Seaded.admin.sissetulekuKaubaKastikordaja ? View.VISIBLE : View.GONE);
        editPartii.setText(rida != null ? rida.partiiInfo : "");
        editLisainfo.setText(rida != null ? rida.lisainfo : "");
        // For an EAN-128 scan carrying a batch number, that number replaces the row's extra info,
        // except when kasMobec() is true.
        if (SissetulekuKaupViewModel.viimaneJoonkood != null && SissetulekuKaupViewModel.viimaneJoonkood.kasEAN128() && SissetulekuKaupViewModel.viimaneJoonkood.partiiNr != null && !Seaded.kasutaja.kasMobec()) {
            editLisainfo.setText(SissetulekuKaupViewModel.viimaneJoonkood.partiiNr);
        }

        viewSisestus.findViewById(R.id.viewParimEnne).setVisibility(model.kasParimEnneValik() ? View.VISIBLE : View.GONE);
        viewPartii.setVisibility(model.kasTagastusPartiiValitav() ? View.VISIBLE : View.GONE);
        viewSisestus.findViewById(R.id.inputPartii).setVisibility(model.kasPartiiNrSisestus() ? View.VISIBLE : View.GONE);
        // Extra info becomes INVISIBLE rather than GONE, so it keeps its space while the other
        // inputs collapse.
        viewSisestus.findViewById(R.id.inputLisainfo).setVisibility(model.kasLisainfoSisestus() ? View.VISIBLE : View.INVISIBLE);
        viewSisestus.findViewById(R.id.inputPraak).setVisibility(model.kasPraakSisestus() ? View.VISIBLE : View.GONE);
        viewSisestus.findViewById(R.id.inputMaha).setVisibility(model.kasMahaSisestus() ? View.VISIBLE : View.GONE);
        checkPraak.setVisibility(model.kasPraakCheck() ? View.VISIBLE : View.GONE);
        // Kui kõigi sisestusväljade parameetrid on keelatud, siis ei kuva kogu read
        boolean nähtav = model.kasPraakSisestus() || model.kasMahaSisestus() || model.kasPartiiNrSisestus() || model.kasLisainfoSisestus();
        viewSisestus.findViewById(R.id.viewPraakMahaPartiiLisainfo).setVisibility(nähtav ? View.VISIBLE : View.GONE);

        // partiiArvestus 2 - tootmiskuupäeva arvestus
        labelParimEnne.setText(rida != null && rida.partiiArvestus == 2 ? context.getString(R.string.tootmisKpv) : context.getString(R.string.parimEnne));
        checkTagastus.setChecked(rida != null && rida.kasTagastus);

        viewSisestus.setVisibility(rida != null ? View.VISIBLE : View.GONE);

        if (Seaded.kasutaja.kasAlpi())
            checkKleebitamisele.setText("Maksumärgid olemas");
        // The sticker checkbox shows only when the admin setting is on and kleebistatav is above
        // 0; it starts checked when kleebistatav is 2.
        checkKleebitamisele.setVisibility(Seaded.admin.sissetulekuReaKleebistamine && rida != null && rida.kleebistatav > 0 ? View.VISIBLE : View.GONE);
        checkKleebitamisele.setChecked(rida != null && rida.kleebistatav == 2);

        kuvaSeeriaNr();
        kuvaSSCC();
        fotodView.kustuta();
        // Reloads the shared problem list and clears any earlier choice.
        probleemiValik.setProbleemid(SissetulekuKaupViewModel.getProbleemid());
        probleemiValik.setProbleem("");
    }

    public void kuvaSeeriaNr() {
        String nr = model.sissetulekuRida != null ? model.sissetulekuRida.seeriaNr : "";
        textSeeriaNr.setText(nr);
        // Hidden when the row has no serial number text.
        textSeeriaNr.setVisibility(nr.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void kuvaSSCC() {
        // The "SSCC: " prefix is always written; the label is hidden when model.SSCC is empty.
        textSSCC.setText("SSCC: " + model.SSCC);
        textSSCC.setVisibility(model.SSCC.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Ordered quantity comes from the linked base-document row when there is one, otherwise from
     * sissetulekModel by product and best-before. Either value may be null and then shows blank,
     * and the block is hidden only when both are null.
     */
    private void kuvaKogusteInfo(SissetulekuRida rida) {
        Double kogusAlusdokumendil = null;
        if (model.alusdokumendiRida != null)
            kogusAlusdokumendil = model.alusdokumendiRida.kogus;
        else
            kogusAlusdokumendil = sissetulekModel.getKogusAlusdokumendil(rida.kaubaID, rida.parimEnne);
        Double loetudKogus = sissetulekModel.getLoetudKogus(rida.kaubaID, rida.parimEnne);
        textTellitudKogus.setText(kogusAlusdokumendil != null ? Util.numberKogusFormat.format(kogusAlusdokumendil) : "");
        textLoetudKogus.setText(loetudKogus != null ? Util.numberKogusFormat.format(loetudKogus) : "");
        viewKogusteInfo.setVisibility(kogusAlusdokumendil != null || loetudKogus != null ? View.VISIBLE : View.GONE);
    }

    private boolean kasKaupPuudubAlusdokumendilt() {
        // True when sissetulekModel returns null for this product's base-document quantity.
        return sissetulekModel.getKogusAlusdokumendil(model.sissetulekuRida.kaubaID, "") == null;
    }

    /**
     * Refills the unit list and picks a unit. A scanned weight selects a weight unit. A scanned
     * quantity selects, under the user check here, the unit whose kogus equals it and then sets
     * quantity 1; otherwise it selects the unit of 1. With neither, the unit whose barcode matches
     * the scan is chosen, falling back to the unit of 1 or the first unit. For example, a scan of
     * 24 with units 1 and 24 gives the 24-unit with quantity 1 under that check, and the 1-unit
     * otherwise.
     */
    public void kuvaReaKaubaÜhikud() {
        adapter.clear();
        adapter.addAll(model.getÜhikud());
        adapter.notifyDataSetChanged();

        if (!kuvaKaalÜhikugaJoonkoodist(SissetulekuKaupViewModel.viimaneJoonkood)) {
            // Joonkoodis oli kogus
            if (SissetulekuKaupViewModel.viimaneJoonkood != null && SissetulekuKaupViewModel.viimaneJoonkood.getKogus() > 0) {
                // Estoveris ühiku = 1
                if (Seaded.kasutaja.kasEstover() && kuvaKoguseleVastavÜhik((int) SissetulekuKaupViewModel.viimaneJoonkood.getKogus(), false)) {
                    editKogus.setText(Util.numberKogusFormat.format(1));
                } else {
                    kuvaKoguseleVastavÜhik(1, true);
                }
            } else if (!valiJoonkoodiÜhik(SissetulekuKaupViewModel.viimaneJoonkood))
                kuvaKoguseleVastavÜhik(1, true);
        }

        Util.spinneriVaikimisiValik(spinnerKaubaÜhikud);
        // Input types, hints and formatting are applied again here because setSelection above may
        // not yet have delivered its selection callback.
        Util.setKogusInputType(editKogus, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        Util.setKogusInputType(editPraak, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        Util.setKogusInputType(editMaha, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());

        uuendaPraakMahaKirjeldused((Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        uuendaKogused();

        kuvaJoonkoodiKogusÜhikutes(SissetulekuKaupViewModel.viimaneJoonkood);
    }

    /**
     * Splits the scanned quantity into whole units from the last list entry to the first. For
     * example, 30 with units TK 1 and KAST 12 (KAST last) gives "2 KAST   6 TK": floor(30/12)=2
     * leaves 6, then 6 TK. Nothing is shown when no unit fits.
     */
    private void kuvaJoonkoodiKogusÜhikutes(Joonkood joonkood) {
        if (joonkood == null || joonkood.getKogus() == 0)
            return;
        ArrayList<Kaubaudchik> ühikud = model.getÜhikud();
        double kogus = joonkood.getKogus();
        String tekst = "";
        for (int i = ühikud.size() - 1; i >= 0; i--) {
            Kaubaudchik ühik = ühikud.get(i);


            int ühikuid = (int) Math.floor(kogus / ühik.kogus);
            if (ühikuid > 0) {
                if (tekst.length() > 0)
                    tekst += "   ";
                tekst += ühikuid + " " + ühik.Nimetus;
                kogus -= ühikuid * ühik.kogus;
            }
        }

        if (tekst.length() == 0)
            return;

        // Long snackbar on the accent background, anchored to this view's root.
        Snackbar snackbar = Snackbar.make(rootView, tekst, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(context.getResources().getColor(R.color.accent1));
        snackbar.show();
    }


    /**
     * Selects the first weight unit when the scan carries a weight. Returns false when there is no
     * scan, no weight, or no weight unit, and in the last case also clears the quantity.
     */
    public boolean kuvaKaalÜhikugaJoonkoodist(Joonkood joonkood) {
        boolean ühikuLeitud = false;
        if (joonkood != null && joonkood.getKaal() > 0) {
            ArrayList<Kaubaudchik> ühikud = model.getÜhikud();
            for (Kaubaudchik ühik : ühikud) {
                if (!ühik.kasKaaluÜhik())
                    continue;
                spinnerKaubaÜhikud.setSelection(adapter.getPosition(ühik), false);
                // Deferred with post, so the weight is written after tasks already queued on the
                // UI thread.
                spinnerKaubaÜhikud.post(() -> {
                    editKogus.setText(Util.numberKogusFormat.format(joonkood.getKaal()));
                });
                ühikuLeitud = true;
                break;
            }
            if (!ühikuLeitud)
                editKogus.setText("");
        }
        return  ühikuLeitud;
    }

    /**
     * Selects the unit whose own barcode equals the scanned product code; returns false when none
     * matches or there is no scan.
     */
    private boolean valiJoonkoodiÜhik(Joonkood joonkood) {
        if (joonkood != null) {
            ArrayList<Kaubaudchik> ühikud = model.getÜhikud();
            for (Kaubaudchik ühik : ühikud) {
                if (ühik.joonkood.equals(joonkood.getKaubakood())) {
                    spinnerKaubaÜhikud.setSelection(adapter.getPosition(ühik), false);
                    return true;
                }
            }
        }
        return false;
    }

    // return tõene kui leiti sobiv
    // Kui vaja sundida valima, siis vaikimisi peab on true
    private boolean kuvaKoguseleVastavÜhik(int kogus, boolean vaikimisi) {
        // With no units nothing is selected, even when vaikimisi is true.
        if (model.getÜhikud().size() == 0)
            return false;
        ArrayList<Kaubaudchik> ühikud = model.getÜhikud();
        for (Kaubaudchik ühik : ühikud) {
            // Exact comparison of the unit's kogus with the whole number, so a unit of 1.0 matches
            // 1.
            if (ühik.kogus == kogus) {
                spinnerKaubaÜhikud.setSelection(adapter.getPosition(ühik), false);
                return true;
            }
        }
        if (vaikimisi)
            spinnerKaubaÜhikud.setSelection(adapter.getPosition(model.getÜhikud().get(0)), false);
        return false;
    }

    private void sisestusMuutus() {
        // Saving is allowed when the base-unit quantity, scrap or write-off is non-zero, negative
        // values included; all three at 0 disables it.
        boolean enabled = model.getKogusPõhiühikus(getÜhik(), getKogus(), getKordaja()) != 0 || getPraak() != 0 || getMaha() != 0;
        // Kodupaberis on partiiarvestusega kaubal lisainfo (partii) kohustuslik
        enabled = (!Seaded.kasutaja.kasKodupaber() || !model.kasPartiiArvestus() || editLisainfo.getText().toString().trim().length() != 0) && enabled;
        buttonSalvesta.setEnabled(enabled);
    }

    /**
     * Sets checkTagastus from the currently bound kaup model, so it reflects the right row only if
     * bindKaupModel ran before. With no user set, it returns before changing the hint and photo
     * visibility.
     */
    public void bindSissetulekModel(SissetulekViewModel sissetulekModel) {
        this.sissetulekModel = sissetulekModel;

        checkTagastus.setVisibility(model.kasTagastusTarnijaleMärgitav() ? View.VISIBLE : View.GONE);
        if (Seaded.kasutaja == null)
            return;
        if (Seaded.kasutaja.kasKodupaber()) { // lisainfo väljale sisestatakse partii
            ((TextInputLayout) viewSisestus.findViewById(R.id.inputLisainfo)).setHint(context.getResources().getString(R.string.partii));
        }

        // INVISIBLE keeps the photo area's space when taking pictures is not possible.
        fotodView.setVisibility(Seaded.kasSaabPildistada() ? View.VISIBLE : View.INVISIBLE);
    }

    public void uuedKaameraFotod(ArrayList<Foto> fotod) {
        if (fotodView != null)
            fotodView.uuedKaameraFotod(fotod);
    }

    public Kaubaudchik getÜhik() {
        return (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
    }

    public Partii getValitudPartii() {
        return (Partii) listTagastusPartiid.getSelectedItem();
    }

    /**
     * Empties the batch list first; a null list leaves it empty.
     */
    public void bindPartiid(ArrayList<Partii> partiid) {
        partiiAdapter.clear();
        if (partiid != null)
            partiiAdapter.addAll(partiid);
        partiiAdapter.notifyDataSetChanged();
    }
}
