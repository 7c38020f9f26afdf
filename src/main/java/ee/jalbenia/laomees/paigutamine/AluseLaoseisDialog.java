/*
 * Dialog for editing a pallet's quantity and its labelling checkbox, which passes the pallet ID,
 * the parsed quantity and the checkbox state to a listener on save. onCreateView fills the fields
 * from the given Alus and adds a text watcher that enables the save button only while
 * Util.parseKogus accepts the text. Both buttons hide the keyboard and then dismiss.
 */
package ee.jalbenia.laomees.paigutamine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.Alus;

public class AluseLaoseisDialog extends BaseDialogFragment {
    public interface AlusDialogListener {
        void salvesta(String aluseID, double kogus, boolean kleebistamine);
    }

    Alus alus;
    AlusDialogListener listener;

    EditText editKogus;
    CheckBox checkKleebistamine;
    Button buttonKatkesta;
    Button buttonSalvesta;


    /**
     * With this constructor alus and listener stay null, so the field opens empty, the box
     * unchecked, and save does nothing. It only sets the inherited suletakseTaastamisel flag,
     * which the two-argument constructor leaves at its default.
     */
    public AluseLaoseisDialog() {
        suletakseTaastamisel = true;
    }

    public AluseLaoseisDialog(Alus alus, AlusDialogListener listener) {
        this.alus = alus;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_aluselaoseis, container);
        getDialog().setTitle(getString(R.string.laoseis));

        findViews(view);

        editKogus.setText(alus != null ? Util.numberKogusFormat.format(alus.kogus) : "");
        editKogus.requestFocus();
        editKogus.selectAll();

        // The watcher is attached after setText, so the prefilled value does not run
        // sisestusMuutus and the save button starts in its layout state.
        editKogus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                sisestusMuutus();
            }
        });

        // The box is checked when vajabKleebistamist is above zero, for example 1, and unchecked
        // for 0 or when there is no pallet.
        checkKleebistamine.setChecked(alus != null && alus.vajabKleebistamist > 0);

        buttonKatkesta.setOnClickListener(a -> {
            Util.peidaKlaviatuur(editKogus.getWindowToken(), getActivity());
            dismiss();
        });

        buttonSalvesta.setOnClickListener(a -> {
            if (listener != null) {
                // Parsing runs before the listener call, so unparseable text never reaches
                // salvesta. Any exception, from parsing or from the listener, is swallowed before
                // the keyboard is hidden, and the dialog stays open.
                try {
                    listener.salvesta(alus.ID, Util.parseKogus(editKogus.getText().toString()), checkKleebistamine.isChecked());
                    Util.peidaKlaviatuur(editKogus.getWindowToken(), getActivity());
                    dismiss();
                } catch (Exception e) {
                }
            }
        });

        return view;
    }

    // salvestamise nupp on lubatud ainult korrektse koguse korral
    private void sisestusMuutus() {
        // Validity is decided only by whether parseKogus throws. Its return value is ignored here.
        try {
            Util.parseKogus(editKogus.getText().toString());
            buttonSalvesta.setEnabled(true);

        } catch (Exception e) {
            buttonSalvesta.setEnabled(false);
        }
    }

    private void findViews(View view) {
        editKogus = view.findViewById(R.id.editKogus);
        checkKleebistamine = view.findViewById(R.id.checkKleebistamine);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }
}
