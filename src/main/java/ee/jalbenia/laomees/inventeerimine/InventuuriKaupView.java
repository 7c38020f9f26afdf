/*
 * Shows one inventory row for counting and collects the counted quantity, unit, multiplier and
 * storage address before saving. A controller calls kuvaRida with a model, then kuvaÜhikud to fill
 * the unit selector. From then on, every edit of quantity or address and every unit change runs
 * sisestusMuutus, which enables Save and recomputes the remaining quantity. Cancel and Save only
 * hide the keyboard and call the listener. Save also stores the chosen unit in a static field, so
 * the next row preselects the same unit.
 */
package ee.jalbenia.laomees.inventeerimine;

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
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class InventuuriKaupView extends BaseViewMVC {
    public interface InventuuriKaupViewListener {
        void katkesta();
        void salvesta();
    }
    private View viewSisu;
    private TextView textNimetus, textJoonkood, textParimenne;
    private TextView textKogusLoetud, textKogusVaja, textKogusVeelVaja;
    private View viewParimenne, viewKogusVaja, viewVajaVeel;
    public KaubaudchikuValik ühikuValik;
    private View viewKogus;
    public EditText editKogus, editAlus;
    private EditText editKordaja, editAadress;
    public PinButton buttonPin;
    private Button buttonKatkesta;
    public Button buttonSalvesta;
    Context context;
    /**
     * Set by kuvaRida; the unit listener and sisestusMuutus read it, so they rely on kuvaRida
     * having run first.
     */
    InventuuriKaupModel model;
    /**
     * Stays null until setListener is called; the buttons check for null before calling it.
     */
    InventuuriKaupViewListener listener = null;

    public InventuuriKaupView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();

        rootView = inflater.inflate(R.layout.view_inventuuri_kaup, parent, false);

        findViews(rootView);

        // Content stays hidden until kuvaRida has filled it for the first time.
        viewSisu.setVisibility(View.INVISIBLE);
        ühikuValik.setListener(new KaubaudchikuValik.KaubaudchikuValikListener() {
            @Override
            public void valikMuutus() {
                Kaubaudchik ühik = ühikuValik.getValitudÜhik();
                // With a weight unit the field takes the scanned weight, otherwise the scanned
                // count; if the matching value is null, the typed quantity is kept.
                if (ühik.kasKaaluÜhik()) {
                    if (model.skännitudKaal != null)
                        editKogus.setText(Util.numberKogusFormat.format(model.skännitudKaal));
                } else if (model.skännitudKogus != null) {
                    editKogus.setText(Util.numberKogusFormat.format(model.skännitudKogus));
                }
                Util.setKogusInputType(editKogus, ühik);
                // Reformats the quantity and refreshes the multiplier for the new unit.
                // sisestusMuutus then recomputes the remaining quantity in that unit.
                uuendaKogus();
                sisestusMuutus();
            }

            @Override
            public void kuvatud(ArrayList<Kaubaudchik> ühikud) {
            }
        });
        editKogus.addTextChangedListener(sisestusTextWatcher);
        editAadress.addTextChangedListener(sisestusTextWatcher);
        buttonPin.setListener(kasPin -> {
            // Highlights the quantity area while pinned; resource 0 removes the background.
            viewKogus.setBackgroundResource(kasPin ? R.color.olek : 0);
        });
        buttonKatkesta.setOnClickListener(view -> {
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
            if (listener != null)
                listener.katkesta();
        });
        buttonSalvesta.setOnClickListener(view -> {
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
            // Kept in a static field so kuvaÜhikud can reselect this unit by name for the next
            // row.
            InventuuriKaupModel.valitudÜhik = ühikuValik.getValitudÜhik();
            if (listener != null)
                listener.salvesta();
        });
    }

    /**
     * Recomputes the typed quantity for the selected unit and writes it back with focus and full
     * selection, ready to be overtyped. The setText fires the text watcher, so sisestusMuutus runs
     * again.
     */
    private void uuendaKogus() {
        try {
            double kogus = Util.parseKogus(editKogus.getText().toString());
            kogus = Util.ühikugaKorrigeeritudKogus(kogus, ühikuValik.getValitudÜhik());
            editKogus.setText(Util.numberKogusFormat.format(kogus));
            editKogus.requestFocus();
            editKogus.selectAll();
        } catch (Exception ignored) {

        }
        Kaubaudchik ühik = ühikuValik.getValitudÜhik();

        // ühik.kogus is read only when kasKordajaSisestus is true, which has already ruled out a
        // null unit. Otherwise the field is cleared and disabled, so getKordaja returns 0.
        editKordaja.setText(kasKordajaSisestus() ? Util.numberKogusFormat.format(ühik.kogus) : "");
        editKordaja.setEnabled(kasKordajaSisestus());
    }

    private void findViews(View view) {
        viewSisu = view.findViewById(R.id.viewSisu);
        textNimetus = view.findViewById(R.id.textNimetus);
        textJoonkood = view.findViewById(R.id.textJoonkood);
        viewParimenne = view.findViewById(R.id.viewParimEnne);
        textParimenne = view.findViewById(R.id.textParimEnne);
        textKogusVaja = view.findViewById(R.id.textKogusVaja);
        textKogusLoetud = view.findViewById(R.id.textKogusLoetud);
        textKogusVeelVaja = view.findViewById(R.id.textKogusVeelVaja);
        viewKogusVaja = view.findViewById(R.id.viewKogusVaja);
        viewVajaVeel = view.findViewById(R.id.viewVajaVeel);
        ühikuValik = view.findViewById(R.id.ühikuValik);
        viewKogus = view.findViewById(R.id.viewKogus);
        editKogus = view.findViewById(R.id.editKogus);
        editKordaja = view.findViewById(R.id.editKordaja);
        editAadress = view.findViewById(R.id.editAadress);
        editAlus = view.findViewById(R.id.editAlus);
        buttonPin = view.findViewById(R.id.buttonPin);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(InventuuriKaupViewListener listener) {
        this.listener = listener;
    }

    public void kuvaRida(InventuuriKaupModel model) {
        this.model = model;
        InventuuriDokumendiRida rida = model.dokRida;
        buttonPin.setPin(false);

        textNimetus.setText(rida != null ? rida.nimetus : "");
        textJoonkood.setText(rida != null ? rida.joonkood : "");
        textParimenne.setText(rida != null ? rida.parimEnne : "");
        // With no row, the best-before area keeps whatever visibility it had before.
        if (rida != null)
            viewParimenne.setVisibility(rida.parimEnne.trim().length() > 0 ? View.VISIBLE : View.GONE);
        textKogusVaja.setText(rida != null && rida.kogusVaja != null ? Util.numberKogusFormat.format(rida.kogusVaja) : "");
        textKogusLoetud.setText(rida != null ? Util.numberKogusFormat.format(rida.kogusLoetud) : "");
        // Initial remaining amount, for example needed 10 and counted 4 gives 6; sisestusMuutus
        // overwrites it a few lines below using the selected unit.
        textKogusVeelVaja.setText(rida != null && rida.kogusVaja != null ? Util.numberKogusFormat.format(rida.kogusVaja - rida.kogusLoetud) : "");
        viewKogusVaja.setVisibility(rida != null && rida.kogusVaja != null ? View.VISIBLE : View.GONE);
        viewVajaVeel.setVisibility(rida != null && rida.kogusVaja != null ? View.VISIBLE : View.GONE);

        // Prefills the quantity from the pallet when it has a non-zero quantity; otherwise the
        // field is left empty.
        editKogus.setText(model.alusObjekt != null && model.alusObjekt.alus != null
                && model.alusObjekt.alus.kogus != 0 ? Util.numberKogusFormat.format(model.alusObjekt.alus.kogus) : "");
        viewKogus.setBackgroundResource(buttonPin.kasPin() ? R.color.olek : 0);

        String dokAadress = rida != null ? rida.aadress : "";
        // A non-empty pallet address takes precedence over the document row's address.
        String aadress = (model.alusObjekt != null && model.alusObjekt.alus != null && model.alusObjekt.alus.aadress.length() > 0)
                ? model.alusObjekt.alus.aadress : dokAadress;

        editAadress.setText(aadress);
        // When automatic address detection is on, the field is disabled, and sisestusMuutus keeps
        // Save disabled until kuvaSkännitudAadress enables it.
        editAadress.setEnabled(!Seaded.kasutaja.inventuuriAadressiTuvastus);
        sisestusMuutus();
        editAlus.setText(model.alusObjekt != null ? model.alusObjekt.ID : "");

        rootView.findViewById(R.id.inputAlus).setVisibility(Seaded.admin.inventuuriAluseSisestus ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.viewKordaja).setVisibility(model.kasKordajaKuva() ? View.VISIBLE : View.GONE);

        if (viewSisu.getVisibility() == View.INVISIBLE) {
            viewSisu.setVisibility(View.VISIBLE);
        }

        if (rida != null) {
            editKogus.requestFocus();
        }
    }
    /**
     * Save is enabled only when the quantity parses, the trimmed address is non-empty and the
     * address field is enabled. The remaining quantity is always recomputed for the current unit.
     */
    private void sisestusMuutus() {
        boolean kasKogus = false;
        try {
            Util.parseKogus(editKogus.getText().toString());
            kasKogus = true;
        } catch (Exception ignored) {
        }
        boolean enable = kasKogus && editAadress.getText().toString().trim().length() > 0 && editAadress.isEnabled();
        Kaubaudchik valitud = ühikuValik.getValitudÜhik();
        Double kogusVeelVaja = model.getKogusVeelVaja(valitud);
        textKogusVeelVaja.setText(kogusVeelVaja != null ? Util.numberKogusFormat.format(kogusVeelVaja) : "");
        buttonSalvesta.setEnabled(enable);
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
            // Attached to both the quantity and address fields, so every keystroke re-evaluates
            // Save.
            sisestusMuutus();
        }
    };

    public void kuvaSkännitudAadress(LaoObjekt skännitudAadress) {
        editAadress.setEnabled(true);
        // Enabling before setText means the watcher sees an enabled field, so a valid quantity
        // together with this address enables Save.
        editAadress.setText(skännitudAadress.ID);
    }

    /**
     * True only when the model shows the multiplier, the unit is not a decimal-place unit and it
     * holds more than one item; a unit of 12 pieces, for example, fills the multiplier with 12.
     */
    public boolean kasKordajaSisestus() {
        Kaubaudchik valitud = ühikuValik.getValitudÜhik();
        if (valitud == null)
            return false;
        return model.kasKordajaKuva() && !valitud.kasKomakohagaÜhik() && valitud.kogus > 1;
    }
    public double getKordaja() {
        try {
            return Util.parseKogus(editKordaja.getText().toString());
        } catch (Exception e) {
            // Empty or unparseable input, including the cleared, disabled field, counts as 0.
            return 0;
        }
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
    /**
     * Fills the selector from the model's units and the scanned barcode, then reselects by name
     * the unit saved by the last Save, if there is one.
     */
    public void kuvaÜhikud() {
        ühikuValik.kuvaÜhikud(model.kaubaÜhikud, model.paramJoonkood);
        if (InventuuriKaupModel.valitudÜhik != null)
            ühikuValik.valiÜhik(InventuuriKaupModel.valitudÜhik.Nimetus);
    }
}
