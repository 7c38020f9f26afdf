/*
 * Dialog for creating a batch for one product, identified by the code passed to newInstance. It
 * shows the code, looks up the product name from the server, and lets the user pick a best-before
 * date and type or scan a batch number. Saving sends code, trimmed batch text and date; a result
 * with kood 1 hands the new id to the listener and closes, kood 2 shows the message. Server
 * listeners are detached in onStop so late replies are dropped once the dialog stops.
 */
package ee.jalbenia.laomees.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.controls.Kuupue4evaValik;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriVastus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PartiiSalvestusDialog extends BaseDialogFragment {
    private static final String PARAM_KAUP = "kaup";
    public static final String TAG = "partiisalvestus";

    TextView textNimetus;
    TextView textKood;
    TextView textKpv;
    EditText editPartii;
    Button buttonKatkesta;
    Button buttonSalvesta;
    /**
     * One picker is kept for the dialog's life; its listener is replaced on each opening.
     */
    Kuupue4evaValik kpvValik = new Kuupue4evaValik();
    /**
     * Chosen best-before date; null until the user picks one, and shown meanwhile as the puudub
     * text.
     */
    Date kpv;
    /**
     * Optional; when null a successful save only closes the dialog.
     */
    PartiiSalvestusDialogListener listener;
    String kaubaID;
    /**
     * Requests in flight; each holds the listener for its reply until replaced or the dialog
     * stops.
     */
    private LaomeesServer kaupServer;
    LaomeesServer salvestaServer;


    public interface PartiiSalvestusDialogListener {
        void salvestatud(String partiiID);
    }

    /**
     * The code travels in the arguments bundle, which the framework restores when it recreates the
     * fragment through the empty constructor.
     */
    public static PartiiSalvestusDialog newInstance(String kaubaID) {
        PartiiSalvestusDialog f = new PartiiSalvestusDialog();
        Bundle args = new Bundle();
        args.putString(PARAM_KAUP, kaubaID);
        f.setArguments(args);
        return f;
    }

    public PartiiSalvestusDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; without arguments kaubaID stays null.
        Bundle args = getArguments();
        if (args != null) {
            kaubaID = args.getString(PARAM_KAUP);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_partiisalvestus, container);
        findViews(view);
        textKpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                näitaKpvValikut();
            }
        });
        buttonKatkesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttonSalvesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvestaAsync();
            }
        });
        // Save availability depends on the batch text, so it is rechecked after every edit.
        editPartii.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                kuvaNupud();
            }
        });
        getDialog().setTitle(R.string.partii);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The name fetch runs on every start, and each new request detaches the previous one's
        // listener first.
        kuvaParimEnne();
        kuvaNupud();
        textKood.setText(kaubaID);
        getKaupAsync();
    }

    @Override
    public void onStop() {
        if (kaupServer != null) {
            kaupServer.setListener(null);
        }
        if (salvestaServer != null) {
            salvestaServer.setListener(null);
        }
        super.onStop();
    }

    private void findViews(View view) {
        textNimetus = view.findViewById(R.id.textNimetus);
        textKood = view.findViewById(R.id.textKood);
        textKpv = view.findViewById(R.id.textKpv);
        editPartii = view.findViewById(R.id.editPartii);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(PartiiSalvestusDialogListener listener) {
        this.listener = listener;
    }

    private void näitaKpvValikut() {
        // The picker opens on today's date, not on a date chosen before.
        Calendar defaultKuupäev = Calendar.getInstance();
        kpvValik.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date kuupäev) {
                kpv = kuupäev;
                kuvaParimEnne();
                kuvaNupud();
            }
            // Cancelling leaves kpv and the label as they were.
            @Override
            public void katkesta() {
            }
        });
        kpvValik.näitaKpvValikut(
                getContext(), getChildFragmentManager(), defaultKuupäev);
    }

    private void kuvaParimEnne() {
        // A date is shown as day.month.year with two-digit day and month; no date shows the puudub
        // string in upper case.
        String kpvText = kpv != null?
            DateFormat.format("dd.MM.yyyy", kpv.getTime()).toString()
            : getContext().getString(R.string.puudub).toUpperCase();
        textKpv.setText(kpvText);
    }

    /**
     * Fills the batch field from a scanned barcode's non-empty partiiNr, leaving other fields
     * alone, and returns true in every case.
     */
    public boolean onPreSkänn(Joonkood joonkood) {
        if (joonkood.partiiNr != null && joonkood.partiiNr.length() > 0) {
            editPartii.setText(joonkood.partiiNr);
        }
        return true;
    }

    private void getKaupAsync() {
        if (kaupServer != null) {
            kaupServer.setListener(null);
        }
        kaupServer = getUusLaomeesServer();
        kaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object Vastus) {
                ArrayList<Kaup> rr = (ArrayList<Kaup>) Vastus;
                // Only the first product returned supplies the name; an empty reply or an error
                // leaves the name unchanged.
                if (rr != null && rr.size() > 0) {
                    Kaup r = rr.get(0);
                    textNimetus.setText(r.nimetus);
                }
            }
            @Override
            public void onError(Exception result) {
            }
        });
        kaupServer.getKaubad(kaubaID, null);
    }

    private void salvestaAsync() {
        if (salvestaServer != null) {
            salvestaServer.setListener(null);
        }
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object vastus) {
                peidaOotamiseAken();
                kuvaNupud();
                ServeriVastus sv = (ServeriVastus) vastus;
                // Results with other codes only restore the buttons.
                if (sv.kood == 1) {
                    if (listener != null) {
                        listener.salvestatud(sv.väärtused.id);
                    }
                    dismiss();
                } else if (sv.kood == 2) {
                    viga(sv.tekst);
                }
            }
            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                kuvaNupud();
                exception(e);
            }
        });
        // Disabled until a reply arrives, when kuvaNupud sets it again from the date and text.
        buttonSalvesta.setEnabled(false);
        näitaOotamiseAkent();
        salvestaServer.salvestaPartii(kaubaID, getPartii(), kpv);
    }

    private String getPartii() {
        return editPartii.getText().toString().trim();
    }

    private void kuvaNupud() {
        // Saving needs at least a date or a non-blank batch number; a text of only spaces does not
        // count.
        buttonSalvesta.setEnabled(kpv != null || getPartii().length() > 0);
    }
}
