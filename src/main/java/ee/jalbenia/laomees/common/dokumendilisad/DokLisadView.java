/*
 * Builds the screen for a document's extra fields. bind sets the title and info, then inflates one
 * item row per field definition. The input kind is chosen from whichever value is set on the
 * definition: a checkbox for vastusBool, a number field for vastusInt, a spinner for vastusValik,
 * and a text field otherwise. Each input is prefilled from the model's previous answers and writes
 * changes back through the model's salvestaVastus methods. The field definition travels in the
 * widget's tag. The two buttons forward to the listener, and save passes the model from the last
 * bind.
 */
package ee.jalbenia.laomees.common.dokumendilisad;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.TekstAdapter;
import ee.jalbenia.laomees.data.DokLisaVue4li;

public class DokLisadView extends BaseViewMVC {
    /**
     * Filled from R.id.textTarnija.
     */
    TextView textPealkiri;
    TextView textDokInfo;
    ViewGroup viewVäljad;
    Button buttonKatkesta;
    Button buttonSalvesta;

    Context context;
    LayoutInflater inflater;

    public interface DokLisadViewListener {
        void katkesta();
        void salvesta(DokLisadModel model);
    }
    /**
     * May be null, since the fragment clears it in onStop; both click handlers check for this.
     */
    DokLisadViewListener listener;

    DokLisadModel model;
    /**
     * The fragment uses this as the target of its loading indicator.
     */
    ViewGroup viewScroll;

    public DokLisadView(LayoutInflater inflater, ViewGroup parent) {
        this.inflater = inflater;
        context = this.inflater.getContext();
        rootView = inflater.inflate(R.layout.view_dok_lisad, parent, false);
        findviews(rootView);

        buttonKatkesta.setOnClickListener(view -> {
            if (listener != null) listener.katkesta();
        });
        buttonSalvesta.setOnClickListener(view -> {
            // Before the first bind this passes null.
            if (listener != null) listener.salvesta(model);
        });
    }

    private void findviews(View view) {
        textPealkiri = view.findViewById(R.id.textTarnija);
        textDokInfo = view.findViewById(R.id.textDokInfo);
        viewScroll = view.findViewById(R.id.viewScroll);
        viewVäljad = view.findViewById(R.id.viewVäljad);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(DokLisadViewListener listener) {
        this.listener = listener;
    }

    public void bind(DokLisadModel model) {
        this.model = model;
        textPealkiri.setText(Util.fromHtml(model.pealkiri));
        textDokInfo.setText(Util.fromHtml(model.lisainfo));

        //ehitame lisaväljad
        viewVäljad.removeAllViews();
        // A null field list leaves the container empty after clearing; the title and info are
        // still set.
        if (model.väljad == null) return;
        for (DokLisaVue4li väli : model.väljad) {
            View view = inflater.inflate(R.layout.item_laoobjekt_edit, null);
            CheckBox checkBox = view.findViewById(R.id.checkBox);
            EditText editText = view.findViewById(R.id.editText);
            View viewList = view.findViewById(R.id.viewList);
            // Visibility is decided separately from the branches below. For example, a choice list
            // with one entry keeps viewList hidden even though the spinner branch still fills it.
            checkBox.setVisibility((väli.vastusBool != null) ? View.VISIBLE : View.GONE);
            editText.setVisibility((väli.vastusInt != null || väli.vastusTekst != null) ? View.VISIBLE : View.GONE);
            viewList.setVisibility((väli.vastusValik != null && väli.vastusValik.size() > 1) ? View.VISIBLE : View.GONE);

            // The order decides the input kind: boolean first, then number, then choice list, and
            // plain text last.
            if (väli.vastusBool != null) {
                checkBox.setText(väli.nimetus);
                // With no previous answer the box starts unchecked.
                checkBox.setChecked(model.getEelvastusBool(väli) != null? model.getEelvastusBool(väli) : false);
                checkBox.setTag(väli);
                // Only a click stores an answer, so an untouched checkbox adds nothing to
                // vastused.
                checkBox.setOnClickListener(view1 -> {
                    model.salvestaVastusBool((DokLisaVue4li) checkBox.getTag(), checkBox.isChecked());
                });
            }
            else if (väli.vastusInt != null) {
                TextInputLayout viewText = view.findViewById(R.id.viewText);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The prefill is set before the watcher is attached, so showing a previous answer
                // does not record a new one.
                editText.setText(model.getEelvastusInt(väli) != null? model.getEelvastusInt(väli).toString() : "");
                editText.setTag(väli);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Empty text stores null; other text goes through Util.parseInt.
                        Integer vastusInt = editable.toString().length() > 0 ? Util.parseInt(editable.toString()) : null;
                        model.salvestaVastusInt((DokLisaVue4li) editText.getTag(), vastusInt);
                    }
                });
                viewText.setHint(väli.nimetus);
            }
            else if (väli.vastusValik != null) {
                Spinner list = view.findViewById(R.id.list);
                TextView listLabel = view.findViewById(R.id.listLabel);
                listLabel.setText(väli.nimetus);

                TekstAdapter adapter = new TekstAdapter(context);
                for (String kontoKood : väli.vastusValik) {
                    adapter.add(new SpannableString(kontoKood));
                }
                list.setAdapter(adapter);

                list.setTag(väli);
                String eelVastus = model.getEelvastusTekst(väli);
                if (eelVastus != null && väli.vastusValik.contains(eelVastus)) {
                    // The index comes from the option list, e.g. previous answer "B" in [A, B, C]
                    // selects 1, without animation.
                    list.setSelection(väli.vastusValik.indexOf(eelVastus), false);
                }
                // An Android Spinner typically reports its current selection once after layout,
                // which can record the preselected entry without user action.
                list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        DokLisaVue4li record = (DokLisaVue4li) list.getTag();
                        // An index outside the option list stores null.
                        String valik = (i >= 0 && i < record.vastusValik.size()) ? record.vastusValik.get(i) : null;
                        model.salvestaVastusTekst((DokLisaVue4li) record, valik);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
            else {
                TextInputLayout viewText = view.findViewById(R.id.viewText);
                String eelVastus = model.getEelvastusTekst(väli);
                // As with the number field, the prefill comes before the watcher, so it is not
                // recorded.
                editText.setText(eelVastus != null? eelVastus : "");
                editText.setTag(väli);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Text is trimmed before storing, e.g. "  abc " becomes "abc"; blank text
                        // stores null.
                        String vastusTekst = (editable.toString().trim().length() > 0 ? editable.toString().trim() : null);
                        model.salvestaVastusTekst((DokLisaVue4li) editText.getTag(), vastusTekst);
                    }
                });
                viewText.setHint(väli.nimetus);
            }
            // Rows appear in the order of model.väljad.
            viewVäljad.addView(view);
        }
    }

}
