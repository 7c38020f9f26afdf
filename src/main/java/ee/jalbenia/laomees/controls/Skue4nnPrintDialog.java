/*
 * A dialog fragment that asks how many copies of a stock object's label to print and sends the
 * request to the server. The quantity field starts at 1, and the print button is enabled only for
 * a positive quantity when the object has a barcode; printAsync repeats that check before building
 * a PrintInfo. A reply with code 1 shows a confirmation toast and closes the dialog, while any
 * other code shows the reply text as an error. The server's listener is cleared in onStop, so a
 * reply that arrives after the dialog stops is dropped.
 */
package ee.jalbenia.laomees.controls;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.data.ServeriVastus;

public class Skue4nnPrintDialog extends BaseDialogFragment {
    public final static String TAG = "skännprintdialog";

    TextView textInfo;
    EditText editKogus;
    Button buttonKatkesta;
    Button buttonPrint;
    LaoObjekt printimiseleObjekt;
    LaomeesServer printServer;

    //---------  Fragmendi alustamine -----------------------------

    public Skue4nnPrintDialog(LaoObjekt printimiseleObjekt) {
        // The object whose barcode and info text the dialog uses.
        this.printimiseleObjekt = printimiseleObjekt;
    }

    //---------  Fragmendi alustamine -----------------------------
    public Skue4nnPrintDialog() {
        // Used when the system recreates the fragment: only the base class flag
        // suletakseTaastamisel is set, and printimiseleObjekt stays null.
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_skann_print, container);
        getDialog().setTitle(getString(R.string.print));
        getDialog().setCancelable(true);

        findViews(view);

        editKogus.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Parses the trimmed text with Util.parseInt; for example "3" enables printing and
                // "0" or "-2" disables it. Setting the text to 1 below runs this check once at
                // start.
                buttonPrint.setEnabled(Util.parseInt(editKogus.getText().toString().trim()) > 0 && printimiseleObjekt.joonkood.length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        buttonKatkesta.setOnClickListener(v -> dismiss());
        buttonPrint.setOnClickListener(v -> printAsync());

        // The info is rendered as HTML; without an object the field stays empty.
        textInfo.setText(Html.fromHtml(printimiseleObjekt != null ? printimiseleObjekt.info : ""));
        editKogus.setText("1");

        return view;
    }

    @Override
    public void onStop() {
        if (printServer != null)
            printServer.setListener(null);

        super.onStop();
    }

    private void findViews(View view) {
        textInfo = view.findViewById(R.id.textInfo);
        editKogus = view.findViewById(R.id.editKogus);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonPrint = view.findViewById(R.id.buttonPrint);
    }

    private void printAsync() {
        int kogus = Util.parseInt(editKogus.getText().toString().trim());
        if (kogus <= 0 || printimiseleObjekt.joonkood.length() == 0)
            return;

        // Detaches the previous request's listener so only the newest request's reply is handled.
        if (printServer != null)
            printServer.setListener(null);

        printServer = getUusLaomeesServer();
        printServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ServeriVastus vastus = (ServeriVastus) result;
                // Code 1 is the success reply; any other code comes with a message in tekst.
                if (vastus.kood == 1) {
                    toast(getString(R.string.printimiseleSaadetud));
                    dismiss();
                } else {
                    viga(vastus.tekst);
                }
            }

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });

        PrintInfo printInfo = new PrintInfo();
        // The object's barcode is what the server receives as objektID.
        printInfo.objektID = printimiseleObjekt.joonkood;
        printInfo.kogus = kogus;
        printServer.printDokument(printInfo);
    }

}
