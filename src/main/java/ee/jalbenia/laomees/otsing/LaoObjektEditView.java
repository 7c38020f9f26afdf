/*
 * Builds an edit form from a list of LaoObjektiVue4li fields, one row per field inside viewVäljad,
 * with the object's info shown above as HTML. A field with väärtuseLiik 1 gets a checkbox and one
 * with 0 gets a text input. Each control writes changes straight back into its field's väärtus, so
 * getVäljad returns the edited values for saving. Save and cancel clicks go to the listener given
 * to setListener.
 */
package ee.jalbenia.laomees.otsing;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaoObjektiVue4li;

import java.util.ArrayList;

public class LaoObjektEditView extends BaseViewMVC {
    TextView textInfo;
    ViewGroup viewVäljad;
    Button buttonSalvesta, buttonKatkesta;
    LaoObjektEditListener listener;
    Context context;
    ArrayList<LaoObjektiVue4li> väljad = new ArrayList<>();
    LayoutInflater inflater;

    interface LaoObjektEditListener {
        void onKatkesta();
        void salvesta();
    }

    public LaoObjektEditView(LayoutInflater inflater, ViewGroup viewGroup) {
        this.inflater = inflater;
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_laoobjekt_edit, viewGroup, false);
        findviews(rootView);
        // Clicks are ignored while no listener is set, as happens between onStop and onStart.
        buttonSalvesta.setOnClickListener(view -> {
            if(listener != null) {
                listener.salvesta();
            }
        });
        buttonKatkesta.setOnClickListener(view -> {
            if(listener != null) listener.onKatkesta();
        });
    }

    private void findviews(View rootView) {
        textInfo = rootView.findViewById(R.id.textInfo);
        viewVäljad = rootView.findViewById(R.id.viewVäljad);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
    }

    public void setListener(LaoObjektEditListener laoObjektEditListener) {
        listener = laoObjektEditListener;
    }

    public void bindLaoObjekt(LaoObjekt laoObjekt)  {
        // A null object gives an empty text.
        textInfo.setText(laoObjekt != null ? Html.fromHtml(laoObjekt.info) : "");
    }

    public void bindLaoObjektiVäljad(ArrayList<LaoObjektiVue4li> väljad) {
        // The list is kept by reference. A null list removes all rows and leaves väljad null until
        // getVäljad replaces it with an empty list.
        this.väljad = väljad;
        viewVäljad.removeAllViews();
        if(väljad == null) return;
        for (LaoObjektiVue4li lov : väljad) {
            // Inflated without a parent, so the layout attributes on the row's root are not
            // applied.
            View dataView = inflater.inflate(R.layout.item_laoobjekt_edit, null);
            CheckBox checkBox = dataView.findViewById(R.id.checkBox);
            EditText editText = dataView.findViewById(R.id.editText);
            checkBox.setVisibility(lov.väärtuseLiik == 1 ? View.VISIBLE : View.GONE);
            // Any väärtuseLiik other than 0 or 1 hides both controls, though the else branch still
            // wires up the hidden text field.
            editText.setVisibility(lov.väärtuseLiik == 0 ? View.VISIBLE : View.GONE);
            if(lov.väärtuseLiik == 1) {
                checkBox.setText(lov.label);
                // väärtus must be non-null, and only the exact string "1" counts as checked.
                checkBox.setChecked(lov.väärtus.equals("1"));
                checkBox.setTag(lov);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LaoObjektiVue4li l = (LaoObjektiVue4li) checkBox.getTag();
                        // Stored as "1" or "0", the same form that is read when the row is built.
                        l.väärtus = checkBox.isChecked() ? "1" : "0";
                    }
                });
            }
            else {
                TextInputLayout textInputLayout = dataView.findViewById(R.id.viewText);
                // Kept so that onPreSkänn can find the focused input.
                lov.editText = editText;
                // The text is set before the watcher is added, so loading the value does not write
                // it back.
                editText.setText(lov.väärtus);
                editText.setTag(lov);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        LaoObjektiVue4li l = (LaoObjektiVue4li) editText.getTag();
                        // Stored trimmed: typing " AB12 " leaves the spaces visible in the field,
                        // but väärtus holds "AB12".
                        l.väärtus = s.toString().trim();
                    }
                });
                textInputLayout.setHint(lov.label);
            }
            viewVäljad.addView(dataView);
        }
    }

    public ArrayList<LaoObjektiVue4li> getVäljad() {
        // Never returns null.
        if(väljad == null) väljad = new ArrayList<>();
        return väljad;
    }

    // a scanned code goes into the focused text field
    public boolean onPreSkänn(Joonkood joonkood) {
        if(väljad != null) {
            for (LaoObjektiVue4li lov : väljad) {
                // setText fires the watcher, so the scanned text is also stored, trimmed, in the
                // field's väärtus.
                if(lov.editText != null && lov.editText.isFocused())
                    lov.editText.setText(joonkood.tekst);
            }
        }
        // Always returns true, whether or not any field took the code.
        return true;
    }
}
