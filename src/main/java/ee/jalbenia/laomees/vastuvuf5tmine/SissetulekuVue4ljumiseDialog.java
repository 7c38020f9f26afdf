/*
 * Shows one existing incoming document, loaded from the server by dokID, and asks the user whether
 * to leave it or mark it ready, with an optional comment that is trimmed before it is handed to
 * the listener. onCreateView wires the buttons, clears the views and starts the first load. onStop
 * detaches that request and clears it, and the next onStart loads the document again only because
 * the reference is then null. The comment field is shown only when Seaded.kasutaja.kasPrime() is
 * true.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Sissetulek;

/**
 * Dialog, mis küsib, mida sissetuleku dokumendiga teha
 */
public class SissetulekuVue4ljumiseDialog extends BaseDialogFragment {

    /**
     * Callback for the two outcomes; each one is called only after the dialog has already been
     * dismissed.
     */
    public interface SissetulekuVue4ljumiseDialogListener {
        void välja();
        void valmis(String kommentaar);
    }

    TextView textNimetus;
    TextView textHtmlInfo;
    TextInputLayout inputKommentaar;
    EditText editKommentaar;
    Button buttonVälja;
    Button buttonValmis;

    String dokID; // Dokumendi ID
    SissetulekuVue4ljumiseDialogListener listener;
    private LaomeesServer sissetulekuServer;

    /**
     * With this constructor dokID and listener stay null, so the buttons only dismiss the dialog.
     */
    public SissetulekuVue4ljumiseDialog() {
    }

    public SissetulekuVue4ljumiseDialog(String dokID, SissetulekuVue4ljumiseDialogListener listener) {
        this.dokID = dokID;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sissetulek, container);
        getDialog().setTitle(getString(R.string.teade_midaDokumendigaTeha));
        findViews(view);
        // Dismisses first and then notifies, so the listener acts after the dialog is gone.
        buttonVälja.setOnClickListener(view1 -> {
            dismiss();
            if (listener != null)
                listener.välja();
        });
        buttonValmis.setOnClickListener(view1 -> valmis());
        // Empties both text views before the reply arrives and applies the comment field's
        // visibility straight away.
        kuvaSissetulek(null);
        getSissetulekAsync();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the request made in onCreateView is still set, so the document is not
        // loaded twice.
        if (sissetulekuServer == null) {
            getSissetulekAsync();
        }
    }

    @Override
    public void onStop() {
        // Detaching the listener when the dialog stops keeps a late server reply from writing into
        // views of a dialog that is no longer shown. The document is loaded again on start.
        if (sissetulekuServer != null) {
            sissetulekuServer.setListener(null);
            sissetulekuServer = null;
        }
        super.onStop();
    }

    private void findViews(View view) {
        textNimetus = view.findViewById(R.id.textNimetus);
        textHtmlInfo = view.findViewById(R.id.textHtmlInfo);
        inputKommentaar = view.findViewById(R.id.inputKommentaar);
        editKommentaar = view.findViewById(R.id.editKommentaar);
        buttonVälja = view.findViewById(R.id.buttonVälja);
        buttonValmis = view.findViewById(R.id.buttonValmis);
    }

    /**
     * Null clears both texts, which shows an empty dialog while the document loads.
     */
    private void kuvaSissetulek(Sissetulek sissetulek) {
        textNimetus.setText(sissetulek != null ? sissetulek.nimetus : "");
        textHtmlInfo.setText(sissetulek != null ? Html.fromHtml(sissetulek.lisainfo) : "");
        inputKommentaar.setVisibility(Seaded.kasutaja.kasPrime() ? View.VISIBLE : View.GONE);
    }

    /**
     * Any earlier request loses its listener before it is replaced, so only the newest reply
     * updates the views.
     */
    private void getSissetulekAsync() {
        if (sissetulekuServer != null) {
            sissetulekuServer.setListener(null);
        }
        sissetulekuServer = getUusLaomeesServer();
        sissetulekuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                kuvaSissetulek((Sissetulek) result);
            }

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        sissetulekuServer.getSissetulek(dokID);
    }

    private void valmis() {
        dismiss();
        if (listener != null) {
            listener.valmis(editKommentaar.getText().toString().trim());
        }
    }

}
