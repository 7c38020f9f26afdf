/*
 * Builds the goods search layout: a search field, a RecyclerView of found goods, and a quantity
 * input with a multiplier. Search text is passed on trimmed to the listener, and bindKaubad
 * refills the list. The input area is shown only while the list holds exactly one item, either
 * because the search found one or because a tapped row replaced the list with that item. Save
 * passes that item with the quantity from getKogus, and Cancel passes null with 0.
 */
package ee.jalbenia.laomees.controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Kaup;

import java.util.ArrayList;

public class KaubaOtsingView extends BaseViewMVC {
    RecyclerView listKaubad;
    EditText editOtsing, editKogus, editKordaja;
    KaupAdapter adapter;
    View viewSisestus;
    Button buttonKatkesta, buttonSalvesta;

    interface KaubaOtsingViewListener {
        void otsingMuutus(String otsing);

        void valitud(Kaup kaup, double kogus);
    }

    KaubaOtsingViewListener listener;

    public KaubaOtsingView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_kaubaotsing, parent, false);

        findViews(rootView);

        LinearLayoutManager llm = new LinearLayoutManager(inflater.getContext());
        listKaubad.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(inflater.getContext(),
                llm.getOrientation());
        listKaubad.addItemDecoration(dividerItemDecoration);

        adapter = new KaupAdapter();
        listKaubad.setAdapter(adapter);

        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires after every edit, including deletions. The listener decides whether the
                // trimmed text is long enough to search.
                if (listener != null)
                    listener.otsingMuutus(editOtsing.getText().toString().trim());
            }
        });

        editKogus.addTextChangedListener(sisestus);
        editKordaja.addTextChangedListener(sisestus);

        buttonKatkesta.setOnClickListener(view -> {
            // Cancel is reported as a null Kaup with quantity 0.
            if (listener != null) listener.valitud(null, 0);
        });

        buttonSalvesta.setOnClickListener(view -> {
            // Save does nothing unless exactly one item is listed. For example, with three results
            // shown, a tap on Save is ignored.
            if (listener != null && adapter.getItemCount() == 1) {
                Kaup kaup = adapter.read.get(0);
                listener.valitud(kaup, getKogus());
            }
        });

        // The adapter starts empty, so the input area is hidden at first.
        kuvaSisestus();
    }

    /**
     * A field that cannot be parsed counts as 0. A multiplier of 0 means no multiplication. For
     * example, quantity 2 with multiplier 12 gives 24, and quantity 2 with an empty multiplier
     * gives 2.
     */
    private double getKogus() {
        double kogus = 0;
        try {
            kogus = Util.parseKogus(editKogus.getText().toString());
        } catch (Exception ignored) {
        }

        double k = 0;
        try {
            k = Util.parseKogus(editKordaja.getText().toString());
        } catch (Exception ignored) {
        }

        // vaata, kas tuli sisestada korrutusega
        if (k != 0) {
            // korda kordaga
            kogus *= k;
        }
        return kogus;
    }

    private void findViews(View parent) {
        editOtsing = parent.findViewById(R.id.editOtsing);
        listKaubad = parent.findViewById(R.id.listKaubad);
        editKogus = parent.findViewById(R.id.editKogus);
        editKordaja = parent.findViewById(R.id.editKordaja);
        buttonKatkesta = parent.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = parent.findViewById(R.id.buttonSalvesta);
        viewSisestus = parent.findViewById(R.id.viewSisestus);
    }

    public void setListener(KaubaOtsingViewListener listener) {
        this.listener = listener;
    }

    /**
     * One watcher is shared by the quantity and multiplier fields, so an edit in either one
     * re-checks the Save button.
     */
    TextWatcher sisestus = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // kuva nupud
            kuvaNupud();
        }
    };

    public void bindKaubad(ArrayList<Kaup> kaubad) {
        adapter.bind(kaubad);

        kuvaSisestus();
    }

    private void kuvaSisestus() {
        // Visible only when the list holds exactly one item, which is also the only case Save acts
        // on.
        viewSisestus.setVisibility(adapter.getItemCount() == 1 ? View.VISIBLE : View.GONE);

        kuvaNupud();
    }

    private void kuvaNupud() {
        // Save is enabled for any non-zero computed quantity, including a negative one. A quantity
        // of 0, or a field that cannot be parsed, disables it.
        buttonSalvesta.setEnabled(getKogus() != 0);
    }

    /**
     * Replaces the whole list with the single tapped item, which brings up the input area for it.
     */
    private void kuvaKaup(Kaup kaup) {
        ArrayList<Kaup> list = new ArrayList<>();
        list.add(kaup);
        bindKaubad(list);
    }

    // --------------------------------------------------------------
    // kaubad recyclerview adapterina
    public class KaupAdapter extends BaseRecyclerAdapter<Kaup, KaupAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kaup, parent, false);
            return new ViewHolder(itemView);
        }

        public class ViewHolder extends BaseViewHolder<Kaup> {
            /**
             * Holds the item last bound to this holder, so the click handler uses the current item
             * after the row is recycled.
             */
            Kaup kaup;
            TextView textKood, textNimetus;

            public ViewHolder(View itemView) {
                super(itemView);

                textKood = itemView.findViewById(R.id.textEsimene);
                textNimetus = itemView.findViewById(R.id.textTeine);

                itemView.setOnClickListener(view -> {
                    kuvaKaup(kaup);
                });
            }

            @Override
            public void bind(Kaup item) {
                kaup = item;

                textKood.setText(kaup.id);
                textNimetus.setText(kaup.nimetus);
            }
        }
    }
}
