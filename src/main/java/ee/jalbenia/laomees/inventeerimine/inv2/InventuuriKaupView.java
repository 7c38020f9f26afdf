/*
 * Shows one item's details and collects its counted quantity, unit, multiplier, address and
 * pallet. The content stays invisible until kuvaKaup fills it from a model; kuvaKaup must run
 * before kuvaÜhikud and kuvaSkännitudKogus, which read that model. Changing the unit rewrites the
 * quantity and the multiplier field. Every edit re-runs sisestusMuutus, which enables the save
 * button. Save stores the chosen unit in the model's static field and then calls the listener,
 * which reads the inputs through getKordaja and getAadress.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.PinButton;
import ee.jalbenia.laomees.controls.KaubaudchikuValik;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

/**
 * inventeeritava kauba koguse ja aadressi sisestamine
 */

public class InventuuriKaupView extends BaseViewMVC {
    /**
     * Assigned only in kuvaKaup; until then it is null.
     */
    InventuuriKaupModel model;
    Context context;
    private EditText editAadress;
    private EditText editKordaja;
    private Button buttonKatkesta;
    public Button buttonSalvesta;
    private TextView textNimetus;
    private TextView textJoonkood;
    private TextView textParimenne; //parim enne kuupäev
    private TextView textPartii;
    /** sisu peidetakse/kuvatakse vaates */
    private View viewSisu;
    /** kogus muutmisel taustavärv */
    public PinButton buttonPin;
    public EditText editKogus;
    public EditText editAlus;
    private View viewKogus;
    public KaubaudchikuValik ühikuValik;
    /** parim enne kuva */
    private View viewParimenne;
    private View viewPartii;

    public interface InventuuriKaupViewListener {
        void salvesta();
        void katkesta();
    }

    InventuuriKaupViewListener listener = null;
    public void setListener(InventuuriKaupViewListener l) {
        listener = l;
    }


    public InventuuriKaupView(LayoutInflater inflater,
                              ViewGroup parent) {
        this.context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_inventuuri_kaup_2, parent, false);
        findViews(rootView);

        // Kept hidden until the first kuvaKaup call makes it visible, so empty fields are never
        // shown.
        viewSisu.setVisibility(View.INVISIBLE);

        ühikuValik.setListener(new KaubaudchikuValik.KaubaudchikuValikListener() {
            @Override
            public void kuvatud(ArrayList<Kaubaudchik> kaubaÜhikud) {
            }

            @Override
            public void valikMuutus() {
                // The steps run in this order: put in the scanned weight or count that suits the
                // new unit, set the keyboard type for that unit, convert the quantity and refresh
                // the multiplier, then re-check whether saving is allowed.
                Kaubaudchik k = ühikuValik.getValitudÜhik();
                kuvaSkännitudKogus();
                Util.setKogusInputType(editKogus, k);
                uuendaKogus();
                sisestusMuutus();
            }
        });

        editKogus.addTextChangedListener(sisestusTextWatcher);
        editAadress.addTextChangedListener(sisestusTextWatcher);

        // A pinned state highlights the quantity area with the status colour; unpinning clears it.
        buttonPin.setListener(pin -> {
            viewKogus.setBackgroundResource(pin? R.color.olek : 0);
        });

        buttonKatkesta.setOnClickListener(view -> {
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
            if (listener != null) listener.katkesta();
        });

        buttonSalvesta.setOnClickListener(view -> {
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
            // Remembered on the model class so the next item opened preselects the same unit.
            model.valitudÜhik = ühikuValik.getValitudÜhik();
            if (listener != null) listener.salvesta();
        });

    }

    TextWatcher sisestusTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit of quantity or address re-evaluates the save button.
            sisestusMuutus();
        }
    };

    /**
     * korrigeerin koguse, mis uuele ühikukoodile vastab
     */
    private void uuendaKogus() {
        // If the quantity text is empty or does not parse, the exception is swallowed and the text
        // stays as it was; the multiplier below is still refreshed.
        try {
            Double k = Util.parseKogus(editKogus.getText().toString()) ;
            k = Util.ühikugaKorrigeeritudKogus(k, ühikuValik.getValitudÜhik());
            editKogus.setText(Util.numberKogusFormat.format(k));
            editKogus.requestFocus();
            editKogus.selectAll();
        } catch (Exception ex) {
        }
        Kaubaudchik k = ühikuValik.getValitudÜhik();
        // k is dereferenced only when kasKordajaSisestus is true, and that method already returns
        // false for a null unit; otherwise the field is blanked and disabled.
        editKordaja.setText(kasKordajaSisestus() ? Util.numberKogusFormat.format(k.kogus) : "");
        editKordaja.setEnabled(kasKordajaSisestus());
    }

    private void findViews(View v) {
        viewSisu = v.findViewById(R.id.viewSisu);
        textNimetus = v.findViewById(R.id.textNimetus);
        textJoonkood = v.findViewById(R.id.textJoonkood);
        viewParimenne = v.findViewById(R.id.viewParimEnne);
        textParimenne = v.findViewById(R.id.textParimEnne);
        viewPartii = v.findViewById(R.id.viewPartii);
        textPartii = v.findViewById(R.id.textPartii);
        ühikuValik = v.findViewById(R.id.ühikuValik);
        viewKogus = v.findViewById(R.id.viewKogus);
        editKogus = v.findViewById(R.id.editKogus);
        editKordaja = v.findViewById(R.id.editKordaja);
        editAadress = v.findViewById(R.id.editAadress);
        editAlus = v.findViewById(R.id.editAlus);
        buttonPin = v.findViewById(R.id.buttonPin);
        buttonKatkesta = v.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = v.findViewById(R.id.buttonSalvesta);
    }

    /**
     * kuvan kauba andmed vaates
     */
    public void kuvaKaup(InventuuriKaupModel model) {
        this.model = model;

        buttonPin.setPin(false);

        textNimetus.setText(model.kaup.nimetus);
        textJoonkood.setText(model.kaup.joonkood);

        textParimenne.setText(model.partii.parimEnne);
        // The best-before row is hidden when the value is blank after trimming; the value must not
        // be null.
        viewParimenne.setVisibility(
                model.partii.parimEnne.trim().length() > 0
                        ? View.VISIBLE
                        : View.GONE
        );
        textPartii.setText(model.partii.info);
        viewPartii.setVisibility(
                model.partii.info.trim().length() > 0
                        ? View.VISIBLE
                        : View.GONE
        );

        // Prefilled with the pallet's quantity when a pallet with a non-zero quantity is known;
        // for example, a pallet quantity of 0 leaves the field empty.
        editKogus.setText((model.alusObjekt != null
                    && model.alusObjekt.alus != null
                    && model.alusObjekt.alus.kogus != 0
                ) ? Util.numberKogusFormat.format(model.alusObjekt.alus.kogus)
                : ""
        );
        viewKogus.setBackgroundResource(buttonPin.kasPin() ?  R.color.olek:0);

        // Address precedence: a non-empty pallet address wins, then paramAadress, then an empty
        // string. A pallet address "A1" replaces a paramAadress of "B2".
        String aadress = model.paramAadress != null ? model.paramAadress : "";
        aadress = (model.alusObjekt != null
                && model.alusObjekt.alus != null
                && model.alusObjekt.alus.aadress.length() > 0
        ) ? model.alusObjekt.alus.aadress
            : aadress;
        editAadress.setText(aadress);
        // With address detection on, the field is disabled, and sisestusMuutus then keeps save
        // disabled until kuvaSkännitudAadress enables it after a scan.
        editAadress.setEnabled(!Seaded.kasutaja.inventuuriAadressiTuvastus);
        // Called after both fields are filled, so the button reflects the prefilled values.
        sisestusMuutus();

        editAlus.setText(model.alusObjekt != null ? model.alusObjekt.ID : "");
        // The pallet input row is shown only when the admin setting allows pallet entry.
        rootView.findViewById(R.id.inputAlus)
                .setVisibility(
                        Seaded.admin.inventuuriAluseSisestus
                                ? View.VISIBLE
                                : View.GONE
                );

        rootView.findViewById(R.id.viewKordaja).setVisibility(model.kasKordajaKuva() ? View.VISIBLE : View.GONE);
        if(viewSisu.getVisibility() == View.INVISIBLE) {
            viewSisu.setVisibility(View.VISIBLE);
        }
        // Focus goes to the quantity so the user can type at once.
        editKogus.requestFocus();
    }

    private void sisestusMuutus() {
        // Save is enabled only when the quantity parses, the trimmed address is non-empty and the
        // address field is enabled.
        boolean koguOK = false;
        try {

            // kontrollin koguse sisestusi
            Util.parseKogus(editKogus.getText().toString());
            koguOK = true;
        } catch (Exception ex) {

        }
        boolean lubatud = koguOK && editAadress.getText().toString().trim().length() > 0 && editAadress.isEnabled();
        buttonSalvesta.setEnabled(lubatud);
    }


    /**
     * triibikoodiga on sisestusväli aktiveeritud
     */
    public void kuvaSkännitudAadress(LaoObjekt objekt) {
        // The field is enabled before the text is set because the text change fires
        // sisestusMuutus, which checks isEnabled; in the other order save would stay disabled.
        editAadress.setEnabled(true);
        editAadress.setText(objekt.ID);
    }

    public boolean kasKordajaSisestus() {
        Kaubaudchik k = ühikuValik.getValitudÜhik();
        if(k == null) { return false; }

        // Multiplier input is offered only for a unit holding more than one piece, not for units
        // with decimals, and only when the user setting shows it.
        boolean kordaja = k.kogus > 1;
        return model.kasKordajaKuva() && !k.kasKomakohagaÜhik() && kordaja;
    }

    /**
     * kauba korrigeeritud ühiku koguse kordaja
     */
    public double getKordaja() {
        // Returns 0 when the multiplier field is blank or does not parse.
        double kordaja = 0;
        try {
            kordaja = Util.parseKogus(editKordaja.getText().toString()) ;
        } catch (Exception ex) {
        }
        return kordaja;
    }

    public String getAadress() {
        return editAadress.getText().toString().trim();
    }

    public void alustaOotamist() {
        alustaOotamist(viewSisu);
    }

    public void lõpetaOotamine() {
        lõpetaOotamine(viewSisu);
    }

    public void kuvaÜhikud() {
        ühikuValik.kuvaÜhikud(model.kaubaÜhikud, model.paramJoonkood);
        // Matches the remembered unit by Nimetus; nothing is selected from memory before the first
        // save.
        if(model.valitudÜhik != null) {
            ühikuValik.valiÜhik(model.valitudÜhik.Nimetus);
        }
    }

    public void kuvaSkännitudKogus() {
        // Expects a selected unit. A weight unit with a scanned weight shows the weight; otherwise
        // any scanned count is shown; with neither, the text is left unchanged.
        if(ühikuValik.getValitudÜhik().kasKaaluÜhik() && model.skännitudKaal != null) {
            editKogus.setText(Util.numberKogusFormat.format(model.skännitudKaal));
        } else if (model.skännitudKogus != null) {
            editKogus.setText(Util.numberKogusFormat.format(model.skännitudKogus));
        }
    }
}
