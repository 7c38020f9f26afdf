/*
 * Dialog that moves the stock of one source Paigutus to another partii. On start it shows the
 * source fields and loads the Paigutus rows for the source kaubaID into a spinner, keeping one row
 * per partiiID. buttonKanna is enabled only while a row is selected. Saving sends a new Paigutus
 * with the source partii, aadress, kogus and aegumisKpv, plus the chosen row's partiiID as
 * sihtPartiiID, through salvestaLaoseis. It then dismisses and calls the listener's salvestatud.
 */
package ee.jalbenia.laomees.laoseis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

public class LaoseisuKanneDialog extends BaseDialogFragment {

    /**
     * Source row; kuvaPaigutus shows blanks when it is null.
     */
    Paigutus algPaigutus;

    PaigutuseValikAdapter adapter;

    TextView textAlgpartii;
    TextView textAadress;
    TextView textKogus;
    Spinner spinnerPaigutused;
    Button buttonKatkesta;
    Button buttonKanna;

    /**
     * Loading and saving use separate requests, so onStop can detach each one on its own.
     */
    LaomeesServer paigutusedServer;
    LaomeesServer salvestaServer;

    LaoseisuKanneListener listener;

    public LaoseisuKanneDialog() {
    }

    LaoseisuKanneDialog(Paigutus algpaigutus) {
        this.algPaigutus = algpaigutus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_laoseisukanne, container);
        findViews(view);

        adapter = new PaigutuseValikAdapter(getContext(), false);
        spinnerPaigutused.setAdapter(adapter);
        // Every selection change checks again whether Kanna may be enabled.
        spinnerPaigutused.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    sisestusMuutus();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            }
        );

        buttonKatkesta.setOnClickListener((v) -> dismiss());
        buttonKanna.setOnClickListener((v) -> salvestaKanneAsync());

        getDialog().setTitle(getString(R.string.kanne));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, so returning to the dialog reloads the spinner.
        kuvaPaigutus();
        getPaigutusedAsync();
    }

    @Override
    public void onStop() {
        if(paigutusedServer != null)
            paigutusedServer.setListener(null);

        if(salvestaServer != null)
            salvestaServer.setListener(null);

        super.onStop();
    }

    private void findViews(View view) {
        textAlgpartii = view.findViewById(R.id.textPartii);
        textAadress = view.findViewById(R.id.textAadress);
        textKogus = view.findViewById(R.id.textKogus);
        spinnerPaigutused = view.findViewById(R.id.spinnerPaigutused);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonKanna = view.findViewById(R.id.buttonKanna);
    }

    private void kuvaPaigutus() {
        textAlgpartii.setText(algPaigutus != null ? algPaigutus.partiiInfo : "");
        textAadress.setText(algPaigutus != null ? algPaigutus.aadress : "");
        textKogus.setText(algPaigutus != null ? Util.numberKogusFormat.format(algPaigutus.kogus) : "");

        // Disables Kanna while the spinner is still empty.
        sisestusMuutus();
    }

    private void getPaigutusedAsync() {
        if(paigutusedServer != null)
            paigutusedServer.setListener(null);

        paigutusedServer = getUusLaomeesServer();
        paigutusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The wait state ends before the result type is checked; a result that is not a
                // list leaves the spinner unchanged.
                Util.lõpetaOotamine(spinnerPaigutused);

                if(result instanceof ArrayList<?>) {
                    kuvaPaigutused((ArrayList<Paigutus>)result);
                }
            }

            @Override
            public void onError(Exception e) {
                exception(e);
                Util.lõpetaOotamine(spinnerPaigutused);
            }
        });

        Util.alustaOotamist(spinnerPaigutused);
        // Only kaubaID is used as a filter; the other parameters are empty.
        paigutusedServer.getPaigutused(algPaigutus.kaubaID, "", "", "", "", "");
    }

    /**
     * Keeps the input order and compares each row against every row already kept, so rows with
     * partii A, B, A, C give A, B, C. The partiiID comparison uses equals and is case-sensitive.
     */
    private void kuvaPaigutused(ArrayList<Paigutus> paigutused) {
        ArrayList<Paigutus> valitudPaigutused = new ArrayList<>();

        // Igast partiist jäetakse alles ainult esimene paigutus
        for (Paigutus paigutus : paigutused) {
            boolean partiiExisteerib = false;
            for (Paigutus p : valitudPaigutused) {
                if(p.partiiID.equals(paigutus.partiiID)) {
                    partiiExisteerib = true;
                    break;
                }
            }

            if(!partiiExisteerib)
                valitudPaigutused.add(paigutus);
        }

        adapter.clear();
        adapter.addAll(valitudPaigutused);
        adapter.notifyDataSetChanged();

        // Applied after the refill, so the default is chosen from the new rows.
        Util.spinneriVaikimisiValik(spinnerPaigutused);
    }

    private void sisestusMuutus() {
        // getSelectedItem returns null while the adapter is empty, which keeps Kanna disabled.
        Paigutus paigutus = (Paigutus) spinnerPaigutused.getSelectedItem();

        buttonKanna.setEnabled(paigutus != null);

    }

    private void salvestaKanneAsync() {
        if(salvestaServer != null)
            salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                // Dismisses before notifying, so the listener runs while the dialog is already
                // closing.
                dismiss();

                if(listener != null)
                    listener.salvestatud();
            }

            @Override
            public void onError(Exception exception) {
                peidaOotamiseAken();
                exception(exception);
            }
        });

        // Without a selected target, nothing is sent and no wait window is shown.
        Paigutus sihtPaigutus = (Paigutus)spinnerPaigutused.getSelectedItem();

        if(sihtPaigutus == null)
            return;

        // The whole source kogus is moved; the chosen row supplies only its partiiID.
        Paigutus kanne = new Paigutus();

        kanne.sihtPartiiID = sihtPaigutus.partiiID;

        kanne.partiiID = algPaigutus.partiiID;
        kanne.aadress = algPaigutus.aadress;
        kanne.kogus = algPaigutus.kogus;
        kanne.aegumisKpv = algPaigutus.aegumisKpv;

        näitaOotamiseAkent();
        salvestaServer.salvestaLaoseis(kanne, null);
    }

    /**
     * Optional; with no listener, a successful save just closes the dialog.
     */
    public void setListener(LaoseisuKanneListener listener) {
        this.listener = listener;
    }

    public interface LaoseisuKanneListener {
        public void salvestatud();
    }
}
