/*
 * Dialog for adding a new row to an inventory document, with product ID, batch info, best-before
 * date and a defect flag. setRida must be called before the view is created, because kuvaRida
 * reads rida.partiiInfo directly. Lisa sends the row to the server and disables itself until a
 * result or error arrives. Result code 1 notifies the listener and closes the dialog, and code 2
 * shows the server's text as an error.
 */
package ee.jalbenia.laomees.inventeerimine;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.controls.Kuupue4evaValik;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriVastus;

import java.util.Calendar;
import java.util.Date;

public class UusInventuuriRidaDialog extends BaseDialogFragment {
    public interface UusInventuuriRidaDialogListener {
        void salvestatud();
    }
    View viewKpv;
    TextView textKaup, textKpv;
    EditText editPartii;
    CheckBox checkPraak;
    Button buttonKatkesta, buttonLisa;
    /**
     * Passed to the server unchanged; it stays empty unless setRida supplies one.
     */
    String dokID = "";
    InventuuriDokumendiRida rida = null;
    LaomeesServer salvestaServer;
    UusInventuuriRidaDialogListener listener;
    Kuupue4evaValik kpvValik = new Kuupue4evaValik();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uusinventuuririda, container);

        findViews(view);
        textKpv.setOnClickListener(vv -> näitaKpvValikut());
        buttonKatkesta.setOnClickListener(vv -> dismiss());
        buttonLisa.setOnClickListener(vv -> lisaRida());

        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        kuvaRida();
        return view;
    }

    @Override
    public void onStop() {
        // Detaches the server listener so a late response no longer touches the stopped dialog.
        if (salvestaServer != null)
            salvestaServer.setListener(null);
        super.onStop();
    }

    public void setRida(InventuuriDokumendiRida rida, String dokID) {
        this.dokID = dokID;
        this.rida = rida;
    }

    private void kuvaRida() {
        textKaup.setText(rida != null ? rida.kaubaID : "");
        editPartii.setText(rida.partiiInfo);
        kuvaParimEnne();
    }

    private void findViews(View view) {
        viewKpv = view.findViewById(R.id.viewKpv);
        textKaup = view.findViewById(R.id.textKaup);
        textKpv = view.findViewById(R.id.textKpv);
        editPartii = view.findViewById(R.id.editPartii);
        checkPraak = view.findViewById(R.id.checkPraak);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonLisa = view.findViewById(R.id.buttonLisa);
    }

    public void setListener(UusInventuuriRidaDialogListener listener) {
        this.listener = listener;
    }

    private void näitaKpvValikut() {
        Calendar kalender = Calendar.getInstance();
        // The picker opens on the row's current best-before date, or on today when there is none.
        if (rida.parimEnneDate != null) {
            kalender.setTime(rida.parimEnneDate);
        }
        kpvValik.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date kpv) {
                // The chosen date is written straight into the row object and is sent with the
                // next Lisa.
                rida.parimEnneDate = kpv;
                kuvaParimEnne();
            }

            @Override
            public void katkesta() {

            }
        });
        kpvValik.näitaKpvValikut(getContext(), getChildFragmentManager(), kalender);
    }
    private void kuvaParimEnne() {
        if (rida != null)
            textKpv.setText(rida.parimEnneDate != null ? DateFormat.format("dd.MM.yyyy", rida.parimEnneDate.getTime()).toString() : getContext().getString(R.string.puudub).toUpperCase());
        else
            textKpv.setText(getContext().getString(R.string.puudub).toUpperCase());
    }

    private void lisaRida() {
        // The trimmed batch text is copied into the row before sending, so a scanned batch number
        // is included too.
        rida.partiiInfo = editPartii.getText().toString().trim();
        // Detaching the previous server object means only the newest request's result reaches this
        // dialog.
        if (salvestaServer != null)
            salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                buttonLisa.setEnabled(true);
                ServeriVastus vastus = (ServeriVastus) result;
                // For other codes only the wait window is hidden and the button re-enabled; the
                // dialog stays open.
                if (vastus.kood == 1) {
                    listener.salvestatud();
                    dismiss();
                } else if (vastus.kood == 2) {
                    viga(vastus.tekst);
                }
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                buttonLisa.setEnabled(true);
                exception(e);
            }
        });

        buttonLisa.setEnabled(false);
        näitaOotamiseAkent();
        salvestaServer.lisaUusInventuuriRida(dokID, rida, checkPraak.isChecked());
    }
    public boolean onPreSkänn(Joonkood skaan) {
        // A non-empty scanned batch number replaces the batch field's text; the method always
        // returns true.
        if (skaan.partiiNr != null && skaan.partiiNr.length() > 0)
            editPartii.setText(skaan.partiiNr);
        return true;
    }
}
