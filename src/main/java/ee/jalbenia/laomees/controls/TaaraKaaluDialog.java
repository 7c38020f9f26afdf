/*
 * A dialog fragment that loads the tare items for a weighed load from the server and lets the user
 * set how many of each, and in some setups their weights, to get a net weight from the gross.
 * getKaaluTaaraAsync fetches the list, kuvaTaaraList builds one editable row per item, and every
 * edit writes straight into the Taara objects and calls kuvaKaalud to recompute the totals.
 * taaradOotel and taaradPeatatud carry a pending request across onStop and onStart. Saving hands
 * the net weight and the items with a nonzero count to the listener and closes the dialog.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Taara;

import java.util.ArrayList;

public class TaaraKaaluDialog extends BaseDialogFragment {

    LinearLayout viewTaaraList;
    TextView textBrutokaal;
    TextView textTaarakaal;
    TextView textNetokaal;
    Button buttonKatkesta;
    Button buttonSalvesta;

    /**
     * Filled by the server reply; rows edit these objects in place, so this list is what the
     * totals and the saved selection are read from.
     */
    public ArrayList<Taara> taarad = new ArrayList<>();
    double brutoKaal;
    /**
     * Recomputed by kuvaKaalud after every change; salvesta reports the latest value.
     */
    double netoKaal = 0;

    String kaup;
    String dokID;
    String alusekood;
    LaomeesServer taaradServer;
    /**
     * True from sending the tare request until a result or error arrives.
     */
    boolean taaradOotel = false;
    /**
     * Set in onStop when a request was still pending, so onStart knows to send it again.
     */
    boolean taaradPeatatud = false;

    TaaraKaaluDialogListener listener;

    //------------------------------------------------------------------
    public interface TaaraKaaluDialogListener {
        void onSalvesta(Double netoKaal, ArrayList<Taara> taarad);
    }

    //---------  Fragmendi alustamine
    public TaaraKaaluDialog(double brutoKaal, String kaup, String dokID, String alusekood, TaaraKaaluDialogListener listener) {
        this.brutoKaal = brutoKaal;
        this.kaup = kaup;
        this.dokID = dokID;
        this.alusekood = alusekood;
        this.listener = listener;
    }

    public TaaraKaaluDialog() {
        // Used on recreation: only the base class flag is set, so the weights, ids and listener
        // keep their defaults.
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_kaalutaara, container);
        getDialog().setTitle(getString(R.string.taara));

        findViews(view);
        buttonKatkesta.setOnClickListener(v -> dismiss());
        buttonSalvesta.setOnClickListener(v -> salvesta());

        // The request is sent before the first draw; with the initial empty list the totals show
        // zero tare and net equal to gross until the reply arrives.
        getKaaluTaaraAsync();
        kuvaTaaraList();
        kuvaKaalud();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A request detached in onStop is started again so its reply is not lost.
        if (taaradPeatatud) {
            taaradPeatatud = false;
            // Balances the alustaOotamist call made for the detached request before
            // getKaaluTaaraAsync makes it again.
            Util.lõpetaOotamine(viewTaaraList);
            getKaaluTaaraAsync();
        }
    }

    @Override
    public void onStop() {
        if (taaradServer != null)
            taaradServer.setListener(null);
        // Records whether a request was cut off by removing its listener; a request that already
        // finished leaves this false.
        taaradPeatatud = taaradOotel;

        super.onStop();
    }

    private void findViews(View view) {
        viewTaaraList = view.findViewById(R.id.viewTaaraList);

        textBrutokaal = view.findViewById(R.id.textBrutokaal);
        textTaarakaal = view.findViewById(R.id.textTaarakaal);
        textNetokaal = view.findViewById(R.id.textNetokaal);

        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(TaaraKaaluDialogListener listener) {
        this.listener = listener;
    }

    private void kuvaKaalud() {
        netoKaal = brutoKaal;
        double taaraKaal = 0;
        // Tare is the sum of count times unit weight; for example gross 520 with 2 items of 25 kg
        // and 1 of 10 kg gives tare 60 and net 460.
        for (Taara taara : taarad) {
            taaraKaal += taara.kogus * taara.kaal;
        }

        netoKaal = brutoKaal - taaraKaal;

        textBrutokaal.setText(Util.numberKogusFormat.format(brutoKaal) + " kg");
        textTaarakaal.setText(Util.numberKogusFormat.format(taaraKaal) + " kg");
        textNetokaal.setText(Util.numberKogusFormat.format(netoKaal) + " kg");

        // A net of exactly zero is still shown in the accent colour, but saving below needs a net
        // strictly above zero.
        textNetokaal.setTextColor(getResources().getColor(netoKaal >= 0 ? R.color.accent1 : R.color.viga));

        buttonSalvesta.setEnabled(netoKaal > 0);

    }

    /**
     * Replaces any earlier request's listener so only the newest reply updates the list; both the
     * result and the error path clear the pending flag.
     */
    private void getKaaluTaaraAsync()
    {
        if (taaradServer != null)
            taaradServer.setListener(null);

        taaradServer = getUusLaomeesServer();
        taaradServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                taaradOotel = false;
                Util.lõpetaOotamine(viewTaaraList);

                // The reply replaces the whole list, so counts entered on the previous list are
                // not carried over.
                taarad = (ArrayList<Taara>) result;
                kuvaTaaraList();
                kuvaKaalud();

            }

            @Override
            public void onError(Exception e) {
                taaradOotel = false;
                Util.lõpetaOotamine(viewTaaraList);
                exception(e);
            }
        });

        Util.alustaOotamist(viewTaaraList);
        // The flag is set before the request goes out, so an onStop at any point after this sees
        // it as pending.
        taaradOotel = true;
        taaradServer.getKaaluTaara(kaup, brutoKaal, dokID, alusekood);
    }

    private void kuvaTaaraList() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are rebuilt from scratch on each call, and their watchers are discarded along with
        // the old rows.
        viewTaaraList.removeAllViews();
        for (Taara taara : taarad) {
            View view = inflater.inflate(R.layout.item_kaalutaara, null);

            ((TextView) view.findViewById(R.id.textNimetus)).setText(Html.fromHtml(taara.nimetus));

            TextView textKaal = view.findViewById(R.id.textKaal);
            textKaal.setText(Util.numberKogusFormat.format(taara.kaal) + "kg");

            EditText editKaal = view.findViewById(R.id.editKaal);
            editKaal.setText(Util.numberKogusFormat.format(taara.kaal));

            // When the admin setting allows it, the weight is edited in a field and the read-only
            // text is hidden; otherwise the whole edit area is hidden.
            if (Seaded.admin.taara_kaal_muudetav) {
                textKaal.setVisibility(View.GONE);
                editKaal.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        try {
                            // Text that does not parse counts as weight 0, so the totals stay
                            // computable while the user is typing.
                            taara.kaal = Util.parseKogus(editKaal.getText().toString());
                        } catch (Exception e) {
                            taara.kaal = 0;
                        }
                        kuvaKaalud();
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            } else
                view.findViewById(R.id.viewEditKaal).setVisibility(View.GONE);

            EditText editKogus = view.findViewById(R.id.textKogus);
            editKogus.setText(Util.numberKogusFormat.format(taara.kogus));

            editKogus.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        // Only whole numbers parse; for example "2.5" or an empty field sets the
                        // count to 0.
                        taara.kogus = Integer.parseInt(editKogus.getText().toString());
                    } catch (Exception e) {
                        taara.kogus = 0;
                    }
                    kuvaKaalud();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            ImageButton buttonLisa = view.findViewById(R.id.buttonLisa);
            buttonLisa.setOnClickListener(v -> {
                taara.kogus++;
                // Setting the text also fires the watcher above, which parses the same value back
                // and recomputes.
                editKogus.setText(Util.numberKogusFormat.format(taara.kogus));
                kuvaKaalud();
            });

            ImageButton buttonMiinus = view.findViewById(R.id.buttonMiinus);
            buttonMiinus.setOnClickListener(v -> {
                // Stops at zero so this button never makes a count negative.
                if (taara.kogus > 0) {
                    taara.kogus--;
                    editKogus.setText(Util.numberKogusFormat.format(taara.kogus));
                    kuvaKaalud();
                }
            });

            // A colour string that Color.parseColor rejects leaves the row's default background.
            if (taara.värv.length() > 0) {
                try {
                    view.setBackgroundColor(Color.parseColor(taara.värv));
                } catch (Exception e) {
                }
            }

            viewTaaraList.addView(view);
        }
    }

    /**
     * The listener receives the last computed net weight, which the enabled button guarantees is
     * above zero.
     */
    private void salvesta() {
        if (listener != null)
            listener.onSalvesta(new Double(netoKaal), getValitudTaarad());

        dismiss();
    }

    private ArrayList<Taara> getValitudTaarad() {
        ArrayList<Taara> valitudTaarad = new ArrayList<>();

        for (Taara taara : taarad) {
            // Items with a zero count are left out; the ones kept are the same objects the rows
            // edited.
            if (taara.kogus != 0)
                valitudTaarad.add(taara);
        }

        return valitudTaarad;
    }


}
