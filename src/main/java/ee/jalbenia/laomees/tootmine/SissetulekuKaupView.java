/*
 * Shows one incoming-goods row for entry and turns scanned barcodes into changes to that row. A
 * scan reaches onPreSkänn and then onSkänn. It may fill single fields (date, batch, address,
 * serial number, quantity), or it may build a new row through model.uusSissetulekuRida, which
 * kuvaRida then binds to the views. kuvaReaKaubaÜhikud fills the unit spinner separately and picks
 * a unit based on viimaneJoonkood. Saving runs salvesta's steps in order: serial number, tare
 * weight through the listener, then pallet-code dialogs. salvestaKogus then copies the fields into
 * the row and hands it to the listener. model.viimaneKaupDate carries the last saved row's date
 * and texts over to the next row of the same item.
 */
package ee.jalbenia.laomees.tootmine;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.KaubaudchikAdapter;
import ee.jalbenia.laomees.MainActivity;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.Laomees;
import ee.jalbenia.laomees.common.PinButton;
import ee.jalbenia.laomees.controls.Kuupue4evaValik;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.controls.WebViewDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.SissetulekuRida;
import ee.jalbenia.laomees.data.Taara;
import ee.jalbenia.laomees.data.TootmisDokument;
import ee.jalbenia.laomees.vastuvuf5tmine.SalvestamiseDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SissetulekuKaupView extends BaseViewMVC {

    /**
     * Holds the current row, its units and document, and viimaneKaupDate, the last saved row used
     * to prefill the next row of the same item.
     */
    SissetulekuKaupViewModel model = new SissetulekuKaupViewModel();
    /**
     * A single date picker is reused for every best-before choice, and näitaKpvValikut replaces
     * its listener each time.
     */
    Kuupue4evaValik kpv = new Kuupue4evaValik();

    //region views
    private ViewGroup viewKaup;
    private TextView textKaup;
    private ImageButton buttonInfo;

    private EditText editTundmatuJoonkood;
    private TextInputLayout inputTundmatuJoonkood;

    private TextView textSeeriaNr;

    private View viewKogusteInfo;
    private TextView textTellitudKogus;
    private TextView textLoetudKogus;

    private View viewKogus;
    private EditText editKogus;
    private EditText editKordaja;
    private TextInputLayout viewKordaja;
    private EditText editPraak;
    private EditText editMaha;
    public Spinner spinnerKaubaÜhikud;

    private TextView labelParimEnne;
    private TextView textParimEnne;
    private EditText editAadress;

    private EditText editPartii;
    private EditText editLisainfo;
    CheckBox checkKleebitamisele;
    private Button buttonKatkesta;
    private Button buttonSalvesta;
    private PinButton buttonPin;

    private View viewSisestus;
//endregion

    public FragmentManager fragmentManager;
    /**
     * The barcode last passed to kuvaRida, or null when a row is shown without a scan. It drives
     * the unit choice in kuvaReaKaubaÜhikud, whether the soft keyboard opens, and the skänn text
     * stored on save.
     */
    public Joonkood viimaneJoonkood = null;
    Context context;
    KaubaudchikAdapter adapter;

    /**
     * Inflates the layout and wires the listeners. fragmentManager is a public field that must be
     * set before any dialog can open; kuvaAjutiseKoodiDialog returns false while it is null.
     */
    public SissetulekuKaupView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_tootmise_sissetulekukaup, parent, false);

        findViews(rootView);

        buttonInfo.setOnClickListener(v -> kuvaKaubaInfo());

        // Every edit of these four fields re-evaluates the save button in sisestusMuutus.
        editKogus.addTextChangedListener(sisestusTextWatcher);
        editPraak.addTextChangedListener(sisestusTextWatcher);
        editMaha.addTextChangedListener(sisestusTextWatcher);
        editLisainfo.addTextChangedListener(sisestusTextWatcher);
        // The multiplier field is editable only when the admin flag tootmiseKaubaKastikordaja is
        // on and kasEstover is false.
        editKordaja.setEnabled(Seaded.admin.tootmiseKaubaKastikordaja && !Seaded.kasutaja.kasEstover());

        adapter = new KaubaudchikAdapter(context);
        spinnerKaubaÜhikud.setAdapter(adapter);
        // Changing the unit switches the input type of the three quantity fields, updates their
        // hints and re-formats their values through uuendaKogused.
        spinnerKaubaÜhikud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Util.setKogusInputType(editKogus, (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem());
                Util.setKogusInputType(editPraak, (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem());
                Util.setKogusInputType(editMaha, (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem());

                uuendaPraakMahaKirjeldused((Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());

                uuendaKogused();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textParimEnne.setOnClickListener(v -> näitaKpvValikut());

        // Pinning only highlights the quantity area here. While pinned, onPreSkänn returns false
        // and onSkänn adds scans of the same item to the quantity.
        buttonPin.setListener(pin -> viewKogus.setBackgroundResource(pin ? R.color.olek : 0));

        buttonPin.setVisibility(Seaded.kasutaja.kasWexl() ? View.GONE : View.VISIBLE);

        buttonKatkesta.setOnClickListener(v -> {
            if (listener != null) listener.katkesta();
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
        });

        // Clearing kaaluTaarad makes salvesta ask for tare weights again on every press.
        // kaalutaaraValitud sets the list and re-enters salvesta, which then skips that step.
        buttonSalvesta.setOnClickListener(v -> {
            model.sissetulekuRida.kaaluTaarad = null;
            salvesta();
        });

    }

    /**
     * When the selected unit is a weight unit, " (%)" is appended to both hints; a null unit gives
     * the plain hints.
     */
    private void uuendaPraakMahaKirjeldused(Kaubaudchik kaubaUhik) {
        TextInputLayout inputPraak = rootView.findViewById(R.id.inputPraak);
        inputPraak.setHint(getContext().getString(R.string.praak) + ((kaubaUhik != null && kaubaUhik.kasKaaluÜhik()) ? " (%)" : ""));
        TextInputLayout inputMaha = rootView.findViewById(R.id.inputMaha);
        inputMaha.setHint(getContext().getString(R.string.maha) + ((kaubaUhik != null && kaubaUhik.kasKaaluÜhik()) ? " (%)" : ""));
    }

    private Context getContext() {
        return context;
    }

    private void kuvaKaubaInfo() {
        // The info dialog opens only when the row has non-empty htmlInfo.
        if (model == null || model.sissetulekuRida == null || model.sissetulekuRida.htmlInfo == null || model.sissetulekuRida.htmlInfo.length() == 0) return;
        WebViewDialog dialog = new WebViewDialog();
        dialog.näita(fragmentManager, model.sissetulekuRida.htmlInfo);
    }


    /**
     * Each of the three fields is parsed, adjusted for the selected unit by
     * Util.ühikugaKorrigeeritudKogus and written back formatted. Empty or unparseable text throws,
     * and that field is left as it was. An exception anywhere else ends the whole method quietly,
     * which skips the remaining steps.
     */
    private void uuendaKogused() {
        try {
            Kaubaudchik kaubaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
            try {
                double kogus = Util.parseKogus(editKogus.getText().toString());
                kogus = Util.ühikugaKorrigeeritudKogus(kogus, kaubaÜhik);
                editKogus.setText(Util.numberKogusFormat.format(kogus));
            } catch (Exception e) {
            }
            try {
                double kogus = Util.parseKogus(editPraak.getText().toString());
                kogus = Util.ühikugaKorrigeeritudKogus(kogus, kaubaÜhik);
                editPraak.setText(Util.numberKogusFormat.format(kogus));
            } catch (Exception e) {
            }
            try {
                double kogus = Util.parseKogus(editMaha.getText().toString());
                kogus = Util.ühikugaKorrigeeritudKogus(kogus, kaubaÜhik);
                editMaha.setText(Util.numberKogusFormat.format(kogus));
            } catch (Exception e) {
            }

            // Focus moves to the quantity field. The soft keyboard opens only when there is no
            // hardware keyboard and the quantity does not come from a scanned weight for a weight
            // unit.
            if (!editKogus.hasFocus()) {
                editKogus.requestFocus();

                boolean kaalutav = kaubaÜhik != null && kaubaÜhik.kasKaaluÜhik() && (viimaneJoonkood != null && viimaneJoonkood.getKaal() > 0);
                if (!Util.kasRiistvaralineKlaviatuur(getContext()) && !kaalutav) Util.kuvaKlaviatuur(editKogus, getContext());
            }

            // For kasBambona, when the base unit and the selected unit differ, the hint reads
            // "base/selected". For example, a base unit named A and a selected unit B give "A/B".
            if (Seaded.kasutaja.kasBambona()) {
                Kaubaudchik põhiühik = model.getPõhiühik();
                Kaubaudchik valitudÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
                if (põhiühik != null && valitudÜhik != null && põhiühik != valitudÜhik) {
                    viewKordaja.setHint(põhiühik.Nimetus + "/" + valitudÜhik.Nimetus);
                } else
                    viewKordaja.setHint(getContext().getString(R.string.kordaja));
            }

            // The multiplier is prefilled with the unit's content when the admin flag is on and
            // the unit is not a decimal unit. A unit with kogus 12 gives "12"; in all other cases
            // the field is cleared.
            editKordaja.setText(Seaded.admin.tootmiseKaubaKastikordaja && !kaubaÜhik.kasKomakohagaÜhik() ?
                    Util.numberKogusFormat.format(kaubaÜhik.kogus) : "");

            editKogus.selectAll();

        } catch (Exception e) {
        }
    }

    /**
     * kuvaKaalutaara returns true when it opened a tare dialog, and salvesta then stops until
     * kaalutaaraValitud is called. salvesta receives the row wrapped in a new model together with
     * the uuesti flag.
     */
    public interface SissetulekuKaupViewListener {

        void salvesta(SissetulekuKaupViewModel sissetulekuRida, boolean uuesti);

        void katkesta();

        boolean kuvaKaalutaara(double kogus, String kaubaID);
    }

    SissetulekuKaupViewListener listener;

    public void setListener(SissetulekuKaupViewListener listener) {
        this.listener = listener;
    }

    /**
     * Opens one pallet-code dialog. Its callback stores the code, size and tare, then saves once.
     * While the dialog reports koodePuudu > 0, it opens the next dialog with index koodePuudu-1,
     * so the save with uuesti true happens only at the end of the chain.
     */
    private boolean kuvaAjutiseKoodiDialog(int korduseIndeks) {

        if (fragmentManager == null) return false;

        SalvestamiseDialog dialog = new SalvestamiseDialog();
        dialog.setListener((alusID, mõõt, taara, koodePuudu) -> {
            model.sissetulekuRida.alusekood = alusID;
            model.sissetulekuRida.mõõt = mõõt;
            model.sissetulekuRida.taara = taara;
            salvestaKogus(koodePuudu <= 0);
            if (koodePuudu > 0) {
                kuvaAjutiseKoodiDialog(koodePuudu - 1);
            }
        });

        double kogusPõhiühikutes = getKogusPõhiühikutes();
        // In repeated mode, each pallet code is tied to the per-pallet multiplier. Otherwise the
        // code covers the whole quantity in base units.
        double alusekoodiKordaja = kasAluseKorduvSalvestus() ? getKordaja() : kogusPõhiühikutes;

        String teade = getContext().getString(R.string.teade_skänniajutinekood);
        // The counter shows (quantity - index)/quantity. With quantity 3 the first index is 2,
        // giving "1/3"; index 0 gives "3/3".
        if (kasAluseKorduvSalvestus()) {
            teade += (" " + ((int) (getKogus() - korduseIndeks)) + "/" + ((int) getKogus()));
        }

        Kaubaudchik kaupModel = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        dialog.näita(fragmentManager, model.sissetulekuRida.kaubaID, alusekoodiKordaja, korduseIndeks, teade, kaupModel != null && kaupModel.kasAlus());

        return true;
    }

    /**
     * Pallets are saved one by one only for these user flags, and only when the selected unit is a
     * pallet (kasAlus) and not a decimal unit.
     */
    private boolean kasAluseKorduvSalvestus() {
        Kaubaudchik kaubaModel = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        return (Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasEstover() || Seaded.kasutaja.kasRhumveld() || Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasMobec()) &&
                kaubaModel != null && kaubaModel.kasAlus() && !kaubaModel.kasKomakohagaÜhik();
    }

    /**
     * Converts the entry to base units. For kasKaupmees, kasBambona and kasMobec, a positive
     * multiplier replaces the unit content: quantity 3 with multiplier 40 gives 120. Otherwise
     * quantity 3 with unit kogus 12 gives 36. A null unit or any exception gives 0.
     */
    private double getKogusPõhiühikutes() {
        Kaubaudchik kaubaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        if (kaubaÜhik == null) return 0;
        try {
            if (Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasMobec()) {
                if (getKordaja() > 0) return getKogus() * getKordaja();
            }

            return getKogus() * kaubaÜhik.kogus;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An empty or unparseable field counts as 0, and all three getters here follow this rule.
     */
    private double getKordaja() {
        try {
            return Util.parseKogus(editKordaja.getText().toString());
        } catch (Exception e) {
            return 0;
        }
    }

    private double getKogus() {
        try {
            return Util.parseKogus(editKogus.getText().toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * getPraak and getMaha convert to base units with the unit content only, never with the
     * multiplier. For example, 2 with unit kogus 6 gives 12.
     */
    private double getPraak() {
        Kaubaudchik kaubaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        if (kaubaÜhik == null) return 0;
        try {
            return Util.parseKogus(editPraak.getText().toString()) * kaubaÜhik.kogus;
        } catch (Exception e) {
            return 0;
        }
    }

    private double getMaha() {
        Kaubaudchik kaubaÜhik = (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem();
        if (kaubaÜhik == null) return 0;
        try {
            return Util.parseKogus(editMaha.getText().toString()) * kaubaÜhik.kogus;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns false when there is no listener or the call throws, so salvesta then goes on to the
     * next step.
     */
    private boolean kuvaTaaraKaaluDialog() {
        try {
            if (listener != null) {
                return listener.kuvaKaalutaara(getKogusPõhiühikutes(), model.sissetulekuRida.kaubaID);
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void findViews(View rootView) {
        viewSisestus = rootView.findViewById(R.id.viewSisestus);
        viewKaup = rootView.findViewById(R.id.viewKaup);
        textKaup = rootView.findViewById(R.id.textKaup);
        buttonInfo = rootView.findViewById(R.id.buttonInfo);
        editTundmatuJoonkood = rootView.findViewById(R.id.editTundmatuJoonkood);
        inputTundmatuJoonkood = rootView.findViewById(R.id.inputTundmatuJoonkood);
        textSeeriaNr = rootView.findViewById(R.id.textSeeriaNr);
        viewKogusteInfo = rootView.findViewById(R.id.viewKogusteInfo);
        textTellitudKogus = rootView.findViewById(R.id.textTellitudKogus);
        textLoetudKogus = rootView.findViewById(R.id.textLoetudKogus);
        spinnerKaubaÜhikud = rootView.findViewById(R.id.spinnerKaubaÜhikud);
        viewKogus = rootView.findViewById(R.id.viewKogus);
        editKogus = rootView.findViewById(R.id.editKogus);
        editKordaja = rootView.findViewById(R.id.editKordaja);
        viewKordaja = rootView.findViewById(R.id.viewKordaja);
        editPraak = rootView.findViewById(R.id.editPraak);
        editMaha = rootView.findViewById(R.id.editMaha);
        labelParimEnne = rootView.findViewById(R.id.labelParimEnne);
        textParimEnne = rootView.findViewById(R.id.textParimEnne);
        editAadress = rootView.findViewById(R.id.editAadress);
        editPartii = rootView.findViewById(R.id.editPartii);
        editLisainfo = rootView.findViewById(R.id.editLisainfo);
        checkKleebitamisele = rootView.findViewById(R.id.checkKleebistamisele);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
        buttonPin = rootView.findViewById(R.id.buttonPin);
    }

    /**
     * The picker starts at the row's current date, or today when it has none. This reads
     * model.sissetulekuRida directly, so a row must be shown.
     */
    private void näitaKpvValikut() {
        Calendar calendar = Calendar.getInstance();

        if (model.sissetulekuRida.parimEnneDate != null) {
            calendar.setTime(model.sissetulekuRida.parimEnneDate);
        }

        kpv.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date kpv) {
                model.sissetulekuRida.parimEnneDate = kpv;
                kuvaParimEnne();
            }

            @Override
            public void katkesta() {
            }
        });
        kpv.näitaKpvValikut(getContext(), fragmentManager, calendar);
    }

    /**
     * The date is shown as dd.MM.yyyy, or the upper-cased "puudub" string when there is none. The
     * text turns the viga color when the model reports that the date has passed.
     */
    private void kuvaParimEnne() {
        textParimEnne.setText(model.getParimEnne() != null ? DateFormat.format("dd.MM.yyyy", model.getParimEnne()).toString() : getContext().getString(R.string.puudub).toUpperCase());

        // The warning background shows once, for a date carried over from an earlier row. Both
        // flags are then cleared, so the carry-over in viimaneKaupDate lasts only until the next
        // time the row is shown.
        if (model.sissetulekuRida != null && (model.viimaneKaupDate != null || model.sissetulekuRida.parimEnneDateHoiatus)) {
            textParimEnne.setBackgroundColor(context.getResources().getColor(R.color.hoiatus));
            model.viimaneKaupDate = null;
            model.sissetulekuRida.parimEnneDateHoiatus = false;
        } else
            textParimEnne.setBackgroundColor(0x00);

        textParimEnne.setTextColor(model.kasParimEnneMöödas() ? context.getResources().getColor(R.color.viga) : context.getResources().getColor(R.color.accent1));
    }

    private void kuvaRida(SissetulekuRida sissetulekuRida) {
        kuvaRida(sissetulekuRida, null);
    }

    /**
     * Binds a row, or null, to every view and resets the pin. A null row hides the entry area. The
     * unit spinner is not touched here; kuvaReaKaubaÜhikud fills it.
     */
    public void kuvaRida(SissetulekuRida sissetulekuRida, Joonkood joonkood) {
        this.model.sissetulekuRida = sissetulekuRida;
        this.viimaneJoonkood = joonkood;

        buttonPin.setPin(false);

        // For users other than kasRhumveld and kasBambona, showing a row without a scan drops the
        // carried-over row.
        if (sissetulekuRida != null && joonkood == null &&
                !Seaded.kasutaja.kasRhumveld() && !Seaded.kasutaja.kasBambona()) {
            model.viimaneKaupDate = null;
        }

        // For kasRhumveld and kasBambona, empty date, lisainfo and partiiInfo fields are copied
        // from the last saved row when its kaubaID matches. Otherwise the carried row is dropped.
        if ((Seaded.kasutaja.kasRhumveld() || Seaded.kasutaja.kasBambona()) && model.sissetulekuRida != null) {
            if (model.viimaneKaupDate != null && model.viimaneKaupDate.kaubaID.equals(model.sissetulekuRida.kaubaID)) {
                if (model.sissetulekuRida.parimEnneDate == null)
                    model.sissetulekuRida.parimEnneDate = model.viimaneKaupDate.parimEnneDate;
                if (model.sissetulekuRida.lisainfo.length() == 0)
                    model.sissetulekuRida.lisainfo = model.viimaneKaupDate.lisainfo;
                if (model.sissetulekuRida.partiiInfo.length() == 0)
                    model.sissetulekuRida.partiiInfo = model.viimaneKaupDate.partiiInfo;
            } else
                model.viimaneKaupDate = null;
        }

        // The item area is rebuilt each time. When the model has kaupObjekt, its HTML info goes
        // into a new WebView; otherwise the row's HTML name is shown as text.
        viewKaup.removeAllViews();

        if (sissetulekuRida != null) {
            if (model.kaupObjekt != null) {
                WebView o = new WebView(this.getContext());
                o.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                viewKaup.addView(o);
                o.loadDataWithBaseURL(null, model.kaupObjekt.info, "text/html; charset=utf-8", "utf-8", null);
            }
            viewKaup.setVisibility(model.kaupObjekt != null && model.kaupObjekt.info.length() > 0 ? View.VISIBLE : View.GONE);
            textKaup.setText(Html.fromHtml(sissetulekuRida.nimetus));
            textKaup.setVisibility(model.kaupObjekt == null ? View.VISIBLE : View.GONE);
        }

        buttonInfo.setVisibility(sissetulekuRida != null && sissetulekuRida.htmlInfo.length() > 0 ? View.VISIBLE : View.GONE);

        kuvaKogusteInfo(sissetulekuRida);

        if (sissetulekuRida != null) {
            // The unknown-barcode field is shown only when the row's kaubaID equals
            // Seaded.tundmatuKaubaJoonkood.
            editTundmatuJoonkood.setVisibility(sissetulekuRida.kaubaID.equals(Seaded.tundmatuKaubaJoonkood) ? View.VISIBLE : View.GONE);
            inputTundmatuJoonkood.setVisibility(editTundmatuJoonkood.getVisibility());
        }
        editTundmatuJoonkood.setText(sissetulekuRida != null ? sissetulekuRida.joonkood : "");

        viewKogus.setBackgroundResource(buttonPin.kasPin() ? R.color.olek : 0);

        // The starting quantity is the scanned weight, else the barcode's quantity, else blank.
        // For example, weight 0 and quantity 6 give "6".
        double kogus = 0;
        if (joonkood != null) {
            kogus = joonkood.getKaal();
            if (kogus == 0) kogus = joonkood.getKogus();
        }
        editKogus.setText(kogus != 0 ? Util.numberKogusFormat.format(kogus) : "");
        editPraak.setText("");
        editMaha.setText("");

        kuvaParimEnne();

        editAadress.setText(sissetulekuRida != null ? sissetulekuRida.aadress : "");

        viewKordaja.setVisibility(Seaded.admin.tootmiseKaubaKastikordaja ? View.VISIBLE : View.GONE);

        editPartii.setText(sissetulekuRida != null ? sissetulekuRida.partiiInfo : "");
        editLisainfo.setText(sissetulekuRida != null ? sissetulekuRida.lisainfo : "");

        // A batch number from an EAN-128 barcode overrides the row's lisainfo.
        if (joonkood != null && joonkood.kasEAN128() && joonkood.partiiNr != null)
            editLisainfo.setText(joonkood.partiiNr);

        viewSisestus.findViewById(R.id.viewParimEnne).setVisibility(model.kasParimEnneValik() ? View.VISIBLE : View.GONE);
        viewSisestus.findViewById(R.id.inputPartii).setVisibility(model.kasPartiiNrSisestus() ? View.VISIBLE : View.GONE);
        // When input is off, the lisainfo field uses INVISIBLE rather than GONE, so it still takes
        // its space.
        viewSisestus.findViewById(R.id.inputLisainfo).setVisibility(model.kasLisainfoSisestus() ? View.VISIBLE : View.INVISIBLE);
        viewSisestus.findViewById(R.id.inputPraak).setVisibility(model.kasPraakSisestus() ? View.VISIBLE : View.GONE);
        viewSisestus.findViewById(R.id.inputMaha).setVisibility(model.kasMahaSisestus() ? View.VISIBLE : View.GONE);
        viewSisestus.findViewById(R.id.viewPraakMahaPartiiLisainfo).setVisibility(model.kasPraakSisestus() || model.kasMahaSisestus() || model.kasPartiiNrSisestus() || model.kasLisainfoSisestus() ? View.VISIBLE : View.GONE);

        // partiiArvestus 2 switches the date label to the tootmisKpv string.
        labelParimEnne.setText((sissetulekuRida != null && sissetulekuRida.partiiArvestus == 2 ? getContext().getString(R.string.tootmisKpv) : getContext().getString(R.string.parimEnne)));

        viewSisestus.setVisibility(sissetulekuRida != null ? View.VISIBLE : View.GONE);

        if (Seaded.kasutaja.kasAlpi()) checkKleebitamisele.setText("Maksumärgid olemas");
        // The checkbox is shown for the listed user flags when kleebistatav > 0, and starts
        // checked when kleebistatav is 2.
        checkKleebitamisele.setVisibility((Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasEstover() || Seaded.kasutaja.kasAlpi() || Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasMobec()) && sissetulekuRida != null && sissetulekuRida.kleebistatav > 0 ? View.VISIBLE : View.GONE);
        checkKleebitamisele.setChecked(sissetulekuRida != null && sissetulekuRida.kleebistatav == 2);
        kuvaSeeriaNr();

    }

    private void kuvaSeeriaNr() {
        String seeriaNr = model.sissetulekuRida != null ? model.sissetulekuRida.seeriaNr : "";
        textSeeriaNr.setText(seeriaNr);
        textSeeriaNr.setVisibility(seeriaNr.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The info block ends up hidden in every case; for a non-null row both texts are also cleared.
     */
    private void kuvaKogusteInfo(SissetulekuRida sissetulekuRida) {
        if (sissetulekuRida == null) {
            viewKogusteInfo.setVisibility(View.GONE);
            return;
        }
        textTellitudKogus.setText("");
        textLoetudKogus.setText("");
        viewKogusteInfo.setVisibility(View.GONE);
    }

    /**
     * Refills the spinner from the model's units and picks one. First choice is a weight unit for
     * a scanned weight. Next, for a barcode quantity above 0: with kasEstover, a unit whose
     * content equals that quantity is picked and the quantity is set to 1 (scan 12, unit kogus 12,
     * field "1"); otherwise the unit with content 1, or the first unit. Next is the unit whose
     * barcode matches the scan. Last is again content 1 or the first unit.
     */
    public void kuvaReaKaubaÜhikud() {
        adapter.clear();
        adapter.addAll(this.model.getÜhikud());
        adapter.notifyDataSetChanged();

        if (kuvaKaalÜhikugaJoonkoodist(this.viimaneJoonkood)) {

        } else if (this.viimaneJoonkood != null && this.viimaneJoonkood.getKogus() > 0) {
            if (Seaded.kasutaja.kasEstover() && kuvaKoguseleVastavÜhik(this.viimaneJoonkood.getKogus(), false)) {
                editKogus.setText(Util.numberKogusFormat.format(1));
            } else {
                kuvaKoguseleVastavÜhik(1, true);
            }
        } else if (valiJoonkoodiÜhik(this.viimaneJoonkood)) {

        } else kuvaKoguseleVastavÜhik(1, true);
        Util.setKogusInputType(editKogus, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        Util.setKogusInputType(editPraak, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        Util.setKogusInputType(editMaha, (Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        uuendaPraakMahaKirjeldused((Kaubaudchik) spinnerKaubaÜhikud.getSelectedItem());
        uuendaKogused();

        kuvaJoonkoodiKogusÜhikutes(this.viimaneJoonkood);
    }

    /**
     * Breaks the scanned quantity into units greedily, from the last unit in the list to the
     * first. For example, units with contents 1, 6 and 36 and a quantity of 50 give 1×36, 2×6 and
     * 2×1. The result appears in a snackbar, and nothing is shown when no unit fits.
     */
    private void kuvaJoonkoodiKogusÜhikutes(Joonkood joonkood) {
        if (joonkood == null || joonkood.getKogus() == 0) return;
        ArrayList<Kaubaudchik> ühikud = this.model.getÜhikud();
        double sisaldus = joonkood.getKogus();
        String teade = "";
        for (int i = ühikud.size() - 1; i >= 0; i--) {
            Kaubaudchik ü = ühikud.get(i);
            int kordi = (int) Math.floor(sisaldus / ü.kogus);
            if (kordi > 0) {
                if (teade.length() > 0) teade += "   ";
                teade += (kordi + " " + ü.Nimetus);
                sisaldus -= (kordi * ü.kogus);
            }
        }
        if (teade.length() == 0) return;

        Snackbar snackbar = Snackbar.make(getRootView(), teade, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(getContext().getResources().getColor(R.color.accent1));
        snackbar.show();
    }

    /**
     * Selects the first weight unit and writes the weight in a task posted to the spinner rather
     * than at once. When the item has no weight unit, the quantity is cleared and false is
     * returned.
     */
    private boolean kuvaKaalÜhikugaJoonkoodist(Joonkood joonkood) {
        boolean õnnestus = false;
        if (joonkood != null && joonkood.getKaal() > 0) {
            for (final Kaubaudchik ü : this.model.getÜhikud()) {
                if (ü.kasKaaluÜhik()) {
                    spinnerKaubaÜhikud.setSelection(adapter.getPosition(ü), false);
                    spinnerKaubaÜhikud.post(() -> {
                        editKogus.setText(Util.numberKogusFormat.format(joonkood.getKaal()));
                    });
                    õnnestus = true;
                    break;
                }
            }
            if (!õnnestus) editKogus.setText("");
        }
        return õnnestus;
    }

    /**
     * Picks the unit whose own barcode equals the scanned item code; returns false when none
     * matches or the scan is null.
     */
    private boolean valiJoonkoodiÜhik(Joonkood joonkood) {
        if (joonkood != null) {
            for (final Kaubaudchik ü : this.model.getÜhikud()) {
                if (ü.joonkood.equals(joonkood.getKaubakood())) {
                    spinnerKaubaÜhikud.setSelection(adapter.getPosition(ü), false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Selects the first unit whose content equals kogus and returns true. Without a match, esimene
     * selects the first unit but the result is still false. An empty unit list returns false and
     * selects nothing.
     */
    private boolean kuvaKoguseleVastavÜhik(int kogus, boolean esimene) {
        if (this.model.getÜhikud().size() == 0) return false;
        for (Kaubaudchik ü : this.model.getÜhikud()) {
            if (ü.kogus == kogus) {
                spinnerKaubaÜhikud.setSelection(adapter.getPosition(ü), false);
                return true;
            }
        }
        if (esimene) {
            spinnerKaubaÜhikud.setSelection(adapter.getPosition(this.model.getÜhikud().get(0)), false);
        }
        return false;
    }

    /**
     * Saving is enabled when the base quantity, praak or maha is non-zero. For kasKodupaber with
     * batch accounting, a non-blank lisainfo is also required.
     */
    private void sisestusMuutus() {
        boolean salvestatav = getKogusPõhiühikutes() != 0 || getPraak() != 0 || getMaha() != 0;
        if (Seaded.kasutaja.kasKodupaber() && model.kasPartiiArvestus()) {
            salvestatav = salvestatav && editLisainfo.getText().toString().trim().length() != 0;
        }
        buttonSalvesta.setEnabled(salvestatav);
    }

    /**
     * Passes the document to the model. For kasKodupaber, the lisainfo field's hint becomes the
     * partii string.
     */
    public void setDokument(TootmisDokument dokument) {
        model.setDokument(dokument);
        if (Seaded.kasutaja == null) return;

        if (Seaded.kasutaja.kasKodupaber()) {
            TextInputLayout inputLisainfo = viewSisestus.findViewById(R.id.inputLisainfo);
            inputLisainfo.setHint(context.getResources().getString(R.string.partii));
        }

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
     * Runs the save steps in a fixed order. A required serial number that is missing stops the
     * save: for kasNicorex a text prompt asks for it, stores a non-empty answer and re-enters
     * salvesta; for other users only a message is shown.
     */
    private void salvesta() {

        if (model.kasSeeriaNrVajalik() && (model.sissetulekuRida.seeriaNr == null || model.sissetulekuRida.seeriaNr.length() == 0)) {

            if (Seaded.kasutaja.kasNicorex()) {
                TextDialog dialog = new TextDialog(context, context.getString(R.string.seeriaNr));
                dialog.setListener(seeriaNr -> {
                    if (seeriaNr.length() > 0) {
                        model.sissetulekuRida.seeriaNr = seeriaNr;
                        kuvaSeeriaNr();
                        salvesta();
                    }
                });
                dialog.näita("", false);
            } else {
                Util.Teade(context, context.getResources().getString(R.string.teade_seeriaNrPuudub));
            }

            return;
        }

        // Asks for tare weights only when the units use tare weight and none are set yet, and only
        // if the listener actually opened a dialog.
        if (Laomees.kasTaaraKaalugaÜhik(model.kaubaÜhikud) && model.sissetulekuRida.kaaluTaarad == null) {
            if (kuvaTaaraKaaluDialog()) return;
        }

        // Pallet-code dialogs are skipped when a serial number is needed, the model reports
        // circulating tare, or kasBambona is true.
        if (Seaded.kasutaja.sissetulekualusekood && !model.kasSeeriaNrVajalik() && !model.kasRinglusTaara() && !Seaded.kasutaja.kasBambona()) {
            // In repeated mode the first index is quantity-1, so 3 pallets count down from 2, one
            // dialog per pallet.
            int korduseIndeks = kasAluseKorduvSalvestus() ? (int) getKogus() - 1 : 0;

            if (kuvaAjutiseKoodiDialog(korduseIndeks)) return;
        }

        salvestaKogus(true);
    }

    /**
     * Stores the chosen tares and their total weight, then re-enters salvesta. Because kaaluTaarad
     * is now set, the tare step is skipped.
     */
    public void kaalutaaraValitud(ArrayList<Taara> taarad) {
        model.sissetulekuRida.kaaluTaarad = taarad;
        model.sissetulekuRida.taaraKaal = model.sissetulekuRida.getTaaraKaal();

        salvesta();
    }

    /**
     * In repeated pallet mode each call saves one pallet's multiplier; otherwise it saves the
     * quantity in base units. Nothing is saved when the quantity, tare weight, praak and maha are
     * all 0.
     */
    public void salvestaKogus(boolean uuesti) {
        if (model.sissetulekuRida == null) return;

        double kogus = kasAluseKorduvSalvestus() ? getKordaja() : getKogusPõhiühikutes();
        double praak = getPraak();
        double maha = getMaha();
        if (kogus == 0 && model.sissetulekuRida.getTaaraKaal() == 0 && praak == 0 && maha == 0) return;

        try {
            model.sissetulekuRida.joonkood = editTundmatuJoonkood.getText().toString().trim();
            model.sissetulekuRida.kogus = kogus;
            model.sissetulekuRida.kastiKordaja = getKordaja();
            model.sissetulekuRida.praak = praak;
            model.sissetulekuRida.maha = maha;
            model.sissetulekuRida.partiiInfo = editPartii.getText().toString().trim();
            model.sissetulekuRida.lisainfo = editLisainfo.getText().toString().trim();
            model.sissetulekuRida.aadress = editAadress.getText().toString().trim();
            model.sissetulekuRida.vajabKleebistamist = checkKleebitamisele.isChecked();
            model.sissetulekuRida.skänn = viimaneJoonkood != null ? viimaneJoonkood.tekst : "";

            if (listener != null) {
                // The listener gets a new model object, but it holds the same row and tare
                // references as this view.
                SissetulekuKaupViewModel savmodel = new SissetulekuKaupViewModel();
                savmodel.sissetulekuRida = model.sissetulekuRida;
                savmodel.taara = model.taara;

                listener.salvesta(savmodel, uuesti);
            }

            Util.peidaKlaviatuur(editKogus.getWindowToken(), MainActivity.getActivity());

            // The saved row is kept for carry-over when it came from a scan, and always for
            // kasRhumveld and kasBambona.
            if (viimaneJoonkood != null || Seaded.kasutaja.kasRhumveld() || Seaded.kasutaja.kasBambona())
                model.viimaneKaupDate = model.sissetulekuRida;

        } catch (Exception e) {
            Viga.Näita(MainActivity.getActivity(), e);
        }
    }

    /**
     * Returns true when the scan was used here, so it is not processed further. While the save
     * dialog is open, users other than kasKaupmees send the code into it; kasKaupmees gets false,
     * so onSkänn handles the scan with its confirmation.
     */
    public boolean onPreSkänn(Joonkood joonkood) {

        SalvestamiseDialog aken = (SalvestamiseDialog) Util.findVisibleFragment(fragmentManager, "salvestamiseaken");
        if (aken != null && aken.isVisible()) {
            if (!Seaded.kasutaja.kasKaupmees()) aken.kuvaJoonkood(joonkood.tekst);
            return !Seaded.kasutaja.kasKaupmees();
        }

        if (model.sissetulekuRida != null) {

            if (buttonPin.kasPin()) {
                return false;
            }

            boolean konsumeeritud = false;
            // A barcode with no item code can still supply a batch number, a date or a weight. The
            // scan counts as used if any of these was applied.
            if (joonkood.getKaubakood() == null) {
                if (joonkood.partiiNr != null) {
                    editLisainfo.setText(joonkood.partiiNr);
                    konsumeeritud = true;
                }
                if (joonkood.getKpv() != null) {
                    model.viimaneKaupDate = null;
                    model.sissetulekuRida.parimEnneDate = joonkood.getKpv();
                    kuvaParimEnne();
                    konsumeeritud = true;
                }
                if (joonkood.getKaal() > 0) {
                    if (kuvaKaalÜhikugaJoonkoodist(joonkood)) konsumeeritud = true;
                }
                return konsumeeritud;

            } else
                return false;
        }

        return false;
    }

    public void onSkänn(Joonkood joonkood) {
        onSkänn(joonkood, false);
    }

    /**
     * Handles a scan in a fixed order. First come the open save dialog and a quantity from a
     * scale, then a serial-number object and a choice among several items. After that come pin
     * accumulation, address choice and address, then the unknown code, and finally a new row for
     * the item.
     */
    public void onSkänn(Joonkood joonkood, boolean variantÜhtu) {

        if (joonkood == null) return;

        SalvestamiseDialog aken = (SalvestamiseDialog) Util.findVisibleFragment(fragmentManager, "salvestamiseaken");
        if (aken != null && aken.isVisible()) {

            // For kasKaupmees, an object of type 3 that already has a pallet asks for confirmation
            // before the code goes to the dialog; a missing object ignores the scan.
            if (Seaded.kasutaja.kasKaupmees()) {
                LaoObjekt o = joonkood.getLaoObjekt(3);
                if (o == null) return;
                if (o.alus != null)
                    Util.küsiKinnitust(getContext().getString(R.string.teade_aluseKoodKasutusel) + "\r\n" + o.info, getContext().getString(R.string.jah),
                            () -> {
                                aken.kuvaJoonkood(joonkood.tekst);
                            });
                else
                    aken.kuvaJoonkood(joonkood.tekst);

            } else {
                aken.kuvaJoonkood(joonkood.tekst);
            }
            return;
        }

        if (joonkood.kasKaaluAparaadiltSkännitudKogus()) {
            editKogus.setText(Util.numberKogusFormat.format(joonkood.päringuVäärtused.kogus));
            return;
        }

        LaoObjekt laoObjekt = joonkood.getLaoObjekt(11);
        if (model.sissetulekuRida != null && laoObjekt != null) {
            // A matching object sets the row's serial number only when one is required. The scan
            // is consumed either way.
            if (model.kasSeeriaNrVajalik()) {
                model.sissetulekuRida.seeriaNr = laoObjekt.ID;
                kuvaSeeriaNr();
                Toast.makeText(getContext(), context.getResources().getString(R.string.teade_seeriaNrLisatud) + "\r\n" + laoObjekt.ID, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // For variant items, the choice appears whenever there is at least one type-1 object,
        // unless the scan comes back from that choice (variantÜhtu). Otherwise it appears only for
        // more than one object.
        if (joonkood.kasVariantKaup() ? (joonkood.getLaoObjektid(1).size() > 0 && !variantÜhtu) : joonkood.getLaoObjektid(1).size() > 1) {
            kuvaLaoObjektideValik(joonkood, 1);
            return;
        }

        // While pinned, a scan of the same item adds its weight or quantity: 10 in the field plus
        // a scan of 5 gives 15. A different item or a zero amount only plays the warning sound,
        // and the row stays as it was.
        if (buttonPin.kasPin()) {
            if (joonkood.kasSamaKaup(model.sissetulekuRida.joonkood, model.sissetulekuRida.kaubaID)) {
                double kogus = joonkood.getKaal();
                if (kogus == 0) kogus = joonkood.getKogus();
                if (kogus > 0) {
                    try {
                        double up = editKogus.getText().toString().trim().length() > 0 ? Util.parseKogus(editKogus.getText().toString().trim()) : 0;
                        up += kogus;
                        editKogus.setText(Util.numberKogusFormat.format(up));

                        Toast.makeText(getContext(), Util.numberKogusFormat.format(kogus), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Util.hoiatusHeli();
                    }
                } else
                    Util.hoiatusHeli();
            } else {
                Util.hoiatusHeli();
                Toast.makeText(getContext(), getContext().getString(R.string.teade_erinevKaup), Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (joonkood.getLaoObjektid(2).size() > 1) {
            kuvaLaoObjektideValik(joonkood, 2);
            return;
        }

        //aadress
        laoObjekt = joonkood.getLaoObjekt(2);
        if (laoObjekt != null && model.sissetulekuRida != null) {
            editAadress.setText(laoObjekt.ID);
            return;
        }

        // A code that matches nothing goes into the visible unknown-barcode field, but only while
        // the row's own joonkood is empty.
        if (joonkood.getLaoObjektid().size() == 0 && model.sissetulekuRida != null && model.sissetulekuRida.joonkood.length() == 0 && editTundmatuJoonkood.getVisibility() == View.VISIBLE) {
            editTundmatuJoonkood.setText(joonkood.tekst);
            return;
        }

        //toode
        laoObjekt = joonkood.getLaoObjekt(1);
        // A code without an item hides the entry area through kuvaRida(null).
        if (laoObjekt == null) {
            kuvaRida(null);
            return;
        }

        //wexl + +1
        if (Seaded.kasutaja.kasWexl() && viimaneJoonkood != null && model.kasSamaKaup(joonkood)) {
            editKogus.setText("1");
            if (buttonSalvesta.isEnabled()) {
                buttonSalvesta.performClick();
                return;
            }
        }

        // The previous row supplies lisainfo for kasEstover and a fallback date for the same item.
        SissetulekuRida eelmineSissetulekurida = model.sissetulekuRida;

        model.uusSissetulekuRida(laoObjekt, joonkood);

        if (Seaded.kasutaja.kasEstover() && eelmineSissetulekurida != null) {
            model.sissetulekuRida.lisainfo = eelmineSissetulekurida.lisainfo;
        }

        // Carry-over from the last saved row of the same item. For kasBambona the partiiInfo is
        // copied even when the new row already has one.
        if (model.viimaneKaupDate != null && model.viimaneKaupDate.kaubaID.equals(model.sissetulekuRida.kaubaID)) {
            if (model.sissetulekuRida.parimEnneDate == null)
                model.sissetulekuRida.parimEnneDate = model.viimaneKaupDate.parimEnneDate;
            if (model.sissetulekuRida.lisainfo.length() == 0 && (Seaded.kasutaja.kasEstover() || Seaded.kasutaja.kasRhumveld() || Seaded.kasutaja.kasBambona()))
                model.sissetulekuRida.lisainfo = model.viimaneKaupDate.lisainfo;
            if (model.sissetulekuRida.aadress.length() == 0 && Seaded.kasutaja.kasWexl())
                model.sissetulekuRida.aadress = model.viimaneKaupDate.aadress;
            if ((model.sissetulekuRida.partiiInfo.length() == 0 && Seaded.kasutaja.kasRhumveld()) || Seaded.kasutaja.kasBambona())
                model.sissetulekuRida.partiiInfo = model.viimaneKaupDate.partiiInfo;
        } else
            model.viimaneKaupDate = null;

        // A date still missing is taken from the previous row when that row has the same kaubaID.
        // Any carried date sets parimEnneDateHoiatus, so kuvaParimEnne highlights it once.
        if (model.sissetulekuRida.parimEnneDate == null) {
            if (eelmineSissetulekurida != null && eelmineSissetulekurida.kaubaID.equals(model.sissetulekuRida.kaubaID))
                model.sissetulekuRida.parimEnneDate = eelmineSissetulekurida.parimEnneDate;

            if (model.sissetulekuRida.parimEnneDate != null) model.sissetulekuRida.parimEnneDateHoiatus = true;
        }

        kuvaRida(model.sissetulekuRida, joonkood);

    }

    private void kuvaLaoObjektideValik(Joonkood joonkood, int objektiTüüp) {
        LaoObjektiValikDialog aken = new LaoObjektiValikDialog(joonkood, objektiTüüp, joonkood.kasVariantKaup());
        // The selected object comes back through onSkänn with variantÜhtu true, so the variant
        // choice does not open again.
        aken.setListener(skänn -> onSkänn(skänn, true));
        aken.show(fragmentManager, "laoobjektivalik");
    }

    /**
     * Refreshes only the date row's visibility after the model's batch accounting has changed.
     */
    public void kuvaPartiiarvestus() {
        viewSisestus.findViewById(R.id.viewParimEnne).setVisibility(model.kasParimEnneValik() ? View.VISIBLE : View.GONE);
    }

}
