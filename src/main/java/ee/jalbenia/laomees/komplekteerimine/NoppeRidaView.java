/*
 * A list item view for one picking document row. It shows the row's name, batch, address, needed
 * and picked quantity, background colour and problem icon, and can expand into a nested list of
 * that row's pickings. The host calls setRida to bind a row, then noppimistaLaadimiseAlustamine to
 * show a wait indicator before loading, then bindNoppimised when the pickings arrive. When
 * Seaded.kasutaja.kasEstover() is true, each picking gets a checkbox. Marked pickings gather in
 * märgitudNoppimised, each change goes to the listener, and only boxes with the first marked
 * picking's batch stay enabled. The listener also receives open, delete and print requests.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.Noppimine;

import java.util.ArrayList;

/** Komplekteerimise dokumendi rea listi elemendi vaade */

public class NoppeRidaView extends LinearLayout {
    /**
     * The row bound by setRida. The print and delete handlers read it when clicked, so they always
     * act on the row bound at that moment.
     */
    NoppeDokumendiRida rida;
    TextView textDokument;
    TextView textNimetus;
    TextView textPartii;
    TextView textAadress;
    TextView textKogusVaja;
    TextView textÜhik;
    TextView textKogusKomplekteeritud;
    ImageView viewProbleem;
    ViewGroup viewNoppimised;
    ViewGroup viewNoppimisteOotamine;
    RecyclerView listNoppimised;
    NoppimisedAdapter adapter;
    NoppeRidaListener listener;
    ImageButton buttonPrint;

    /**
     * Callbacks to the host. Every call site checks listener for null first, so the view also
     * works before setListener is called.
     */
    public interface NoppeRidaListener {
        void noppeRidaAvatud(NoppeRidaView view);
        void kustutaNoppimine(NoppeDokumendiRida rida, Noppimine noppimine);
        void print(NoppeDokumendiRida rida);
        void noppimisteValikMuutus(ArrayList<Noppimine> valitudNoppimised);
    }

    /**
     * Marked pickings in click order. Element 0 decides which batch the other checkboxes may have.
     * The listener always receives this same list instance, so it sees later changes too.
     */
    ArrayList<Noppimine> märgitudNoppimised = new ArrayList<>();
    /**
     * Checkboxes of the created view holders, filled only when kasEstover is true, so that
     * uuendaLubatudMärgistusi can enable or disable all of them after a click.
     */
    ArrayList<CheckBox> checkBoxid = new ArrayList<>();

    public NoppeRidaView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this LinearLayout, so findViews must run after this line for
        // findViewById to find the child views.
        inflater.inflate(R.layout.item_noppedokumendirida, this, true);
        findViews();
        adapter = new NoppimisedAdapter();
        listNoppimised.setAdapter(adapter);
        listNoppimised.setLayoutManager(new LinearLayoutManager(context));
        // Print visibility is read once, at construction, and is not checked again when a new row
        // is bound.
        buttonPrint.setVisibility(Seaded.admin.komplekteerimiseReaPrint ? View.VISIBLE : View.GONE);
    }

    private void findViews() {
        textDokument = findViewById(R.id.textDokument);
        textNimetus = findViewById(R.id.textNimetus);
        buttonPrint = findViewById(R.id.buttonPrint);
        textPartii = findViewById(R.id.textPartii);
        textAadress = findViewById(R.id.textAadress);
        textKogusVaja = findViewById(R.id.textKogusVaja);
        textÜhik = findViewById(R.id.textÜhik);
        textKogusKomplekteeritud = findViewById(R.id.textKogusKomplekteeritud);
        viewProbleem = findViewById(R.id.viewProbleem);
        viewNoppimised = findViewById(R.id.viewNoppimised);
        viewNoppimisteOotamine = findViewById(R.id.viewNoppimisteOotamine);
        listNoppimised = findViewById(R.id.listNoppimised);
    }

    /** Andme määramine  */

    public void setRida(NoppeDokumendiRida rida) {
        this.rida = rida;
        // Marks, adapter data and the pickings section are reset before the null check, so a
        // reused view never shows the previous row's pickings, even when it is given null.
        tühistaMärgitudNoppimised();
        adapter.bind(null);
        viewNoppimised.setVisibility(View.GONE);

        if (this.rida == null) {
            return;
        }
        textDokument.setVisibility(this.rida.dokNimetus != null ? VISIBLE : GONE);
        textDokument.setText(this.rida.dokNimetus);
        // Only the name and the address are read as HTML; document name and batch info are set as
        // plain text.
        textNimetus.setText(Html.fromHtml(this.rida.nimetus));
        textPartii.setText(this.rida.partiiInfo);
        textAadress.setText(Html.fromHtml(this.rida.aadress));
        double kogusVaja = this.rida.kogusVaja;
        double kogusKomplekteeritud = this.rida.kogusKomplekteeritud;
        String ühik = this.rida.ühik;
        // The large unit divides both amounts. For example, kogusVaja 24 with suurÜhikKordaja 12
        // shows 2 in suurÜhik, and 18 picked shows 1.5.
        if (this.rida.kasKuvaSuurÜhik()) {
            kogusVaja /= this.rida.suurÜhikKordaja;
            kogusKomplekteeritud /= this.rida.suurÜhikKordaja;
            ühik = this.rida.suurÜhik;
        }
        textKogusVaja.setText(Util.numberKogusFormat.format(kogusVaja));
        textÜhik.setText(ühik);
        // Nothing picked shows an empty field rather than 0.
        textKogusKomplekteeritud.setText(kogusKomplekteeritud != 0 ?
                Util.numberKogusFormat.format(kogusKomplekteeritud) :
                "");
        textKogusKomplekteeritud.setTextColor(this.rida.piisavaltKomplekteeritud() ?
                getResources().getColor(R.color.accent1) :
                getResources().getColor(R.color.viga));
        // An empty colour string, or one that Color.parseColor cannot read and so throws on,
        // leaves the background transparent.
        try {
            if (this.rida.värv.length() > 0) {
                setBackgroundColor(Color.parseColor(this.rida.värv));
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        viewProbleem.setVisibility(this.rida.probleem.length() > 0 ? VISIBLE: GONE);

        // The listener is looked up at click time, so a listener set after setRida still receives
        // print requests.
        buttonPrint.setOnClickListener((view)-> {
            if (listener != null) {
                listener.print(this.rida);
            }
        });
    }

    public void setListener(NoppeRidaListener listener) {
        this.listener = listener;
    }

    private void tühistaMärgitudNoppimised() {
        märgitudNoppimised.clear();
        if (listener != null) {
            listener.noppimisteValikMuutus(märgitudNoppimised);
        }
    }

    private void kuvaNoppimised() {
        // With null pickings the section is hidden and nothing is bound. With an empty list the
        // section is hidden but the empty list is still bound, which clears the old rows.
        if (this.rida.noppimised == null || this.rida.noppimised.size() == 0) {
            this.viewNoppimised.setVisibility(GONE);
            if (this.rida.noppimised == null) {
                return;
            }
        }
        // Boxes are dropped before binding because each holder's bind adds its box back if it is
        // missing.
        checkBoxid.clear();
        adapter.bind(this.rida.noppimised);
    }

    /** Peale märgistuse muutust uuendab, millised noppimised võivad veel märgistatud olla. Mitme noppimise komplekteerimine saab selle järgi,
     * et noppimisel olevad paigutused on samas partiis.
     */

    private void uuendaLubatudMärgistusi() {
        // The batch of the first marked picking, or null when nothing is marked, which enables
        // every box. For example, once a batch A picking is marked, batch B boxes are disabled
        // until it is unmarked.
        String partii = null;
        if (märgitudNoppimised.size() > 0) {
            partii = märgitudNoppimised.get(0).partii;
        }
        for (CheckBox cb : checkBoxid) {
            // The tag holds the Noppimine that ViewHolder.bind stored on this checkbox.
            Noppimine noppimine = (Noppimine)cb.getTag();
            cb.setEnabled(partii == null || noppimine.partii.equals(partii));
        }
    }

    /** Kuva/peida operatsioonid
     *
     */

    public void peidaAlamread() {
        viewNoppimised.setVisibility(GONE);
    }

    /**
     * rida must already be bound. The pickings are set to null so that kuvaNoppimised hides the
     * section if the answer that arrives is for another row.
     */
    public void noppimistaLaadimiseAlustamine() {
        viewNoppimised.setVisibility(VISIBLE);
        Util.alustaOotamist(viewNoppimisteOotamine);
        if (listener != null) {
            listener.noppeRidaAvatud(this);
        }
        tühistaMärgitudNoppimised();
        rida.noppimised = null;
    }

    /** Meetod noppimiste küsimise järel */

    public void bindNoppimised(String rida1ID, ArrayList<Noppimine> noppimised) {
        // The wait indicator ends in every case. The list is stored only if its id matches the row
        // bound now, so a late answer for a row this view no longer shows is dropped.
        Util.lõpetaOotamine(viewNoppimisteOotamine);
        if (rida1ID.equals(rida.id)) {
            rida.noppimised = noppimised;
        }
        kuvaNoppimised();
    }

    /**
     * Builds the nested picking rows from item_noppedokumendirida_alam and is fed rida.noppimised
     * by kuvaNoppimised.
     */
    public class NoppimisedAdapter extends BaseRecyclerAdapter<Noppimine, NoppimisedAdapter.ViewHolder> {
        @NonNull
        @Override
        public NoppimisedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(NoppeRidaView.this.getContext()).inflate(R.layout.item_noppedokumendirida_alam, parent, false);

            return new NoppimisedAdapter.ViewHolder(view);
        }

        public class ViewHolder extends BaseViewHolder<Noppimine> {
            TextView textAadress;
            TextView textKogus;
            ImageButton buttonKustuta;
            CheckBox checkBox;
            Noppimine noppimine;

            public ViewHolder(View rowView) {
                super(rowView);
                textAadress = rowView.findViewById(R.id.textAadress);
                textKogus = rowView.findViewById(R.id.textKogus);
                buttonKustuta = rowView.findViewById(R.id.buttonKustuta);
                // Deletes the picking last bound to this holder, within the outer view's current
                // row.
                buttonKustuta.setOnClickListener((view)-> {
                    if (listener != null) {
                        listener.kustutaNoppimine(rida, noppimine);
                    }
                });
                checkBox = rowView.findViewById(R.id.checkBox);
                // The kasEstover setting is read once per holder, when it is created, and decides
                // whether its checkbox is shown and registered.
                if (Seaded.kasutaja.kasEstover()) {
                    checkBox.setVisibility(VISIBLE);
                    checkBox.setOnClickListener((view) -> {
                        // Adds or removes the picking, reports the list, then recomputes which
                        // boxes may be enabled. Reporting comes before the recomputation.
                        if (checkBox.isChecked()) {
                            märgitudNoppimised.add(noppimine);
                        } else {
                            märgitudNoppimised.remove(noppimine);
                        }
                        if (listener != null) {
                            listener.noppimisteValikMuutus(märgitudNoppimised);
                        }
                        uuendaLubatudMärgistusi();
                    });
                    checkBoxid.add(checkBox);
                } else {
                    checkBox.setVisibility(GONE);
                }
            }

            @Override
            public void bind(Noppimine model) {
                noppimine = model;
                // The tag lets uuendaLubatudMärgistusi find this box's picking.
                checkBox.setTag(noppimine);
                if (Seaded.kasutaja.kasEstover() && !checkBoxid.contains(checkBox)) {
                    checkBoxid.add(checkBox);
                }
                // Holders are reused, so the checked and enabled state is rebuilt from
                // märgitudNoppimised using the same batch rule as uuendaLubatudMärgistusi.
                checkBox.setChecked(märgitudNoppimised.contains(model));
                checkBox.setEnabled(märgitudNoppimised.isEmpty() || model.partii.equals(märgitudNoppimised.get(0).partii));
                textAadress.setText(model.aadress);
                double kogus = model.kogus;
                // The same large-unit division as the parent row, so sub-rows match the row's
                // unit.
                if (rida.kasKuvaSuurÜhik()) {
                    kogus /= rida.suurÜhikKordaja;
                }
                textKogus.setText(Util.numberKogusFormat.format(kogus));
            }
        }
    }
}
