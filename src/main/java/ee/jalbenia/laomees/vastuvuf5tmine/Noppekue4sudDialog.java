/*
 * Shows a list of NoppeDokumendiRida rows with checkboxes, lets the user mark rows and edit the
 * quantity of marked rows, and sends only the marked rows to the server. The dialog owns the row
 * list. The inner adapter's view holders change those same row objects in place and report each
 * checkbox toggle, so the dialog can re-enable or disable the save button. Saving creates a fresh
 * LaomeesServer, shows a waiting window and calls salvestaNoppekäsud. Success dismisses the dialog
 * and calls valmis, and cancel does the same. An error hides the waiting window and passes the
 * exception to exception().
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;

import java.util.ArrayList;

public class Noppekue4sudDialog extends BaseDialogFragment {

    public static final String TAG = "noppekäsud";

    /**
     * May stay null; then cancel and a successful save only dismiss the dialog.
     */
    Noppekue4sudDialogListener listener;
    public interface Noppekue4sudDialogListener {
        void valmis();
    }

    /**
     * Holds the caller's row objects; marks and quantities are written straight into them, so the
     * caller sees the edits when valmis is called.
     */
    public ArrayList<NoppeDokumendiRida> noppekäsud;
    Noppekue4skAdapter adapter;

    RecyclerView listNoppekäsud;
    Button buttonKatkesta;
    Button buttonSalvesta;

    private LaomeesServer salvestaServer;

    public Noppekue4sudDialog(ArrayList<NoppeDokumendiRida> noppekäsud) {
        this.noppekäsud = noppekäsud;
    }

    /**
     * Used by the system when it recreates the fragment. The rows are not restored, so the list
     * starts empty.
     */
    public Noppekue4sudDialog() {
        this(new ArrayList<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.view_noppekorraldused, container);
        getDialog().setTitle(getString(R.string.komplekteerimine));

        findViews(result);

        adapter = new Noppekue4skAdapter();
        // Runs after every checkbox toggle, so the save button follows the number of marked rows;
        // editing a quantity does not call it.
        adapter.setListener(() -> kuvaNupud());
        listNoppekäsud.setAdapter(adapter);
        listNoppekäsud.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listNoppekäsud.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));

        buttonKatkesta.setOnClickListener((view) -> {
            dismiss();
            if(listener != null)
                listener.valmis();
        });

        buttonSalvesta.setOnClickListener((view) -> salvestaAsync());

        kuvaNoppekäsud();

        // Runs after the rows are bound, so rows already marked in the passed-in list enable the
        // button at once.
        kuvaNupud();

        return result;
    }

    @Override
    public void onStop() {
        // Drops the callbacks of a pending save once the dialog stops.
        if(salvestaServer != null)
            salvestaServer.setListener(null);
        super.onStop();
    }

    public void setListener(Noppekue4sudDialogListener listener) {
        this.listener = listener;
    }

    private void kuvaNoppekäsud() {
        adapter.bind(noppekäsud);
    }

    private void salvestaAsync() {
        ArrayList<NoppeDokumendiRida> märgistatud = getMärgistatudRead();
        // With nothing marked no request is made; the button is disabled in that case anyway.
        if(märgistatud.size() == 0)
            return;

        // Detaches the previous request's callbacks, so only the latest save can close the dialog.
        if(salvestaServer != null)
            salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                dismiss();
                if(listener != null)
                    listener.valmis();
            }

            @Override
            public void onError(final Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();
        salvestaServer.salvestaNoppekäsud(märgistatud);
    }

    private void findViews(View result) {
        listNoppekäsud = result.findViewById(R.id.listNoppekäsud);
        buttonKatkesta = result.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = result.findViewById(R.id.buttonSalvesta);
    }

    private void kuvaNupud() {
        buttonSalvesta.setEnabled(getMärgistatudRead().size() > 0);
    }

    /**
     * Builds a new list on each call, in list order; a null list gives an empty result. Example:
     * three rows with the first and third marked give a two-row list.
     */
    private ArrayList<NoppeDokumendiRida> getMärgistatudRead() {
        ArrayList<NoppeDokumendiRida> result = new ArrayList<>();
        if(noppekäsud != null) {
            for (NoppeDokumendiRida rida : noppekäsud) {
                if (rida.märgistatud)
                    result.add(rida);
            }
        }
        return result;
    }



    public interface Noppekue4skAdapterListener {
        void märgistusMuutus();
    }

    public class Noppekue4skAdapter extends BaseRecyclerAdapter<NoppeDokumendiRida, Noppekue4skAdapter.ViewHolder> {
        private Noppekue4skAdapterListener listener;
        public Noppekue4skAdapter() {}

        public class ViewHolder extends BaseViewHolder<NoppeDokumendiRida> {
            CheckBox checkBox;
            TextView textNimetus;
            TextView textKogus;
            EditText editKogus;

            /**
             * Set in bind; the listeners created once in the constructor act on whichever row the
             * recycled holder currently shows.
             */
            NoppeDokumendiRida rida;

            public ViewHolder(View itemView) {
                super(itemView);

                checkBox =  itemView.findViewById(R.id.checkMärgistatud);
                textNimetus =  itemView.findViewById(R.id.textNimetus);
                textKogus = itemView.findViewById(R.id.textKogus);
                editKogus = itemView.findViewById(R.id.editKogus);

                // A tap anywhere on the row goes through the checkbox's own click handler, so both
                // paths run the same toggle logic.
                itemView.setOnClickListener((view) -> checkBox.performClick());

                checkBox.setOnClickListener((view) -> {
                    // Flips the model flag instead of reading the checkbox state. Marking copies
                    // kogusVaja into kogusKomplekteeritud, so an earlier edit is lost. Example:
                    // kogusVaja 5 with a previous edit of 3 becomes 5 again. Unmarking keeps the
                    // last value.
                    rida.märgistatud = !rida.märgistatud;
                    if(rida.märgistatud)
                        rida.kogusKomplekteeritud = rida.kogusVaja;
                    // Swaps the read-only and editable quantity fields and rewrites the edit text,
                    // which also fires the TextWatcher below.
                    kuvaKogus();
                    if(listener != null)
                        listener.märgistusMuutus();
                });

                editKogus.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            // If parseKogus throws, kogusKomplekteeritud keeps its previous value
                            // and the error is only printed.
                            rida.kogusKomplekteeritud = Util.parseKogus(editKogus.getText().toString().trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            private void kuvaKogus() {
                textKogus.setVisibility(rida.märgistatud ? View.GONE : View.VISIBLE);
                editKogus.setVisibility(rida.märgistatud ? View.VISIBLE : View.GONE);

                textKogus.setText(Util.numberKogusFormat.format(rida.kogusVaja));
                // This setText also fires afterTextChanged, so kogusKomplekteeritud becomes
                // whatever parseKogus returns for the formatted text, even during bind.
                editKogus.setText(Util.numberKogusFormat.format(rida.kogusKomplekteeritud));

                if(rida.märgistatud) {
                    // Focus and full selection let typed digits replace the prefilled quantity.
                    editKogus.requestFocus();
                    editKogus.selectAll();
                }
            }

            @Override
            public void bind(final NoppeDokumendiRida rida) {
                this.rida = rida;
                // Only shows the stored mark; the click listener is what changes the model.
                checkBox.setChecked(rida.märgistatud);
                textNimetus.setText(Html.fromHtml(rida.nimetus));
                kuvaKogus();
            }
        }

        public void setListener(Noppekue4skAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public Noppekue4skAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_noppekorraldus, parent, false);
            return new ViewHolder(itemView);
        }
    }
}
