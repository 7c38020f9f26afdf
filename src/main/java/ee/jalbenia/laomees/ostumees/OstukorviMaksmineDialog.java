/*
 * Shows the total of one basket and lets the user choose between two payment radio buttons before
 * confirming. On start it requests every basket from the server, finds the one whose id matches
 * ostukorviID and writes its summa into textSumma. The confirm button is enabled only while one
 * radio is checked, and the shared radioListener keeps it in step. Confirming dismisses the dialog
 * and passes the chosen payment code to the registered listener.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Ostukorv;

import java.util.ArrayList;

public class OstukorviMaksmineDialog extends BaseDialogFragment {
    public static final String TAG = "ostukorvimaksmine";
    private Button buttonKatkesta;
    private Button buttonSalvesta;
    private RadioButton radioKaardiga;
    private RadioButton radioSulas;
    private TextView textSumma;
    OstukorviMaksmineDialogListener listener;

    LaomeesServer ostukorvServer;
    /**
     * Both radios share this listener, so any check change re-evaluates whether buttonSalvesta may
     * be enabled.
     */
    CompoundButton.OnCheckedChangeListener radioListener = (buttonView, isChecked) -> kuvaSalvestamiseNupp();
    String ostukorviID;

    public OstukorviMaksmineDialog(String ostukorviID) {
        super();
        this.ostukorviID = ostukorviID;
    }

    /**
     * Android calls the no-argument constructor when it recreates the fragment. It leaves
     * ostukorviID null, so the total lookup finds no match, and it sets the base class flag
     * suletakseTaastamisel.
     */
    public OstukorviMaksmineDialog() {
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_ostukorvi_maksmine, container);
        findViews(rootView);
        getDialog().setTitle(getString(R.string.ostukorv));

        radioSulas.setOnCheckedChangeListener(radioListener);
        radioKaardiga.setOnCheckedChangeListener(radioListener);

        buttonKatkesta.setOnClickListener(view -> dismiss());

        buttonSalvesta.setOnClickListener(view -> makstud());
        // Runs once after the wiring, so the button starts disabled when neither radio is checked
        // yet.
        kuvaSalvestamiseNupp();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The total is requested on every start, so it is fetched again when the dialog comes back
        // to the foreground.
        getOstukorvAsync();
    }

    @Override
    public void onStop() {
        if (ostukorvServer != null)
            ostukorvServer.setListener(null);
        super.onStop();
    }

    public void setListener(OstukorviMaksmineDialogListener listener) {
        this.listener = listener;
    }

    private void getOstukorvAsync() {

        // The previous request is detached before a new one starts, so a late reply from it cannot
        // overwrite textSumma.
        if (ostukorvServer != null)
            ostukorvServer.setListener(null);
        ostukorvServer = getUusLaomeesServer();

        ostukorvServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                Util.lõpetaOotamine(textSumma);
                if (result != null) {
                    ArrayList<Ostukorv> ostukorvad = (ArrayList<Ostukorv>) result;
                    for (Ostukorv ostukorv : ostukorvad) {
                        // Scans every returned basket. If none has a matching id, or the result is
                        // null, textSumma keeps whatever it showed before.
                        if (ostukorv.id.equals(ostukorviID)) {
                            textSumma.setText(Util.numberHindFormat.format(ostukorv.summa));
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Util.lõpetaOotamine(textSumma);
                exception(e);
            }
        });

        Util.alustaOotamist(textSumma);

        ostukorvServer.getOstukorvid();
    }

    private void makstud() {
        if (radioSulas.isChecked() || radioKaardiga.isChecked()) {
            dismiss();
            if (listener != null) {
                // radioSulas is checked first and maps to 1; radioKaardiga maps to 4.
                listener.makstud(radioSulas.isChecked() ? 1 : radioKaardiga.isChecked() ? 4 : 0);
            }
        }

    }

    private void findViews(View rootView) {
        textSumma = rootView.findViewById(R.id.textSumma);
        radioSulas = rootView.findViewById(R.id.radioSulas);
        radioKaardiga = rootView.findViewById(R.id.radioKaardiga);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
    }

    private void kuvaSalvestamiseNupp() {
        buttonSalvesta.setEnabled(radioSulas.isChecked() || radioKaardiga.isChecked());
    }

    public interface OstukorviMaksmineDialogListener {
        void makstud(int makseliik);
    }
}
