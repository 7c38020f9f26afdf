/*
 * Dialog where the user picks a print object (PrintInfo) and a printer, then prints. Print objects
 * come from the constructor or, when none are given, from LaomeesServer.getPrintimisObjektid using
 * printAndmed; printers always load through getPrinteridAsync into PrinteriValik. Each selection
 * change runs valikMuutus, which enables printing only when both are chosen. print fills the
 * chosen PrintInfo and either passes it to the listener or sends it through printAsync, and
 * remembers the printer in Olekud for that print object. Each request keeps its own LaomeesServer,
 * whose listener is detached in onStop or when a newer request replaces it.
 */
package ee.jalbenia.laomees.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.PrintInfo;

import java.util.ArrayList;

public class PrintDialog extends BaseDialogFragment {
    public static final String TAG = "printdialog";
    public interface PrintDialogListener {
        void print(PrintInfo printInfo);
    }
    /**
     * Base constructor the others chain to. mitu stays 0 unless one of the row constructors sets
     * it.
     */
    public PrintDialog(String dokumentID) {
        this.dokumentID = dokumentID;
    }
    String reaID;
    /**
     * A single PrintInfo is wrapped into the list. Null leaves the list empty, so the objects are
     * fetched from the server instead.
     */
    public PrintDialog(String dokumentID, PrintInfo printInfo) {
        this(dokumentID);
        if (printInfo != null)
            this.printInfod.add(printInfo);
    }
    public PrintDialog(String dokumentID, ArrayList<PrintInfo> printInfod) {
        this(dokumentID);
        if (printInfod != null)
            this.printInfod = printInfod;
    }
    public PrintDialog(String dokumentID, String reaID, ArrayList<PrintInfo> printInfod) {
        this(dokumentID);
        if (printInfod != null)
            this.printInfod = printInfod;
        this.reaID = reaID;
        this.mitu = 1;
    }
    /**
     * Unlike the other overloads, this one stores a null printInfod as null. onCreateView treats
     * that the same as an empty list and loads from the server.
     */
    public PrintDialog(String dokumentID, String reaID, ArrayList<PrintInfo> printInfod, int mitu) {
        this(dokumentID);
        this.printInfod = printInfod;
        this.mitu = mitu;
        this.reaID = reaID;
    }
    public PrintDialog(String dokumentID, String printAndmed) {
        this(dokumentID);
        if (printAndmed != null)
            this.printAndmed = printAndmed;
    }

    LaomeesServer printeridServer;
    private int mitu;

    ListView listViewPrintimisObjektid;
    PrinteriValik printeriValik;
    Button buttonKatkesta;
    Button buttonPrint;
    View viewMitu;
    EditText editKogus;
    String printAndmed = "";
    ArrayList<PrintInfo> printInfod = new ArrayList<>();
    String dokumentID;
    LaomeesServer printObjektidServer;
    PrintDialogListener listener;
    LaomeesServer printServer;

    public PrintDialog() {
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_print, container);
        getDialog().setTitle(getString(R.string.print));
        getDialog().setCancelable(true);
        findViews(view);
        listViewPrintimisObjektid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Restores the printer last used for the newly checked object, then re-evaluates
                // the print button and the amount field.
                printeriValik.setValitudPrinter(Olekud.getViimatiKasutatudPrinter(getValitudPrintimisObjekt(), getContext()));
                valikMuutus();
            }
        });
        printeriValik.setListener(new PrinteriValik.PrinteriValikListener() {
            @Override
            public void valikMuutus(LaoObjekt printer) {
                PrintDialog.this.valikMuutus();
            }
        });
        buttonKatkesta.setOnClickListener(view1 -> dismiss());
        buttonPrint.setOnClickListener(view1 -> print());
        // The amount field starts from mitu, e.g. "1" for the row constructor that takes no
        // amount.
        editKogus.setText(""+mitu);
        // Runs before anything has loaded, so the print button starts disabled and the amount
        // field hidden.
        valikMuutus();
        // Objects passed in are shown without a server call; otherwise they are fetched
        // asynchronously.
        if (printInfod != null && printInfod.size() > 0) {
            ArrayList<PrintInfo> printimisObjektid = new ArrayList<>();
            printimisObjektid.addAll(printInfod);
            kuvaPrintimisObjektid(printimisObjektid);
        } else
            getPrintimisObjektidAsync();
        getPrinteridAsync();
        return view;
    }

    /**
     * Detaching listeners keeps results that arrive after the dialog stops from touching its
     * views.
     */
    @Override
    public void onStop() {
        if (printObjektidServer != null)
            printObjektidServer.setListener(null);
        if (printeridServer != null)
            printeridServer.setListener(null);
        if (printServer != null)
            printServer.setListener(null);
        super.onStop();
    }

    private void findViews(View view) {
        listViewPrintimisObjektid = view.findViewById(R.id.listPrintimisObjektid);
        printeriValik = view.findViewById(R.id.printeriValik);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonPrint = view.findViewById(R.id.buttonPrint);
        viewMitu = view.findViewById(R.id.viewMitu);
        editKogus = view.findViewById(R.id.editKogus);
    }

    public void setListener(PrintDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Any earlier request's listener is detached first, so only the newest response fills the
     * list. The list shows a waiting state until a result or error arrives.
     */
    private void getPrintimisObjektidAsync() {
        if (this.printObjektidServer != null)
            this.printObjektidServer.setListener(null);
        this.printObjektidServer = getUusLaomeesServer();
        this.printObjektidServer.setListener(new LaomeesServer.LaomeesServerListener() {
                                                 @Override
                                                 public void onResult(Object result) {
                                                     Util.lõpetaOotamine(listViewPrintimisObjektid);
                                                     kuvaPrintimisObjektid((ArrayList<PrintInfo>) result);
                                                 }

                                                 @Override
                                                 public void onError(Exception e) {
                                                     Util.lõpetaOotamine(listViewPrintimisObjektid);
                                                     exception(e);
                                                 }
                                             }
        );
        Util.alustaOotamist(listViewPrintimisObjektid);
        this.printObjektidServer.getPrintimisObjektid(printAndmed);
    }

    /**
     * A null result shows an empty list. When there is exactly one object it is checked
     * automatically. setItemChecked fires no click, so the printer preselection is repeated here.
     */
    private void kuvaPrintimisObjektid(ArrayList<PrintInfo> result) {
        if (result == null) result = new ArrayList<>();
        final ArrayAdapter<PrintInfo> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, result.toArray(new PrintInfo[result.size()]));
        listViewPrintimisObjektid.setAdapter(adapter);
        listViewPrintimisObjektid.clearFocus();
        if (result.size() == 1)
            listViewPrintimisObjektid.setItemChecked(0, true);
        printeriValik.setValitudPrinter(Olekud.getViimatiKasutatudPrinter(getValitudPrintimisObjekt(), getContext()));
    }

    /**
     * The amount field is shown only for objects whose kasMitu is set.
     */
    private void valikMuutus() {
        PrintInfo valitudPrintimisObjekt = getValitudPrintimisObjekt();
        buttonPrint.setEnabled(valitudPrintimisObjekt != null && printeriValik.getValitudPrinter() != null);
        viewMitu.setVisibility(valitudPrintimisObjekt != null && valitudPrintimisObjekt.kasMitu ? View.VISIBLE : View.GONE);
    }

    private void getPrinteridAsync() {
        if (printeridServer != null)
            printeridServer.setListener(null);
        printeridServer = getUusLaomeesServer();
        printeridServer.setListener(new LaomeesServer.LaomeesServerListener() {
                                                 @Override
                                                 public void onResult(Object result) {
                                                     printeriValik.lõpetaOotamine();
                                                     printeriValik.bindPrinterid((ArrayList<LaoObjekt>) result);
                                                 }

                                                 @Override
                                                 public void onError(Exception e) {
                                                     printeriValik.lõpetaOotamine();
                                                     exception(e);
                                                 }
                                             }
        );
        printeriValik.alustaOotamist();
        printeridServer.getPrinterid();
    }

    /**
     * The chosen PrintInfo is the same object the adapter holds, which for passed-in lists is the
     * caller's own instance, so these fields are written onto it. andmed is overwritten only by
     * non-empty printAndmed. For kasMitu objects the amount is parsed after trimming: " 3 " gives
     * 3, while "abc" or an empty field gives 1.
     */
    private void print() {
        PrintInfo valitudPrintimisObjekt = getValitudPrintimisObjekt();
        LaoObjekt valitudPrinter = printeriValik.getValitudPrinter();
        if (valitudPrintimisObjekt != null && valitudPrinter != null) {
            valitudPrintimisObjekt.dokID = dokumentID;
            valitudPrintimisObjekt.reaID = reaID;
            if (printAndmed != null && printAndmed.length() > 0) valitudPrintimisObjekt.andmed = printAndmed;
            valitudPrintimisObjekt.printerID = valitudPrinter.ID;
            if (valitudPrintimisObjekt.kasMitu)
                try {
                    valitudPrintimisObjekt.kogus = Integer.parseInt(editKogus.getText().toString().trim());
                } catch (Exception e) {
                    valitudPrintimisObjekt.kogus = 1;
                }
            // With a listener, the caller does the printing and the dialog closes at once.
            // Otherwise the dialog stays open behind a waiting window until the server answers.
            if (listener != null) {
                listener.print(valitudPrintimisObjekt);
                dismiss();
            } else
                printAsync(valitudPrintimisObjekt);
            // Runs on both paths, before printAsync's outcome is known.
            Olekud.setViimatiKasutatudPrinter(valitudPrinter, valitudPrintimisObjekt, getContext());
        }
    }

    /**
     * On success a toast confirms sending and the dialog closes. On error the waiting window is
     * hidden, the exception is passed to exception, and the dialog stays open.
     */
    private void printAsync(PrintInfo printInfo) {
        if (printServer != null)
            printServer.setListener(null);
        printServer = getUusLaomeesServer();
        printServer.setListener(new LaomeesServer.LaomeesServerListener() {
                                                 @Override
                                                 public void onResult(Object result) {
                                                     peidaOotamiseAken();
                                                     toast(getString(R.string.printimiseleSaadetud));
                                                     dismiss();
                                                 }

                                                 @Override
                                                 public void onError(Exception e) {
                                                     peidaOotamiseAken();
                                                     exception(e);
                                                 }
                                             }
        );
        näitaOotamiseAkent();
        printServer.printDokument(printInfo);
    }

    /**
     * getCheckedItemPosition returns -1 when nothing is checked, and that case gives null.
     */
    private PrintInfo getValitudPrintimisObjekt() {
        if (listViewPrintimisObjektid.getAdapter() != null && listViewPrintimisObjektid.getCheckedItemPosition() >= 0)
            return (PrintInfo) listViewPrintimisObjektid.getAdapter().getItem(listViewPrintimisObjektid.getCheckedItemPosition());
        return null;
    }
}
