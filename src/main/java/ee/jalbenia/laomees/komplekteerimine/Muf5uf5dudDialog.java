/*
 * Dialog asking for three integer measures, pikkus, laius and kõrgus, from text fields. Save
 * parses each field with Util.parseIntNull and passes the values in that order to the listener.
 * Both save and cancel hide the soft keyboard and then dismiss. The listener is only a field set
 * through setListener, so without one, save just closes the dialog.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;

public class Muf5uf5dudDialog extends BaseDialogFragment {
    public interface Muf5uf5dudDialogListener{
        void salvesta(Integer pikkus, Integer laius, Integer kõrgus);
    }

    EditText editPikkus;
    EditText editLaius;
    EditText editKõrgus;
    Button buttonKatkesta;
    Button buttonSalvesta;

    Muf5uf5dudDialogListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_moodud, container);
        getDialog().setTitle(getString(R.string.mõõt));

        findViews(rootView);

        buttonKatkesta.setOnClickListener(v -> {
            // The keyboard is hidden through editKõrgus's window token before the dialog goes
            // away.
            Util.peidaKlaviatuur(editKõrgus.getWindowToken(), getContext());
            dismiss();
        });

        buttonSalvesta.setOnClickListener(v -> {
            // Values reach the listener in pikkus, laius, kõrgus order, matching the interface
            // parameters.
            if (listener != null)
                listener.salvesta(Util.parseIntNull(editPikkus.getText().toString()),
                        Util.parseIntNull(editLaius.getText().toString()),
                        Util.parseIntNull(editKõrgus.getText().toString()));
            Util.peidaKlaviatuur(editKõrgus.getWindowToken(), getContext());
            dismiss();
        });

        return rootView;
    }

    private void findViews(View view){
        editPikkus = view.findViewById(R.id.editPikkus);
        editLaius = view.findViewById(R.id.editLaius);
        editKõrgus = view.findViewById(R.id.editKõrgus);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(Muf5uf5dudDialogListener listener) {
        this.listener = listener;
    }



}
