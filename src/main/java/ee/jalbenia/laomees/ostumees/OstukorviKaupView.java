/*
 * Builds and runs the form for one basket item. It inflates view_ostukorvikaup and shows the
 * item's name, code, stock and price. It also keeps the shared OstukorviKaupViewModel updated as
 * the quantity, address, lot and price inputs change. bind supplies the model that every input
 * listener writes into. Saving takes one of two paths: offline, the item is merged straight into
 * the basket's list; online, the chosen unit is handed to the listener, which sends the save.
 */
package ee.jalbenia.laomees.ostumees;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.FotodView;
import ee.jalbenia.laomees.controls.KaubaudchikuValik;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.OstukorviKaup;

import java.util.ArrayList;

public class OstukorviKaupView extends BaseViewMVC {
    ArrayAdapter<Aadress> aadressidAdapter;
    TextView textNimetus, textJoonkood, textHetkeseis, textHind;
    Spinner spinnerAadressid;
    PaigutuseValik paigutuseValik;
    KaubaudchikuValik ühikuValik;
    EditText editKogus;
    Context context;
    public FotodView fotodView;
    Button buttonKatkesta, buttonSalvesta;
    View viewHind;
    EditText editHind;
    View viewAadress, viewPaigutus;

    private OstukorviKaupViewModel model;
    private OstukorviKaupViewListener listener;
    /**
     * Implemented by the fragment. salvestatud and katkestatud leave the screen, and salvesta asks
     * for the online save with the chosen unit.
     */
    public interface OstukorviKaupViewListener
    {
        public void salvestatud();
        public void katkestatud();
        public void salvesta(Kaubaudchik kaubaudchik);
    }

    /**
     * Only afterTextChanged acts, so each edit of the quantity is parsed once and the save button
     * is refreshed.
     */
    TextWatcher kogusTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override public void afterTextChanged(Editable editable) { kogusMuutus(); }
        @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
    };

    public void setListener(OstukorviKaupViewListener listener)
    {
        this.listener = listener;
    }

    public OstukorviKaupView(LayoutInflater inflater, ViewGroup parent)
    {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_ostukorvikaup, parent, false);
        findViews(rootView);

        editKogus.addTextChangedListener(kogusTextWatcher);
        spinnerAadressid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen Aadress's code is written into the model; no listener is told.
                model.ostukorviKaup.aadress = ((Aadress)(spinnerAadressid.getAdapter().getItem(i))).aadress;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, the model keeps an empty address, not null.
                model.ostukorviKaup.aadress = "";
            }
        });

        aadressidAdapter = new ArrayAdapter<Aadress>(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<Aadress>());
        spinnerAadressid.setAdapter(aadressidAdapter);

        // Picking a lot sets both the address and the lot id in the model. Online, the lot id is
        // what enables saving.
        paigutuseValik.setListener(paigutus -> {
            model.setPaigutus(paigutus);
            kuvaSalvestamiseNupp();
        });

        buttonKatkesta.setOnClickListener(view -> {if (listener != null) listener.katkestatud(); });
        buttonSalvesta.setOnClickListener(view -> {
            // Offline saving skips the server: the entry is merged into the local basket and the
            // screen is closed through salvestatud.
            if (model.kasOffline())
            {
                if (salvestaOfflineOstukorviKaup(model.ostukorviKaup))
                {
                    if (listener != null)
                        listener.salvestatud();
                }
            }
            else
                salvestaOstukorviKaup();
        });
    }

    private void findViews(View rootView)
    {
        textNimetus = rootView.findViewById(R.id.textNimetus);
        textJoonkood = rootView.findViewById(R.id.textJoonkood);
        textHetkeseis = rootView.findViewById(R.id.textHetkeseis);
        textHind = rootView.findViewById(R.id.textHind);
        spinnerAadressid = rootView.findViewById(R.id.spinnerAadressid);
        paigutuseValik = rootView.findViewById(R.id.paigutuseValik);
        ühikuValik = rootView.findViewById(R.id.ühikuValik);
        editKogus = rootView.findViewById(R.id.editKogus);
        viewHind = rootView.findViewById(R.id.viewHind);
        editHind = rootView.findViewById(R.id.editHind);
        fotodView = rootView.findViewById(R.id.fotodView);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
        viewAadress = rootView.findViewById(R.id.viewAadress);
        viewPaigutus = rootView.findViewById(R.id.viewPaigutus);
    }

    public void onSkänn(Joonkood joonkood)
    {
        if (joonkood == null)
            return;
        // A scan with no LaoObjekt from this lookup is ignored here.
        LaoObjekt laoObjekt = joonkood.getLaoObjekt(2);
        if (laoObjekt != null)
        {
            if (model.kasOffline())
            {
                // Offline, the scanned ID is compared exactly with each address in the spinner,
                // and the first match is selected without animation. No match leaves the selection
                // as it was. Online, the scan instead filters the lot chooser by that address.
                ArrayAdapter<Aadress> aadressid = (ArrayAdapter<Aadress>)this.spinnerAadressid.getAdapter();
                for (int i = 0; i < aadressid.getCount(); i ++)
                {
                    if (aadressid.getItem(i).aadress.compareTo(laoObjekt.ID) == 0)
                    {
                        spinnerAadressid.setSelection(i, false);
                        return;
                    }
                }
            }
            else
                paigutuseValik.setAadressiFilter(laoObjekt.ID);
        }
    }

    public void bind(OstukorviKaupViewModel model)
    {
        // The model is stored first because setText on editKogus below fires the quantity watcher,
        // which writes into it.
        this.model = model;
        if (!model.kasOffline())
        {
            // The preselected lot is reset before any scanned code is set, so a rebind does not
            // keep an earlier code.
            paigutuseValik.setEelvalitudPartii(null);
            if (model.joonkood != null)
                paigutuseValik.setEelvalitudPartii(model.joonkood);
        }
        textNimetus.setText(Html.fromHtml(model.kaup.nimetus));
        textJoonkood.setText(model.kaup.joonkood);
        textHetkeseis.setText(Util.numberKogusFormat.format(model.kaup.hetkeseis));
        textHind.setText(Util.numberHindFormat.format(model.kaup.hind));
        editKogus.setText(Util.numberKogusFormat.format(model.ostukorviKaup.kogus));
        // Offline shows the address row and hides the lot and unit choosers; online is the
        // reverse. The price row depends only on price entry.
        viewHind.setVisibility(model.kasHinnaSisestus() ? View.VISIBLE : View.GONE);
        viewAadress.setVisibility(model.kasOffline() ? View.VISIBLE : View.GONE);
        viewPaigutus.setVisibility(model.kasOffline() ? View.GONE : View.VISIBLE);
        ühikuValik.setVisibility(model.kasOffline() ? View.GONE : View.VISIBLE);
        // Photos from an earlier bind are cleared.
        fotodView.kustuta();
        editKogus.requestFocus();
    }

    private void kuvaSalvestamiseNupp()
    {
        buttonSalvesta.setEnabled(model.kasSaabSalvestada());
    }

    private void kogusMuutus()
    {
        try {
            // Unreadable text counts as 0, which disables the save button through
            // kasSaabSalvestada.
            model.ostukorviKaup.kogus = Util.parseKogus(editKogus.getText().toString());
        } catch (Exception e) {
            model.ostukorviKaup.kogus = 0;
        }
        kuvaSalvestamiseNupp();
    }

    public void kuvaAadressid(ArrayList<Aadress> aadressid)
    {
        // The list is replaced, not appended to; an empty list empties the spinner.
        aadressidAdapter.clear();
        aadressidAdapter.addAll(aadressid);
        aadressidAdapter.notifyDataSetChanged();
    }

    private boolean salvestaOfflineOstukorviKaup(OstukorviKaup kaup)
    {
        // An entry with the same item id and the same address gets the quantity added. For
        // example, 2 already at an address plus 3 becomes 5. Otherwise a new entry with the item,
        // address and quantity is appended, so the passed object itself never enters the basket.
        // Both paths return true.
        for (OstukorviKaup olemasolev: model.ostukorv.ostukorviKaubad)
        {
            if (olemasolev.kaup.id.compareTo(kaup.kaup.id) == 0 && olemasolev.aadress.compareTo(kaup.aadress) == 0)
            {
                olemasolev.kogus += kaup.kogus;
                return true;
            }
        }
        OstukorviKaup uusKaup = new OstukorviKaup();
        uusKaup.kogus = kaup.kogus;
        uusKaup.aadress = kaup.aadress;
        uusKaup.kaup = kaup.kaup;
        model.ostukorv.ostukorviKaubad.add(uusKaup);
        return true;
    }

    private void salvestaOstukorviKaup()
    {
        listener.salvesta(ühikuValik.getValitudÜhik());
    }

    public void keyEvent(KeyEvent keyEvent) {
        // Only key-down is acted on, so one press of ENDCALL deletes one character.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
                // ENDCALL key deletes a character in the quantity field
                case KeyEvent.KEYCODE_ENDCALL:
                    editKogus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    break;
            }
        }
    }

    public double getHind() {
        try
        {
            // The price is read with the quantity parser after trimming spaces, and any parse
            // failure gives 0.0.
            return Util.parseKogus(this.editHind.getText().toString().trim());
        }
        catch(Exception e) {
            return 0.0;
        }
    }
}
