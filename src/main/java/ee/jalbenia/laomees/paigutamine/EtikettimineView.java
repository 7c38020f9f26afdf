/*
 * Runs an Android screen where a quantity, barcode, measure and tare are entered against one bound
 * Paigutus, above a RecyclerView list of Paigutus rows whose quantities are totalled. The
 * constructor inflates the layout, looks up the views, installs the adapters and hooks up the
 * buttons. Button clicks and row taps go to the EtikettimineViewListener given to setListener,
 * which also hands it to the row adapter. A shared TextWatcher and the bind methods keep the save
 * button's enabled state in step with the fields, and the caller reads the entries back through
 * the getters.
 */
package ee.jalbenia.laomees.paigutamine;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.Muf5uf5tAdapter;
import ee.jalbenia.laomees.common.TaaraAdapter;
import ee.jalbenia.laomees.data.Muf5uf5t;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Taara;

import java.util.ArrayList;

public class EtikettimineView extends BaseViewMVC{
    TextView textNimetus;
    EditText editKogus;
    EditText editJoonkood;
    Spinner listMõõdud;
    Spinner listTaara;
    CheckBox checkKannaMaha;
    Button buttonKatkesta;
    Button buttonSalvesta;
    View viewSisestus;
    TextView textAadress;
    TextView textKokku;
    RecyclerView listPaigutused;
    Button buttonValmis;
    EditText editKordaja;
    View viewKordaja;

    Muf5uf5tAdapter mõõtAdapter;
    TaaraAdapter taaraAdapter;
    EtikettimineViewListener listener;
    PaigutusAdapter adapter;
    /**
     * Placement currently open for entry; null means none. The write-off checkbox reads it to
     * prefill the quantity.
     */
    Paigutus paigutus;

    /**
     * Attached to both the quantity and barcode fields, so every edit to either one recomputes
     * whether saving is allowed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            kuvaSalvestamiseNupp();
        }
    };

    public EtikettimineView(LayoutInflater inflater, ViewGroup container) {
        rootView=inflater.inflate(R.layout.view_etikettimine, container,false);
        findviews(rootView);
        editKogus.addTextChangedListener(textWatcher);
        editJoonkood.addTextChangedListener(textWatcher);
        // When kasBambona() is true the barcode row is set GONE, and kuvaSalvestamiseNupp then
        // stops requiring a barcode.
        if(Seaded.kasutaja.kasBambona()) rootView.findViewById(R.id.viewJoonkood).setVisibility(View.GONE);
        // The multiplier row starts hidden; only kuvaKordaja can show it again.
        viewKordaja.setVisibility(View.GONE);

        mõõtAdapter=new Muf5uf5tAdapter(inflater.getContext());
        listMõõdud.setAdapter(mõõtAdapter);
        taaraAdapter=new TaaraAdapter(inflater.getContext());
        listTaara.setAdapter(taaraAdapter);

        checkKannaMaha.setOnClickListener(v->{
            // Runs on any click, ticking or unticking. It fills in the bound placement's full
            // quantity only when the field reads as 0 (empty or unparsable) and that quantity is
            // non-zero. For example, an empty field and kogus 12 put the formatted 12 in the
            // field, and the TextWatcher then re-checks the save button.
            if(getKogus()==0 && paigutus!=null && paigutus.kogus!=0){
                editKogus.setText(Util.numberKogusFormat.format(paigutus.kogus));
            }
        });
        buttonKatkesta.setOnClickListener(view->{
            // Clicks are ignored until setListener has supplied a listener.
            if(listener!=null) listener.katkesta();
        });
        buttonSalvesta.setOnClickListener(view->{
            if(listener!=null) listener.salvesta();
        });
        buttonValmis.setOnClickListener(view->{
            if(listener!=null) listener.valmis();
        });

        adapter=new PaigutusAdapter();
        listPaigutused.setAdapter(adapter);
        listPaigutused.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listPaigutused.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));

        if(Seaded.kasutaja.kasBambona()){
            // INVISIBLE rather than GONE, so these rows still take up their space in the layout.
            rootView.findViewById(R.id.viewMõõt).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.viewTaara).setVisibility(View.INVISIBLE);
        }
    }

    private void findviews(View rootView){
        textNimetus = rootView.findViewById(R.id.textNimetus);
        editKogus = rootView.findViewById(R.id.editKogus);
        editKordaja = rootView.findViewById(R.id.editKordaja);
        viewKordaja = rootView.findViewById(R.id.viewKordaja);
        editJoonkood = rootView.findViewById(R.id.editJoonkood);
        listMõõdud = rootView.findViewById(R.id.listMõõdud);
        listTaara = rootView.findViewById(R.id.listTaara);
        checkKannaMaha = rootView.findViewById(R.id.checkKannaMaha);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
        viewSisestus = rootView.findViewById(R.id.viewSisestus);
        textAadress = rootView.findViewById(R.id.textAadress);
        textKokku = rootView.findViewById(R.id.textKokku);
        buttonValmis = rootView.findViewById(R.id.buttonValmis);
        listPaigutused = rootView.findViewById(R.id.listPaigutused);
    }

    public void setListener(EtikettimineViewListener listener){
        this.listener=listener;
        // Shares the same listener with the row adapter, so row taps and button clicks reach one
        // receiver.
        adapter.setListener(listener);
    }

    public void bindAadress(String aadress){
        textAadress.setText(aadress);
    }

    public void bindPaigutused(ArrayList<Paigutus> paigutusArrayList){
        adapter.bind(paigutusArrayList);
        // Sums kogus over every row, so 2.5 and 4 show 6.5. A zero total, including an empty list,
        // shows blank text instead of 0.
        double kokku=0;
        for(Paigutus pg: paigutusArrayList) kokku=kokku+pg.kogus;
        textKokku.setText(kokku!=0 ? Util.numberKogusFormat.format(kokku) :"");
    }

    /**
     * Passing null hides the entry panel and shows the Valmis button. A non-null placement does
     * the reverse. Either way the fields are cleared and the checkbox unticked. With the quantity
     * emptied, the final save check leaves the button disabled.
     */
    public void bindPaigutus(Paigutus paigutus){
        this.paigutus=paigutus;
        Util.animation((ViewGroup) getRootView().findViewById(R.id.viewRoot));
        textNimetus.setText(paigutus!=null ? Html.fromHtml(paigutus.kirjeldus) : "");
        editKogus.setText("");
        editKordaja.setText("");
        editJoonkood.setText("");
        // The completion button is shown only while no placement is bound.
        viewSisestus.setVisibility(paigutus!=null ? View.VISIBLE : View.GONE);
        checkKannaMaha.setChecked(false);
        buttonValmis.setVisibility(paigutus!=null ? View.GONE : View.VISIBLE);
        kuvaSalvestamiseNupp();
    }

    public void bindMõõdud(ArrayList<Muf5uf5t> muf5uf5tArrayList){
        // Replaces the spinner contents. Then, without animation, it selects the first entry whose
        // vaikimisi flag is set; if none is flagged, the selection is left as is.
        // Util.spinneriVaikimisiValik is called in both cases.
        mõõtAdapter.clear();
        mõõtAdapter.addAll(muf5uf5tArrayList);
        mõõtAdapter.notifyDataSetChanged();
        for(Muf5uf5t mõõt:muf5uf5tArrayList){
            if(mõõt.vaikimisi){
                listMõõdud.setSelection(muf5uf5tArrayList.indexOf(mõõt),false);
                break;
            }
        }
        Util.spinneriVaikimisiValik(listMõõdud);
    }

    public void bindTaara(ArrayList<Taara> taaraArrayList){
        taaraAdapter.clear();
        taaraAdapter.addAll(taaraArrayList);
        taaraAdapter.notifyDataSetChanged();
        // After each rebind the first tare entry is selected.
        listTaara.setSelection(0, false);
    }

    /**
     * An inner class, so its holders can reach the adapter's listener field. Tapping a row reports
     * that row's Paigutus.
     */
    public class PaigutusAdapter extends BaseRecyclerAdapter<Paigutus, PaigutusAdapter.ViewHolder>{
        EtikettimineViewListener listener;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paigutus, parent, false);
            return new ViewHolder(view);
        }

        public void setListener(EtikettimineViewListener listener) {
            this.listener = listener;
        }

        public class ViewHolder extends BaseViewHolder<Paigutus>{
            TextView nimetus;
            TextView aadress;
            TextView partii;
            TextView aegumisKpv;
            TextView kogus;
            View view;
            /**
             * Item this holder currently shows. The click handler reads it when the click happens,
             * so a recycled holder reports its current row and not the one it was created for.
             */
            Paigutus paigutus;

            public ViewHolder(View view){
                super(view);
                this.view=view;
                nimetus=view.findViewById(R.id.textNimetus);
                aadress=view.findViewById(R.id.textAadress);
                partii=view.findViewById(R.id.textPartii);
                aegumisKpv=view.findViewById(R.id.textAegumisKpv);
                kogus=view.findViewById(R.id.textKogus);
                view.setOnClickListener(view1 -> {
                    if(listener!=null) listener.paigutusValitud(paigutus);
                });
            }

            @Override
            public void bind(Paigutus pg){
                paigutus=pg;
                nimetus.setText(pg!=null ?  Html.fromHtml(pg.kirjeldus) : "");
                aadress.setText(pg!=null ? pg.aadress : "");
                partii.setText(pg!=null ? Html.fromHtml(pg.partiiInfo) : "");
                aegumisKpv.setText(pg!=null ? pg.aegumisKpv : "");
                kogus.setText(pg!=null ? Util.numberKogusFormat.format(pg.kogus) : "");

                // an unparsable colour leaves the background transparent
                int värv=0;
                if(pg!=null && pg.värv.length()>0) {
                    try{
                        värv = Color.parseColor(pg.värv);
                    } catch (Exception e){}
                }
                // Set on every bind, so a recycled row never keeps the previous item's colour.
                view.setBackgroundColor(värv);
            }
        }
    }


    public String getJoonkood(){
        // Trimmed, so a barcode of only spaces counts as empty in the save check.
        return editJoonkood.getText().toString().trim();
    }

    public double getKogus(){
        // An empty or malformed entry makes Util.parseKogus throw, and it is then reported as 0,
        // the same as a typed zero.
        try {
            return Util.parseKogus(editKogus.getText().toString());
        } catch (Exception ex){
            return 0;
        }
    }

    public void bindJoonkood(String joonkood){
        editJoonkood.setText(joonkood);
        kuvaSalvestamiseNupp();
    }

    public String getMõõtID(){
        Muf5uf5t mõõt= (Muf5uf5t) listMõõdud.getSelectedItem();
        // The id comes back as a string, or an empty string when the spinner has no selection.
        return  mõõt!=null ? ""+mõõt.id : "";
    }

    public String getTaaraID(){
        Taara taara= (Taara) listTaara.getSelectedItem();
        return  taara!=null ? taara.id : "";
    }

    private void kuvaSalvestamiseNupp(){
        // Saving needs a non-zero quantity (a negative one also passes) and a non-empty barcode,
        // unless kasBambona() is true. For example, quantity 3 with no barcode is disabled
        // normally and enabled when kasBambona() holds.
        buttonSalvesta.setEnabled(getKogus()!=0 && (getJoonkood().length()>0 || Seaded.kasutaja.kasBambona()));
    }

    public void kuvaKordaja(boolean kasKuvada){
        // The multiplier row shows only when the argument is true and kasBambona() also holds.
        // Otherwise it is set GONE.
        viewKordaja.setVisibility(Seaded.kasutaja.kasBambona() && kasKuvada ? View.VISIBLE : View.GONE);
    }

    public double getKordaja(){
        // Same fallback as getKogus: unparsable or empty input gives 0.
        try {
            return Util.parseKogus(editKordaja.getText().toString());
        } catch (Exception ex){
            return 0;
        }
    }

    public boolean kasMahakandmine(){
        return checkKannaMaha.isChecked();
    }

    /**
     * The screen's owner implements these. paigutusValitud receives the tapped row's item, which
     * is null when that row was bound with null.
     */
    public interface EtikettimineViewListener{
        public void valmis();
        public void katkesta();
        public void salvesta();
        public void paigutusValitud(Paigutus paigutus);
    }
}
