/*
 * Renders one receipt list row. setRida copies the values of a SissetulekuRidadeNimekiri.Rida into
 * the inflated item_sissetulekurida layout and wires clicks, long clicks and a popup menu to the
 * shared listener. A nested RecyclerView, fed by LugemisedAdapter, lists the individual incoming
 * rows behind a comparison row. setRida empties and hides that list, and kuvaLugemised fills and
 * shows it, so kuvaLugemised has to follow setRida. Every user action is forwarded to the
 * listener, and each forward is skipped when the listener is null.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.SissetulekuRida;

public class SissetulekuRidaView extends LinearLayout {

    TextView nimetus;
    ImageButton buttonMenüü;
    TextView partii;
    TextView parimenne;
    TextView ühik;
    TextView kogus;
    TextView lisainfo;
    ViewGroup viewLugemised;
    ViewGroup viewLugemisteOotamine;
    RecyclerView listLugemised;
    TextView praak;
    TextView maha;
    ViewGroup viewPraak, viewMaha;
    /**
     * The row bound most recently by setRida; the click lambda reads it at click time.
     */
    SissetulekuRidadeNimekiri.Rida rida;
    /**
     * May be null; every callback checks it before forwarding.
     */
    private SissetulekuRidadeNimekiri.SissetulekuRidadeNimekiriListener listener;
    LugemisedAdapter lugemisedAdapter;

    /**
     * Inflates the layout into this view itself (attachToRoot true), so findViews can look
     * children up directly. The readings adapter and its layout manager are attached once here and
     * reused across every rebind of a recycled view.
     */
    public SissetulekuRidaView(Context context, SissetulekuRidadeNimekiri.SissetulekuRidadeNimekiriListener listener) {
        super(context);
        this.listener = listener;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.item_sissetulekurida, this, true);
        findViews();

        lugemisedAdapter = new LugemisedAdapter();
        listLugemised.setAdapter(lugemisedAdapter);
        listLugemised.setLayoutManager(new LinearLayoutManager(context));
    }

    private void findViews() {
        nimetus = findViewById(R.id.textNimetus);
        buttonMenüü = findViewById(R.id.buttonMenüü);
        partii = findViewById(R.id.textPartii);
        parimenne = findViewById(R.id.textKpv);
        ühik = findViewById(R.id.textÜhik);
        kogus = findViewById(R.id.textKogus);
        lisainfo = findViewById(R.id.textLisainfo);
        viewLugemised = findViewById(R.id.viewLugemised);
        viewLugemisteOotamine = findViewById(R.id.viewLugemisteOotamine);
        listLugemised = findViewById(R.id.listLugemised);
        praak = findViewById(R.id.textPraak);
        maha = findViewById(R.id.textMaha);
        viewPraak = findViewById(R.id.viewPraak);
        viewMaha = findViewById(R.id.viewMaha);
    }

    /**
     * Runs on every bind of a recycled view, so all listeners and every shown field are reset here
     * rather than in the constructor; suuremÜhik only allows the large unit label, the row still
     * decides if it applies.
     */
    public void setRida(final SissetulekuRidadeNimekiri.Rida rida, boolean suuremÜhik) {
        this.rida = rida;
        // Builds a fresh SissetulekuKaupViewModel from the row at click time, not at bind time.
        setOnClickListener(v -> {
            if (listener != null)
                listener.ridaValitud(this.rida.getUusSissetulekuRida());
        });
        setOnLongClickListener(view -> {
            if (listener != null)
                listener.ridaLongClick(view);
            // Returning true consumes the long press so it does not also fire the click listener.
            return true;
        });

        // Drops readings left from the previous bound row; kuvaLugemised shows them again when
        // wanted.
        lugemisedAdapter.bind(null);
        viewLugemised.setVisibility(View.GONE);
        nimetus.setText(Html.fromHtml(rida.getNimetus()));
        partii.setText(Html.fromHtml(rida.getPartiiInfo()));
        parimenne.setText(rida.getParimEnne());
        // Empty when read and required are both zero; otherwise, for example, 5 read of 10 needed
        // gives "5 / 10" in the shared number format.
        String kogusStr = (rida.getLoetudKogus() == 0 && rida.getVajalikKogus() == 0) ? "" :
                Util.numberKogusFormat.format(rida.getLoetudKogus()) + " / " + Util.numberKogusFormat.format(rida.getVajalikKogus());
        kogus.setText(kogusStr);
        // The unit appears only beside a shown quantity; getSuurÜhik itself returns "" unless
        // large-unit display applies, and the next line then hides the label.
        ühik.setText(kogusStr.length() > 0 && suuremÜhik ? rida.getSuurÜhik() : "");
        ühik.setVisibility(ühik.getText().length() > 0 ? VISIBLE : View.GONE);
        lisainfo.setText(Html.fromHtml(rida.getLisainfo()));
        lisainfo.setVisibility(rida.getLisainfo().length() > 0 ? VISIBLE : View.GONE);
        praak.setText(rida.getPraak() != 0 ? Util.numberKogusFormat.format(rida.getPraak()) : "");
        maha.setText(rida.getMaha() != 0 ? Util.numberKogusFormat.format(rida.getMaha()) : "");
        // INVISIBLE rather than GONE keeps the column space, so a zero value does not shift the
        // neighbouring columns.
        viewPraak.setVisibility(rida.getPraak() != 0 ? VISIBLE : INVISIBLE);
        viewMaha.setVisibility(rida.getMaha() != 0 ? VISIBLE : INVISIBLE);
        // koguseHoiatus, set by the list from the model, picks R.color.viga over R.color.accent1.
        kogus.setTextColor(rida.koguseHoiatus ? getResources().getColor(R.color.viga)
                        : getResources().getColor(R.color.accent1));
        // The menu exists only outside comparison display and acts on the row's incoming row at
        // index 0.
        buttonMenüü.setVisibility(!rida.kasVõrdlusReaKuva() ? VISIBLE : View.GONE);
        buttonMenüü.setOnClickListener(view -> {
            kuvaMenüü(rida.sissetulekuRead.get(0), buttonMenüü);
        });

        // Starts at 0, a fully transparent ARGB value, so an empty or unparsable colour string
        // clears any background left from a previous row.
        int värv = 0;
        if (rida.getVärv().length() > 0) {
            try {
                värv = Color.parseColor(rida.getVärv());
            } catch (Exception ignored) {
            }
        }
        setBackgroundColor(värv);
    }

    /**
     * Shows the nested list only for a comparison row that has at least one matched incoming row;
     * in every other case it stays hidden.
     */
    public void kuvaLugemised() {
        if (!rida.kasVõrdlusReaKuva()) {
            viewLugemised.setVisibility(View.GONE);
            return;
        }

        if (rida.sissetulekuRead == null || rida.sissetulekuRead.size() == 0) {
            viewLugemised.setVisibility(View.GONE);
        } else {
            lugemisedAdapter.bind(rida.sissetulekuRead);
            viewLugemised.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new popup on each press. Print and edit entries depend on the Seaded.admin flags,
     * while delete is always added, in the order print, delete, edit. The parameter rida shadows
     * the field.
     */
    private void kuvaMenüü(SissetulekuRida rida, ImageButton button) {

        PopupMenu popup = new PopupMenu(getContext(), button);
        if (Seaded.admin.sissetulekuReaPrint) {
            MenuItem printItem = popup.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.print);
            printItem.setOnMenuItemClickListener(item -> {
                if (listener != null)
                    listener.printSissetulekuRida(rida);
                return true;
            });
        }
        MenuItem kustutaItem = popup.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.kustuta);
        kustutaItem.setOnMenuItemClickListener(item -> {
            if (listener != null)
                listener.kustutaSissetulekuRida(rida);
            return true;
        });
        if (Seaded.admin.sissetulekuReaMuutmine) {
            MenuItem muudaItem = popup.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.muuda);
            muudaItem.setOnMenuItemClickListener(item -> {
                if (listener != null)
                    listener.muudaSissetulekuRida(rida);
                return true;
            });
        }
        popup.show();
    }

    /**
     * Lists the incoming rows grouped under one comparison row, each with its own delete and print
     * buttons.
     */
    public class LugemisedAdapter extends BaseRecyclerAdapter<SissetulekuRida, LugemisedAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_sissetulekurida_alam, parent, false);
            return new ViewHolder(itemView);
        }

        public class ViewHolder extends BaseViewHolder<SissetulekuRida> {

            TextView textKpv, textPartii, textPraak, textMaha, textKogus;
            ImageButton buttonKustuta, buttonPrint;
            SissetulekuRida lugemine;

            public ViewHolder(View itemView) {
                super(itemView);
                textKpv = itemView.findViewById(R.id.textKpv);
                textPartii = itemView.findViewById(R.id.textPartii);
                textPraak = itemView.findViewById(R.id.textPraak);
                textMaha = itemView.findViewById(R.id.textMaha);
                textKogus = itemView.findViewById(R.id.textKogus);
                buttonKustuta = itemView.findViewById(R.id.buttonKustuta);
                // The tag holds the reading set in bind, so the single listener made per holder
                // always reports the reading currently shown.
                buttonKustuta.setOnClickListener(v -> {
                    if (listener != null)
                        listener.kustutaSissetulekuRida((SissetulekuRida) v.getTag());
                });
                buttonPrint = itemView.findViewById(R.id.buttonPrint);
                buttonPrint.setOnClickListener(v -> {
                    if (listener != null)
                        listener.printSissetulekuRida((SissetulekuRida) v.getTag());
                });
                // Visibility is fixed once, when the holder is created, from the admin setting.
                buttonPrint.setVisibility(Seaded.admin.sissetulekuReaPrint ? VISIBLE : GONE);
            }

            @Override
            public void bind(SissetulekuRida lugemine) {
                this.lugemine = lugemine;
                textKpv.setText(lugemine.parimEnne);
                // A null partiiInfo shows as empty text, and the field is hidden when it is null
                // or empty.
                textPartii.setText(lugemine.partiiInfo != null ? Html.fromHtml(lugemine.partiiInfo) : "");
                textPartii.setVisibility(lugemine.partiiInfo != null && lugemine.partiiInfo.length() > 0 ? VISIBLE : GONE);
                textPraak.setText(Util.numberKogusFormat.format(lugemine.praak));
                // INVISIBLE on zero keeps the column aligned with rows that do have a value.
                textPraak.setVisibility(lugemine.praak != 0 ? VISIBLE : INVISIBLE);
                textMaha.setText(Util.numberKogusFormat.format(lugemine.maha));
                textMaha.setVisibility(lugemine.maha != 0 ? VISIBLE : INVISIBLE);
                textKogus.setText(Util.numberKogusFormat.format(lugemine.kogus));
                buttonKustuta.setTag(lugemine);
                buttonPrint.setTag(lugemine);
            }

        }
    }
}
