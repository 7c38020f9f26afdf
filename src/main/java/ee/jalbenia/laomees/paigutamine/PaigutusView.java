/*
 * Runs the placement form: bind fills the fields from a PaigutusViewModel, and any change to the
 * quantity, the target address, the unit spinner or the pallet picker runs sisestusMuutus, which
 * enables or disables the placement button. Quantities are kept in base units in the model and
 * shown divided by the size of the selected unit. When the placement button is pressed,
 * getSalvestusPaigutus builds a Paigutus from the inputs and the model and passes it to the
 * listener. bind must run before user input, because the watchers read the model.
 */
package ee.jalbenia.laomees.paigutamine;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.KaubaudchikAdapter;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.PinButton;
import ee.jalbenia.laomees.controls.AluseValik;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

public class PaigutusView extends BaseViewMVC {

    private TextView textNimetus, textJoonkood, textPartii, textAadress, textTeavitus;
    public EditText editSihtaadress, editKogus;
    private TextView textAegumisKpv, labelAegumisKpv;
    public PinButton buttonPin;
    private Spinner spinnerKaubaÜhikud;
    public Button buttonPaiguta;
    private Button buttonKatkesta;
    public AluseValik aluseValik;
    private View viewKogus;
    /**
     * Container around the pallet area; kuvaAluseView hides it only when no pallet code was
     * scanned and there are no pallets to choose from.
     */
    View viewAluseValik;
    /**
     * Shows a scanned pallet code; when it is shown, that code takes the place of the picker.
     */
    Chip chipAlusekood;

    /**
     * May be null; every callback checks it before calling.
     */
    PaigutusViewListener listener;
    /**
     * Null until bind; the validation and pallet methods dereference it.
     */
    PaigutusViewModel model;
    KaubaudchikAdapter adapter;


    public PaigutusView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.view_paigutus, container, false);

        findViews(rootView);

        kuvaTeavitus(null);

        // Revalidates the form on every quantity edit.
        editKogus.addTextChangedListener(textWatcher);
        aluseValik.setListener(alus -> sisestusMuutus());

        // Closing the chip drops the scanned pallet code, so kuvaAluseView shows the picker again.
        chipAlusekood.setOnCloseIconClickListener(chip -> {
            model.alusekood = null;
            kuvaAluseView();
        });

        editSihtaadress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                sisestusMuutus();
                // Runs on every keystroke, so aadressiKontroll can be requested many times while
                // an address is typed, once for each passive intermediate value.
                if (Seaded.admin.paigutamiseSihtaadressiKaubaHoiatus) {
                    Aadress aadress = new Aadress(editable.toString().trim());
                    if (aadress.kasPassiiv()) {
                        if (listener != null)
                            listener.aadressiKontroll(aadress.aadress);
                    }
                }
            }
        });

        // The pin tints the quantity area with R.color.olek; resource 0 removes the background.
        buttonPin.setListener(pin -> viewKogus.setBackgroundResource(pin ? R.color.olek : 0));

        buttonKatkesta.setOnClickListener(v -> {
            if (listener != null)
                listener.katkesta();
        });

        // The adapter holds the units for the spinner; kuvaValitudPaigutuseKaubaÜhikud refills it.
        adapter = new KaubaudchikAdapter(inflater.getContext());
        spinnerKaubaÜhikud.setAdapter(adapter);

        spinnerKaubaÜhikud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new unit changes the allowed input type and rescales the displayed quantity
                // before the form is revalidated.
                Util.setKogusInputType(editKogus, (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem());
                uuendaKogust();
                sisestusMuutus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                sisestusMuutus();
            }
        });

        // getSalvestusPaigutus can return null, and the listener then receives null.
        buttonPaiguta.setOnClickListener(v -> {
            if (listener != null)
                listener.salvestaPaigutus(getSalvestusPaigutus());
        });
    }

    private void findViews(View rootView) {
        textTeavitus = rootView.findViewById(R.id.textTeavitus);
        textNimetus = rootView.findViewById(R.id.textNimetus);
        textJoonkood = rootView.findViewById(R.id.textJoonkood);
        textPartii = rootView.findViewById(R.id.textPartii);
        textAadress = rootView.findViewById(R.id.textAadress);
        viewAluseValik = rootView.findViewById(R.id.viewAluseValik);
        aluseValik = rootView.findViewById(R.id.aluseValik);
        chipAlusekood = rootView.findViewById(R.id.chipAlusekood);
        textAegumisKpv = rootView.findViewById(R.id.textAegumisKpv);
        labelAegumisKpv = rootView.findViewById(R.id.labelAegumisKpv);
        editSihtaadress = rootView.findViewById(R.id.editSihtaadress);
        viewKogus = rootView.findViewById(R.id.viewKogus);
        editKogus = rootView.findViewById(R.id.editKogus);
        spinnerKaubaÜhikud = rootView.findViewById(R.id.spinnerKaubaÜhikud);
        buttonPin = rootView.findViewById(R.id.buttonPin);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonPaiguta = rootView.findViewById(R.id.buttonPaiguta);
    }

    public void setListener(PaigutusViewListener listener) {
        this.listener = listener;
    }

    public void bind(PaigutusViewModel model) {
        // The model is assigned first because the setText calls below fire the text watchers, and
        // those read the model.
        this.model = model;

        buttonPin.setPin(false);
        kuvaTeavitus(null);

        // Reapplies the tint so it matches the pin state after the reset.
        viewKogus.setBackgroundResource(buttonPin.kasPin() ? R.color.olek : 0);

        // Shows the base-unit quantity; once a unit is selected, uuendaKogust replaces it with the
        // quantity per unit.
        editKogus.setText(Util.numberKogusFormat.format(this.model.sisestusKogus));

        String aadress = this.model.getSihtAadress();
        editSihtaadress.setText(aadress);

        textNimetus.setText(Html.fromHtml(this.model.paigutus.kirjeldus));
        textJoonkood.setText(this.model.paigutus.joonkood);
        textPartii.setText(Html.fromHtml(this.model.paigutus.partiiInfo));
        textAadress.setText(this.model.paigutus.aadress);
        textAegumisKpv.setText(this.model.paigutus.aegumisKpv);
        // Only the label is hidden for an empty expiry date; the value view just shows empty text.
        labelAegumisKpv.setVisibility(this.model.paigutus.aegumisKpv.length() > 0 ? View.VISIBLE : View.GONE);

        // Units are loaded before the pallet area is refreshed, so the unit selection is in place
        // when the form is later validated.
        kuvaValitudPaigutuseKaubaÜhikud();
        kuvaAluseView();
    }


    /**
     * Selects the base unit, meaning the first unit whose kogus is 1; if no unit has kogus 1, the
     * first unit in the list is selected. Does nothing for a null or empty list. Passing false to
     * setSelection skips the animation.
     */
    public void kuvaPõhiÜhik() {
        if (model.kaubaÜhikud == null || model.kaubaÜhikud.size() == 0)
            return;

        for (Kaubaudchik kaubaudchik : model.kaubaÜhikud) {
            if (kaubaudchik.kogus == 1) {
                spinnerKaubaÜhikud.setSelection(adapter.getPosition(kaubaudchik), false);
                return;
            }
        }

        spinnerKaubaÜhikud.setSelection(adapter.getPosition(model.kaubaÜhikud.get(0)), false);
    }


    /**
     * A null or empty notice clears and hides the text. Any other notice animates the layout
     * change of the root view and shows the text rendered from HTML.
     */
    public void kuvaTeavitus(String Teavitus) {
        if (Teavitus != null && Teavitus.length() > 0) {
            Util.animation((ViewGroup) getRootView());
            textTeavitus.setText(Html.fromHtml(Teavitus));
            textTeavitus.setVisibility(View.VISIBLE);
        } else {
            textTeavitus.setText("");
            textTeavitus.setVisibility(View.GONE);
        }
    }


    /**
     * Refills the spinner from the model's units, using an empty list if there are none, and gives
     * the adapter the placement quantity, or 0 without a placement. A barcode without a quantity
     * selects the unit matching its item code and leaves the selection unchanged if nothing
     * matches. A barcode with a quantity selects the base unit. Without a barcode, nothing is
     * selected here.
     */
    public void kuvaValitudPaigutuseKaubaÜhikud() {
        ArrayList<Kaubaudchik> kaubaÜhikud;
        if (model.kaubaÜhikud != null)
            kaubaÜhikud = model.kaubaÜhikud;
        else
            kaubaÜhikud = new ArrayList<>();

        adapter.clear();
        adapter.addAll(kaubaÜhikud);
        adapter.notifyDataSetChanged();
        adapter.setKogus(model.paigutus != null ? model.paigutus.kogus : 0);

        if (model.joonkood != null)
            if (model.joonkood.getKogus() <= 0) {
                // kaubaühik valitakse joonkoodi kaubakoodi järgi
                for (Kaubaudchik kaubaudchik : kaubaÜhikud) {
                    if (kaubaudchik.joonkood.equals(model.joonkood.getKaubakood())) {
                        spinnerKaubaÜhikud.setSelection(adapter.getPosition(kaubaudchik), false);
                        break;
                    }
                }
            } else
                kuvaPõhiÜhik();

        // Runs in every case, after any selection made above.
        Util.spinneriVaikimisiValik(spinnerKaubaÜhikud);
    }


    /**
     * Converts the base-unit quantity into the selected unit. For example, sisestusKogus 24 with a
     * unit of 6 gives 4 before the unit correction. A missing unit or a unit size of 0 leaves the
     * field unchanged, which avoids an infinite or NaN result.
     */
    private void uuendaKogust() {
        Kaubaudchik kaubaudchik = (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem();
        if (kaubaudchik == null || kaubaudchik.kogus == 0)
            return;

        double kütusekogus = model.sisestusKogus / kaubaudchik.kogus;
        kütusekogus = Util.ühikugaKorrigeeritudKogus(kütusekogus, kaubaudchik);
        editKogus.setText(Util.numberKogusFormat.format(kütusekogus));

        // Selecting the text and focusing the field lets the next typing replace the value.
        editKogus.selectAll();
        editKogus.requestFocus();
    }


    /**
     * The placement button is enabled only when the quantity parses, the target address is not
     * blank, a unit is selected and the model accepts the pallet choice. The parsed value itself
     * is not checked, so "0" passes here, but getSalvestusPaigutus later rejects it.
     */
    private void sisestusMuutus() {
        boolean kogusKorras = true;
        try {
            double kogus = Util.parseKogus(editKogus.getText().toString());
        } catch (Exception e) {
            kogusKorras = false;
        }
        boolean õige = (kogusKorras && editSihtaadress.getText().toString().trim().length() > 0);
        if (õige)
            õige = spinnerKaubaÜhikud.getSelectedItem() != null;
        õige &= model.kasAadressiAluseValikKorras(aluseValik.getValitudAlus());
        buttonPaiguta.setEnabled(õige);
    }



    /**
     * Returns null when no unit is selected, when the source or target address is empty, or when
     * the computed quantity is 0. If parsing fails, kogus keeps the value set by new Paigutus().
     * Only one of uusAlusekood and aadressiAlus is set, and a scanned pallet code takes precedence
     * over the picker.
     */
    protected Paigutus getSalvestusPaigutus() {

        Kaubaudchik kaubaudchik = (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem();
        if (kaubaudchik == null)
            return null;

        Paigutus paigutus = new Paigutus();
        paigutus.partiiID = model.paigutus.partiiID;
        paigutus.aadress = model.paigutus.aadress;
        paigutus.sihtAadress = editSihtaadress.getText().toString().trim();
        paigutus.kaubaID = model.paigutus.kaubaID;
        if (model.alusekood != null)
            paigutus.uusAlusekood = model.alusekood;
        else
            paigutus.aadressiAlus = aluseValik.getValitudAlus();
        try {
            paigutus.kogus = getKogus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (paigutus.aadress.length() > 0 && paigutus.sihtAadress.length() > 0 && paigutus.kogus != 0)
            return paigutus;

        return null;
    }


    /**
     * Multiplies the typed number by the unit size, so 4 in a unit of 6 gives 24 base units.
     * Throws if the text does not parse. A unit must be selected; getSalvestusPaigutus checks this
     * before calling.
     */
    public double getKogus() throws Exception {
        Kaubaudchik kaubaudchik = (Kaubaudchik)spinnerKaubaÜhikud.getSelectedItem();
        double kogus = Util.parseKogus(editKogus.getText().toString());
        return kogus * kaubaudchik.kogus;
    }


    /**
     * Watcher for the quantity field only; the target address field has its own watcher, which
     * also checks the address.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            sisestusMuutus();
        }
    };


    /**
     * Fills the picker, then preselects the pallet named in the barcode when pallet selection is
     * mandatory. It then refreshes visibility and validation, so the form state matches the new
     * list.
     */
    public void bindAlusteValik(ArrayList<Alus> alused) {

        aluseValik.bind(alused);

        if (model.joonkood != null) {
            LaoObjekt alusInfo = model.joonkood.getLaoObjekt(3);
            if (alusInfo != null && model.kasAluseValikKohustuslik()) {
                valiAlus(alusInfo.ID);
            }
        }

        kuvaAluseView();
        sisestusMuutus();
    }


    /**
     * Searches model.alusteValik by ID and passes that index to the picker, so the picker must
     * hold the same list in the same order. Returns whether a matching pallet was found.
     */
    public boolean valiAlus(String aluseID) {
        for (Alus alus : model.alusteValik) {
            if (alus.ID.equals(aluseID)) {
                aluseValik.valiAlus(model.alusteValik.indexOf(alus));
                return true;
            }
        }
        return false;
    }


    /**
     * With a scanned code, the chip is shown and the picker is hidden. Without one, the picker is
     * shown only when the list is not empty.
     */
    public void kuvaAluseView() {
        chipAlusekood.setText(model.alusekood);
        chipAlusekood.setVisibility(model.alusekood != null ? View.VISIBLE : View.GONE);

        aluseValik.setVisibility(model.alusekood == null && model.alusteValik.size() > 0 ? View.VISIBLE : View.GONE);
        viewAluseValik.setVisibility(model.alusekood == null && model.alusteValik.size() <= 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * salvestaPaigutus receives the built placement or null, katkesta is called on cancel, and
     * aadressiKontroll is called with a passive target address.
     */
    interface PaigutusViewListener {
        void salvestaPaigutus(Paigutus paigutus);
        void katkesta();
        void aadressiKontroll(String aadress);
    }
}
