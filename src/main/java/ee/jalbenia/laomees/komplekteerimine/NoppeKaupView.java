/*
 * An Android screen for picking one order line. It inflates a layout, shows the line's document,
 * name, barcode and ordered, picked and remaining quantities, and lets the user choose a unit, a
 * batch, a printer and a problem while typing a quantity. bindViewModel copies a model into the
 * widgets. Each widget event either updates the model and redraws locally, or is handed to the
 * listener, which does the saving, cancelling, commenting and locking. sisestusMuutus is the
 * shared re-check run after quantity, unit, batch and printer changes, and it decides whether the
 * pick button is enabled. The handlers read the model without null checks, so bindViewModel must
 * run before any of them fire.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.FotodView;
import ee.jalbenia.laomees.controls.KaubaudchikuValik;
import ee.jalbenia.laomees.controls.PrinteriValik;
import ee.jalbenia.laomees.controls.ProbleemiValik;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppePartii;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.data.Probleem;

import java.util.ArrayList;

public class NoppeKaupView extends BaseViewMVC {

    NoppeKaupViewModel model;
    NoppeKaupViewListener listener;

    private TextView textDokument, textNimetus, textSeeriaNr, textJoonkood,
            textKogusTellitud, textKogusKomplekteeritud, textKogusVeelVaja,
            textTellitudÜhik, textKomplekteeritudÜhik;
    public TextView textKommentaar;
    public EditText editKogus;
    public Spinner spinnerNoppePartiid;
    public KaubaudchikuValik ühikuValik;
    public Button buttonKomplekteeri;
    public ProbleemiValik probleemiValik;
    public PrinteriValik printeriValik;
    public FotodView fotodView;
    Context context;
    private ImageButton buttonAsenda, buttonLukusta, buttonEtikett, buttonPrinter, buttonKommentaar;
    CheckBox checkKleebitamisele;
    private Button buttonKatkesta;
    NoppePartiiAdapter partiidAdapter;
    public View viewRoot;
    /**
     * These three fields hold the name field's style as inflated, so bindViewModel can restore it
     * after a long name switched it to tekst2.
     */
    private float nimetusTekstiSuurus;
    private ColorStateList nimetusTekstiVärv;
    private Typeface nimetusKiri;

    public interface NoppeKaupViewListener {
        void noppeProbleemValitud(Probleem probleem);

        void asendusPartiid();

        void katkesta();

        void kommentaar();

        void salvesta();

        void partiiMuutus(NoppePartii partii);

        void setLukustatud(boolean lukustatud);
    }

    /**
     * The root starts invisible and is shown by the first bindViewModel, so the user never sees
     * unbound widgets.
     */
    public NoppeKaupView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_noppekaup, parent, false);
        findViews(rootView);
        nimetusTekstiSuurus = textNimetus.getTextSize();
        nimetusTekstiVärv = textNimetus.getTextColors();
        nimetusKiri = textNimetus.getTypeface();
        rootView.setVisibility(View.INVISIBLE);
        editKogus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This also fires on programmatic setText calls, such as default quantities and
                // clearing, so validation follows every change of the field, not just typing.
                sisestusMuutus();
            }
        });

        editKogus.setOnKeyListener((v, keyCode, event) -> {
            // Any event other than the release of Enter returns false and gets default handling.
            // Enter saves only when the pick button is enabled, the same gate as a click, and the
            // release is consumed either way.
            if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_ENTER)
                return false;
            // kogus sisestatud
            if (buttonKomplekteeri.isEnabled() && listener != null)
                listener.salvesta();
            return true;
        });

        ühikuValik.setListener(new KaubaudchikuValik.KaubaudchikuValikListener() {
            @Override
            public void kuvatud(ArrayList<Kaubaudchik> ühikud) {
            }

            @Override
            public void valikMuutus() {
                Util.setKogusInputType(editKogus, ühikuValik.getValitudÜhik());
                // The model's unit is synced before kuvaVaikimisiKogus so the default quantity is
                // computed for the newly chosen unit. The lock button is re-evaluated after the
                // sync, because kasLukustatav reads the model.
                model.valitudÜhik = ühikuValik.getValitudÜhik();
                kuvaVaikimisiKogus();
                buttonLukusta.setVisibility(model.kasLukustatav() ? View.VISIBLE : View.GONE);
            }
        });

        partiidAdapter = new NoppePartiiAdapter(inflater.getContext());
        spinnerNoppePartiid.setAdapter(partiidAdapter);
        // INVISIBLE rather than GONE keeps the photo area's space in the layout.
        fotodView.setVisibility(Seaded.kasSaabPildistada() ? View.VISIBLE : View.INVISIBLE);

        probleemiValik.setListener(probleem -> {
            if (listener != null)
                listener.noppeProbleemValitud(probleem);
        });

        buttonAsenda.setOnClickListener(view -> {
            if (listener != null)
                listener.asendusPartiid();
        });

        buttonLukusta.setOnClickListener(view -> {
            // Only the listener is asked to flip the lock; model.lukustatud and the pin icon
            // change here only once kuvaNupud runs afterwards.
            if (listener != null)
                listener.setLukustatud(!model.lukustatud);
        });

        buttonEtikett.setOnClickListener(view -> {
            // Label-reading mode is toggled locally, with no listener call.
            setEtiketileLugemine(!model.etiketileLugemine);
        });

        buttonPrinter.setOnClickListener(view -> {
            printeriValik.setVisibility(printeriValik.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // The printer used last for the object ID "etikett" is preselected.
        PrintInfo info = new PrintInfo();
        info.objektID = "etikett";
        printeriValik.setValitudPrinter(Olekud.getViimatiKasutatudPrinter(info, context));
        // Choosing a printer re-runs sisestusMuutus because the pick button's state depends on the
        // selected printer.
        printeriValik.setListener(objekt -> sisestusMuutus());

        buttonKommentaar.setOnClickListener(view -> {
            if (listener != null)
                listener.kommentaar();
        });

        buttonKatkesta.setOnClickListener(view -> {
            if (listener != null)
                listener.katkesta();
        });

        buttonKomplekteeri.setOnClickListener(view -> {
            if (listener != null)
                listener.salvesta();
        });
    }

    private void findViews(View rootView) {
        textDokument = rootView.findViewById(R.id.textDokument);
        textNimetus = rootView.findViewById(R.id.textNimetus);
        textJoonkood = rootView.findViewById(R.id.textJoonkood);
        textSeeriaNr = rootView.findViewById(R.id.textSeeriaNr);
        textKogusTellitud = rootView.findViewById(R.id.textKogusTellitud);
        textKogusKomplekteeritud = rootView.findViewById(R.id.textKogusKomplekteeritud);
        textKogusVeelVaja = rootView.findViewById(R.id.textKogusVeelVaja);
        textTellitudÜhik = rootView.findViewById(R.id.textTellitudÜhik);
        textKomplekteeritudÜhik = rootView.findViewById(R.id.textKomplekteeritudÜhik);
        spinnerNoppePartiid = rootView.findViewById(R.id.spinnerNoppePartiid);
        ühikuValik = rootView.findViewById(R.id.ühikuValik);
        editKogus = rootView.findViewById(R.id.editKogus);
        textKommentaar = rootView.findViewById(R.id.textKommentaar);
        checkKleebitamisele = rootView.findViewById(R.id.checkKleebistamisele);
        fotodView = rootView.findViewById(R.id.fotodView);
        probleemiValik = rootView.findViewById(R.id.probleemiValik);
        buttonAsenda = rootView.findViewById(R.id.buttonAsendus);
        buttonLukusta = rootView.findViewById(R.id.buttonLukusta);
        buttonEtikett = rootView.findViewById(R.id.buttonEtikett);
        buttonPrinter = rootView.findViewById(R.id.buttonPrinter);
        buttonKommentaar = rootView.findViewById(R.id.buttonKommentaar);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonKomplekteeri = rootView.findViewById(R.id.buttonKomplekteeri);
        printeriValik = rootView.findViewById(R.id.printeriValik);
        viewRoot = rootView.findViewById(R.id.viewRoot);
    }

    public void setListener(NoppeKaupViewListener listener) {
        this.listener = listener;
    }

    /**
     * This can be called again for each new line: it resets the name style, clears the quantity,
     * reloads units and batches, hides the printer picker and clears photos. With a null rida, the
     * line fields show empty text and quantity entry stays enabled.
     */
    public void bindViewModel(NoppeKaupViewModel model) {
        this.model = model;
        textDokument.setText(model.dokNimetus);
        textDokument.setVisibility(model.dokNimetus != null ? View.VISIBLE : View.GONE);
        textNimetus.setText(model.rida != null ? Html.fromHtml(model.rida.nimetus) : "");
        // This restores the saved size, color and typeface, undoing a tekst2 appearance left by a
        // previous long name.
        textNimetus.setTextSize(TypedValue.COMPLEX_UNIT_PX, nimetusTekstiSuurus);
        textNimetus.setTextColor(nimetusTekstiVärv);
        textNimetus.setTypeface(nimetusKiri);
        if (Seaded.kasutaja.kasEstover())
            textNimetus.post(() -> {
                if (textNimetus.getLineCount() > 2) {
                    textNimetus.setTextAppearance(context, R.style.tekst2);
                }
            });
        kuvaSeeriaNr(model.seeriaNr);
        textJoonkood.setText(model.rida != null ? model.rida.joonkood : "");
        textKogusTellitud.setText(Util.numberKogusFormat.format(model.getKogusTellitud()));
        textKogusKomplekteeritud.setText(Util.numberKogusFormat.format(model.getKogusKomplekteeritud()));
        textTellitudÜhik.setText(model.getKuvaÜhik());
        textKomplekteeritudÜhik.setText(model.getKuvaÜhik());
        // For example, 10 needed and 4 picked shows 6. sisestusMuutus later overwrites this with
        // the model's figure for the chosen batch and unit.
        textKogusVeelVaja.setText(model.rida != null ? Util.numberKogusFormat.format(model.rida.kogusVaja - model.rida.kogusKomplekteeritud) : "");
        // The field is cleared first; the unit and batch loading below then fill in the default
        // quantity.
        editKogus.setText("");
        ühikuValik.kuvaÜhikud(model.getKaubaÜhikud(), model.joonkood, model.rida != null ? model.rida.kogusVaja : 0, model.valitudÜhik);
        kuvaNoppePartiid(false);
        buttonLukusta.setVisibility(model.kasLukustatav() ? View.VISIBLE : View.GONE);
        buttonEtikett.setVisibility(Seaded.kasutaja.kasEstover() ? View.VISIBLE : View.GONE);
        printeriValik.setVisibility(View.GONE);
        probleemiValik.setProbleem(model.rida != null ? model.rida.probleem : "");
        fotodView.kustuta();
        kuvaKommentaar();
        buttonKommentaar.setVisibility(Seaded.kasutaja.kasPrime() ? View.VISIBLE : View.GONE);
        checkKleebitamisele.setVisibility(Seaded.kasutaja.kasSalome() ? View.VISIBLE : View.GONE);
        // A line whose quantity is locked cannot have its quantity edited.
        editKogus.setEnabled(model.rida == null || !model.rida.kogusLukus);
        kuvaNupud();
        if (rootView.getVisibility() == View.INVISIBLE)
            rootView.setVisibility(View.VISIBLE);
    }

    /**
     * kasKoik is passed to the model to choose which batches are listed.
     */
    public void kuvaNoppePartiid(boolean kasKoik) {
        // The listener is detached so that clearing, refilling and the default selection do not
        // run the user-choice branch. It is reattached in a posted task, after the spinner has
        // handled the default selection.
        spinnerNoppePartiid.setOnItemSelectedListener(null);
        partiidAdapter.clear();
        partiidAdapter.addAll(model.getNoppePartiid(kasKoik));
        partiidAdapter.notifyDataSetChanged();
        Util.spinneriVaikimisiValik(spinnerNoppePartiid);
        spinnerNoppePartiid.post(() -> {
            spinnerNoppePartiid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   // Listener pannakse peale alles pärast vaikimisi valikut
                @Override   // Kasutaja valis partii
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a batch unlocks, except for Estover users.
                    if (!Seaded.kasutaja.kasEstover())
                        if (listener != null)
                            listener.setLukustatud(false);
                    kuvaVaikimisiKogus();
                    if (listener != null)
                        listener.partiiMuutus(getValitudPartii());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The default quantity is filled once here, because the detached listener did not do
            // it for the default batch.
            kuvaVaikimisiKogus();
        });
        // This reads the default batch synchronously. For Wexl users, an address that was not
        // recognized for that batch releases the lock.
        if (Seaded.kasutaja.kasWexl() && !model.kasAadressTuvastatud(getValitudPartii()))
            if (listener != null)
                listener.setLukustatud(false);
    }

    public NoppePartii getValitudPartii() {
        // Returns null while the spinner has no items.
        return (NoppePartii) spinnerNoppePartiid.getSelectedItem();
    }

    /**
     * Selecting without animation still reaches the item listener once it is attached, so
     * partiiMuutus follows.
     */
    public void valiPartii(NoppePartii partii) {
        NoppePartiiAdapter partiidAdapter = (NoppePartiiAdapter) spinnerNoppePartiid.getAdapter();
        if (partiidAdapter != null && partii != null)
            spinnerNoppePartiid.setSelection(partiidAdapter.getPosition(partii), false);
    }

    private void kuvaVaikimisiKogus() {
        // Returning here also skips sisestusMuutus, so the field keeps whatever it holds.
        if (model.joonkood != null && model.joonkood.getKaal() > 0)
            return; // kaaluga joonkoodi puhul vaikimisi kogust ei kuvata
        double vaikimisiKogus = model.getVaikimisiKogus(getValitudPartii(), ühikuValik.getValitudÜhik());
        // A zero default leaves the field empty instead of showing 0. selectAll lets the first
        // keystroke replace the default. setText already triggers sisestusMuutus through the text
        // watcher, so the call below runs it a second time.
        editKogus.setText((vaikimisiKogus != 0 ? Util.numberKogusFormat.format(vaikimisiKogus) : "") + "");
        editKogus.selectAll();
        sisestusMuutus();
    }

    /**
     * The quantity counts as valid only when parseKogus does not throw and a unit is selected. The
     * button also needs model.kasSaabKomplekteerida to approve the current batch and printer.
     */
    public void sisestusMuutus() {
        boolean kaubaÜhikOk = false, kogusKorras = true;
        try {
            Util.parseKogus(editKogus.getText().toString());
        } catch (Exception e) {
            kogusKorras = false;
        }
        Kaubaudchik valitudÜhik = ühikuValik.getValitudÜhik();
        kaubaÜhikOk = valitudÜhik != null;
        kogusKorras &= kaubaÜhikOk;
        textKogusVeelVaja.setText(Util.numberKogusFormat.format(model.getKogusVeelVaja(getValitudPartii(), valitudÜhik)));
        if (model.rida != null) {
            // When the goods are recognized, the name is redrawn with the accent1 color; otherwise
            // it gets 0.
            textNimetus.setText(Util.fromHtml(model.rida.nimetus, model.kasKaupTuvastatud() ? context.getResources().getColor(R.color.accent1) : 0));
            model.setTuvastatudAadress(model.tuvastatudAadress);
            // This redraws the batch rows so they reflect the model's current state.
            partiidAdapter.notifyDataSetChanged();
        }
        buttonKomplekteeri.setEnabled(kogusKorras && model.kasSaabKomplekteerida(getValitudPartii(), printeriValik.getValitudPrinter()));
        // Focus always returns to the quantity field. The soft keyboard is shown only when there
        // is no hardware keyboard and the user is not a Svensky user.
        if (!editKogus.hasFocus()) {
            editKogus.requestFocus();
            if (!Util.kasRiistvaralineKlaviatuur(context) && !Seaded.kasutaja.kasSvensky())
                Util.kuvaKlaviatuur(editKogus, context);
        }
    }

    /**
     * A null series or an empty ID hides the field.
     */
    public void kuvaSeeriaNr(LaoObjekt seeria) {
        String seeriaNr = seeria != null ? seeria.ID : "";
        textSeeriaNr.setText(seeriaNr);
        textSeeriaNr.setVisibility(seeriaNr.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lock and label buttons share the pin/pinoff icons. Label-reading mode shows the printer
     * button and hides both the problem picker and the replace button.
     */
    public void kuvaNupud() {
        buttonLukusta.setImageResource(model.lukustatud ? R.drawable.ic_pin : R.drawable.ic_pinoff);
        buttonEtikett.setImageResource(model.etiketileLugemine ? R.drawable.ic_pin : R.drawable.ic_pinoff);
        buttonPrinter.setVisibility(model.etiketileLugemine ? View.VISIBLE : View.GONE);
        probleemiValik.setVisibility(model.etiketileLugemine ? View.GONE : View.VISIBLE);
        buttonAsenda.setVisibility(model.rida != null && model.rida.asendatav && !model.etiketileLugemine ? View.VISIBLE : View.GONE);
    }

    /**
     * Label-reading mode freezes unit and batch choice and tints the quantity area with the olek
     * color. It collapses the printer picker in both directions.
     */
    private void setEtiketileLugemine(boolean etiketileLugemine) {
        model.etiketileLugemine = etiketileLugemine;
        ühikuValik.setEnabled(!model.etiketileLugemine);
        spinnerNoppePartiid.setEnabled(!model.etiketileLugemine);
        getRootView().findViewById(R.id.viewKogus).setBackgroundResource(model.etiketileLugemine ? R.color.olek : 0);
        printeriValik.setVisibility(View.GONE);
        kuvaNupud();
    }

    /**
     * This throws whatever parseKogus throws for bad text. When the pick button is enabled, the
     * current text has already passed this same parse in sisestusMuutus.
     */
    public double getKogus() throws Exception {
        return Util.parseKogus(editKogus.getText().toString());
    }

    /**
     * Null clears the field. The text watcher then re-runs sisestusMuutus.
     */
    public void kuvaKogus(Double kogus) {
        editKogus.setText(kogus != null ? Util.numberKogusFormat.format(kogus) : "");
        editKogus.selectAll();
    }

    /**
     * model.kommentaar must not be null. The parent is animated before the text changes, and only
     * for a non-empty comment. The comment is visible only to Prime users.
     */
    public void kuvaKommentaar() {
        if (model.kommentaar.length() > 0)
            Util.animation((ViewGroup) textKommentaar.getParent());
        textKommentaar.setText(model.kommentaar);
        textKommentaar.setVisibility(Seaded.kasutaja.kasPrime() && model.kommentaar.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
