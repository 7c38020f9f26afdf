/*
 * Shows placement orders in a list, with a row of checkable chips above it, one chip for each
 * distinct non-blank filter value. bindKorraldused stores the full list, rebuilds the chips, and
 * then calls kuvaKorraldused. kuvaKorraldused keeps the orders that match any checked chip, binds
 * them to the adapter and posts them on the EventBus. Toggling a chip runs that filter again on
 * the stored list. Chips exist only after a bind, so the filter never runs before korraldused is
 * set. Row clicks and, for some users, long clicks go to the listener held by the adapter.
 */
package ee.jalbenia.laomees.paigutamine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Paigutuskorraldus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PaigutuskorraldusteNimekiri extends BaseViewMVC {
    private RecyclerView listKorraldused;

    KorraldusAdapter korraldusAdapter;
    Context context;
    /**
     * The full, unfiltered list from the latest bind. The chips and their counts are built from
     * it, and it stays null until bindKorraldused first runs.
     */
    ArrayList<Paigutuskorraldus> korraldused;
    ChipGroup viewDünaamilisedFiltreeringud;

    /**
     * The adapter holds the listener, and row handlers read it when clicked, so a listener set
     * after rows are bound still receives their clicks.
     */
    public void setListener(PaigutuskorraldusteNimekiriListener listener) {
        korraldusAdapter.setListener(listener);
    }

    public interface PaigutuskorraldusteNimekiriListener {
        void korraldusValitud(Paigutuskorraldus korraldus);

        void korraldusPikaltValitud(Paigutuskorraldus korraldus);
    }

    public PaigutuskorraldusteNimekiri(LayoutInflater layoutInflater, ViewGroup container) {
        context = layoutInflater.getContext();
        // attachToRoot is false, so the caller must place rootView in its container itself.
        rootView = layoutInflater.inflate(R.layout.view_paigutuskorraldused, container, false);
        listKorraldused = rootView.findViewById(R.id.listKorraldused);
        viewDünaamilisedFiltreeringud = rootView.findViewById(R.id.viewDünaamilisedFiltreeringud);
        listKorraldused.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(context, R.drawable.list_divider);
        divider.setDrawable(dividerDrawable);
        listKorraldused.addItemDecoration(divider);
        korraldusAdapter = new KorraldusAdapter();
        listKorraldused.setAdapter(korraldusAdapter);
    }

    public void bindKorraldused(ArrayList<Paigutuskorraldus> korraldused) {
        // A null list counts as empty: no chips, a hidden chip group and an empty adapter.
        if(korraldused == null) {
            korraldused = new ArrayList<>();
        }

        this.korraldused = korraldused;

        // The chips are rebuilt before filtering because kuvaKorraldused reads their checked
        // states; a chip removed here no longer limits the list.
        ArrayList<String> dünaamilisedFiltreeringud = getFiltreeringud();

        kuvaDünaamilisedFiltrid(dünaamilisedFiltreeringud);
        kuvaKorraldused();
    }

    private void kuvaKorraldused() {
        ArrayList<Paigutuskorraldus> valitudKorraldused = new ArrayList<>();

        ArrayList<String> filtreeringud = getValitudFiltreeringud();

        // Matching is OR across checked chips, and no checked chip shows everything. With "A1 (3)"
        // and "B2 (1)" checked, an order with value "B2" is kept and one with "C3" is dropped.
        for (Paigutuskorraldus k : korraldused) {
            if(filtreeringud.size() == 0) {
                valitudKorraldused.add(k);
                continue;
            }

            boolean leitud = false;

            for (String f : filtreeringud) {
                // Chip text carries a count suffix, so the match is on the label without it: value
                // "A1" matches chip "A1 (3)".
                if (chipiFiltreering(f).equals(k.filtreering)) {
                    leitud = true;
                }
            }

            if(leitud) {
                valitudKorraldused.add(k);
            }
        }

        korraldusAdapter.bind(valitudKorraldused);
        // Subscribers get the filtered list that is on screen, not the full list, after each bind
        // and each chip toggle.
        EventBus.getDefault().post( new BusEvent(BusEvent.PAIGUTUSKORRALDUSED_KUVATUD, valitudKorraldused));
    }

    /**
     * Collects distinct values in first-seen order. For values "A1", "", "B2", "A1" it returns
     * "A1" and "B2". Whitespace-only values are skipped, but kept values stay untrimmed and are
     * compared exactly.
     */
    private ArrayList<String> getFiltreeringud() {
        ArrayList<String> dünaamilisedFiltreeringud = new ArrayList<>();

        for (Paigutuskorraldus k : korraldused) {
            if(k.filtreering.trim().length() == 0) {
                continue;
            }

            boolean leitud = false;

            for (String f : dünaamilisedFiltreeringud) {
                if(k.filtreering.equals(f)) {
                    leitud = true;
                }
            }

            if(!leitud) {
                dünaamilisedFiltreeringud.add(k.filtreering);
            }
        }

        return dünaamilisedFiltreeringud;
    }

    /**
     * Returns the full chip text with its count suffix, such as "A1 (3)", so callers strip it with
     * chipiFiltreering. Every child of the group is cast to Chip.
     */
    public ArrayList<String> getValitudFiltreeringud() {
        ArrayList<String> valitudFiltreeringud = new ArrayList<>();

        for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
            Chip chip = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);

            if(chip.isChecked()) {
                valitudFiltreeringud.add(chip.getText().toString());
            }
        }

        return valitudFiltreeringud;
    }

    /**
     * Keeps each chip whose label still names a current value, so its checked state survives
     * a rebind. Removes the other chips and adds chips for new values. A kept chip keeps its old
     * label, including the count from when it was made.
     */
    public void kuvaDünaamilisedFiltrid(ArrayList<String> dünaamilisedFiltreeringud) {
        // Chips to drop are gathered first and removed after the index loop, because removing
        // inside it would shift later children down and skip one.
        ArrayList<Chip> eemaldamised = new ArrayList<>();

        for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
            Chip chip = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);
            boolean currentdegaSama = false;

            for (String f : dünaamilisedFiltreeringud) {
                if(chipiFiltreering(chip.getText().toString()).equals(f)) {
                    currentdegaSama = true;
                    break;
                }
            }

            if(!currentdegaSama) {
                eemaldamised.add(chip);
            }
        }

        for (Chip chip : eemaldamised) {
            viewDünaamilisedFiltreeringud.removeView(chip);
        }

        ArrayList<String> lisamised = new ArrayList<>();

        for (String f : dünaamilisedFiltreeringud) {
            boolean olemasOli = false;

            for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
                Chip chip = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);
                String chipText = chip.getText().toString();
                if(chipiFiltreering(chipText).equals(f)) {
                    olemasOli = true;
                    break;
                }
            }

            if(!olemasOli) {
                // A value found in three orders gets the label "A1 (3)", with the count taken from
                // the current list.
                lisamised.add(f + " (" + getFiltriArv(f) + ")");
            }
        }

        for (String lisatav : lisamised) {
            Chip chip = new Chip(context);
            chip.setText(lisatav);
            chip.setCheckable(true);

            // Each toggle filters the stored list again.
            chip.setOnCheckedChangeListener((compoundButton, isChecked) -> kuvaKorraldused());

            viewDünaamilisedFiltreeringud.addView(chip);
        }

        // The chip group is hidden entirely when no order has a non-blank value.
        viewDünaamilisedFiltreeringud.setVisibility(dünaamilisedFiltreeringud.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the chip label without its " (n)" count suffix.
     */
    private static String chipiFiltreering(String chipText) {
        // lastIndexOf strips only the final suffix, so a value "X (old)" labelled "X (old) (2)"
        // comes back as "X (old)". Text without " (" is returned unchanged.
        int i = chipText.lastIndexOf(" (");
        return i >= 0 ? chipText.substring(0, i) : chipText;
    }

    /**
     * Counts exact matches only.
     */
    private int getFiltriArv(String filtreering) {
        int filtriArv = 0;

        for (Paigutuskorraldus k : korraldused) {
            if(k.filtreering.equals(filtreering)) {
                filtriArv++;
            }
        }

        return filtriArv;
    }

    public void kuvaProgress(boolean kuva) {
        if(kuva) {
            alustaOotamist(listKorraldused);
        } else {
            lõpetaOotamine(listKorraldused);
        }
    }

    public class KorraldusAdapter extends BaseRecyclerAdapter<Paigutuskorraldus, KorraldusAdapter.ViewHolder> {
        /**
         * Null until setListener is called, and clicks are ignored while it is null.
         */
        PaigutuskorraldusteNimekiriListener listener;

        @Override
        public KorraldusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paigutuskorraldus, parent, false);
            return new KorraldusAdapter.ViewHolder(view);
        }

        public void setListener(PaigutuskorraldusteNimekiriListener listener) {
            this.listener = listener;
        }

        public class ViewHolder extends BaseViewHolder<Paigutuskorraldus> {
            View view;

            TextView algaadress;
            TextView nimetus;
            TextView sihtaadress;
            TextView kogus;
            TextView lisainfo;
            TextView olek;

            Paigutuskorraldus korraldus;

            public ViewHolder(View view) {
                super(view);

                this.view = view;
                algaadress = view.findViewById(R.id.textAlgaadress);
                nimetus = view.findViewById(R.id.textNimetus);
                sihtaadress = view.findViewById(R.id.textSihtaadress);
                kogus = view.findViewById(R.id.textKogus);
                lisainfo = view.findViewById(R.id.textLisainfo);
                olek = view.findViewById(R.id.textOlek);

                // The handler reads korraldus when clicked, so a recycled holder reports the order
                // it was last bound to.
                view.setOnClickListener(view1 -> {
                    if(KorraldusAdapter.this.listener != null) {
                        KorraldusAdapter.this.listener.korraldusValitud(korraldus);
                    }
                });

                // The long-click handler is set only if a user check passes when the holder is
                // created. Returning true consumes the long press, so no normal click follows.
                if(Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec()) {
                    view.setOnLongClickListener(view1 -> {
                        if (KorraldusAdapter.this.listener != null) {
                            KorraldusAdapter.this.listener.korraldusPikaltValitud(korraldus);
                        }

                        return true;
                    });
                }
            }

            @Override
            public void bind(Paigutuskorraldus element) {
                this.korraldus = element;

                algaadress.setText(korraldus != null ? korraldus.algaadress : "");
                // INVISIBLE rather than GONE keeps the field's space in the row when the address
                // is empty.
                algaadress.setVisibility(korraldus != null && korraldus.algaadress.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // The description is parsed as HTML, so its markup is rendered and not shown as
                // text.
                nimetus.setText(korraldus != null ? Html.fromHtml(korraldus.kirjeldus) : "");
                sihtaadress.setText(korraldus.sihtaadress);
                kogus.setText(Util.numberKogusFormat.format(korraldus.kogus));
                lisainfo.setText(korraldus.lisainfo);

                // A value of 0 is fully transparent. An empty or unparseable colour leaves the
                // background transparent and clears any colour left on a recycled row.
                int värv = 0;

                if(korraldus.värv.length() > 0) {
                    // Color.parseColor throws for strings it cannot read, and the catch keeps the
                    // transparent default.
                    try {
                        värv = Color.parseColor(korraldus.värv);
                    } catch (Exception e) {
                        // ei loe välja
                    }
                }

                view.setBackgroundColor(värv);

                olek.setText(korraldus != null ? korraldus.taustatekst : "");
            }
        }
    }
}
